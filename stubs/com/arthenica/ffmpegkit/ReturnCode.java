// Stand-in for ffmpeg-kit's ReturnCode: the exit value of one ffmpeg run.
package com.arthenica.ffmpegkit;

/**
 * Exit value of an ffmpeg run: 0 is success, 255 is a cancelled run.
 */
public class ReturnCode {
    public static final int SUCCESS = 0;
    public static final int CANCEL = 255;

    private final int value;

    public ReturnCode(int value) {
        this.value = value;
    }

    public static boolean isSuccess(ReturnCode returnCode) {
        return returnCode != null && returnCode.value == SUCCESS;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}

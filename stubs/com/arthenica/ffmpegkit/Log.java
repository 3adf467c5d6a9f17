// Stand-in for ffmpeg-kit's Log: one line ffmpeg printed, handed to a LogCallback.
package com.arthenica.ffmpegkit;

/**
 * One line of ffmpeg output.
 */
public class Log {
    private final String message;

    public Log(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

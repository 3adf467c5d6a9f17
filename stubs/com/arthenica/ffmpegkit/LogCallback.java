// Stand-in for ffmpeg-kit's LogCallback: receives each line ffmpeg prints.
package com.arthenica.ffmpegkit;

/**
 * Called once per line of ffmpeg output, on the thread running the session.
 */
public interface LogCallback {
    void apply(Log log);
}

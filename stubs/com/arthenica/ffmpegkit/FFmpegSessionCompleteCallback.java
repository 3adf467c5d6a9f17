// Stand-in for ffmpeg-kit's FFmpegSessionCompleteCallback: called when an async run ends.
package com.arthenica.ffmpegkit;

/**
 * Called once when an async session ends, on its background thread.
 */
public interface FFmpegSessionCompleteCallback {
    void apply(FFmpegSession session);
}

// Stand-in for ffmpeg-kit's StatisticsCallback: accepted by the async calls, never called.
package com.arthenica.ffmpegkit;

/**
 * Progress callback; the stand-in does not call it (progress lines reach the LogCallback).
 */
public interface StatisticsCallback {
    void apply(Statistics statistics);
}

// Stand-in for ffmpeg-kit's Statistics: the type StatisticsCallback takes; the stand-in sends none.
package com.arthenica.ffmpegkit;

/**
 * Progress figures of a session. The stand-in reports progress only through log lines.
 */
public class Statistics {
}

// Stand-in for ffmpeg-kit's FFmpegSession: one run of Debian's ffmpeg binary with the given arguments.
package com.arthenica.ffmpegkit;

import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the host's {@code ffmpeg} with the session's arguments, keeps every output line, hands each
 * line to the log callback and records the exit value as the return code.
 */
public class FFmpegSession {
    private final String[] arguments;
    private final FFmpegSessionCompleteCallback completeCallback;
    private final LogCallback logCallback;
    private final List<String> logs = new ArrayList<>();
    private volatile Process process;
    private volatile boolean cancelled;
    private volatile ReturnCode returnCode;
    private volatile String failStackTrace;

    FFmpegSession(String[] arguments, FFmpegSessionCompleteCallback completeCallback, LogCallback logCallback) {
        this.arguments = arguments;
        this.completeCallback = completeCallback;
        this.logCallback = logCallback;
    }

    /** Runs ffmpeg to its end on the calling thread, then calls the complete callback. */
    void run() {
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        for (String argument : arguments) {
            // Android's MediaCodec encoders don't exist on the host: use the software ones
            if ("h264_mediacodec".equals(argument)) argument = "libx264";
            else if ("hevc_mediacodec".equals(argument)) argument = "libx265";
            command.add(argument);
        }
        try {
            ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectInput(new File("/dev/null"));
            synchronized (this) {
                if (cancelled) {
                    returnCode = new ReturnCode(ReturnCode.CANCEL);
                    complete();
                    return;
                }
                process = builder.start();
            }
            // ffmpeg ends progress lines with '\r', the rest with '\n': both end a log line
            Reader reader = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8);
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = reader.read()) != -1) {
                if (c == '\n' || c == '\r') {
                    addLog(line);
                } else {
                    line.append((char) c);
                }
            }
            addLog(line);
            int exit = process.waitFor();
            returnCode = new ReturnCode(cancelled ? ReturnCode.CANCEL : exit);
        } catch (Exception e) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            failStackTrace = trace.toString();
        }
        complete();
    }

    private void addLog(StringBuilder line) {
        if (line.length() == 0) {
            return;
        }
        String message = line.toString();
        line.setLength(0);
        synchronized (logs) {
            logs.add(message);
        }
        if (logCallback != null) {
            logCallback.apply(new Log(message));
        }
    }

    private void complete() {
        if (completeCallback != null) {
            completeCallback.apply(this);
        }
    }

    /** Stops the running ffmpeg; the session then ends with return code 255. */
    public void cancel() {
        synchronized (this) {
            cancelled = true;
            if (process != null) {
                process.destroy();
            }
        }
    }

    /** Null until the run ends, and when ffmpeg could not be started. */
    public ReturnCode getReturnCode() {
        return returnCode;
    }

    public String getLogsAsString() {
        synchronized (logs) {
            return String.join("\n", logs);
        }
    }

    /** The stack trace when ffmpeg could not be run, else null. */
    public String getFailStackTrace() {
        return failStackTrace;
    }
}

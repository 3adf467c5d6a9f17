package cn.drasatra.uniplugin.camera;

import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Size;
import android.util.SparseIntArray;

import java.io.File;
import java.io.IOException;

/**
 * 录像工具：创建视频文件，配置 MediaRecorder（Surface 视频源 + 麦克风音频）。
 */
public class CameraVideoHelper {
    private static final int MAX_VIDEO_WIDTH = 1920;
    private static final int MAX_VIDEO_HEIGHT = 1080;

    /**
     * A new, not yet written .mp4 file in the public Movies folder, named by the current time.
     */
    public static File createVideoFile() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, "VID_" + System.currentTimeMillis() + ".mp4");
    }

    /**
     * Sets the recorder up to record the camera surface and the microphone into file as H.264/AAC
     * MPEG-4, with the orientation hint for the display rotation (orientations holds the front
     * camera's degrees; the back camera's are turned by 180), at the largest supported size up to
     * 1920x1080, then prepares it. Returns the same recorder.
     */
    public static MediaRecorder configureMediaRecorder(MediaRecorder mediaRecorder, File file, int rotation,
                                                       boolean isBackCamera, SparseIntArray orientations,
                                                       Size[] videoSizes) throws IOException {
        Size videoSize = chooseVideoSize(videoSizes);
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(file.getAbsolutePath());
        mediaRecorder.setVideoEncodingBitRate(10_000_000);
        mediaRecorder.setVideoFrameRate(30);
        mediaRecorder.setVideoSize(videoSize.getWidth(), videoSize.getHeight());
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        int degrees = orientations.get(rotation);
        mediaRecorder.setOrientationHint(isBackCamera ? (degrees + 180) % 360 : degrees);
        mediaRecorder.prepare();
        return mediaRecorder;
    }

    private static Size chooseVideoSize(Size[] sizes) {
        Size best = null;
        for (Size size : sizes) {
            if (size.getWidth() <= MAX_VIDEO_WIDTH && size.getHeight() <= MAX_VIDEO_HEIGHT
                    && (best == null || size.getWidth() * size.getHeight() > best.getWidth() * best.getHeight())) {
                best = size;
            }
        }
        return best != null ? best : sizes[sizes.length - 1];
    }
}

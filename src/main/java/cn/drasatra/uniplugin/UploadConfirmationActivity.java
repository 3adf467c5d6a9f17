/*
 * Shows a preview of a trimmed image or video passed in through the launching Intent and lets the
 * user open a beautify screen, go back to recrop, or confirm, returning the chosen paths as the
 * Activity result. onCreate reads the extras and the JSON "option" string, then runs initViews,
 * setupPreview and setupListeners in that order, because the later two use the view fields the
 * first one fills. For video, setupPreview scales the VideoView to cover its parent and starts an
 * asynchronous FFmpegKit run that writes the first frame as a cover image. The running session is
 * held in currentSession so that a newer extraction or onDestroy can cancel it. The static
 * callback classes reach the activity only through a WeakReference and do nothing once it has been
 * collected or is finishing.
 */
package cn.drasatra.uniplugin;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import cn.drasatra.uniplugin.utils.FFmpegTool;

import com.alibaba.fastjson.JSONObject;
import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;
import com.arthenica.ffmpegkit.ReturnCode;
import com.bumptech.glide.Glide;

import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.lang.ref.WeakReference;

public class UploadConfirmationActivity extends AppCompatActivity {

    private static final String TAG = "UploadConfirmActivity";
    private ImageView backArrow;
    private Button beautifyButton, reCropButton, confirmUploadButton;
    private ImageView imageView;
    private VideoView videoView;
    private String filePath;// 输入文件路径 视频或图片路径
    /**
     * Assigned as soon as an extraction starts, then reset to an empty string by
     * extractVideoCover's catch block or by FFmpegSessionCallback when the run fails or leaves a
     * missing or empty file.
     */
    private String coverPath;// 封面路径
    private String imagePath;

    private CompositeDisposable compositeDisposable = new CompositeDisposable(); // 用来管理RxJava的订阅
    private ProgressBar processProgressBar;

    /**
     * Filled from the "option" JSON in onCreate; id stays null and the others keep these defaults
     * when there is no JSON or a key is absent.
     */
    private String id;
    private String method = "";
    private boolean isNext = false;
    private String mode;
    private long time = 0;

    /**
     * Kept in a field so the global layout listener can run the same sizing logic again on a
     * separately created MediaPlayer.
     */
    private MediaPlayer.OnPreparedListener preparedListener;
    /**
     * Only one FFmpeg run is tracked at a time; cancelCurrentSession cancels it and clears this
     * field.
     */
    private FFmpegSession currentSession;
    private WeakReference<Activity> activityRef;

    /**
     * Kept as the raw string so it can be forwarded unchanged to the beautify screen.
     */
    private String optionsStr;//options
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception from the layout, the file copy or JSON parsing shows a toast and finishes
        // the activity, so it never stays on screen half initialized.
        try {
            setContentView(R.layout.activity_upload_confirmation);
            FFmpegTool.copyRawFilesIfNeeded(this);//复制文件到本地
            filePath = getIntent().getStringExtra("trimmedVideoPath");
            mode = getIntent().getStringExtra("mode");
            optionsStr = getIntent().getStringExtra("option");
            if (optionsStr != null){
                JSONObject ops = JSONObject.parseObject(optionsStr);
                id = ops.getString("id");
                // getBoolean and getLong return null for a missing key, and assigning that
                // straight to the primitive fields would throw on unboxing, so each key is checked
                // first.
                if (ops.getBoolean("isNext") != null){
                    isNext = ops.getBoolean("isNext");
                }
                if (ops.getString("method") != null){
                    method = ops.getString("method");
                }
                if (ops.getLong("time") != null){
                    time = ops.getLong("time");
                }
            }

            // 初始化视图
            initViews();
            // 设置预览
            setupPreview();
            // 设置监听器
            setupListeners();

            activityRef = new WeakReference<>(this);

            // Runs on every layout pass. While the video plays, it opens a second MediaPlayer on
            // the same file only to read the video size, feeds it to preparedListener to recompute
            // the view size, then releases it.
            if (videoView != null) {
                videoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (videoView.isPlaying()) {
                            MediaPlayer mp = MediaPlayer.create(UploadConfirmationActivity.this, Uri.parse(filePath));
                            if (mp != null && preparedListener != null) {
                                preparedListener.onPrepared(mp);
                                mp.release(); // 立即释放资源
                            }
                        }
                    }
                });
            }
        }catch (Exception e){
            Log.e("UploadConfirmation", "onCreate error: " + e.getMessage());
            Toast.makeText(this, "初始化失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Called from onCreate and again after the beautify screen returns a new filePath. A mode
     * other than "image" or "video" leaves both containers unchanged but still shows the border
     * mask.
     */
    private void setupPreview() {
        View imageViewContainer = findViewById(R.id.imageViewContainer);
        View videoViewContainer = findViewById(R.id.videoViewContainer);
        View borderMask = findViewById(R.id.borderMask);
        if ("image".equals(mode)) {
            imageViewContainer.setVisibility(View.VISIBLE);
            videoViewContainer.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            Glide.with(this)
                    .load(filePath)
                    .into(imageView);
        } else if ("video".equals(mode)) {
            imageViewContainer.setVisibility(View.GONE);
            videoViewContainer.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.VISIBLE);
            // 保存准备完成监听器，供布局变化时复用
            preparedListener = mp -> {
                try {
                    int videoWidth = mp.getVideoWidth();
                    int videoHeight = mp.getVideoHeight();

                    // 获取VideoView的LayoutParams
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoView.getLayoutParams();
                    // 获取父容器的尺寸
                    View parent = (View) videoView.getParent();
                    int parentWidth = parent.getWidth();
                    int parentHeight = parent.getHeight();

                    // 计算缩放比例，确保视频填满整个容器
                    float scaleFactor = Math.max(
                            (float) parentWidth / videoWidth,
                            (float) parentHeight / videoHeight
                    );

                    // 计算缩放后的尺寸
                    int scaledWidth = Math.round(videoWidth * scaleFactor);
                    int scaledHeight = Math.round(videoHeight * scaleFactor);

                    // 设置新的尺寸
                    boolean sizeChanged = params.width != scaledWidth || params.height != scaledHeight;
                    params.width = scaledWidth;
                    params.height = scaledHeight;
                    params.gravity = Gravity.CENTER;

                    if (sizeChanged) videoView.setLayoutParams(params);

                    // Also runs on the temporary player created by the layout listener, but only
                    // the VideoView's own player affects playback.
                    mp.setLooping(true);
                    videoView.start();

                    Log.e(TAG, String.format("视频尺寸调整 - 原始:%dx%d, 容器:%dx%d, 新尺寸:%dx%d",
                            videoWidth, videoHeight, parentWidth, parentHeight, scaledWidth, scaledHeight));
                } catch (Exception e) {
                    Log.e(TAG, "设置视频尺寸失败: " + e.getMessage());
                }
            };

            // The listener is attached before the path is set so it is already in place when
            // preparation completes.
            videoView.setOnPreparedListener(preparedListener);
            videoView.setVideoPath(filePath);
            // 提取视频封面
            extractVideoCover();
        }
        borderMask.setVisibility(View.VISIBLE);
    }

    private void initViews() {
        backArrow = findViewById(R.id.backArrow);
        beautifyButton = findViewById(R.id.beautifyButton);
        reCropButton = findViewById(R.id.reCropButton);
        confirmUploadButton = findViewById(R.id.confirmUploadButton);
        processProgressBar = findViewById(R.id.processProgressBar);
        imageView = findViewById(R.id.imageView);
        videoView = findViewById(R.id.videoView);
    }

    /**
     * Must run after onCreate has parsed the options, because the confirm button's label depends
     * on isNext and the click handlers capture id, mode and optionsStr.
     */
    private void setupListeners() {
        backArrow.setOnClickListener(v -> finish());

        // Image mode opens BeautyActivity with "image_path", and any other mode opens
        // VideoBeautifyActivity. Both receive "option" and "videoPath", and the result comes back
        // to onActivityResult under request code 1000.
        beautifyButton.setOnClickListener(v -> {
            Intent intent;
            if ("image".equals(mode)) {
                intent = new Intent(UploadConfirmationActivity.this, BeautyActivity.class);
                intent.putExtra("image_path", filePath);  // 直接使用原始路径
            } else {
                intent = new Intent(UploadConfirmationActivity.this, VideoBeautifyActivity.class);
            }
            intent.putExtra("option",optionsStr);
            intent.putExtra("videoPath", filePath);  // 直接使用原始路径
            startActivityForResult(intent, 1000);
        });

        // Returns RESULT_CANCELED with no data, so the caller can reopen its cropping step.
        reCropButton.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        if(isNext){
            confirmUploadButton.setText("裁剪下一个");
        }

        confirmUploadButton.setOnClickListener(v -> {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("id", id);
            if ("video".equals(mode)) {
                // Extraction is asynchronous and coverPath is set before it starts. Confirming
                // early can return a path whose file is not written yet; after a failure it
                // returns "". The session is let go here, so onDestroy does not cancel it and
                // the file is still written.
                currentSession = null;
                resultIntent.putExtra("temporary_cover", coverPath); // 设置裁剪后的封面路径
                resultIntent.putExtra("temporary_video", filePath);  // 设置裁剪后的视频路径
                resultIntent.putExtra("method", "shootVideoAlbum");  // 设置方法名
            } else {
                resultIntent.putExtra("temporary_image", filePath);  // 设置裁剪后的图片路径
                resultIntent.putExtra("method", "shootImageAlbum");  // 设置方法名
            }
            // These three extras are sent in both modes, alongside the mode-specific path and
            // method keys set above.
            resultIntent.putExtra("tailor", true);
            resultIntent.putExtra("respond", "ok");
            resultIntent.putExtra("time", time);

            setResult(RESULT_OK, resultIntent);
            finish();
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            filePath = data.getStringExtra("outputVideoPath");
            if(filePath == null){
                filePath = data.getStringExtra("image_path");
            }
            // 更新预览
            setupPreview();
        }
    }

    /**
     * Writes a single frame ("-vframes 1") to a timestamped JPEG in the app's external files
     * directory; "-y" overwrites an existing file, and the paths are quoted so spaces survive. If
     * building or starting the command throws, coverPath becomes empty and a toast is shown.
     */
    private void extractVideoCover() {
        try {
            // 创建封面文件
            File coverFile = new File(getExternalFilesDir(null), "cover_" + System.currentTimeMillis() + ".jpg");
            coverPath = coverFile.getAbsolutePath();

            // FFmpeg命令
            String cmd = String.format(
                    "-i \"%s\" -vframes 1 -y \"%s\"",
                    filePath, coverPath
            );
            Log.e(TAG, "开始提取视频封面:");
            Log.e(TAG, "视频路径: " + filePath);
            Log.e(TAG, "封面路径: " + coverPath);
            Log.e(TAG, "FFmpeg命令: " + cmd);

            // The callback gets its own copy of the path, so it checks the file this run was asked
            // to write even if coverPath is reassigned later.
            FFmpegSessionCompleteCallback callback = new FFmpegSessionCallback(this, coverPath);

            // 在执行新会话前，取消可能存在的之前的会话
            cancelCurrentSession();

            // 执行FFmpeg命令
            currentSession = FFmpegKit.executeAsync(cmd, callback);
        } catch (Exception e) {
            Log.e(TAG, "提取视频封面出错: " + e.getMessage());
            coverPath = "";
            Toast.makeText(this, "封面提取失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Playback is stopped, Glide's pending load is cleared and the FFmpeg session is cancelled
        // before super.onDestroy. The catch block still calls super.onDestroy, so a failing
        // cleanup step does not skip the framework call.
        try {
            Log.e("UploadConfirmation", "开始执行onDestroy");

            // 1. 立即停止所有正在进行的操作
            if (videoView != null) {
                videoView.stopPlayback();
                videoView = null;
            }

            if (imageView != null) {
                Glide.with(getApplicationContext()).clear(imageView);
                imageView.setImageBitmap(null);
                imageView = null;
            }

            // 2. 取消当前会话
            cancelCurrentSession();
            currentSession = null;  // 清除引用

            // 3. 清理其他资源
            backArrow = null;
            beautifyButton = null;
            reCropButton = null;
            confirmUploadButton = null;
            processProgressBar = null;

            // clear() disposes the held subscriptions; the reference is then dropped.
            if (compositeDisposable != null && !compositeDisposable.isDisposed()) {
                compositeDisposable.clear();
                compositeDisposable = null;
            }

            preparedListener = null;

            super.onDestroy();
            Log.e("UploadConfirmation", "onDestroy执行完成");

        } catch (Exception e) {
            Log.e("UploadConfirmation", "onDestroy执行失败: " + e.getMessage());
            super.onDestroy();
        }
    }

    /**
     * A failure to cancel is only logged, and the field is cleared in both cases, so a later call
     * never tries to cancel the same session again.
     */
    private void cancelCurrentSession() {
        if (currentSession != null) {
            try {
                currentSession.cancel();
                Log.e("UploadConfirmation", "已取消之前的FFmpeg会话");
            } catch (Exception e) {
                Log.e("UploadConfirmation", "取消FFmpeg会话失败: " + e.getMessage());
            }
            currentSession = null;
        }
    }

    /**
     * Shows a toast on the UI thread only while the activity held by activityRef is still alive
     * and not finishing.
     */
    private void handleProcessError() {
        Activity activity = activityRef.get();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> {
                Toast.makeText(this, "视频处理失败，请重试", Toast.LENGTH_SHORT).show();
            });
        }
    }

    /**
     * Cancels any tracked run, then re-encodes the input with Android's MediaCodec H.264 encoder
     * at 2 Mbit/s and AAC audio. "+faststart" moves the MP4 index to the front of the file so
     * playback can begin before the whole file is read. VideoProcessCallback reports the outcome.
     */
    private void processVideo(String inputPath, String outputPath) {
        try {
            cancelCurrentSession();
            // 使用静态内部类避免内存泄漏
            FFmpegSessionCompleteCallback callback = new VideoProcessCallback(this, outputPath);

            // FFmpeg参数
            String cmd = String.format(
                    "-i \"%s\" -c:v h264_mediacodec -b:v 2M -c:a aac -strict experimental " +
                            "-movflags +faststart -y \"%s\"",  // 添加faststart标志
                    inputPath, outputPath
            );
            currentSession = FFmpegKit.executeAsync(cmd, callback);
        } catch (Exception e) {
            Log.e(TAG, "处理视频失败: " + e.getMessage());
            Toast.makeText(this, "处理失败，请重试", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * FFmpegKit invokes apply when the session completes, not on the UI thread, so the toast is
     * posted through runOnUiThread.
     */
    private static class FFmpegSessionCallback implements FFmpegSessionCompleteCallback {
        private final WeakReference<UploadConfirmationActivity> activityRef;
        private final String coverPath;

        FFmpegSessionCallback(UploadConfirmationActivity activity, String coverPath) {
            this.activityRef = new WeakReference<>(activity);
            this.coverPath = coverPath;
        }

        @Override
        public void apply(FFmpegSession session) {
            UploadConfirmationActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            // A successful return code alone is not enough: a missing or zero-length output file
            // also clears coverPath, but without a toast.
            if (ReturnCode.isSuccess(session.getReturnCode())) {
                File coverFile = new File(coverPath);
                if (coverFile.exists() && coverFile.length() > 0) {
                    Log.e(TAG, "视频封面提取成功: " + coverPath);
                } else {
                    Log.e(TAG, "封面文件无效");
                    activity.coverPath = "";
                }
            } else {
                Log.e(TAG, "视频封面提取失败: " + session.getLogsAsString());
                activity.coverPath = "";
                activity.runOnUiThread(() -> {
                    Toast.makeText(activity, "封面提取失败", Toast.LENGTH_SHORT).show();
                });
            }
        }
    }

    /**
     * On success, hands the output path to handleSuccessResult on the UI thread. On failure, it
     * logs the FFmpeg output and shows a toast, leaving the activity open.
     */
    private static class VideoProcessCallback implements FFmpegSessionCompleteCallback {
        private final WeakReference<UploadConfirmationActivity> activityRef;
        private final String outputPath;

        VideoProcessCallback(UploadConfirmationActivity activity, String outputPath) {
            this.activityRef = new WeakReference<>(activity);
            this.outputPath = outputPath;
        }

        @Override
        public void apply(FFmpegSession session) {
            UploadConfirmationActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            if (ReturnCode.isSuccess(session.getReturnCode())) {
                activity.runOnUiThread(() -> activity.handleSuccessResult(outputPath));
            } else {
                Log.e(TAG, "处理失败: " + session.getLogsAsString());
                activity.runOnUiThread(() -> {
                    Toast.makeText(activity, "处理失败，请重试", Toast.LENGTH_SHORT).show();
                });
            }
        }
    }

    /**
     * Returns only "outputPath" with RESULT_OK and closes the screen; none of the id, method or
     * time extras from the confirm button are included.
     */
    private void handleSuccessResult(String outputPath) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("outputPath", outputPath);
        setResult(RESULT_OK, resultIntent);
        finish();
    }
}

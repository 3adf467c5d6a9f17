/*
 * Lets the user choose a time range and a framed region of a local video, previews it with
 * ExoPlayer, and re-encodes the region to a fixed-size MP4 with FFmpegKit before opening an upload
 * confirmation screen. onCreate checks storage or media permissions first. It then runs
 * initActivity, which calls initData, initViews, setupVideo and initGifControl in that order,
 * because each later step reads the path, options or views set by an earlier one. While playing, a
 * red line follows the position through a runnable that reposts itself. trimVideo maps the
 * VideoScaleView transform matrix back to video pixels and starts an async FFmpeg session, whose
 * callback routes to handleTrimSuccess or handleTrimError.
 */
package cn.drasatra.uniplugin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.drasatra.uniplugin.base.BasePermissionActivity;
import cn.drasatra.uniplugin.view.VideoScaleView;

import com.alibaba.fastjson.JSONObject;
import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;
import com.arthenica.ffmpegkit.ReturnCode;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Locale;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Inherits rxPermissions and compositeDisposable from its base class, which is why they are used
 * below without a declaration here.
 */
public class VideoTrimActivity extends BasePermissionActivity {
    private static final String TAG = "VideoTrimActivity";
    private VideoScaleView videoScaleView;
    private android.graphics.drawable.BitmapDrawable thumbnailDrawable;
    private android.graphics.drawable.BitmapDrawable placeholderDrawable;
    private SimpleExoPlayer player;
    /**
     * Tracks the playback the user asked for, not player.isPlaying(). startPlayback sets it;
     * stopPlayback, onPause and releasePlayer clear it. While it is false the red-line loop stops
     * and a range-bar click starts playback.
     */
    private boolean isPlaying = false;
    /**
     * Assigned in initViews and used for playback and trimming. timelineViewRef below points at
     * the same view but is filled earlier, in onCreate.
     */
    private VideoTrimmerView timelineView;
    /**
     * Set in onCreate before initActivity can run, because initViews attaches its listeners only
     * when this reference resolves. onDestroy clears it.
     */
    private WeakReference<VideoTrimmerView> timelineViewRef;
    private Button saveButton;

    private android.view.View redLineView;
    private TextView tvDuration;  // 添加时长显示控件
    /**
     * Total length in milliseconds from the retriever metadata, kept for the hint text and the
     * timeline.
     */
    private long videoDuration;  // 保存视频总时长
    private GifImageView gifImageView;
    private TextView gifControlText;
    private int expandIconRes;
    private int collapseIconRes;
    private String gifUrl;
    /**
     * Read with getIntValue, so it is 0 when the option key is missing. The hint prints it as
     * seconds, and setVideo receives the same value.
     */
    private int maxDuration;
    private int minDuration;

    private String videoPath;
    private WeakReference<Activity> activityRef;
    /**
     * The FFmpeg session now running. It is cancelled before a new trim starts and in onDestroy,
     * and set back to null on success or error.
     */
    private FFmpegSession currentSession;
    /**
     * The camera relaunch and the upload screen share this code, so onActivityResult forwards an
     * OK result from either one.
     */
    private final int REQUEST_CODE = 100;
    /**
     * Starts true to match the collapse icon shown at first; toggleGifVisibility flips it.
     */
    private boolean isGifVisible = true;

    /**
     * Compared with File.length(), which returns 0 for a file that does not exist, so a missing
     * file passes this check and fails later at the metadata step.
     */
    private static final long MAX_FILE_SIZE = 200 * 1024 * 1024; // 200MB
    /**
     * Compared with the metadata duration in milliseconds: 10 × 60 × 1000 = 600000, so a 612000 ms
     * clip is rejected.
     */
    private static final long MAX_DURATION = 10 * 60 * 1000; // 10分钟（毫秒）
    private android.widget.Button cancelButton;
    private GifDrawable gifDrawable;
    /**
     * The raw option JSON. It is kept as text so it can be parsed again for the camera relaunch
     * and passed on unchanged to the upload screen.
     */
    private String optionsStr;
    private String mode;
    private String method;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_trim);
        // A back press finishes with RESULT_OK, "respond"="back" and the incoming "time" extra (0
        // when absent), so the caller can tell a back exit apart from a trim result.
        getOnBackPressedDispatcher().addCallback(this, new androidx.activity.OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Intent intent = new Intent();
                intent.putExtra("respond", "back");
                intent.putExtra("time", getIntent().getLongExtra("time", 0));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        
        // 初始化 timelineViewRef
        timelineViewRef = new WeakReference<>(findViewById(R.id.timelineView));

        // The dialog cannot be cancelled, so the user must pick one button. The negative button
        // starts the permission request and the positive button finishes the activity.
        if (!checkPermissions()) {
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle("权限使用说明")
                    .setMessage("存储权限使用说明： 用于保存您的视频/图片素材")
                    .setNegativeButton("确认", (d, w) -> {
                        // From API 33 storage access is split into per-media permissions, and
                        // only those are asked; below it the legacy storage request is made.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                            // requestEachCombined emits a single combined result. It counts as
                            // granted only if every permission was granted, and it reports a
                            // rationale while a denied permission can still be asked again.
                            compositeDisposable.add(
                                    rxPermissions.requestEachCombined(
                                            android.Manifest.permission.READ_MEDIA_IMAGES,
                                            android.Manifest.permission.READ_MEDIA_VIDEO,
                                            android.Manifest.permission.READ_MEDIA_AUDIO
                                    ).subscribe(p -> {
                                        if (p.granted) {
                                            // 权限已授予，初始化Activity
                                            initActivity();
                                        } else if (p.shouldShowRequestPermissionRationale) {
                                            // 权限被拒绝但可以再次请求
                                            showPermissionExplanationDialog();
                                        } else {
                                            // 权限被永久拒绝，引导用户到设置页面
                                            showSettingsDialog();
                                        }
                                    }, e -> {
                                        Log.e(TAG, "权限请求失败: " + e.getMessage());
                                        Toast.makeText(this, "权限请求出错", Toast.LENGTH_SHORT).show();
                                        finish();
                                    })
                            );
                            // Without this return the legacy storage request would also run on API
                            // 33 and above.
                            return;
                        }
                        compositeDisposable.add(
                                rxPermissions.requestEachCombined(
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                ).subscribe(p -> {
                                    if (p.granted) {
                                        // 权限已授予，初始化Activity
                                        initActivity();
                                    } else if (p.shouldShowRequestPermissionRationale) {
                                        // 权限被拒绝但可以再次请求
                                        showPermissionExplanationDialog();
                                    } else {
                                        // 权限被永久拒绝，引导用户到设置页面
                                        showSettingsDialog();
                                    }
                                }, e -> {
                                    Log.e(TAG, "权限请求失败: " + e.getMessage());
                                    Toast.makeText(this, "权限请求出错", Toast.LENGTH_SHORT).show();
                                    finish();
                                })
                        );
                    })
                    .setPositiveButton("退出", (d, w) -> finish())
                    .setCancelable(false)
                    .show();
        } else {
            initActivity();
        }

        // When initActivity ran directly this repeats the assignment in initViews. When permission
        // is still pending, this is the button's only assignment until initViews runs.
        saveButton = findViewById(R.id.btn_save);

        // 添加返回按钮点击事件
        findViewById(R.id.returnButton).setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.putExtra("respond", "back");
            intent.putExtra("time", getIntent().getLongExtra("time", 0));
            setResult(RESULT_OK, intent);
            finish();
        });
    }

    /**
     * The plain request emits one boolean that is true only when all permissions are granted. Any
     * denial goes straight to the settings dialog, with no separate rationale case as in onCreate.
     */
    @Override
    protected void requestPermissions() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            compositeDisposable.add(rxPermissions.request(
                    android.Manifest.permission.READ_MEDIA_IMAGES,
                    android.Manifest.permission.READ_MEDIA_VIDEO,
                    android.Manifest.permission.READ_MEDIA_AUDIO
            ).subscribe(granted -> {
                if (granted) {
                    initActivity();
                } else {
                    showSettingsDialog();
                }
            }));
            return;
        }
        compositeDisposable.add(rxPermissions.request(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(granted -> {
                    if (granted) {
                        initActivity();
                    } else {
                        showSettingsDialog();
                    }
                }));
    }

    /**
     * Requires all three media permissions on API 33 and above, and both legacy storage
     * permissions below it.
     */
    @Override
    protected boolean checkPermissions() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            return rxPermissions.isGranted(android.Manifest.permission.READ_MEDIA_IMAGES)
                    && rxPermissions.isGranted(android.Manifest.permission.READ_MEDIA_VIDEO)
                    && rxPermissions.isGranted(android.Manifest.permission.READ_MEDIA_AUDIO);
        } else {
            return rxPermissions.isGranted(Manifest.permission.READ_EXTERNAL_STORAGE)
                    && rxPermissions.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * The order matters: initViews needs the options from initData, and setupVideo needs videoPath
     * and tvDuration. Any exception thrown here is logged and the activity finishes.
     */
    @Override
    protected void initActivity() {
        try {
            initData();
            initViews();
            setupVideo();
            initGifControl();
        } catch (Exception e) {
            Log.e(TAG, "初始化失败: " + e.getMessage());
            finish();
        }
    }

    private void initData() {
        videoPath = getIntent().getStringExtra("filePath");
        optionsStr = getIntent().getStringExtra("option");
        mode = getIntent().getStringExtra("mode");
        if (optionsStr != null) {    // 解析JSON配置
            // fastjson's getIntValue returns 0 and getString returns null for missing keys, so
            // absent limits become 0 rather than failing.
            JSONObject options = JSONObject.parseObject(optionsStr);
            maxDuration = options.getIntValue("max_duration");  // 获取最大时长
            minDuration = options.getIntValue("min_duration");
            gifUrl = options.getString("illustration_url");

            if (options.getString("tempFilePath") != null && !options.getString("tempFilePath").isEmpty()) {
                videoPath = options.getString("tempFilePath");  // 获取视频路径
            }
            method = options.getString("method");

        }

        if (videoPath != null) {    // 处理视频路径
            if (videoPath.contains("file://")) {
                videoPath = videoPath.replace("file://", "");
            }
        } else {    // 显示错误提示
            Toast.makeText(this, "视频路径无效", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

    }

    private void initViews() {

        videoScaleView = findViewById(R.id.videoScaleView);
        timelineView = findViewById(R.id.timelineView);
        saveButton = findViewById(R.id.btn_save);
        cancelButton = findViewById(R.id.btn_cancel);


        redLineView = findViewById(R.id.redLine);

        tvDuration = findViewById(R.id.tvDuration);  // 初始化时长显示控件

        // 初始化 GIF 相关视图
        ImageView gifControlImg = findViewById(R.id.gifControlImg);

        // 设置点击事件
        gifControlImg.setOnClickListener(v -> gifControlText.performClick());

        saveButton.setOnClickListener(v -> {
            trimVideo();
        });

        // Reopens the camera with the same options minus tempFilePath and the same mode. Nothing
        // happens when optionsStr is null. The camera's result comes back through
        // onActivityResult.
        cancelButton.setOnClickListener(v -> {
            // 跳转到相机页面
            Intent intent = new Intent(this, CameraActivity.class);

            // 重新设置必要的参数
            if (optionsStr != null) {   // 解析JSON配置
                JSONObject options = JSONObject.parseObject(optionsStr);
                options.remove("tempFilePath");
                intent.putExtra("option", options.toString());
                intent.putExtra("mode", mode);
                startActivityForResult(intent, REQUEST_CODE);
            }

        });

        // 初始化VideoScaleView
        videoScaleView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                if (player != null) {
                    player.setVideoSurface(new android.view.Surface(surface));
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });

        // 添加进度监听器
        if (timelineViewRef != null && timelineViewRef.get() != null) {
            // This local shadows the field of the same name, but both refer to the view looked up
            // from R.id.timelineView.
            VideoTrimmerView timelineView = timelineViewRef.get();
            // The listeners read the activity through this weak reference and return early once it
            // has been collected or is finishing.
            WeakReference<VideoTrimActivity> weakThis = new WeakReference<>(this);
            
            timelineView.setOnProgressChangedListener(new VideoTrimmerView.OnProgressChangedListener() {
                @Override
                public void onProgressChanged(long startTime, long endTime) {
                    // When the range moves, the player seeks to the new start so the preview shows
                    // it. During playback the red line also jumps to the left thumb.
                    VideoTrimActivity self = weakThis.get();
                    if (self == null || self.isFinishing() || player == null) {
                        return;
                    }
                    
                    // 更新视频播放位置
                    player.seekTo(startTime);
                    
                    // 如果正在播放，更新红线位置
                    if (isPlaying && timelineView != null) {
                        RangeSeekBarView rangeSeekBarView = timelineView.getRangeSeekBarView();
                        if (rangeSeekBarView != null) {
                            float leftThumbX = rangeSeekBarView.getLeftThumbPosition();
                            redLineView.setTranslationX(leftThumbX);
                        }
                    }
                }
            });

            // 添加进度条区域点击监听器
            timelineView.setOnRangeBarClickListener(new VideoTrimmerView.OnRangeBarClickListener() {
                @Override
                public void onRangeBarClick(long startTime, long endTime, float clickX) {
                    // A tap on the range bar toggles playback; the tap position and times passed
                    // in are not used.
                    VideoTrimActivity self = weakThis.get();
                    if (self == null || self.isFinishing()) {
                        return;
                    }
                    
                    // 点击区域时切换播放/暂停状态
                    if (VideoTrimActivity.this.isPlaying) {
                        VideoTrimActivity.this.stopPlayback();
                    } else {
                        VideoTrimActivity.this.startPlayback();
                    }
                }
            });
        }
    }

    private void setupVideo() {
        try {
            Log.e(TAG, "开始设置视频");
            
            // 检查文件大小
            File videoFile = new File(videoPath);
            // File.length() gives the size in bytes; 200 × 1024 × 1024 = 209715200, so a 250 MB
            // file (262144000 bytes) is rejected with RESULT_CANCELED.
            long fileSize = videoFile.length();
            if (fileSize > MAX_FILE_SIZE) {
                Log.e(TAG, String.format("视频文件过大: %.2fMB > 200MB", fileSize/1024.0/1024.0));
                Toast.makeText(this, "视频文件不能超过200MB", Toast.LENGTH_SHORT).show();
                setResult(RESULT_CANCELED);
                finish();
                return;
            }

            // 检查视频时长
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoPath);
            String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // METADATA_KEY_DURATION is a decimal string of milliseconds. A parse failure falls
            // through to the catch below, which shows a toast and finishes.
            long duration = Long.parseLong(durationStr);
            
            if (duration > MAX_DURATION) {
                Log.e(TAG, String.format("视频时长过长: %.2f分钟 > 10分钟", duration/1000.0/60.0));
                Toast.makeText(this, "视频时长不能超过10分钟", Toast.LENGTH_SHORT).show();
                retriever.release();
                setResult(RESULT_CANCELED);
                finish();
                return;
            }

            // 1. 初始化播放器
            releasePlayer();  // 确保先释放之前的资源
            player = new SimpleExoPlayer.Builder(this).build();

            // 2. 创建媒体源
            DefaultDataSourceFactory dataSourceFactory = 
                new DefaultDataSourceFactory(this, "VideoTrimmer");
            
            // videoPath is a bare path at this point, so the parsed Uri has no scheme;
            // DefaultDataSource reads such a Uri as a local file.
            MediaItem mediaItem = MediaItem.fromUri(Uri.parse(videoPath));
            ProgressiveMediaSource mediaSource = 
                new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(mediaItem);

            // 3. 设置播放源
            player.setMediaSource(mediaSource);
            player.prepare();

            // 4. 设置Surface
            if (videoScaleView != null) {
                // If the surface already exists it is attached now; otherwise a replacement
                // listener attaches it once it appears. That listener returns true on destroy, so
                // the view releases the texture.
                if (videoScaleView.isAvailable()) {
                    player.setVideoSurface(new android.view.Surface(videoScaleView.getSurfaceTexture()));
                } else {
                    videoScaleView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                        @Override
                        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                            Log.e(TAG, "Surface准备完成，设置视频显示");
                            player.setVideoSurface(new android.view.Surface(surface));
                        }

                        @Override
                        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

                        @Override
                        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                            return true;
                        }

                        @Override
                        public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
                    });
                }
            }

            // 5. 设置时长信息
            videoDuration = duration;
            // Example: 12345 ms gives 12.35 s, and with limits 3 and 15 the hint reads 3.0-15.0 s;
            // minDuration and maxDuration are treated as seconds.
            float totalDuration = videoDuration / 1000f;
            String durationText = String.format("视频时长%.2fs，时长要求%.1f-%.1fs，请拖动裁剪", 
                totalDuration, (float)minDuration, (float)maxDuration);
            tvDuration.setText(durationText);
            
            Log.e(TAG, String.format("设置时长提示 - 视频时长:%.2fs, 最小时长:%.1fs, 最大时长:%.1fs", 
                totalDuration, (float)minDuration, (float)maxDuration));

            // 6. 设置播放器监听器
            player.setPlayWhenReady(false);
            // Repeat is off, so playback stops at the end of the media. The end of the selected
            // range is enforced separately by updateRedLinePosition.
            player.setRepeatMode(Player.REPEAT_MODE_OFF);

            // 添加播放器状态监听
            player.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    Log.e(TAG, "播放状态改变 - state: " + state + 
                          ", currentPosition: " + player.getCurrentPosition() +
                          ", isPlaying: " + isPlaying);
                }

                @Override
                public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                    Log.e(TAG, "播放准备状态改变 - playWhenReady: " + playWhenReady + 
                          ", reason: " + reason);
                }

                @Override
                public void onIsPlayingChanged(boolean isPlayerPlaying) {
                    Log.e(TAG, "播放状态改变 - isPlayerPlaying: " + isPlayerPlaying);
                }
            });

            // 7. 初始化时间轴
            if (timelineView != null) {
                // The timeline gets the duration in milliseconds and the limits in seconds, as
                // read from the options.
                timelineView.setVideo(Uri.parse(videoPath), videoDuration, minDuration, maxDuration);
            }
            
            Log.e(TAG, "视频设置完成");


            String widthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String heightStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String rotationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

            // A clip stored as 1920x1080 with rotation "90" is shown as 1080x1920, so
            // VideoScaleView is given the size as displayed, not the raw coded size.
            int rawWidth = Integer.parseInt(widthStr);
            int rawHeight = Integer.parseInt(heightStr);

            int displayWidth = rawWidth;
            int displayHeight = rawHeight;

            // 根据旋转角度调整显示尺寸
            if ("90".equals(rotationStr) || "270".equals(rotationStr)) {
                // 如果视频旋转了90度或270度，需要交换宽高
                displayWidth = rawHeight;
                displayHeight = rawWidth;
            }

            // 使用VideoScaleView设置视频尺寸
            videoScaleView.setVideoSize(displayWidth, displayHeight);



            retriever.release();
            
        } catch (Exception e) {
            Log.e(TAG, "设置视频失败: " + e.getMessage());
            e.printStackTrace();
            Toast.makeText(this, "视频加载失败", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * isPlaying is set first because updateRedLinePosition returns at once while it is false. Each
     * start seeks back to the left thumb rather than resuming, snaps the red line there, shows it
     * and starts the update loop.
     */
    private void startPlayback() {
        Log.e(TAG, "startPlayback - before setting isPlaying=true");
        isPlaying = true;
        
        // 获取起始位置
        long startTime = timelineView.getStartTime();
        Log.e(TAG, "startPlayback - startTime: " + startTime + 
              ", endTime: " + timelineView.getEndTime() +
              ", currentPosition: " + player.getCurrentPosition());
        
        // 设置视频位置到起始点
        player.seekTo(startTime);
        
        // 开始播放
        player.setPlayWhenReady(true);

        // 设置红线初始位置
        RangeSeekBarView rangeSeekBarView = timelineView.getRangeSeekBarView();
        if (rangeSeekBarView != null) {
            float leftThumbX = rangeSeekBarView.getLeftThumbPosition();
            Log.e(TAG, "startPlayback - leftThumbPosition: " + leftThumbX);
            redLineView.setTranslationX(leftThumbX);
        }

        // 显示红线
        showRedLine(true);
        
        // 开始更新红线位置
        Log.e(TAG, "startPlayback - before calling updateRedLinePosition");
        updateRedLinePosition();
    }

    /**
     * Does nothing once the player has been released. Otherwise it pauses, hides the line and
     * removes the pending runnable, which ends the loop.
     */
    private void stopPlayback() {
        if (player != null) {
            Log.e(TAG, "stopPlayback called - currentPosition: " + player.getCurrentPosition() + 
                  ", isPlaying: " + isPlaying);
            isPlaying = false;
            player.setPlayWhenReady(false);
            showRedLine(false);
            // 移除所有待执行的更新
            redLineView.removeCallbacks(updateRedLineRunnable);
        }
    }

    private void showRedLine(boolean visible) {
        redLineView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs on the UI thread about every 16 ms while playing. It maps the playback position onto
     * the pixel span between the two thumbs and stops playback when the range end is reached.
     */
    private void updateRedLinePosition() {
        if (!isPlaying) {
            Log.e(TAG, "updateRedLinePosition - not playing, return. isPlaying: " + isPlaying);
            return;
        }

        // 获取当前播放位置
        long currentPosition = player.getCurrentPosition();
        long startTime = timelineView.getStartTime();
        long endTime = timelineView.getEndTime();

        Log.e(TAG, "updateRedLinePosition - currentPosition: " + currentPosition + 
              ", startTime: " + startTime + 
              ", endTime: " + endTime +
              ", isPlayerPlaying: " + player.isPlaying() +
              ", playWhenReady: " + player.getPlayWhenReady() +
              ", playbackState: " + player.getPlaybackState());

        // 检查是否达到结束位置
        if (currentPosition >= endTime) {
            Log.e(TAG, "updateRedLinePosition - reached end position");
            stopPlayback();
            return;
        }

        // 计算进度比例
        long duration = endTime - startTime;
        // Example: start 2000, end 7000, position 4500 gives (4500 - 2000) / 5000 = 0.5; with
        // thumbs at 100 and 500 px the line moves to 100 + 400 × 0.5 = 300.
        float progress = (float)(currentPosition - startTime) / duration;

        // 获取进度条的位置信息
        RangeSeekBarView rangeSeekBarView = timelineView.getRangeSeekBarView();
        if (rangeSeekBarView != null) {
            float leftThumbX = rangeSeekBarView.getLeftThumbPosition();
            float rightThumbX = rangeSeekBarView.getRightThumbPosition();
            float totalWidth = rightThumbX - leftThumbX;
            
            // 更新红线位置
            float translationX = leftThumbX + (totalWidth * progress);
            Log.e(TAG, "updateRedLinePosition - progress: " + progress + 
                  ", leftThumb: " + leftThumbX + 
                  ", rightThumb: " + rightThumbX +
                  ", translationX: " + translationX);
            redLineView.setTranslationX(translationX);
        }

        // 移除之前的更新并重新安排
        redLineView.removeCallbacks(updateRedLineRunnable);
        if (isPlaying) {
            redLineView.postDelayed(updateRedLineRunnable, 16); // 约60fps
        }
    }

    /**
     * A single instance is kept because removeCallbacks matches by identity; a new lambda on each
     * post could never be removed.
     */
    private final Runnable updateRedLineRunnable = new Runnable() {
        @Override
        public void run() {
            updateRedLinePosition();
        }
    };

    private void trimVideo() {
        try {
            // 更新UI状态
            saveButton.setEnabled(false);
            saveButton.setText("裁剪中...");

            // 获取时间参数（转换为秒）
            long startMs = timelineView.getStartTime();
            // Example: start 2500 ms and end 8000 ms give -ss 2.500 and -t 5.500 seconds.
            float startTime = startMs / 1000f;
            float duration = (timelineView.getEndTime() - startMs) / 1000f;

            // 获取坐标映射信息
            videoScaleView.getVideoRect();
            Matrix transformMatrix = videoScaleView.getTransformMatrix();

            // 获取视频和View的实际尺寸
            int scaleViewWidth = videoScaleView.getWidth();
            int scaleViewHeight = videoScaleView.getHeight();
            
            // 获取视频元数据
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoPath);
            int rawVideoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int rawVideoHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            String rotationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            retriever.release();

            // 根据视频旋转角度调整宽高
            int videoWidth, videoHeight;
            // The same rotation swap as in setupVideo, so the crop is computed in the orientation
            // the user sees.
            if ("90".equals(rotationStr) || "270".equals(rotationStr)) {
                // 视频旋转了90度或270度，需要交换宽高
                videoWidth = rawVideoHeight;
                videoHeight = rawVideoWidth;
            } else {
                videoWidth = rawVideoWidth;
                videoHeight = rawVideoHeight;
            }

            // 从变换矩阵中获取缩放比例和平移值
            float[] matrixValues = new float[9];
            transformMatrix.getValues(matrixValues);
            // Only the X scale is read, and it is applied to both axes below.
            float matrixScale = matrixValues[Matrix.MSCALE_X];  // 获取矩阵中的缩放值

            // 计算预览区域的尺寸和宽高比
            float viewWidth = scaleViewWidth;
            float viewHeight = scaleViewHeight;
            float viewRatio = viewWidth / viewHeight;

            // 计算视频（考虑旋转后）的宽高比
            float videoRatio = (float)videoWidth / videoHeight;

            // 计算基础缩放比例（适应View的基础缩放）
            float baseScale;
            // baseScale is the larger of the two fit ratios, so the video covers the view.
            // Example: a 1080x1920 video in a 1080x1440 view has ratio 0.5625 < 0.75, so baseScale
            // = 1080/1080 = 1, and the height overflows.
            if (videoRatio > viewRatio) {
                // 视频更宽，以高度为基准
                baseScale = viewHeight / videoHeight;
            } else {
                // 视频更高，以宽度为基准
                baseScale = viewWidth / videoWidth;
            }

            // 实际总缩放比例 = 基础缩放 * 矩阵缩放
            float scale = baseScale * matrixScale;

            // 计算裁剪区域（转换回原始视频坐标系）
            float cropX = -matrixValues[Matrix.MTRANS_X] / scale;
            float cropY = -matrixValues[Matrix.MTRANS_Y] / scale;
            
            // 计算裁剪尺寸（不考虑黑边）
            float pureVideoWidth = viewWidth / scale;
            float pureVideoHeight = viewHeight / scale;

            // 调试缩放计算
            Log.e(TAG, String.format("缩放计算 - 基础:%.3f, 矩阵:%.3f, 最终:%.3f",
                baseScale, matrixScale, scale));
            Log.e(TAG, String.format("视频信息 - 尺寸:%dx%d(%.3f), View:%dx%d(%.3f)",
                videoWidth, videoHeight, videoRatio, scaleViewWidth, scaleViewHeight, viewRatio));

            // 确保裁剪区域在视频边界内
            cropX = Math.max(0, Math.min(cropX, videoWidth - pureVideoWidth));
            cropY = Math.max(0, Math.min(cropY, videoHeight - pureVideoHeight));
            
            // 确保裁剪尺寸不超过视频边界
            float cropWidth = Math.min(pureVideoWidth, videoWidth - cropX);
            float cropHeight = Math.min(pureVideoHeight, videoHeight - cropY);

            // 确保尺寸和位置是偶数（FFmpeg要求）
            int evenCropWidth = ((int)(cropWidth) / 2) * 2;
            int evenCropHeight = ((int)(cropHeight) / 2) * 2;
            int evenCropX = ((int)(cropX) / 2) * 2;
            int evenCropY = ((int)(cropY) / 2) * 2;

            // 调试日志
            Log.e(TAG, String.format("裁剪尺寸 - 原始:(%.1f,%.1f,%.1f,%.1f) -> 调整后:(%d,%d,%d,%d)",
                cropX, cropY, cropWidth, cropHeight,
                evenCropX, evenCropY, evenCropWidth, evenCropHeight));

            // 输出尺寸固定
            int outputWidth = 1080;
            // Every crop, whatever its aspect, is scaled to exactly 1080x1920.
            int outputHeight = 1920;

            // 调试输出尺寸计算
            Log.e(TAG, String.format("输出尺寸 - 固定为:%dx%d", outputWidth, outputHeight));

            // 准备输出文件
            String outputPath = new File(getExternalFilesDir(null),
                "trimmed_" + System.currentTimeMillis() + ".mp4").getAbsolutePath();

            // 构建FFmpeg命令
            String[] cmd = new String[] {
                // 指定输入文件
                "-i", videoPath,
                // 设置开始时间
                "-ss", String.format(Locale.US, "%.3f", startTime),
                // 设置时长
                "-t", String.format(Locale.US, "%.3f", duration),
                "-filter_complex", String.format(Locale.US,
                    "[0:v]" +
                    // 先裁剪
                    "crop=%d:%d:%d:%d," +
                    // 再缩放
                    "scale=%d:%d:" +
                    "flags=bicubic" +
                    "[v]",
                    // 裁剪参数：宽度
                    evenCropWidth,
                    // 裁剪参数：高度
                    evenCropHeight,
                    // 裁剪参数：x坐标
                    evenCropX,
                    // 裁剪参数：y坐标
                    evenCropY,
                    outputWidth, outputHeight),
                // 映射视频流
                "-map", "[v]",
                // 映射音频流
                "-map", "0:a?",
                // 使用硬件加速的H.264编码
                "-c:v", "h264_mediacodec",
                // 固定码率
                "-b:v", "20M",  // 使用固定的20Mbps码率
                // CRF值
                "-crf", "16",
                // 音频编码
                "-c:a", "aac",
                // 允许实验性编码
                "-strict", "experimental",
                // 优化mp4
                "-movflags", "+faststart",
                // 帧率限制
                "-r", "25",
                // 覆盖已存在文件，输出文件路径
                "-y", outputPath
            };

            // 调试输出裁剪和输出参数
            Log.e(TAG, String.format("FFmpeg命令参数 - 裁剪:(%d,%d,%d,%d), 输出:%dx%d",
                evenCropX, evenCropY, evenCropWidth, evenCropHeight,
                outputWidth, outputHeight));
            // -ss and -t come after -i, so they act as output options: FFmpeg decodes from the
            // start and drops frames before the seek point. The filter crops and then scales to
            // 1080x1920, and "0:a?" maps audio only when the input has it, so silent clips still
            // encode.
            Log.e(TAG, "FFmpeg命令: " + android.text.TextUtils.join(" ", cmd));

            // 执行FFmpeg命令
            FFmpegCallback callback = new FFmpegCallback(
                new WeakReference<>(this), outputPath);

            // Any earlier session is cancelled so two encodes never write at the same time.
            cancelCurrentSession();

            // Returns at once. Completion arrives on an FFmpegKit thread through the callback,
            // each log line goes to the lambda, and no statistics callback is set; lines with
            // "frame=" or "fps=" drive the progress text.
            currentSession = FFmpegKit.executeWithArgumentsAsync(cmd,callback,
                log -> {
                    if (log.getMessage().contains("frame=") || 
                        log.getMessage().contains("fps=")) {
                        updateProgress(log.getMessage(), duration);
                    }
                }, null);

        } catch (IllegalArgumentException e) {
            Log.e(TAG, "参数错误: " + e.getMessage());
            handleTrimError("视频参数错误");
        } catch (SecurityException e) {
            Log.e(TAG, "权限错误: " + e.getMessage());
            handleTrimError("没有足够的权限");
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "内存不足: " + e.getMessage());
            handleTrimError("设备内存不足");
        } catch (Exception e) {
            Log.e(TAG, "裁剪失败: " + e.getMessage());
            handleTrimError("视频处理失败");
        }
    }

    /**
     * The finally block clears the field and resets the button even when cancel throws; the reset
     * is posted because the method can be called off the UI thread.
     */
    private void cancelCurrentSession() {
        if (currentSession != null) {
            try {
                currentSession.cancel();
                Log.e(TAG, "已取消之前的FFmpeg会话");
            } catch (Exception e) {
                Log.e(TAG, "取消FFmpeg会话失败: " + e.getMessage());
            } finally {
                currentSession = null;
                runOnUiThread(() -> {
                    if (saveButton != null) {
                        saveButton.setEnabled(true);
                        saveButton.setText("开始裁剪");
                    }
                });
            }
        }
    }

    /**
     * Can be called from the FFmpeg callback thread, so every change is posted to the UI thread. A
     * finishing activity gets no toast.
     */
    private void handleTrimError(String errorMessage) {
        if (!isFinishing()) {
            runOnUiThread(() -> {
                currentSession = null;
                Toast.makeText(this, errorMessage + "，请重试", Toast.LENGTH_SHORT).show();
                if (saveButton != null) {
                    saveButton.setEnabled(true);
                    saveButton.setText("开始裁剪");
                }
            });
        }
    }

    /**
     * stopPlayback hides the line and removes the pending update; the timeline is released here
     * and reloaded in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            player.setPlayWhenReady(false);

            isPlaying = false;
        }
        stopPlayback();
        
        // 释放时间轴资源
        if (timelineView != null) {
            timelineView.release();
        }
    }

    /**
     * An OK result from the camera or the upload screen is passed straight to this activity's
     * caller, and this screen closes. Any other result leaves it open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Rx subscriptions are cleared first so a late permission result cannot call initActivity
     * during teardown. super.onDestroy runs on both the normal and the exception path.
     */
    @Override
    protected void onDestroy() {
        try {
            Log.e(TAG, "onDestroy - 释放所有资源");
            
            // 1. 清理所有异步操作
            if (compositeDisposable != null && !compositeDisposable.isDisposed()) {
                compositeDisposable.clear();
                compositeDisposable = null;
            }

            // 2. 取消 FFmpeg 操作
            cancelCurrentSession();
            currentSession = null;
            
            // 3. 释放播放器资源
            releasePlayer();

            // 4. 释放 GIF 资源
            if (gifDrawable != null) {
                try {
                    gifDrawable.stop();
                    gifDrawable.recycle();
                } catch (Exception e) {
                    Log.e(TAG, "释放GIF资源失败: " + e.getMessage());
                }
                gifDrawable = null;
            }

            // 5. 清理 WeakReference
            if (timelineViewRef != null) {
                VideoTrimmerView timelineView = timelineViewRef.get();
                if (timelineView != null) {
                    timelineView.release();
                }
                timelineViewRef.clear();
                timelineViewRef = null;
            }
            if (activityRef != null) {
                activityRef.clear();
                activityRef = null;
            }

            // 6. 释放其他可能的资源引用
            videoScaleView = null;
            saveButton = null;
            cancelButton = null;
            redLineView = null;
            tvDuration = null;
            gifImageView = null;
            gifControlText = null;

            // 7. 释放图片资源
            thumbnailDrawable = null;
            placeholderDrawable = null;

            super.onDestroy();
        } catch (Exception e) {
            Log.e(TAG, "onDestroy失败: " + e.getMessage());
            super.onDestroy();
        }
    }

    /**
     * The finally block nulls the field and clears isPlaying even when stop or release throws, so
     * later null checks treat the player as gone.
     */
    private void releasePlayer() {
        if (player != null) {
            try {
                player.stop();
                player.release();
            } catch (Exception e) {
                Log.e(TAG, "释放播放器失败: " + e.getMessage());
            } finally {
                player = null;
                isPlaying = false;
            }
            Log.e(TAG, "播放器资源已释放");
        }
    }

    /**
     * Binds the toggle and, when a URL is given, downloads the GIF on a plain thread and then
     * decodes it on the UI thread.
     */
    private void initGifControl() {
        gifImageView = findViewById(R.id.gifImageView);
        gifControlText = findViewById(R.id.gifControlText);

        collapseIconRes = R.drawable.ic_collapse_alt;
        expandIconRes = R.drawable.ic_expand;


        // 设置点击事件
        gifControlText.setOnClickListener(v -> toggleGifVisibility());


        // With no URL the GIF view keeps whatever the layout gave it, and the toggle still works.
        if (gifUrl != null && !gifUrl.isEmpty()) {
            new Thread(() -> {
                try {
                    // An IOException from the download is only printed and the view is left
                    // unchanged; a decode failure is handled the same way on the UI thread.
                    final String gifPath = copyGifToInternal();
                    runOnUiThread(() -> {
                        try {
                            gifDrawable = new GifDrawable(gifPath);
                            gifImageView.setImageDrawable(gifDrawable);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }).start();
        }
    }

    /**
     * Runs on the background thread because it performs blocking network I/O. The file name comes
     * from the URL's hashCode, so the same URL maps to the same cached file on later runs.
     */
    private String copyGifToInternal() throws IOException {
        String fileName = "gif_" + gifUrl.hashCode() + ".gif";
        File file = new File(getFilesDir(), fileName);

        // An existing file is returned without downloading it again.
        if (file.exists()) {
            return file.getAbsolutePath();
        }

        // 下载并保存 GIF
        URL url = new URL(gifUrl);
        java.io.InputStream in = url.openStream();
        FileOutputStream out = new FileOutputStream(file);

        // Copies in 1 KB chunks until read returns -1 at the end of the stream.
        byte[] buffer = new byte[1024];
        int length;
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }

        out.close();
        in.close();

        return file.getAbsolutePath();
    }

    private void toggleGifVisibility() {
        isGifVisible = !isGifVisible;


        // 切换 GIF 显示状态
        gifImageView.setVisibility(isGifVisible ? View.VISIBLE : View.INVISIBLE);

        // 切换图标
        ImageView gifControlImg = findViewById(R.id.gifControlImg);
        // The collapse icon is shown while the GIF is visible and the expand icon while it is
        // hidden.
        gifControlImg.setImageResource(isGifVisible ? collapseIconRes : expandIconRes);
    }


    /**
     * Keeps the player paused after returning; onPause already cleared isPlaying. The timeline
     * released in onPause is reloaded here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume - 恢复播放器状态");
        if (player != null) {
            player.setPlayWhenReady(false);  // 默认不播放
        }
        if (timelineView != null) {
            timelineView.reload();  // 确保时间轴状态正确
        }
    }

    /**
     * Static, so it holds no implicit reference to the activity, only the weak one it is given.
     */
    private static class FFmpegCallback implements FFmpegSessionCompleteCallback {
        private final WeakReference<VideoTrimActivity> activityRef;
        private final String outputPath;

        FFmpegCallback(WeakReference<VideoTrimActivity> activityRef, String outputPath) {
            this.activityRef = activityRef;
            this.outputPath = outputPath;
        }

        @Override
        public void apply(FFmpegSession session) {
            VideoTrimActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                // On success, handleTrimSuccess runs on the UI thread. On failure the full session
                // log is recorded and mapped to a message, and handleTrimError does its own
                // posting. If the activity is gone or finishing, the result is dropped.
                if (ReturnCode.isSuccess(session.getReturnCode())) {
                        activity.runOnUiThread(() -> activity.handleTrimSuccess(outputPath)
                    );
                } else {
                    // 获取详细的错误信息
                    String errorMessage = session.getLogsAsString();
                    Log.e(TAG, "视频处理失败: " + errorMessage);
                    
                    // 解析错误类型并显示给用户
                    String userMessage = parseErrorMessage(errorMessage);
                    activity.handleTrimError(userMessage);
                }
            }
        }

        /**
         * Checks run in order and the first match wins. contains is case-sensitive, so only the
         * exact spellings match; anything else gets the generic message.
         */
        private String parseErrorMessage(String ffmpegLog) {
            // 根据FFmpeg日志内容返回更具体的错误信息
            if (ffmpegLog.contains("No space left on device")) {
                return "设备存储空间不足";
            } else if (ffmpegLog.contains("Permission denied")) {
                return "没有写入权限";
            } else if (ffmpegLog.contains("Invalid data found")) {
                return "视频格式不支持";
            } else if (ffmpegLog.contains("broken pipe")) {
                return "处理意外中断";
            }
            return "视频处理失败";
        }
    }

    /**
     * Opens the upload screen with both the trimmed and the source path, a fixed "shootVideo"
     * method, tailor=true, and the mode and options. Its result returns through onActivityResult
     * under the same request code.
     */
    private void handleTrimSuccess(String outputPath) {
        if (!isFinishing()) {
            currentSession = null; // 已结束，下次裁剪不再取消它
            saveButton.setEnabled(true);
            saveButton.setText("开始裁剪");

            Intent intent = new Intent(this, UploadConfirmationActivity.class);
            intent.putExtra("trimmedVideoPath", outputPath);
            intent.putExtra("videoPath", videoPath);
            intent.putExtra("method", "shootVideo");
            intent.putExtra("tailor",true);
            intent.putExtra("mode",mode);
            intent.putExtra("option",optionsStr);

            startActivityForResult(intent, REQUEST_CODE);
        }
    }

    /**
     * Called on the FFmpeg log thread. A line such as "frame=  82 fps=30" splits into ["frame=",
     * "82", ...], so parts[1] = 82. With 5.5 s, totalFrames is 165 and progress is 82 × 100 / 165
     * = 49.
     */
    private void updateProgress(String log, float totalDuration) {
        try {
            if (log.contains("fps=") && log.contains("frame=")) {
                String frameStr = log.substring(log.indexOf("frame="));
                String[] parts = frameStr.split("\\s+");
                int currentFrame = Integer.parseInt(parts[1]);
                int totalFrames = (int)(totalDuration * 30); // 假设30fps
                final int progress = Math.min(
                    currentFrame * 100 / totalFrames, 
                    100
                );
                
                runOnUiThread(() -> {
                    if (!isFinishing() && saveButton != null) {
                        saveButton.setText("处理中 " + progress + "%");
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "解析进度失败: " + e.getMessage());
        }
    }
}

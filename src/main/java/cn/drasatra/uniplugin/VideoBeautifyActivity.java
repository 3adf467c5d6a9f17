/*
 * Shows a video from the "videoPath" extra in an ExoPlayer preview, lets the user drag a seek bar
 * to pick a frame, and on save grabs that frame with MediaMetadataRetriever and hands it to
 * BeautyActivity. Seek requests flow from the seek bar listener through seekTo and realSeekTo.
 * These share mPlayStatue and mTargetSeekPos with the per-seek listeners and playerListener, so
 * only one seek runs at a time and the latest drag position waiting behind it is sought next.
 * onCreate must run initViews before setupVideo, because setupVideo uses the views found there. An
 * OK result from BeautyActivity is passed back to this activity's caller, and this activity then
 * finishes.
 */
package cn.drasatra.uniplugin;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.drasatra.uniplugin.view.VideoScaleView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.File;
import java.io.FileOutputStream;

public class VideoBeautifyActivity extends AppCompatActivity {
    private static final String TAG = "VideoBeautifyActivity";
    private TextureView textureView;
    private SingleSeekBarView seekBarView;
    private VideoTrimmerView timelineView;
    private VideoScaleView videoScaleView;
    private Button saveButton;
    private Button cancelButton;
    private String videoPath;
    private String optionsStr;
    /**
     * Duration in milliseconds from METADATA_KEY_DURATION; used as the seek bar range, so seek bar
     * progress values are player positions in milliseconds.
     */
    private long videoDuration;
    private ExoPlayer player;
    private TextView tvCurrentTime;
    /**
     * Opened on the video path in initViews and again in onResume, and released in onPause;
     * setupVideo and saveCurrentFrame open their own retrievers instead.
     */
    private MediaMetadataRetriever retriever;
    /**
     * Wraps the texture view's SurfaceTexture for the player; released either when the texture is
     * destroyed or in onDestroy, and nulled each time so it is never released twice.
     */
    private Surface previewSurface;
    private boolean isActivityResumed;

    private static final long SEEK_ADJUSTMENT_TIME = 300;

    /**
     * Sentinel meaning "no pending position" for both mTargetSeekPos and mTargetRealSeekPos.
     */
    private static final int IDLE_POS = -1;
    /**
     * Message code that makes mHandler run a deferred realSeekTo; realSeekTo removes any such
     * queued message because its own seek replaces it.
     */
    private static final int MSG_SEEK_TO = 1;

    private static final int SEEKING = 1;
    private static final int SEEKED = 2;

    /**
     * SEEKING from a realSeekTo call until its one-shot listener sees READY; the player reaching
     * ENDED or IDLE also resets it to SEEKED.
     */
    private int mPlayStatue = SEEKED;
    private int mTargetPlayStatue = SEEKED;
    /**
     * Latest drag position that arrived while a seek was running; each later drag overwrites it,
     * so only the last one is sought.
     */
    private long mTargetSeekPos = IDLE_POS;
    /**
     * Read and reset to IDLE_POS by mHandler's MSG_SEEK_TO branch.
     */
    private long mTargetRealSeekPos = IDLE_POS;

    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before initViews, whose findViewById calls need this layout.
        setContentView(R.layout.activity_video_beautify);

        // 获取传递的参数
        videoPath = getIntent().getStringExtra("videoPath");
        optionsStr = getIntent().getStringExtra("option");

        // With no path, the activity finishes before any view, retriever or player setup, so none
        // of that code runs with a null path.
        if (videoPath == null) {
            Toast.makeText(this, "视频路径无效", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        initViews();
        setupVideo();
    }

    private void initViews() {
        videoScaleView = findViewById(R.id.videoScaleView);
        videoScaleView.setEnableScale(false);

        videoScaleView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The surface is bound only once the player exists; the seek to 0 then requests
                // the first frame for the preview.
                if (player != null) {
                    previewSurface = new Surface(surface);
                    player.setVideoSurface(previewSurface);
                    if (seekBarView != null) {
                        updateCurrentFrame(0);
                    }
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release the SurfaceTexture; the Surface
                // wrapper is released here and nulled so onDestroy skips it.
                if (previewSurface != null) {
                    previewSurface.release();
                    previewSurface = null;
                }
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });

        seekBarView = findViewById(R.id.seekBarView);
        timelineView = findViewById(R.id.timelineView);
        saveButton = findViewById(R.id.btn_save);
        cancelButton = findViewById(R.id.btn_cancel);
        tvCurrentTime = findViewById(R.id.tvCurrentTime);
        GridLineView gridLineView = findViewById(R.id.grid_line_view);
        gridLineView.setShowGrid(false);

        // 设置timelineView的相关配置
        timelineView.setShowRangeSeekBar(false);

        saveButton.setOnClickListener(v -> saveCurrentFrame());
        cancelButton.setOnClickListener(v -> finish());
        findViewById(R.id.returnButton).setOnClickListener(v -> finish());

        // 初始化MediaMetadataRetriever
        retriever = new MediaMetadataRetriever();
        retriever.setDataSource(videoPath);

        seekBarView.setTimeTextView(tvCurrentTime);
        // Built on the calling main thread's looper; the callback seeks any pending
        // mTargetRealSeekPos, then clears it, and returning true marks the message as handled.
        mHandler = new Handler(msg -> {
            if (msg.what == MSG_SEEK_TO) {
                if (mTargetRealSeekPos != IDLE_POS) {
                    realSeekTo(mTargetRealSeekPos);
                    mTargetRealSeekPos = IDLE_POS;
                }
            }
            return true;
        });

        seekBarView.setOnSeekBarChangeListener(new SingleSeekBarView.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SingleSeekBarView bar, long progress) {
                if (player != null) {
                    seekTo(progress);
                }
            }

            // On release, realSeekTo bypasses both seekTo checks, so the final thumb position is
            // always sought.
            public void onStopTrackingTouch(SingleSeekBarView bar) {
                if (player != null) {
                    realSeekTo(bar.getProgress());
                }
            }
        });
    }

    /**
     * Example: while a seek to 1000 runs, drags to 1100 and 1200 leave mTargetSeekPos = 1200,
     * which the seek's READY listener then seeks. With the player at 1000, a request for 1030
     * differs by 30 ms (< 50) and is dropped.
     */
    private void seekTo(long time) {
        if (mPlayStatue == SEEKING) {
            mTargetSeekPos = time;
            return;
        }

        if (player != null && Math.abs(player.getCurrentPosition() - time) < 50) {
            return;
        }
        realSeekTo(time);
    }

    /**
     * Starts one seek and marks the state SEEKING until the player reports READY. A one-shot
     * listener, which removes itself, clears the state back to SEEKED and seeks any drag target
     * stored meanwhile. Any queued handler seek and pending drag target are dropped, because this
     * seek replaces them.
     */
    private void realSeekTo(long time) {
        if (player != null) {
            mHandler.removeMessages(MSG_SEEK_TO);
            mTargetSeekPos = IDLE_POS;

            mPlayStatue = SEEKING;
            mTargetPlayStatue = SEEKING;

            player.seekTo(time);
            // Keeps the player paused, so the preview holds on the sought frame rather than
            // playing on from it.
            player.setPlayWhenReady(false);

            // A new listener is added for each seek; because it removes itself on READY, finished
            // seeks leave no listeners behind.
            player.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    if (state == Player.STATE_READY) {
                        mPlayStatue = SEEKED;
                        mTargetPlayStatue = SEEKED;
                        player.removeListener(this);
                        // playerListener hears READY first, while still SEEKING, so the drag
                        // target stored meanwhile is sought here.
                        if (mTargetSeekPos != IDLE_POS) {
                            seekTo(mTargetSeekPos);
                        }
                    }
                }
            });
        }
    }

    /**
     * Routes a position through seekTo, so the SEEKING and 50 ms rules apply; any exception is
     * logged rather than thrown to the caller.
     */
    private void updateCurrentFrame(long currentPosition) {
        try {
            if (player != null) {
                seekTo(currentPosition);
            }
        } catch (Exception e) {
            Log.e(TAG, "更新当前帧失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Registered in setupVideo and onResume. Resetting to SEEKED on ENDED or IDLE matters because
     * a seek stuck in SEEKING would make seekTo only store drag targets and never seek them.
     */
    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            switch (playbackState) {
                case Player.STATE_READY:
                    if (mTargetSeekPos != IDLE_POS && mPlayStatue == SEEKED) {
                        // The target is copied and cleared before seeking, so it cannot be sought
                        // a second time by another READY callback.
                        long seekPos = mTargetSeekPos;
                        mTargetSeekPos = IDLE_POS;
                        seekTo(seekPos);
                    }
                    break;
                case Player.STATE_ENDED:
                case Player.STATE_IDLE:
                    mPlayStatue = SEEKED;
                    mTargetPlayStatue = SEEKED;
                    break;
            }
        }
    };

    private void setupVideo() {
        try {
            Log.e(TAG, "开始设置视频");
            // 初始化播放器
            player = new SimpleExoPlayer.Builder(this).build();
            player.addListener(playerListener);

            // 设置媒体源
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, "VideoBeautify");

            MediaItem mediaItem = MediaItem.fromUri(Uri.parse(videoPath));
            ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(mediaItem);

            player.setMediaSource(mediaSource);
            player.prepare();

            // 获取视频时长
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoPath);
            videoDuration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            retriever.release();

            // Prepared but paused; the player only ever shows single sought frames.
            player.setPlayWhenReady(false);
            seekBarView.setRange(videoDuration);

            // 设置timelineView
            if (timelineView != null) {
                timelineView.setVideo(Uri.parse(videoPath), videoDuration, 0, 0);
                Log.e(TAG, "设置视频到时间轴完成");
            }

            updateCurrentFrame(0);
            Log.e(TAG, "视频设置完成");

        } catch (Exception e) {
            Log.e(TAG, "设置视频失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The frame comes from a fresh retriever at the player's current position. getCurrentPosition
     * is in milliseconds while getFrameAtTime takes microseconds, so 2500 ms becomes 2,500,000 µs.
     * OPTION_CLOSEST picks the frame nearest that time, not just the nearest sync frame.
     */
    private void saveCurrentFrame() {
        try {
            if (timelineView != null) {
                timelineView.release();
            }

            // 重新创建MediaMetadataRetriever来获取当前帧
            MediaMetadataRetriever tempRetriever = new MediaMetadataRetriever();
            tempRetriever.setDataSource(videoPath);

            // 获取当前帧
            Bitmap frame = tempRetriever.getFrameAtTime(
                player.getCurrentPosition() * 1000,
                MediaMetadataRetriever.OPTION_CLOSEST);

            // If no frame is decoded, nothing is written and no activity is started; the retriever
            // is still released below.
            if (frame != null) {
                // 保存图片
                String outputFile = new File(getExternalFilesDir(null),
                        "frame_" + System.currentTimeMillis() + ".jpg").getAbsolutePath();

                FileOutputStream out = new FileOutputStream(outputFile);
                // Quality 100 keeps the JPEG as close to the decoded frame as the format allows.
                frame.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
                // The bitmap is recycled once it is written, since only the file path goes on to
                // BeautyActivity.
                frame.recycle();

                // 跳转到美颜界面
                Intent intent = new Intent(this, BeautyActivity.class);
                intent.putExtra("video_path", videoPath);
                intent.putExtra("option", optionsStr);
                intent.putExtra("image_path", outputFile);
                // Request code 1000; onActivityResult checks only the result code, not this code.
                startActivityForResult(intent, 1000);
            }

            tempRetriever.release();

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // 从美颜界面返回时，重新加载视频缩略图
            if (timelineView != null) {
                try {
                    timelineView.reload();
                    Log.e(TAG, "返回后重新加载缩略图完成");
                } catch (Exception e) {
                    Log.e(TAG, "返回后重新加载缩略图失败: " + e.getMessage());
                }
            }

            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void onPause() {
        try {
            super.onPause();
            Log.e(TAG, "onPause开始执行");
            
            // 释放基本资源
            retriever.release();
            
            // 停止播放
            if (player != null) {
                try {
                    player.setPlayWhenReady(false);
                    player.pause();
                } catch (Exception e) {
                    Log.e(TAG, "暂停播放失败: " + e.getMessage());
                }
            }
            
            // 延迟释放缩略图
            new Handler().postDelayed(() -> {
                if (timelineView != null) {
                    try {
                        timelineView.release();
                    } catch (Exception e) {
                        Log.e(TAG, "释放缩略图失败: " + e.getMessage());
                    }
                }
            }, 100);
            
            isActivityResumed = false;
        } catch (Exception e) {
            Log.e(TAG, "onPause执行失败: " + e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        try {
            Log.e("VideoBeautify", "开始执行onDestroy");

            // 释放timelineView
            if (timelineView != null) {
                try {
                    timelineView.release();
                } catch (Exception e) {
                    Log.e(TAG, "释放缩略图失败: " + e.getMessage());
                }
            }

            // 释放播放器
            if (player != null) {
                // Detaching the surface first means the player no longer holds previewSurface when
                // that surface is released further down.
                player.setVideoSurface(null);
                player.stop();
                player.release();
                player = null;
                Log.e("VideoBeautify", "ExoPlayer已释放");
            }

            // 释放SeekBar
            if (seekBarView != null) {
                // Unregistering stops further progress callbacks from reaching seekTo once the
                // player is gone.
                seekBarView.setOnSeekBarChangeListener(null);
                seekBarView = null;
                Log.e("VideoBeautify", "SeekBarView已释放");
            }

            // 释放TimelineView
            if (timelineView != null) {
                timelineView.setShowRangeSeekBar(false);
                timelineView = null;
                Log.e("VideoBeautify", "TimelineView已释放");
            }

            // 释放Surface
            if (previewSurface != null) {
                previewSurface.release();
                previewSurface = null;
            }

            // 释放其他资源
            saveButton = null;
            cancelButton = null;
            tvCurrentTime = null;
            videoPath = null;
            optionsStr = null;
            
            // 释放Handler
            if (mHandler != null) {
                // A null token removes every pending message and callback, so no queued
                // MSG_SEEK_TO can call realSeekTo after teardown.
                mHandler.removeCallbacksAndMessages(null);
                mHandler = null;
            }
            
            // 移除播放器监听器
            if (player != null) {
                player.removeListener(playerListener);
            }

            super.onDestroy();
            Log.e("VideoBeautify", "onDestroy执行完成");
        } catch (Exception e) {
            Log.e("VideoBeautify", "onDestroy执行失败: " + e.getMessage());
            e.printStackTrace();
            super.onDestroy();
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            Log.e(TAG, "onResume开始执行");
            
            // 重新初始化资源
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoPath);
            
            isActivityResumed = true;
            
            // 重新加载视频缩略图
            if (timelineView != null) {
                Log.e(TAG, "准备重新加载缩略图");
                try {
                    timelineView.reload();
                    Log.e(TAG, "缩略图重新加载完成");
                } catch (Exception e) {
                    Log.e(TAG, "重新加载缩略图失败: " + e.getMessage());
                }
            }
            
            // 恢复播放器状态
            if (player != null) {
                try {
                    player.addListener(playerListener);
                    player.setPlayWhenReady(false);
                    updateCurrentFrame(player.getCurrentPosition());
                } catch (Exception e) {
                    Log.e(TAG, "恢复播放器失败: " + e.getMessage());
                }
            }
            
            // 重新创建Handler
            if (mHandler == null) {
                // Same callback as the one built in initViews: it runs a pending
                // mTargetRealSeekPos and then clears it.
                mHandler = new Handler(msg -> {
                    if (msg.what == MSG_SEEK_TO) {
                        if (mTargetRealSeekPos != IDLE_POS) {
                            realSeekTo(mTargetRealSeekPos);
                            mTargetRealSeekPos = IDLE_POS;
                        }
                    }
                    return true;
                });
            }
            
            Log.e(TAG, "onResume执行完成");
        } catch (Exception e) {
            Log.e(TAG, "onResume执行失败: " + e.getMessage());
        }
    }
}

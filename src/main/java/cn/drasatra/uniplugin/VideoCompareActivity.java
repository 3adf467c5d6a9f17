/*
 * Shows two video files side by side, the original and the processed one, each looping muted in a
 * VideoView, and lets the user open either one full screen or confirm the processed path back to
 * the caller. onCreate reads both paths from the launching Intent and wires the buttons, then
 * setupVideoView defers each startPlayback until its surface exists, where the prepared callback
 * configures and starts the player. onPause and onResume pause and restart both views, and the
 * isDestroyed flag stops new playback once onDestroy runs. releaseResources is shared by the
 * memory-trim callback and a delayed release after onDestroy, and it nulls the view fields that
 * the other methods null-check.
 */
package cn.drasatra.uniplugin;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.VideoView;

import java.io.File;
import java.lang.ref.WeakReference;

public class VideoCompareActivity extends Activity {
    private static final String TAG = "VideoCompareActivity";
    private VideoView mOriginalVideo;
    private VideoView mProcessedVideo;
    private MediaMetadataRetriever mRetriever;
    private String mOriginalPath;
    private String mProcessedPath;
    /**
     * Set only in onDestroy; startPlayback, the prepared and completion listeners and onResume
     * check it to avoid playing after destruction, and releaseResources uses it to decide whether
     * the two paths can be dropped.
     */
    private boolean isDestroyed = false;
    private Handler mHandler = new Handler();
    private Runnable mGCRunnable;
    /**
     * Kept in a field so onDestroy can unregister the same instance; callbacks registered on the
     * Application stay registered until they are removed.
     */
    private ComponentCallbacks2 componentCallbacks;
    
    // 视频Surface的固定分辨率
    private static final int TARGET_WIDTH = 240;
    private static final int TARGET_HEIGHT = 427;
    private static final int BUFFER_SIZE = 512 * 1024;  // 512KB
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate sits inside the try, so any exception the helper methods do not catch
        // themselves ends in finish() instead of a crash.
        try {
            super.onCreate(savedInstanceState);
            Log.e(TAG, "onCreate开始执行");
            
            // 记录内存状态
            logMemoryInfo("onCreate开始");
            
            // 开启窗口硬件加速
            getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            
            // 注册低内存回调
            componentCallbacks = new ComponentCallbacks2() {
                @Override
                public void onTrimMemory(int level) {
                    // Levels at or above TRIM_MEMORY_MODERATE release both players while the
                    // activity is still alive; the view fields become null afterwards, so
                    // pauseVideos and resumeVideos skip them, while the surface callbacks keep
                    // their own view references.
                    if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
                        releaseResources();
                    }
                }

                @Override
                public void onConfigurationChanged(Configuration newConfig) {}

                @Override
                public void onLowMemory() {}
            };
            getApplication().registerComponentCallbacks(componentCallbacks);
            
            setContentView(R.layout.video_compare_panel);
            
            // 从Intent获取视频路径
            mOriginalPath = getIntent().getStringExtra("inputVideoPath");
            mProcessedPath = getIntent().getStringExtra("outputVideoPath");
            
            // Both extras are required; a missing one finishes before any view is bound, which is
            // why later lifecycle methods null-check the view fields.
            if (mOriginalPath == null || mProcessedPath == null) {
                Log.e(TAG, "视频路径为空");
                finish();
                return;
            }
            
            // 检查文件是否存在
            File originalFile = new File(mOriginalPath);
            File processedFile = new File(mProcessedPath);
            // Only existence is checked here; a file that exists but cannot be played is reported
            // later through the error listener set in startPlayback.
            if (!originalFile.exists() || !processedFile.exists()) {
                Log.e(TAG, "视频文件不存在");
                finish();
                return;
            }
            
            Log.e(TAG, "视频路径: 原始=" + mOriginalPath + ", 处理后=" + mProcessedPath);
            
            // Views must be bound first, because setupVideos passes the two view fields on to
            // setupVideoView.
            initViews();
            setupVideos();
            
            Log.e(TAG, "onCreate执行完成");
        } catch (Exception e) {
            Log.e(TAG, "onCreate执行失败: " + e.getMessage());
            e.printStackTrace();
            finish();
        }
    }
    
    private void initViews() {
        try {
            Log.e(TAG, "开始初始化视图");
            
            mOriginalVideo = findViewById(R.id.originalVideo);
            mProcessedVideo = findViewById(R.id.processedVideo);
            
            // 返回按钮
            View backArrow = findViewById(R.id.backArrow);
            // Finishing without setResult leaves the caller with RESULT_CANCELED and no data; only
            // btn_ok returns a path.
            backArrow.setOnClickListener(v -> finish());
            
            // 确定按钮
            View btnOk = findViewById(R.id.btn_ok);
            btnOk.setOnClickListener(v -> {
                // 返回处理后的视频路径
                Intent intent = new Intent();
                // Uses the same key that onCreate read, so the caller gets back exactly the
                // processed path it supplied.
                intent.putExtra("outputVideoPath", mProcessedPath);
                setResult(RESULT_OK, intent);
                finish();
            });
            
            View btnBack = findViewById(R.id.btn_back);
            btnBack.setOnClickListener(v -> finish());
            
            // 原始视频全屏播放
            View btnOriginal = findViewById(R.id.btn_original);
            // Opens a separate full-screen player; this activity pauses both views in onPause and
            // calls start on them again in onResume when it comes back.
            btnOriginal.setOnClickListener(v -> playFullScreen(mOriginalPath));
            
            // 处理后视频全屏播放
            View btnProcessed = findViewById(R.id.btn_processed);
            btnProcessed.setOnClickListener(v -> playFullScreen(mProcessedPath));
            
            Log.e(TAG, "视图初始化完成");
        } catch (Exception e) {
            Log.e(TAG, "视图初始化失败: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    private void setupVideos() {
        try {
            Log.e(TAG, "开始设置视频");
            
            // 设置原始视频
            setupVideoView(mOriginalVideo, mOriginalPath, "原始");
            
            // 设置处理后视频
            setupVideoView(mProcessedVideo, mProcessedPath, "处理后");
            
            Log.e(TAG, "视频设置完成");
        } catch (Exception e) {
            Log.e(TAG, "设置视频失败: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Playback is not started here: the path is set only once surfaceCreated fires, so the player
     * has a surface to render into. Each time the surface is created again, such as when the
     * activity returns to the foreground, startPlayback runs again with the same path.
     */
    private void setupVideoView(VideoView videoView, String videoPath, String prefix) {
        try {
            Log.e(TAG, prefix + " - 开始设置视频路径: " + videoPath);
            
            // 使用硬件层
            videoView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            
            // 设置固定大小
            videoView.getHolder().setFixedSize(TARGET_WIDTH, TARGET_HEIGHT);
            
            // 设置Surface回调，Surface创建后开始播放
            videoView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    Log.e(TAG, prefix + " - Surface已创建");
                    // RGB_565 uses 2 bytes per pixel, so a 240 by 427 buffer takes 204,960 bytes,
                    // about 200 KB, instead of about 400 KB at 4 bytes per pixel.
                    holder.setFormat(PixelFormat.RGB_565);
                    holder.setFixedSize(TARGET_WIDTH, TARGET_HEIGHT);
                    startPlayback(videoView, videoPath, prefix);
                }
                
                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    Log.e(TAG, prefix + " - Surface已改变: " + width + "x" + height + ", format=" + format);
                }
                
                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    Log.e(TAG, prefix + " - Surface已销毁");
                }
            });
            
        } catch (Exception e) {
            Log.e(TAG, prefix + " - 视频设置失败: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Sets the path and four listeners; the prepared listener does the actual start, so nothing
     * plays until the player reports that it is ready.
     */
    private void startPlayback(VideoView videoView, String videoPath, String prefix) {
        try {
            if (isDestroyed) {
                Log.e(TAG, prefix + " - Activity已销毁，取消播放");
                return;
            }
            
            // 设置视频路径
            videoView.setVideoPath(videoPath);
            
            // 设置准备监听器
            videoView.setOnPreparedListener(mp -> {
                try {
                    // Preparation can finish after onDestroy has set the flag, so this check keeps
                    // a destroyed activity from starting playback.
                    if (!isDestroyed) {
                        Log.e(TAG, prefix + " - 视频准备完成");
                        
                        // 设置视频缩放模式
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                        }
                        
                        // 缓冲超过95%后移除缓冲监听
                        mp.setOnBufferingUpdateListener((player, percent) -> {
                            // The listener removes itself once a value above 95 arrives, for
                            // example 96; a report of exactly 95 keeps it attached, and it has no
                            // other effect.
                            if (percent > 95) {
                                player.setOnBufferingUpdateListener(null);
                            }
                        });
                        
                        // 设置正常播放速度
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Rebuilds the player's current PlaybackParams with speed 1.0 and
                            // applies them; these calls exist only from API 23, hence the guard.
                            mp.setPlaybackParams(mp.getPlaybackParams().setSpeed(1.0f));
                        }
                        
                        // 设置音量为0
                        mp.setVolume(0f, 0f);
                        
                        // 设置循环播放
                        mp.setLooping(true);
                        
                        // 开始播放
                        mp.start();
                    }
                } catch (Exception e) {
                    Log.e(TAG, prefix + " - 视频启动失败: " + e.getMessage());
                    e.printStackTrace();
                }
            });
            
            // 设置信息监听器
            videoView.setOnInfoListener((mp, what, extra) -> {
                Log.e(TAG, prefix + " - 视频信息: what=" + what + ", extra=" + extra);
                // Returning false leaves info events to VideoView's own handling; this listener
                // only logs them.
                return false;
            });
            
            // 设置错误回调
            videoView.setOnErrorListener((mp, what, extra) -> {
                Log.e(TAG, prefix + " - 视频播\ufffd\ufffd\ufffd错误: what=" + what + ", extra=" + extra);
                // Only the listed MediaPlayer codes get a label; any other what value is logged
                // just once, by the line above.
                switch (what) {
                    case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                        Log.e(TAG, prefix + " - 未知错误");
                        break;
                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                        Log.e(TAG, prefix + " - 服务器错误");
                        break;
                    case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                        Log.e(TAG, prefix + " - 超时");
                        break;
                    case MediaPlayer.MEDIA_ERROR_IO:
                        Log.e(TAG, prefix + " - IO错误");
                        break;
                    case MediaPlayer.MEDIA_ERROR_MALFORMED:
                        Log.e(TAG, prefix + " - 格式错误");
                        break;
                    case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                        Log.e(TAG, prefix + " - 不支持的格式");
                        break;
                }
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own and does not call the completion listener.
                return true;
            });
            
            // 设置完成监听
            videoView.setOnCompletionListener(mp -> {
                // Restarts the same player after a completion report unless the activity is
                // destroyed; setLooping(true) normally repeats the clip without this.
                if (!isDestroyed) {
                    Log.e(TAG, prefix + " - 视频播放完成，重新开始");
                    mp.start();
                }
            });
            
        } catch (Exception e) {
            Log.e(TAG, prefix + " - 启动播放失败: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    private void playFullScreen(String videoPath) {
        Intent intent = new Intent(this, VideoPlayerActivity.class);
        intent.putExtra("video_path", videoPath);
        startActivity(intent);
    }
    
    @Override
    protected void onPause() {
        try {
            Log.e(TAG, "onPause开始执行");
            super.onPause();
            
            // 记录暂停时的状态
            if (mOriginalVideo != null && mOriginalVideo.isPlaying()) {
                Log.e(TAG, "原始视频当前位置: " + mOriginalVideo.getCurrentPosition());
            }
            if (mProcessedVideo != null && mProcessedVideo.isPlaying()) {
                Log.e(TAG, "处理后视频当前位置: " + mProcessedVideo.getCurrentPosition());
            }
            
            // 暂停所有视频
            pauseVideos();
            
            Log.e(TAG, "onPause执行完成");
        } catch (Exception e) {
            Log.e(TAG, "onPause执行失败: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    @Override
    protected void onResume() {
        try {
            Log.e(TAG, "onResume开始执行");
            super.onResume();
            
            // 只在Activity未销毁时重新启动视频
            if (!isDestroyed) {
                // 记录Surface是否有效
                if (mOriginalVideo != null) {
                    Log.e(TAG, "原始视频Surface是否有效: " + mOriginalVideo.getHolder().getSurface().isValid());
                }
                if (mProcessedVideo != null) {
                    Log.e(TAG, "处理后视频Surface是否有效: " + mProcessedVideo.getHolder().getSurface().isValid());
                }
                
                // 恢复视频播放
                resumeVideos();
            }
            
            Log.e(TAG, "onResume执行完成");
        } catch (Exception e) {
            Log.e(TAG, "onResume执行失败: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    // 暂停视频
    private void pauseVideos() {
        try {
            if (mOriginalVideo != null && mOriginalVideo.isPlaying()) {
                mOriginalVideo.pause();
                Log.e(TAG, "原始视频已暂停");
            }
            if (mProcessedVideo != null && mProcessedVideo.isPlaying()) {
                mProcessedVideo.pause();
                Log.e(TAG, "处理后视频已暂停");
            }
        } catch (Exception e) {
            Log.e(TAG, "暂停视频失败: " + e.getMessage());
        }
    }
    
    // 恢复视频
    private void resumeVideos() {
        // Calls start on every view still referenced, whether or not it was playing before
        // onPause.
        try {
            if (mOriginalVideo != null) {
                mOriginalVideo.start();
            }
            if (mProcessedVideo != null) {
                mProcessedVideo.start();
            }
        } catch (Exception e) {
            Log.e(TAG, "恢复视频播放失败: " + e.getMessage());
        }
    }
    
    @Override
    protected void onDestroy() {
        try {
            // 清理Handler回调
            if (mHandler != null && mGCRunnable != null) {
                mHandler.removeCallbacks(mGCRunnable);
                mHandler = null;
                mGCRunnable = null;
            }
            
            // 注销ComponentCallbacks2
            if (componentCallbacks != null) {
                try {
                    getApplication().unregisterComponentCallbacks(componentCallbacks);
                } catch (Exception e) {
                    Log.e(TAG, "注销ComponentCallbacks2失败: " + e.getMessage());
                }
                componentCallbacks = null;
            }
            
            // Set before pauseVideos and before the delayed release, so any surface or prepared
            // callback that arrives in between sees the flag and does not start playback.
            isDestroyed = true;
            pauseVideos();
            
            // 使用弱引用避免内存泄漏
            final WeakReference<VideoCompareActivity> weakThis = new WeakReference<>(this);
            // new Handler() binds to the looper of the calling thread, which is the main thread
            // while onDestroy runs.
            new Handler().postDelayed(() -> {
                VideoCompareActivity activity = weakThis.get();
                if (activity != null) {
                    activity.releaseResources();
                    activity.logMemoryInfo("资源释放后");
                    Log.e(TAG, "资源释放完成");
                }
            }, 100);
            
            super.onDestroy();
        } catch (Exception e) {
            Log.e(TAG, "onDestroy执行失败: " + e.getMessage());
            super.onDestroy();  // 确保即使出错也会调用
        }
    }
    
    /**
     * Called from onTrimMemory while the activity is alive and from the delayed task after
     * onDestroy. Each view is stopped and its surface released inside its own try, so a failure on
     * one view still lets the other be released, and both fields are nulled either way.
     */
    private void releaseResources() {
        try {
            // 停止并释放所有视频资源
            if (mOriginalVideo != null) {
                try {
                    mOriginalVideo.stopPlayback();
                    if (mOriginalVideo.getHolder() != null && mOriginalVideo.getHolder().getSurface() != null) {
                        mOriginalVideo.getHolder().getSurface().release();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "释放原始视频资源失败: " + e.getMessage());
                }
                mOriginalVideo = null;
            }
            
            if (mProcessedVideo != null) {
                try {
                    mProcessedVideo.stopPlayback();
                    if (mProcessedVideo.getHolder() != null && mProcessedVideo.getHolder().getSurface() != null) {
                        mProcessedVideo.getHolder().getSurface().release();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "释放处理后视频资源失败: " + e.getMessage());
                }
                mProcessedVideo = null;
            }
            
            // 释放MediaMetadataRetriever
            if (mRetriever != null) {
                try {
                    mRetriever.release();
                } catch (Exception e) {
                    Log.e(TAG, "释放MediaMetadataRetriever失败: " + e.getMessage());
                }
                mRetriever = null;
            }
            
            // 清理字符串引用（只在销毁时：内存回收后确定和全屏按钮仍要用这两个路径）
            if (isDestroyed) {
                mOriginalPath = null;
                mProcessedPath = null;
            }
            
            // 建议GC
            System.gc();
        } catch (Exception e) {
            Log.e(TAG, "释放资源失败: " + e.getMessage());
        }
    }
    
    // 记录内存使用情况
    private void logMemoryInfo(String phase) {
        // Converts bytes to MB by dividing twice by 1024, so 268435456 bytes prints as 256.00MB;
        // maxMemory is the heap ceiling, totalMemory what is currently allocated, and freeMemory
        // the unused part of that allocation.
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        long totalMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        
        Log.e("MemoryMonitor", String.format("%s - 最大可用内存: %.2fMB, 已分配内存: %.2fMB, 剩余内存: %.2fMB",
            phase,
            maxMemory / 1024.0 / 1024.0,
            totalMemory / 1024.0 / 1024.0,
            freeMemory / 1024.0 / 1024.0));
    }
}

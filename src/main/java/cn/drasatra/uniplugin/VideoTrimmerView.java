/*
 * Custom frame layout that shows a strip of video frame thumbnails under a range seek bar used to
 * pick a start and end time in milliseconds. setVideo sets the bar's range and duration rules and
 * centers a first selection. When the video changed or thumbnails aren't loaded, it starts an
 * async FFmpegKit job that writes up to ten scaled JPEG frames into a "video_frames" folder of the
 * external cache. The job's callback holds the view only weakly; it posts to the main thread,
 * which decodes the frames into the adapter in numeric order and marks the thumbnails loaded.
 * release cancels the job, clears thumbnails, cached frames and listeners, and reload rebuilds
 * what is needed afterwards.
 */
package cn.drasatra.uniplugin;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;

public class VideoTrimmerView extends FrameLayout {
    /**
     * Held weakly; loadThumbnails falls back to getContext() when it has been cleared, which
     * release does on purpose.
     */
    private WeakReference<Context> contextRef;
    
    /**
     * Completion handler for one extraction job, tied to one cache folder. Because it keeps the
     * view only through a weak reference, a running job doesn't keep a discarded view alive; if
     * the view is gone or extraction failed, the frame files are deleted instead of loaded.
     */
    private static class FFmpegFrameCallback {
        private final WeakReference<VideoTrimmerView> viewRef;
        private final File cacheDir;
        
        FFmpegFrameCallback(VideoTrimmerView view, File cacheDir) {
            this.viewRef = new WeakReference<>(view);
            this.cacheDir = cacheDir;
        }
        
        /**
         * Called when the FFmpeg session ends; loading is posted to the main looper because
         * loadFrames feeds the adapter that backs the RecyclerView.
         */
        void onComplete(FFmpegSession session) {
            VideoTrimmerView view = viewRef.get();
            if (view == null) {
                cleanupFrames(cacheDir);
                return;
            }

            if (ReturnCode.isSuccess(session.getReturnCode())) {
                Log.d("VideoTrimmerView", "帧提取成功");
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Checked again inside the posted task, since the view can be collected
                    // between the post and the run.
                    VideoTrimmerView currentView = viewRef.get(); // 再次检查view是否存在
                    if (currentView != null && currentView.mVideoThumbAdapter != null) {
                        currentView.loadFrames(cacheDir);
                    } else {
                        cleanupFrames(cacheDir);
                    }
                });
            } else {
                Log.e("VideoTrimmerView", "帧提取失败: " + session.getFailStackTrace());
                cleanupFrames(cacheDir);
            }
        }
        
        /**
         * Deletes every file in the folder, not only frame_ files; the folder itself is kept for
         * the next extraction.
         */
        private void cleanupFrames(File cacheDir) {
            if (cacheDir != null && cacheDir.exists()) {
                File[] frames = cacheDir.listFiles();
                if (frames != null) {
                    for (File frame : frames) {
                        frame.delete();
                    }
                }
            }
        }
    }
    
    private VideoThumbAdapter mVideoThumbAdapter;
    private RangeSeekBarView mRangeSeekBarView;
    private TextView tvTrimDuration;
    private OnProgressChangedListener mProgressListener;
    private RecyclerView mVideoThumbRecyclerView;
    /**
     * Total video length in milliseconds, used by loadThumbnails to space the frames.
     */
    private long mDuration = 0;
    /**
     * Selection bounds in milliseconds, set by setVideo and then kept in step with the bar by its
     * change listener.
     */
    private long mStartPosition = 0;
    private long mEndPosition = 0;
    private boolean showRangeSeekBar = true;
    private OnRangeBarClickListener rangeBarClickListener;
    /**
     * Becomes true only after loadFrames has decoded the frames; cleared when a new extraction
     * starts and in release, and read by setVideo and reload to decide whether to extract again.
     */
    private boolean isThumbsLoaded = false;


    public VideoTrimmerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.contextRef = new WeakReference<>(context);
        init(context);
    }


    /**
     * Inflates the layout first so the findViewById calls in both setup steps can find their
     * children.
     */
    private void init(Context context) {
        inflate(context, R.layout.video_trimmer_view, this);
        mVideoThumbRecyclerView = findViewById(R.id.video_frames_recyclerView);
        mRangeSeekBarView = findViewById(R.id.range_seek_bar);
        initRangeSeekBar();
        initVideoThumbRecycler();
    }

    private void initRangeSeekBar() {
        mRangeSeekBarView = findViewById(R.id.range_seek_bar);
        tvTrimDuration = findViewById(R.id.tv_trim_duration);

        mRangeSeekBarView.setDurationTextView(tvTrimDuration);
        
        // 设置为拖动时实时预览
        mRangeSeekBarView.setNotifyWhileDragging(true);

        // Keeps the stored positions in step with the bar so getStartTime and getEndTime reflect
        // the user's drag, then passes the new bounds to the optional listener.
        mRangeSeekBarView.setOnRangeSeekBarChangeListener((bar, minValue, maxValue, action) -> {
            mStartPosition = minValue;
            mEndPosition = maxValue;
            if (mProgressListener != null) {
                mProgressListener.onProgressChanged(minValue, maxValue);
            }
        });

        // Runs from the constructor, so this applies the field's default; later changes go through
        // setShowRangeSeekBar.
        mRangeSeekBarView.setVisibility(showRangeSeekBar ? VISIBLE : GONE);

        // A click listener set afterwards is attached by setOnRangeBarClickListener instead.
        if (rangeBarClickListener != null) {
            mRangeSeekBarView.setOnRangeBarClickListener((startTime, endTime, clickX) -> {
                rangeBarClickListener.onRangeBarClick(startTime, endTime, clickX);
            });
        }
    }

    private void initVideoThumbRecycler() {
        mVideoThumbAdapter = new VideoThumbAdapter(getContext());
        // Both scroll directions are refused, so the user can't scroll the thumbnail strip and it
        // stays where it was laid out.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false) {
            @Override
            public boolean canScrollHorizontally() {
                return false;
            }

            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        mVideoThumbRecyclerView.setLayoutManager(layoutManager);
        mVideoThumbRecyclerView.setAdapter(mVideoThumbAdapter);
        // 3 dp in pixels, e.g. density 2.0 gives 6 px of padding on each side.
        int padding = (int) (3 * getResources().getDisplayMetrics().density);
        mVideoThumbRecyclerView.setPadding(padding, padding, padding, padding);
        mVideoThumbRecyclerView.setClipToPadding(true);
        mVideoThumbRecyclerView.setNestedScrollingEnabled(false);
        mVideoThumbRecyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
    }

    /**
     * durationMS is the total length; minDuration and maxDuration are in seconds and are applied
     * only when both are positive, otherwise the bar keeps its earlier duration rules. videoUri
     * must be non-null because equals is called on it.
     */
    public void setVideo(Uri videoUri, long durationMS, long minDuration, long maxDuration) {
        boolean sameVideo = videoUri.equals(mVideoUri);
        mVideoUri = videoUri;
        mDuration = durationMS;
        
        // Set video range in seek bar (in MS)
        mRangeSeekBarView.setRange(0, durationMS);

        // Configure duration constraints in seconds
        if (minDuration > 0 && maxDuration > 0) {
            mRangeSeekBarView.setVariableDurationRange(minDuration, maxDuration);
            // Equal bounds mean the selection has a fixed length.
            if (minDuration == maxDuration) {
                mRangeSeekBarView.setDurationConfig(true, minDuration);
            } else {
                mRangeSeekBarView.setDurationConfig(false, 0);
            }
        }

        // Set total duration in seconds for range calculation
        float durationSec = durationMS / 1000f;
        mRangeSeekBarView.setTotalDuration(durationSec);

        // Calculate initial start and end times in MS
        long initialStart = 0;
        long initialEnd = 0;

        // Fixed length gives a centered window, e.g. 60000 ms with 15 s: start (60000 - 15000) / 2
        // = 22500, end 37500. A video shorter than the target clamps start to 0 and end to the
        // duration.
        if (mRangeSeekBarView.isFixedDuration()) {
            long targetDurationMS = (long)(mRangeSeekBarView.getFixedDuration() * 1000);
            initialStart = Math.max(0, (durationMS - targetDurationMS) / 2);
            initialEnd = Math.min(durationMS, initialStart + targetDurationMS);
        } else {
            // Otherwise the first window is the minimum duration, centered, e.g. 3 s in 10000 ms
            // gives start 3500 and end 6500.
            float minDurationMS = mRangeSeekBarView.getMinDuration() * 1000;
            float maxDurationMS = Math.min(mRangeSeekBarView.getMaxDuration() * 1000, durationMS);
            long centerDuration = (long)minDurationMS;
            initialStart = Math.max(0, (durationMS - centerDuration) / 2);
            initialEnd = Math.min(durationMS, initialStart + centerDuration);
        }

        // Update internal state
        mStartPosition = initialStart;
        mEndPosition = initialEnd;

        // Update UI with MS values
        mRangeSeekBarView.setSelectedMinValue(mStartPosition);
        mRangeSeekBarView.setSelectedMaxValue(mEndPosition);

        // Load thumbnails only if not already loaded for this video
        if (!isThumbsLoaded || !sameVideo) {
            loadThumbnails(videoUri);
        }
    }

    /**
     * Session of the latest extraction, cancelled before a new one starts and in release.
     */
    private FFmpegSession currentSession;

    /**
     * The field is nulled in finally, so even a failing cancel leaves no session recorded.
     */
    private void cancelCurrentSession() {
        if (currentSession != null) {
            try {
                currentSession.cancel();
            } catch (Exception e) {
                Log.e("VideoTrimmerView", "取消FFmpeg会话失败: " + e.getMessage());
            } finally {
                currentSession = null;
            }
        }
    }

    /**
     * Runs on the main thread from the callback's posted task, using the folder that extraction
     * wrote.
     */
    private void loadFrames(File cacheDir) {
        if (mVideoThumbAdapter == null) {
            Log.e("VideoTrimmerView", "VideoThumbAdapter is null");
            return;
        }

        // 获取所有已提取的帧文件
        File[] frames = cacheDir.listFiles((dir, name) -> name.startsWith("frame_"));
        if (frames == null) {
            Log.e("VideoTrimmerView", "No frame files found");
            return;
        }
        // Sorts by the digits in each name, so frame_2.jpg (2) comes before frame_10.jpg (10),
        // which plain name order would reverse.
        java.util.Arrays.sort(frames, (a, b) -> Integer.parseInt(a.getName().replaceAll("\\D", "")) - Integer.parseInt(b.getName().replaceAll("\\D", "")));

        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565; // 使用较低的颜色深度以节省内存
        options.inSampleSize = 1; // 可以根据需要调整采样率

        for (int i = 0; i < frames.length; i++) {
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(frames[i].getAbsolutePath(), options);
                if (bitmap != null) {
                    // The slot is the file's index in the sorted list; a file that fails to decode
                    // is skipped while the index still advances.
                    mVideoThumbAdapter.addThumb(bitmap, i);
                }
            } catch (OutOfMemoryError e) {
                Log.e("VideoTrimmerView", "加载缩略图OOM: " + e.getMessage());
                // 尝试以更大的采样率重试
                options.inSampleSize *= 2;
                i--; // 重试当前帧
            }
        }

        // 标记缩略图已加载
        isThumbsLoaded = true;
    }
 
    /**
     * Builds and starts the FFmpeg extraction for the given URI, after cancelling any earlier
     * session so only the latest job's callback is created for the current video.
     */
    private void loadThumbnails(Uri uri) {
        // 重置加载状态
        isThumbsLoaded = false;

        // 获取有效的Context
        Context context = contextRef.get();
        if (context == null) {
            Log.e("VideoTrimmerView", "Context is null, trying to get from view");
            context = getContext(); // 尝试从View获取Context
            if (context == null) {
                Log.e("VideoTrimmerView", "Failed to get Context");
                return;
            }
            contextRef = new WeakReference<>(context); // 更新WeakReference
        }

        // Shares its folder with release, which clears the same path.
        File cacheDir = new File(context.getExternalCacheDir(), "video_frames");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        // 清理之前的帧
        cleanupFrames(cacheDir);

        // 计算每个缩略图的时间间隔（秒）
        float intervalSeconds = (float) mDuration / 1000 / 10; // 按十分之一视频时长作为间隔

        // 使用scale滤镜设置缩略图高度
        int thumbnailHeightDp = 40; // 期望的缩略图高度（dp）
        // 40 dp in pixels, e.g. 120 px at density 3.0; in the filter, scale=-1 picks a width that
        // keeps the aspect ratio.
        int thumbnailHeightPx = (int) (thumbnailHeightDp * getContext().getResources().getDisplayMetrics().density);

        // A file path when one can be found, otherwise the URI string itself.
        String path = UriUtils.getFilePath(context, uri);
        // FFmpeg fills %d with a running frame number; "-frames:v 10" caps output at ten files and
        // "-q:v 5" sets JPEG quality.
        String outputPattern = new File(cacheDir, "frame_%d.jpg").getAbsolutePath();
        // 以参数数组传递，输入路径作为单独的参数，避免路径中的空格或引号被拆分为多个参数
        String[] arguments = new String[]{
                "-i", path,
                "-vf", String.format(Locale.US, "fps=1/%f,scale=-1:%d:flags=bilinear", intervalSeconds, thumbnailHeightPx),
                "-q:v", "5",
                "-frames:v", String.valueOf(10),
                outputPattern
        };

        // 创建回调
        FFmpegFrameCallback callback = new FFmpegFrameCallback(this, cacheDir);

        // 取消之前的会话
        cancelCurrentSession();

        // 执行FFmpeg命令
        currentSession = FFmpegKit.executeWithArgumentsAsync(arguments, callback::onComplete);
    }

    /**
     * Same deletion as the callback's helper, used here when starting an extraction and in
     * release.
     */
    private void cleanupFrames(File cacheDir) {
        if (cacheDir != null && cacheDir.exists()) {
            File[] frames = cacheDir.listFiles();
            if (frames != null) {
                for (File frame : frames) {
                    frame.delete();
                }
            }
        }
    }


    // 提供一个公共方法用于设置 OnRangeBarClickListener
    public void setOnRangeBarClickListener(OnRangeBarClickListener listener) {
        // The wrapper reads the field at click time, so clearing it in release stops callbacks
        // without touching the bar.
        this.rangeBarClickListener = listener;
        if (mRangeSeekBarView != null) {
            mRangeSeekBarView.setOnRangeBarClickListener((startTime, endTime, clickX) -> {
                if (rangeBarClickListener != null) {
                    rangeBarClickListener.onRangeBarClick(startTime, endTime, clickX);
                }
            });
        }
    }

    /**
     * The duration label is hidden or shown together with the bar; tvTrimDuration is set during
     * construction, so this can be called any time after.
     */
    public void setShowRangeSeekBar(boolean show) {
        this.showRangeSeekBar = show;
        if (!show) {
            tvTrimDuration.setVisibility(GONE);
        } else {
            tvTrimDuration.setVisibility(VISIBLE);
        }
        if (mRangeSeekBarView != null) {
            mRangeSeekBarView.setVisibility(show ? VISIBLE : GONE);
        }
    }

    /**
     * Errors are logged, not thrown. The adapter is kept, so reload can refill it after this.
     */
    public void release() {
        try {
            // 清理FFmpeg会话
            cancelCurrentSession();
            
            // 清理缩略图缓存
            if (mVideoThumbAdapter != null) {
                mVideoThumbAdapter.clearThumbs();
            }
            
            // 重置状态
            isThumbsLoaded = false;
            
            // 清理缓存目录
            Context context = contextRef.get();
            if (context != null) {
                File cacheDir = new File(context.getExternalCacheDir(), "video_frames");
                cleanupFrames(cacheDir);
            }
            
            // 清理引用
            mProgressListener = null;
            rangeBarClickListener = null;
            if (contextRef != null) {
                // With the reference cleared, a later loadThumbnails falls back to getContext().
                contextRef.clear();
            }
            
        } catch (Exception e) {
            Log.e("VideoTrimmerView", "Release failed: " + e.getMessage());
        }
    }
    
    /**
     * Meant to follow release: renews the context reference and extracts again for the last URI if
     * its thumbnails aren't loaded.
     */
    public void reload() {
        // 重新初始化Context引用
        contextRef = new WeakReference<>(getContext());
        
        // 如果Adapter为空，重新创建
        if (mVideoThumbAdapter == null) {
            mVideoThumbAdapter = new VideoThumbAdapter(getContext());
            // 重新设置到RecyclerView
            if (mVideoThumbRecyclerView != null) {
                mVideoThumbRecyclerView.setAdapter(mVideoThumbAdapter);
            }
        }
        
        // 如果有视频但缩略图未加载，重新加载
        if (mVideoUri != null && !isThumbsLoaded) {
            loadThumbnails(mVideoUri);
        }
    }

    // Getter method for end time
    public long getEndTime() {
        // In milliseconds: the last value from setVideo or the bar.
        return mEndPosition;
    }

    public RangeSeekBarView getRangeSeekBarView() {
        return mRangeSeekBarView;
    }

    private static class UriUtils {
        /**
         * For content URIs this reads the _data column, and for file URIs the path. Otherwise (also
         * when _data is null), or on any error, the URI string itself is returned and handed to
         * FFmpeg as the input.
         */
        public static String getFilePath(Context context, Uri uri) {
            try {
                if ("content".equals(uri.getScheme())) {
                    // 处理 content:// 类型的 URI
                    String[] projection = new String[]{"_data"};
                    Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
                    if (cursor != null) {
                        try {
                            // The cursor is closed in finally even when the path is returned
                            // early.
                            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                                return cursor.getString(0);
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                } else if ("file".equals(uri.getScheme())) {
                    // 处理 file:// 类型的 URI
                    return uri.getPath();
                }
            } catch (Exception e) {
                Log.e("VideoTrimmerView", "获取文件路径失败", e);
            }
            // 如果无法获取路径，返回 URI 字符串
            return uri.toString();
        }
    }

    /**
     * 获取起始时间（毫秒）
     */
    public long getStartTime() {
        // Same source as getEndTime: setVideo's initial value or the latest bar change.
        return mStartPosition;
    }

    /**
     * 设置进度变化监听器
     */
    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        // Called from the bar's change listener with the new bounds in milliseconds; release sets
        // it back to null.
        mProgressListener = listener;
    }

    /**
     * 进度变化监听接口
     */
    public interface OnProgressChangedListener {
        /**
         * Both values are in milliseconds.
         */
        void onProgressChanged(long startTime, long endTime);
    }

    public interface OnRangeBarClickListener {
        /**
         * Forwarded unchanged from the range seek bar's own click callback.
         */
        void onRangeBarClick(long startTime, long endTime, float clickX);
    }

    /**
     * Last URI given to setVideo; compared there to spot a repeat and reused by reload.
     */
    private Uri mVideoUri;
}

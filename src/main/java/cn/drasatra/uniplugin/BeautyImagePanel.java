/*
 * Builds the panel view and turns each change of level or filter into an asynchronous ffmpeg run
 * whose output replaces the preview on show. Preview runs and save runs are tracked in two session
 * fields, and a result is used only while its session is still the one stored, so cancelling or
 * starting a newer run makes older results drop out. The loading mask goes up with each run and
 * comes down only when both fields are empty. Picked copies and previews are collected in one list
 * that cleanupResources deletes when the owner calls it.
 */
package cn.drasatra.uniplugin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The picture screen of BeautyActivity: shows the picture (for a clip, the frame picked from it)
 * with the chosen beauty levels and filter, compares it with the original and saves it.
 * <p>
 * The levels (美白, 磨皮, 红润, 锐化; 0-100) and the filter are applied with ffmpeg: eq brightness,
 * bilateral smoothing, colorbalance red, unsharp, then the filter's Hald CLUT image (haldclut).
 * Each entry of option.filter is an object {"name": label, "lut": Hald CLUT image path or url,
 * "icon": preview picture, optional}.
 * <p>
 * Another picture is picked with request 1000 and comes back through onUpdateNewData. Saving
 * returns to BeautyActivity through request 1001: a picture as "image_path"; a clip is processed
 * whole and goes through VideoCompareActivity, which gives back "outputVideoPath".
 */
public class BeautyImagePanel {
    private static final String TAG = "BeautyImagePanel";
    /**
     * Request code of the save result: picture saves pass it straight to
     * BeautyActivity.onActivityResult, clip saves start VideoCompareActivity with it.
     */
    private static final int REQUEST_CODE_SAVE = 1001;

    /**
     * Indexes into mLevels, BEAUTY_NAMES and mBeautyViews; the three arrays keep this same order.
     */
    private static final int WHITE = 0;
    private static final int SKIN = 1;
    private static final int RED = 2;
    private static final int SHARP = 3;
    private static final String[] BEAUTY_NAMES = {"美白", "磨皮", "红润", "锐化"};
    private static final int COLOR_SELECTED = Color.parseColor("#FF8A00");

    private final Activity mActivity;
    /**
     * Null in picture mode; when set, the panel hides pick and save and offers whole-clip
     * processing instead.
     */
    private final String mVideoPath;
    /**
     * Replaced by the copy of each newly picked picture; it is the input of every preview and
     * every picture save.
     */
    private String mImagePath;
    /**
     * May be null or empty, in which case the filter list is hidden, no adapter exists and
     * mSelectedFilter stays -1.
     */
    private final JSONArray mFilters;

    /**
     * Current level of each beauty item, indexed by WHITE..SHARP; written only when the user drags
     * the seek bar.
     */
    private final int[] mLevels = new int[4];
    private int mSelectedBeauty = WHITE;
    // index in mFilters, -1 for none
    private int mSelectedFilter = -1;

    private ImageView mShowImage;
    private TextView[] mBeautyViews;
    private SeekBar mBeautySeekBar;
    private TextView mBeautyLabel;
    private TextView mCompareButton;
    private View mLoadingMask;
    private RecyclerView.Adapter<FilterHolder> mFilterAdapter;

    // processed picture on show; null while nothing is applied
    private String mPreviewPath;
    /**
     * Toggled by the compare button; while true, showImage shows mImagePath even when a preview
     * exists.
     */
    private boolean mShowingOriginal;
    /**
     * Set only when onPause cancels a running preview, so onResume knows to render it again.
     */
    private boolean mPreviewStopped;
    /**
     * runFilter's callback compares its session with both fields to tell a current run from a
     * stale one; each field is nulled when its run finishes or is cancelled.
     */
    private FFmpegSession mPreviewSession;
    private FFmpegSession mSaveSession;
    /**
     * Every copied pick and every preview file is added here; cleanupResources deletes them all.
     */
    private final List<File> mTempFiles = new ArrayList<>();

    /**
     * Callback of runFilter, called on the UI thread with whether ffmpeg returned success.
     */
    private interface Done {
        void run(boolean success);
    }

    public BeautyImagePanel(Activity activity, String videoPath, String imagePath, JSONArray filters) {
        mActivity = activity;
        mVideoPath = videoPath;
        mImagePath = imagePath;
        mFilters = filters;
    }

    /**
     * Must run before any other method of the panel, as the views it finds are used by them
     * without null checks.
     */
    public View onCreateImagePanel() {
        View root = LayoutInflater.from(mActivity).inflate(R.layout.image_panel, null);
        mShowImage = root.findViewById(R.id.show_image);
        mLoadingMask = root.findViewById(R.id.loading_mask);
        mCompareButton = root.findViewById(R.id.btn_compare);
        mBeautySeekBar = root.findViewById(R.id.beautySeekBar);
        mBeautyLabel = root.findViewById(R.id.beautySeekBarLabel);
        mBeautyViews = new TextView[]{root.findViewById(R.id.beautyWhite), root.findViewById(R.id.beautySkin),
                root.findViewById(R.id.beautyRed), root.findViewById(R.id.beautySharp)};

        boolean video = mVideoPath != null;
        View pick = root.findViewById(R.id.btn_pick_image);
        View save = root.findViewById(R.id.btn_save);
        View process = root.findViewById(R.id.btn_process_video);
        // Picture mode offers pick and save; clip mode offers only processing.
        pick.setVisibility(video ? View.GONE : View.VISIBLE);
        save.setVisibility(video ? View.GONE : View.VISIBLE);
        process.setVisibility(video ? View.VISIBLE : View.GONE);
        pick.setOnClickListener(v -> mActivity.startActivityForResult(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                BeautyActivity.REQUEST_CODE_SELECT_IMAGE));
        save.setOnClickListener(v -> saveImage());
        process.setOnClickListener(v -> processVideo());
        // Only flips what is shown between mImagePath and mPreviewPath; no ffmpeg run is started.
        mCompareButton.setOnClickListener(v -> {
            mShowingOriginal = !mShowingOriginal;
            mCompareButton.setText(mShowingOriginal ? "效果" : "对比");
            showImage();
        });

        for (int i = 0; i < mBeautyViews.length; i++) {
            final int index = i;
            mBeautyViews[i].setOnClickListener(v -> selectBeauty(index));
        }
        mBeautySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is false when selectBeauty moves the bar to a stored level, so
                // switching items never overwrites a level.
                if (fromUser) {
                    mLevels[mSelectedBeauty] = progress;
                    mBeautyLabel.setText(BEAUTY_NAMES[mSelectedBeauty] + " " + progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The preview is rendered once per drag, when the finger lifts, not on every
                // progress step.
                renderPreview();
            }
        });
        // Highlights the first item and puts its stored level on the bar and label.
        selectBeauty(WHITE);

        RecyclerView filterList = root.findViewById(R.id.filterRecyclerView);
        if (mFilters == null || mFilters.isEmpty()) {
            filterList.setVisibility(View.GONE);
        } else {
            filterList.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false));
            mFilterAdapter = new FilterAdapter();
            filterList.setAdapter(mFilterAdapter);
        }

        // mPreviewPath is still null here, so the plain picture shows until a change triggers
        // renderPreview.
        showImage();
        return root;
    }

    /** Stops a preview still being made; onResume makes it again. */
    public void onPause() {
        // Only a preview in progress is stopped; a running save is left to finish.
        if (mPreviewSession != null) {
            mPreviewSession.cancel();
            mPreviewSession = null;
            mPreviewStopped = true;
            // The session field was nulled first, so the mask hides unless a save is still
            // running.
            hideLoadingIfIdle();
        }
    }

    public void onResume() {
        if (mPreviewStopped) {
            mPreviewStopped = false;
            renderPreview();
        }
    }

    /** Stops the running ffmpeg work, deletes the panel's temporary pictures, then calls done. */
    public void cleanupResources(Runnable done) {
        // Nulling the fields makes runFilter's callback drop the results of the cancelled
        // sessions.
        if (mPreviewSession != null) {
            mPreviewSession.cancel();
            mPreviewSession = null;
        }
        if (mSaveSession != null) {
            mSaveSession.cancel();
            mSaveSession = null;
        }
        for (File file : mTempFiles) {
            file.delete();
        }
        mTempFiles.clear();
        done.run();
    }

    /** The answer of the picture picker (request 1000); null when nothing was picked. */
    public void onUpdateNewData(Intent data) {
        if (data == null || data.getData() == null) {
            return;
        }
        // ffmpeg needs a file: the picked picture is copied out of its provider
        File copy = new File(mActivity.getCacheDir(), "beauty_pick_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = mActivity.getContentResolver().openInputStream(data.getData());
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            int n;
            // Copies in 8 KB chunks until read reports no more bytes.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            Log.e(TAG, "读取图片失败: " + e.getMessage());
            Toast.makeText(mActivity, "读取图片失败", Toast.LENGTH_SHORT).show();
            return;
        }
        // Listed only after the copy succeeded, so cleanupResources deletes it later.
        mTempFiles.add(copy);
        mImagePath = copy.getAbsolutePath();
        // The adapter's first item shows mImagePath as its thumbnail, so the items are rebound to
        // show the new picture.
        if (mFilterAdapter != null) {
            mFilterAdapter.notifyDataSetChanged();
        }
        // The current levels and filter carry over to the new picture.
        renderPreview();
    }

    private void selectBeauty(int index) {
        mSelectedBeauty = index;
        for (int i = 0; i < mBeautyViews.length; i++) {
            mBeautyViews[i].setTextColor(i == index ? COLOR_SELECTED : Color.WHITE);
        }
        mBeautySeekBar.setProgress(mLevels[index]);
        mBeautyLabel.setText(BEAUTY_NAMES[index] + " " + mLevels[index]);
    }

    /**
     * index is -1 for the no-filter item; rebinding all items moves the selected border.
     */
    private void selectFilter(int index) {
        mSelectedFilter = index;
        mFilterAdapter.notifyDataSetChanged();
        renderPreview();
    }

    private void showImage() {
        // With levels all 0 and no filter, mPreviewPath is null and the plain picture shows
        // whatever the toggle says.
        String path = mShowingOriginal || mPreviewPath == null ? mImagePath : mPreviewPath;
        Glide.with(mActivity).load(path).into(mShowImage);
    }

    /**
     * Deletes the replaced preview file before storing the new path; null clears the preview.
     */
    private void setPreview(String path) {
        if (mPreviewPath != null) {
            new File(mPreviewPath).delete();
        }
        mPreviewPath = path;
        showImage();
    }

    /** Applies the levels and filter to the picture on show; with none, shows the picture itself. */
    private void renderPreview() {
        // Cancelling and nulling first makes the older run stale, so a slow earlier run can't
        // overwrite a newer preview.
        if (mPreviewSession != null) {
            mPreviewSession.cancel();
            mPreviewSession = null;
        }
        // With no effect the preview is cleared instead of running ffmpeg on a pass-through graph.
        if (!hasEffect()) {
            setPreview(null);
            hideLoadingIfIdle();
            return;
        }
        // Each run gets its own file, named by the current time, listed for cleanup before ffmpeg
        // starts.
        File preview = new File(mActivity.getCacheDir(), "beauty_preview_" + System.currentTimeMillis() + ".jpg");
        mTempFiles.add(preview);
        // On failure the previous preview stays on show; runFilter has already shown a toast.
        mPreviewSession = runFilter(mImagePath, preview.getAbsolutePath(), false, success -> {
            mPreviewSession = null;
            if (success) {
                setPreview(preview.getAbsolutePath());
            }
        });
    }

    /**
     * Written to the app's external files folder and handed straight to BeautyActivity's result
     * handler, as if it came back from another activity.
     */
    private void saveImage() {
        String output = new File(mActivity.getExternalFilesDir(null),
                "beauty_" + System.currentTimeMillis() + ".jpg").getAbsolutePath();
        // Runs on mImagePath with the current levels and filter, not on the preview file.
        mSaveSession = runFilter(mImagePath, output, false, success -> {
            mSaveSession = null;
            if (success) {
                Intent data = new Intent();
                data.putExtra("image_path", output);
                ((BeautyActivity) mActivity).onActivityResult(REQUEST_CODE_SAVE, Activity.RESULT_OK, data);
            }
        });
    }

    /**
     * The whole clip, not the picked frame, goes through the graph; the comparison screen receives
     * both the input and the output path.
     */
    private void processVideo() {
        String output = new File(mActivity.getExternalFilesDir(null),
                "beauty_" + System.currentTimeMillis() + ".mp4").getAbsolutePath();
        mSaveSession = runFilter(mVideoPath, output, true, success -> {
            mSaveSession = null;
            if (success) {
                Intent intent = new Intent(mActivity, VideoCompareActivity.class);
                intent.putExtra("inputVideoPath", mVideoPath);
                intent.putExtra("outputVideoPath", output);
                mActivity.startActivityForResult(intent, REQUEST_CODE_SAVE);
            }
        });
    }

    /**
     * True when a filter is chosen or any level is above 0; decides whether renderPreview runs
     * ffmpeg.
     */
    private boolean hasEffect() {
        return mSelectedFilter >= 0 || mLevels[WHITE] > 0 || mLevels[SKIN] > 0 || mLevels[RED] > 0
                || mLevels[SHARP] > 0;
    }

    /**
     * The ffmpeg graph from [0:v] (and the Hald CLUT as [1:v]) to [v]: skin smoothing first, then
     * brightness, red, sharpening, and the filter last.
     */
    private String buildFilterGraph(boolean withLut) {
        // Example: 美白 100, 磨皮 50, 红润 0, 锐化 40 give bilateral=sigmaS=5.00:sigmaR=0.1,
        // eq=brightness=0.150, unsharp=5:5:0.600; a zero level adds no step.
        List<String> steps = new ArrayList<>();
        if (mLevels[SKIN] > 0) {
            // Locale.US keeps a dot as the decimal separator, which ffmpeg's option parser expects
            // whatever the device locale is.
            steps.add(String.format(Locale.US, "bilateral=sigmaS=%.2f:sigmaR=0.1", mLevels[SKIN] / 10f));
        }
        if (mLevels[WHITE] > 0) {
            steps.add(String.format(Locale.US, "eq=brightness=%.3f", mLevels[WHITE] * 0.0015f));
        }
        if (mLevels[RED] > 0) {
            steps.add(String.format(Locale.US, "colorbalance=rm=%.3f", mLevels[RED] * 0.003f));
        }
        if (mLevels[SHARP] > 0) {
            steps.add(String.format(Locale.US, "unsharp=5:5:%.3f", mLevels[SHARP] * 0.015f));
        }
        // With no step, ffmpeg's null filter passes the frame through, so a filter-only graph is
        // [0:v]null[b];[b][1:v]haldclut[v].
        String graph = "[0:v]" + (steps.isEmpty() ? "null" : TextUtils.join(",", steps));
        // [b] labels the beauty result so haldclut can combine it with the CLUT image, the second
        // input [1:v].
        return withLut ? graph + "[b];[b][1:v]haldclut[v]" : graph + "[v]";
    }

    /** Runs the graph over input into output with the loading mask up; done runs on the UI thread. */
    private FFmpegSession runFilter(String input, String output, boolean video, Done done) {
        // The selected entry's lut becomes the second -i, which is why the graph refers to it as
        // [1:v].
        String lut = mSelectedFilter >= 0 ? mFilters.getJSONObject(mSelectedFilter).getString("lut") : null;
        List<String> args = new ArrayList<>(Arrays.asList("-i", input));
        if (lut != null) {
            args.addAll(Arrays.asList("-i", lut));
        }
        // -map [v] writes only the graph's output as the video stream.
        args.addAll(Arrays.asList("-filter_complex", buildFilterGraph(lut != null), "-map", "[v]"));
        if (video) {
            // 0:a? maps the clip's audio when there is one; the question mark keeps ffmpeg from
            // failing on a silent clip. Video goes through the Android MediaCodec H.264 encoder at
            // 20 Mbit/s.
            args.addAll(Arrays.asList("-map", "0:a?", "-c:v", "h264_mediacodec", "-b:v", "20M",
                    "-pix_fmt", "yuv420p", "-c:a", "aac", "-movflags", "+faststart"));
        } else {
            // For a picture only one frame is written, at quality 2 on ffmpeg's 2-31 JPEG scale
            // where lower is better.
            args.addAll(Arrays.asList("-frames:v", "1", "-q:v", "2"));
        }
        // -y overwrites an existing output file without asking.
        args.addAll(Arrays.asList("-y", output));
        Log.e(TAG, "FFmpeg命令: " + TextUtils.join(" ", args));

        // Taken down by hideLoadingIfIdle once no session remains.
        mLoadingMask.setVisibility(View.VISIBLE);
        // FFmpegKit calls back on its own thread; the result is moved to the UI thread before
        // views or fields are touched.
        return FFmpegKit.executeWithArgumentsAsync(args.toArray(new String[0]), session ->
                mActivity.runOnUiThread(() -> {
                    // a session cancelled or replaced since is dropped
                    if (session != mPreviewSession && session != mSaveSession) {
                        return;
                    }
                    boolean success = ReturnCode.isSuccess(session.getReturnCode());
                    if (!success) {
                        Log.e(TAG, "处理失败: " + session.getLogsAsString());
                        Toast.makeText(mActivity, "处理失败，请重试", Toast.LENGTH_SHORT).show();
                    }
                    // done clears its own session field before hideLoadingIfIdle checks both
                    // fields.
                    done.run(success);
                    hideLoadingIfIdle();
                }));
    }

    private void hideLoadingIfIdle() {
        // Keeps the mask up while either a preview or a save is still running.
        if (mPreviewSession == null && mSaveSession == null) {
            mLoadingMask.setVisibility(View.GONE);
        }
    }

    /**
     * Views of one filter item; selectedBorder marks the chosen one.
     */
    private static class FilterHolder extends RecyclerView.ViewHolder {
        final ImageView preview;
        final TextView name;
        final View selectedBorder;

        FilterHolder(View itemView) {
            super(itemView);
            preview = itemView.findViewById(R.id.filterPreview);
            name = itemView.findViewById(R.id.filterName);
            selectedBorder = itemView.findViewById(R.id.filterSelectedBorder);
        }
    }

    /** The first item is the picture without filter, then one item per entry of option.filter. */
    private class FilterAdapter extends RecyclerView.Adapter<FilterHolder> {
        @NonNull
        @Override
        public FilterHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new FilterHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_filter, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull FilterHolder holder, int position) {
            // Position 0 maps to index -1, the no-filter item showing the picture itself; position
            // 3 maps to mFilters entry 2.
            int index = position - 1;
            JSONObject filter = index >= 0 ? mFilters.getJSONObject(index) : null;
            holder.name.setText(filter != null ? filter.getString("name") : "原图");
            Glide.with(mActivity).load(filter != null ? filter.getString("icon") : mImagePath).into(holder.preview);
            holder.selectedBorder.setVisibility(index == mSelectedFilter ? View.VISIBLE : View.GONE);
            // The click passes the same index, so the first item selects no filter.
            holder.itemView.setOnClickListener(v -> selectFilter(index));
        }

        @Override
        public int getItemCount() {
            // One more than the filter count, for the leading no-filter item.
            return mFilters.size() + 1;
        }
    }
}

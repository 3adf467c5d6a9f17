/*
 * Shows a just-captured image or video so the user can save it, retake it, or open a crop or trim
 * screen, and returns the outcome to the caller. onCreate reads the file path, id, mode and a JSON
 * option string from the launching Intent, then branches on mode. Video mode saves a first-frame
 * JPEG cover, prepares the VideoView and keeps the confirm button disabled until one playback
 * completes; image mode loads the file with Glide. Results go back either through getResultIntent,
 * which packs paths and id as extras, or through onActivityResult, which forwards the crop or trim
 * screen's result. An optional illustration GIF from the option JSON is copied off the UI thread
 * and shown in a view the user can hide and show.
 */
package cn.drasatra.uniplugin;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;


import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class MaterialPreviewActivity extends AppCompatActivity {
    private ImageView imagePreview;
    private VideoView videoPreview;
    private ImageView playButton;
    private Button confirmButton;
    private String filePath;
    private String mode;
    private String materialId;
    private String shoot;
    private String coverPath;
    /**
     * Set only by the VideoView prepared listener; setupPreview and onResume start playback only
     * once it is true.
     */
    private boolean isVideoReady = false;
    private AlertDialog tipsDialog;
    private boolean isVideoPlaying = false; // 记录视频是否正在播放
    /**
     * Flips to true on the first playback completion, which is also what enables the confirm
     * button in video mode.
     */
    private boolean hasPlayedOnce = false; // 记录是否已经播放过一次
    private Button saveButton;
    private Button retakeButton;
    private String gifUrl; // GIF URL
    private BitmapDrawable coverDrawable;
    private BitmapDrawable alternateCoverDrawable;
    private GifImageView gifImageView;
    private GifDrawable gifDrawable;
    private TextView gifControlText;
    /**
     * Starts true to match the GIF view's initial visibility; toggleGifVisibility flips it and
     * picks the matching icon.
     */
    private boolean isGifVisible = true;
    private int collapseIconResourceId;
    private int expandIconResourceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material_preview);

        // mode is only ever compared with "video" and "image"; a null or other value gets the
        // image branch in onCreate but the trim screen on confirm.
        filePath = getIntent().getStringExtra("filePath");
        materialId = getIntent().getStringExtra("id");
        String optionString = getIntent().getStringExtra("option");
        mode = getIntent().getStringExtra("mode");
        shoot = getIntent().getStringExtra("shoot");

        if (optionString != null) {
            JSONObject option = JSONObject.parseObject(optionString);
            gifUrl = option.getString("illustration_url"); // 获取GIF URL
            // The option's tempFilePath replaces the filePath extra only when it is present and
            // non-empty.
            if (option.getString("tempFilePath") != null && !option.getString("tempFilePath").isEmpty()) {
                filePath = option.getString("tempFilePath");
            }
            // 从option中获取id
            if (materialId == null) {
                // The explicit "id" extra wins; the option's id is used only when that extra is
                // missing.
                materialId = option.getString("id");
            }
        }

        // initViews must run before the mode branch below, which enables or disables
        // confirmButton.
        initViews();

        // playButton is looked up here, before the video branch, because
        // prepareVideoAndShowFirstFrame and its listeners change its visibility.
        playButton = findViewById(R.id.playButton); // 处理播放按钮点击事件
        playButton.setOnClickListener(v -> {
            // The guard avoids restarting mid-play; the completion listener and onPause set
            // isVideoPlaying back to false so a later tap can start playback again.
            if (!isVideoPlaying) {
                videoPreview.start();
                playButton.setVisibility(View.GONE);
                isVideoPlaying = true;
            }
        });

        if ("video".equals(mode)) { // 准备视频并显示第一帧
            prepareVideoAndShowFirstFrame();
            confirmButton.setEnabled(false);
            confirmButton.setBackgroundResource(R.drawable.btn_save_bg_disabled);
        } else {
            setupPreview();
        }
        // In image mode the confirm button is enabled once onCreate returns; in video mode it stays
        // disabled until the video has played once (the completion listener enables it).
        if (!"video".equals(mode)) {
            confirmButton.setEnabled(true);
            confirmButton.setBackgroundResource(R.drawable.btn_save_bg);
        }
        // Runs after the option JSON is parsed, because it needs gifUrl to decide whether to show
        // the GIF control and load the GIF.
        initGifControl();
    }

    private void initViews() {
        imagePreview = findViewById(R.id.imagePreview);
        videoPreview = findViewById(R.id.videoPreview);
        confirmButton = findViewById(R.id.confirmButton);
        saveButton = findViewById(R.id.btn_save);
        retakeButton = findViewById(R.id.retakeButton);

        // gifControlImg的点击事件
        findViewById(R.id.gifControlImg).setOnClickListener(v -> {
            // Delegates to gifControlText's listener so the icon and the text toggle the GIF the
            // same way; gifControlText is assigned later in onCreate by initGifControl, before any
            // click can reach this lambda.
            gifControlText.performClick();
        });

        // 返回箭头的点击事件
        findViewById(R.id.backArrow).setOnClickListener(v -> {
            finish();
        });

        // 确认按钮点击事件
        confirmButton.setOnClickListener(v -> {
            // 根据类型跳转到对应的裁剪页面
            Intent intent;
            // Any mode other than "image", null included, opens the trim screen.
            if ("image".equals(mode)) {
                intent = new Intent(this, ImageCropNewActivity.class);
            } else {
                intent = new Intent(this, VideoTrimActivity.class);
            }

            // 传递必要的参数
            intent.putExtra("filePath", filePath);
            intent.putExtra("id", materialId);
            intent.putExtra("mode", mode);
            // The raw option string is forwarded unchanged, while the filePath extra already holds
            // any tempFilePath override; request code 1001 is what onActivityResult matches.
            intent.putExtra("option", getIntent().getStringExtra("option"));

            // 使用startActivityForResult以接收裁剪结果
            startActivityForResult(intent, 1001);
        });

        // 保存按钮点击事件
        saveButton.setOnClickListener(v -> {
            // 设置正确的返回结果
            setResult(RESULT_OK, getResultIntent());
            // getResultIntent also triggers the album refresh as a side effect, so saving
            // refreshes the Movies and Pictures directories before the screen closes.
            finish();
        });

        // 重拍按钮点击事件
        retakeButton.setOnClickListener(v -> {
            // 设置取消结果
            setResult(RESULT_CANCELED);
            // No data Intent is returned, so the caller receives only the cancel code.
            finish();
        });
    }

    // 处理结果返回
    private void finishWithBothResults(View view) {
        Intent resultIntent = getResultIntent();

        // 设置两种可能的结果码值
        setResult(RESULT_OK, resultIntent);
        // Only the last setResult before finish counts, so the caller receives RESULT_FIRST_USER
        // here, not RESULT_OK, with the same data.
        setResult(RESULT_FIRST_USER, resultIntent);

        finish();
    }

    private void showConfirmDialog() {
        if (tipsDialog != null && tipsDialog.isShowing()) {
            tipsDialog.dismiss();
            tipsDialog = null;
        }

        // Setting the result before the dialog appears means any later finish without its own
        // setResult, such as the next button's, returns the save data.
        setResult(RESULT_OK, getResultIntent()); // 开始对话框时就设置返回结果

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_confirm_options, null);

        Button trimButton = dialogView.findViewById(R.id.btn_trim);
        Button nextButton = dialogView.findViewById(R.id.btn_next);

        final AlertDialog dialog = builder.setView(dialogView)
                .setCancelable(true)
                .setOnCancelListener(dialog1 -> {
                    // Back or an outside tap only closes the dialog; the activity and its pending
                    // result stay in place.
                    dialog1.dismiss();  // 点击返回时关闭对话框但不退出界面
                })
                .create();

        // Starts the same crop or trim flow as the confirm button, with the same extras and
        // request code.
        trimButton.setOnClickListener(v -> {
            dialog.dismiss(); // 确保先关闭对话框

            Intent intent;
            if ("image".equals(mode)) {
                intent = new Intent(this, ImageCropNewActivity.class);
            } else {
                intent = new Intent(this, VideoTrimActivity.class);
            }

            // 传递必要的参数
            intent.putExtra("filePath", filePath);
            intent.putExtra("id", materialId);
            intent.putExtra("mode", mode);
            intent.putExtra("option", getIntent().getStringExtra("option"));

            // 真正启动裁剪界面
            startActivityForResult(intent, 1001);
        });

        nextButton.setOnClickListener(v -> {
            dialog.dismiss(); // 先关闭对话框
            finish(); // 关闭当前界面
        });

        dialog.show();

        // 设置对话框宽度
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // The dialog width is 80% of the screen width, e.g. 1080 px wide gives (int) 864.0 = 864
        // px.
        params.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.8);
        dialog.getWindow().setAttributes(params);
    }

    // 统一的结果返回处理方法
    private void finishWithResult(Intent resultIntent, AlertDialog dialog, View view) {
        // 设置结果码为1
        setResult(RESULT_FIRST_USER, resultIntent);

        // 关闭对话框
        dialog.dismiss();

        // 结束Activity
        finish();
    }

    /**
     * Video mode returns the cover and video paths with method shootVideo; every other mode
     * returns the image path with shootImage. coverPath stays null if first-frame extraction
     * failed.
     */
    private Intent getResultIntent() {
        Intent resultIntent = new Intent();

        // 设置基本返回数据
        resultIntent.putExtra("id", materialId);
        resultIntent.putExtra("respond", "save");

        // 创建用于格式化返回数据的Map
        Map<String, Object> responseMap = new HashMap<>();

        if ("video".equals(mode)) {
            // 视频模式返回数据
            resultIntent.putExtra("temporary_cover", coverPath);
            resultIntent.putExtra("temporary_video", filePath);
            resultIntent.putExtra("method", "shootVideo");

            // 添加格式化返回数据
            responseMap.put("temporary_cover", coverPath);
            responseMap.put("temporary_video", filePath);
        } else {
            // 图片模式返回数据
            resultIntent.putExtra("temporary_image", filePath);
            resultIntent.putExtra("method", "shootImage");

            // 添加格式化返回数据
            responseMap.put("temporary_image", filePath);
        }

        // 添加通用返回数据
        resultIntent.putExtra("tailor", false);

        // 添加格式化返回的type字段
        responseMap.put("type", "save");

        // 尝试解析materialId为JSON对象
        try {
            // A materialId that is not a JSON object makes parseObject throw, and the catch keeps
            // the raw string instead.
            JSONObject idJson = JSONObject.parseObject(materialId);
            responseMap.put("id", idJson);
        } catch (Exception e) {
            // 如果解析失败，则直接使用原始字符串
            responseMap.put("id", materialId);
        }

        // 在保存完成后触发相册刷新
        AppRuntime.forceRefreshAlbum(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath(), this);
        // Both public directories are refreshed on every call, whatever the mode, including when
        // the confirm dialog merely prepares its result.
        AppRuntime.forceRefreshAlbum(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath(), this);

        return resultIntent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from request 1001 passes data through; any other code, including
        // backing out of the crop screen, closes this preview as canceled as well.
        if (requestCode == 1001 && resultCode == RESULT_OK) {  // 裁剪成功
            // 设置返回数据
            setResult(RESULT_OK, data);
            finish();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void prepareVideoAndShowFirstFrame() {
        // Shows the video container and play button right away, while the cover extraction and
        // VideoView preparation below may still fail and only be logged.
        Log.e("VideoPreview", "\u5f00\u59cb\u51c6\u5907\u89c6\u9891: " + filePath);

        // 显示视频预览容器
        videoPreview.setVisibility(View.VISIBLE);
        imagePreview.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);

        try {
            // 重置VideoView
            if (videoPreview != null) {
                Log.e("VideoPreview", "\u91cd\u7f6eVideoView");
                // Stops any earlier playback before a new source is set.
                videoPreview.stopPlayback();
            }

            // 提取视频第一帧作为封面
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(filePath);
                // Decodes the frame at time 0 straight from the file path; a null frame leaves
                // coverPath unset without an error.
                Bitmap firstFrame = retriever.getFrameAtTime(0);

                if (firstFrame != null) {
                    // 保存封面图片到本地
                    File coverFile = new File(getExternalFilesDir(null),
                            "cover_" + System.currentTimeMillis() + ".jpg");
                    FileOutputStream out = new FileOutputStream(coverFile);
                    firstFrame.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.close();

                    // 保存封面路径供后续使用
                    coverPath = coverFile.getAbsolutePath();
                    Log.e("VideoPreview", "\u89c6\u9891\u5c01\u9762\u5df2\u4fdd\u5b58: " + coverPath);

                    // The bitmap is needed only for the JPEG file, so it is recycled once the
                    // compressed data is written.
                    firstFrame.recycle();
                }
            } catch (Exception e) {
                Log.e("VideoPreview", "\u622a\u53d6\u89c6\u9891\u7b2c\u4e00\u5e27\u5931\u8d25: " + e.getMessage());
                e.printStackTrace();
            } finally {
                try {
                    // The retriever is released whether or not extraction succeeded; a failure to
                    // release is only printed.
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // 设置视频路径
            Log.e("VideoPreview", "\u8bbe\u7f6e\u89c6\u9891\u8def\u5f84");
            // Preparation is asynchronous, so the listeners registered after this call still
            // receive the prepared, completion and error callbacks.
            videoPreview.setVideoPath(filePath);

            // 设置视频准备监听器
            videoPreview.setOnPreparedListener(mp -> {
                Log.e("VideoPreview", "\u89c6\u9891\u51c6\u5907\u5b8c\u6210");
                isVideoReady = true;
                mp.setLooping(false);

                // 跳到第一帧
                mp.seekTo(1);

                // 准备完成后开始播放
                showTipsDialog();
            });

            videoPreview.setOnCompletionListener(mp -> {
                Log.e("VideoPreview", "\u89c6\u9891\u64ad\u653e\u5b8c\u6210");
                isVideoPlaying = false;
                playButton.setVisibility(View.VISIBLE);

                // 首次播放完成后启用confirmButton
                if (!hasPlayedOnce) {
                    hasPlayedOnce = true;
                    confirmButton.setEnabled(true);
                    confirmButton.setBackgroundResource(R.drawable.btn_save_bg);
                }
            });

            videoPreview.setOnErrorListener((mp, what, extra) -> {
                Log.e("VideoPreview", "\u89c6\u9891\u64ad\u653e\u9519\u8bef: what=" + what + ", extra=" + extra);
                Toast.makeText(this, "\u89c6\u9891\u64ad\u653e\u51fa\u9519", Toast.LENGTH_SHORT).show();
                // Returning true marks the error as handled, so VideoView shows no dialog of its
                // own and skips the completion listener, which leaves confirm disabled.
                return true;
            });

            // 请求焦点
            Log.e("VideoPreview", "\u8bf7\u6c42\u7126\u70b9\u5e76\u5f00\u59cb\u51c6\u5907");
            videoPreview.requestFocus();

        } catch (Exception e) {
            Log.e("VideoPreview", "\u51c6\u5907\u89c6\u9891\u5931\u8d25: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void setupPreview() {
        if ("image".equals(mode)) {
            Log.e("VideoPreview", "\u663e\u793a\u56fe\u7247");
            imagePreview.setVisibility(View.VISIBLE);
            videoPreview.setVisibility(View.GONE);
            // Image mode hides the whole video container and the t1 view, not just the VideoView.
            findViewById(R.id.videoPreviewContainer).setVisibility(View.GONE);
            findViewById(R.id.t1).setVisibility(View.GONE);
            Glide.with(this).load(filePath).into(imagePreview);
            showTipsDialog();
        } else {
            if (isVideoReady) {
                Log.e("VideoPreview", "\u5f00\u59cb\u64ad\u653e\u89c6\u9891");
                try {
                    videoPreview.start();
                    playButton.setVisibility(View.GONE);  // 播放时隐藏按钮
                    // The t2 view is hidden once playback first starts; nothing in this method
                    // shows it again.
                    findViewById(R.id.t2).setVisibility(View.GONE);
                    isVideoPlaying = true;
                } catch (IllegalStateException e) {
                    Log.e("VideoPreview", "\u5f00\u59cb\u64ad\u653e\u5931\u8d25: " + e.getMessage());
                    e.printStackTrace();
                }
            } else {
                // Reached when preparation has not yet finished; the prepared listener calls back
                // into this method later.
                Log.e("VideoPreview", "\u89c6\u9891\u672a\u51c6\u5907\u597d");
            }
        }
    }

    private void showTipsDialog() {
        // In image mode nothing happens; in other modes this starts playback through setupPreview.
        if (!"image".equals(mode)) {
            // 对于视频，直接开始播放
            setupPreview();
        }
    }

    @Override
    protected void onPause() {
        Log.e("VideoPreview", "Activity onPause");
        super.onPause();
        if (videoPreview != null && videoPreview.isPlaying()) {
            videoPreview.pause();
            isVideoPlaying = false;
            // Clearing isVideoPlaying and showing the button lets the user resume with the play
            // button.
            playButton.setVisibility(View.VISIBLE); // 暂停时显示按钮
        }
        if (tipsDialog != null && tipsDialog.isShowing()) {
            tipsDialog.dismiss();
            tipsDialog = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Until the video has finished once, each resume retries playback through showTipsDialog
        // while tipsDialog is null; on the first resume after onCreate, preparation is usually
        // still pending, so nothing starts yet.
        if (!hasPlayedOnce && tipsDialog == null) {
            showTipsDialog();
        }
        if ("video".equals(mode) && isVideoReady) {
            if (tipsDialog == null || !tipsDialog.isShowing()) {
                try {
                    // Resumes playback after the activity returns to the foreground.
                    videoPreview.start();
                } catch (IllegalStateException e) {
                    Log.e("VideoPreview", "\u6062\u590d\u64ad\u653e\u5931\u8d25: " + e.getMessage());
                    try {
                        videoPreview.stopPlayback();
                        // If start throws, the source is set again; the fallback start is followed
                        // by a new preparation, whose prepared listener seeks and starts playback
                        // again.
                        videoPreview.setVideoPath(filePath);
                        videoPreview.start();
                    } catch (Exception ex) {
                        Log.e("VideoPreview", "\u91cd\u8bd5\u64ad\u653e\u5931\u8d25: " + ex.getMessage());
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        Log.e("VideoPreview", "Activity onDestroy");
        if (tipsDialog != null && tipsDialog.isShowing()) {
            tipsDialog.dismiss();
            tipsDialog = null;
        }
        if (videoPreview != null) {
            try {
                Log.e("VideoPreview", "\u505c\u6b62\u89c6\u9891\u64ad\u653e");
                // Stopping playback releases the VideoView's player before the activity goes away.
                videoPreview.stopPlayback();
            } catch (IllegalStateException e) {
                Log.e("VideoPreview", "\u505c\u6b62\u64ad\u653e\u5931\u8d25: " + e.getMessage());
                e.printStackTrace();
            }
        }
        if (gifDrawable != null) {
            // The GIF is stopped and recycled so its resources are freed with the activity.
            gifDrawable.stop();
            gifDrawable.recycle();
            gifDrawable = null;
        }
        super.onDestroy();
    }

    private void initGifControl() {
        gifImageView = findViewById(R.id.gifImageView);
        gifControlText = findViewById(R.id.gifControlText);

        // 初始化图标ID（直接使用）
        collapseIconResourceId = R.drawable.ic_collapse_alt;
        expandIconResourceId = R.drawable.ic_expand;

        gifControlText.setOnClickListener(v -> toggleGifVisibility());

        if (gifUrl == null || gifUrl.isEmpty() || gifUrl.trim().isEmpty()) {
            // INVISIBLE hides the control but keeps its layout space when there is no usable GIF
            // URL.
            findViewById(R.id.gifControl).setVisibility(View.INVISIBLE);
        }
        // 异步加载GIF
        if (gifUrl != null && !gifUrl.isEmpty()) {
            // The copy runs on a worker thread, and the drawable is built and attached back on the
            // UI thread; an IOException at either step is only printed and leaves the GIF view
            // empty.
            new Thread(() -> {
                try {
                    String localPath = AppRuntime.copyGifToInternal(this, gifUrl);
                    runOnUiThread(() -> {
                        try {
                            gifDrawable = new GifDrawable(localPath);
                            gifImageView.setImageDrawable(gifDrawable);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }).start();
        }
    }

    private void toggleGifVisibility() {
        isGifVisible = !isGifVisible;
        // INVISIBLE keeps the GIF's space in the layout, so toggling does not shift the other
        // views.
        gifImageView.setVisibility(isGifVisible ? View.VISIBLE : View.INVISIBLE);

        // 更新图标（直接使用ImageView设置资源ID）
        ImageView gifControlImg = findViewById(R.id.gifControlImg);
        // The collapse icon is shown while the GIF is visible and the expand icon while it is
        // hidden.
        int iconResId = isGifVisible ? collapseIconResourceId : expandIconResourceId;
        gifControlImg.setImageResource(iconResId);
    }
}

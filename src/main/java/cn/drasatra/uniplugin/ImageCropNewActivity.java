/*
 * Crops an image once storage read and write permissions are held, can show an illustration GIF
 * beside the crop area, and passes the saved crop to an upload confirmation screen. onCreate
 * checks permissions. If they are missing, a rationale dialog leads to an RxPermissions request,
 * and initActivity runs only after access is granted. initActivity then runs initData (extras and
 * the "option" JSON), initViews, loadImage (a sampled decode posted to the crop view) and
 * initGifControl (a background GIF copy shown on the UI thread). Confirm runs cropAndSaveImage,
 * which starts UploadConfirmationActivity with request code 100, and an OK result is forwarded to
 * the caller.
 */
package cn.drasatra.uniplugin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import cn.drasatra.uniplugin.base.BasePermissionActivity;
import cn.drasatra.uniplugin.view.CropImageView;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class ImageCropNewActivity extends BasePermissionActivity {
    private static final String TAG = "ImageCropNewActivity";

    private CropImageView cropImageView;
    private TextView gifControlText;
    private String imagePath;
    private Bitmap originalBitmap;
    private String optionsStr;
    private String mode;
    /**
     * Drawable ids for the GIF toggle icon: collapse is shown while the GIF is visible and expand
     * while it is hidden.
     */
    private int collapseIconResourceId;
    private int expandIconResourceId;
    
    private BitmapDrawable bitmapDrawable,bitmapDrawable1;
    
    // GIF 相关
    private GifImageView gifImageView;
    private GifDrawable gifDrawable;
    /**
     * Starts true, so the first toggle hides the GIF view.
     */
    private boolean isGifVisible = true;
    /**
     * Taken from the option's "illustration_url"; when it is null or empty, no GIF is loaded.
     */
    private String gifUrl;
    private String method;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_crop_new);

        // Without both storage permissions the UI is not initialised. The dialog cannot be
        // cancelled; its negative button starts the request and its positive button closes the
        // activity.
        if (!checkPermissions()) {
            // 显示权限使用说明对话框
            new AlertDialog.Builder(this)
                    .setTitle("权限使用说明")
                    .setMessage("存储权限使用说明： 用于保存您的视频/图片素材")
                    .setNegativeButton("确认", (dialog, which) -> {
                        // 使用Rx2Permission请求权限
                        compositeDisposable.add(rxPermissions.requestEachCombined(
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ).subscribe(permission -> {
                            // requestEachCombined emits one combined result for both permissions.
                            // It is granted only when both are granted, shows a rationale when the
                            // user may still be asked again, and otherwise sends the user to
                            // settings.
                            if (permission.granted) {
                                initActivity();
                            } else if (permission.shouldShowRequestPermissionRationale) {
                                showPermissionExplanationDialog();
                            } else {
                                showSettingsDialog();
                            }
                        }, throwable -> {
                            // A stream error closes the activity; the subscription is held in
                            // compositeDisposable.
                            Log.e(TAG, "权限请求失败: " + throwable.getMessage());
                            Toast.makeText(ImageCropNewActivity.this, "权限请求出错", Toast.LENGTH_SHORT).show();
                            finish();
                        }));
                    })
                    .setPositiveButton("退出", (dialog, which) -> finish())
                    .setCancelable(false)
                    .show();
        } else initActivity();
    }

    @Override
    protected void requestPermissions() {
        // Asks for both permissions together and receives one boolean, which is true only if both
        // were granted; on denial, the settings dialog is shown.
        compositeDisposable.add(rxPermissions.request(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ).subscribe(granted -> {
            if (granted) {
                initActivity();
            } else {
                showSettingsDialog();
            }
        }));
    }

    @Override
    protected boolean checkPermissions() {
        // Both permissions are required, so if either is missing this returns false.
        return rxPermissions.isGranted(Manifest.permission.READ_EXTERNAL_STORAGE) &&
               rxPermissions.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    protected void initActivity() {
        // The order matters. initData sets imagePath and gifUrl, initViews binds cropImageView,
        // loadImage posts to that view, and initGifControl reads gifUrl; any exception closes the
        // activity.
        try {
            initData();
            initViews();
            loadImage();
            initGifControl();
        } catch (Exception e) {
            Log.e(TAG, "初始化失败: " + e.getMessage());
            finish();
        }
    }

    private void initData() {
        imagePath = getIntent().getStringExtra("filePath");
        optionsStr = getIntent().getStringExtra("option");
        mode = getIntent().getStringExtra("mode");


        // The "option" extra is a JSON object string, and its "tempFilePath", when not empty,
        // overrides the "filePath" extra.
        if (optionsStr != null) {
            JSONObject options = JSONObject.parseObject(optionsStr);
            gifUrl = options.getString("illustration_url");
            if (options.getString("tempFilePath") != null&&!options.getString("tempFilePath").isEmpty()) {
                imagePath = options.getString("tempFilePath");
            }
            method = options.getString("method");
        }

        if (imagePath == null) {
            Toast.makeText(this, "图片路径无效", Toast.LENGTH_SHORT).show();
            finish();
        }
        if (imagePath.contains("file://")) {
            imagePath = imagePath.replace("file://", "");
        }

    }

    private void initViews() {
        cropImageView = findViewById(R.id.cropImageView);

        // 设置按钮点击事件
        findViewById(R.id.gifControlImg).setOnClickListener(v -> gifControlText.performClick());
        findViewById(R.id.btnConfirm).setOnClickListener(v -> cropAndSaveImage());
        // Cancel returns the original option and mode strings with RESULT_CANCELED, so the caller
        // gets them back unchanged.
        findViewById(R.id.btnCancel).setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.putExtra("option", optionsStr);
            intent.putExtra("mode", mode);
            setResult(RESULT_CANCELED, intent);
            finish();
        });
    }

    private void loadImage() {
        // Decoding runs in a task posted to the view, in three steps: read the bounds only, pick a
        // sample size, then decode and shrink further if needed.
        cropImageView.post(() -> {
            try {
                Log.e(TAG, "开始加载图片");
                
                // 第一步：获取原始图片尺寸（不加载到内存）
                BitmapFactory.Options options = new BitmapFactory.Options();
                // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and
                // allocates no pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imagePath, options);
                int originalWidth = options.outWidth;
                int originalHeight = options.outHeight;
                
                Log.e(TAG, String.format("原始图片尺寸: %dx%d", originalWidth, originalHeight));
                
                // 第二步：计算合适的采样率
                int maxDimension = 2048;
                int sampleSize = 1;
                // The sample size is the larger of the two rounded ratios to 2048. A 5000x3000
                // image gives round(2.44)=2 and round(1.46)=1, so 2, which decodes to about
                // 2500x1500; because rounding can leave a side above the limit, a second pass
                // follows below.
                if (originalWidth > maxDimension || originalHeight > maxDimension) {
                    // 计算最小采样率，使得解码后的尺寸不超过最大限制
                    int widthRatio = Math.round((float) originalWidth / maxDimension);
                    int heightRatio = Math.round((float) originalHeight / maxDimension);
                    sampleSize = Math.max(widthRatio, heightRatio);
                }
                
                // 第三步：使用采样率加载图片
                options.inJustDecodeBounds = false;
                options.inSampleSize = sampleSize;
                // ARGB_8888 uses four bytes per pixel, so a 2048x2048 bitmap takes 16 MiB.
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                
                originalBitmap = BitmapFactory.decodeFile(imagePath, options);
                
                if (originalBitmap != null) {
                    Log.e(TAG, String.format("图片加载成功，压缩后尺寸: %dx%d, 压缩比例: 1/%d",
                        originalBitmap.getWidth(), originalBitmap.getHeight(), sampleSize));
                    
                    // 如果图片仍然过大，再次压缩
                    if (originalBitmap.getWidth() > maxDimension
                            || originalBitmap.getHeight() > maxDimension) {
                        // The scale is uniform and set by the tighter side. For 2500x1500 it is
                        // min(0.819, 1.365)=0.819, giving about 2048x1229.
                        float scale = Math.min(
                                (float) maxDimension / originalBitmap.getWidth(),
                                (float) maxDimension / originalBitmap.getHeight()
                        );
                        
                        Matrix matrix = new Matrix();
                        matrix.setScale(scale, scale);
                        Bitmap scaledBitmap = Bitmap.createBitmap(
                                originalBitmap, 
                                0, 0, 
                                originalBitmap.getWidth(), 
                                originalBitmap.getHeight(),
                                matrix, 
                                true
                        );
                        
                        // 回收原图
                        if (scaledBitmap != originalBitmap) {
                            // createBitmap can return the source bitmap itself, and recycling it
                            // then would free the bitmap that is kept and handed to the crop view.
                            originalBitmap.recycle();
                            originalBitmap = scaledBitmap;
                        }
                        
                        Log.e(TAG, String.format("图片已缩放，最终尺寸: %dx%d", 
                            originalBitmap.getWidth(), originalBitmap.getHeight()));
                    }
                    
                    cropImageView.setImage(originalBitmap);
                } else {
                    Log.e(TAG, "图片加载失败");
                    Toast.makeText(this, "图片加载失败", Toast.LENGTH_SHORT).show();
                    finish();
                }
            } catch (OutOfMemoryError e) {
                // OutOfMemoryError is an Error, not an Exception, so it needs its own catch; both
                // catches show a toast and close the activity.
                Log.e(TAG, "加载图片内存不足: " + e.getMessage());
                Toast.makeText(this, "图片太大，内存不足", Toast.LENGTH_SHORT).show();
                finish();
            } catch (Exception e) {
                Log.e(TAG, "加载图片失败: " + e.getMessage());
                Toast.makeText(this, "加载图片失败", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    private void cropAndSaveImage() {
        try {
            Bitmap croppedBitmap = cropImageView.getCroppedImage();
            // A null crop leaves the user on this screen to try again.
            if (croppedBitmap == null) {
                Toast.makeText(this, "裁剪失败，请重试", Toast.LENGTH_SHORT).show();
                return;
            }

            // 保存裁剪后的图片
            File outputFile = new File(getExternalFilesDir(null), 
                    "cropped_" + System.currentTimeMillis() + ".jpg");
            
            // try-with-resources closes the stream even when compress throws; the JPEG is written
            // at quality 90 of 100.
            try (FileOutputStream out = new FileOutputStream(outputFile)) {
                croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
            }

            // 回收裁剪后的位图
            croppedBitmap.recycle();

            // 验证文件
            if (!outputFile.exists() || outputFile.length() == 0) {
                // An absent or empty file is not forwarded, and the user can tap confirm again.
                Toast.makeText(this, "保存失败，请重试", Toast.LENGTH_SHORT).show();
                return;
            }

            // 传递到确认界面
            Intent intent = new Intent(this, UploadConfirmationActivity.class);
            // The saved image path is sent under the "trimmedVideoPath" key, with mode and option
            // passed through unchanged.
            intent.putExtra("trimmedVideoPath", outputFile.getAbsolutePath());
            intent.putExtra("mode", mode);
            intent.putExtra("option", optionsStr);
            startActivityForResult(intent, 100);

        } catch (OutOfMemoryError e) {
            // On a memory failure while cropping, a toast is shown and the activity stays open.
            Log.e(TAG, "裁剪图片内存不足: " + e.getMessage());
            Toast.makeText(this, "图片太大，内存不足", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(TAG, "裁剪保存失败: " + e.getMessage());
            Toast.makeText(this, "裁剪失败，请重试", Toast.LENGTH_SHORT).show();
        }
    }

    private void initGifControl() {
        gifImageView = findViewById(R.id.gifImageView);
        gifControlText = findViewById(R.id.gifControlText);
        
        // 初始化图标资源
        collapseIconResourceId = R.drawable.ic_collapse_alt;
        expandIconResourceId = R.drawable.ic_expand;
        
        gifControlText.setOnClickListener(v -> toggleGifVisibility());
        // 加载GIF
        if (gifUrl != null && !gifUrl.isEmpty()) {
            // copyGifToInternal runs on a plain thread, so the file work stays off the UI thread.
            // The GifDrawable is then built and set on the UI thread, because views may only be
            // touched there.
            new Thread(() -> {
                try {
                    String localPath = AppRuntime.copyGifToInternal(this, gifUrl);
                    runOnUiThread(() -> {
                        try {
                            gifDrawable = new GifDrawable(localPath);
                            gifImageView.setImageDrawable(gifDrawable);
                        } catch (IOException e) {
                            // A GIF that fails to load is only printed, and cropping still works
                            // without it.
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
        // INVISIBLE rather than GONE keeps the GIF's space, so hiding it does not shift the
        // surrounding layout.
        isGifVisible = !isGifVisible;
        gifImageView.setVisibility(isGifVisible ? View.VISIBLE : View.INVISIBLE);
        
        // 更新图标
        ImageView iconImageView = findViewById(R.id.gifControlImg);
        // The icon follows the new state: collapse while the GIF is shown and expand while it is
        // hidden.
        iconImageView.setImageResource(isGifVisible ? collapseIconResourceId :expandIconResourceId);
    }

    @Override
    protected void onDestroy() {
        try {
            // Releases the decoded bitmap, then stops and recycles the GIF. super.onDestroy is
            // called outside the try, so it runs even if cleanup throws.
            if (originalBitmap != null && !originalBitmap.isRecycled()) {
                originalBitmap.recycle();
                originalBitmap = null;
            }
            if (gifDrawable != null) {
                gifDrawable.stop();
                gifDrawable.recycle();
                gifDrawable = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "onDestroy失败: " + e.getMessage());
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 100 is handled, and a result other than OK from the confirmation screen
        // leaves this activity open for another crop.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                // 如果上传确认成功，将结果传递给前一个界面
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }
    }
}

/*
 * Shows one image file in a crop view, saves the user's crop as a JPEG and passes it on to an
 * upload confirmation screen. onCreate reads the "filePath", "option" and "mode" extras, and
 * setupImage decodes the file inside a task posted to the crop view. The save button runs
 * cropImage, which writes the crop and starts UploadConfirmationActivity with request code 100.
 * onActivityResult forwards an OK result and its data to this activity's caller, and onDestroy
 * recycles the decoded bitmap.
 */
package cn.drasatra.uniplugin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.drasatra.uniplugin.view.CropImageView;

import java.io.File;
import java.io.FileOutputStream;

public class ImageCropActivity extends AppCompatActivity {
    private static final String TAG = "ImageCropActivity";
    private CropImageView cropImageView;
    /**
     * Full-size decode of imagePath, set inside setupImage's posted task and recycled in
     * onDestroy.
     */
    private Bitmap originalBitmap;
    private String imagePath;
    private Button saveButton,cancelButton;

    private TextView tvDuration;
    /**
     * Raw "option" and "mode" extras; they are never parsed here and are only copied into the
     * intent for the confirmation screen.
     */
    private String optionsStr;
    private String mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_image_crop);
            cropImageView = findViewById(R.id.cropImageView);
            initViews();

            // 获取传入的图片路径
            imagePath = getIntent().getStringExtra("filePath");
            optionsStr = getIntent().getStringExtra("option");
            mode = getIntent().getStringExtra("mode");
            // Without a path there is nothing to decode, so the activity closes without calling
            // setResult, and the caller sees RESULT_CANCELED.
            if (imagePath == null) {
                Toast.makeText(this, "图片路径无效", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            setupImage();
        } catch (Exception e) {
            Log.e(TAG, "onCreate失败: " + e.getMessage());
            finish();
        }
    }

    private void initViews() {
        try {
            saveButton = findViewById(R.id.btn_save);
            cancelButton = findViewById(R.id.btn_cancel);
            tvDuration = findViewById(R.id.tvDuration);
            tvDuration.setText("请拖动调整图片大小和位置");
            saveButton.setOnClickListener(v -> cropImage());
            // Cancelling reports RESULT_CANCELED with no data intent.
            cancelButton.setOnClickListener(v -> {setResult(Activity.RESULT_CANCELED);finish();});
        } catch (Exception e) {
            Log.e(TAG, "初始化视图失败: " + e.getMessage());
            throw e;
        }
    }

    private void setupImage() {
        try {
            // 确保视图已经布局完成
            cropImageView.post(() -> {
                // This runs inside the posted task, so the logged width and height are the
                // laid-out size; the whole file is decoded at full resolution with no sampling.
                Log.e(TAG, "开始加载图片，视图尺寸: " + cropImageView.getWidth() + "x" + cropImageView.getHeight());
                originalBitmap = BitmapFactory.decodeFile(imagePath);
                if (originalBitmap != null) {
                    Log.e(TAG, "图片加载成功，图片尺寸: " + originalBitmap.getWidth() + "x" + originalBitmap.getHeight());
                    cropImageView.setImage(originalBitmap);
                } else {
                    Log.e(TAG, "图片加载失败");
                    Toast.makeText(this, "图片加载失败", Toast.LENGTH_SHORT).show();
                    // decodeFile returns null for an unreadable or non-image file, and the
                    // activity then closes without a result.
                    finish();
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "设置图片失败: " + e.getMessage());
            throw e;
        }
    }

    private void cropImage() {
        try {
            Bitmap croppedBitmap = cropImageView.getCroppedImage();
            // A null crop counts as a failure; the user stays on this screen and can tap save
            // again.
            if (croppedBitmap == null) {
                handleCropError();
                return;
            }

            // 保存裁剪后的图片
            String savedPath = new File(getExternalFilesDir(null), "cropped_" + System.currentTimeMillis() + ".jpg")
                    .getAbsolutePath();
            // The timestamped name gives each save its own file under the app-specific external
            // files directory, and quality 100 is the highest JPEG quality.
            FileOutputStream out = new FileOutputStream(savedPath);
            croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            // The cropped bitmap is only needed for compression, so it is recycled as soon as the
            // file is written.
            croppedBitmap.recycle();

            File file = new File(savedPath);
            // A missing or zero-length file is reported as a crop failure and is not passed on.
            if (!file.exists() || file.length() == 0) {
                handleCropError();
                return;
            }

            // 启动上传确认界面
            Intent intent = new Intent(ImageCropActivity.this, UploadConfirmationActivity.class);
            // The saved image path is sent under the "trimmedVideoPath" key, along with "method"
            // set to "shootImage", "tailor" set to true, and the unchanged mode and option
            // strings.
            intent.putExtra("trimmedVideoPath", savedPath);
            intent.putExtra("method","shootImage");
            intent.putExtra("tailor",true);
            intent.putExtra("mode",mode);
            intent.putExtra("option",optionsStr);
            startActivityForResult(intent, 100);
        } catch (Exception e) {
            Log.e(TAG, "裁剪失败: " + e.getMessage());
            handleCropError();
        }
    }

    private void handleCropError() {
        // Posts the toast through runOnUiThread; when the caller is already on the UI thread, it
        // runs at once.
        runOnUiThread(() -> {
            Toast.makeText(ImageCropActivity.this,
                    "图片裁剪失败，请重试", Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Only request 100 is handled, and a result other than OK leaves this activity open so the
        // user can crop again.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                // 如果是上传确认成功，将结果传递给上一个界面
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // The isRecycled check keeps recycle from running twice on the same bitmap;
            // super.onDestroy runs on both the normal path and the exception path.
            if (originalBitmap != null && !originalBitmap.isRecycled()) {
                originalBitmap.recycle();
                originalBitmap = null;
            }
            super.onDestroy();
        } catch (Exception e) {
            Log.e(TAG, "onDestroy失败: " + e.getMessage());
            super.onDestroy();
        }
    }
}

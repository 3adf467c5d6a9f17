package cn.drasatra.uniplugin;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.View;
import android.widget.LinearLayout;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class CameraActivity extends AppCompatActivity {
    public static int REQUEST_CODE = 1000;

    private AutoFitTextureView cameraPreview;
    private View levelIndicator;


    private CameraDevice cameraDevice;

    private CameraCharacteristics characteristics;
    private CaptureRequest.Builder previewRequestBuilder;
    private CameraCaptureSession captureSession;

    private float currentRotation = 0f;

    /**
     * Sets the aspect ratio for size selection until it is replaced.
     */
    private Point previewViewSize = new Point(1080, 1920);

    private FocusDebugView focusDebug;

    private MeteringRectangle[] meteringRectangles;


    private boolean isAutoFocusing = false;


    private Handler autoFocusHandler;
    private Runnable autoFocusRunnable;

    private MeteringRectangle lastFocusArea;


    // 传感器相关变量
    private float[] lastAcceleration = new float[3];
    private float[] currentAcceleration = new float[3];
    private boolean isFirstAcceleration = true;

    private int currentExposure = 0;
    private Range<Integer> exposureRange = new Range<>(-12, 12);

    private LinearLayout brightnessButton;
    private View brightnessControlPanel;

    private LinearLayout referenceButton;
    private LinearLayout toneButton;
    private LinearLayout rightBar;

    private View toneControlPanel;
    // 控制变量
    private boolean isRightBarVisible = false;

    private String materialId;

    /**
     * Values checked in this file are "AF_S", "AF_C" and "MF".
     */
    private String mFocusMode = "AF_S";

    private String  storeVideoPath = "";
    private String storeImagePath = "";
    private String storeCoverPath = "";
    private String optionsStr;

    private boolean isAEAFLocked = false; // 记录是否处于AE/AF锁定状态
    private void updateLevelIndicator(boolean isLevel) {
        // Rotation and level state are applied only while the indicator is shown, so hidden
        // updates are dropped.
        if (levelIndicator.getVisibility() == View.VISIBLE) {
            levelIndicator.setRotation(currentRotation);
            ((LevelIndicatorView) levelIndicator).setIsLevel(isLevel);
        }
    }

    private Size getBestSupportedSize(List<Size> sizes) {
        Size defaultSize = sizes.get(0);
        Size[] sizeArray = sizes.toArray(new Size[0]);
        // 先按宽度、再按高度从大到小排序
        Arrays.sort(sizeArray, new Comparator<Size>() {
            @Override
            public int compare(Size lhs, Size rhs) {
                if (lhs.getWidth() > rhs.getWidth()) {
                    return -1;
                } else if (lhs.getWidth() == rhs.getWidth()) {
                    return lhs.getHeight() > rhs.getHeight() ? -1 : 1;
                } else { // 左边 小于 右边 要输出 1
                    return 1;
                }
            }
        });
        List<Size> sortedSizes = new ArrayList<>(Arrays.asList(sizeArray));
        if (sortedSizes.size()==0)
        {
            return defaultSize;
        }
        Size bestSize = sortedSizes.get(0); // 默认为最大尺寸
        float previewRatio;
        if (previewViewSize!= null) {
            previewRatio = (float) previewViewSize.x / previewViewSize.y;
        } else {
            previewRatio = (float) bestSize.getWidth() / bestSize.getHeight();
        }
        // Normalises the ratio to at most 1, so portrait and landscape views compare the same way.
        if (previewRatio > 1) {
            previewRatio = 1 / previewRatio;
        }
        // Sizes are landscape, so height/width is compared with the preview's short/long ratio. A
        // 1080x1920 view gives 0.5625, and 1920x1080 matches it exactly. The strict < keeps the
        // largest of several sizes with equal ratios, because the list is sorted largest first.
        for (Size size : sortedSizes) {
            float sizeRatio = (float) size.getHeight() / size.getWidth();
            // 寻找最接近预览尺寸比例的分辨率
            if (Math.abs(sizeRatio - previewRatio) < Math.abs((float) bestSize.getHeight() / bestSize.getWidth() - previewRatio)) {
                bestSize = size;
            }
        }
        return  bestSize;
    }


    private void setFocusArea(int x, int y) {
        // 对焦模式检查
        if ("MF".equals(mFocusMode)) {
            Log.e("AutoFocus", "动焦模式,忽略触摸对焦");
            return;
        }

        Log.e("AutoFocus", "触发对焦，touchX=" + x + ", touchY=" + y);

        try {
            // 获取传感器尺寸和预览尺寸
            Rect sensorArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            int previewWidth = cameraPreview.getWidth();
            int previewHeight = cameraPreview.getHeight();

            // 获取相机方向
            Integer sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

            // 计算焦点坐标
            int focusX, focusY;
            // With a 90° sensor the preview's vertical axis is the sensor's horizontal one. For
            // example, on a 1080x1920 view with a 4000x3000 array, a touch at (270, 960) gives
            // focusX = 960*4000/1920 = 2000 and focusY = (1080-270)*3000/1080 = 2250. Any other
            // orientation value uses the direct scaling.
            if (sensorOrientation == 90) {
                // 如果是 90 度方向，需要交换宽高并调整坐标
                focusX = (y * sensorArraySize.width()) / previewHeight;
                focusY = ((previewWidth - x) * sensorArraySize.height()) / previewWidth;
            } else {
                // 常规计算
                focusX = (x * sensorArraySize.width()) / previewWidth;
                focusY = (y * sensorArraySize.height()) / previewHeight;
            }

            // 创建对焦区域矩形
            int halfFocusArea = Math.min(sensorArraySize.width(), sensorArraySize.height()) / 10;
            Rect focusRect = new Rect(
                    clamp(focusX - halfFocusArea / 2, 0, sensorArraySize.width()),
                    clamp(focusY - halfFocusArea / 2, 0, sensorArraySize.height()),
                    clamp(focusX + halfFocusArea / 2, 0, sensorArraySize.width()),
                    clamp(focusY + halfFocusArea / 2, 0, sensorArraySize.height())
            );

            // 1000 is the highest weight a metering rectangle accepts.
            lastFocusArea = new MeteringRectangle(focusRect, 1000);
            Log.e("AutoFocus", "设置对焦区域：" + focusRect.toString());

            // 触发自动对焦
            stopAutoFocus();
            performAutoFocus(lastFocusArea);

            // 更新 UI
            int displayX = x, displayY = y;
            // Maps the sensor point back to view coordinates. Integer division can move the marker
            // a pixel from the touch.
            if (sensorOrientation == 90) {
                displayX = previewWidth - ((focusY * previewWidth) / sensorArraySize.height());
                displayY = (focusX * previewHeight) / sensorArraySize.width();
            }
            focusDebug.showFocusArea(displayX, displayY, focusRect);

        } catch (Exception e) {
            Log.e("AutoFocus", "设置对焦区域失败", e);
        }

        // 保持测光区域与对焦区域一致
        setMeteringArea(x, y);
    }

    private int clamp(int value, int min, int max) {
        // When max is below min the result is min.
        return Math.max(min, Math.min(value, max));
    }


    //获取对焦区域
    private Rect getFocusRect(int x, int y,int previewWidth,int previewHeight) {
        int screenWidth = getScreenWidth();
        int screenHeight = getScreenHeight();
        // The preview buffer is landscape against a portrait screen, so x scales by the preview
        // height and y by the preview width.
        float focusX = ((float)previewHeight / (float)screenWidth) * x;
        float focusY = ((float)previewWidth / (float)screenHeight) *  y;
        Log.i("FocusDebug","focusX=" + focusX + ",focusY=" + focusY);
        Rect cameraRect = previewRequestBuilder.get(CaptureRequest.SCALER_CROP_REGION);
        //获取图片矩形尺寸区域
        Log.i("FocusDebug","camera pic area size=" + cameraRect.toString());

        cameraRect.width();
        // Half the crop region's height beyond the preview height. It offsets the touch into the
        // cropped sensor frame.
        int cutDx = (cameraRect.height() - previewHeight) / 2;
        Log.i("FocusDebug","cutDx=" + cutDx);

        int halfTouchWidth = dip2px(this,10);
        int halfTouchHeight = dip2px(this,10);

        // The axes are swapped: focusY becomes left and focusX plus the offset becomes top, with a
        // 10 dp extent on each.
        Rect touchRect = new Rect((int)(focusY),(int)(focusX) + cutDx,(int)(focusY+halfTouchHeight),(int)(focusX + cutDx + halfTouchWidth));

        return  touchRect;
    }

    private int dip2px(Context context, float dipValue) {
        float m = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel. At density 2.75, 10 dp gives 10*2.75 + 0.5 = 28.
        return (int) (dipValue * m + 0.5f);
    }

    private int getScreenWidth() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        return screenWidth;
    }


    private int getScreenHeight() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenHeight = dm.heightPixels;
        return screenHeight;
    }


    private void toggleReference() {
        isRightBarVisible = !isRightBarVisible;
        // INVISIBLE keeps the bar's layout space, whereas the panels below use GONE.
        rightBar.setVisibility(isRightBarVisible ? View.VISIBLE : View.INVISIBLE);
        referenceButton.setSelected(isRightBarVisible);
    }

    private void toggleTone() {
        boolean isCurrentlyVisible = toneControlPanel.getVisibility() == View.VISIBLE;
        toneControlPanel.setVisibility(isCurrentlyVisible ? View.GONE : View.VISIBLE);
        toneButton.setSelected(!isCurrentlyVisible);
    }

    private void toggleBrightness() {
        boolean isCurrentlyVisible = brightnessControlPanel.getVisibility() == View.VISIBLE;
        brightnessControlPanel.setVisibility(isCurrentlyVisible ? View.GONE : View.VISIBLE);
        brightnessButton.setSelected(!isCurrentlyVisible);
        Log.d("Exposure", "切换曝光控制面板可见性: " + !isCurrentlyVisible);
    }

    private void setExposureCompensation(int value) {
        try {
            // The value is clamped to the supported range; -12..12 is the default until
            // exposureRange is replaced.
            int exposure = Math.max(exposureRange.getLower(),
                    Math.min(exposureRange.getUpper(), value));

            if (previewRequestBuilder != null) {
                previewRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposure);
                currentExposure = exposure;


                // Rebuilding the repeating request is what applies the new compensation to the
                // preview.
                if (captureSession != null) {
                    captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, null);
                }

                Log.d("CameraActivity", "设置曝光补偿: " + exposure);
            }
        } catch (Exception e) {
            Log.e("CameraActivity", "设置曝光补偿失败: " + e.getMessage());
        }
    }



    private void takePicture() {
        try {
            if (cameraDevice == null || cameraPreview == null) {
                showToast("相机未准备好");
                return;
            }

            AutoFitTextureView cameraPreview = CameraActivity.this.cameraPreview;
            // The photo is the TextureView's current frame at the view's pixel size, not a sensor
            // still capture.
            Bitmap bitmap = cameraPreview.getBitmap();

            if (bitmap == null) {
                Log.e("Camera", "获取预览帧失败");
                return;
            }

            // 创建保存文件
            File file = new File(
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES),
                    "picture_" + System.currentTimeMillis() + ".jpg");

            // 保存位图到文件
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                // Recycled right after compressing; the bitmap cannot be used past this point.
                bitmap.recycle();

                // 拍照成功后启动预览界面
                Intent intent = new Intent(CameraActivity.this, MaterialPreviewActivity.class);
                intent.putExtra("filePath", file.getAbsolutePath());
                intent.putExtra("mode", "image");
                intent.putExtra("id", materialId);
                intent.putExtra("option", optionsStr);
                // The preview screen's answer returns through onActivityResult with REQUEST_CODE.
                startActivityForResult(intent, REQUEST_CODE); // 使用 startActivityForResult
            } catch (IOException e) {
                Log.e("Camera", "保存图片失败: " + e.getMessage());
                e.printStackTrace();
            }
        } catch (Exception e) {
            Log.e("Camera", "拍照失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE) {
            // RESULT_OK closes the camera and returns every path gathered so far, plus the new
            // one, joined by commas.
            if (resultCode == RESULT_OK) {
                Intent backIntent = new Intent();
                if (data.hasExtra("respond")) {
                    backIntent.putExtra("respond", data.getStringExtra("respond"));
                } else {
                    backIntent.putExtra("respond", "ok");
                }
                backIntent.putExtra("id", materialId);
                // 累加临时文件路径
                String newCover = data.getStringExtra("temporary_cover");
                backIntent.putExtra("temporary_cover", storeCoverPath.isEmpty() ? newCover : storeCoverPath + "," + newCover);
                String newVideo = data.getStringExtra("temporary_video");
                backIntent.putExtra("temporary_video", storeVideoPath.isEmpty() ? newVideo : storeVideoPath + "," + newVideo);
                String newImage = data.getStringExtra("temporary_image");
                backIntent.putExtra("temporary_image", storeImagePath.isEmpty() ? newImage : storeImagePath + "," + newImage);
                // 传递 tailor 字段
                boolean tailor = data.getBooleanExtra("tailor", false);
                backIntent.putExtra("tailor", tailor);
                setResult(RESULT_OK, backIntent);
                finish();
            } else if (resultCode == RESULT_CANCELED) {
            } else if (resultCode == 1) {
                String newImage = data.getStringExtra("temporary_image");
                if (newImage != null && !newImage.isEmpty()) {
                    storeImagePath = storeImagePath.isEmpty() ? newImage : storeImagePath + "," + newImage;
                }
                String newVideo = data.getStringExtra("temporary_video");
                if (newVideo != null && !newVideo.isEmpty()) {
                    storeVideoPath = storeVideoPath.isEmpty() ? newVideo : storeVideoPath + "," + newVideo;
                }
                String newCover = data.getStringExtra("temporary_cover");
                if (newCover != null && !newCover.isEmpty()) {
                    storeCoverPath = storeCoverPath.isEmpty() ? newCover : storeCoverPath + "," + newCover;
                }
            }
        }
        // Request 100 returns from the permission flow; the camera starts only if every permission
        // is now granted.
        if (requestCode == 100) {
            if (checkPermissions()) {
                initCameraActivity();
            } else {
                showToast("未获得必要权限，无法使用该功能");
                finish();
            }
        }
    }



    // 执行对焦操作
    private void performAutoFocus(MeteringRectangle focusArea) {
        if ("MF".equals(mFocusMode)) {
            Log.e("AutoFocus", "手动对焦模式,忽略自动对焦");
            return;
        }

        Log.e("AutoFocus", "开始执行对焦操作");
        try {
            // 1. 确保会话存在
            if (captureSession == null) {
                Log.e("AutoFocus", "captureSession 为空");
                return;
            }

            // 2. 停止重复预览请求
            captureSession.stopRepeating();

            // 3. 设置对焦模式
            previewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);

            // 4. 设置对焦区域
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{focusArea});
            // Exposure regions set by setMeteringArea take priority; without them, exposure meters
            // on the same rectangle as focus.
            if (CameraActivity.this.meteringRectangles != null) {
                previewRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, CameraActivity.this.meteringRectangles);
            } else {
                previewRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{focusArea});
            }

            // 5. 触发对焦
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);


            // A one-shot capture carries the START triggers, so focus and precapture metering
            // start once rather than on every repeating frame; the repeating preview was stopped
            // above for this.
            captureSession.capture(previewRequestBuilder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
                    super.onCaptureStarted(session, request, timestamp, frameNumber);
                    Log.e("AutoFocus", "对焦请求开始");
                }

                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    super.onCaptureCompleted(session, request, result);
                    Log.e("AutoFocus", "对焦完成，准备启动定时任务");

                    try {
                        // 重置对焦触发
                        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                        previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);

                        // 确保会话存在
                        if (captureSession == null) return;

                        // 重新开始预览
                        captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, null);

                        // 标记对焦完成
                        isAutoFocusing = false;

                        // 检查是否需要启动定时对焦
                        if (mFocusMode.equals("AF_C") && !isAEAFLocked) {
                            startAutoFocus();
                        }

                    } catch (Exception e) {
                        Log.e("AutoFocus", "对焦完成后处理失败", e);
                    }
                }

                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                    super.onCaptureFailed(session, request, failure);
                    Log.e("AutoFocus", "对焦失败：" + failure.getReason());
                }
            }, null);

        } catch (CameraAccessException | IllegalStateException e) {
            Log.e("AutoFocus", "执行对焦操作失败", e);
        }
    }

    // 开始定时对焦
    private void startAutoFocus() {
        Log.e("AutoFocus", "准备开始定时对焦任务");

        // 确保不重复创建 Handler
        if (autoFocusHandler == null) {
            // A Handler created this way posts to the calling thread's looper.
            autoFocusHandler = new Handler();
            Log.e("AutoFocus", "创建新的 Handler");
        }

        // 确保 Runnable 未被重复执行
        if (autoFocusRunnable != null) {
            Log.e("AutoFocus", "移除之前的定时任务");
            autoFocusHandler.removeCallbacks(autoFocusRunnable);
        }

        autoFocusRunnable = new Runnable() {
            @Override
            public void run() {
                Log.e("AutoFocus", "定时任务执行检查 - isAutoFocusing=" + isAutoFocusing +
                        ", lastFocusArea=" + (lastFocusArea != null));

                // 检查必要条件
                if (lastFocusArea != null && !isAutoFocusing) {
                    boolean hasMoved = hasCameraMoved();
                    Log.e("AutoFocus", "检测到相机移动：" + hasMoved);

                    if (hasMoved) {
                        isAutoFocusing = true;
                        performAutoFocus(lastFocusArea);
                    }
                }

                // 重新安排定时任务
                Log.e("AutoFocus", "安排下一次定时任务");
                // The task reposts itself only while continuous focus is on and AE/AF is unlocked;
                // otherwise the 800 ms chain ends here.
                if (mFocusMode.equals("AF_C") && !isAEAFLocked) {
                    autoFocusHandler.postDelayed(this, 800);
                }
            }
        };

        // 延迟启动第一次任务
        Log.e("AutoFocus", "首次启动定时任务");
        autoFocusHandler.postDelayed(autoFocusRunnable, 800);
    }

    // 停止定时对焦
    private void stopAutoFocus() {
        Log.e("AutoFocus", "停止定时对焦任务");
        isAutoFocusing = false;
        if (autoFocusHandler != null && autoFocusRunnable != null) {
            autoFocusHandler.removeCallbacks(autoFocusRunnable);

        }
    }

    private boolean hasCameraMoved() {
        // The first check always reports movement, so the first tick focuses on lastFocusArea.
        if (isFirstAcceleration) {
            Log.e("AutoFocus", "首次检测移动，返回 true");
            return true;
        }

        float deltaX = Math.abs(lastAcceleration[0] - currentAcceleration[0]);
        float deltaY = Math.abs(lastAcceleration[1] - currentAcceleration[1]);
        float deltaZ = Math.abs(lastAcceleration[2] - currentAcceleration[2]);

        // Any axis changing by more than 0.05 counts. For example, going from (0, 9.80, 0.10) to
        // (0.03, 9.86, 0.10) gives deltaY = 0.06, which counts as moved.
        boolean moved = deltaX > 0.05f || deltaY > 0.05f || deltaZ > 0.05f;
        Log.e("AutoFocus", String.format("移动检测 - deltaX=%.3f, deltaY=%.3f, deltaZ=%.3f, moved=%b",
                deltaX, deltaY, deltaZ, moved));

        return moved;
    }

}

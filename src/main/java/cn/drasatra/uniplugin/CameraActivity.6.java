package cn.drasatra.uniplugin;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.RggbChannelVector;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import cn.drasatra.uniplugin.camera.CameraHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class CameraActivity extends AppCompatActivity {
    private AutoFitTextureView cameraPreview;

    private CameraDevice cameraDevice;
    private CaptureRequest.Builder previewRequestBuilder;
    private CameraCaptureSession captureSession;
    private CameraCharacteristics characteristics;
    private boolean isModeHaveStabilization;
    private boolean isModeSupported;
    private Size previewSize;
    private ImageView gifControlImg, textControlImg;
    private GifDrawable gifDrawable;
    private GifImageView gifImageView;
    private String gifUrl;
    private ImageButton expandButton; // 展开按钮
    private TextView controlledText;

    private SensorManager sensorManager;
    private Sensor accelerometer;
    private boolean isRecording = false;
    private boolean hasWide = true;

    private final Object mCameraLock = new Object();
    private boolean mCameraOpened = false;
    private boolean isGifVisible = true; // 默认可见
    private boolean isTextVisible = true; // 默认可见
    private int iconResourceId,iconResourceId1;
    private boolean isExpanded = false; // 展开状态
    /**
     * Default target size used when choosing a preview size; it is portrait, height greater than
     * width.
     */
    private Point previewViewSize = new Point(1080, 1920);

    /**
     * 5200 acts as the "not set" value: createCameraPreviewSession applies manual gains only when
     * the temperature differs from it.
     */
    private int currentTemperature = 5200; // 默认5200K
    private int currentExposure = 0; // 默认曝光补偿0
    // 默认单次自动对焦
    private String mFocusMode = "AF_S";
    private float mFocusValue = 0;
    // 默认自动白平衡
    private String mWhiteBalanceMode = "AUTO";
    private float mWhiteBalanceValue = 0;
    // 默认标准焦距
    private String mFocalLength = "X1";

    /**
     * Kept so the focus area is reapplied whenever the session is recreated.
     */
    private MeteringRectangle lastFocusArea;
    private FocusIndicatorView focusIndicator;
    private FocusDebugView focusDebug;

    private String storeVideoPath = ""; // 视频存储目录路径

    // 触摸测光区域
    private MeteringRectangle[] meteringRectangles;

    private boolean isAEAFLocked = false; // AE/AF锁定状态

    private Handler longPressHandler = new Handler();

    private Runnable longPressRunnable;

    private void createCameraPreviewSession() {
        try {
            SurfaceTexture texture = cameraPreview.getSurfaceTexture();
            if (texture == null) return;

            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            Size[] previewSizes = map.getOutputSizes(SurfaceTexture.class);
            if (previewSizes == null) return;

            // 使用CameraHelper选择更合适的预览尺寸
            previewSize = CameraHelper.getBestSupportedSize(previewSizes, previewViewSize.x, previewViewSize.y);
            Log.e("Camera", String.format("选择预览尺寸: %dx%d", previewSize.getWidth(), previewSize.getHeight()));

            // 调整预览视图的尺寸
            cameraPreview.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());

            // The buffer size has to be set before the Surface is created from the texture, or the
            // preview uses the texture's default size.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface previewSurface = new Surface(texture);

            // The device is null once onPause has closed it, so no request is built for a closed
            // camera.
            if (cameraDevice == null) return;

            // The record template is used for the preview so the same request suits video capture.
            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            previewRequestBuilder.addTarget(previewSurface);

            // 设置自动对焦模式
            int focusMode = -1;
            switch (mFocusMode) {
                case "AF_S":
                    focusMode = CaptureRequest.CONTROL_AF_MODE_AUTO;
                    break;
                case "AF_C":
                    focusMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
                    break;
                case "MF":
                    focusMode = CaptureRequest.CONTROL_AF_MODE_OFF;
                    break;
            }

            switch (focusMode) {
                case CaptureRequest.CONTROL_AF_MODE_OFF:
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                    // The minimum focus distance is in diopters, so mFocusValue 0 focuses at
                    // infinity and 1 at the nearest point. For example, 10 diopters at 0.5 gives 5
                    // diopters, which is 0.2 m.
                    float minFocusDistance = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
                    float focusDistance = minFocusDistance * mFocusValue;
                    previewRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, focusDistance);
                    if (focusIndicator != null) {
                        focusIndicator.setVisibility(View.GONE);
                    }
                    // 隐藏调试视图
                    if (focusDebug != null) {
                        focusDebug.setVisibility(View.GONE);
                    }
                    Log.e("Camera", String.format("设置手动对焦距离: %.2f (最小: %.2f)", focusDistance, minFocusDistance));
                    break;

                case CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE:
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                    if (focusIndicator != null) {
                        focusIndicator.setVisibility(View.VISIBLE);
                    }
                    break;

                case CaptureRequest.CONTROL_AF_MODE_AUTO:
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                            CaptureRequest.CONTROL_AF_MODE_AUTO);
                    if (focusIndicator != null) {
                        focusIndicator.setVisibility(View.VISIBLE);
                    }
                    break;
            }
            // 设置白平衡
            int whiteBalanceMode = -1;
            switch (mWhiteBalanceMode) {
                case "AUTO":
                    whiteBalanceMode = CameraMetadata.CONTROL_AWB_MODE_AUTO;
                    break;
                case "DAYLIGHT":
                    whiteBalanceMode = CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT;
                    break;
                case "INCANDESCENT":
                    whiteBalanceMode = CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT;
                    break;
                case "FLUORESCENT":
                    whiteBalanceMode = CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT;
                    break;
                case "CLOUDY":
                    whiteBalanceMode = CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT;
                    break;
                case "SHADE":
                    whiteBalanceMode = CameraMetadata.CONTROL_AWB_MODE_SHADE;
                    break;
                case "MANUAL":
                    whiteBalanceMode = CameraMetadata.CONTROL_AWB_MODE_OFF;
                    break;
            }

            switch (whiteBalanceMode) {
                case CameraMetadata.CONTROL_AWB_MODE_OFF:
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_OFF);
                    // Maps kelvin to the step count computeTemperature expects. For example, 5000K
                    // gives (5000-2000)/60 = 50, so red = 0.635 + 1.04 ≈ 1.68 and blue = 3.74 -
                    // 1.44 ≈ 2.30.
                    int factor = (int) ((this.mWhiteBalanceValue - 2000) / 60f);
                    RggbChannelVector mRggbChannelVector = computeTemperature(factor);
                    previewRequestBuilder.set(CaptureRequest.COLOR_CORRECTION_GAINS, mRggbChannelVector);
                    previewRequestBuilder.set(CaptureRequest.COLOR_CORRECTION_MODE,
                            CaptureRequest.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX);
                    break;
                case CameraMetadata.CONTROL_AWB_MODE_AUTO:
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
                    break;
                case CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT:
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE,
                            CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT);
                    break;
                case CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT:
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE,
                            CaptureRequest.CONTROL_AWB_MODE_INCANDESCENT);
                    break;
                case CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT:
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE,
                            CaptureRequest.CONTROL_AWB_MODE_FLUORESCENT);
                    break;

                case CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT:
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE,
                            CaptureRequest.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT);
                    break;
                case CameraMetadata.CONTROL_AWB_MODE_SHADE:
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE,
                            CaptureRequest.CONTROL_AWB_MODE_SHADE);
                    break;
            }

            // 应用保存的相机状态
            if (currentExposure != 0) {
                previewRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, currentExposure);
            }
            if (currentTemperature != 5200) { // 如果不是默认的5200K
                // Integer division here, so 6500K gives 4500/60 = 75 (red ≈ 2.20, blue ≈ 1.58).
                // This block runs after the white balance switch, so any temperature other than
                // 5200 forces AWB off and replaces whatever mWhiteBalanceMode chose.
                int factor = (this.currentTemperature - 2000) / 60;
                RggbChannelVector mRggbChannelVector = computeTemperature(factor);
                previewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE,
                        CaptureRequest.CONTROL_AWB_MODE_OFF);
                previewRequestBuilder.set(CaptureRequest.COLOR_CORRECTION_GAINS, mRggbChannelVector);
                previewRequestBuilder.set(CaptureRequest.COLOR_CORRECTION_MODE,
                        CaptureRequest.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX);
            }

            // 确保对焦区域和测光区域在会话重新创建时也能正确应用
            if (lastFocusArea != null) {
                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS,
                        new MeteringRectangle[] { lastFocusArea });
            }

            // 应用AE/AF锁定状态
            if (!isAEAFLocked) {
                previewRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);
            }
            if (meteringRectangles != null) {
                previewRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, meteringRectangles);
            }

            // Both helpers write into previewRequestBuilder, so they must run before the request
            // is built in onConfigured.
            setupCameraFocalLength(previewRequestBuilder);
            stable();

            cameraDevice.createCaptureSession(Arrays.asList(previewSurface),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession session) {
                            // onPause may close the device while the session is still being
                            // configured, and this check catches that.
                            if (cameraDevice == null) return;

                            captureSession = session;
                            try {
                                captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, null);

                                // 设置初始FocusIndicator位置为预览区域中心
                                int centerX = cameraPreview.getWidth() / 2;
                                int centerY = cameraPreview.getHeight() / 2;
                                setFocusArea(centerX, centerY);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                            Log.e("CameraActivity", "Failed to configure camera preview session");
                        }
                    }, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stable(){
        // 检查防抖模式是否可用，可用时开启光学防抖
            isStable(characteristics);
            // Optical stabilisation is requested only when both flags are true. Otherwise the
            // template's setting stays.
            if(isModeHaveStabilization && isModeSupported){
                previewRequestBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_ON);
            }
    }

    private void setupCameraFocalLength(CaptureRequest.Builder builder) {
        try {
            // 获取可用焦距列表
            float[] focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            Log.e("CameraActivity", "Available Focal Lengths: " + Arrays.toString(focalLengths));
            // 获取最大数字变焦倍数
            float maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);

            if (focalLengths != null && focalLengths.length > 0) {
                // 确保焦距按升序排列
                Arrays.sort(focalLengths);

                float targetFocalLength = focalLengths[0]; // 默认使用最小物理焦距
                float digitalZoom = 1.0f;

                switch (mFocalLength) {
                    case "WIDE_ANGLE":
                        // 广角模式：选择最小焦距
                        float minFocal = 1000.0f;
                        for (float focal : focalLengths) {
                            if (focal < minFocal) {
                                targetFocalLength = focal;
                                minFocal = focal;
                            }
                        }
                        break;

                    case "X1":
                        // 1倍焦距模式：选择最接近26mm的焦距
                        targetFocalLength = findClosestFocalLength(focalLengths, 26.0f);
                        break;

                    case "X2":
                        // 2倍焦距模式：选择52mm等效焦距或使用数字变焦
                        targetFocalLength = findClosestFocalLength(focalLengths, 52.0f);
                        // A lens at least 1.8 times the shortest counts as a real 2x lens. With
                        // {4.2, 8.4} the ratio is 2, so 8.4 is used. With only {4.2} the ratio is
                        // 1, so 2x digital zoom is used instead.
                        if (targetFocalLength / focalLengths[0] < 1.8f) {
                            // 如果找不到合适的长焦镜头，使用数字变焦
                            digitalZoom = 2.0f;
                            targetFocalLength = focalLengths[0];
                        }
                        break;

                    case "X3":
                        // 3倍焦距模式：选择78mm等效焦距或使用数字变焦
                        targetFocalLength = findClosestFocalLength(focalLengths, 78.0f);
                        // Same rule for 3x, with a 2.8 threshold.
                        if (targetFocalLength / focalLengths[0] < 2.8f) {
                            // 如果找不到合适的长焦镜头，使用数字变焦
                            digitalZoom = 3.0f;
                            targetFocalLength = focalLengths[0];
                        }
                        break;
                }

                // 设置物理焦距
                builder.set(CaptureRequest.LENS_FOCAL_LENGTH, targetFocalLength);
                Log.e("CameraActivity", "Selected Focal Length: " + targetFocalLength);

                // 确保数字变焦不超过最大值
                digitalZoom = Math.max(1.0f, Math.min(digitalZoom, maxZoom));

                // 设置数字变焦
                if (digitalZoom > 1.0f) {
                    Rect activeRect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                    if (activeRect != null) {
                        int centerX = activeRect.width() / 2;
                        int centerY = activeRect.height() / 2;
                        // Half-size of the crop. For a 4000x3000 array at 2x: cropW = 1000 and
                        // cropH = 750, giving Rect(1000, 750, 3000, 2250), the central half in
                        // each dimension.
                        int cropW = (int) (activeRect.width() / (2 * digitalZoom));
                        int cropH = (int) (activeRect.height() / (2 * digitalZoom));

                        Rect zoomRect = new Rect(
                                centerX - cropW,
                                centerY - cropH,
                                centerX + cropW,
                                centerY + cropH);

                        builder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
                    }
                }


                // CONTROL_ZOOM_RATIO exists only from API 30. X2 and X3 leave it unset and rely on
                // the crop region.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Range<Float> range = characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
                    Log.e("CameraActivity", "Available Optical Stabilization: " + range);  
                    if (range != null) {
                        // 0.6 is requested only when hasWide is true and the device reports a zoom
                        // ratio range.
                        if ("WIDE_ANGLE".equals(mFocalLength) && hasWide) {
                            // 广角模式：缩放比例设为0.6
                            builder.set(CaptureRequest.CONTROL_ZOOM_RATIO, 0.6f);  
                        } else if ("X1".equals(mFocalLength)) {
                            // 标准模式：确保缩放比例为1.0
                            builder.set(CaptureRequest.CONTROL_ZOOM_RATIO, 1.0f);
                        }
                    }
                }

                Log.e("Camera", String.format("镜头设置 - 模式:%s, 物理焦距:%.1fmm, 数码变焦:%.1fx",
                        mFocalLength, targetFocalLength, digitalZoom));
            } else {
                Log.e("Camera", "设备不支持可变焦距");
            }
        } catch (Exception e) {
            Log.e("Camera", "设置焦距失败: " + e.getMessage());
        }
    }

    // 辅助方法：找到最接近目标焦距的可用焦距
    private float findClosestFocalLength(float[] availableFocalLengths, float targetFocalLength) {
        // Requires a non-empty array; the caller guards this. On equal distance the earlier,
        // shorter length wins because the comparison is strict.
        float closest = availableFocalLengths[0];
        float minDiff = Math.abs(closest - targetFocalLength);

        for (float focal : availableFocalLengths) {
            float diff = Math.abs(focal - targetFocalLength);
            if (diff < minDiff) {
                minDiff = diff;
                closest = focal;
            }
        }
        return closest;
    }

    // 调整白平衡
    private void setWhiteBalance(float kelvin) {
        try {
            // CONTROL_AWB_MODE_OFF is the mode that allows manual gains, so manual white balance
            // is used only if the camera lists it.
            int minAWBMode = CaptureRequest.CONTROL_AWB_MODE_OFF;
            boolean manualSupported = false;
            // 检查相机是否支持手动白平衡
            int[] availableAWBModes = characteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
            if (availableAWBModes != null) {
                for (int availableMode : availableAWBModes) {
                    if (availableMode == minAWBMode) {
                        manualSupported = true;
                        break;
                    }
                } 
            }
            
            if (manualSupported) {

                previewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, minAWBMode);
                
                // Same kelvin-to-factor mapping as in createCameraPreviewSession. For example,
                // 3200K gives factor 20.
                int factor = (int) ((kelvin - 2000) / 60f);
                RggbChannelVector mRggbChannelVector = computeTemperature(factor);
                previewRequestBuilder.set(CaptureRequest.COLOR_CORRECTION_GAINS, mRggbChannelVector);
                previewRequestBuilder.set(CaptureRequest.COLOR_CORRECTION_MODE,
                        CaptureRequest.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX);

                Log.e("WhiteBalance", 
                    String.format("设置色温: %.0fK, factor: %d, RGGB: (%.2f, %.2f, %.2f, %.2f)", 
                        kelvin, factor,
                        mRggbChannelVector.getRed(),
                        mRggbChannelVector.getGreenEven(),
                        mRggbChannelVector.getGreenOdd(),
                        mRggbChannelVector.getBlue()));

                // updatePreview also resets AF to continuous picture, whatever mFocusMode holds.
                updatePreview();
            } else {
                Log.e("WhiteBalance", "相机不支持手动白平衡");
            }
        } catch (Exception e) {
            Log.e("WhiteBalance", "设置白平衡失败: " + e.getMessage());
        }
        
    }

    // 计算色温
    private static RggbChannelVector computeTemperature(int factor) {
        // Gains for manual white balance, with both green channels fixed at 1. Red rises and blue
        // falls as factor grows. Blue reaches zero near factor 130 (about 9800K) and red near
        // factor -30 (about 170K), so only temperatures between those keep both gains positive.
        return new RggbChannelVector(
                .635f + (.0208333f * factor),
                1,
                1,
                3.7420394f + (-0.0287829f * factor));
    }

    // 选择宽高比最接近目标尺寸的预览尺寸
    private Size getOptimalPreviewSize(Size[] sizes, int width, int height) {
        // Only the aspect ratio is compared, not the size. Among equal ratios the first wins, and
        // an empty array returns null.
        double targetRatio = (double) width / height;
        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        for (Size size : sizes) {
            double ratio = (double) size.getWidth() / size.getHeight();
            if (Math.abs(ratio - targetRatio) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(ratio - targetRatio);
            }
        }

        return optimalSize;
    }

    // 更新预览
    private void updatePreview() {
        if (cameraDevice == null || captureSession == null) {
            return;
        }

        try {
            // 重新应用当前的对焦模式
            int afMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE; // 使用连续对焦
            // Continuous picture AF is written on every update, replacing AF_S or MF set at
            // session creation.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, afMode);

            captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, null);
        } catch (CameraAccessException e) {
            Log.e("CameraActivity", "更预览失败", e);
        }
    }

    private void updateCameraSettings() {
        if (cameraDevice == null || captureSession == null) {
            return;
        }
        try {
            // 中断当前请求
            captureSession.stopRepeating();

            // 重新应用所有设置
            captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, null);
        } catch (CameraAccessException e) {
            Log.e("CameraActivity", "更新相机设置失败", e);
        }
    }

    @Override
    protected void onResume() {
        Log.e("CameraActivity","onResume: 恢复相机活动");
        super.onResume();
        if (cameraPreview != null && cameraPreview.isAvailable()) {
            // 如果 TextureView 已经准备好，尝试打开相机
            new Handler().postDelayed(() -> openCamera(), 100);
        }
        if (accelerometer != null) {
            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
        if (gifDrawable != null) {
            // GIF playback resumes only while recording and visible, the same rule as
            // toggleGifVisibility.
            if (isRecording && isGifVisible) {
                gifDrawable.start();  // 录制中且可见才启动
            }
        }

        // Each resume starts without a stored video path.
        storeVideoPath = ""; // 重置视频路径
    }

    @Override
    protected void onPause() {
        // A pending long press must not fire after the camera is torn down.
        if(longPressHandler != null && longPressRunnable != null) {
            longPressHandler.removeCallbacks(longPressRunnable);
            longPressRunnable = null;
        }
        
        // 先解锁AE/AF
        if (isAEAFLocked) {
            isAEAFLocked = false;
            unlockAEAF();
        }
        
        // 停止自动对焦相关操作
        stopAutoFocus();
        
        super.onPause();
        
        // 关闭相机资源
        synchronized(mCameraLock) {
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
            mCameraOpened = false;
        }
        
        if (isRecording) {
            stopRecording();
        }
        releaseMediaRecorder();
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }
        if (gifDrawable != null) {
            gifDrawable.stop();
        }
    }

    private String copyGifToInternal() throws IOException {
        // 使用gifUrl的哈希值作为文件名，确保同一URL只下载一次
        String fileName = "gif_" + gifUrl.hashCode() + ".gif";
        File gifFile = new File(getFilesDir(), fileName);

        // 如果文件已存在，直接返回路径
        if (gifFile.exists()) {
            return gifFile.getAbsolutePath();
        }

        // 否则下载GIF
        InputStream in = new URL(gifUrl).openStream();
        FileOutputStream out = new FileOutputStream(gifFile);

        byte[] buffer = new byte[1024];
        int len;
        // read returns -1 at end of stream. Only len bytes of each chunk are written.
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        out.close();
        in.close();

        return gifFile.getAbsolutePath();
    }

    private void toggleGifVisibility() {
        isGifVisible = !isGifVisible;
        // INVISIBLE keeps the view's layout space, so nearby controls do not move.
        gifImageView.setVisibility(isGifVisible ? View.VISIBLE : View.INVISIBLE); // 使用INVISIBLE
        // iconResourceId marks the shown state and iconResourceId1 the hidden state; the text
        // toggle uses the same pair.
        gifControlImg.setImageResource(isGifVisible ? iconResourceId : iconResourceId1);

        if (gifDrawable == null) return;
        // Animation runs only when the GIF is both visible and recording; any other state stops
        // it.
        if (isGifVisible && isRecording) {
            gifDrawable.start();
        } else {
            gifDrawable.stop();
        }
    }

    private void toggleTextVisibility() {
        isTextVisible = !isTextVisible;
        controlledText.setVisibility(isTextVisible ? View.VISIBLE : View.INVISIBLE); // 使用INVISIBLE
        textControlImg.setImageResource(isTextVisible ? iconResourceId : iconResourceId1);

        // 同步控制展开按钮的可见性
        if (!isTextVisible) {
            // 当关闭视图时，隐藏展开按钮并恢复默认高度
            expandButton.setVisibility(View.INVISIBLE); // 使用INVISIBLE
            // Hiding the text also collapses it, so showing it again starts at the default height.
            if (isExpanded) {
                // 恢复默认高度
                isExpanded = false;
                // dp to px using system density. For example, density 3 gives 600 px.
                int defaultHeight = (int) (200 * Resources.getSystem().getDisplayMetrics().density); // 默认高度 200dp
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) controlledText.getLayoutParams();
                params.height = defaultHeight;
                controlledText.setLayoutParams(params);

                // 更新按钮图标为展开状态
                expandButton.setImageResource(R.drawable.ic_expand_more);
            }
        } else {
            // 当开启视图时，显示展开按钮
            expandButton.setVisibility(View.VISIBLE);
        }
    }

    private void toggleTextExpand() {
        isExpanded = !isExpanded;

        // 修改文本框高度
        float density = Resources.getSystem().getDisplayMetrics().density;
        // With density 2.75, expanded is 1100 px and collapsed is 550 px.
        float newHeight = isExpanded ? 400 * density : 200 * density; // 展开400dp，收缩200dp
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) controlledText.getLayoutParams();
        params.height = (int) newHeight;
        controlledText.setLayoutParams(params);

        // 更新按钮图标
        expandButton.setImageResource(isExpanded ? R.drawable.ic_collapse_one : R.drawable.ic_expand_more);
    }

}

package cn.drasatra.uniplugin;

import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoCapture;
import com.google.common.util.concurrent.ListenableFuture;
import com.tbruyelle.rxpermissions2.RxPermissions;
import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * 相机界面Activity - 处理视频录制功能
 */
public class CameraActivity extends AppCompatActivity {
    private static final String TAG = "CameraActivity";
    
    // Constants
    public static int REQUEST_CODE = 1000;
    /**
     * The request codes must differ so that onRequestPermissionsResult can tell the storage and
     * camera requests apart.
     */
    private static final int REQUEST_STORE_PERMISSION = 201;
    private static final int REQUEST_CAMERA_PERMISSION = 200;
    private static final int REQUEST_SETTINGS = 100;
    /**
     * The time is in milliseconds: 1500 ms is 1.5 s.
     */
    private static final long LONG_PRESS_DURATION = 1500; // 1.5秒
    
    // Camera components
    private CameraManager cameraManager;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private CameraCharacteristics characteristics;
    private AutoFitTextureView cameraPreview;
    private Surface previewSurface;
    private MediaRecorder mediaRecorder;

    private CaptureRequest.Builder previewRequestBuilder;
    private androidx.camera.core.Camera camera;
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    private VideoCapture<Recorder> videoCapture;
    private ImageView flipCameraButton;
    private Button captureButton;
    private FrameLayout backButton;
    
    // Camera state
    private boolean isBackCamera = true;
    private boolean isRecording = false;
    private boolean hasWide = true;
    private RxPermissions rxPermissions = null;
    private long recordStartTime;
    private File videoFile;
    private boolean isSettingsPanelVisible = true;  // 控制面板可见性
    private final Object mCameraLock = new Object();
    private boolean mCameraOpened = false;
    private String mode;
    private String optionsStr;
    private String url;
    private String extraId;
    private String teleprompter;
    
    // GIF组件
    private GifImageView gifImageView;
    private GifDrawable gifDrawable;
    private BitmapDrawable bitmapDrawable;
    private BitmapDrawable bitmapDrawable1;
    private boolean isGifVisible = true;
    private int iconResourceId;
    private int iconResourceId1;
    private ImageView gifControlImg;
    private TextView gifControlText;
    private String gifUrl;
    
    // Text组件
    private TextView controlledText;
    private boolean isTextVisible = true;
    private float currentTextSize = 18f;
    private ImageButton increaseTextSize;
    private ImageButton decreaseTextSize;
    private ImageView textControlImg;
    private TextView textControlText;
    /**
     * Starting from 18, four steps down reach the 10 minimum and six steps up reach the 30
     * maximum.
     */
    private static float TEXT_SIZE_STEP = 2f; // 字体大小调整步长
    private static final float MIN_TEXT_SIZE = 10f;
    private static final float MAX_TEXT_SIZE = 30f;
    private boolean isExpanded = false;
    private int minDuration;
    private int maxDuration;
    private static final int MAX_DURATION = 60000; // 最大录制时长60秒
    
    // Top bar components
    private ImageView returnButton;
    private TextView recordingTimeText;
    private ImageView fullscreenButton;
    private LinearLayout settingsButton;
    private ImageView settingsButtonIcon;
    private TextView settingsButtonText;
    
    // Settings panel components
    private View getSettingsPanel;
    private LinearLayout levelButton;
    private TextView levelButtonText;
    private LinearLayout continuousFocusButton;
    private LinearLayout gridButton;
    private TextView gridButtonText;
    private LinearLayout referenceButton;
    
    // Focus controls
    private LinearLayout increaseExposure;
    private LinearLayout decreaseExposure;
    private LinearLayout increaseWhiteBalance;
    private LinearLayout decreaseWhiteBalance;
    private SeekBar exposureSeekBar;
    private ImageView focusButton;

    // Grid overlay
    private View gridOverlay;
    private View gridLines;

    // Level indicator
    private View levelIndicator;
    private Paint levelPaint;
    private float currentRotation = 0f;
    private float smoothedRotation = 0f;  // 平滑后的旋转角度
    private static final float LEVEL_THRESHOLD = 0.5f; // 水平检测阈值
    private static final float MOVEMENT_THRESHOLD = 0.05f; // 移动阈值
    private static final float SMOOTHING_FACTOR = 0.1f; // 平滑因子

    /**
     * This is the preview size used until another value is stored.
     */
    private Point previewViewSize = new Point(1080, 1920);  // 默认值

    // 自动对焦相关变量
    private Handler autoFocusHandler;
    private Runnable autoFocusRunnable;
    private boolean isAutoFocusing = false;
    private LinearLayout singleFocusButton;
    private LinearLayout toneButton;
    private MeteringRectangle lastFocusArea;
    private MeteringRectangle[] meteringRectangles;

    // 相机控制面板相关变量
    private View focusControlPanel;
    private LinearLayout focusSettingButton;  // 对焦设置按钮
    private View toneControlPanel;
    private ImageButton expandButton;

    // Accelerometer相关变量
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private float[] lastAcceleration = new float[3];
    private float[] currentAcceleration = new float[3];
    private boolean isFirstAcceleration = true;

    // White balance control
    private LinearLayout brightnessButton;
    private LinearLayout gifControl;
    private LinearLayout textControl;
    private SeekBar whiteBalanceSeekBar;
    /**
     * The default temperature 5200 lies inside this 2800–8000 K range.
     */
    private static final Range<Integer> CONTROL_AWB_TEMPERATURE_RANGE = new Range<>(2800, 8000);
    private int currentTemperature = 5200;
    private int currentExposure = 0; // 当前曝光值（步进数）
    private static final float EXPOSURE_STEP = 0.3f; // 每个步进的实际值
    /**
     * The exposure is kept in steps, not EV. ±12 steps of 0.3 give a range of ±3.6 EV.
     */
    private Range<Integer> exposureRange = new Range<>(-12, 12);

    private View brightnessControlPanel;

    // 右侧工具栏相关
    private LinearLayout rightBar;
    private LinearLayout wideAngleButton;
    private LinearLayout x1Button;
    private LinearLayout x2Button;
    private LinearLayout x3Button;
    private LinearLayout focalLengthContainer;
    private ImageView focalLengthText;
    private boolean isRightBarVisible = false;

    // 当前测光模式
    private int metering_mode = 1;

    // 测光模式按钮引用
    private LinearLayout meteringButton;
    private View meteringControlPanel;
    private LinearLayout avgMeteringButton;
    private LinearLayout centerMeteringButton;
    private LinearLayout spotMeteringButton;

    private int mCurrentIso = -1;
    private long mShutterSpeed = -1;
    private String mFocusMode = "AF_S"; // AF_S: 单次对焦
    private float mFocusValue = 0.0f;   // 对焦值
    private String mWhiteBalanceMode = "AUTO";
    private float mWhiteBalanceValue = 0.0f; // 白平衡值
    private String mFocalLength = "X1"; // WIDE_ANGLE, X1, X2, X3
    private String mFocusPromptText = "";

    private FocusIndicatorView focusIndicator;
    private FocusDebugView focusDebug;

    private Size previewSize;
    private Recording recording;

    // 录制计时
    private Handler recordingHandler = new Handler();
    private Runnable recordingRunnable;
    private boolean hasShowDurationToast = false;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    
    /**
     * These values are in dp and must be converted to pixels before they are used as view heights.
     */
    private static final int EXPANDED_HEIGHT_DP = 400; // 扩展后的高度（单位：dp）
    private static final int NORMAL_HEIGHT_DP = 200; // 正常状态的高度（单位：dp）
    // Add view for displaying countdown
    private ImageView countdownImage; // 用于显示倒计时的ImageView
    private Handler countdownHandler = new Handler();
    /**
     * Images are in display order, so the countdown shows 3, then 2, then 1.
     */
    private int[] countdownImages = {R.drawable.number_3, R.drawable.number_2, R.drawable.number_1};

    private View currentOpenPanel = null;  // 记录当前打开的面板

    private boolean isChangeColor = false;
    
    // 自定义对焦视图引用
    private FocusMarkerView focusMarker;

    // 跟踪Activity是否已销毁
    private boolean isActivityDestroyed = false;
    
    /**
     * Maps display rotation to degrees. For example, ROTATION_0 maps to 270.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 270);   // 竖屏正放
        ORIENTATIONS.append(Surface.ROTATION_90, 180);    // 横屏向右
        ORIENTATIONS.append(Surface.ROTATION_180, 90);    // 竖屏倒放
        ORIENTATIONS.append(Surface.ROTATION_270, 0);  // 横屏向左
    }

    // 广角相机相关变量
    private String mWideCameraId = null;
    private float horizonalAngle = 0.0f; // 水平视角
    private float verticalAngle = 0.0f;  // 垂直视角

    // 存储相关的变量
    private String storeVideoPath = "";
    private String storeImagePath = "";
    private String storeCoverPath = "";

    // AE/AF相关的成员变量
    private boolean isAEAFLocked = false;
    private Handler longPressHandler = new Handler();
    private Runnable longPressRunnable;

    // 锁对象，用于保护不同资源的访问
    private final Object cameraOperationLock = new Object();

    // 按钮状态相关字段
    private boolean isModeHaveStabilization;
    private boolean isModeSupported;

    // 加速度传感器监听：平滑计算旋转角度并更新水平指示
    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];
                currentAcceleration[0] = x;
                currentAcceleration[1] = y;
                currentAcceleration[2] = z;
                // The first sample seeds the filter directly. Starting the average from zero would
                // make it creep up from 0 over many events.
                if (isFirstAcceleration) {
                    lastAcceleration[0] = x;
                    lastAcceleration[1] = y;
                    lastAcceleration[2] = z;
                    isFirstAcceleration = false;
                } else {
                    // 低通滤波
                    lastAcceleration[0] = lastAcceleration[0] * 0.8f + x * 0.2f;
                    lastAcceleration[1] = lastAcceleration[1] * 0.8f + y * 0.2f;
                    lastAcceleration[2] = lastAcceleration[2] * 0.8f + z * 0.2f;
                }
                // The angle comes from the raw x and y of this event, not from the filtered
                // lastAcceleration values. Upright portrait gives x ≈ 0 and y ≈ 9.8, so atan2
                // returns about 0°; tilting toward the x axis moves it toward ±90°.
                double rotation = Math.toDegrees(Math.atan2(x, y));
                // Each event moves the shown angle 10% of the way toward the new reading. For
                // example, smoothed 0° and a reading of 10° give 1°, then 1.9° on the next
                // identical reading. A larger SMOOTHING_FACTOR reacts faster but jitters more.
                smoothedRotation = (float) (smoothedRotation + (rotation - smoothedRotation) * SMOOTHING_FACTOR);
                currentRotation = smoothedRotation;
                // Level is judged only on raw x against 0.5 m/s², so it flips on single noisy
                // samples even while the shown angle is smoothed.
                final boolean isLevel = Math.abs(x) < LEVEL_THRESHOLD;
                // View changes must run on the UI thread. This posts one update per sensor event.
                runOnUiThread(() -> updateLevelIndicator(isLevel));
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * The selected focal button gets the bordered background and the others the plain one. The
     * wide-angle line writes its condition inverted but gives the same result.
     */
    private void updateFocalLengthUI() {
        // 更新按钮状态
        wideAngleButton.setSelected(mFocalLength.equals("WIDE_ANGLE"));
        x1Button.setSelected(mFocalLength.equals("X1"));
        x2Button.setSelected(mFocalLength.equals("X2"));
        x3Button.setSelected(mFocalLength.equals("X3"));

        // 更新背景
        wideAngleButton.setBackgroundResource(!mFocalLength.equals("WIDE_ANGLE") ? R.drawable.button_rounded_bg :R.drawable.button_rounded_bg_borden);
        x1Button.setBackgroundResource(mFocalLength.equals("X1") ? R.drawable.button_rounded_bg_borden : R.drawable.button_rounded_bg);
        x2Button.setBackgroundResource(mFocalLength.equals("X2") ? R.drawable.button_rounded_bg_borden : R.drawable.button_rounded_bg);
        x3Button.setBackgroundResource(mFocalLength.equals("X3") ?  R.drawable.button_rounded_bg_borden : R.drawable.button_rounded_bg);
    }

    /**
     * Returns a camera for the given LENS_FACING. Logical multi-cameras are preferred, and a
     * physical camera is used when the logical one cannot reach wide angle. This may hide the wide
     * button as a side effect, and it throws when no camera can be chosen.
     */
    private String getWideCameraId(int facing) throws Exception {
        String cameraId = null;
        List<String> logicalCameras = new ArrayList<>();
        List<String> physicalCameras = new ArrayList<>();
        
        // 遍历所有相机
        for (String id : cameraManager.getCameraIdList()) {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
            Integer cameraFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
            
            // 确保相机朝向正确
            if (cameraFacing != null && cameraFacing == facing) {
                // 检查capabilities来判断是否是逻辑相机
                int[] capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                boolean isLogical = false;
                if (capabilities != null) {
                    for (int cap : capabilities) {
                        if (cap == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA) {
                            isLogical = true;
                            break;
                        }
                    }
                }
                
                if (isLogical) {
                    logicalCameras.add(id);
                } else {
                    physicalCameras.add(id);
                }
            }
        }

        Log.d(TAG, "逻辑相机IDs: " + logicalCameras);
        Log.d(TAG, "物理相机IDs: " + physicalCameras);

        // 首先尝试使用逻辑相机
        if (!logicalCameras.isEmpty()) {
            cameraId = findBestLogicalCamera(logicalCameras);
        }

        // 检查选择的逻辑相机是否支持广角
        if (cameraId != null) {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Range<Float> zoomRatioRange = characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
                Log.e(TAG, "逻辑相机焦距范围: " + zoomRatioRange);
                // A lower zoom ratio below 1.0 means the logical camera can zoom out past 1x by
                // itself, so it is kept for wide angle.
                if (zoomRatioRange != null && zoomRatioRange.getLower() < 1.0f) {
                    // 支持广角，使用当前相机
                } else {
                    // 不支持广角，尝试使用物理相机
                    float [] focalLengths=characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                    // The switch to a physical camera happens only when the logical camera lists
                    // exactly one focal length. With several focal lengths, the logical camera is
                    // kept.
                    if(focalLengths!=null && focalLengths.length==1 ){
                        if (!physicalCameras.isEmpty()) {
                            cameraId = findBestPhysicalCamera(physicalCameras);
                        } else {
                            noWide();
                        }
                    }
                }
            } else {
                // Before Android R there is no zoom ratio range, so only the focal-length count
                // decides.
                float [] focalLengths=characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                if(focalLengths!=null && focalLengths.length==1){
                    if (!physicalCameras.isEmpty()) {
                        cameraId = findBestPhysicalCamera(physicalCameras);
                    } else {
                        noWide();
                    }
                }
            }
        } else {
            // 如果没有逻辑相机，从物理相机中选择
            cameraId = findBestPhysicalCamera(physicalCameras);
        }
        
        // 更新相机视角信息
        updateCameraAngles(cameraId);
        
        Log.d(TAG, "选择相机: " + cameraId + ", 模式: " + mFocalLength);
        return cameraId;
    }
    
    /**
     * May be called more than once. It only clears hasWide and hides the button if it exists.
     */
    private void noWide(){
        hasWide=false;
        if (wideAngleButton != null) {
            wideAngleButton.setVisibility(View.GONE);
        }
    }
    /**
     * Picks the logical camera whose first focal length maps closest to the target zoom of the
     * current mode. Returns null when no camera reports focal lengths.
     */
    private String findBestLogicalCamera(List<String> logicalCameras) throws CameraAccessException {
        // 根据当前焦距选择对应的逻辑相机
        float targetZoom = getFocalLengthZoomFactor();
        String bestCameraId = null;
        float minDiff = Float.MAX_VALUE;
        
        for (String id : logicalCameras) {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
            float[] availableFocalLengths = characteristics.get(
                    CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            
            if (availableFocalLengths != null && availableFocalLengths.length > 0) {
                float zoomFactor=calculateZoomFactor(availableFocalLengths[0]);
                float diff = Math.abs(zoomFactor - targetZoom);
                // A strict less-than keeps the earlier camera on ties.
                if (diff < minDiff) {
                    minDiff = diff;
                    bestCameraId = id;
                }
            }
        }
        return bestCameraId;
    }

    private String findBestPhysicalCamera(List<String> physicalCameras) throws CameraAccessException {
        // 根据当前模式选择最佳的物理相机
        String bestCameraId = null;
        String secondBestCameraId = null;  // 第二大FOV的相机ID
        float maxFov = 0.0f;
        float secondMaxFov = 0.0f;  // 第二大的FOV
        // With fewer than two physical cameras the wide button is hidden, but selection still goes
        // on with whatever cameras there are.
        if (physicalCameras == null || physicalCameras.size() < 2){
           noWide();
        }
        // 确保遍历所有物理相机
        for (String id : physicalCameras) {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
            Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
            
            if (lensFacing == null) continue;
            
            // 检查相机是否支持预览输出格式
            StreamConfigurationMap map = characteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null || map.getOutputSizes(SurfaceTexture.class) == null) {
                Log.e(TAG, "相机ID " + id + " 不支持所需的输出格式");
                continue;
            }
            
            // 获取该相机的焦距信息
            float[] focalLengths = characteristics.get(
                    CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            if (focalLengths == null || focalLengths.length == 0) {
                Log.e(TAG, "相机ID " + id + " 无法获取焦距信息");
                continue;
            }
            
            // 获取传感器物理尺寸
            SizeF sensorSize = characteristics.get(
                    CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
            if (sensorSize == null) {
                Log.e(TAG, "相机ID " + id + " 无法获取传感器尺寸");
                continue;
            }
            
            // 取最大焦距
            float equivalentFocalLength = focalLengths[0];
            for (float fl : focalLengths) {
                equivalentFocalLength = Math.max(equivalentFocalLength, fl);
            }
            
            // 计算水平和垂直视角，以及总视角（水平视角 × 垂直视角）
            float horizontalFov = (float) (2 * Math.atan(sensorSize.getWidth() / (2 * equivalentFocalLength)));
            float verticalFov = (float) (2 * Math.atan(sensorSize.getHeight() / (2 * equivalentFocalLength)));
            float totalFov = horizontalFov * verticalFov;
            
            Log.d(TAG, String.format("相机ID: %s, 水平视角: %.1f°, 垂直视角: %.1f°, FOV: %.1f, 焦段: %s", 
                    id, 
                    Math.toDegrees(horizontalFov),
                    Math.toDegrees(verticalFov),
                    Math.toDegrees(totalFov),
                    Arrays.toString(focalLengths)));
            
            if ("WIDE_ANGLE".equals(mFocalLength)) {
                // 记录最大和次大FOV的相机
                if (totalFov > maxFov) {
                    secondMaxFov = maxFov;
                    secondBestCameraId = bestCameraId;
                    maxFov = totalFov;
                    bestCameraId = id;
                } else if (totalFov > secondMaxFov) {
                    secondMaxFov = totalFov;
                    secondBestCameraId = id;
                }
            } else {
                // 记录最大和次大FOV的相机
                if (totalFov > maxFov) {
                    secondMaxFov = maxFov;
                    secondBestCameraId = bestCameraId;
                    maxFov = totalFov;
                    bestCameraId = id;
                } else if (totalFov > secondMaxFov) {
                    secondMaxFov = totalFov;
                    secondBestCameraId = id;
                }
            }
        }
        
        // 根据模式选择最终的相机
        if ("WIDE_ANGLE".equals(mFocalLength)) {
            // 广角模式使用最大视角的相机
            horizonalAngle = (float) (2 * Math.atan(getSensorSize(bestCameraId).getWidth() / (2 * getMaxFocalLength(bestCameraId))));
            verticalAngle = (float) (2 * Math.atan(getSensorSize(bestCameraId).getHeight() / (2 * getMaxFocalLength(bestCameraId))));
            Log.d(TAG, "选择广角相机: " + bestCameraId + ", FOV: " + Math.toDegrees(maxFov));
        } else {
            // 非广角模式使用次大视角的相机
            if(secondBestCameraId!=null){
                bestCameraId = secondBestCameraId;
            }
            horizonalAngle = (float) (2 * Math.atan(getSensorSize(bestCameraId).getWidth() / (2 * getMaxFocalLength(bestCameraId))));
            verticalAngle = (float) (2 * Math.atan(getSensorSize(bestCameraId).getHeight() / (2 * getMaxFocalLength(bestCameraId))));    
            Log.d(TAG, "选择普通相机: " + bestCameraId + ", FOV: " + 
                    Math.toDegrees(secondBestCameraId != null ? secondMaxFov : maxFov));
        }
        
        if (bestCameraId == null) {
            Log.e(TAG, "找不到指定方向的相机");
            throw new IllegalStateException("找不到指定方向的相机");
        }
        
        return bestCameraId;
    }

    
    /**
     * Unknown modes map to 1x. mFocalLength must not be null, because a switch on a null string
     * throws.
     */
    private float getFocalLengthZoomFactor() {
        switch (mFocalLength) {
            case "X1":
                return 1.0f;
            case "X2":
                return 2.0f;
            case "X3":
                return 3.0f;
            case "WIDE_ANGLE":
                return 0.5f;
            default:
                return 1.0f;
        }
    }

    /**
     * This uses the first listed focal length, not the largest. Because getWideCameraId calls it
     * last, the stored angles can differ from the ones computed during physical camera ranking.
     * The angles are left unchanged when size or focal data is missing.
     */
    private void updateCameraAngles(String cameraId) throws CameraAccessException {
        CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
        SizeF sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        float[] focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        
        if (sensorSize != null && focalLengths != null && focalLengths.length > 0) {
            horizonalAngle = (float) (2 * Math.atan(sensorSize.getWidth() / (2 * focalLengths[0])));
            verticalAngle = (float) (2 * Math.atan(sensorSize.getHeight() / (2 * focalLengths[0])));
        }
    }

    private SizeF getSensorSize(String targetCameraId) throws CameraAccessException {
        CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(targetCameraId);
        return characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
    }

    /**
     * Returns 0 when no focal lengths are reported. A caller dividing by this gets an infinite
     * ratio, and atan turns that into a 180° angle.
     */
    private float getMaxFocalLength(String targetCameraId) throws CameraAccessException {
        CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(targetCameraId);
        float[] focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        if (focalLengths != null && focalLengths.length > 0) {
            float maxFocalLength = focalLengths[0];
            for (float f : focalLengths) {
                maxFocalLength = Math.max(maxFocalLength, f);
            }
            return maxFocalLength;
        }
        return 0.0f;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // Only the first result is checked. An empty array, as when the request is cancelled,
            // counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    // 相机权限已授予，开始相机
                    ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                    startCamera(cameraProvider);
                } catch (ExecutionException | InterruptedException e) {
                    Log.e(TAG, "Error starting camera: ", e);
                }
            } else {
                Log.e(TAG, "Camera permission denied");
            }
        } else if (requestCode == REQUEST_STORE_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Recording starts right away once storage access is granted.
                startRecording();
            } else {
                Log.e(TAG, "Storage permission denied");
            }
        }
    }
    
}

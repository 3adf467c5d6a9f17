package cn.drasatra.uniplugin;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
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
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.RggbChannelVector;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.ExposureState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoCapture;
import androidx.core.app.ActivityCompat;
import cn.drasatra.uniplugin.camera.CameraHelper;
import cn.drasatra.uniplugin.camera.CameraVideoHelper;
import com.alibaba.fastjson.JSONObject;
import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.google.common.util.concurrent.ListenableFuture;
import com.tbruyelle.rxpermissions2.RxPermissions;
import io.dcloud.PandoraEntry;
import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * 相机界面Activity - 处理视频录制功能
 * Full-screen recording screen: a camera preview with a teleprompter text, an optional GIF overlay
 * and a toolbar of tone, brightness, metering and focus panels. The chosen material id goes back
 * to the caller.
 */
public class CameraActivity extends AppCompatActivity {
    private static final String TAG = "CameraActivity";
    
    // Constants
    public static int REQUEST_CODE = 1000;
    /**
     * Request code matched in onRequestPermissionsResult; a granted first permission under it
     * calls startRecording, which still refuses to start while cameraDevice is null.
     */
    private static final int REQUEST_STORE_PERMISSION = 201;
    private static final int REQUEST_CAMERA_PERMISSION = 200;
    /**
     * Request code for the system app-settings screen opened by openSettings; when that screen
     * returns, onActivityResult re-checks every permission and either builds the camera screen or
     * finishes.
     */
    private static final int REQUEST_SETTINGS = 100;
    private static final long LONG_PRESS_DURATION = 1500; // 1.5秒
    
    // Camera components
    private CameraManager cameraManager;
    /**
     * The open device for the current camera id. It is set only in the onOpened callback and
     * cleared by onDisconnected, onError, reopenCamera, startCamera, onPause and onDestroy, so its
     * users guard it with a null check or a catch block.
     */
    private CameraDevice cameraDevice;
    /**
     * Session currently receiving repeating requests; each new session (preview only, or preview
     * plus recorder) replaces it, and the focus, metering, exposure and lock paths all send to
     * whichever session is stored here.
     */
    private CameraCaptureSession captureSession;
    /**
     * Characteristics of the camera id chosen in openCamera. They are stored before the device
     * opens because onOpened runs createCameraPreviewSession, which reads stream sizes, focus
     * distance and focal lengths from them.
     */
    private CameraCharacteristics characteristics;
    /**
     * TextureView whose SurfaceTexture feeds both the preview session and, in image mode, the
     * bitmap snapshot taken by takePicture.
     */
    private AutoFitTextureView cameraPreview;
    private Surface previewSurface;
    /**
     * Recorder for the current segment; created per recording in startRecordingAfterCountdown or
     * switchFocalLength and set back to null by releaseMediaRecorder.
     */
    private MediaRecorder mediaRecorder;

    /**
     * The single request builder shared by all camera controls. createCameraPreviewSession and the
     * recording paths replace it with a fresh TEMPLATE_RECORD builder, so settings that must
     * survive a new session are kept in separate fields and reapplied there.
     */
    private CaptureRequest.Builder previewRequestBuilder;
    /**
     * CameraX camera handle read only by the exposure SeekBar listener, which does nothing while
     * this is null.
     */
    private androidx.camera.core.Camera camera;
    /**
     * Future from ProcessCameraProvider.getInstance; switchCamera and the permission callback
     * block on get() before calling startCamera, which then reopens the device through Camera2.
     */
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    private VideoCapture<Recorder> videoCapture;
    private ImageView flipCameraButton;
    private Button captureButton;
    private FrameLayout backButton;
    
    // Camera state
    private boolean isBackCamera = true;
    /**
     * True from the moment the record session is configured until the finally block of
     * stopRecording; decides whether the capture button stops or starts, and whether a lens switch
     * restarts the recorder.
     */
    private boolean isRecording = false;
    /**
     * Cleared by noWide when no wide camera can be found; it hides the wide-angle button and, on
     * API 30+, stops setupCameraFocalLength from requesting a 0.6 zoom ratio.
     */
    private boolean hasWide = true;
    private RxPermissions rxPermissions = null;
    /**
     * Wall-clock start of the current recording in ms. switchFocalLength moves it back by the time
     * already recorded so the timer keeps counting across segments.
     */
    private long recordStartTime;
    private File videoFile;
    /**
     * Starts true so that the toggleSettingsPanel call at the end of initViews flips it, leaving
     * the panel hidden and the focus indicator touchable at start-up.
     */
    private boolean isSettingsPanelVisible = true;  // 控制面板可见性
    /**
     * Guards cameraDevice, captureSession and mCameraOpened between openCamera, the device state
     * callbacks and onPause.
     */
    private final Object mCameraLock = new Object();
    private boolean mCameraOpened = false;
    /**
     * Intent mode: "video" makes the capture button record, any other value takes a snapshot;
     * "image" also hides the teleprompter control.
     */
    private String mode;
    /**
     * Raw JSON option string, parsed in initCameraActivity and passed unchanged to
     * MaterialPreviewActivity.
     */
    private String optionsStr;
    /**
     * Page address from the options, passed to PandoraEntry by toggleFullscreen.
     */
    private String url;
    private String extraId;
    /**
     * Teleprompter text; when it is null or empty, initViews hides the text, its toggle and the
     * expand button.
     */
    private String teleprompter;
    // 选中素材ID
    private String materialId;
    
    // GIF组件
    private GifImageView gifImageView;
    /**
     * Overlay animation loaded from gifUrl; it is stopped right after loading and runs only while
     * recording with the overlay visible.
     */
    private GifDrawable gifDrawable;
    private BitmapDrawable bitmapDrawable;
    private BitmapDrawable bitmapDrawable1;
    /**
     * Overlay toggle state; onResume and toggleGifVisibility start the animation only when this
     * and isRecording are both true.
     */
    private boolean isGifVisible = true;
    private int collapseIconResourceId;
    private int expandIconResourceId;
    private ImageView gifControlImg;
    private TextView gifControlText;
    private String gifUrl;
    
    // Text组件
    private TextView controlledText;
    private boolean isTextVisible = true;
    /**
     * Teleprompter size in sp, replaced by teleprompter_size from the options when present; the
     * +/- buttons change it by TEXT_SIZE_STEP.
     */
    private float currentTextSize = 18f;
    private ImageButton increaseTextSize;
    private ImageButton decreaseTextSize;
    private ImageView textControlImg;
    private TextView textControlText;
    /**
     * Static and not final: initCameraActivity overwrites it from teleprompter_num, and being
     * static the value stays for later instances of this activity in the same process.
     */
    private static float TEXT_SIZE_STEP = 2f; // 字体大小调整步长
    /**
     * The size buttons compare against these bounds before stepping, so with a step of 2 a size of
     * 29 becomes 31 and 11 becomes 9; the next press in the same direction is then refused.
     */
    private static final float MIN_TEXT_SIZE = 10f;
    private static final float MAX_TEXT_SIZE = 30f;
    private boolean isExpanded = false;
    /**
     * Minimum and maximum clip length in seconds from the options, 0 when absent; stopRecording
     * rejects clips shorter than minDuration × 1000 ms and the timer toasts at maxDuration.
     */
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
    private View settingsPanel;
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
    /**
     * Tilt in degrees applied as the level indicator's rotation; equal to smoothedRotation after
     * each accelerometer event.
     */
    private float currentRotation = 0f;
    /**
     * Exponentially smoothed atan2(x, y) angle in degrees; each event moves it 10% of the way
     * toward the new reading.
     */
    private float smoothedRotation = 0f;  // 平滑后的旋转角度
    /**
     * Level test on the raw x acceleration in m/s², not on the angle: an absolute x below 0.5
     * counts as level.
     */
    private static final float LEVEL_THRESHOLD = 0.5f; // 水平检测阈值
    /**
     * Per-axis gap between filtered and raw acceleration above which hasCameraMoved reports
     * movement.
     */
    private static final float MOVEMENT_THRESHOLD = 0.05f; // 移动阈值
    private static final float SMOOTHING_FACTOR = 0.1f; // 平滑因子

    /**
     * Target size passed to CameraHelper.getBestSupportedSize and read by
     * getBestSupportedSize(List), which uses only its width-to-height ratio, 0.5625 for these
     * defaults.
     */
    private Point previewViewSize = new Point(1080, 1920);  // 默认值

    // 自动对焦相关变量
    private Handler autoFocusHandler;
    private Runnable autoFocusRunnable;
    /**
     * Set while a movement-triggered refocus is in flight so the 800 ms loop does not start
     * another; cleared when the focus capture completes or by stopAutoFocus.
     */
    private boolean isAutoFocusing = false;
    private LinearLayout singleFocusButton;
    private LinearLayout toneButton;
    /**
     * Last tapped focus region in sensor coordinates; reused by the refocus loop and reapplied to
     * new preview and recording requests.
     */
    private MeteringRectangle lastFocusArea;
    /**
     * AE regions for the current metering mode, rebuilt on each setFocusArea call; while null,
     * performAutoFocus meters on the focus region instead.
     */
    private MeteringRectangle[] meteringRectangles;

    // 相机控制面板相关变量
    private View focusControlPanel;
    private LinearLayout focusSettingButton;  // 对焦设置按钮
    private View toneControlPanel;
    private ImageButton expandButton;

    // Accelerometer相关变量
    private SensorManager sensorManager;
    private Sensor accelerometer;
    /**
     * Low-pass filtered acceleration, 80% old value and 20% new reading. hasCameraMoved compares
     * it with currentAcceleration: the gap between them only grows while readings are changing.
     */
    private float[] lastAcceleration = new float[3];
    private float[] currentAcceleration = new float[3];
    /**
     * True until the first accelerometer event seeds the filter; hasCameraMoved treats this state
     * as movement.
     */
    private boolean isFirstAcceleration = true;

    // White balance control
    private LinearLayout brightnessButton;
    private LinearLayout gifControl;
    private LinearLayout textControl;
    private SeekBar whiteBalanceSeekBar;
    /**
     * Limits for the colour-temperature buttons in Kelvin. Stepping 100 from the default 5200, the
     * buttons reach exactly 2800 and 8000.
     */
    private static final Range<Integer> CONTROL_AWB_TEMPERATURE_RANGE = new Range<>(2800, 8000);
    /**
     * Colour temperature in Kelvin; 5200 acts as an unchanged marker, since
     * createCameraPreviewSession and setupCameraParameters force manual gains only when it
     * differs.
     */
    private int currentTemperature = 5200;
    /**
     * Exposure compensation index from the options or the +/- buttons; zero means no compensation
     * is written into new requests.
     */
    private int currentExposure = 0; // 当前曝光值（步进数）
    private static final float EXPOSURE_STEP = 0.3f; // 每个步进的实际值
    /**
     * Fixed compensation range used by the buttons and setExposureCompensation; it is not read
     * from the camera's characteristics.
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

    /**
     * Manual ISO from the options; -1, or any value at or below 0, means automatic and is reported
     * back as AUTO.
     */
    private int mCurrentIso = -1;
    /**
     * Manual exposure time in nanoseconds; -1 means automatic. It is clamped to the sensor's range
     * when a recording starts.
     */
    private long mShutterSpeed = -1;
    /**
     * Focus mode code: AF_S (single auto), AF_C (continuous) or MF (manual); MF makes tap focus a
     * no-op and hides the focus views.
     */
    private String mFocusMode = "AF_S"; // AF_S: 单次对焦
    /**
     * Manual focus position in 0..1, derived from an option value in -10..10; multiplied by the
     * lens's minimum focus distance when applied.
     */
    private float mFocusValue = 0.0f;   // 对焦值
    /**
     * White-balance mode name; AUTO, DAYLIGHT, INCANDESCENT, FLUORESCENT, CLOUDY, SHADE and MANUAL
     * map to Camera2 modes, other names leave the preview template's mode and record with AUTO.
     */
    private String mWhiteBalanceMode = "AUTO";
    /**
     * Manual colour temperature in Kelvin used when the mode is MANUAL; the colour buttons keep it
     * equal to currentTemperature.
     */
    private float mWhiteBalanceValue = 0.0f; // 白平衡值
    /**
     * Lens choice: WIDE_ANGLE, X1, X2 or X3. It steers camera-id selection in getWideCameraId and
     * the zoom applied by setupCameraFocalLength.
     */
    private String mFocalLength = "X1"; // WIDE_ANGLE, X1, X2, X3
    /**
     * Hint text shown under the focus indicator, read from focus_prompt_test in the options.
     */
    private String mFocusPromptText = "";

    private FocusIndicatorView focusIndicator;
    private FocusDebugView focusDebug;

    private Size previewSize;
    private Recording recording;

    // 录制计时
    private Handler recordingHandler = new Handler();
    /**
     * Timer tick created by startRecordingTimer; stopRecording removes it from recordingHandler.
     */
    private Runnable recordingRunnable;
    /**
     * Lets the duration-reached toast appear once per recording.
     */
    private boolean hasShowDurationToast = false;
    /**
     * Holds the RxPermissions subscriptions; onDestroy clears it, which disposes all of them.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    
    /**
     * Teleprompter heights in dp; converted with the system display density, e.g. 400 dp × 3.0 =
     * 1200 px.
     */
    private static final int EXPANDED_HEIGHT_DP = 400; // 扩展后的高度（单位：dp）
    private static final int NORMAL_HEIGHT_DP = 200; // 正常状态的高度（单位：dp）
    // Add view for displaying countdown
    private ImageView countdownImage; // 用于显示倒计时的ImageView
    /**
     * Posts the countdown frames; its pending callbacks are removed in onDestroy.
     */
    private Handler countdownHandler = new Handler();
    /**
     * Countdown frames in display order 3, 2, 1.
     */
    private int[] countdownImages = {R.drawable.number_3, R.drawable.number_2, R.drawable.number_1};

    /**
     * The sub-panel currently shown by togglePanel, or null; closeOtherPanels hides it before
     * another one opens.
     */
    private View currentOpenPanel = null;  // 记录当前打开的面板

    /**
     * Set once either colour button is pressed; startRecordingAfterCountdown then forces manual
     * gains from currentTemperature over whatever white-balance mode is set.
     */
    private boolean isChangeColor = false;
    
    // 自定义对焦视图引用
    private FocusMarkerView focusMarker;

    // 跟踪Activity是否已销毁
    private boolean isActivityDestroyed = false;
    
    /**
     * Display rotation to degrees, passed with isBackCamera to
     * CameraVideoHelper.configureMediaRecorder.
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
    /**
     * Field of view in radians of the chosen camera, written by findBestPhysicalCamera and then by
     * updateCameraAngles.
     */
    private float horizonalAngle = 0.0f; // 水平视角
    private float verticalAngle = 0.0f;  // 垂直视角

    // 存储相关的变量
    private String storeVideoPath = "";
    /**
     * Comma-separated temporary file paths returned by MaterialPreviewActivity with
     * RESULT_FIRST_USER; onActivityResult joins them with the paths of the final RESULT_OK so the
     * caller receives every take. storeVideoPath also lists segments left by lens switches during
     * a recording.
     */
    private String storeImagePath = "";
    private String storeCoverPath = "";

    // AE/AF相关的成员变量
    private boolean isAEAFLocked = false;
    /**
     * Handler and task for a pending long press; the focus release listener and onPause cancel it.
     */
    private Handler longPressHandler = new Handler();
    private Runnable longPressRunnable;

    // 锁对象，用于保护不同资源的访问
    private final Object cameraOperationLock = new Object();

    // 按钮状态相关字段
    private boolean isVideoStabilizationSupported;
    /**
     * Together with isVideoStabilizationSupported, decides in applyOpticalStabilization whether
     * optical stabilization is requested.
     */
    private boolean isOpticalStabilizationSupported;

    // 加速度传感器监听：平滑计算旋转角度并更新水平指示
    private final SensorEventListener sensorListener = new SensorEventListener() {
        // Runs for each accelerometer event while registered between onResume and onPause: it
        // filters the readings for motion detection, smooths the tilt angle and refreshes the
        // level indicator.
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];
                currentAcceleration[0] = x;
                currentAcceleration[1] = y;
                currentAcceleration[2] = z;
                // The first event seeds the filter with the raw reading, so hasCameraMoved starts
                // from a zero gap instead of a jump from 0.
                if (isFirstAcceleration) {
                    lastAcceleration[0] = x;
                    lastAcceleration[1] = y;
                    lastAcceleration[2] = z;
                    isFirstAcceleration = false;
                } else {
                    // 低通滤波
                    lastAcceleration[0] = lastAcceleration[0] * 0.8f + x * 0.2f;
                    // Each axis moves 20% toward the new reading: an old value of 0 and a reading
                    // of 1.0 give 0.2, then 0.36 after a second 1.0.
                    lastAcceleration[1] = lastAcceleration[1] * 0.8f + y * 0.2f;
                    lastAcceleration[2] = lastAcceleration[2] * 0.8f + z * 0.2f;
                }
                // atan2(x, y) in degrees: upright portrait (x near 0, y near 9.8) gives 0°, a tilt
                // where x equals y gives 45°, and tilting the other way gives negative angles.
                double rotation = Math.toDegrees(Math.atan2(x, y));
                // Moves the smoothed angle 10% of the remaining gap: from 0° toward a 45° reading
                // it becomes 4.5°, then 8.55°.
                smoothedRotation = (float) (smoothedRotation + (rotation - smoothedRotation) * SMOOTHING_FACTOR);
                currentRotation = smoothedRotation;
                // Uses the raw x of this event: x = 0.3 m/s² is level, x = 0.7 is not.
                final boolean isLevel = Math.abs(x) < LEVEL_THRESHOLD;
                // updateLevelIndicator changes views, so it is posted to the UI thread; it does
                // nothing while the indicator is hidden.
                runOnUiThread(() -> updateLevelIndicator(isLevel));
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Marks the button matching mFocalLength as selected with the bordered background. The
     * wide-angle line tests the opposite condition with the resources swapped, which gives the
     * same result as the other three lines.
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
     * Returns the camera id to open for one facing. Ids with that facing are split into logical
     * multi-cameras and plain ones; the logical camera nearest the requested zoom is preferred and
     * kept when it can zoom below 1× (API 30+) or lists more than one focal length, otherwise a
     * physical camera is ranked by field of view. noWide is called when no wide option remains,
     * and the chosen id's angles are recorded before it is returned. Exceptions propagate to
     * openCamera, which logs them.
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
            // findBestLogicalCamera returns null when no logical id reports focal lengths, and a
            // null sends selection to the physical list below.
            cameraId = findBestLogicalCamera(logicalCameras);
        }

        // 检查选择的逻辑相机是否支持广角
        if (cameraId != null) {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Range<Float> zoomRatioRange = characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
                Log.e(TAG, "逻辑相机焦距范围: " + zoomRatioRange);
                // A zoom-ratio range starting below 1.0 means the logical camera reaches wide
                // framing itself through CONTROL_ZOOM_RATIO, so it is kept.
                if (zoomRatioRange != null && zoomRatioRange.getLower() < 1.0f) {
                    // 支持广角，使用当前相机
                } else {
                    // 不支持广角，尝试使用物理相机
                    float [] focalLengths=characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                    // A logical camera with a single focal length is replaced by the best physical
                    // camera; with several focal lengths, or when the key is absent, the logical
                    // id is kept. With no physical ids the wide option is dropped.
                    if(focalLengths!=null && focalLengths.length==1 ){
                        if (!physicalCameras.isEmpty()) {
                            cameraId = findBestPhysicalCamera(physicalCameras);
                        } else {
                            noWide();
                        }
                    }
                }
            } else {
                // Before API 30 there is no zoom-ratio range to read, so only the focal-length
                // count decides, as in the branch above.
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
     * Marks the device as having no wide lens and hides the button if the views exist; nothing
     * sets hasWide back to true during this activity.
     */
    private void noWide(){
        hasWide=false;
        if (wideAngleButton != null) {
            wideAngleButton.setVisibility(View.GONE);
        }
    }
    /**
     * Picks the logical camera whose first focal length divided by 24 is closest to the zoom
     * factor for mFocalLength. With X2 (target 2.0), a first focal length of 5.6 mm scores |0.233
     * − 2.0| = 1.767. Ties keep the earlier id, cameras without focal lengths are skipped, and the
     * result can be null.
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
                if (diff < minDiff) {
                    minDiff = diff;
                    bestCameraId = id;
                }
            }
        }
        return bestCameraId;
    }

    /**
     * Ranks physical cameras by the product of horizontal and vertical field of view in radians,
     * computed from the sensor size and the longest focal length, keeping the best and second
     * best. WIDE_ANGLE takes the widest; every other mode takes the second widest when there is
     * one, else the widest. The pick's angles are written to horizonalAngle and verticalAngle. A
     * 6.4 × 4.8 mm sensor at 4 mm gives 1.349 × 1.081 ≈ 1.459.
     */
    private String findBestPhysicalCamera(List<String> physicalCameras) throws CameraAccessException {
        // 根据当前模式选择最佳的物理相机
        String bestCameraId = null;
        String secondBestCameraId = null;  // 第二大FOV的相机ID
        float maxFov = 0.0f;
        float secondMaxFov = 0.0f;  // 第二大的FOV
        // Fewer than two physical cameras leave no separate wide lens, so the wide option is
        // dropped; ranking still continues with what exists.
        if (physicalCameras == null || physicalCameras.size() < 2){
           noWide();
        }
        // 确保遍历所有物理相机
        for (String id : physicalCameras) {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
            Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
            
            // Cameras without a facing, without SurfaceTexture output sizes, without focal lengths
            // or without a sensor size are left out of the ranking.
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
            // The longest focal length gives the narrowest field, so a module with several lengths
            // is ranked by its tightest framing.
            for (float fl : focalLengths) {
                equivalentFocalLength = Math.max(equivalentFocalLength, fl);
            }
            
            // 计算水平和垂直视角，以及总视角（水平视角 × 垂直视角）
            float horizontalFov = (float) (2 * Math.atan(sensorSize.getWidth() / (2 * equivalentFocalLength)));
            // Full angle = 2·atan(sensor side / (2·focal)): 4.8 mm at 4 mm gives 2·atan(0.6) ≈
            // 1.081 rad, about 61.9°.
            float verticalFov = (float) (2 * Math.atan(sensorSize.getHeight() / (2 * equivalentFocalLength)));
            float totalFov = horizontalFov * verticalFov;
            
            Log.d(TAG, String.format("相机ID: %s, 水平视角: %.1f°, 垂直视角: %.1f°, FOV: %.1f, 焦段: %s", 
                    id, 
                    Math.toDegrees(horizontalFov),
                    Math.toDegrees(verticalFov),
                    Math.toDegrees(totalFov),
                    Arrays.toString(focalLengths)));
            
            // Both branches rank the same way; the mode only matters after the loop. A new maximum
            // pushes the old best to second place, so fields 1.2, 1.5, 1.3 end as best 1.5 and
            // second 1.3.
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
                // Without a second camera, normal modes use the widest one too.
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
     * Maps mFocalLength to the zoom factor findBestLogicalCamera aims for; an unknown name counts
     * as 1×.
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
     * Recomputes the angles from the first listed focal length; because getWideCameraId calls it
     * last, its values replace those findBestPhysicalCamera wrote. Absent keys leave the previous
     * angles.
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
     * Longest listed focal length, or 0 when the camera lists none.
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


    /**
     * Handles permissions requested through the platform API under these request codes; only the
     * first result of each request is examined.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A camera grant starts the camera through the provider future, which blocks until CameraX
        // has initialized.
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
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
                startRecording();
            } else {
                Log.e(TAG, "Storage permission denied");
            }
        }
    }
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before checkPermissions, which reads the grant state through it.
        rxPermissions = new RxPermissions(this);
        // 检查权限
        if (!checkPermissions()) {
            // 显示权限使用说明弹窗
            new AlertDialog.Builder(this)
                    .setTitle("权限使用说明")
                    .setMessage("相机权限使用说明： 用于录制您的视频/图片素材\n" +
                            "存储权限使用说明： 用于保存您的视频/图片素材\n" +
                            "录音权限使用说明： 用于录制您的声音素材")
                    .setNegativeButton("确认", (dialog, which) -> {
                        // 使用 rxPermissions 请求权限
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            // 使用 rxpermissions 请求所有权限
                            compositeDisposable.add(
                                    rxPermissions.requestEachCombined(
                                                    Manifest.permission.CAMERA,
                                                    Manifest.permission.READ_MEDIA_AUDIO,
                                                    Manifest.permission.READ_MEDIA_VIDEO,
                                                    Manifest.permission.READ_MEDIA_IMAGES,
                                                    Manifest.permission.RECORD_AUDIO
                                            )
                                            .subscribe(permission -> {
                                                // requestEachCombined emits one combined result for
                                                // all listed permissions: granted only when every
                                                // one is, and shouldShowRequestPermissionRationale
                                                // when at least one was refused without "don't ask
                                                // again".
                                                if (permission.granted) {
                                                    // 所有权限都已授予，继续初始化相机
                                                    initCameraActivityOrFinish();
                                                } else if (permission.shouldShowRequestPermissionRationale) {
                                                    // 用户拒绝了部分权限但可以再次询问
                                                    showPermissionExplanationDialog();
                                                } else {
                                                    // 用户永久拒绝了部分权限，引导到设置页面
                                                    showSettingsDialog();
                                                }
                                            }, throwable -> {
                                                // Any error in the permission stream closes the
                                                // screen.
                                                Log.e("CameraActivity", "权限请求失败: " + throwable.getMessage());
                                                showToast("权限请求出错");
                                                finish();
                                            })
                            );
                        } else {
                            // 使用 rxpermissions 请求所有权限
                            compositeDisposable.add(
                                    rxPermissions.requestEachCombined(
                                                    Manifest.permission.CAMERA,
                                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                    Manifest.permission.RECORD_AUDIO
                                            )
                                            .subscribe(permission -> {
                                                // Same handling as the API 33+ branch, with the
                                                // older storage permissions.
                                                if (permission.granted) {
                                                    // 所有权限都已授予，继续初始化相机
                                                    initCameraActivityOrFinish();
                                                } else if (permission.shouldShowRequestPermissionRationale) {
                                                    // 用户拒绝了部分权限但可以再次询问
                                                    showPermissionExplanationDialog();
                                                } else {
                                                    // 用户永久拒绝了部分权限，引导到设置页面
                                                    showSettingsDialog();
                                                }
                                            }, throwable -> {
                                                Log.e("CameraActivity", "权限请求失败: " + throwable.getMessage());
                                                showToast("权限请求出错");
                                                finish();
                                            })
                            );
                        }
                    })
                    .setPositiveButton("退出", (dialog, which) -> {
                        // 用户选择不授权权限，直接退出
                        finish();
                    })
                    .setCancelable(false)
                    .show();
        } else {
            // Permissions already held: the camera screen is built immediately.
            initCameraActivityOrFinish();
        }
    }

    /**
     * Second-chance dialog after a refusal the system can still ask about: retry requests every
     * permission again, the other button opens the app settings.
     */
    private void showPermissionExplanationDialog() {
        // 显示权限使用说明弹窗
        new AlertDialog.Builder(this)
                .setTitle("需要权限")
                .setMessage("此功能需要相机和存储权限才能正常使用。请授予相关权限以继续使用。")
                .setPositiveButton("重试", (dialog, which) -> {
                    // 使用 rxPermissions 请求权限
                    requestPermissions();
                })
                .setNegativeButton("去设置", (dialog, which) -> {
                    // 打开应用设置页面
                    openSettings();
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Final dialog for refusals the system will no longer prompt for; cancelling closes the
     * screen.
     */
    private void showSettingsDialog() {
        new AlertDialog.Builder(this)
                .setTitle("需要权限")
                .setMessage("此功能需要相机和存储权限。\n请在设置中开启相关权限后重试。")
                .setPositiveButton("去设置", (dialog, which) -> {
                    openSettings();
                })
                .setNegativeButton("取消", (dialog, which) -> {
                    // 用户取消，关闭页面
                    finish();
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Opens this app's system settings page; the return arrives in onActivityResult under
     * REQUEST_SETTINGS. If starting the intent throws, the screen finishes.
     */
    private void openSettings() {
        try {
            // 跳转到应用设置页面
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivityForResult(intent, REQUEST_SETTINGS);
        } catch (Exception e) {
            Log.e("CameraActivity", "无法打开设置页面"+  e.getMessage());
            showToast("无法打开设置页面");
            finish();
        }
    }

    /**
     * 检查权限
     */
    private boolean checkPermissions() {
        // From API 33 the media read permissions replace the external-storage pair; every listed
        // permission must be granted for true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ 的权限检查
            return rxPermissions.isGranted(Manifest.permission.CAMERA) &&
                    rxPermissions.isGranted(Manifest.permission.READ_MEDIA_IMAGES) &&
                    rxPermissions.isGranted(Manifest.permission.READ_MEDIA_VIDEO) &&
                    rxPermissions.isGranted(Manifest.permission.READ_MEDIA_AUDIO) &&
                    rxPermissions.isGranted(Manifest.permission.RECORD_AUDIO);
        } else {
            // Android 13 以下的权限检查
            return rxPermissions.isGranted(Manifest.permission.CAMERA) &&
                    rxPermissions.isGranted(Manifest.permission.READ_EXTERNAL_STORAGE) &&
                    rxPermissions.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                    rxPermissions.isGranted(Manifest.permission.RECORD_AUDIO);
        }
    }


    /**
     * 请求权限
     */
    private void requestPermissions() {
        // request() emits a single boolean that is true only when every permission is granted; a
        // refusal here goes straight to the settings dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ 的权限请求
            compositeDisposable.add(
                    rxPermissions.request(
                            Manifest.permission.CAMERA,
                            Manifest.permission.READ_MEDIA_IMAGES,
                            Manifest.permission.READ_MEDIA_VIDEO,
                            Manifest.permission.READ_MEDIA_AUDIO,
                            Manifest.permission.RECORD_AUDIO
                    )
                    .subscribe(granted -> {
                        if (granted) {
                            // 用户授予了所有权限，继续初始化相机
                            initCameraActivityOrFinish();
                        } else {
                            // 用户拒绝了权限，引导到设置页面
                            showSettingsDialog();
                        }
                    })
            );
        } else {
            // Android 13 以下的权限请求
            compositeDisposable.add(
                    rxPermissions.request(
                            Manifest.permission.CAMERA,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.RECORD_AUDIO
                    )
                    .subscribe(granted -> {
                        if (granted) {
                            // 用户授予了所有权限，继续初始化相机
                            initCameraActivityOrFinish();
                        } else {
                            // 用户拒绝了权限，引导到设置页面
                            showSettingsDialog();
                        }
                    })
            );
        }
    }

    /**
     * Any exception while building the screen, such as a non-numeric ISO or shutter value in the
     * options, finishes the activity instead of leaving a half-built screen.
     */
    private void initCameraActivityOrFinish() {
        try {
            initCameraActivity();
        } catch (Exception e) {
            Log.e("CameraActivity", "onCreate失败: " + e.getMessage());
            finish();
        }
    }

    /**
     * Parses the option JSON before touching views, because initViews reads teleprompter, gifUrl,
     * the durations, currentTextSize and mode. Then views, listeners, panels and grid are set up,
     * the texture listener is installed so openCamera runs once the surface exists, and the
     * sensors and focus-indicator callbacks are wired. It can run again after returning from
     * settings, which inflates the layout anew.
     */
    private void initCameraActivity(){
        setContentView(R.layout.activity_camera);
        optionsStr = getIntent().getStringExtra("option");
        mode = getIntent().getStringExtra("mode");

        // Without an option string every parameter keeps its field default: AF_S focus, AUTO white
        // balance, X1, back camera and zero durations.
        if(optionsStr != null){
            JSONObject jsonObject = JSONObject.parseObject(optionsStr);
            gifUrl = jsonObject.getString("illustration_url");
            Log.e("CameraActivity", "gifUrl: " + gifUrl);
            url = jsonObject.getString("url");

            materialId = jsonObject.getString("id");

            String teleprompter_size = jsonObject.getString("teleprompter_size");
            // Float.parseFloat throws on a non-numeric size, which initCameraActivityOrFinish
            // turns into finishing the activity.
            if (teleprompter_size != null && !teleprompter_size.isEmpty()){
                currentTextSize = Float.parseFloat(teleprompter_size);
            }
            teleprompter = jsonObject.getString("teleprompter");
            // Sets the static step for both size buttons, e.g. "4" makes each press change the
            // size by 4 sp.
            if(jsonObject.getString("teleprompter_num") != null){
                TEXT_SIZE_STEP = Float.parseFloat(jsonObject.getString("teleprompter_num"));
            }
            // getIntValue yields 0 for an absent key, so without max_duration the duration label
            // keeps its layout text and the duration-reached toast fires on the first timer tick.
            maxDuration = jsonObject.getIntValue("max_duration");
            minDuration = jsonObject.getIntValue("min_duration");

            // 解析拍摄参数
            JSONObject shootObj = jsonObject.getJSONObject("shoot");
            if (shootObj != null) {
                // 测光模式
                String metering_model = shootObj.getString("metering_mode");
                // Option names map to the codes setMeteringArea uses: 1 average, 2
                // centre-weighted, 3 spot; an unknown name keeps the default 1.
                if (!TextUtils.isEmpty(metering_model)){
                    switch (metering_model){
                        case "AVG_METERING":
                            metering_mode = 1;
                            break;
                        case "POINT_METERING":
                            metering_mode = 3;
                            break;
                        case "CENTRAL_WRIGHT_METERING":
                            metering_mode = 2;
                            break;
                        default:
                            break;
                    }
                }

                // ISO值 手动模式
                JSONObject isoObj = shootObj.getJSONObject("iso");
                // Only a MANUAL type sets an ISO, and its value must parse as an integer; any
                // other type leaves mCurrentIso at -1, automatic.
                if (isoObj != null){
                    String type = isoObj.getString("type");
                    if("MANUAL".equals(type)){
                        mCurrentIso = Integer.parseInt(isoObj.getString("value"));
                    }
                }

                // 快门速度 手动模式
                JSONObject shutterObj = shootObj.getJSONObject("shutter_speed");
                if (shutterObj != null){
                    String type = shutterObj.getString("type");
                    if("MANUAL".equals(type)){
                        // The value is in seconds: 0.01 becomes 10,000,000 ns. It is clamped to
                        // the sensor's range only when recording starts.
                        double value = Double.parseDouble(shutterObj.getString("value"));
                        // 将秒转换为纳秒
                        mShutterSpeed = (long)(value * 1_000_000_000);
                        Log.e("Camera", "设置快门速度: " + mShutterSpeed + "ns");
                    }
                }

                // 对焦参数解析
                JSONObject focusObj = shootObj.getJSONObject("focus");
                if (focusObj != null) {
                    // 获取对焦模式
                    String focusType = focusObj.getString("type");
                    if (!TextUtils.isEmpty(focusType)) {
                        mFocusMode = focusType;
                        
                        // 如果是手动对焦模式，获取对焦值
                        if ("MF".equals(focusType)) {
                            String focusValueStr = focusObj.getString("value");
                            // Maps -10..10 onto 0..1: -10 gives 0, 0 gives 0.5 and 10 gives 1;
                            // values outside -10..10 land outside 0..1.
                            if (!TextUtils.isEmpty(focusValueStr)) {
                                // 将-10到10的范围转换为0-1的范围，方便后续处理
                                mFocusValue = (Float.parseFloat(focusValueStr) + 10) / 20.0f;
                            }
                        }
                    }
                    Log.e("Camera", "对焦式: " + mFocusMode + (mFocusMode.equals("MF") ? ", 对焦值: " + mFocusValue : ""));
                }

                // 白平衡参数解析
                JSONObject whiteBalanceObj = shootObj.getJSONObject("white_balance");
                if (whiteBalanceObj != null) {
                    // 获取白平衡模式类型
                    String wbType = whiteBalanceObj.getString("type");
                    // Any non-empty type is stored as the mode; only MANUAL also reads a Kelvin
                    // value.
                    if (!TextUtils.isEmpty(wbType)) {
                        mWhiteBalanceMode = wbType;
                        
                        // 如果是手动模式，获取白平衡值
                        if ("MANUAL".equals(wbType)) {
                            String wbValue = whiteBalanceObj.getString("value");
                            if (!TextUtils.isEmpty(wbValue)) {
                                mWhiteBalanceValue = Float.parseFloat(wbValue);
                            }
                        }
                    }
                    Log.e("Camera", "白平衡模式: " + mWhiteBalanceMode + (mWhiteBalanceMode.equals("MANUAL") ? ", 白平衡值: " + mWhiteBalanceValue : ""));
                }

                // 曝光值
                currentExposure = shootObj.getIntValue("exposure_value");

                // 获取焦段参数
                String focalLength = shootObj.getString("focal_length");
                // An empty or absent focal_length keeps X1.
                if (!TextUtils.isEmpty(focalLength)) {
                    mFocalLength = focalLength;
                    Log.e("Camera", "设置焦段: " + mFocalLength);
                } else {
                    Log.e("Camera", "未接收到焦段参数");
                }

                // 获取摄像头参数
                String cameraLens = shootObj.getString("camera_lens");
                if (!TextUtils.isEmpty(cameraLens)) {
                    // Any value other than BACK_CAMERA selects the front camera.
                    isBackCamera = "BACK_CAMERA".equals(cameraLens);
                    Log.e("Camera", "设置摄像头: " + (isBackCamera ? "后置" : "前置"));
                }

                // 获取对焦提示文案
                String focusPromptText = shootObj.getString("focus_prompt_test");
                if (!TextUtils.isEmpty(focusPromptText)) {
                    mFocusPromptText = focusPromptText;
                    Log.e("Camera", "设置对焦提示文案: " + mFocusPromptText);
                }
            }
        }
        // 设置屏幕方向为竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // initViews needs the parsed options; setupListeners must follow it because it attaches
        // handlers to views found there.
        initViews();

        setupListeners();
        // 初始化 CameraX
        cameraProviderFuture = ProcessCameraProvider.getInstance(this);

        // initSettingsPanel finds its sliders itself; initGridLines also uses referenceButton,
        // which initViews has already assigned.
        initSettingsPanel();

        initGridLines();

        // The manager must exist before the texture listener below can fire openCamera.
        cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);

        // openCamera runs once the TextureView has a surface; when the surface already exists on
        // resume, onResume opens the camera instead.
        cameraPreview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                openCamera();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
        });

        // 初始化传感器
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Null on devices without an accelerometer; onResume registers the listener only when a
        // sensor was found.
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        levelIndicator = findViewById(R.id.levelIndicator);
        levelPaint = new Paint();
        levelPaint.setColor(Color.WHITE);
        levelPaint.setStrokeWidth(2);

        // 初始化对焦指示器
        focusIndicator = findViewById(R.id.focusIndicator);
        // Long press locks exposure, a new focus point unlocks and refocuses there, release
        // cancels a pending long-press task, and dragging first clears a lock. These are set after
        // initViews, which put an earlier point-change listener on the same view.
        focusIndicator.setBottomText(mFocusPromptText);
        focusIndicator.setOnLongPressListener(() -> {
            // 长按锁定AE/AF
            lockAEAF();
            isAEAFLocked = true;
        });
        focusIndicator.setOnFocusPointChangeListener((x, y) -> {
            unlockAEAF();
            isAEAFLocked = false;
            setFocusArea((int)x, (int)y);
        });

        focusIndicator.setOnFocusReleaseListener(() -> {
            if (longPressRunnable != null) {
                longPressHandler.removeCallbacks(longPressRunnable);
                longPressRunnable = null;
            }
        });

        // 拖动监听器
        focusIndicator.setOnFocusDragListener((x, y) -> {
            // 拖动时解除长按锁定
            if (isAEAFLocked) {
                // Dragging ends a lock so the new point can drive focus and exposure again; the
                // view's long-press flag is cleared to match.
                isAEAFLocked = false;
                focusIndicator.setLongPressed(false); // 重置长按状态
                unlockAEAF();
                Log.e("CameraActivity", "拖动解除AE/AF锁定");
            }
            setFocusArea((int)x, (int)y);
        });

        focusDebug = findViewById(R.id.focusDebug);

        // 根据模式调整UI
        if ("image".equals(mode)) {
            // Overrides, for image mode, the label initViews set.
            captureButton.setText("点击拍摄");
        } else {
            captureButton.setText("点击开始");
        }

        // 检查是否需要在手动对焦模式下隐藏对焦框
        if ("MF".equals(mFocusMode)) {
            // Manual focus shows neither the focus frame nor the debug overlay; setFocusArea also
            // ignores taps in this mode.
            if (focusIndicator != null) {
                focusIndicator.setVisibility(View.GONE);
            }
            if (focusDebug != null) {
                focusDebug.setVisibility(View.GONE);
            }
            Log.e("Camera", "手动对焦模式,隐藏对焦框");
        }
    }

    /**
     * Looks up views and wires nearly every control: lens buttons, teleprompter size and
     * expansion, GIF and text toggles, the two back controls, colour and exposure steps,
     * tool-panel buttons and the metering and focus-mode buttons. It ends by marking the current
     * metering and focus buttons and calling toggleSettingsPanel, which hides the settings panel;
     * focusIndicator has to be assigned before those last calls.
     */
    private void initViews() {
        cameraPreview = findViewById(R.id.cameraPreview);
        captureButton = findViewById(R.id.captureButton);
        returnButton = findViewById(R.id.returnButton);
        flipCameraButton = findViewById(R.id.flipCameraButton);
        fullscreenButton = findViewById(R.id.fullscreenButton);
        gridButton = findViewById(R.id.gridButton);
        levelButton = findViewById(R.id.levelButton);
        focusButton = findViewById(R.id.focusButton);
        gridLines = findViewById(R.id.gridLines);
        levelIndicator = findViewById(R.id.levelIndicator);
        gifImageView = findViewById(R.id.gifImageView);
        gifControlText = findViewById(R.id.gifControlText);

        textControl = findViewById(R.id.textControl);
        gifControl = findViewById(R.id.gifControl);
        if ("image".equals(mode)) {
            textControl.setVisibility(View.INVISIBLE);
        }
        textControlText = findViewById(R.id.textControlText);
        gifControlImg = findViewById(R.id.gifControlImg);
        // The icon forwards its click to the text label, so both share the label's toggle handler.
        gifControlImg.setOnClickListener(v -> {
            gifControlText.performClick();
        });
        textControlImg = findViewById(R.id.textControlImg);
        textControlImg.setOnClickListener(v -> {
            textControlText.performClick();
        });

        // 文本显示
        controlledText = findViewById(R.id.controlledText);
        expandButton = findViewById(R.id.expandButton);
        focalLengthContainer = findViewById(R.id.focalLengthContainer);
        wideAngleButton = findViewById(R.id.wideAngleButton);
        x1Button = findViewById(R.id.x1Button);
        x2Button = findViewById(R.id.x2Button);
        x3Button = findViewById(R.id.x3Button);
        // hasWide still holds its default here because no camera has been probed yet; noWide hides
        // the button later if needed.
        if (hasWide) {
            wideAngleButton.setVisibility(View.VISIBLE);
        } else {
            wideAngleButton.setVisibility(View.GONE);
        }
        wideAngleButton.setOnClickListener(v -> switchFocalLength("WIDE_ANGLE"));
        x1Button.setOnClickListener(v -> switchFocalLength("X1"));
        x2Button.setOnClickListener(v -> switchFocalLength("X2"));
        x3Button.setOnClickListener(v -> switchFocalLength("X3"));
        // Highlights the lens button for the mode read from the options.
        updateFocalLengthUI();
        expandButton.setOnClickListener(v -> toggleTextExpand());

        if (teleprompter != null && !teleprompter.isEmpty()) {
            controlledText.setText(teleprompter);
        } else {
            textControl.setVisibility(View.INVISIBLE);
            controlledText.setVisibility(View.INVISIBLE);
            expandButton.setVisibility(View.INVISIBLE);
            controlledText.setText("");
            textControlText.setEnabled(false);
        }

        // A blank or whitespace-only address hides the GIF toggle.
        if (gifUrl == null || gifUrl.isEmpty() || gifUrl.trim().isEmpty()) {
            gifControl.setVisibility(View.INVISIBLE);
        }

        collapseIconResourceId = R.drawable.ic_collapse_alt;
        expandIconResourceId = R.drawable.ic_expand;
        // 设置gif图标的点击事件
        gifControlText.setOnClickListener(v -> {
            toggleGifVisibility();
        });

        textControlText.setOnClickListener(v -> {
            toggleTextVisibility();
        });

        // AppRuntime.copyGifToInternal runs on a background thread; the drawable is then built on
        // the UI thread because it is attached to a view.
        if (gifUrl != null && !gifUrl.isEmpty()) {
            // 在后台线程复制GIF
            new Thread(() -> {
                try {
                    String gifPath = AppRuntime.copyGifToInternal(this, gifUrl);
                    // 更新UI需要在主线程执行
                    runOnUiThread(() -> {
                        try {
                            gifDrawable = new GifDrawable(gifPath);
                            // Stopped immediately so the overlay stays still until recording
                            // starts.
                            gifDrawable.stop();
                            gifImageView.setImageDrawable(gifDrawable);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }).start();
        }

        captureButton.setText("点击开始");
        // Grid lines start visible and the level indicator hidden.
        if (gridLines != null) {
            gridLines.setVisibility(View.VISIBLE);
        }
        if (levelIndicator != null) {
            levelIndicator.setVisibility(View.INVISIBLE);
        }

        // Both back controls return RESULT_OK with respond "back" and the material id, not
        // RESULT_CANCELED.
        returnButton.setOnClickListener(v -> {
            // 返回结果给调用方
            Intent resultIntent = new Intent();
            resultIntent.putExtra("respond", "back");
            resultIntent.putExtra("id", materialId);
            setResult(Activity.RESULT_OK, resultIntent);
            finish(); // 关闭活动
        });

        // setupListeners later sets the same switchCamera handler on this button again.
        flipCameraButton.setOnClickListener(v -> switchCamera());

        // 初始化文本控制相关视图
        controlledText = findViewById(R.id.controlledText);
        increaseTextSize = findViewById(R.id.increaseTextSize);
        decreaseTextSize = findViewById(R.id.decreaseTextSize);

        // 设置初始文本大小
        controlledText.setTextSize(currentTextSize);

        // 放大按钮点击事件
        increaseTextSize.setOnClickListener(v -> {
            // The bound is tested before stepping; see MIN_TEXT_SIZE for how the size can pass it
            // by one step.
            if (currentTextSize < MAX_TEXT_SIZE) {
                currentTextSize += TEXT_SIZE_STEP;
                controlledText.setTextSize(currentTextSize);
            }
        });

        // 缩小按钮点击事件
        decreaseTextSize.setOnClickListener(v -> {
            if (currentTextSize > MIN_TEXT_SIZE) {
                currentTextSize -= TEXT_SIZE_STEP;
                controlledText.setTextSize(currentTextSize);
            }
        });
        // Assigned here because updateMeteringButtons and toggleSettingsPanel, called at the end
        // of this method, read it.
        focusIndicator = findViewById(R.id.focusIndicator);
        focusIndicator.setOnFocusPointChangeListener((x, y) -> setFocusArea((int) x, (int) y));
        settingsButton = findViewById(R.id.settingsButton);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(v -> {
            // 返回结果给调用方
            Intent resultIntent = new Intent();
            resultIntent.putExtra("respond", "back");
            resultIntent.putExtra("id", materialId);
            setResult(Activity.RESULT_OK, resultIntent);
            finish(); // 关闭活动
        });
        // The panel toggled by the settings button is the layout view with id settingsPanel2.
        settingsPanel = findViewById(R.id.settingsPanel2);
        referenceButton = findViewById(R.id.referenceButton);
        toneButton = findViewById(R.id.toneButton);
        brightnessButton = findViewById(R.id.brightnessButton);

        settingsButton.setOnClickListener(v -> toggleSettingsPanel());
        toneControlPanel = findViewById(R.id.toneControlPanel);
        increaseWhiteBalance = findViewById(R.id.increaseWhiteBalance);
        decreaseWhiteBalance = findViewById(R.id.decreaseWhiteBalance);
        // 色温增加按钮点击事件
        increaseWhiteBalance.setOnClickListener(v -> {
            // Steps 100 K: from 5200 one press gives 5300 and factor (5300 − 2000) / 60 = 55 in
            // setWhiteBalance. The mode becomes MANUAL and the same value is stored so later
            // sessions and the shoot report reuse it.
            isChangeColor = true;
            if (currentTemperature < CONTROL_AWB_TEMPERATURE_RANGE.getUpper()) {
                currentTemperature += 100;
                mWhiteBalanceMode = "MANUAL";
                mWhiteBalanceValue = currentTemperature;
                setWhiteBalance(currentTemperature);
            }
        });

// 色温减小按钮点击事件
        decreaseWhiteBalance.setOnClickListener(v -> {
            isChangeColor = true;
            // Mirrors the increase button: from 5200 the 24th press reaches 2800 and further
            // presses are refused.
            if (currentTemperature > CONTROL_AWB_TEMPERATURE_RANGE.getLower()) {
                currentTemperature -= 100;
                mWhiteBalanceMode = "MANUAL";
                mWhiteBalanceValue = currentTemperature;
                setWhiteBalance(currentTemperature);
            }
        });

        toneControlPanel.setVisibility(View.GONE);
        increaseExposure = findViewById(R.id.increaseExposure);
        decreaseExposure = findViewById(R.id.decreaseExposure);

        // 增加曝光点击事件
        increaseExposure.setOnClickListener(v -> {
            // The step is 30% of the upper bound, rounded, at least 1: with the fixed range ±12
            // that is round(3.6) = 4, so from 0 the index goes 4, 8, 12 and a further press, 16,
            // is refused.
            if (exposureRange != null) {
                // 计算步进值
                int step = Math.max(1, Math.round(exposureRange.getUpper() * 0.3f));

                // 增加曝光值
                int newExposure = currentExposure + step;
                if (newExposure <= exposureRange.getUpper()) {
                    currentExposure = newExposure;
                    setExposureCompensation(currentExposure);
                    Log.d("Exposure", String.format("增加曝光值: %d (步进: %d, 范围: %d to %d)", currentExposure, step, exposureRange.getLower(), exposureRange.getUpper()));
                }
            }
        });

// 减少曝光点击事件
        decreaseExposure.setOnClickListener(v -> {
            // From 0 the index goes -4, -8, -12; -16 would leave the range and is refused.
            if (exposureRange != null) {
                // 计算步进值
                int step = Math.max(1, Math.round(exposureRange.getUpper() * 0.3f));

                // 减少曝光值
                int newExposure = currentExposure - step;
                if (newExposure >= exposureRange.getLower()) {
                    currentExposure = newExposure;
                    setExposureCompensation(currentExposure);
                    Log.d("Exposure", String.format("减少曝光值: %d (步进: %d, 范围: %d to %d)", currentExposure, step, exposureRange.getLower(), exposureRange.getUpper()));
                }
            }
        });

        settingsButtonIcon = findViewById(R.id.settingsButtonIcon);
        settingsButtonText = findViewById(R.id.settingsButtonText);
        brightnessControlPanel = findViewById(R.id.brightnessControlPanel);
        // The same views are looked up again and given the same handlers; setOnClickListener keeps
        // one listener per view, so these replace the ones above.
        increaseExposure = findViewById(R.id.increaseExposure);
        decreaseExposure = findViewById(R.id.decreaseExposure);

        // Increase exposure click listener
        increaseExposure.setOnClickListener(v -> {
            if (exposureRange != null) {
                int step = Math.max(1, Math.round(exposureRange.getUpper() * 0.3f));
                int newExposure = currentExposure + step;
                if (newExposure <= exposureRange.getUpper()) {
                    currentExposure = newExposure;
                    setExposureCompensation(currentExposure);
                    Log.d("Exposure", String.format("增加曝光值: %d (步进: %d, 范围: %d to %d)", currentExposure, step, exposureRange.getLower(), exposureRange.getUpper()));
                }
            }
        });

        // Decrease exposure click listener
        decreaseExposure.setOnClickListener(v -> {
            if (exposureRange != null) {
                int step = Math.max(1, Math.round(exposureRange.getUpper() * 0.3f));
                int newExposure = currentExposure - step;
                if (newExposure >= exposureRange.getLower()) {
                    currentExposure = newExposure;
                    setExposureCompensation(currentExposure);
                    Log.d("Exposure", String.format("减少曝光值: %d (步进: %d, 范围: %d to %d)", currentExposure, step, exposureRange.getLower(), exposureRange.getUpper()));
                }
            }
        });

        brightnessControlPanel.setVisibility(View.GONE);

        rightBar = findViewById(R.id.rightBar);
        // The right bar starts hidden.
        rightBar.setVisibility(View.INVISIBLE);
        // 网格和水平仪按钮的文字
        gridButtonText = gridButton.findViewById(android.R.id.text1);
        levelButtonText = levelButton.findViewById(android.R.id.text1);

        recordingTimeText = findViewById(R.id.recordingTimeText);
        // Shows the allowed range, e.g. min 3 and max 15 give "素材时长 3.0-15.0 s"; stopRecording
        // restores this text after a recording.
        if (maxDuration > 0) {
            recordingTimeText.setText("素材时长 " + minDuration + ".0-" + maxDuration + ".0 s");
        }
        countdownImage = findViewById(R.id.countdownImage);

        // 初始化参考线按钮
        referenceButton.setOnClickListener(v -> {
            // rightBar is never passed to togglePanel, so this call closes any open sub-panel; the
            // button then toggles the grid lines and its own border.
            closeOtherPanels(rightBar);
            boolean isVisible = gridLines.getVisibility() == View.VISIBLE;
            gridLines.setVisibility(isVisible ? View.GONE : View.VISIBLE);
            referenceButton.setBackgroundResource(isVisible ? R.drawable.button_rounded_bg : R.drawable.button_rounded_bg_borden);
        });

        // 初始化色调按钮
        toneButton.setOnClickListener(v -> {
            // closeOtherPanels resets all four tool backgrounds first, so only the button whose
            // panel ends up visible gets the border.
            closeOtherPanels(toneControlPanel);
            togglePanel(toneControlPanel);
            toneButton.setBackgroundResource(toneControlPanel.getVisibility() == View.VISIBLE ? R.drawable.button_rounded_bg_borden : R.drawable.button_rounded_bg);
        });

        // 初始化亮度按钮
        brightnessButton.setOnClickListener(v -> {
            closeOtherPanels(brightnessControlPanel);
            togglePanel(brightnessControlPanel);
            brightnessButton.setBackgroundResource(brightnessControlPanel.getVisibility() == View.VISIBLE ? R.drawable.button_rounded_bg_borden : R.drawable.button_rounded_bg);
        });

        // 初始化复制文本按钮
        ImageView copyTextButton = findViewById(R.id.copyText);
        // Copies the teleprompter text to the clipboard, with a toast for success, for empty text
        // or for any failure.
        copyTextButton.setOnClickListener(v -> {
            try {
                String textToCopy = controlledText.getText().toString();
                if (!textToCopy.isEmpty()) {
                    // 获取剪贴板管理器
                    ClipboardManager clipboard = (ClipboardManager)
                            getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                    // 创建剪贴数据对象
                    ClipData clip = ClipData.newPlainText("text",
                            textToCopy);
                    // 将数据放入剪贴板
                    clipboard.setPrimaryClip(clip);
                    // 显示复制成功提示
                    showToast("复制成功");
                    Log.e("CameraActivity", "文本已复制到剪贴板: " + textToCopy);
                } else {
                    showToast("没有可复制的内容");
                }
            } catch (Exception e) {
                Log.e("CameraActivity", "复制文本失败: " + e.getMessage());
                showToast("复制失败");
            }
        });

        // 初始化面板和按钮
        meteringButton = findViewById(R.id.meteringButton);
        focusSettingButton = findViewById(R.id.focusSettingButton);

        meteringControlPanel = findViewById(R.id.meteringControlPanel);
        focusControlPanel = findViewById(R.id.focusControlPanel);

        avgMeteringButton = findViewById(R.id.avgMeteringButton);
        centerMeteringButton = findViewById(R.id.centerMeteringButton);
        spotMeteringButton = findViewById(R.id.spotMeteringButton);
        singleFocusButton = findViewById(R.id.singleFocusButton);
        continuousFocusButton = findViewById(R.id.continuousFocusButton);

        // 测光
        meteringButton.setVisibility(View.GONE);
        // 聚焦设置
        focusSettingButton.setVisibility(View.GONE);
        // The metering and focus-mode buttons start hidden but keep their handlers.
        meteringButton.setOnClickListener(v -> {
            closeOtherPanels(meteringControlPanel);
            togglePanel(meteringControlPanel);
            meteringButton.setBackgroundResource(meteringControlPanel.getVisibility() == View.VISIBLE ? R.drawable.button_rounded_bg_borden : R.drawable.button_rounded_bg);
        });

        focusSettingButton.setOnClickListener(v -> {
            closeOtherPanels(focusControlPanel);
            togglePanel(focusControlPanel);
            focusSettingButton.setBackgroundResource(focusControlPanel.getVisibility() == View.VISIBLE ? R.drawable.button_rounded_bg_borden : R.drawable.button_rounded_bg);
        });

        // Each metering choice updates the button state, which recomputes the focus and metering
        // regions at the indicator's centre, then closes the panel.
        avgMeteringButton.setOnClickListener(v -> {
            metering_mode = 1;
            updateMeteringButtons();
            meteringControlPanel.setVisibility(View.INVISIBLE);
            meteringButton.setBackgroundResource(R.drawable.button_rounded_bg);
        });
        centerMeteringButton.setOnClickListener(v -> {
            metering_mode = 2;
            updateMeteringButtons();
            meteringControlPanel.setVisibility(View.INVISIBLE);
            meteringButton.setBackgroundResource(R.drawable.button_rounded_bg);
        });
        spotMeteringButton.setOnClickListener(v -> {
            metering_mode = 3;
            updateMeteringButtons();
            meteringControlPanel.setVisibility(View.INVISIBLE);
            meteringButton.setBackgroundResource(R.drawable.button_rounded_bg);
        });

        // Changing the focus mode reopens the camera so createCameraPreviewSession builds a
        // request with the new AF mode; an access failure is rethrown unchecked.
        singleFocusButton.setOnClickListener(v -> {
            mFocusMode = "AF_S";
            updateFocusButtons();
            focusControlPanel.setVisibility(View.INVISIBLE);
            focusSettingButton.setBackgroundResource(R.drawable.button_rounded_bg);
            try {
                reopenCamera();
            } catch (CameraAccessException e) {
                throw new RuntimeException(e);
            }
        });

        continuousFocusButton.setOnClickListener(v -> {
            mFocusMode = "AF_C";
            updateFocusButtons();
            focusControlPanel.setVisibility(View.INVISIBLE);
            focusSettingButton.setBackgroundResource(R.drawable.button_rounded_bg);
            try {
                reopenCamera();
            } catch (CameraAccessException e) {
                throw new RuntimeException(e);
            }
        });

        // On first start no camera is open, so characteristics is null and the focus and metering
        // calls inside updateMeteringButtons end in their own catch blocks; only the button states
        // change.
        updateMeteringButtons();
        updateFocusButtons();
        // Flips isSettingsPanelVisible from its initial true, hiding the panel and enabling touch
        // on the focus indicator.
        toggleSettingsPanel();

    }


    /**
     * Highlights the button for metering_mode (1 average, 2 centre, 3 spot) and rebuilds the
     * regions at the focus indicator's centre.
     */
    private void updateMeteringButtons() {
        avgMeteringButton.setBackgroundResource(metering_mode == 1 ? R.drawable.button_rounded_bg_borden : R.drawable.button_rounded_bg);
        centerMeteringButton.setBackgroundResource(metering_mode == 2 ? R.drawable.button_rounded_bg_borden : R.drawable.button_rounded_bg);
        spotMeteringButton.setBackgroundResource(metering_mode == 3 ? R.drawable.button_rounded_bg_borden : R.drawable.button_rounded_bg);
        // 当测光模式改变时，重新设置焦点区域
        setFocusArea((int) focusIndicator.getCenterX(), (int) focusIndicator.getCenterY());
    }

    /**
     * MF highlights neither button.
     */
    private void updateFocusButtons() {
        singleFocusButton.setBackgroundResource(mFocusMode.equals("AF_S") ? R.drawable.button_rounded_bg_borden : R.drawable.button_rounded_bg);
        continuousFocusButton.setBackgroundResource(mFocusMode.equals("AF_C") ? R.drawable.button_rounded_bg_borden : R.drawable.button_rounded_bg);
    }

    /**
     * Hides the remembered panel unless it is the one about to open, and resets every tool
     * button's background; passing null closes whatever is open.
     */
    private void closeOtherPanels(View currentPanel) {
        if (currentOpenPanel != null && currentOpenPanel != currentPanel) {
            currentOpenPanel.setVisibility(View.INVISIBLE);
            currentOpenPanel = null;
        }

        // 重置各工具按钮背景
        brightnessButton.setBackgroundResource(R.drawable.button_rounded_bg);
        toneButton.setBackgroundResource(R.drawable.button_rounded_bg);
        meteringButton.setBackgroundResource(R.drawable.button_rounded_bg);
        focusSettingButton.setBackgroundResource(R.drawable.button_rounded_bg);
    }

    /**
     * Shows or hides one panel and records it as the open one; hiding uses INVISIBLE, which keeps
     * the panel's layout space.
     */
    private void togglePanel(View panel) {
        if (panel.getVisibility() == View.VISIBLE) {
            panel.setVisibility(View.INVISIBLE);
            currentOpenPanel = null;
        } else {
            panel.setVisibility(View.VISIBLE);
            currentOpenPanel = panel;
        }
    }

    /**
     * Shows the icon for mFocalLength: WIDE_ANGLE uses the x3 drawable, X1 x1, X2 x2 and any other
     * value x4; a null mode hides the icon.
     */
    private void updateFocalLengthDisplay() {
        if (mFocalLength != null) {
            int resourceId;
            switch (mFocalLength) {
                case "WIDE_ANGLE":
                    resourceId = R.drawable.x3;
                    break;
                case "X1":
                    resourceId = R.drawable.x1;
                    break;
                case "X2":
                    resourceId = R.drawable.x2;
                    break;
                default:
                    resourceId = R.drawable.x4;
                    break;
            }
            focalLengthText.setImageResource(resourceId);
            focalLengthText.setVisibility(View.VISIBLE);
        } else {
            focalLengthText.setVisibility(View.GONE);
            Log.e("Camera", "未设置焦段，隐藏显示");
        }
    }


    private void setupListeners() {
        captureButton.setOnClickListener(v -> {
            // In video mode the button toggles recording; in any other mode it takes a preview
            // snapshot.
            if ("video".equals(mode)) {
                if (isRecording) {
                    stopRecording();
                } else {
                    startRecording();
                }
            } else {
                takePicture();
            }
        });

        flipCameraButton.setOnClickListener(v -> switchCamera());
        fullscreenButton.setOnClickListener(v -> toggleFullscreen());
        gridButton.setOnClickListener(v -> toggleGrid());
        levelButton.setOnClickListener(v -> toggleLevel());
        focusButton.setOnClickListener(v -> toggleFocus());
    }


    /**
     * Opens PandoraEntry with the options' url in a new task; this activity is not finished.
     */
    private void toggleFullscreen() {
        Intent intent = new Intent(this, PandoraEntry.class);
        intent.putExtra("url", url);

        // 添加 Intent 标志以确保新页面是一个新的实例
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);
    }

    /**
     * The label names the next action: after hiding the grid it reads 开, after showing it 关. It is
     * looked up among the button's children on each call.
     */
    private void toggleGrid() {
        boolean isShowing = gridLines.getVisibility() == View.VISIBLE;
        gridLines.setVisibility(isShowing ? View.GONE : View.VISIBLE);
        gridButton.setSelected(!isShowing);

        TextView gridText = gridButton.findViewById(android.R.id.text1);
        // 更新文字
        gridText.setText(isShowing ? "开" : "关");
    }

    /**
     * Toggles the level indicator, closes any open sub-panel and refreshes the indicator at once
     * instead of waiting for the next sensor event.
     */
    private void toggleLevel() {
        boolean isShowing = levelIndicator.getVisibility() == View.VISIBLE;
        levelIndicator.setVisibility(isShowing ? View.GONE : View.VISIBLE);
        closeOtherPanels(rightBar);
        // 更新边框
        levelButton.setBackgroundResource(isShowing ? R.drawable.button_rounded_bg : R.drawable.button_rounded_bg_borden);

        // 立即更新水平仪显示状态
        if (!isShowing) { // 如果正在显示水平仪
            // Here level means a smoothed angle under 0.5°, whereas sensor events test the raw x
            // acceleration.
            updateLevelIndicator(Math.abs(currentRotation) < 0.5f);
        }
    }



    /**
     * Changes the lens mode. When idle, the camera is reopened so getWideCameraId can pick a
     * camera for the new mode. While recording, the current segment is stopped, and 500 ms later a
     * new file, recorder and record session are made on the same device with the new zoom; the old
     * file joins storeVideoPath and the timer continues, so stopRecording later merges all
     * segments.
     */
    private void switchFocalLength(String mFocalLength) {
        // Reselecting the current mode does nothing.
        if (this.mFocalLength.equals(mFocalLength)) {
            return;
        }

        // 保存当前录制状态
        boolean wasRecording = isRecording;
        // Time recorded so far: a start 7,300 ms ago gives 7300, and the resumed segment sets
        // recordStartTime that far back so the display continues from 00:07.
        long recordedDuration = System.currentTimeMillis() - recordStartTime;
        // Kept because videoFile is replaced by the next segment's file before the old path is
        // recorded.
        File tempVideoFile = videoFile;

        try {
            // Only the session is closed; cameraDevice stays open so the new session needs no
            // reopen.
            if (wasRecording) {
                // 停止当前录制并关闭会话
                if (mediaRecorder != null) {
                    mediaRecorder.stop();
                    mediaRecorder.reset();
                }
                if (captureSession != null) {
                    captureSession.close();
                    captureSession = null;
                }
            }

            this.mFocalLength = mFocalLength;
            updateFocalLengthUI();

            if (wasRecording) {
                // 延迟后以新焦距继续录制
                new Handler().postDelayed(() -> {
                    try {
                        // The new file and recorder are configured the same way as in
                        // startRecordingAfterCountdown.
                        videoFile = CameraVideoHelper.createVideoFile();
                        mediaRecorder = new MediaRecorder();
                        int rotation = getWindowManager().getDefaultDisplay().getRotation();
                        Size[] videoSizes = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                                .getOutputSizes(MediaRecorder.class);
                        mediaRecorder = CameraVideoHelper.configureMediaRecorder(mediaRecorder, videoFile, rotation, isBackCamera, ORIENTATIONS, videoSizes);

                        SurfaceTexture texture = cameraPreview.getSurfaceTexture();
                        Surface previewSurface = new Surface(texture);
                        Surface recorderSurface = mediaRecorder.getSurface();

                        cameraDevice.createCaptureSession(Arrays.asList(previewSurface, recorderSurface), new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigured(@NonNull CameraCaptureSession session) {
                                try {
                                    captureSession = session;
                                    previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                                    previewRequestBuilder.addTarget(previewSurface);
                                    previewRequestBuilder.addTarget(recorderSurface);
                                    // setupCameraParameters runs after stabilization and sets
                                    // continuous-video AF and auto AWB (manual gains only when
                                    // currentTemperature is not 5200), then the zoom for the new
                                    // mode; ISO, shutter and manual focus are not reapplied on
                                    // this path.
                                    applyOpticalStabilization();
                                    setupCameraParameters(previewRequestBuilder);
                                    session.setRepeatingRequest(previewRequestBuilder.build(), null, null);
                                    mediaRecorder.start();

                                    // 计时从已录制的时长继续
                                    recordStartTime = System.currentTimeMillis() - recordedDuration;

                                    // 记录切换前已录制的视频片段
                                    if (tempVideoFile != null) {
                                        // Only the previous segment is added here; stopRecording
                                        // appends the current one before merging.
                                        storeVideoPath += (storeVideoPath.isEmpty() ? "" : ",") + tempVideoFile.getAbsolutePath();
                                    }
                                } catch (CameraAccessException e) {
                                    Log.e("CameraActivity", "配置录制会话失败", e);
                                }
                            }

                            @Override
                            public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                                Log.e("CameraActivity", "配置录制会话失败");
                            }
                        }, null);
                    } catch (Exception e) {
                        Log.e("CameraActivity", "恢复录制失败: " + e.getMessage());
                        // A failure leaves isRecording false, so the next capture-button press
                        // starts a new recording instead of stopping.
                        isRecording = false;
                    }
                }, 500);
            } else {
                reopenCamera();
            }
        } catch (Exception e) {
            Log.e("CameraActivity", "切换焦距失败: " + e.getMessage());
            showToast("切换焦距失败");
        }
    }

    /**
     * Closes session and device, sleeps 100 ms on the calling thread, then runs openCamera, which
     * reselects the camera id from isBackCamera and mFocalLength.
     */
    private void reopenCamera() throws CameraAccessException {
        try {
            // 关闭当前摄像头
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }

            // 等待相机资源释放后重新打开
            Thread.sleep(100);
            openCamera();
        } catch (InterruptedException e) {
            Log.e("CameraActivity", "重新打开相机被中断: " + e.getMessage());
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The provider argument is not used: this closes session and device and reopens through
     * Camera2 without reopenCamera's pause.
     */
    private void startCamera(ProcessCameraProvider cameraProvider) {
        try {
            // 关闭当前摄像头
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }


            // 重新打开摄像头
            openCamera();
        } catch (Exception e) {
            Log.e("CameraActivity", "启动相机失败", e);
        }
    }

    /**
     * Shows or hides the focus indicator and marks the focus button to match.
     */
    private void toggleFocus() {
        boolean isShowing = focusIndicator.getVisibility() == View.VISIBLE;
        focusIndicator.setVisibility(isShowing ? View.GONE : View.VISIBLE);
        focusButton.setSelected(!isShowing);

    }




    /**
     * Refuses to start while no device is open; otherwise the 3-2-1 countdown runs first.
     */
    private void startRecording() {
        if (cameraDevice == null) {
            // 如果相机未准备好，直接退出
            showToast("相机未准备好");
            return;
        }
        startCountdown(this::startRecordingAfterCountdown);
    }

    /**
     * Shows 3, 2, 1 with a shrink-and-fade animation, then runs onFinish. Timeline: 3 at 0 ms, 2
     * at 1000 ms, 1 at 2000 ms, finish at 2500 ms. The capture button stays disabled and hidden
     * until then; the finishing run re-enables it and the record session callback shows it again.
     */
    private void startCountdown(Runnable onFinish) {
        captureButton.setEnabled(false);
        captureButton.setVisibility(View.INVISIBLE);
        recordingTimeText.setVisibility(View.INVISIBLE);

        // A one-element array so the anonymous Runnable can advance the index between runs.
        int[] currentIndex = {0}; // 使用数组来存储当前索引，这样可以在内部类中修改

        Runnable countdownRunnable = new Runnable() {
            @Override
            public void run() {
                if (currentIndex[0] < countdownImages.length) {
                    // 设置当前要显示的数字图片
                    countdownImage.setImageResource(countdownImages[currentIndex[0]]);
                    countdownImage.setVisibility(View.VISIBLE);

                    // 设置初始缩放和透明度
                    countdownImage.setScaleX(1.5f);
                    countdownImage.setScaleY(1.5f);
                    countdownImage.setAlpha(1f);

                    // 添加动画效果：缩小到原始大小并逐渐消失
                    countdownImage.animate()
                            .scaleX(1.0f)
                            .scaleY(1.0f)
                            .alpha(0f) // 逐渐消失
                            .setDuration(900) // 动画持续0.9秒
                            .start();

                    // 继续更新下一个数字
                    if (currentIndex[0] < countdownImages.length - 1) {
                        // The last frame waits only 500 ms before the finishing run.
                        countdownHandler.postDelayed(this, 1000); // 每秒更新
                    } else {
                        countdownHandler.postDelayed(this, 500); // 停留0.5秒完全消失
                    }
                    // Incremented after posting; the posted run reads the new index when it fires.
                    currentIndex[0]++;
                } else {
                    // 倒计时结束
                    countdownImage.setVisibility(View.GONE);
                    captureButton.setEnabled(true);
                    onFinish.run(); // 执行录制操作
                }
            }
        };
        countdownHandler.post(countdownRunnable);
    }



    /**
     * Replaces the preview session with a record session. A new file and MediaRecorder are
     * configured, the preview buffer is sized from the recorder's supported sizes, and a
     * TEMPLATE_RECORD builder targeting both surfaces receives every saved setting. Once the
     * session is configured, repeating starts, then the recorder, and the UI switches to recording
     * mode. The timer starts right after the session is requested, before it is configured.
     */
    private void startRecordingAfterCountdown() {
        try {
            // 刷新预览前，先停止先前的会话，释放相机资源
            if (captureSession != null) {
                captureSession.stopRepeating();
                captureSession.close();
                captureSession = null;
            }

            videoFile = CameraVideoHelper.createVideoFile();


            // 获取摄像头支持的输出大小
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            android.util.Size[] videoSizes = map.getOutputSizes(MediaRecorder.class);

            // 创建 MediaRecorder
            mediaRecorder = new MediaRecorder();

            // 获取当前屏幕方向并配置 MediaRecorder
            int rotation = getWindowManager().getDefaultDisplay().getRotation();

            mediaRecorder = CameraVideoHelper.configureMediaRecorder(mediaRecorder, videoFile, rotation, isBackCamera, ORIENTATIONS, videoSizes);

            // 设置预览
            SurfaceTexture texture = cameraPreview.getSurfaceTexture();
            // Chosen from the recorder's sizes rather than the preview sizes, so preview and video
            // use the same size choice.
            android.util.Size previewSize = CameraHelper.getBestSupportedSize(videoSizes, previewViewSize.x, previewViewSize.y);

            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());

            // The arguments are swapped relative to the Size: a 1920x1080 size gives the view a
            // 1080:1920 portrait ratio.
            cameraPreview.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());

            Surface previewSurface = new Surface(texture);
            Surface recorderSurface = mediaRecorder.getSurface();

            // 在配置 captureSession 之前确保所有参数都已设置

            // 创建 CaptureRequest.Builder
            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            previewRequestBuilder.addTarget(previewSurface);
            previewRequestBuilder.addTarget(recorderSurface);

            applyOpticalStabilization();
            // 保留手动设置的参数
            if (mCurrentIso > 0) {
                // A manual ISO switches auto-exposure off so SENSOR_SENSITIVITY takes effect.
                previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_OFF);
                previewRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, mCurrentIso);
                Log.e("Camera", "录制时保留ISO设置: " + mCurrentIso);
            }

            if (mShutterSpeed > 0) {
                Range<Long> range = characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
                if (range != null) {
                    // Clamped into the sensor's range and stored back, so the reported shutter
                    // matches what was requested: 1 s with an upper limit of 0.5 s becomes
                    // 500,000,000 ns.
                    mShutterSpeed = (Math.max(range.getLower(), Math.min(mShutterSpeed, range.getUpper())));
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_OFF);
                    previewRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, mShutterSpeed);
                    Log.e("Camera", "录制时保留快门速度: " + mShutterSpeed + "ns");
                }
            }

            // 对焦模式设置
            switch (mFocusMode) {
                case "AF_S":
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                    break;

                case "AF_C":
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                    break;

                // Manual focus scales the minimum focus distance (diopters, where 0 is infinity)
                // by mFocusValue: 0.5 with a minimum of 10 diopters gives 5 diopters, about 20 cm.
                // An absent key throws on unboxing and the outer catch ends the attempt with a
                // log.
                case "MF":
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                    float maxFocusDistance = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
                    float distance = mFocusValue * maxFocusDistance;
                    previewRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, distance);
                    Log.e("Camera", "录制时保留手动对焦距离: " + distance);
                    break;
            }

            // A held AE/AF lock forces AF_AUTO whatever mFocusMode says.
            if (isAEAFLocked) {
                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            }

            // 白平衡设置
            switch (mWhiteBalanceMode) {
                case "AUTO":
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
                    Log.e("Camera", "录制时保留自动白平衡模式");
                    break;

                case "DAYLIGHT":
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT);
                    Log.e("Camera", "录制时保留日光白平衡模式");
                    break;

                case "INCANDESCENT":
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_INCANDESCENT);
                    Log.e("Camera", "录制时保留白炽灯白平衡模式");
                    break;

                case "FLUORESCENT":
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_FLUORESCENT);
                    Log.e("Camera", "录制时保留荧光灯白平衡模式");
                    break;

                case "CLOUDY":
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT);
                    Log.e("Camera", "录制时保留阴天白平衡模式");
                    break;

                case "SHADE":
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_SHADE);
                    Log.e("Camera", "录制时保留阴影白平衡模式");
                    break;

                // MANUAL turns AWB off and sets gains from the stored Kelvin value: 5500 K gives
                // (5500 − 2000) / 60 = 58.3, truncated to factor 58.
                case "MANUAL":
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_OFF);

                    float colorTemp = (mWhiteBalanceValue - 2000) / 60f;
                    RggbChannelVector wbGains = computeTemperature((int) colorTemp);
                    previewRequestBuilder.set(CaptureRequest.COLOR_CORRECTION_GAINS, wbGains);
                    previewRequestBuilder.set(CaptureRequest.COLOR_CORRECTION_MODE,  CaptureRequest.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX);
                    break;

                // Any other mode name records with auto white balance.
                default:
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
                    Log.e("Camera", "录制时使用默认自动白平衡模式");
                    break;
            }

            if (currentExposure != 0) {
                previewRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, currentExposure);
                Log.e("Camera", "录制时保留曝光补偿: " + currentExposure);
            }

            if (isAEAFLocked) {
                previewRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, true);

            }

            // 如果存在测光矩形，设置到预览请求中
            if (meteringRectangles != null) {
                previewRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, meteringRectangles);
                Log.e("Camera", "录制时保留测光模式: " + metering_mode);
            }

            // 检查是否需要设置色温

            if (isChangeColor) {
                // Runs after the mode switch, so a colour-button change wins over any
                // white-balance mode; the gains come from currentTemperature.
                previewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_OFF);

                float colorTemp = (this.currentTemperature - 2000) / 60f;
                RggbChannelVector wbGains = computeTemperature((int) colorTemp);
                previewRequestBuilder.set(CaptureRequest.COLOR_CORRECTION_GAINS, wbGains);
                previewRequestBuilder.set(CaptureRequest.COLOR_CORRECTION_MODE,  CaptureRequest.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX);
            }

            // The lens mode's zoom is applied last, after all exposure and colour settings.
            setupCameraFocalLength(previewRequestBuilder);

            List<Surface> surfaces = new ArrayList<>();
            surfaces.add(previewSurface);
            surfaces.add(recorderSurface);

            cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    try {
                        captureSession = session;
                        session.setRepeatingRequest(previewRequestBuilder.build(), null, null);
                        mediaRecorder.start();

                        isRecording = true;

                        // The movement-driven refocus loop is halted for the whole recording; the
                        // preview session stopRecording rebuilds refocuses once when it starts.
                        stopAutoFocus();

                        // The overlay animates only while recording and visible.
                        if (gifDrawable != null && gifImageView.getVisibility() == View.VISIBLE) {
                            gifDrawable.start();
                        }

                        // 更新 UI
                        captureButton.setBackgroundResource(R.drawable.bg_stop_button);
                        captureButton.setText("结束");
                        captureButton.setVisibility(View.VISIBLE);


                        // Clicking the settings button runs toggleSettingsPanel, closing the panel
                        // before the button is hidden.
                        if (isSettingsPanelVisible) {
                            settingsButton.performClick();
                        }

                        settingsButton.setVisibility(View.INVISIBLE);

                        // 隐藏返回按钮
                        backButton.setVisibility(View.INVISIBLE);
                        // 隐藏翻转相机按钮
                        flipCameraButton.setVisibility(View.INVISIBLE);
                    } catch (Exception e) {
                        Log.e("CameraActivity", "配置会话失败", e);
                        // Any failure while starting releases the recorder.
                        releaseMediaRecorder();
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    Log.e("CameraActivity", "创建录制会话失败");
                    showToast("创建录制会话失败");
                    releaseMediaRecorder();
                }
            }, null);

            // Set as soon as the session is requested, so the timer includes the time taken to
            // configure it.
            recordStartTime = System.currentTimeMillis();  // 记录开始时间
            startRecordingTimer();  // 启动计时器
        } catch (Exception e) {
            Log.e("CameraActivity", "开始录制失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Ends a recording. The timer stops and the range label returns, the recorder is stopped and
     * released, and the clip's real length is read from its metadata. A clip that failed to stop
     * or is shorter than minDuration seconds is deleted and the segment list cleared; otherwise
     * the segments are merged or the single file goes to the preview screen. The finally block
     * restores the idle controls and rebuilds a preview session.
     */
    private void stopRecording() {
        try {
            // 停止计时器
            if (recordingHandler != null && recordingRunnable != null) {
                recordingHandler.removeCallbacks(recordingRunnable);
            }
            // 重置 UI 显示为最初状态
            if (recordingTimeText != null && maxDuration > 0) {
                recordingTimeText.setText("素材时长 " + minDuration + ".0-" + maxDuration + ".0 s");
            }
            // 停止录制
            boolean hasValidVideo = false;
            try {
                if (mediaRecorder != null) {
                    // MediaRecorder.stop throws when no valid data was recorded, which marks the
                    // clip invalid.
                    mediaRecorder.stop();
                    hasValidVideo = true;
                }
            } catch (Exception e) {
                Log.e("CameraActivity", "停止录制失败: " + e.getMessage());
                hasValidVideo = false;
            } finally {
                releaseMediaRecorder();
            }

            // Stays 0 when the file does not exist or has no duration tag, which then fails the
            // minimum-length test.
            long recordedDuration = 0;
            MediaMetadataRetriever retriever = null;
            try {
                if (videoFile != null && videoFile.exists()) {
                    retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(videoFile.getAbsolutePath());
                    String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    if (duration != null) {
                        recordedDuration = Long.parseLong(duration);
                        Log.e("CameraActivity", "实际视频时长: " + recordedDuration + "ms");
                    }
                }
            } catch (Exception e) {
                Log.e("CameraActivity", "获取视频时长失败，使用估计值: " + e.getMessage());
                // Wall-clock time is used only when reading the metadata throws.
                recordedDuration = System.currentTimeMillis() - recordStartTime;
                Log.e("CameraActivity", "估计视频时长: " + recordedDuration + "ms");
            } finally {
                if (retriever != null) {
                    try {
                        retriever.release();
                    } catch (Exception e) {
                        Log.e("CameraActivity", "释放MediaMetadataRetriever失败: " + e.getMessage());
                    }
                }
            }
            // 视频时长判定，少于最短时长无效
            if (!hasValidVideo || recordedDuration < minDuration * 1000L) {
                // E.g. with min_duration 3, a 2,950 ms clip is rejected and its file deleted.
                showToast("视频时长不满足");
                if (videoFile != null && videoFile.exists()) {
                    videoFile.delete();
                }
                storeVideoPath = "";
            } else {
                // A non-empty list means lens switches left earlier segments; the current file is
                // added last so mergeVideoFiles joins them in recording order.
                if (!storeVideoPath.isEmpty()) {
                    storeVideoPath = storeVideoPath + "," + videoFile.getAbsolutePath();
                    mergeVideoFiles();
                } else {
                    startPreviewActivity();
                }
            }
        } catch (Exception e) {
            Log.e("CameraActivity", "停止录制异常: " + e.getMessage());
            e.printStackTrace();
        } finally {
            isRecording = false;
            if (captureButton != null) {
                captureButton.setBackgroundResource(R.drawable.bg_capture_button);
                captureButton.setText("点击开始");  // 更新按钮文本
            }
            if (settingsButton != null) {
                settingsButton.setVisibility(View.VISIBLE);
            }
            if (backButton != null) {
                backButton.setVisibility(View.VISIBLE);
            }
            if (flipCameraButton != null) {
                flipCameraButton.setVisibility(View.VISIBLE);
                // Both branches rebuild the preview; createCameraPreviewSession returns early when
                // the texture or the device is gone, as after onPause.
                createCameraPreviewSession();
            } else {
                createCameraPreviewSession();
            }
        }
    }

    /**
     * reset, then release; the field is cleared even when that throws, so a half-released recorder
     * is never reused.
     */
    private void releaseMediaRecorder() {
        try {
            if (mediaRecorder != null) {
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder = null;
            }
        } catch (Exception e) {
            Log.e("CameraActivity", "释放 MediaRecorder 失败: " + e.getMessage());
            mediaRecorder = null;
        }
    }

    /**
     * Flips the facing and reopens; getWideCameraId then searches the other facing. get() blocks
     * until the provider future completes.
     */
    private void switchCamera() {
        isBackCamera = !isBackCamera;
        try {
            ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
            startCamera(cameraProvider);
        } catch (ExecutionException | InterruptedException e) {
            Log.e("CameraActivity", "Error switching camera: ", e);
        }
    }

    /**
     * Wires the colour-temperature and exposure sliders.
     */
    private void initSettingsPanel() {
        whiteBalanceSeekBar = findViewById(R.id.whiteBalanceSeekBar);
        exposureSeekBar = findViewById(R.id.exposureSeekBar);

        // 白平衡滑块
        whiteBalanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags count. Progress maps linearly onto 2000–7000 K: 50 of a maximum
                // of 100 gives 4500 K.
                if (fromUser) {
                    // 映射到 2000K-7000K
                    float kelvin = 2000 + (progress * 5000.0f / seekBar.getMax());
                    setWhiteBalance(kelvin);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        exposureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This slider drives CameraX exposure compensation and does nothing while camera
                // is null.
                if (camera != null && fromUser) {
                    ExposureState exposureState = camera.getCameraInfo().getExposureState();
                    if (!exposureState.isExposureCompensationSupported()) return;

                    Range<Integer> range = exposureState.getExposureCompensationRange();
                    int min = range.getLower();
                    int max = range.getUpper();
                    int allSteps = max - min;

                    // 将进度映射到曝光补偿范围
                    int exposureIndex = min + (progress * allSteps / seekBar.getMax());

                    // Progress maps linearly onto the reported range: -12..12 with a maximum of
                    // 100 and progress 25 gives -12 + 25 × 24 / 100 = -6.
                    camera.getCameraControl().setExposureCompensationIndex(exposureIndex);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }


    /**
     * Grid lines start on, with the reference button bordered to match.
     */
    private void initGridLines() {
        gridLines = findViewById(R.id.gridLines);
        gridLines.setVisibility(View.VISIBLE);
        referenceButton.setBackgroundResource(R.drawable.button_rounded_bg_borden);
    }

    /**
     * Flips the settings panel, its icon and its label; when hiding, it also enables touches on
     * the focus indicator and closes any open sub-panel.
     */
    private void toggleSettingsPanel() {
        isSettingsPanelVisible = !isSettingsPanelVisible;
        settingsPanel.setVisibility(isSettingsPanelVisible ? View.VISIBLE : View.INVISIBLE);
        settingsButton.setSelected(isSettingsPanelVisible);
        if (isSettingsPanelVisible) {
            settingsButtonIcon.setImageResource(R.drawable.ic_collapse_alt);
            settingsButtonText.setText("收起");
        } else {
            settingsButtonIcon.setImageResource(R.drawable.setting);
            focusIndicator.canTouch = true;
            settingsButtonText.setText("设置");
            closeOtherPanels(null);
        }

    }

    /**
     * Opens the camera for the current facing and lens mode. cameraOperationLock serializes whole
     * calls; mCameraLock, also taken by the device callbacks, guards the device fields. Any open
     * device and session are closed first, the id comes from getWideCameraId, and its
     * characteristics are stored before opening so onOpened can build the preview. Without camera
     * permission it returns silently; other failures are logged. With a null handler the callbacks
     * run on the calling thread's looper.
     */
    private void openCamera() {
        synchronized (cameraOperationLock) { // <-- 使用专门的锁
            try {
                // 检查摄像头权限
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                synchronized (mCameraLock) {
                    // 1. 确保之前的会话完全关闭
                    if (cameraDevice != null) {
                        cameraDevice.close();
                        cameraDevice = null;
                    }
                    if (captureSession != null) {
                        captureSession.close();
                        captureSession = null;
                    }
                    mCameraOpened = false;
                    // 2. 选择摄像头
                    String cameraId = "";
                    if (isBackCamera) {
                        cameraId = getWideCameraId(CameraCharacteristics.LENS_FACING_BACK); // 后置广角
                    } else {
                        cameraId = getWideCameraId(CameraCharacteristics.LENS_FACING_FRONT); // 前置
                    }
                    characteristics = cameraManager.getCameraCharacteristics(cameraId);
                    cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                        @Override
                        public void onOpened(CameraDevice camera) {
                            synchronized (mCameraLock) {
                                // The preview is built as soon as the device is ready, still
                                // holding mCameraLock.
                                cameraDevice = camera;
                                mCameraOpened = true;
                                createCameraPreviewSession();
                            }
                        }

                        @Override
                        public void onDisconnected(CameraDevice camera) {
                            synchronized (mCameraLock) {
                                // On disconnect or error the device is closed and forgotten;
                                // nothing reopens it until the next openCamera call, such as the
                                // one onResume makes.
                                camera.close();
                                cameraDevice = null;
                                mCameraOpened = false;
                            }
                        }

                        @Override
                        public void onError(CameraDevice camera, int error) {
                            synchronized (mCameraLock) {
                                camera.close();
                                cameraDevice = null;
                                mCameraOpened = false;
                                Log.e("CameraActivity", "相机打开错误: " + error);
                            }
                        }
                    }, null);
                }
            } catch (Exception e) {
                Log.e("CameraActivity", "打开相机失败: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets isVideoStabilizationSupported when the camera lists CONTROL_VIDEO_STABILIZATION_MODE_ON
     * and the optical flag when it lists LENS_OPTICAL_STABILIZATION_MODE_ON. It runs from
     * applyOpticalStabilization for each new request builder.
     */
    private void checkStabilizationSupport(CameraCharacteristics characteristics) {
        // 检测可用的视频防抖模式
        isVideoStabilizationSupported = false;
        int[] videoStabilizationModes = characteristics.get(
                CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
        if (videoStabilizationModes == null || videoStabilizationModes.length == 0) {
            Log.e("CameraActivity", "Optical stabilization not available");
        } else {
            for (int stabilizationMode : videoStabilizationModes) {
                if (stabilizationMode == CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON) {
                    isVideoStabilizationSupported = true;
                    Log.d("CameraActivity", "Using video stabilization.");
                    break;
                }
            }
        }
        // 检测可用的镜头光学防抖模式
        int[] opticalStabilizationModes = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
        if (opticalStabilizationModes == null || opticalStabilizationModes.length == 0) {
            Log.e("CameraActivity", "Optical stabilization not available");
        } else {
            for (int stabilizationMode : opticalStabilizationModes) {
                if (stabilizationMode == CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_ON) {
                    // isOpticalStabilizationSupported is only ever set to true here and is not
                    // reset, so a value from an earlier call carries over.
                    isOpticalStabilizationSupported = true;
                    break;
                }
            }
        }

    }

    /**
     * Builds and starts the preview-only session. It picks a preview size, sizes the texture,
     * creates a TEMPLATE_RECORD builder and applies focus mode, white balance, exposure, colour
     * temperature, focus and metering regions, AE lock, zoom and stabilization from the saved
     * fields. Once configured it starts repeating and calls setFocusArea at the view centre, which
     * refocuses and rebuilds the metering regions. It returns silently when the texture, the sizes
     * or the device are missing.
     */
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

            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface previewSurface = new Surface(texture);

            // Checked after the texture is sized, so the view still gets its aspect ratio while
            // the device is closed.
            if (cameraDevice == null) return;

            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            previewRequestBuilder.addTarget(previewSurface);

            // 设置自动对焦模式
            int focusMode = -1;
            // An unknown mode leaves -1, which matches no case below, so the template's AF mode
            // stays.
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
                    // Minimum focus distance in diopters times a 0..1 position: 0 focuses at
                    // infinity, 1 at the closest distance.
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

                // Preview uses continuous-picture AF for AF_C, while recording uses
                // continuous-video.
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
            // Names map to Camera2 AWB modes; an unknown name leaves -1, which matches no case,
            // and the template's AWB mode stays.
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
                    // Gains from the stored Kelvin value, e.g. 6000 K gives factor 66.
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
            // A temperature changed by the buttons overrides the mode chosen above with manual
            // gains.
            if (currentTemperature != 5200) { // 如果不是默认的5200K
                // Integer division: 5300 K gives 3300 / 60 = 55.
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

            // Zoom and stabilization are applied last; stabilization re-reads support from the
            // current characteristics.
            setupCameraFocalLength(previewRequestBuilder);
            applyOpticalStabilization();

            cameraDevice.createCaptureSession(Arrays.asList(previewSurface),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession session) {
                            // The device can be closed while the session is still configuring.
                            if (cameraDevice == null) return;

                            captureSession = session;
                            try {
                                captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, null);

                                // 设置初始FocusIndicator位置为预览区域中心
                                int centerX = cameraPreview.getWidth() / 2;
                                int centerY = cameraPreview.getHeight() / 2;
                                // Refocusing at the centre of the view also sets lastFocusArea and
                                // meteringRectangles for later requests.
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

    /**
     * Optical stabilization is requested only when both the video and the optical modes are
     * listed; it must run after previewRequestBuilder has been replaced for the new session.
     */
    private void applyOpticalStabilization(){
        // 检查防抖模式是否可用，可用时开启光学防抖
            checkStabilizationSupport(characteristics);
            if(isVideoStabilizationSupported && isOpticalStabilizationSupported){
                previewRequestBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_ON);
            }
    }

    /**
     * Applies the lens mode to a request. Focal lengths are sorted ascending; WIDE_ANGLE takes the
     * shortest, X1 the one closest to 26, X2 and X3 the one closest to 52 or 78 unless it is under
     * 1.8× or 2.8× the shortest, in which case a 2× or 3× centre crop of the shortest is used. On
     * API 30+ a zoom ratio of 0.6 (wide with hasWide) or 1.0 (X1) is also set. Errors, including
     * an absent max-digital-zoom key, are logged and end the method.
     */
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
                        // E.g. lengths [4.3, 6.8]: 6.8 is closest to 52 but 6.8 / 4.3 ≈ 1.58 is
                        // under 1.8, so the shortest lens is cropped 2× instead.
                        if (targetFocalLength / focalLengths[0] < 1.8f) {
                            // 如果找不到合适的长焦镜头，使用数字变焦
                            digitalZoom = 2.0f;
                            targetFocalLength = focalLengths[0];
                        }
                        break;

                    case "X3":
                        // 3倍焦距模式：选择78mm等效焦距或使用数字变焦
                        targetFocalLength = findClosestFocalLength(focalLengths, 78.0f);
                        // The same test for 3×: 6.8 / 4.3 is under 2.8, giving a 3× crop of the
                        // 4.3 mm lens.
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
                        // The crop is centred and 1/zoom of each side: a 4000x3000 array at 2×
                        // gives Rect(1000, 750, 3000, 2250). Digital zoom has already been clamped
                        // to 1 through the maximum digital zoom.
                        int centerX = activeRect.width() / 2;
                        int centerY = activeRect.height() / 2;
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


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Range<Float> range = characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
                    Log.e("CameraActivity", "Available Optical Stabilization: " + range);  
                    if (range != null) {
                        // X2 and X3 set no zoom ratio here and rely on the focal length and crop
                        // above.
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
        // Returns the listed length nearest the target; ties keep the earlier, shorter one after
        // sorting. The array must be non-empty.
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
        // Applies a Kelvin value as manual colour gains when the camera lists
        // CONTROL_AWB_MODE_OFF, then resubmits through updatePreview; otherwise it only logs.
        // previewRequestBuilder must exist, or the catch block absorbs the failure.
        try {
            int manualAwbMode = CaptureRequest.CONTROL_AWB_MODE_OFF;
            boolean manualSupported = false;
            // 检查相机是否支持手动白平衡
            int[] availableAWBModes = characteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
            if (availableAWBModes != null) {
                for (int availableMode : availableAWBModes) {
                    if (availableMode == manualAwbMode) {
                        manualSupported = true;
                        break;
                    }
                } 
            }
            
            if (manualSupported) {

                previewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, manualAwbMode);
                
                // E.g. 4500 K gives (4500 − 2000) / 60 = 41.7, truncated to 41.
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

                // updatePreview also reasserts the AF mode before resubmitting.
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
        // Linear gains in factor with both greens at 1. Factor 53 (5200 K) gives red 0.635 +
        // 0.0208333 × 53 ≈ 1.739 and blue 3.7420394 − 0.0287829 × 53 ≈ 2.217; factor 13 (2800 K)
        // gives about 0.906 and 3.368.
        return new RggbChannelVector(
                .635f + (.0208333f * factor),
                1,
                1,
                3.7420394f + (-0.0287829f * factor));
    }

    // 选择宽高比最接近目标尺寸的预览尺寸
    private Size getOptimalPreviewSize(Size[] sizes, int width, int height) {
        // Returns the size whose width/height ratio is nearest width/height; the first of equally
        // near candidates wins and an empty array gives null.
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
        // Resubmits previewRequestBuilder as the repeating request; does nothing without an open
        // device and session.
        if (cameraDevice == null || captureSession == null) {
            return;
        }

        try {
            // 重新应用当前的对焦模式
            // The AF mode follows mFocusMode as at session creation: AF_S auto, MF off, else continuous.
            int afMode = "AF_S".equals(mFocusMode) ? CaptureRequest.CONTROL_AF_MODE_AUTO
                    : "MF".equals(mFocusMode) ? CaptureRequest.CONTROL_AF_MODE_OFF : CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, afMode);

            captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, null);
        } catch (CameraAccessException e) {
            Log.e("CameraActivity", "更预览失败", e);
        }
    }

    /**
     * Stops and restarts the repeating request with the builder's current contents; skipped while
     * no session exists.
     */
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

    /**
     * Reopens the camera 100 ms after resume when the texture survived (a first start waits for
     * the texture listener instead), registers the accelerometer, resumes the overlay during a
     * recording and clears the stored video segment list.
     */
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
            if (isRecording && isGifVisible) {
                gifDrawable.start();  // 录制中且可见才启动
            }
        }

        // Segments recorded before the pause are dropped from the list here.
        storeVideoPath = ""; // 重置视频路径
    }

    /**
     * Releases the camera in an order the later steps rely on: a pending long press is cancelled,
     * the AE/AF lock is released while the session still exists, the refocus loop stops, and then
     * session and device are closed. A recording in progress is stopped afterwards, and its
     * preview rebuild finds no device and returns.
     */
    @Override
    protected void onPause() {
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
        // Releases the recorder whether or not a recording was active.
        releaseMediaRecorder();
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }
        if (gifDrawable != null) {
            gifDrawable.stop();
        }
    }

    /**
     * Toggles the overlay with INVISIBLE so the layout does not shift, swaps the icon, and runs
     * the animation only when visible during a recording.
     */
    private void toggleGifVisibility() {
        isGifVisible = !isGifVisible;
        gifImageView.setVisibility(isGifVisible ? View.VISIBLE : View.INVISIBLE); // 使用INVISIBLE
        // collapseIconResourceId marks the shown state and expandIconResourceId the hidden state;
        // the text toggle uses the same pair.
        gifControlImg.setImageResource(isGifVisible ? collapseIconResourceId : expandIconResourceId);

        if (gifDrawable == null) return;
        if (isGifVisible && isRecording) {
            gifDrawable.start();
        } else {
            gifDrawable.stop();
        }
    }

    /**
     * Toggles the teleprompter and its expand button; hiding also collapses an expanded box back
     * to 200 dp so it reappears at normal height.
     */
    private void toggleTextVisibility() {
        isTextVisible = !isTextVisible;
        controlledText.setVisibility(isTextVisible ? View.VISIBLE : View.INVISIBLE); // 使用INVISIBLE
        textControlImg.setImageResource(isTextVisible ? collapseIconResourceId : expandIconResourceId);

        // 同步控制展开按钮的可见性
        if (!isTextVisible) {
            // 当关闭视图时，隐藏展开按钮并恢复默认高度
            expandButton.setVisibility(View.INVISIBLE); // 使用INVISIBLE
            if (isExpanded) {
                // 恢复默认高度
                isExpanded = false;
                // 200 dp at density 3.0 is 600 px; the system density is used, as in
                // toggleTextExpand.
                int defaultHeight = (int) (NORMAL_HEIGHT_DP * Resources.getSystem().getDisplayMetrics().density); // 默认高度 200dp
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

    /**
     * Switches the teleprompter between 400 dp and 200 dp, e.g. 1100 px and 550 px at density
     * 2.75, and swaps the arrow icon.
     */
    private void toggleTextExpand() {
        isExpanded = !isExpanded;

        // 修改文本框高度
        float density = Resources.getSystem().getDisplayMetrics().density;
        float newHeight = isExpanded ? EXPANDED_HEIGHT_DP * density : NORMAL_HEIGHT_DP * density; // 展开400dp，收缩200dp
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) controlledText.getLayoutParams();
        params.height = (int) newHeight;
        controlledText.setLayoutParams(params);

        // 更新按钮图标
        expandButton.setImageResource(isExpanded ? R.drawable.ic_collapse_one : R.drawable.ic_expand_more);
    }

    /**
     * Only a visible indicator is rotated to currentRotation; the view with this id must be a
     * LevelIndicatorView for the cast.
     */
    private void updateLevelIndicator(boolean isLevel) {
        if (levelIndicator.getVisibility() == View.VISIBLE) {
            levelIndicator.setRotation(currentRotation);
            ((LevelIndicatorView) levelIndicator).setIsLevel(isLevel);
        }
    }

    /**
     * Sorts sizes largest first by width, then height, and returns the one whose height/width
     * ratio is nearest the preview ratio normalised to at most 1. With the default 1080x1920
     * target (0.5625), 1920x1080 matches exactly while 1440x1080 (0.75) does not; among equal
     * ratios the larger, earlier size is kept.
     */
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
        // A target wider than tall is inverted so it compares with height/width: 1920/1080 becomes
        // 0.5625.
        if (previewRatio > 1) {
            previewRatio = 1 / previewRatio;
        }
        for (Size size : sortedSizes) {
            float sizeRatio = (float) size.getHeight() / size.getWidth();
            // 寻找最接近预览尺寸比例的分辨率
            if (Math.abs(sizeRatio - previewRatio) < Math.abs((float) bestSize.getHeight() / bestSize.getWidth() - previewRatio)) {
                bestSize = size;
            }
        }
        return  bestSize;
    }


    /**
     * Handles a tap or drag at view coordinates. The point is mapped to sensor coordinates
     * (rotated for a 90° sensor), a square a tenth of the shorter array side is stored as
     * lastFocusArea, the refocus loop is cancelled and a focus scan started there, the region is
     * drawn on the debug view, and the metering regions are rebuilt for the same point even when
     * the focus part throws. Manual focus ignores the call.
     */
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
            // With a 90° sensor the view's y runs along the sensor's x and the view's x runs
            // backwards along its y. Tap (540, 960) on a 1080x1920 view with a 4000x3000 array
            // gives focusX = 960 × 4000 / 1920 = 2000 and focusY = 540 × 3000 / 1080 = 1500.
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
            int focusAreaSize = Math.min(sensorArraySize.width(), sensorArraySize.height()) / 10;
            // A 300-unit square around (2000, 1500) is (1850, 1350, 2150, 1650). Edges are
            // clamped, so a tap at (0, 0), which maps to (0, 3000), gives the smaller (0, 2850,
            // 150, 3000).
            Rect focusRect = new Rect(
                    clamp(focusX - focusAreaSize / 2, 0, sensorArraySize.width()),
                    clamp(focusY - focusAreaSize / 2, 0, sensorArraySize.height()),
                    clamp(focusX + focusAreaSize / 2, 0, sensorArraySize.width()),
                    clamp(focusY + focusAreaSize / 2, 0, sensorArraySize.height())
            );

            lastFocusArea = new MeteringRectangle(focusRect, MeteringRectangle.METERING_WEIGHT_MAX);
            Log.e("AutoFocus", "设置对焦区域：" + focusRect.toString());

            // 触发自动对焦
            stopAutoFocus();
            // The loop was cancelled just above; performAutoFocus restarts it on completion in
            // AF_C.
            performAutoFocus(lastFocusArea);

            // 更新 UI
            int displayX = x, displayY = y;
            // Maps the sensor point back for drawing: (2000, 1500) returns to (540, 960).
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

    /**
     * Limits value to the range min..max.
     */
    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }


    //获取对焦区域
    private Rect getFocusRect(int x, int y,int previewWidth,int previewHeight) {
        // Converts a screen touch into a small rectangle in SCALER_CROP_REGION terms: x and y are
        // scaled by previewHeight/screenWidth and previewWidth/screenHeight, the x result is
        // offset by half the gap between the crop height and previewHeight, and the rectangle
        // spans 10 dp from that point with the axes swapped. The builder must already hold a crop
        // region.
        int screenWidth = getScreenWidth();
        int screenHeight = getScreenHeight();
        float focusX = ((float)previewHeight / screenWidth) * x;
        float focusY = ((float)previewWidth / screenHeight) *  y;
        Log.i("FocusDebug","focusX=" + focusX + ",focusY=" + focusY);
        Rect cameraRect = previewRequestBuilder.get(CaptureRequest.SCALER_CROP_REGION);
        //获取图片矩形尺寸区域
        Log.i("FocusDebug","camera pic area size=" + cameraRect.toString());

        int cutDx = (cameraRect.height() - previewHeight) / 2;
        Log.i("FocusDebug","cutDx=" + cutDx);

        int halfTouchWidth = dip2px(this,10);
        int halfTouchHeight = dip2px(this,10);

        return new Rect((int)(focusY),(int)(focusX) + cutDx,(int)(focusY+halfTouchHeight),(int)(focusX + cutDx + halfTouchWidth));
    }

    /**
     * Rounds to the nearest pixel: 10 dp at density 2.75 is 27.5 + 0.5, giving 28.
     */
    private int dip2px(Context context, float dipValue) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * density + 0.5f);
    }

    private int getScreenWidth() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return dm.widthPixels;
    }


    private int getScreenHeight() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return dm.heightPixels;
    }


    /**
     * Flips the right bar and the reference button's selected state.
     */
    private void toggleReference() {
        isRightBarVisible = !isRightBarVisible;
        rightBar.setVisibility(isRightBarVisible ? View.VISIBLE : View.INVISIBLE);
        referenceButton.setSelected(isRightBarVisible);
    }

    /**
     * These toggles use GONE and setSelected and do not record the panel in currentOpenPanel,
     * unlike the button handlers in initViews.
     */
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

    /**
     * Clamps the index to exposureRange, writes it to the builder and the current session, and
     * stores it in currentExposure only when a builder exists; without a session only the builder
     * changes.
     */
    private void setExposureCompensation(int value) {
        try {
            int exposure = Math.max(exposureRange.getLower(),
                    Math.min(exposureRange.getUpper(), value));

            if (previewRequestBuilder != null) {
                previewRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposure);
                currentExposure = exposure;


                if (captureSession != null) {
                    captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, null);
                }

                Log.d("CameraActivity", "设置曝光补偿: " + exposure);
            }
        } catch (Exception e) {
            Log.e("CameraActivity", "设置曝光补偿失败: " + e.getMessage());
        }
    }



    /**
     * Takes a still by copying the TextureView's current frame, so the picture has the view's
     * resolution and preview scaling. It is saved at JPEG quality 100 in the public Pictures
     * folder and handed to MaterialPreviewActivity; the result returns to onActivityResult under
     * REQUEST_CODE.
     */
    private void takePicture() {
        try {
            if (cameraDevice == null || cameraPreview == null) {
                showToast("相机未准备好");
                return;
            }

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
                // The bitmap is recycled once compressed; nothing reads it afterwards.
                bitmap.recycle();

                // 拍照成功后启动预览界面
                Intent intent = new Intent(CameraActivity.this, MaterialPreviewActivity.class);
                intent.putExtra("filePath", file.getAbsolutePath());
                intent.putExtra("mode", "image");
                intent.putExtra("id", materialId);
                intent.putExtra("option", optionsStr);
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

    /**
     * Handles the preview screen and the settings screen. RESULT_OK returns the material id,
     * respond (default "ok"), tailor and the temporary paths joined with those collected earlier,
     * then finishes. RESULT_FIRST_USER only appends the new paths and keeps this screen open for
     * another take; RESULT_CANCELED changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE) {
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
                // Joining rule: stored "a.jpg" with new "b.jpg" gives "a.jpg,b.jpg"; an empty
                // store gives just the new value, and an empty new value keeps the store.
                backIntent.putExtra("temporary_cover", storeCoverPath.isEmpty() ? newCover : TextUtils.isEmpty(newCover) ? storeCoverPath : storeCoverPath + "," + newCover);
                String newVideo = data.getStringExtra("temporary_video");
                backIntent.putExtra("temporary_video", storeVideoPath.isEmpty() ? newVideo : TextUtils.isEmpty(newVideo) ? storeVideoPath : storeVideoPath + "," + newVideo);
                String newImage = data.getStringExtra("temporary_image");
                backIntent.putExtra("temporary_image", storeImagePath.isEmpty() ? newImage : TextUtils.isEmpty(newImage) ? storeImagePath : storeImagePath + "," + newImage);
                // 传递 tailor 字段
                boolean tailor = data.getBooleanExtra("tailor", false);
                // tailor defaults to false when the preview screen did not set it.
                backIntent.putExtra("tailor", tailor);
                setResult(RESULT_OK, backIntent);
                finish();
            } else if (resultCode == RESULT_CANCELED) {
            } else if (resultCode == RESULT_FIRST_USER) {
                // Empty or absent paths are not appended, so no empty entries appear between
                // commas.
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
        // Back from app settings: permissions are checked again because the user may have changed
        // them there.
        if (requestCode == REQUEST_SETTINGS) {
            if (checkPermissions()) {
                initCameraActivityOrFinish();
            } else {
                showToast("未获得必要权限，无法使用该功能");
                finish();
            }
        }
    }



    // 执行对焦操作
    private void performAutoFocus(MeteringRectangle focusArea) {
        // Runs one focus scan on a region: repeating stops, AF is set to AUTO on the region, AE
        // regions come from meteringRectangles or the same region, and a single capture carries AF
        // and AE precapture START triggers. On completion both triggers return to IDLE, repeating
        // resumes, isAutoFocusing clears and, in AF_C without a lock, the 800 ms movement loop
        // restarts.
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
            // A scan needs AF_AUTO; the builder stays in AUTO afterwards until another path writes
            // the AF mode.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);

            // 4. 设置对焦区域
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{focusArea});
            if (CameraActivity.this.meteringRectangles != null) {
                previewRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, CameraActivity.this.meteringRectangles);
            } else {
                previewRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{focusArea});
            }

            // 5. 触发对焦
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            // Triggers are one-shot values; left at START in the repeating request they would
            // restart the scan on every frame, which is why the completion callback resets them.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);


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
                    // A failed focus frame restarts the preview and the focus loop as a completed one does.
                    onCaptureCompleted(session, request, null);
                }
            }, null);

        } catch (CameraAccessException | IllegalStateException e) {
            Log.e("AutoFocus", "执行对焦操作失败", e);
        }
    }

    // 开始定时对焦
    private void startAutoFocus() {
        // Schedules a check every 800 ms: when a focus area exists, no scan is running and the
        // accelerometer shows movement, it runs performAutoFocus on lastFocusArea. The task
        // reposts itself only while the mode is AF_C and no lock is held; an earlier task is
        // removed first so only one is scheduled.
        Log.e("AutoFocus", "准备开始定时对焦任务");

        // 确保不重复创建 Handler
        if (autoFocusHandler == null) {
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
        // Cancels the pending check and clears isAutoFocusing; a scan already sent still completes
        // and may schedule the loop again in AF_C.
        Log.e("AutoFocus", "停止定时对焦任务");
        isAutoFocusing = false;
        if (autoFocusHandler != null && autoFocusRunnable != null) {
            autoFocusHandler.removeCallbacks(autoFocusRunnable);

        }
    }

    /**
     * Reports movement when any axis of the raw reading differs from the filtered one by more than
     * 0.05: filtered x 0.10 against raw 0.20 differs by 0.10, which counts. Before the first
     * sensor event it reports movement.
     */
    private boolean hasCameraMoved() {
        if (isFirstAcceleration) {
            Log.e("AutoFocus", "首次检测移动，返回 true");
            return true;
        }

        float deltaX = Math.abs(lastAcceleration[0] - currentAcceleration[0]);
        float deltaY = Math.abs(lastAcceleration[1] - currentAcceleration[1]);
        float deltaZ = Math.abs(lastAcceleration[2] - currentAcceleration[2]);

        boolean moved = deltaX > MOVEMENT_THRESHOLD || deltaY > MOVEMENT_THRESHOLD || deltaZ > MOVEMENT_THRESHOLD;
        Log.e("AutoFocus", String.format("移动检测 - deltaX=%.3f, deltaY=%.3f, deltaZ=%.3f, moved=%b",
                deltaX, deltaY, deltaZ, moved));

        return moved;
    }


    /**
     * 设置指定区域为测光区域
     */
    private void setMeteringArea(int touchX, int touchY) {
        // Rebuilds meteringRectangles for metering_mode and the touch point, writes them into the
        // builder with an AE precapture START, sends one capture and returns to repeating with the
        // trigger at IDLE. Average uses the whole array, centre-weighted the middle 30% of each
        // side, spot a square a tenth of the shorter side around the touch, and any other code the
        // middle fifth. Without a session the capture call throws into the catch block.
        try {
            // 获取相机传感器区域大小
            Rect sensorArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            if (sensorArraySize == null) {
                Log.e("Metering", "无法获取传感器区域大小");
                return;
            }

            // 将触摸点坐标转换为传感器坐标系
            int sensorX, sensorY;
            int previewWidth = cameraPreview.getWidth();
            int previewHeight = cameraPreview.getHeight();

            // Same mapping as setFocusArea, so a spot region lands on the focus point.
            if (characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) == 90) {
                sensorX = touchY * sensorArraySize.width() / previewHeight;
                sensorY = (previewWidth - touchX) * sensorArraySize.height() / previewWidth;
            } else {
                sensorX = touchX * sensorArraySize.width() / previewWidth;
                sensorY = touchY * sensorArraySize.height() / previewHeight;
            }

            // 计算测光区域大小（默认为传感器区域的1/10）
            int meteringAreaWidth = Math.min(sensorArraySize.width(), sensorArraySize.height()) / 10;
            int meteringAreaHeight = meteringAreaWidth;

            // 根据测光模式设置不同的测光区域
            switch (metering_mode) {
                case 1: // 平均测光
                    // 使用整个传感器区域作为测光区域
                    meteringRectangles = new MeteringRectangle[] {
                            new MeteringRectangle(
                                    sensorArraySize,  // 使用整个传感器区域
                                    MeteringRectangle.METERING_WEIGHT_MAX // 最大权重
                            )
                    };
                    Log.e("Metering", "使用平均测光模式");
                    break;

                case 2: // 中央重点测光
                    // 使用传感器中央区域作为测光区域（约占整个画面的30%）
                    int centerWidth = sensorArraySize.width() * 3 / 10;
                    // 4000x3000 gives a 1200x900 box at (1400, 1050).
                    int centerHeight = sensorArraySize.height() * 3 / 10;
                    int centerX = (sensorArraySize.width() - centerWidth) / 2;
                    int centerY = (sensorArraySize.height() - centerHeight) / 2;

                    meteringRectangles = new MeteringRectangle[] {
                            new MeteringRectangle(
                                    centerX,
                                    centerY,
                                    centerWidth,
                                    centerHeight,
                                    MeteringRectangle.METERING_WEIGHT_MAX // 最大权重
                            )
                    };
                    Log.e("Metering", "使用中央权重测光模式");
                    break;

                // Spot around sensor point (2000, 1500) on a 4000x3000 array: 300x300 starting at
                // (1850, 1350). Only the corner is clamped; the size is fixed.
                case 3: // 点测光
                    // 使用触摸点周围小区域作为测光区域
                    meteringRectangles = new MeteringRectangle[] {
                            new MeteringRectangle(
                                    clamp(sensorX - meteringAreaWidth/2, 0, sensorArraySize.width()),
                                    clamp(sensorY - meteringAreaHeight/2, 0, sensorArraySize.height()),
                                    meteringAreaWidth,
                                    meteringAreaHeight,
                                    MeteringRectangle.METERING_WEIGHT_MAX // 最大权重
                            )
                    };
                    Log.e("Metering", "使用点测光模式");
                    break;

                // Middle fifth: 4000x3000 gives 800x600 at (1600, 1200).
                default:
                    // 默认使用画面中央1/5区域测光
                    meteringRectangles = new MeteringRectangle[] {
                            new MeteringRectangle(
                                    sensorArraySize.width() * 2 / 5,
                                    sensorArraySize.height() * 2 / 5,
                                    sensorArraySize.width() / 5,
                                    sensorArraySize.height() / 5,
                                    MeteringRectangle.METERING_WEIGHT_MAX
                            )
                    };
                    Log.e("Metering", "使用默认测光模式");
            }

            // 更新预览请求
            if (previewRequestBuilder != null) {
                // 设置自动曝光区域
                previewRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, meteringRectangles);

                // 触发新的曝光计算
                previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                        CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);

                // 应用新的测光设置
                captureSession.capture(previewRequestBuilder.build(),
                        new CameraCaptureSession.CaptureCallback() {
                            @Override
                            public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                                           @NonNull CaptureRequest request,
                                                           @NonNull TotalCaptureResult result) {
                                // The precapture trigger must not stay in the repeating request,
                                // so it returns to IDLE before repeating resumes.
                                try {
                                    // 恢复正常预览
                                    previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                                            CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
                                    session.setRepeatingRequest(previewRequestBuilder.build(),
                                            null, null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, null);
            }
        } catch (Exception e) {
            Log.e("Metering", "设置测光区域失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 启动录制计时器
     */
    private void startRecordingTimer() {
        // Every 100 ms shows elapsed mm:ss, toasts once when maxDuration seconds are reached, and
        // stops the recording at 59 s whatever maxDuration is. E.g. 12,345 ms shows 00:12.
        Log.e("Camera", "启动录制计时器");

        recordingTimeText.setVisibility(View.VISIBLE);
        hasShowDurationToast = false;

        recordingRunnable = new Runnable() {
            @Override
            public void run() {
                // 更新计时显示
                long elapsedMillis = System.currentTimeMillis() - recordStartTime;
                String timeStr = String.format("%02d:%02d",
                        (elapsedMillis / 1000) / 60,
                        (elapsedMillis / 1000) % 60);
                recordingTimeText.setText(timeStr);

                // 检查是否达到最大时长
                if (elapsedMillis >= maxDuration * 1000L && !hasShowDurationToast) {
                    // The flag prevents a toast on every tick after the limit.
                    hasShowDurationToast = true;
                    // 使用runOnUiThread来显示Toast
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast("视频时长已满足");
                        }
                    });
                }

                // 达到59秒时结束录制
                if (elapsedMillis >= 59000) { // 59 seconds
                    // This run does not repost; stopRecording also removes any pending tick.
                    Log.e("Camera", "达到59秒，自动停止录制");
                    stopRecording();
                } else {
                    // 继续下一次更新
                    recordingHandler.postDelayed(this, 100);
                }
            }
        };

        // 开始计时
        recordingHandler.post(recordingRunnable);
    }

    /**
     * 启动预览页面
     */
    private void startPreviewActivity() {
        // The segments are merged (and deleted) or dropped by now: only videoFile is reported.
        storeVideoPath = "";
        // 启动预览界面
        Intent intent = new Intent(CameraActivity.this, MaterialPreviewActivity.class);
        // Hands the clip, mode, id and options to the preview screen, along with a shoot JSON
        // describing the settings used in the same shape initCameraActivity parses.
        intent.putExtra("filePath", videoFile.getAbsolutePath());
        intent.putExtra("mode", "video");
        intent.putExtra("id", materialId);
        intent.putExtra("option", optionsStr);

        // 构建拍摄参数信息
        JSONObject shootInfo = new JSONObject();

        // 测光模式
        switch (metering_mode) {
            // Metering codes are written back as option names, the reverse of initCameraActivity.
            case 1:
                shootInfo.put("metering_mode", "AVG_METERING");
                break;
            case 2:
                shootInfo.put("metering_mode", "CENTRAL_WRIGHT_METERING");
                break;
            case 3:
                shootInfo.put("metering_mode", "POINT_METERING");
                break;
            default:
                // 其他模式不写入测光模式
                break;
        }

        // ISO
        JSONObject isoObj = new JSONObject();
        if (mCurrentIso > 0) {
            isoObj.put("type", "MANUAL");
            isoObj.put("value", String.valueOf(mCurrentIso));
        } else {
            isoObj.put("type", "AUTO");
            isoObj.put("value", "");
        }
        shootInfo.put("iso", isoObj);

        // 快门速度
        JSONObject shutterSpeedObj = new JSONObject();
        if (mShutterSpeed > 0) {
            shutterSpeedObj.put("type", "MANUAL");
            // Nanoseconds back to seconds: 10,000,000 ns is reported as "0.01".
            shutterSpeedObj.put("value", String.valueOf(mShutterSpeed / 1000000000.0)); // 纳秒转秒
        } else {
            shutterSpeedObj.put("type", "AUTO");
            shutterSpeedObj.put("value", "");
        }
        shootInfo.put("shutter_speed", shutterSpeedObj);

        // 对焦模式
        JSONObject focusObj = new JSONObject();
        focusObj.put("type", mFocusMode);
        if ("MF".equals(mFocusMode)) {
            // 转换回原始焦距值
            float actualFocus = mFocusValue * 20f - 10f; // 将0-1的值转换回-10到10
            // 0..1 back to -10..10: 0.5 is reported as "0.0" and 0.75 as "5.0".
            focusObj.put("value", String.valueOf(actualFocus));
        } else {
            focusObj.put("value", "");
        }
        shootInfo.put("focus", focusObj);

        // 白平衡
        JSONObject wbObj = new JSONObject();
        // After a colour-button press the mode reads MANUAL with the buttons' Kelvin value.
        wbObj.put("type", mWhiteBalanceMode);
        if ("MANUAL".equals(mWhiteBalanceMode)) {
            wbObj.put("value", String.valueOf(mWhiteBalanceValue)); // 添加色温值
        } else {
            wbObj.put("value", "");
        }
        shootInfo.put("white_balance", wbObj);

        // 曝光补偿
        shootInfo.put("exposure_value", currentExposure);

        // 焦段
        shootInfo.put("focal_length", mFocalLength);

        // 添加摄像头信息
        shootInfo.put("camera_lens", isBackCamera ? "BACK_CAMERA" : "FRONT_CAMERA");

        intent.putExtra("shoot", shootInfo.toString());

        startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Tears down in order: a running recording is stopped (its finally rebuilds a preview only if
     * device and texture remain), then session, device, preview listener, surface, subscriptions,
     * GIF and every handler are released, and isActivityDestroyed turns later showToast calls into
     * no-ops. If any step throws, the catch block still calls super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        try {
            Log.e("CameraActivity", "onDestroy - 释放所有资源");

            // 1. 停止录制
            if (isRecording) {
                stopRecording();
            }

            // 2. 关闭相机会话
            if (captureSession != null) {
                try {
                    captureSession.close();
                    captureSession = null;
                } catch (Exception e) {
                    Log.e("CameraActivity", "关闭相机会话失败: " + e.getMessage());
                }
            }

            // 3. 关闭相机设备
            if (cameraDevice != null) {
                try {
                    cameraDevice.close();
                    cameraDevice = null;
                } catch (Exception e) {
                    Log.e("CameraActivity", "关闭相机设备失败: " + e.getMessage());
                }
            }

            // 4. 释放相机管理器
            if (cameraManager != null) {
                cameraManager = null;
            }

            // 5. 释放预览资源
            if (cameraPreview != null) {
                cameraPreview.setSurfaceTextureListener(null);
                cameraPreview = null;
            }

            // 6. 释放所有请求构建器
            if (previewRequestBuilder != null) {
                previewRequestBuilder = null;
            }

            // 7. 释放表面
            if (previewSurface != null) {
                previewSurface.release();
                previewSurface = null;
            }

            // 8. 清理所有订阅
            if (compositeDisposable != null && !compositeDisposable.isDisposed()) {
                // clear disposes every held subscription before the field is dropped.
                compositeDisposable.clear();
                compositeDisposable = null;
            }

            // 9. 释放GIF资源
            if (gifDrawable != null) {
                try {
                    gifDrawable.stop();
                    gifDrawable.recycle();
                } catch (Exception e) {
                    Log.e("CameraActivity", "释放GIF资源失败: " + e.getMessage());
                }
                gifDrawable = null;
            }

            // 10. 清理Handler
            if (autoFocusHandler != null) {
                // removeCallbacksAndMessages(null) drops every pending task on that handler; the
                // same is done for the countdown, recording and long-press handlers.
                autoFocusHandler.removeCallbacksAndMessages(null);
                autoFocusHandler = null;
            }

            if (countdownHandler != null) {
                countdownHandler.removeCallbacksAndMessages(null);
                countdownHandler = null;
            }

            if (recordingHandler != null) {
                recordingHandler.removeCallbacksAndMessages(null);
                recordingHandler = null;
            }

            if (longPressHandler != null) {
                longPressHandler.removeCallbacksAndMessages(null);
                longPressHandler = null;
            }

            // 11. 设置标志
            isActivityDestroyed = true;

            // 12. 释放其他资源
            gifImageView = null;
            gifControlText = null;
            bitmapDrawable = null;
            bitmapDrawable1 = null;

            // 13. 调用父类的onDestroy
            super.onDestroy();

            Log.e("CameraActivity", "onDestroy - 所有资源释放完成");
        } catch (Exception e) {
            Log.e("CameraActivity", "onDestroy失败: " + e.getMessage());
            super.onDestroy();
        }
    }

    /**
     * 点击一次设置按钮，并按 disable 设置其可用状态
     */
    private void disableLeftButtons(boolean disable) {
        // performClick runs toggleSettingsPanel, so each call flips the panel before setting the
        // button's enabled state.
        if (settingsButton != null) {
            settingsButton.performClick();
            settingsButton.setEnabled(!disable);
        }
    }



    /**
     * 在主线程显示短Toast，Activity销毁后不再显示
     */
    private void showToast(final String message) {
        if (isActivityDestroyed) return;

        runOnUiThread(() -> {
            if (!isActivityDestroyed) {  // 双重检查
                Toast.makeText(
                        getApplicationContext(),
                        message,
                        Toast.LENGTH_SHORT
                ).show();
            }
        });
    }


    /**
     * 合并当前的多个视频分段到一个文件
     */
    private void mergeVideoFiles() {
        // Joins the segments in storeVideoPath into one file with FFmpegKit, synchronously on the
        // calling thread. Each segment is first re-encoded into temp_i.mp4 in the external cache
        // with the same settings (hardware H.264, 30 fps, a key frame each second, mono 44.1 kHz
        // AAC) so the concat demuxer can copy streams without another encode. On success the
        // originals and temp files are deleted and the merged file goes to preview; on any failure
        // the first segment goes to preview instead.
        try {
            showToast("正在处理视频...");
            File finalVideo = CameraVideoHelper.createVideoFile();
            String[] segmentPaths = storeVideoPath.split(",");
            List<String> convertedPaths = new ArrayList<>();

            // 1. 确保每个片段都进行转码并生成新的转码文件
            for (int i = 0; i < segmentPaths.length; i++) {
                // The segment index names the temp file: "a.mp4,b.mp4" gives temp_0.mp4 and
                // temp_1.mp4, and -y overwrites any left from an earlier merge.
                File convertedFile = new File(getExternalCacheDir(), "temp_" + i + ".mp4");
                FFmpegSession session = FFmpegKit.execute(String.format(
                        "-i \"%s\" " +  // 输入文件
                                "-c:v h264_mediacodec " +  // 使用MediaCodec硬件编码器
                                "-force_key_frames \"expr:gte(t,n_forced*1)\" " + // 每秒1个关键帧
                                "-vsync 1 " +  // 视频同步
                                "-r 30 " +    // 帧率
                                "-b:v 20M " + // 视频码率
                                "-maxrate 25M " + // 最大码率
                                "-bufsize 25M " + // 缓冲区大小
                                "-c:a aac " + // 音频编码
                                "-ar 44100 " + // 采样率
                                "-ac 1 " +   // 单声道
                                "-y \"%s\"",  // 覆盖写入
                        segmentPaths[i], convertedFile.getAbsolutePath()
                ));

                // A failed transcode throws, and the catch block falls back to the first segment.
                if (!ReturnCode.isSuccess(session.getReturnCode())) {
                    Log.e("CameraActivity", "转码失败: " + session.getLogsAsString());
                    throw new RuntimeException("视频转码失败");
                }
                convertedPaths.add(convertedFile.getAbsolutePath());
            }

            // 2. 创建文件列表
            File filelist = new File(getExternalCacheDir(), "videos.txt");
            StringBuilder content = new StringBuilder();
            for (String path : convertedPaths) {
                // One concat line per file, such as file '/…/temp_0.mp4'; -safe 0 lets the demuxer
                // accept these absolute paths.
                content.append("file '").append(path).append("'\n");
            }
            try (FileOutputStream fos = new FileOutputStream(filelist)) {
                fos.write(content.toString().getBytes());
            }

            // 3. 合并转码后的文件
            String mergeCmd = String.format(
                    "-f concat -safe 0 -i \"%s\" " +
                            "-c copy " +  // 直接复制流，不重新编码
                            "-movflags +faststart " +  // 优化网络播放
                            "-y \"%s\"",
                    filelist.getAbsolutePath(),
                    finalVideo.getAbsolutePath()
            );

            Log.d("CameraActivity", "合并命令: " + mergeCmd);
            FFmpegSession mergeSession = FFmpegKit.execute(mergeCmd);

            if (ReturnCode.isSuccess(mergeSession.getReturnCode())) {
                Log.d("CameraActivity", "视频合并成功");
                // 清理原始分段文件
                for (String path : segmentPaths) {
                    new File(path).delete();
                }
                // 清理转码文件
                for (String path : convertedPaths) {
                    new File(path).delete();
                }
                filelist.delete();
                // The merged file becomes videoFile, which startPreviewActivity reports.
                videoFile = finalVideo;
                startPreviewActivity();
            } else {
                Log.e("CameraActivity", "视频合并失败: " + mergeSession.getLogsAsString());
                showToast("视频处理失败");
                // 清理所有临时文件
                for (String path : convertedPaths) {
                    new File(path).delete();
                }
                filelist.delete();
                if (finalVideo.exists()) {
                    finalVideo.delete();
                }
                // A merge failure keeps the original segments and reports only the first.
                videoFile = new File(segmentPaths[0]);
                startPreviewActivity();
            }
        } catch (Exception e) {
            Log.e("CameraActivity", "合并视频失败: " + e.getMessage());
            e.printStackTrace();
            showToast("视频处理失败");
            String[] segmentPaths = storeVideoPath.split(",");
            videoFile = new File(segmentPaths[0]);
            startPreviewActivity();
        }
    }


    /**
     * 设置相机参数
     * @param builder
     */
    private void setupCameraParameters(CaptureRequest.Builder builder) {
        // Base record settings for a resumed segment: continuous-video AF, auto AWB, video
        // stabilization, face-priority scene and auto control mode, plus exposure compensation,
        // colour temperature when changed, and the last focus region. Metering regions and zoom
        // are written to previewRequestBuilder rather than builder; its one caller passes that
        // same builder.
        try {
            // 设置自动对焦模式
            builder.set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            // 设置自动白平衡
            builder.set(CaptureRequest.CONTROL_AWB_MODE,
                    CaptureRequest.CONTROL_AWB_MODE_AUTO);
            // 设置视频稳定模式
            builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                    CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON);

            // 设置拍摄模式系列参数

            builder.set(CaptureRequest.CONTROL_SCENE_MODE,
                    CaptureRequest.CONTROL_SCENE_MODE_FACE_PRIORITY);
            builder.set(CaptureRequest.CONTROL_MODE,
                    CaptureRequest.CONTROL_MODE_AUTO);

            // 设置曝光补偿
            if (currentExposure != 0) {
                builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, currentExposure);
            }

            // 色温处理
            if (currentTemperature != 5200) { // 只有当色温不是默认值时才设置
                // E.g. 4800 K gives 2800 / 60 = 46.
                int factor = (currentTemperature - 2000) / 60;
                // 将色温值转换为RGB增益
                RggbChannelVector colorTemperatureGains = computeTemperature(factor);

                // 设置手动白平衡
                builder.set(CaptureRequest.CONTROL_AWB_MODE,
                        CaptureRequest.CONTROL_AWB_MODE_OFF);
                builder.set(CaptureRequest.COLOR_CORRECTION_GAINS, colorTemperatureGains);
                builder.set(CaptureRequest.COLOR_CORRECTION_MODE,
                        CaptureRequest.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX);
            }

            if (lastFocusArea != null) {
                builder.set(CaptureRequest.CONTROL_AF_REGIONS,
                        new MeteringRectangle[]{lastFocusArea});
            }

            if (meteringRectangles != null) {
                previewRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, meteringRectangles);
            }
            setupCameraFocalLength(previewRequestBuilder);

        } catch (Exception e) {
            Log.e("CameraActivity", "设置相机参数失败: " + e.getMessage());
        }
    }

    /**
     * 锁定AE(自动曝光)/AF(自动对焦)
     */
    private void lockAEAF() {
        // Locks auto-exposure and sends an idle AF trigger in the repeating request; the AF mode
        // itself is unchanged, and the lock stays in the builder until unlockAEAF.
        try {
            if (previewRequestBuilder != null) {
                previewRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, true);
                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                        CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                if (captureSession != null) {
                    captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, null);
                }
                Log.e("CameraActivity", "AE/AF锁定成功");
            }
        } catch (CameraAccessException e) {
            Log.e("CameraActivity", "锁定AE/AF失败: " + e.getMessage());
        }
    }

    /**
     * 解除AE(自动曝光)/AF(自动对焦)锁定
     */
    private void unlockAEAF() {
        // Releases the AE lock and sets AF to continuous video whatever mFocusMode is; Builder.set
        // keeps the last value written, so the request carries the IDLE trigger. It is resent only
        // when a session exists.
        try {
            if (previewRequestBuilder != null) {
                previewRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);
                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                        CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                        CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                if (captureSession != null) {
                    captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, null);
                }
                Log.e("CameraActivity", "AE/AF解锁成功");
            }
        } catch (Exception e) {
            Log.e("CameraActivity", "解除AE/AF锁定失败: " + e.getMessage());
        }
    }


    /**
     * Divides a focal length in mm by 24: 6.0 mm gives 0.25, the value findBestLogicalCamera
     * compares with its zoom target.
     */
    private float calculateZoomFactor(float zoomValue) {
        return zoomValue / 24f;
    }
}

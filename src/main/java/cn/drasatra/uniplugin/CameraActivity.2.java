package cn.drasatra.uniplugin;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.alibaba.fastjson.JSONObject;
import com.google.common.util.concurrent.ListenableFuture;
import com.tbruyelle.rxpermissions2.RxPermissions;
import io.reactivex.disposables.CompositeDisposable;

public class CameraActivity extends AppCompatActivity {

    // 文字大小调整
    private static float TEXT_SIZE_STEP; // 设置步长

    private CameraManager cameraManager;
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    private FocusIndicatorView focusIndicator;
    private FocusDebugView focusDebug;
    private Button captureButton;
    private AutoFitTextureView cameraPreview;

    private SensorManager sensorManager;
    private Sensor accelerometer;
    private View levelIndicator;
    private Paint levelPaint;

    private boolean isBackCamera = true;

    private String optionsStr;
    private String url;

    private String gifUrl; // 倒计时页面的GIF
    private String teleprompter; // 提词器文本

    private String mode; // video/image
    private int maxDuration; // 最大录制时间
    private int minDuration; // 最小录制时间
    private String materialId;

    private RxPermissions rxPermissions = null;

    private float currentTextSize = 18.0f;

    private int currentExposure=0;

    /**
     * Codes 1..3 are filled from the shoot.metering_mode strings in initCameraActivity.
     */
    private int metering_mode = 1; // {1 - 平均测光, 2 - 中心重点测光,3 - 点测光}
    private int mCurrentIso = -1; // ISO值 (-1表示自动ISO)
    private long mShutterSpeed = -1; // 快门速度 (-1 表示自动快门)
    private String mFocusMode = "AF_S"; // 默认为单次自动对焦
    private float mFocusValue = 0.0f; // 0-1

    private String mWhiteBalanceMode = "AUTO"; // 默认为自动模式
    private float mWhiteBalanceValue = 0.0f; // 手动白平衡值

    /**
     * This Handler is created with the no-argument constructor, so it is bound to the looper of
     * the thread that builds the activity.
     */
    private Handler longPressHandler = new Handler();

    private String mFocalLength = "X1"; // 默认为1倍焦距

    private String mFocusPromptText = ""; // 对焦提示文案

    /**
     * Holds the permission subscriptions created in this activity.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    private boolean isAEAFLocked = false; // 跟踪AE/AF锁定状态
    private Runnable longPressRunnable; // 长按检测的Runnable

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // RxPermissions is created in onCreate, before any request is made through it.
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
                        if (Build.VERSION.SDK_INT >= 33) {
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
                                                // requestEachCombined emits one combined result, and
                                                // granted is true only when every listed permission
                                                // was granted.
                                                if (permission.granted) {
                                                    // 所有权限都已授予，继续初始化相机
                                                    try {
                                                        // Any failure while reading options or building
                                                        // views ends the activity instead of leaving a
                                                        // half-initialised screen.
                                                        initCameraActivity();
                                                    } catch (Exception e) {
                                                        Log.e("CameraActivity", "onCreate失败: " + e.getMessage());
                                                        finish();
                                                    }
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
                                                if (permission.granted) {
                                                    // 所有权限都已授予，继续初始化相机
                                                    try {
                                                        initCameraActivity();
                                                    } catch (Exception e) {
                                                        Log.e("CameraActivity", "onCreate失败: " + e.getMessage());
                                                        finish();
                                                    }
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
            // Permissions are already held, so the camera screen is built straight away without
            // the explanation dialog.
            try {
                initCameraActivity();
            } catch (Exception e) {
                Log.e("CameraActivity", "onCreate失败: " + e.getMessage());
                finish();
            }
        }
    }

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

    private void openSettings() {
        try {
            // 跳转到应用设置页面
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // Builds a "package:<name>" URI so the system opens this app's own details page.
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivityForResult(intent, 100);
        } catch (Exception e) {
            Log.e("CameraActivity", "无法打开设置页面"+  e.getMessage());
            showToast("无法打开设置页面");
            // If the settings page cannot be opened there is no way left to grant permissions, so
            // the activity closes.
            finish();
        }
    }

    /**
     * 检查权限
     */
    private boolean checkPermissions() {
        // Android 13 (API 33) replaced the broad storage permissions with READ_MEDIA_*. Both
        // branches check the same set that onCreate and requestPermissions ask for, so a check
        // right after a full grant returns true.
        if (Build.VERSION.SDK_INT >= 33) {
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
        if (Build.VERSION.SDK_INT >= 33) {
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
                        // request() emits a single boolean that is true only if all listed
                        // permissions were granted. Any denial leads to the settings dialog.
                        if (granted) {
                            // 用户授予了所有权限，继续初始化相机
                            initCameraActivity();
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
                            initCameraActivity();
                        } else {
                            // 用户拒绝了权限，引导到设置页面
                            showSettingsDialog();
                        }
                    })
            );
        }
    }

    private void initCameraActivity(){
        // The layout must be set before initViews and the findViewById calls below, or those
        // lookups return null.
        setContentView(R.layout.activity_camera);
        optionsStr = getIntent().getStringExtra("option");
        mode = getIntent().getStringExtra("mode");

        // Without an "option" extra, every shooting setting keeps its field default.
        if(optionsStr != null){
            JSONObject jsonObject = JSONObject.parseObject(optionsStr);
            gifUrl = jsonObject.getString("illustration_url");
            Log.e("CameraActivity", "gifUrl: " + gifUrl);
            url = jsonObject.getString("url");

            materialId = jsonObject.getString("id");

            String teleprompter_size = jsonObject.getString("teleprompter_size");
            // A missing or empty teleprompter_size keeps the 18.0f default.
            if (teleprompter_size != null && !teleprompter_size.isEmpty()){
                currentTextSize = Float.parseFloat(teleprompter_size);
            }
            teleprompter = jsonObject.getString("teleprompter");
            if(jsonObject.getString("teleprompter_num") != null){
                // TEXT_SIZE_STEP is static, so a value set here carries over to later instances of
                // this activity until another option supplies teleprompter_num.
                TEXT_SIZE_STEP = Float.parseFloat(jsonObject.getString("teleprompter_num"));
            }
            // fastjson getIntValue returns 0 for a missing key, so absent durations become 0.
            maxDuration = jsonObject.getIntValue("max_duration");
            minDuration = jsonObject.getIntValue("min_duration");

            // 解析拍摄参数
            JSONObject shootObj = jsonObject.getJSONObject("shoot");
            if (shootObj != null) {
                // 测光模式
                String metering_model = shootObj.getString("metering_mode");
                if (!metering_model.isEmpty()){
                    // The numbers are not in JSON order: CENTRAL_WRIGHT_METERING maps to 2 and
                    // POINT_METERING to 3. Any unrecognised string keeps the current value, 1
                    // (average) by default.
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
                if (isoObj != null){
                    String type = isoObj.getString("type");
                    // Only MANUAL overrides the ISO. Any other type leaves -1, meaning automatic
                    // ISO.
                    if(type.equals("MANUAL")){
                        mCurrentIso = Integer.parseInt(isoObj.getString("value"));
                    }
                }

                // 快门速度 手动模式
                JSONObject shutterObj = shootObj.getJSONObject("shutter_speed");
                if (shutterObj != null){
                    String type = shutterObj.getString("type");
                    // Only MANUAL overrides the shutter speed. Otherwise it stays -1, meaning
                    // automatic.
                    if(type.equals("MANUAL")){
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
                    // TextUtils.isEmpty covers both a missing and an empty type, and either keeps
                    // the AF_S default.
                    if (!TextUtils.isEmpty(focusType)) {
                        mFocusMode = focusType;
                        
                        // 如果是手动对焦模式，获取对焦值
                        if ("MF".equals(focusType)) {
                            String focusValueStr = focusObj.getString("value");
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
                if (!TextUtils.isEmpty(focalLength)) {
                    mFocalLength = focalLength;
                    // When focal_length is missing, mFocalLength keeps X1.
                    Log.e("Camera", "设置焦段: " + mFocalLength);
                } else {
                    Log.e("Camera", "未接收到焦段参数");
                }

                // 获取摄像头参数
                String cameraLens = shootObj.getString("camera_lens");
                if (!TextUtils.isEmpty(cameraLens)) {
                    // Any non-empty value other than BACK_CAMERA selects the front camera. An
                    // empty or missing value keeps the back camera.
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

        initViews();

        setupListeners();
        // 初始化 CameraX
        cameraProviderFuture = ProcessCameraProvider.getInstance(this);

        initSettingsPanel();

        initGridLines();

        cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);

        // The camera opens only once the preview surface exists, since the preview needs a
        // SurfaceTexture to draw into.
        cameraPreview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                openCamera();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
        });

        // 初始化传感器
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        levelIndicator = findViewById(R.id.levelIndicator);
        levelPaint = new Paint();
        levelPaint.setColor(Color.WHITE);
        levelPaint.setStrokeWidth(2);

        // 初始化对焦指示器
        focusIndicator = findViewById(R.id.focusIndicator);
        // An empty prompt leaves the bottom text blank.
        focusIndicator.setBottomText(mFocusPromptText);
        focusIndicator.setOnLongPressListener(() -> {
            // 长按锁定AE/AF
            lockAEAF();
            isAEAFLocked = true;
        });
        // A tap always clears an AE/AF lock before moving the focus point, so a lock lasts only
        // until the next tap or drag.
        focusIndicator.setOnFocusChangeListener1((x, y) -> {
            unlockAEAF();
            isAEAFLocked = false;
            setFocusArea((int)x, (int)y);
        });

        // Lifting the finger cancels any pending long-press check, so a short touch does not go on
        // to lock.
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
            captureButton.setText("点击拍摄");
        } else {
            captureButton.setText("点击开始");
        }

        // 检查是否需要在手动对焦模式下隐藏对焦框
        if ("MF".equals(mFocusMode)) {
            if (focusIndicator != null) {
                focusIndicator.setVisibility(View.GONE);
            }
            if (focusDebug != null) {
                focusDebug.setVisibility(View.GONE);
            }
            Log.e("Camera", "手动对焦模式,隐藏对焦框");
        }
    }

}

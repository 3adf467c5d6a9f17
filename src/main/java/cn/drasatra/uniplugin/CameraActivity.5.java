package cn.drasatra.uniplugin;

import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;
import android.util.Range;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.ExposureState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.app.ActivityCompat;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.concurrent.ExecutionException;

public class CameraActivity extends AppCompatActivity {

    private ImageView flipCameraButton;
    private boolean isBackCamera = true;
    private boolean isRecording = false;
    private String storeVideoPath = "";
    private LinearLayout settingsButton;
    private LinearLayout referenceButton;
    private ImageView settingsButtonIcon;
    private TextView settingsButtonText;
    private View getSettingsPanel;
    /**
     * The settings panel starts out shown, so the first toggle hides it.
     */
    private boolean isSettingsPanelVisible = true;
    private final Object mCameraLock = new Object();
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private boolean mCameraOpened = false;
    private CameraManager cameraManager;
    private CameraCharacteristics characteristics;
    private SeekBar whiteBalanceSeekBar;
    private SeekBar exposureSeekBar;  // 曝光补偿SeekBar
    private androidx.camera.core.Camera camera;  // CameraX的Camera实例
    private View gridLines;
    private MediaRecorder mediaRecorder;
    private File videoFile;
    private final Object cameraOperationLock = new Object(); // 相机操作锁
    private TextView recordingTimeText;
    private long recordStartTime;
    private int minDuration;
    private int maxDuration;
    private boolean isModeSupported;
    private boolean isModeHaveStabilization;
    private FrameLayout backButton;
    private Button captureButton; // 拍摄按钮
    private Handler recordingHandler = new Handler();
    private Runnable recordingRunnable;
    private ListenableFuture<androidx.camera.lifecycle.ProcessCameraProvider> cameraProviderFuture;

    private FocusIndicatorView focusIndicator;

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
                    // stop() throws when no usable data was written, so hasValidVideo only becomes
                    // true after a clean stop.
                    mediaRecorder.stop();
                    hasValidVideo = true;
                }
            } catch (Exception e) {
                Log.e("CameraActivity", "停止录制失败: " + e.getMessage());
                hasValidVideo = false;
            } finally {
                // The recorder is released whether or not stop() succeeded, so the next recording
                // always gets a fresh MediaRecorder.
                releaseMediaRecorder();
            }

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
                // If metadata cannot be read, the duration is estimated from the wall-clock time
                // since recordStartTime, which also counts any delay before stop().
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
                showToast("视频时长不满足");
                if (videoFile != null && videoFile.exists()) {
                    videoFile.delete();
                }
                // Rejecting a clip also clears every earlier segment path, so the next valid
                // recording starts a new sequence rather than being merged.
                storeVideoPath = "";
            } else {
                // storeVideoPath is a comma-joined list of segment paths. An empty list means this
                // is the only clip, so it goes straight to preview; otherwise the new clip is
                // appended and the segments merged.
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
                createCameraPreviewSession();
            } else {
                createCameraPreviewSession();
            }
        }
    }

    private void releaseMediaRecorder() {
        try {
            if (mediaRecorder != null) {
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder = null;
            }
        } catch (Exception e) {
            Log.e("CameraActivity", "释放 MediaRecorder 失败: " + e.getMessage());
            // The field is cleared even when release fails, so a broken recorder is never reused.
            mediaRecorder = null;
        }
    }

    private void switchCamera() {
        // The flag is flipped before the provider is fetched so startCamera picks the other lens.
        // It stays flipped if get() fails. get() blocks until the provider future completes.
        isBackCamera = !isBackCamera;
        try {
            ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
            startCamera(cameraProvider);
        } catch (ExecutionException | InterruptedException e) {
            Log.e("CameraActivity", "Error switching camera: ", e);
        }
    }

    private void initSettingsPanel() {
        whiteBalanceSeekBar = findViewById(R.id.whiteBalanceSeekBar);
        exposureSeekBar = findViewById(R.id.exposureSeekBar);

        // 白平衡滑块
        whiteBalanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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
                if (camera != null && fromUser) {
                    ExposureState exposureState = camera.getCameraInfo().getExposureState();
                    if (!exposureState.isExposureCompensationSupported()) return;

                    Range<Integer> range = exposureState.getExposureCompensationRange();
                    int min = range.getLower();
                    int max = range.getUpper();
                    int allSteps = max - min;

                    // 将进度映射到曝光补偿范围
                    int exposureIndex = min + (progress * allSteps / seekBar.getMax());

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


    private void initGridLines() {
        gridLines = findViewById(R.id.gridLines);
        gridLines.setVisibility(View.VISIBLE);
        referenceButton.setBackgroundResource(R.drawable.button_rounded_bg_borden);
    }

    private void toggleSettingsPanel() {
        isSettingsPanelVisible = !isSettingsPanelVisible;
        // INVISIBLE keeps the panel's layout space, so surrounding views do not shift when it is
        // hidden.
        getSettingsPanel.setVisibility(isSettingsPanelVisible ? View.VISIBLE : View.INVISIBLE);
        settingsButton.setSelected(isSettingsPanelVisible);
        if (isSettingsPanelVisible) {
            settingsButtonIcon.setImageResource(R.drawable.ic_collapse_alt);
            settingsButtonText.setText("收起");
        } else {
            settingsButtonIcon.setImageResource(R.drawable.setting);
            // Hiding the panel re-enables tap-to-focus and closes any open sub-panel.
            focusIndicator.canTouch = true;
            settingsButtonText.setText("设置");
            closeOtherPanels(null);
        }

    }

    private void openCamera() {
        // Lock order is cameraOperationLock then mCameraLock. The device callbacks take only
        // mCameraLock, so they never wait on the outer lock.
        synchronized (cameraOperationLock) { // <-- 使用专门的锁
            try {
                // 检查摄像头权限
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // Without camera permission this returns silently and leaves the current
                    // camera state untouched.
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
                        cameraId = getWideCameraId(1); // 后置广角
                    } else {
                        cameraId = getWideCameraId(0); // 前置
                    }
                    characteristics = cameraManager.getCameraCharacteristics(cameraId);
                    // A null handler delivers these callbacks on the calling thread's looper.
                    cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                        @Override
                        public void onOpened(CameraDevice camera) {
                            synchronized (mCameraLock) {
                                cameraDevice = camera;
                                mCameraOpened = true;
                                createCameraPreviewSession();
                            }
                        }

                        @Override
                        public void onDisconnected(CameraDevice camera) {
                            synchronized (mCameraLock) {
                                // captureSession is not cleared here; only cameraDevice and the
                                // opened flag are reset.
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

    private void isStable(CameraCharacteristics characteristics) {
        // 检测可用的视频防抖模式
        isModeHaveStabilization = false;
        int[] opticalStabilizationModes = characteristics.get(
                CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
        if (opticalStabilizationModes == null || opticalStabilizationModes.length == 0) {
            Log.e("CameraActivity", "Optical stabilization not available");
        } else {
            for (int stabilizationMode : opticalStabilizationModes) {
                if (stabilizationMode == CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON) {
                    isModeHaveStabilization = true;
                    Log.d("CameraActivity", "Using video stabilization.");
                    break;
                }
            }
        }
        // 检测可用的镜头光学防抖模式
        int[] stabilizationModes = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
        if (stabilizationModes == null || stabilizationModes.length == 0) {
            Log.e("CameraActivity", "Optical stabilization not available");
        } else {
            for (int stabilizationMode : stabilizationModes) {
                if (stabilizationMode == CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_ON) {
                    // isModeSupported is only ever set to true here and is not reset, so a value
                    // from an earlier call carries over.
                    isModeSupported = true;
                    break;
                }
            }
        }

    }


}

package cn.drasatra.uniplugin;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.RggbChannelVector;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.lifecycle.ProcessCameraProvider;

import cn.drasatra.uniplugin.camera.CameraHelper;
import cn.drasatra.uniplugin.camera.CameraVideoHelper;

import io.dcloud.PandoraEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class CameraActivity extends AppCompatActivity {
    private FrameLayout backButton;
    private boolean isRecording = false;
    private Button captureButton;

    private boolean isBackCamera = true; // 跟踪当前使用的是前置还是后置摄像头


    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private CameraCharacteristics characteristics;
    private CaptureRequest.Builder previewRequestBuilder;
    private MediaRecorder mediaRecorder;
    private File videoFile;



    private AutoFitTextureView cameraPreview;
    private TextView recordingTimeText;
    private long recordStartTime;

    private Surface previewSurface;

    private LinearLayout rightBar;
    private LinearLayout settingsButton;
    private LinearLayout gridButton;
    private LinearLayout levelButton;
    private ImageView flipCameraButton;
    private ImageView focusButton;
    private ImageView fullscreenButton;

    private View levelIndicator;
    private View gridLines;
    private FocusIndicatorView focusIndicator;
    private GifImageView gifImageView;
    private GifDrawable gifDrawable;
    private ImageView countdownImage;

    private boolean isSettingsPanelVisible = true;

    private float currentRotation = 0;

    private MeteringRectangle[] meteringRectangles;


    private String mode;
    /**
     * A portrait target size used to pick the preview size when no measured size has been stored.
     */
    private Point previewViewSize = new Point(1080, 1920);

    // 色温值
    private int currentTemperature = 5200; // 默认日光色温

    // 曝光值字段
    private int currentExposure = 0; // 默认为0

    // 测光模式标志
    private int metering_mode = 1;

    // 存储当前的参数值
    private int mCurrentIso = -1;
    /**
     * -1 means no manual shutter time. Positive values are in nanoseconds.
     */
    private long mShutterSpeed = -1;
    private String mFocusMode = "AF_S";
    private float mFocusValue = 0.0f;
    private String mWhiteBalanceMode = "AUTO";
    private float mWhiteBalanceValue = 0.0f;
    private String mFocalLength = "X1";


    private String url;
    private Handler countdownHandler = new Handler();
    private int[] countdownImages = {R.drawable.number_3, R.drawable.number_2, R.drawable.number_1};
    private boolean isChangeColor = false;
    /**
     * A comma-separated list of the segment files recorded before each focal length switch.
     */
    private String storeVideoPath = "";
    private boolean isAEAFLocked = false;

    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();


    private void setupListeners() {
        captureButton.setOnClickListener(v -> {
            // Any mode other than "video", including null, takes a picture.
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


    private void toggleFullscreen() {
        Intent intent = new Intent(this, PandoraEntry.class);
        intent.putExtra("url", url);

        // 添加 Intent 标志以确保新页面是一个新的实例
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);
    }

    private void toggleGrid() {
        boolean isShowing = gridLines.getVisibility() == View.VISIBLE;
        gridLines.setVisibility(isShowing ? View.GONE : View.VISIBLE);
        gridButton.setSelected(!isShowing);

        TextView gridText = gridButton.findViewById(android.R.id.text1);
        // 更新文字
        gridText.setText(isShowing ? "开" : "关");
    }

    private void toggleLevel() {
        boolean isShowing = levelIndicator.getVisibility() == View.VISIBLE;
        levelIndicator.setVisibility(isShowing ? View.GONE : View.VISIBLE);
        closeOtherPanels(rightBar);
        // 更新边框
        levelButton.setBackgroundResource(isShowing ? R.drawable.button_rounded_bg : R.drawable.button_rounded_bg_borden);

        // 立即更新水平仪显示状态
        if (!isShowing) { // 如果正在显示水平仪
            // The level counts as level when the rotation is within 0.5 degrees either way.
            updateLevelIndicator(Math.abs(currentRotation) < 0.5f);
        }
    }



    private void switchFocalLength(String mFocalLength) {
        // Choosing the same focal length again does nothing and leaves the session and any
        // recording untouched.
        if (this.mFocalLength.equals(mFocalLength)) {
            return;
        }

        // 保存当前录制状态
        boolean wasRecording = isRecording;
        // The elapsed time is taken before anything is stopped. It is only used when resuming a
        // recording, so the on-screen timer continues from the earlier segment and does not
        // restart at zero.
        long recordedDuration = System.currentTimeMillis() - recordStartTime;
        // Keeps the finished segment's file, because videoFile is replaced with a new file before
        // the segment's path is added to storeVideoPath.
        File tempVideoFile = videoFile;

        try {
            if (wasRecording) {
                // 停止当前录制并关闭会话
                if (mediaRecorder != null) {
                    // stop() finalises the current segment's file. reset() then returns the
                    // recorder to its idle state before the session is closed.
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
                                    stable();
                                    setupCameraParameters(previewRequestBuilder);
                                    session.setRepeatingRequest(previewRequestBuilder.build(), null, null);
                                    mediaRecorder.start();

                                    // 计时从已录制的时长继续
                                    recordStartTime = System.currentTimeMillis() - recordedDuration;

                                    // 记录切换前已录制的视频片段
                                    if (tempVideoFile != null) {
                                        // storeVideoPath is a comma-separated list with no leading
                                        // comma. An empty value becomes "/a.mp4", and a second
                                        // switch makes it "/a.mp4,/b.mp4". A segment is only added
                                        // once the new recorder has started.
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
                        // A failure while resuming clears isRecording, so the next tap on the
                        // capture button starts a new recording instead of trying to stop one.
                        isRecording = false;
                    }
                }, 500);
            } else {
                // When not recording, the new focal length is applied by closing and reopening the
                // whole camera.
                reopenCamera();
            }
        } catch (Exception e) {
            Log.e("CameraActivity", "切换焦距失败: " + e.getMessage());
            showToast("切换焦距失败");
        }
    }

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
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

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

    private void toggleFocus() {
        boolean isShowing = focusIndicator.getVisibility() == View.VISIBLE;
        focusIndicator.setVisibility(isShowing ? View.GONE : View.VISIBLE);
        focusButton.setSelected(!isShowing);

    }




    private void startRecording() {
        if (cameraDevice == null) {
            // 如果相机未准备好，直接退出
            showToast("相机未准备好");
            return;
        }
        startRecordingAfterCountdown();
    }

    /**
     * Shows the three countdown images at 0, 1000 and 2000 ms, then runs onFinish at 2500 ms on
     * countdownHandler's thread. The capture button stays invisible after this method and is only
     * shown again when a recording session is configured.
     */
    private void startCountdown(Runnable onFinish) {
        captureButton.setEnabled(false);
        captureButton.setVisibility(View.INVISIBLE);
        recordingTimeText.setVisibility(View.INVISIBLE);

        // A one-element array lets the anonymous Runnable update the index between its runs.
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
                        countdownHandler.postDelayed(this, 1000); // 每秒更新
                    } else {
                        // The last image gets only 500 ms before onFinish runs.
                        countdownHandler.postDelayed(this, 500); // 停留0.5秒完全消失
                    }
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

            // configureMediaRecorder returns the recorder that is used from here on, so the field
            // is reassigned.
            mediaRecorder = CameraVideoHelper.configureMediaRecorder(mediaRecorder, videoFile, rotation, isBackCamera, ORIENTATIONS, videoSizes);

            // 设置预览
            SurfaceTexture texture = cameraPreview.getSurfaceTexture();
            // The preview size is picked from the recorder's supported sizes, so the preview and
            // the recording share one list of sizes.
            android.util.Size previewSize = CameraHelper.getBestSupportedSize(videoSizes, previewViewSize.x, previewViewSize.y);

            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());

            // Width and height are passed swapped, so the view keeps the portrait shape of
            // previewViewSize. A 1920x1080 size gives an aspect ratio of 1080:1920.
            cameraPreview.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());

            Surface previewSurface = new Surface(texture);
            Surface recorderSurface = mediaRecorder.getSurface();

            // 在配置 captureSession 之前确保所有参数都已设置

            // 创建 CaptureRequest.Builder
            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            previewRequestBuilder.addTarget(previewSurface);
            previewRequestBuilder.addTarget(recorderSurface);

            stable();
            // 保留手动设置的参数
            if (mCurrentIso > 0) {
                previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_OFF);
                previewRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, mCurrentIso);
                Log.e("Camera", "录制时保留ISO设置: " + mCurrentIso);
            }

            if (mShutterSpeed > 0) {
                Range<Long> range = characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
                if (range != null) {
                    // Clamps the stored shutter time into the device's range and writes it back to
                    // the field. With a range of 100000 to 1000000000 ns, a value of 2000000000
                    // becomes 1000000000. If the range is null, no manual shutter time is applied.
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

                case "MF":
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                    // The minimum focus distance is given in diopters, and 0 diopters means focus
                    // at infinity. For example, 10 diopters scaled by an mFocusValue of 0.5 gives
                    // 5 diopters, which is 20 cm.
                    float maxFocusDistance = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
                    float distance = mFocusValue * maxFocusDistance;
                    previewRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, distance);
                    Log.e("Camera", "录制时保留手动对焦距离: " + distance);
                    break;
            }

            // The AE/AF lock overrides whichever focus mode the switch above selected.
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

                case "MANUAL":
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_OFF);

                    // Example: a value of 5200 gives (5200 - 2000) / 60 = 53.33, which the cast
                    // truncates to 53.
                    float colorTemp = (mWhiteBalanceValue - 2000) / 60f;
                    RggbChannelVector wbGains = computeTemperature((int) colorTemp);
                    previewRequestBuilder.set(CaptureRequest.COLOR_CORRECTION_GAINS, wbGains);
                    previewRequestBuilder.set(CaptureRequest.COLOR_CORRECTION_MODE,  CaptureRequest.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX);
                    break;

                default:
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
                    Log.e("Camera", "录制时使用默认自动白平衡模式");
                    break;
            }

            // Exposure compensation only has an effect while auto-exposure is on. It does nothing
            // when a manual ISO or shutter time has turned AE off.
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
                previewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_OFF);

                float colorTemp = (this.currentTemperature - 2000) / 60f;
                RggbChannelVector wbGains = computeTemperature((int) colorTemp);
                previewRequestBuilder.set(CaptureRequest.COLOR_CORRECTION_GAINS, wbGains);
                previewRequestBuilder.set(CaptureRequest.COLOR_CORRECTION_MODE,  CaptureRequest.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX);
            }

            // The focal length is applied last, after all the other parameters on the builder.
            setupCameraFocalLength(previewRequestBuilder);

            List<Surface> surfaces = new ArrayList<>();
            surfaces.add(previewSurface);
            surfaces.add(recorderSurface);

            cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    try {
                        captureSession = session;
                        // The repeating request has to be running before the recorder starts, so
                        // that the recorder surface receives frames from the beginning.
                        session.setRepeatingRequest(previewRequestBuilder.build(), null, null);
                        mediaRecorder.start();

                        // isRecording only becomes true once the session is configured. A tap
                        // before that starts another recording instead of stopping this one.
                        isRecording = true;

                        stopAutoFocus();

                        if (gifDrawable != null && gifImageView.getVisibility() == View.VISIBLE) {
                            gifDrawable.start();
                        }

                        // 更新 UI
                        captureButton.setBackgroundResource(R.drawable.bg_stop_button);
                        captureButton.setText("结束");
                        captureButton.setVisibility(View.VISIBLE);


                        // Clicking the button runs the settings button's own listener, which
                        // collapses the panel before the button is hidden.
                        if (isSettingsPanelVisible) {
                            settingsButton.performClick();
                        }

                        settingsButton.setVisibility(View.INVISIBLE);

                        // 隐藏返回按钮
                        backButton.setVisibility(View.INVISIBLE);
                        // 隐藏翻转相机按钮
                        flipCameraButton.setVisibility(View.INVISIBLE);
                    } catch (CameraAccessException e) {
                        Log.e("CameraActivity", "配置会话失败", e);
                        // If the repeating request or recorder start fails, the recorder is
                        // released and isRecording stays false.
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

            // The start time is recorded when the session is requested, not when the recorder
            // actually starts, so the timer runs slightly ahead.
            recordStartTime = System.currentTimeMillis();  // 记录开始时间
            startRecordingTimer();  // 启动计时器
        } catch (Exception e) {
            // Errors here are only logged. Any session that was closed above is not reopened.
            Log.e("CameraActivity", "开始录制失败: " + e.getMessage());
            e.printStackTrace();
        }
    }






}

package cn.drasatra.uniplugin;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.RggbChannelVector;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import cn.drasatra.uniplugin.camera.CameraVideoHelper;

import com.alibaba.fastjson.JSONObject;
import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;
import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class CameraActivity extends AppCompatActivity {

    private TextView recordingTimeText; // 录制时的计时器

    private CameraManager cameraManager;
    private CameraDevice cameraDevice;
    private AutoFitTextureView cameraPreview;

    private TextView gifControlText;
    private GifImageView gifImageView;
    private GifDrawable gifDrawable;

    private LinearLayout settingsButton;

    private String optionsStr;
    private String materialId;

    private CameraCharacteristics characteristics;  //相机配置信息
    private CaptureRequest.Builder previewRequestBuilder;// 预览请求构建器
    private  CameraCaptureSession captureSession;//相机会话对象
    private Surface previewSurface;// 预览表面对象，用于渲染相机图像
    private MeteringRectangle lastFocusArea;// 最后一次对焦点对象
    private Handler autoFocusHandler; // 自动对焦Handler


    private boolean isBackCamera = true;  // 当前使用的摄像头
    private boolean isRecording = false;// 是否正在录制视频
    private int currentTemperature = 5200; // 当前色温值(K)
    private int currentExposure = 0; // 当前曝光补偿值
    private int metering_mode = 1;// 测光模式：1平均，2中央重点，3点测光

    private MeteringRectangle[] meteringRectangles;//测光区域矩形数组，用于设置自动曝光区域

    private int mCurrentIso = -1; // 当前ISO
    private long mShutterSpeed = -1; // 当前快门速度(ns)
    private String mFocusMode = "AF_S"; // 当前对焦模式 (如 AF_S, MF)
    private float mFocusValue = 0f; // 当前MF模式下的焦距(0-1)
    private String mWhiteBalanceMode = "AUTO"; // 当前白平衡模式
    private float mWhiteBalanceValue = 0f; // 当前MANUAL模式下的色温值
    private String mFocalLength = "X1"; // 当前焦段，默认X1

    private Handler recordingHandler = new Handler();   // 录像定时器
    private int maxDuration; // 录制达到该秒数时提示时长已满足


    /**
     * 设置指定区域为测光区域
     */
    private void setMeteringArea(int touchX, int touchY) {
        // Converts a touch on the preview into sensor coordinates and rebuilds the AE regions for
        // the current metering_mode. Any exception, including division by zero when the preview
        // has no size yet, is caught and logged below.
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

            // With the sensor rotated 90°, the preview's vertical axis runs along the sensor's x
            // axis. For example, a 4000x3000 array and a 1080x1440 preview map a touch at
            // (540,720) to sensor (720*4000/1440, (1080-540)*3000/1080) = (2000,1500), the centre.
            if (characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) == 90) {
                sensorX = (int) (touchY * sensorArraySize.width() / previewHeight);
                sensorY = (int) ((previewWidth - touchX) * sensorArraySize.height() / previewWidth);
            } else {
                sensorX = (int) (touchX * sensorArraySize.width() / previewWidth);
                sensorY = (int) (touchY * sensorArraySize.height() / previewHeight);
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
                                    1000              // 最大权重
                            )
                    };
                    Log.e("Metering", "使用平均测光模式");
                    break;

                case 2: // 中央重点测光
                    // 使用传感器中央区域作为测光区域（约占整个画面的30%）
                    int centerWidth = sensorArraySize.width() * 3 / 10;
                    int centerHeight = sensorArraySize.height() * 3 / 10;
                    int centerX = (sensorArraySize.width() - centerWidth) / 2;
                    int centerY = (sensorArraySize.height() - centerHeight) / 2;

                    meteringRectangles = new MeteringRectangle[] {
                            new MeteringRectangle(
                                    centerX,
                                    centerY,
                                    centerWidth,
                                    centerHeight,
                                    1000  // 最大权重
                            )
                    };
                    Log.e("Metering", "使用中央权重测光模式");
                    break;

                // Only this mode uses the touch point. The other modes ignore sensorX and sensorY.
                case 3: // 点测光
                    // 使用触摸点周围小区域作为测光区域
                    meteringRectangles = new MeteringRectangle[] {
                            new MeteringRectangle(
                                    clamp(sensorX - meteringAreaWidth/2, 0, sensorArraySize.width()),
                                    clamp(sensorY - meteringAreaHeight/2, 0, sensorArraySize.height()),
                                    meteringAreaWidth,
                                    meteringAreaHeight,
                                    1000  // 最大权重
                            )
                    };
                    Log.e("Metering", "使用点测光模式");
                    break;

                default:
                    // 默认使用画面中央1/5区域测光
                    meteringRectangles = new MeteringRectangle[] {
                            new MeteringRectangle(
                                    sensorArraySize.width() * 2 / 5,
                                    sensorArraySize.height() * 2 / 5,
                                    sensorArraySize.width() / 5,
                                    sensorArraySize.height() / 5,
                                    1000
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
                            // Runs once the one-shot trigger frame completes. Only then is
                            // repeating preview restored with the trigger set to IDLE.
                            @Override
                            public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                                           @NonNull CaptureRequest request,
                                                           @NonNull TotalCaptureResult result) {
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
     * 开始录制时启动计时器，每0.1秒更新一次计时显示
     * 达到maxDuration秒时提示“视频时长已满足”
     * 满59秒自动调用stopRecording()结束录制
     */
    private Runnable recordingRunnable; // 录制计时器任务
    private long recordStartTime;   // 记录开始录制的时间
    private boolean hasShowDurationToast = false;   // 是否已经显示过时间提示

    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    private File videoFile;

    /**
     * 启动录制计时器
     */
    private void startRecordingTimer() {
        Log.e("Camera", "启动录制计时器");

        recordingTimeText.setVisibility(View.VISIBLE);
        hasShowDurationToast = false;

        // Reschedules itself every 100 ms on recordingHandler until 59 s have passed. For example,
        // 75,300 ms elapsed displays "01:15".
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
     * 用于存储视频路径 通过,分割
     */
    private String storeVideoPath = "";

    private Handler countdownHandler = new Handler();   // 延迟定时器

    /**
     * 启动预览页面
     */
    private void startPreviewActivity() {
        // 启动预览界面
        Intent intent = new Intent(CameraActivity.this, MaterialPreviewActivity.class);
        intent.putExtra("filePath", videoFile.getAbsolutePath());
        intent.putExtra("mode", "video");
        intent.putExtra("id", materialId);
        intent.putExtra("option", optionsStr);

        // 构建拍摄参数信息
        JSONObject shootInfo = new JSONObject();

        // 测光模式
        switch (metering_mode) {
            case 1:
                shootInfo.put("metering_mode", "AVG_METERING");
                break;
            case 2:
                shootInfo.put("metering_mode", "CENTRAL_WRIGHT_METERING");
                break;
            case 3:
                shootInfo.put("metering_mode", "POINT_METERING");
                break;
            // Values outside 1 to 3 leave the metering_mode key out of the shoot info.
            default:
                // 其他模式不写入测光模式
                break;
        }

        // ISO
        JSONObject isoObj = new JSONObject();
        // A value of zero or less means ISO is left to auto exposure, and it is reported with an
        // empty value.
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
            // Nanoseconds to seconds. For example, 33,333,333 ns becomes "0.033333333".
            shutterSpeedObj.put("value", String.valueOf((double)mShutterSpeed/ 1000000000.0)); // 纳秒转秒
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
            focusObj.put("value", String.valueOf(actualFocus));
        } else {
            focusObj.put("value", "");
        }
        shootInfo.put("focus", focusObj);

        // 白平衡
        JSONObject wbObj = new JSONObject();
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

    private Handler longPressHandler = new Handler(); // 长按延迟定时器
    private boolean isActivityDestroyed = false;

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
                // Pending callbacks are removed before each handler is dropped, so no queued timer
                // or focus task runs after the fields below are nulled.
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
            // If an earlier step throws, super.onDestroy is still called, as the Activity
            // lifecycle requires.
            super.onDestroy();
        }
    }

    /**
     * 点击一次设置按钮，并按 disable 设置其可用状态
     */
    private void disableLeftButtons(boolean disable) {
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
            // The flag is checked again because the activity can be destroyed between posting and
            // running. Using the application context keeps the toast from holding the activity.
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
        // FFmpegKit.execute is synchronous, so this blocks its calling thread for every transcode
        // and the final merge. The result always leads to the preview screen: the merged file on
        // success, otherwise only the first segment.
        try {
            showToast("正在处理视频...");
            File finalVideo = CameraVideoHelper.createVideoFile();
            String[] segmentPaths = storeVideoPath.split(",");
            List<String> convertedPaths = new ArrayList<>();

            // 1. 确保每个片段都进行转码并生成新的转码文件
            for (int i = 0; i < segmentPaths.length; i++) {
                // temp_i names are reused on each merge and overwritten because of -y.
                File convertedFile = new File(getExternalCacheDir(), "temp_" + i + ".mp4");
                // Every segment is re-encoded to the same codec, frame rate, sample rate and
                // channel count. The concat step below copies streams without re-encoding, so the
                // segments have to match.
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

                if (!ReturnCode.isSuccess(session.getReturnCode())) {
                    Log.e("CameraActivity", "转码失败: " + session.getLogsAsString());
                    // A failed segment jumps to the outer catch, which previews the first original
                    // segment.
                    throw new RuntimeException("视频转码失败");
                }
                convertedPaths.add(convertedFile.getAbsolutePath());
            }

            // 2. 创建文件列表
            File filelist = new File(getExternalCacheDir(), "videos.txt");
            StringBuilder content = new StringBuilder();
            for (String path : convertedPaths) {
                // The concat demuxer format puts each path in single quotes, so a path containing
                // a single quote would not parse.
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
                // For example, 6500 K gives (6500-2000)/60 = 75, and 2000 K gives 0.
                int temp = (currentTemperature - 2000) / 60;
                // 将色温值转换为RGB增益
                RggbChannelVector colorTemperatureGains = computeTemperature(temp);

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
        // The lock lasts only while the repeating request is rebuilt from the builder with AE_LOCK
        // set. Only CameraAccessException is caught here.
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
     * Request code used for the preview activity result.
     */
    public static int REQUEST_CODE = 1000;


    private BitmapDrawable bitmapDrawable;
    private BitmapDrawable bitmapDrawable1;


    /**
     * For example, a zoomValue of 48 gives a factor of 2.0, and 24 gives 1.0.
     */
    private float calculateZoomFactor(float zoomValue) {
        return (float) zoomValue / 24f;
    }
}

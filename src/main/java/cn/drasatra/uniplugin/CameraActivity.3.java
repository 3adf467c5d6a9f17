package cn.drasatra.uniplugin;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.hardware.camera2.CameraAccessException;
import android.util.Log;
import android.util.Range;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Full-screen recording screen: a camera preview with a teleprompter text, an optional GIF overlay
 * and a toolbar of tone, brightness, metering and focus panels. The chosen material id goes back
 * to the caller.
 */
public class CameraActivity extends AppCompatActivity {
    // 色温可调范围
    private static final Range<Integer> CONTROL_AWB_TEMPERATURE_RANGE;

    /* ---------- 控件 ---------- */
    private AutoFitTextureView cameraPreview;

    private Button captureButton;
    private ImageView returnButton;
    private ImageView flipCameraButton;
    private ImageView fullscreenButton;
    private boolean hasWide = true;
    private View toneControlPanel;
    private View brightnessControlPanel;
    private ImageButton expandButton;

    private LinearLayout x1Button;
    private LinearLayout x2Button;
    private LinearLayout x3Button;
    private LinearLayout wideAngleButton;
    private LinearLayout focalLengthContainer;
    private TextView controlledText;
    /**
     * Size in sp, because TextView.setTextSize(float) uses sp. The +/- buttons change it by
     * TEXT_SIZE_STEP.
     */
    private float currentTextSize = 18.0f; // 默认文本大小
    private static float TEXT_SIZE_STEP; // 每次调整的步长

    private View gridLines;
    private View levelIndicator;
    // 文字控制显示或隐藏
    private LinearLayout textControl;
    private LinearLayout gifControl;
    private ImageView gifControlImg;
    private TextView gifControlText;
    private ImageView textControlImg;
    private TextView textControlText;

    private LinearLayout gridButton;
    private LinearLayout levelButton;
    private TextView gridButtonText;
    private TextView levelButtonText;

    private TextView recordingTimeText;
    private ImageView countdownImage;
    private FrameLayout backButton;

    /*---------------工具栏按钮--------------*/
    // 参考线
    private LinearLayout referenceButton;
    // 色调
    private LinearLayout toneButton;
    private LinearLayout increaseWhiteBalance;
    private LinearLayout decreaseWhiteBalance;
    // 测光
    private LinearLayout meteringButton;
    private View meteringControlPanel;
    private LinearLayout avgMeteringButton;      // 平均测光
    private LinearLayout centerMeteringButton;   // 中央重点测光
    private LinearLayout spotMeteringButton;     // 点测光
    // 亮度
    private LinearLayout brightnessButton;
    private LinearLayout increaseExposure;
    private LinearLayout decreaseExposure;
    // 对焦
    private LinearLayout focusSettingButton;
    private LinearLayout singleFocusButton;
    private LinearLayout continuousFocusButton;
    private View focusControlPanel;

    private LinearLayout rightBar;
    private LinearLayout settingsButton;
    private ImageView settingsButtonIcon;
    private TextView settingsButtonText;
    private View getSettingsPanel;
    // 增大减小文本
    private ImageButton increaseTextSize;
    private ImageButton decreaseTextSize;

    // 聚焦框view
    private FocusIndicatorView focusIndicator;

    /*---------------底层参数---------------*/
    // 最小最大的拍摄时长
    private int minDuration;
    private int maxDuration;
    //默认色温值
    private int currentTemperature = 5200;
    // 当前曝光值
    private int currentExposure = 0;
    /**
     * Default exposure-compensation range, in steps. The step size below is derived from its upper
     * bound.
     */
    private Range<Integer> exposureRange = new Range<>(-12, 12);
    // 测光模式
    private int metering_mode = 1;
    // 对焦模式
    private String mFocusMode = "AF_S";
    // 色调模式
    private String mWhiteBalanceMode = "AUTO";
    // 色调值
    private float mWhiteBalanceValue = 0f;
    // 拍摄模式
    private String mode;
    // gif对象和url地址
    private GifDrawable gifDrawable;
    private String gifUrl;
    // 图标id
    private int iconResourceId;
    private int iconResourceId1;

    // 焦段
    private String mFocalLength = "X1";
    // 选中素材ID
    private String materialId;
    // 稿件内容
    private String teleprompter;

    /**
     * At most one toolbar panel is tracked as open. It is null when none is.
     */
    private View currentOpenPanel = null;
    // 色温是否被手动调整过
    private boolean isChangeColor = false;

    /**
     * Reads mode, teleprompter, gifUrl, hasWide, materialId and the durations, so those must be
     * set before this runs.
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
        // In image mode the text toggle is hidden but still laid out, because INVISIBLE keeps its
        // space.
        if ("image".equals(mode)) {
            textControl.setVisibility(View.INVISIBLE);
        }
        textControlText = findViewById(R.id.textControlText);
        gifControlImg = findViewById(R.id.gifControlImg);
        // Tapping either the icon or the label runs the same toggle, via the label's listener.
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
        if (hasWide) {
            wideAngleButton.setVisibility(View.VISIBLE);
        } else {
            wideAngleButton.setVisibility(View.GONE);
        }
        wideAngleButton.setOnClickListener(v -> switchFocalLength("WIDE_ANGLE"));
        x1Button.setOnClickListener(v -> switchFocalLength("X1"));
        x2Button.setOnClickListener(v -> switchFocalLength("X2"));
        x3Button.setOnClickListener(v -> switchFocalLength("X3"));
        updateFocalLengthUI();
        expandButton.setOnClickListener(v -> toggleTextExpand());

        // With no teleprompter text, the text area, expand button and text toggle are hidden, and
        // the toggle label is disabled.
        if (teleprompter != null && !teleprompter.isEmpty()) {
            controlledText.setText(teleprompter);
        } else {
            textControl.setVisibility(View.INVISIBLE);
            controlledText.setVisibility(View.INVISIBLE);
            expandButton.setVisibility(View.INVISIBLE);
            controlledText.setText("");
            textControlText.setEnabled(false);
        }

        // Whitespace-only URLs hide the control here. The copy below tests only null or empty.
        if (gifUrl == null || gifUrl.isEmpty() || gifUrl.trim().isEmpty()) {
            gifControl.setVisibility(View.INVISIBLE);
        }

        iconResourceId = R.drawable.ic_collapse_alt;
        iconResourceId1 = R.drawable.ic_expand;
        // 设置gif图标的点击事件
        gifControlText.setOnClickListener(v -> {
            toggleGifVisibility();
        });

        textControlText.setOnClickListener(v -> {
            toggleTextVisibility();
        });

        if (gifUrl != null && !gifUrl.isEmpty()) {
            // 在后台线程复制GIF
            new Thread(() -> {
                try {
                    String gifPath = copyGifToInternal();
                    // 更新UI需要在主线程执行
                    runOnUiThread(() -> {
                        try {
                            gifDrawable = new GifDrawable(gifPath);
                            // The GIF starts paused and only plays once toggled on.
                            gifDrawable.stop();
                            gifImageView.setImageDrawable(gifDrawable);
                        } catch (Exception e) {
                            // A failed load leaves gifDrawable null.
                            e.printStackTrace();
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }).start();
        }

        captureButton.setText("点击开始");
        if (gridLines != null) {
            gridLines.setVisibility(View.VISIBLE);
        }
        if (levelIndicator != null) {
            levelIndicator.setVisibility(View.INVISIBLE);
        }

        // Returns the same result as backButton: respond "back" plus materialId, which may be
        // null.
        returnButton.setOnClickListener(v -> {
            // 返回结果给调用方
            Intent resultIntent = new Intent();
            resultIntent.putExtra("respond", "back");
            resultIntent.putExtra("id", materialId);
            setResult(Activity.RESULT_OK, resultIntent);
            finish(); // 关闭活动
        });

        flipCameraButton.setOnClickListener(v -> switchCamera());

        // 初始化文本控制相关视图
        controlledText = findViewById(R.id.controlledText);
        increaseTextSize = findViewById(R.id.increaseTextSize);
        decreaseTextSize = findViewById(R.id.decreaseTextSize);

        // 设置初始文本大小
        controlledText.setTextSize(currentTextSize);

        // 放大按钮点击事件
        increaseTextSize.setOnClickListener(v -> {
            // The bound is checked before the step is added, so the size can end up to one step
            // past 30 or below 10.
            if (currentTextSize < 30f) {
                currentTextSize += TEXT_SIZE_STEP;
                controlledText.setTextSize(currentTextSize);
            }
        });

        // 缩小按钮点击事件
        decreaseTextSize.setOnClickListener(v -> {
            if (currentTextSize > 10f) {
                currentTextSize -= TEXT_SIZE_STEP;
                controlledText.setTextSize(currentTextSize);
            }
        });
        focusIndicator = findViewById(R.id.focusIndicator);
        // Tap coordinates arrive as floats and are truncated to int pixels.
        focusIndicator.setOnFocusChangeListener1((x, y) -> setFocusArea((int) x, (int) y));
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
        getSettingsPanel = findViewById(R.id.settingsPanel2);
        referenceButton = findViewById(R.id.referenceButton);
        toneButton = findViewById(R.id.toneButton);
        brightnessButton = findViewById(R.id.brightnessButton);

        settingsButton.setOnClickListener(v -> toggleSettingsPanel());
        toneControlPanel = findViewById(R.id.toneControlPanel);
        increaseWhiteBalance = findViewById(R.id.increaseWhiteBalance);
        decreaseWhiteBalance = findViewById(R.id.decreaseWhiteBalance);
        // 色温增加按钮点击事件
        increaseWhiteBalance.setOnClickListener(v -> {
            // Set on every press, even when the temperature is already at a bound and does not
            // change.
            isChangeColor = true;
            // The check comes before the +100, so the value can pass the upper bound by up to 99.
            // Any press switches white balance to manual.
            if (currentTemperature < CONTROL_AWB_TEMPERATURE_RANGE.getUpper()) {
                currentTemperature += 100;
                mWhiteBalanceMode = "MANUAL";
                mWhiteBalanceValue = (float) currentTemperature;
                setWhiteBalance(currentTemperature);
            }
        });

// 色温减小按钮点击事件
        decreaseWhiteBalance.setOnClickListener(v -> {
            isChangeColor = true;
            // Same rule as increase: the value can fall up to 99 below the lower bound.
            if (currentTemperature > CONTROL_AWB_TEMPERATURE_RANGE.getLower()) {
                currentTemperature -= 100;
                mWhiteBalanceMode = "MANUAL";
                mWhiteBalanceValue = (float)currentTemperature;
                setWhiteBalance(currentTemperature);
            }
        });

        toneControlPanel.setVisibility(View.GONE);
        increaseExposure = findViewById(R.id.increaseExposure);
        decreaseExposure = findViewById(R.id.decreaseExposure);

        // 增加曝光点击事件
        increaseExposure.setOnClickListener(v -> {
            if (exposureRange != null) {
                // 计算步进值
                int step = Math.max(1, Math.round(exposureRange.getUpper() * 0.3f));

                // 增加曝光值
                int newExposure = currentExposure + step;
                // A step that would overshoot is refused rather than clamped, so the value can
                // stop short of the bound.
                if (newExposure <= exposureRange.getUpper()) {
                    currentExposure = newExposure;
                    setExposureCompensation(currentExposure);
                    Log.d("Exposure", String.format("增加曝光值: %d (步进: %d, 范围: %d to %d)", currentExposure, step, exposureRange.getLower(), exposureRange.getUpper()));
                }
            }
        });

// 减少曝光点击事件
        decreaseExposure.setOnClickListener(v -> {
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
        // These assignments replace the listeners set just above. A view keeps only one click
        // listener, so the handlers below are the ones that run.
        increaseExposure = findViewById(R.id.increaseExposure);
        decreaseExposure = findViewById(R.id.decreaseExposure);

        // Increase exposure click listener
        increaseExposure.setOnClickListener(v -> {
            if (exposureRange != null) {
                // The step is derived from the upper bound only. Example: for -12..12, round(3.6)
                // = 4, so 0 → 4 → 8 → 12. An upper bound of 0 or 1 still gives 1 through max.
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
                // The same upper-derived step is used going down. Example: for -6..12 the step is
                // 4, so -4 is reached but -8 is refused and -6 never is.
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
        rightBar.setVisibility(View.INVISIBLE);
        // 网格和水平仪按钮的文字
        gridButtonText = gridButton.findViewById(android.R.id.text1);
        levelButtonText = levelButton.findViewById(android.R.id.text1);

        recordingTimeText = findViewById(R.id.recordingTimeText);
        // Shown only when a maximum is set. Example: min 3, max 15 gives "素材时长 3.0-15.0 s".
        if (maxDuration > 0) {
            recordingTimeText.setText("素材时长 " + minDuration + ".0-" + maxDuration + ".0 s");
        }
        countdownImage = findViewById(R.id.countdownImage);

        // 初始化参考线按钮
        referenceButton.setOnClickListener(v -> {
            // Passing rightBar means any open tool panel gets closed. Grid lines toggle between
            // VISIBLE and GONE.
            closeOtherPanels(rightBar);
            boolean isVisible = gridLines.getVisibility() == View.VISIBLE;
            gridLines.setVisibility(isVisible ? View.GONE : View.VISIBLE);
            referenceButton.setBackgroundResource(isVisible ? R.drawable.button_rounded_bg : R.drawable.button_rounded_bg_borden);
        });

        // 初始化色调按钮
        toneButton.setOnClickListener(v -> {
            // Other panels are closed and all tool backgrounds reset first. Then this panel
            // toggles and takes its border from its new visibility.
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
        copyTextButton.setOnClickListener(v -> {
            try {
                String controlledText1 = controlledText.getText().toString();
                if (!controlledText1.isEmpty()) {
                    // 获取剪贴板管理器
                    ClipboardManager clipboard = (ClipboardManager)
                            getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                    // 创建剪贴数据对象
                    ClipData clip = ClipData.newPlainText("text",
                            controlledText1);
                    // 将数据放入剪贴板
                    clipboard.setPrimaryClip(clip);
                    // 显示复制成功提示
                    showToast("复制成功");
                    Log.e("CameraActivity", "文本已复制到剪贴板: " + controlledText1);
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

        avgMeteringButton.setOnClickListener(v -> {
            metering_mode = 1;
            updateMeteringButtons();
            // Picking a mode closes the panel and un-highlights the toolbar button.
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

        singleFocusButton.setOnClickListener(v -> {
            mFocusMode = "AF_S";
            updateFocusButtons();
            focusControlPanel.setVisibility(View.INVISIBLE);
            focusSettingButton.setBackgroundResource(R.drawable.button_rounded_bg);
            try {
                // A focus-mode change takes effect by reopening the camera. A
                // CameraAccessException is rethrown unchecked from the click handler.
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

        // Must come after focusIndicator is assigned, because the metering update reads its
        // center.
        updateMeteringButtons();
        updateFocusButtons();
        // Runs last, once every view it may touch has been looked up.
        toggleSettingsPanel();

    }


    /**
     * Highlights the selected metering mode. It then re-applies the focus area at the indicator's
     * current center, so the new mode takes effect.
     */
    private void updateMeteringButtons() {
        avgMeteringButton.setBackgroundResource(metering_mode == 1 ? R.drawable.button_rounded_bg_borden : R.drawable.button_rounded_bg);
        centerMeteringButton.setBackgroundResource(metering_mode == 2 ? R.drawable.button_rounded_bg_borden : R.drawable.button_rounded_bg);
        spotMeteringButton.setBackgroundResource(metering_mode == 3 ? R.drawable.button_rounded_bg_borden : R.drawable.button_rounded_bg);
        // 当测光模式改变时，重新设置焦点区域
        setFocusArea((int) focusIndicator.getCenterX(), (int) focusIndicator.getCenterY());
    }

    private void updateFocusButtons() {
        singleFocusButton.setBackgroundResource(mFocusMode.equals("AF_S") ? R.drawable.button_rounded_bg_borden : R.drawable.button_rounded_bg);
        continuousFocusButton.setBackgroundResource(mFocusMode.equals("AF_C") ? R.drawable.button_rounded_bg_borden : R.drawable.button_rounded_bg);
    }

    /**
     * Hides the tracked panel only if it differs from currentPanel. All four tool backgrounds are
     * always reset, so callers must set their own highlight afterwards.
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
     * Panels switch between VISIBLE and INVISIBLE, never GONE. The panel shown becomes the tracked
     * open panel.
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
     * WIDE_ANGLE shows the x3 image, X1 shows x1, X2 shows x2, and any other value, including
     * "X3", shows x4. A null focal length hides the indicator.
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

    private ImageView focalLengthText;
    private ImageView focusButton;

    private GifImageView gifImageView;
}

/*
 * Draws a single-thumb scrubber over a translucent black strip and turns taps and drags into a
 * position from 0 to maxValue milliseconds. The thumb's place is held as the fraction normalizedX:
 * onDraw and getThumbPosition map it to pixels, denormalizeValue maps it to currentValue, and
 * setCurrentValue goes the other way. Touch handling updates both values and calls the listener's
 * onProgressChanged. When the finger lifts or the gesture is cancelled, it calls
 * onStopTrackingTouch. An optional TextView shows the value in seconds.
 */
package cn.drasatra.uniplugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class SingleSeekBarView extends View {
    private final Paint paint = new Paint();
    private long maxValue = 100;    // 最大值（毫秒）
    private long currentValue = 0;  // 当前值（毫秒）
    private OnSeekBarChangeListener listener;  // seekBar变化监听器
    
    // 触摸相关变量
    private static final int INVALID_POINTER_ID = -1;
    private int activePointerId = INVALID_POINTER_ID;  // 当前活动的触摸点ID
    private float downX;               // 触摸按下时的X坐标
    private boolean isDragging;        // 是否正在拖动
    private float normalizedX;         // 当前滑块位置的比例值(0-1)
    
    // UI相关
    private Bitmap thumbImage;         // 滑块图片
    private final Paint bgPaint = new Paint();  // 背景画笔
    private TextView tvCurrentTime;           // 显示时间的TextView
    
    // 滑块尺寸
    private final float thumbWidth;
    private final float thumbHeight;

    public SingleSeekBarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // 初始化背景画笔
        bgPaint.setColor(Color.parseColor("#80000000"));  // 半透明黑色
        bgPaint.setStyle(Paint.Style.FILL);

        // 加载滑块图片
        thumbImage = BitmapFactory.decodeResource(getResources(), R.drawable.seekbar);
        float density = getResources().getDisplayMetrics().density;
        thumbWidth = 7.7f * density;
        thumbHeight = 60 * density;
        thumbImage = Bitmap.createScaledBitmap(thumbImage, (int) thumbWidth, (int) thumbHeight, true);

        paint.setAntiAlias(true);
    }

    public void setRange(long max) {
        // normalizedX is not recomputed, so the thumb keeps its fraction against the new maximum.
        this.maxValue = max;
        invalidate();
    }

    public void setCurrentValue(long value) {
        // Clamped to 0..maxValue; with a maximum of 5000, 6000 becomes 5000 (fraction 1.0) and -10
        // becomes 0.
        this.currentValue = Math.min(maxValue, Math.max(0, value));
        this.normalizedX = normalizeValue(currentValue);
        invalidate();
        updateTimeText();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 绘制背景
        canvas.drawRect(0, 0, getWidth(), getHeight(), bgPaint);

        // 绘制滑块
        if (thumbImage != null) {
            float thumbPos = normalizedToScreen(normalizedX);
            canvas.drawBitmap(thumbImage,
                thumbPos - thumbWidth / 2,
                (getHeight() - thumbHeight) / 2,
                paint);
        }
    }

    private float normalizedToScreen(float normalized) {
        // Same mapping as the range bar: fractions 0..1 land between the half-thumb insets at each
        // edge.
        return normalized * (getWidth() - thumbWidth) + thumbWidth / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                final float touchX = event.getX(event.findPointerIndex(activePointerId));
                
                float thumbPos = normalizedToScreen(normalizedX);
                // The hit zone is two thumb widths on each side of the centre, so a 23 px thumb
                // gets a 92 px wide target.
                boolean touchedThumb = touchX >= thumbPos - thumbWidth * 2 && 
                                     touchX <= thumbPos + thumbWidth * 2;
                                     
                if (touchedThumb) {
                    isDragging = true;
                    downX = touchX;
                } else {
                    // 点击滑块以外的位置，滑块直接跳到点击处
                    float newNormalizedX = (touchX - thumbWidth / 2f) / (getWidth() - thumbWidth);
                    newNormalizedX = Math.min(1, Math.max(0, newNormalizedX));
                    currentValue = denormalizeValue(newNormalizedX);
                    normalizedX = newNormalizedX;
                    if (listener != null) {
                        listener.onProgressChanged(this, currentValue);
                    }
                    invalidate();
                    updateTimeText();
                    
                    isDragging = true;
                    downX = touchX;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Moves without an active drag are declined.
                if (!isDragging) return false;

                final float moveX = event.getX(event.findPointerIndex(activePointerId));
                float dx = moveX - downX;
                
                // Dividing by width minus thumb width, the span normalizedToScreen uses, makes the
                // thumb follow the finger pixel for pixel.
                float newNormalizedX = normalizedX + dx / (getWidth() - thumbWidth);
                newNormalizedX = Math.min(1, Math.max(0, newNormalizedX));
                
                // Pushing past either end clamps to the same value, so no callback or redraw
                // happens there.
                if (newNormalizedX != normalizedX) {
                    normalizedX = newNormalizedX;
                    currentValue = denormalizeValue(normalizedX);
                    if (listener != null) {
                        listener.onProgressChanged(this, currentValue);
                    }
                    invalidate();
                    updateTimeText();
                }
                
                // The anchor always advances, even when clamped, so reversing direction at an end
                // moves the thumb at once.
                downX = moveX;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // 活动的手指抬起时改由另一根手指继续拖动
                if (event.getPointerId(event.getActionIndex()) == activePointerId) {
                    // Tracking passes to pointer 0 or 1, whichever is not lifting, and downX is
                    // re-anchored there.
                    int other = event.getActionIndex() == 0 ? 1 : 0;
                    activePointerId = event.getPointerId(other);
                    downX = event.getX(other);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // onStopTrackingTouch is sent for both UP and CANCEL.
                isDragging = false;
                activePointerId = INVALID_POINTER_ID;
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    public void setTimeTextView(TextView textView) {
        this.tvCurrentTime = textView;
        updateTimeText();
    }

    private void updateTimeText() {
        if (tvCurrentTime != null) {
            // Milliseconds to seconds: 1234 becomes "1.2s", formatted with the default locale.
            float seconds = currentValue / 1000f;
            String timeText = String.format("%.1fs", seconds);
            tvCurrentTime.setText(timeText);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // 在 onDetachedFromWindow 中释放的滑块图片在重新附着时再加载
        if (thumbImage == null) {
            thumbImage = Bitmap.createScaledBitmap(
                    BitmapFactory.decodeResource(getResources(), R.drawable.seekbar), (int) thumbWidth, (int) thumbHeight, true);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // While the bitmap is null, onDraw skips the thumb; onAttachedToWindow decodes it again.
        if (thumbImage != null) {
            thumbImage.recycle();
            thumbImage = null;
        }
    }

    public float getThumbPosition() {
        return normalizedToScreen(normalizedX);
    }

    private long denormalizeValue(float normalizedValue) {
        // Truncates toward zero: with a maximum of 5000, 0.33333 gives 1666.65, which becomes
        // 1666.
        return (long) (normalizedValue * maxValue);
    }

    private float normalizeValue(long value) {
        // A maximum of 0 or less yields 0 instead of dividing by it.
        if (maxValue <= 0) return 0;
        return (float)value / maxValue;
    }

    public long getProgress() {
        return currentValue;
    }

    // 设置监听器
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    // 定义监听器接口
    public interface OnSeekBarChangeListener {
        void onProgressChanged(SingleSeekBarView seekBar, long progress);
        void onStopTrackingTouch(SingleSeekBarView seekBar);
    }
}

/*
 * Draws a trimming bar with a translucent black background, a darker selected band and two thumb
 * bitmaps, and lets the user drag one thumb or slide the whole band. The selection is held as two
 * fractions, normalizedMinX and normalizedMaxX, which onDraw, the touch handler, the getters and
 * the duration label all read. setSelectedMinValue and setSelectedMaxValue map long values into
 * those fractions, and denormalizeValue maps them back for the listeners. Duration limits are in
 * seconds and are checked against the selected fraction times mTotalDuration. With the default
 * total of 0, the minimum-duration check rejects every single-thumb move unless the minimum is 0
 * or less.
 */
package cn.drasatra.uniplugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

public class RangeSeekBarView extends View {
    private final Paint paint = new Paint();
    private long minValue = 0;
    private long maxValue = 100;
    private long selectedMinValue = 0;
    private long selectedMaxValue = 100;
    /**
     * Sentinel meaning no pointer is tracked; ACTION_MOVE refuses to drag while mActivePointerId
     * holds it, and UP, CANCEL and the exception path restore it.
     */
    private static final int INVALID_POINTER_ID = -1;
    private int activePointerId = INVALID_POINTER_ID;
    /**
     * Anchor for computing dx; it is advanced only when a move is applied, so after a rejected
     * move the next dx is still measured from the old anchor.
     */
    private float downX;
    private boolean isDragging;
    /**
     * False by default, so the change listener only hears about the final position on UP or CANCEL
     * unless setNotifyWhileDragging(true) is called.
     */
    private boolean notifyWhileDragging = false;
    private OnRangeSeekBarChangeListener listener;
    private final float thumbWidth;
    private final float thumbHeight;
    private float mMinWidth = 0.1f;  // 最小选中区域宽度比例
    private float mMaxWidth = 1.0f;  // 最大选中区域宽度比例

    private float mStartX;  // 起始x坐标
    private float mEndX;    // 结束x坐标
    private int mActivePointerId = INVALID_POINTER_ID;  // 记录活动的触摸点ID
    /**
     * Both fractions start at 0, so until setSelectedMinValue or setSelectedMaxValue is called
     * both thumbs sit at the left edge and the band is empty.
     */
    private float normalizedMinX;  // 左边界比例值(0-1)
    private float normalizedMaxX;  // 右边界比例值(0-1)
    private boolean isDraggingMin;  // 是否正在拖动最小值滑块
    private boolean mIsDragging;  // 是否正在拖动
    private float mLastTouchX;    // 上一次触摸的X坐标

    private boolean mIsWholeRangeDragging = false;

    /**
     * In fixed mode, pressing a thumb is refused and only the middle drag works; mFixedDuration is
     * stored but is only read back by getFixedDuration.
     */
    private boolean mIsFixedDuration = true;  // 是否使用固定时长
    private float mMinDuration = 1.0f;        // 最小时长（秒）
    private float mMaxDuration = 3.0f;        // 最大时长（秒）
    private float mFixedDuration = 2.0f;      // 固定时长（秒）
    private float mTotalDuration = 0.0f;      // 总时长（秒）
    private OnRangeBarClickListener rangeBarClickListener;

    private Bitmap thumbImage;  // 滑块图片
    private final Paint bgPaint = new Paint();  // 背景画笔

    public RangeSeekBarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // 初始化背景画笔
        bgPaint.setColor(Color.parseColor("#80000000"));  // 半透明黑色
        bgPaint.setStyle(Paint.Style.FILL);

        // 加载滑块图片
        thumbImage = BitmapFactory.decodeResource(getResources(), R.drawable.seekbar);
        // Thumb is 7.7dp by 60dp; at density 3 that is 23.1 by 180 px. The bitmap is scaled to the
        // truncated 23 by 180, while the float fields keep 23.1 for the layout math.
        float density = getResources().getDisplayMetrics().density;
        thumbWidth = 7.7f * density;
        thumbHeight = 60 * density;
        thumbImage = Bitmap.createScaledBitmap(thumbImage, (int) thumbWidth, (int) thumbHeight, true);

        paint.setAntiAlias(true);
    }

    /**
     * Can only lower mMaxDuration: a total of 2.5s with the default maximum of 3s leaves a maximum
     * of 2.5s, and a later larger total does not raise it again.
     */
    public void setTotalDuration(float durationInSeconds) {
        mTotalDuration = durationInSeconds;
        // 最大时长不能超过总时长
        if (mMaxDuration > durationInSeconds) {
            mMaxDuration = durationInSeconds;
        }
        updateDurationText();
    }

    /**
     * Existing normalized positions are not recomputed, so the thumbs keep their fractions and now
     * denormalize against the new bounds.
     */
    public void setRange(long min, long max) {
        this.minValue = min;
        this.maxValue = max;
        invalidate();
    }

    public void setSelectedMinValue(long value) {
        // Clamped only from below; unlike setSelectedMaxValue, this setter does not refresh the
        // duration label.
        this.selectedMinValue = Math.max(minValue, value);
        this.normalizedMinX = normalizeValue(selectedMinValue);
        invalidate();
    }

    public void setSelectedMaxValue(long value) {
        // Clamped into [selectedMinValue, maxValue]; with range 0..100 and a selected minimum of
        // 20, a value of 10 becomes 20, which is fraction 0.2.
        this.selectedMaxValue = Math.min(maxValue, Math.max(selectedMinValue, value));
        this.normalizedMaxX = normalizeValue(selectedMaxValue);
        invalidate();
        updateDurationText();  // 确保最大值变化时也更新文本
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 绘制背景
        canvas.drawRect(0, 0, getWidth(), getHeight(), bgPaint);

        float leftPos = normalizedToScreen(normalizedMinX);
        float rightPos = normalizedToScreen(normalizedMaxX);

        // 绘制选中区域背景
        paint.setColor(0x80000000);
        // The band is drawn with another 50% black over the background, so the selected area looks
        // darker than the rest.
        canvas.drawRect(leftPos, 0, rightPos, getHeight(), paint);

        // 绘制滑块
        if (thumbImage != null) {
            // 左侧滑块
            canvas.drawBitmap(thumbImage,
                    leftPos - thumbWidth / 2,
                    (getHeight() - thumbHeight) / 2,
                    paint);
            // 右侧滑块
            canvas.drawBitmap(thumbImage,
                    rightPos - thumbWidth / 2,
                    (getHeight() - thumbHeight) / 2,
                    paint);
        }
        // Repositioning the label on every draw keeps it centred over the band while it moves.
        updateDurationTextPosition(leftPos, rightPos);
    }

    // 更新时长文本位置的辅助方法
    private void updateDurationTextPosition(float leftPos, float rightPos) {
        if (tvTrimDuration != null) {
            // Centres the label on the band midpoint and the view's vertical centre using the
            // label's current measured size, which is 0 before it has been laid out.
            float centerX = (leftPos + rightPos) / 2;
            tvTrimDuration.setX(centerX - tvTrimDuration.getWidth() / 2);
            tvTrimDuration.setY(getHeight() / 2f - tvTrimDuration.getHeight() / 2);
        }
    }

    private void updateDurationText() {
        if (tvTrimDuration != null) {
            // 直接使用比例值计算时长
            float selectedDuration = (normalizedMaxX - normalizedMinX) * mTotalDuration;
            String durationText = String.format(Locale.getDefault(), "%.1fs", selectedDuration);
            tvTrimDuration.setText(durationText);

            // 更新时长文本位置，使用比例值计算位置
            post(() -> {
                updateDurationTextPosition(
                        normalizedToScreen(normalizedMinX),
                        normalizedToScreen(normalizedMaxX)
                );
            });
        }
    }

    private float normalizedToScreen(float normalized) {
        // Maps 0..1 onto [thumbWidth/2, width - thumbWidth/2] so whole thumbs stay visible; with
        // width 1000 and thumb 20, 0 maps to 10, 0.5 to 500 and 1 to 990.
        return normalized * (getWidth() - thumbWidth) + thumbWidth / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view returns false so the gesture is not consumed.
        if (!isEnabled()) return false;

        // Any exception resets the drag state and is logged, and the method still returns true.
        try {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Only the first pointer can start a drag.
                    mActivePointerId = event.getPointerId(0);
                    final float touchX = event.getX(event.findPointerIndex(mActivePointerId));

                    // 使用比例值计算滑块位置
                    float selectedLeft = normalizedToScreen(normalizedMinX);
                    float selectedRight = normalizedToScreen(normalizedMaxX);

                    Log.e("RangeSeekBar", String.format(
                            "ACTION_DOWN - x:%.2f, selectedLeft:%.2f, selectedRight:%.2f",
                            touchX, selectedLeft, selectedRight
                    ));

                    // 判断是否点击左滑块
                    boolean touchedLeftThumb = touchX >= selectedLeft - thumbWidth / 2 &&
                            touchX <= selectedLeft + thumbWidth / 2;

                    // 判断是否点击右滑块
                    boolean touchedRightThumb = touchX >= selectedRight - thumbWidth / 2 &&
                            touchX <= selectedRight + thumbWidth / 2;

                    // 判断是否在两个滑块之间
                    boolean touchedMiddle = touchX > selectedLeft + thumbWidth / 2 &&
                            touchX < selectedRight - thumbWidth / 2;

                    Log.e("RangeSeekBar", String.format(
                            "触摸区域判断 - touchedLeftThumb:%b, touchedRightThumb:%b, touchedMiddle:%b, isFixedDuration:%b",
                            touchedLeftThumb, touchedRightThumb, touchedMiddle, mIsFixedDuration
                    ));

                    // 如果点击在中间区域，移动整个选择范围
                    if (touchedMiddle) {
                        // 通知选中区域被点击
                        if (rangeBarClickListener != null) {
                            rangeBarClickListener.onRangeBarClick(
                                    denormalizeValue(normalizedMinX),
                                    denormalizeValue(normalizedMaxX),
                                    touchX
                            );
                        }
                        mIsWholeRangeDragging = true;
                        isDragging = true;
                        Log.e("RangeSeekBar", "开始整体拖动");
                    }
                    else if (touchedLeftThumb || touchedRightThumb) {
                        // 只有在非固定时长模式下才允许单独拖动一个滑块
                        if (mIsFixedDuration) {
                            Log.e("RangeSeekBar", "固定时长模式，不允许单独拖动滑块");
                            // Returning false from ACTION_DOWN means the view does not receive the
                            // rest of this gesture.
                            return false;
                        }
                        isDraggingMin = touchedLeftThumb;
                        isDragging = true;
                        Log.e("RangeSeekBar", "开始拖动" + (touchedLeftThumb ? "左" : "右") + "滑块");
                    } else {
                        Log.e("RangeSeekBar", "触摸位置在有效区域外");
                        // Presses outside both thumbs and the band are declined the same way.
                        return false;
                    }

                    downX = touchX;
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Moves are ignored unless ACTION_DOWN started a drag.
                    if (!isDragging || mActivePointerId == INVALID_POINTER_ID) {
                        Log.e("RangeSeekBar", "MOVE - 无效状态：isDragging=" + isDragging);
                        return false;
                    }

                    final int moveIndex = event.findPointerIndex(mActivePointerId);
                    // findPointerIndex returns a negative index when the tracked pointer is no
                    // longer in the event.
                    if (moveIndex < 0) {
                        Log.e("RangeSeekBar", "MOVE - 无效的pointer索引");
                        return false;
                    }

                    float moveX = event.getX(moveIndex);
                    float dx = moveX - downX;

                    Log.e("RangeSeekBar", String.format(
                            "MOVE - x:%.2f, dx:%.2f, mIsWholeRangeDragging:%b",
                            moveX, dx, mIsWholeRangeDragging
                    ));

                    if (mIsWholeRangeDragging) {
                        float tempMinX = normalizedMinX;
                        float tempMaxX = normalizedMaxX;

                        // 将像素移动距离转换为比例值
                        float normalizedDx = dx / getWidth();

                        // 计算新的边界值
                        float newMinX = normalizedMinX + normalizedDx;
                        float newMaxX = normalizedMaxX + normalizedDx;

                        // 计算实际时长
                        float selectedDuration = (tempMaxX - tempMinX) * mTotalDuration;

                        Log.e("RangeSeekBar", String.format(
                                "整体移动 - newMinX:%.2f, newMaxX:%.2f, currentDuration:%.2f",
                                newMinX, newMaxX, selectedDuration
                        ));

                        // 检查边界和时长限制
                        boolean canMove = false;
                        // Fixed mode only checks the edges. Variable mode also needs the span to
                        // be within mMaxDuration; for example, a span of 0.3 of 10s is 3s, which
                        // the default maximum of 3s still allows.
                        if (mIsFixedDuration) {
                            canMove = newMinX >= 0 && newMaxX <= 1;
                            Log.e("RangeSeekBar", "固定时长模式 - 边界检查: " + canMove);
                        } else {
                            canMove = newMinX >= 0 && newMaxX <= 1 &&
                                    selectedDuration <= mMaxDuration;
                            Log.e("RangeSeekBar", "可变时长模式 - 边界和时长检查: " + canMove);
                        }

                        // A rejected move keeps the band and downX where they were, so the band
                        // stays put until the finger is back at a position that fits.
                        if (canMove) {
                            // 更新位置
                            normalizedMinX = newMinX;
                            normalizedMaxX = newMaxX;
                            downX = moveX;
                            invalidate();
                            Log.e("RangeSeekBar", "整体移动成功");
                        } else {
                            Log.e("RangeSeekBar", String.format(
                                    "整体移动超出限制 - 左边界:%.2f, 右边界:%.2f",
                                    newMinX, newMaxX
                            ));
                        }
                    } else {
                        // 单个滑块移动逻辑
                        if (isDraggingMin) {
                            // The new left edge is accepted only if it is not below 0 and the span
                            // stays between the minimum and maximum durations. With the right
                            // thumb at 0.6, a total of 10s, a minimum of 1s and a maximum of 3s,
                            // left may range over 0.3..0.5. An overshooting move is dropped, not
                            // clamped, so the thumb can stop short of the limit.
                            float normalizedDx = dx / getWidth();
                            float newLeftX = normalizedMinX + normalizedDx;
                            float selectedDuration = (normalizedMaxX - newLeftX) * mTotalDuration;
                            if (newLeftX >= 0 && selectedDuration >= mMinDuration && selectedDuration <= mMaxDuration) {
                                normalizedMinX = newLeftX;
                                downX = moveX;
                                invalidate();
                            }
                        } else {
                            float normalizedDx = dx / getWidth();
                            float newRightX = normalizedMaxX + normalizedDx;
                            float selectedDuration = (newRightX - normalizedMinX) * mTotalDuration;
                            // Mirror of the left-thumb rule: the new right edge must not pass 1,
                            // and the same span limits apply.
                            if (newRightX <= 1 && selectedDuration >= mMinDuration && selectedDuration <= mMaxDuration) {
                                normalizedMaxX = newRightX;
                                downX = moveX;
                                invalidate();
                            }
                        }
                    }

                    // Fires on every move event while notification is enabled, including moves
                    // that were rejected.
                    if (listener != null && notifyWhileDragging) {
                        listener.onRangeSeekBarValuesChanged(
                                this,
                                denormalizeValue(normalizedMinX),
                                denormalizeValue(normalizedMaxX),
                                MotionEvent.ACTION_MOVE
                        );
                    }
                    updateDurationText();
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    // Extracts the index of the lifting pointer from the packed action value.
                    final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                            >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    final int pointerId = event.getPointerId(pointerIndex);

                    if (pointerId == mActivePointerId) {
                        // 改为选择一个有效的触摸点
                        int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        mActivePointerId = event.getPointerId(newPointerIndex);
                        downX = event.getX(newPointerIndex);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // UP and CANCEL both end the drag and notify with the ACTION_UP code.
                    // isDraggingMin is not cleared but is reassigned on the next thumb press.
                    isDragging = false;
                    mIsWholeRangeDragging = false;
                    mActivePointerId = INVALID_POINTER_ID;
                    if (listener != null) {
                        listener.onRangeSeekBarValuesChanged(
                                this,
                                denormalizeValue(normalizedMinX),
                                denormalizeValue(normalizedMaxX),
                                MotionEvent.ACTION_UP
                        );
                    }
                    break;
            }
        } catch (Exception e) {
            // 发生异常时重置所有状态
            isDragging = false;
            mIsWholeRangeDragging = false;
            mActivePointerId = INVALID_POINTER_ID;
            Log.e("RangeSeekBar", "触摸事件处理异常: " + e.getMessage());
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Works on the pixel fields mStartX and mEndX, which are separate from the normalized fields
     * used for drawing. Both ends shift together only if they stay inside 0..width.
     */
    private void moveWholeRange(float dx) {
        float newStartX = mStartX + dx;
        float newEndX = mEndX + dx;

        // 边界检查
        if (newStartX >= 0 && newEndX <= getWidth()) {
            mStartX = newStartX;
            mEndX = newEndX;
        }
    }

    private void moveStartHandle(float dx) {
        float newStartX = mStartX + dx;
        float selectedRatio = (mEndX - newStartX) / getWidth();

        // 计算当前时长并检查是否满足最小时长要求
        float currentDuration = selectedRatio * mTotalDuration;
        if (currentDuration >= mMinDuration) {
            // The start is kept at 0 or more and at least the minimum-duration width left of the
            // end; with width 1000 and 1s out of 10s, that gap is 100 px.
            mStartX = Math.max(0, Math.min(newStartX, mEndX - (mMinDuration / mTotalDuration) * getWidth()));
        }
    }

    private void moveEndHandle(float dx) {
        float newEndX = mEndX + dx;
        float selectedRatio = (newEndX - mStartX) / getWidth();

        // 计算当前时长并检查是否满足最小时长要求
        float currentDuration = selectedRatio * mTotalDuration;
        if (currentDuration >= mMinDuration) {
            // Mirror of moveStartHandle: the end is capped at the view width and kept at least the
            // minimum-duration width right of the start.
            mEndX = Math.min(getWidth(), Math.max(newEndX, mStartX + (mMinDuration / mTotalDuration) * getWidth()));
        }
    }

    // dp转px的辅助方法
    public float dpToPx(float dp) {
        // For example, 10dp at density 2.75 gives 27.5px.
        return dp * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // 重新附着时重新加载滑块图片
        if (thumbImage == null) {
            thumbImage = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.seekbar),
                    (int) thumbWidth, (int) thumbHeight, true);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // 释放Bitmap
        if (thumbImage != null) {
            // onDraw checks for null, so while detached the thumbs are not drawn; onAttachedToWindow
            // loads them again.
            thumbImage.recycle();
            thumbImage = null;
        }
    }

    // 显示选中时长的 TextView
    private TextView tvTrimDuration;

    // 设置显示时长的 TextView
    public void setDurationTextView(TextView textView) {
        this.tvTrimDuration = textView;
        // The label text is refreshed at once from the current fractions.
        updateDurationText();
    }

    // 获取滑块位置
    public float getLeftThumbPosition() {
        return normalizedToScreen(normalizedMinX);
    }

    public float getRightThumbPosition() {
        return normalizedToScreen(normalizedMaxX);
    }

    // 选中范围变化监听器
    public interface OnRangeSeekBarChangeListener {
        void onRangeSeekBarValuesChanged(RangeSeekBarView bar, long minValue, long maxValue, int action);
    }

    private long denormalizeValue(float normalizedValue) {
        // Truncates toward zero: with range 0..1000, fraction 0.3337 gives 333.7, which becomes
        // 333.
        return (long) (normalizedValue * (maxValue - minValue) + minValue);
    }

    private float normalizeValue(long value) {
        // An empty or inverted range yields 0 instead of dividing by zero or by a negative span.
        if (maxValue <= minValue) return 0;
        return (float)(value - minValue) / (maxValue - minValue);
    }

    public float getFixedDuration() {
        return mFixedDuration;
    }

    public float getMaxDuration() {
        return mMaxDuration;
    }

    public float getMinDuration() {
        return mMinDuration;
    }

    public boolean isFixedDuration() {
        return mIsFixedDuration;
    }

    public void setDurationConfig(boolean isFixedDuration, float fixedDuration) {
        mIsFixedDuration = isFixedDuration;
        // Switching to variable mode keeps the previous fixed duration.
        if (isFixedDuration) {
            mFixedDuration = fixedDuration;
        }
    }

    public void setNotifyWhileDragging(boolean notify) {
        this.notifyWhileDragging = notify;
    }

    public void setOnRangeBarClickListener(OnRangeBarClickListener listener) {
        this.rangeBarClickListener = listener;
    }

    public interface OnRangeBarClickListener {
        void onRangeBarClick(long minValue, long maxValue, float xAxis);
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public void setVariableDurationRange(float minDuration, float maxDuration) {
        // These limits are used by single-thumb drags and by the variable-mode check on whole-band
        // drags; the cap from setTotalDuration is not applied again here.
        this.mMinDuration = minDuration;
        this.mMaxDuration = maxDuration;
    }
}

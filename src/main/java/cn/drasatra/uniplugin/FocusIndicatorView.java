/*
 * Provides a tap-to-focus frame that draws a rounded 200 px square with a broken crosshair and
 * labels around (centerX, centerY). On ACTION_DOWN the frame moves to the finger and a 1.5 s lock
 * timer starts. Moving more than 20 px on either axis, lifting the finger, or a cancelled gesture
 * stops the timer. If the timer fires, the frame enters a locked state. A short release reports
 * the point to the focus-change and release listeners. When the frame is locked, the next
 * touch-down unlocks it and reports at once. The isLongPressed flag is shared by the touch
 * handler, the timer runnable, setLongPressed and onDraw, and it selects the labels that are
 * drawn.
 */
package cn.drasatra.uniplugin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class FocusIndicatorView extends View {
    private static final String TAG = "FocusIndicatorView";
    private Paint paint;
    private Paint textPaint;
    private float centerX;
    private float centerY;
    private String fixedText = "对焦点";
    private String bottomText = "自动对焦";  // 默认底部文字
    private String lockText = "对焦已锁定";  // 锁定状态显示文字
    /**
     * Set by longPressRunnable or setLongPressed and cleared by the next accepted ACTION_DOWN. It
     * switches the centre labels and adds the lock text above the frame.
     */
    private boolean isLongPressed = false;
    /**
     * Whether taps move the frame; CameraActivity sets it when the settings panel is hidden.
     */
    public boolean canTouch = true;
    /**
     * Sized by setFocusArea and emptied by clearFocus. The frame in onDraw is positioned from
     * centerX and centerY.
     */
    private RectF focusRect;
    /**
     * init replaces this value with 8 dp in pixels, for example 24 px at density 3.
     */
    private float cornerRadius = 2f;
    private static final float SQUARE_SIZE = 200f;
    /**
     * Half the side of the drawn frame, which makes the frame 200 px square around the centre.
     */
    private static final float TOUCH_AREA_PADDING = 100f;

    // 长按和移动检测参数
    private static final long LONG_PRESS_DURATION = 1500;  // 1.5秒
    /**
     * Each axis is checked on its own, not by distance. A move of dx 15 and dy 15 keeps the timer
     * running, while dx 21 alone cancels it.
     */
    private static final float MOVE_THRESHOLD = 20f;  // 移动阈值
    private float initialTouchX;  // 记录初始触摸点
    private float initialTouchY;
    /**
     * The no-argument Handler uses the Looper of the thread that constructs the view, and
     * longPressRunnable runs on that thread.
     */
    private Handler longPressHandler = new Handler();
    private Runnable longPressRunnable;

    // 回调接口
    private OnFocusChangeListener focusChangeListener;
    private OnLongPressListener longPressListener;
    private OnFocusDragListener focusDragListener;
    private OnFocusReleaseListener focusReleaseListener;
    
    // 对焦点移动回调接口
    public interface OnFocusChangeListener {
        void onFocusChanged(float x, float y);
    }
    
    // 长按监听接口
    public interface OnLongPressListener {
        void onLongPress();
    }
    
    // 对焦点拖动接口
    public interface OnFocusDragListener {
        void onFocusDrag(float x, float y);
    }
    
    // 对焦点释放接口
    public interface OnFocusReleaseListener {
        void onFocusRelease();
    }
    
    // 设置回调方法
    public void setOnFocusPointChangeListener(OnFocusChangeListener listener) {
        this.focusChangeListener = listener;
    }
    
    public void setOnFocusDragListener(OnFocusDragListener listener) {
        this.focusDragListener = listener;
    }
    
    public void setOnFocusReleaseListener(OnFocusReleaseListener listener) {
        this.focusReleaseListener = listener;
    }
    
    public void setOnLongPressListener(OnLongPressListener listener) {
        this.longPressListener = listener;
    }

    public FocusIndicatorView(Context context) {
        super(context);
        init();
    }

    public FocusIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setAntiAlias(true);
        
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(30);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        
        focusRect = new RectF();
        focusPath = new Path();
        cornerRadius = getContext().getResources().getDisplayMetrics().density * 8f;
        
        // Runs only if no MOVE beyond the threshold, UP or CANCEL removed it within 1.5 s of
        // ACTION_DOWN. It locks the frame, redraws and notifies the long-press listener.
        longPressRunnable = new Runnable() {
            @Override
            public void run() {
                isLongPressed = true;
                Log.d(TAG, "长按检测成功，进入锁定状态");
                invalidate();
                if (longPressListener != null) {
                    longPressListener.onLongPress();
                }
            }
        };
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Each size change recentres the frame in the view and discards the last tapped position.
        centerX = w / 2f;
        centerY = h / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // With a centre of (500, 800), the frame spans x 400–600 and y 700–900.
        float left = centerX - TOUCH_AREA_PADDING;
        float top = centerY - TOUCH_AREA_PADDING;
        float right = centerX + TOUCH_AREA_PADDING;
        float bottom = centerY + TOUCH_AREA_PADDING;
        float radius = 8f;  // 设置圆角半径

        // 绘制四条边（缩短长度以避免与圆角重叠）
        canvas.drawLine(left + radius, top, right - radius, top, paint);
        canvas.drawLine(left + radius, bottom, right - radius, bottom, paint);
        canvas.drawLine(left, top + radius, left, bottom - radius, paint);
        canvas.drawLine(right, top + radius, right, bottom - radius, paint);

        // 绘制四个角的圆角弧线
        canvas.drawArc(left, top, left + radius * 2, top + radius * 2, 180, 90, false, paint);
        canvas.drawArc(right - radius * 2, top, right, top + radius * 2, 270, 90, false, paint);
        canvas.drawArc(left, bottom - radius * 2, left + radius * 2, bottom, 90, 90, false, paint);
        canvas.drawArc(right - radius * 2, bottom - radius * 2, right, bottom, 0, 90, false, paint);

        // 绘制中心的分割线
        canvas.drawLine(left + radius, centerY, centerX - 40, centerY, paint);  // 左横线
        canvas.drawLine(centerX + 40, centerY, right - radius, centerY, paint);  // 右横线
        canvas.drawLine(centerX, top + radius, centerX, centerY - 40, paint);    // 上竖线
        canvas.drawLine(centerX, centerY + 40, centerX, bottom - radius, paint); // 下竖线
        
        // 绘制顶部文字
        textPaint.setTextSize(30);
        // textPaint is centre-aligned, so x = centerX centres each label. The second label is
        // drawn 35 px below the first.
        float textY = centerY - 5f;  // 文字向上移动5个像素
        canvas.drawText(isLongPressed ? "长按" : "点击", centerX, textY, textPaint);
        canvas.drawText(isLongPressed ? "锁定" : "对焦", centerX, textY + 35f, textPaint);
        
        // 绘制底部文字
        canvas.drawText(bottomText, centerX, bottom + 40f, textPaint);
        
        // 如果处于锁定状态，在最顶部添加锁定提示
        if (isLongPressed) {
            canvas.drawText(lockText, centerX, top - 20f, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // 顶部触摸区域限制
        if (!canTouch || y < getHeight() / 10) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 记录初始触摸点
                initialTouchX = x;
                initialTouchY = y;
                
                // In the locked state, touch-down unlocks the frame and reports at once without
                // starting the timer. Because the flag is now false, the ACTION_UP that follows
                // also calls onFocusChanged and then onFocusRelease.
                if (isLongPressed) {
                    // 锁定状态下点击即解除锁定
                    Log.d(TAG, "检测到点击，解除锁定状态");
                    isLongPressed = false;
                    centerX = x;
                    centerY = y;
                    
                    if (focusDragListener != null) {
                        focusDragListener.onFocusDrag(x, y);
                    }
                    
                    // 直接触发对焦
                    invalidate();
                    if (focusChangeListener != null) {
                        focusChangeListener.onFocusChanged(centerX, centerY);
                    }
                } else {
                    // 非锁定状态，移动取景框并启动长按检测
                    centerX = x;
                    centerY = y;
                    invalidate();
                    Log.d(TAG, "启动长按检测");
                    longPressHandler.postDelayed(longPressRunnable, LONG_PRESS_DURATION);
                }
                return true;

            case MotionEvent.ACTION_MOVE:
                // The distance is measured from the down point. The frame itself does not follow
                // the finger while it moves.
                float dx = Math.abs(x - initialTouchX);
                float dy = Math.abs(y - initialTouchY);
                if (dx > MOVE_THRESHOLD || dy > MOVE_THRESHOLD) {
                    Log.d(TAG, "移动超过阈值，取消长按检测");
                    longPressHandler.removeCallbacks(longPressRunnable);
                }
                return true;

            case MotionEvent.ACTION_UP:
                // The timer is removed before the flag is checked. If the timer already fired, the
                // flag is true, so the lock stays and nothing is reported.
                longPressHandler.removeCallbacks(longPressRunnable);
                if (!isLongPressed) {
                    Log.d(TAG, "短按释放，触发普通对焦");
                    if (focusChangeListener != null) {
                        focusChangeListener.onFocusChanged(centerX, centerY);
                    }
                    if (focusReleaseListener != null) {
                        focusReleaseListener.onFocusRelease();
                    }
                } else {
                    Log.d(TAG, "长按状态下释放，保持锁定状态");
                }
                return true;
                
            // A cancelled gesture reports no focus, even though ACTION_DOWN already moved the
            // frame.
            case MotionEvent.ACTION_CANCEL:
                Log.d(TAG, "触摸取消，取消长按检测");
                longPressHandler.removeCallbacks(longPressRunnable);
                return true;
        }
        // Other actions, such as a second pointer going down, are not consumed.
        return false;
    }

    // 设置底部文字
    public void setBottomText(String text) {
        this.bottomText = text;
        invalidate();
    }

    /**
     * The rectangle is 100 dp square, so at density 2 halfSize is 100 and the rectangle is 200 px
     * wide around the new centre.
     */
    public void setFocusArea(float centerXcs, float centerYcs) {
        centerX = centerXcs;
        centerY = centerYcs;
        
        float scale = getContext().getResources().getDisplayMetrics().density;
        float halfSize = (100f * scale) / 2;
        focusRect.set(
            centerX - halfSize,
            centerY - halfSize,
            centerX + halfSize,
            centerY + halfSize
        );
        invalidate();
    }

    @Override
    public void clearFocus() {
        focusRect.setEmpty();
        invalidate();
    }

    /**
     * Sets or clears the lock from outside the touch flow. It does not remove a long-press timer
     * that is still pending.
     */
    public void setLongPressed(boolean locked) {
        this.isLongPressed = locked;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (longPressHandler != null) {
            // Passing null removes every pending callback, so the lock timer cannot fire after the
            // view leaves the window.
            longPressHandler.removeCallbacksAndMessages(null);
        }
    }

    // 获取当前中心点坐标
    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    // 获取长按状态
    public boolean isLongPressed() {
        return isLongPressed;
    }

    // 对焦路径对象
    private android.graphics.Path focusPath;
}

/*
 * Shows a temporary debug overlay that compares where the user touched with the focus rectangle
 * that was applied. A call to showFocusArea stores a 40×40 box around the touch point and a copy
 * of the given rectangle, logs both along with the view size, makes the overlay visible and
 * schedules it to hide after 3 seconds. While the overlay is visible, onDraw draws a white outline
 * of the view, a red touch box, a blue focus box and two text lines with the coordinates. The
 * hideRunnable is posted on the view's own message queue and clears the shared isVisible flag.
 */
package cn.drasatra.uniplugin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class FocusDebugView extends View {
    private Paint paint;
    private Paint textPaint;
    private Rect focusRect;
    private Rect touchRect;
    private boolean isVisible = false;
    /**
     * Run by the delayed post in showFocusArea; after it clears the flag and redraws, onDraw
     * returns before drawing anything.
     */
    private final Runnable hideRunnable = () -> {
        isVisible = false;
        invalidate();
    };

    public FocusDebugView(Context context) {
        super(context);
        init();
    }

    public FocusDebugView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        
        textPaint = new Paint();
        textPaint.setColor(0xFF00FF00);  // 绿色
        textPaint.setTextSize(30);
    }

    /**
     * The touch box extends 20 px on each side of the point, so touch (100, 200) gives (80, 180,
     * 120, 220). The focus rectangle is copied into a new Rect, so later changes the caller makes
     * to its own Rect do not affect the drawing.
     */
    public void showFocusArea(int touchX, int touchY, Rect focusRect) {
        // 获取触摸点周围的区域
        this.touchRect = new Rect(
            touchX - 20,
            touchY - 20,
            touchX + 20,
            touchY + 20
        );
        
        // 设置对焦区域
        this.focusRect = new Rect(
            focusRect.left,
            focusRect.top,
            focusRect.right,
            focusRect.bottom
        );

        // 记录详细的坐标信息
        String debugInfo = String.format(
            "触摸位置: (%d, %d)\n" +
            "对焦区域: (%d, %d, %d, %d)\n" +
            "视图尺寸: %dx%d",
            touchX, touchY,
            focusRect.left, focusRect.top, focusRect.right, focusRect.bottom,
            getWidth(), getHeight()
        );
        Log.e("FocusDebug", debugInfo);

        isVisible = true;
        invalidate();

        // A new call replaces the pending hide, so each display lasts its full time.
        removeCallbacks(hideRunnable);
        postDelayed(hideRunnable, 3000);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Both rectangles are assigned in showFocusArea before isVisible becomes true, so the code
        // after this check works on the values from the last call.
        if (!isVisible) return;

        // 绘制白色边框
        paint.setColor(0xFFFFFFFF);
        // The stroke is centred on the view edges, so only the inner half of the 4 px white border
        // falls inside the view.
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

        // 绘制触摸区域
        if (touchRect != null) {
            paint.setColor(0xFFFF0000);  // 红色
            canvas.drawRect(touchRect, paint);
            // drawText uses y as the text baseline, so the label sits 10 px above the box's top
            // edge.
            canvas.drawText("Touch", touchRect.left, touchRect.top - 10, textPaint);
        }

        // 绘制对焦区域
        if (focusRect != null) {
            paint.setColor(0xFF0000FF);  // 蓝色
            canvas.drawRect(focusRect, paint);
            canvas.drawText("Focus", focusRect.left, focusRect.top - 10, textPaint);
        }

        // 绘制坐标信息
        String info = String.format("Touch: (%d, %d)\nFocus: (%d, %d, %d, %d)",
            touchRect.centerX(), touchRect.centerY(),
            focusRect.left, focusRect.top, focusRect.right, focusRect.bottom
        );
        // Canvas.drawText does not break lines at newline characters. The text is split here and
        // each line is drawn 40 px below the previous one, with baselines at 40, 80 and so on.
        String[] lines = info.split("\n");
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], 10, 40 + i * 40, textPaint);
        }
    }
}

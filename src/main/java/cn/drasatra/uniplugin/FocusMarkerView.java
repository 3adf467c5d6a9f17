/*
 * Shows a yellow 100 px square with a crosshair at a given point for 2 seconds. Each showMarker
 * call stores the point, makes the marker visible, starts a 300 ms shrink-in animation and
 * restarts the hide timer. onDraw draws the marker only while isVisible is true.
 */
package cn.drasatra.uniplugin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.ScaleAnimation;

public class FocusMarkerView extends View {
    private static final float MARKER_SIZE = 100f;
    private Paint paint;
    private float centerX;
    private float centerY;
    private boolean isVisible = false;
    /**
     * Run by the delayed post in showMarker; it clears the flag and redraws, which leaves the view
     * empty.
     */
    private final Runnable hideRunnable = () -> {
        isVisible = false;
        invalidate();
    };

    public FocusMarkerView(Context context) {
        super(context);
        init();
    }

    public FocusMarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setColor(0xFFFFFF00);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setAntiAlias(true);
    }

    public void showMarker(float x, float y) {
        this.centerX = x;
        this.centerY = y;
        isVisible = true;

        // 缩放动画效果
        ScaleAnimation scaleAnim = new ScaleAnimation(
            1.5f, 1.0f, 1.5f, 1.0f,
            ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
            ScaleAnimation.RELATIVE_TO_SELF, 0.5f
        );
        scaleAnim.setDuration(300);
        startAnimation(scaleAnim);

        invalidate();

        // 2秒后隐藏标记
        removeCallbacks(hideRunnable);
        postDelayed(hideRunnable, 2000);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isVisible) return;

        // 绘制标记框
        float left = centerX - MARKER_SIZE/2;
        float right = centerX + MARKER_SIZE/2;
        float top = centerY - MARKER_SIZE/2;
        float bottom = centerY + MARKER_SIZE/2;

        // 绘制方框
        canvas.drawRect(left, top, right, bottom, paint);
        
        // 绘制十字线
        canvas.drawLine(left, centerY, right, centerY, paint);
        canvas.drawLine(centerX, top, centerX, bottom, paint);
    }
}

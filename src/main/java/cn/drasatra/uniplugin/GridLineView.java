/*
 * Draws a rule-of-thirds grid of dashed white lines across the whole view. It draws two vertical
 * and two horizontal lines, and setShowGrid turns them on or off. onDraw reads the showGrid flag
 * on every pass, and setShowGrid calls invalidate so that a change appears on the next draw.
 */
package cn.drasatra.uniplugin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class GridLineView extends View {
    private Paint mPaint;
    private Paint mBorderPaint;
    private boolean showGrid = true;

    public GridLineView(Context context) {
        super(context);
        init();
    }

    public GridLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // 初始化网格画笔
        mPaint = new Paint();
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(1f);
        mPaint.setStyle(Paint.Style.STROKE);
        // The dash pattern is 5 px drawn and then 5 px skipped, starting at phase 0.
        mPaint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
        
        // 初始化边框画笔
        mBorderPaint = new Paint();
        mBorderPaint.setColor(Color.WHITE);
        mBorderPaint.setStrokeWidth(2f);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        // An 8 px on and 8 px off dash pattern for mBorderPaint, which is twice as thick as the
        // grid paint.
        mBorderPaint.setPathEffect(new DashPathEffect(new float[]{8, 8}, 0));
    }

    public void setShowGrid(boolean show) {
        this.showGrid = show;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();

        // When the grid is off, nothing beyond the superclass drawing is done.
        if (showGrid) {
            // 绘制虚线竖线
            float oneThirdX = width / 3f;
            float twoThirdsX = oneThirdX * 2f;
            canvas.drawLine(oneThirdX, 0, oneThirdX, height, mPaint);
            canvas.drawLine(twoThirdsX, 0, twoThirdsX, height, mPaint);

            // 绘制虚线横线
            float oneThirdY = height / 3f;
            float twoThirdsY = oneThirdY * 2f;
            canvas.drawLine(0, oneThirdY, width, oneThirdY, mPaint);
            canvas.drawLine(0, twoThirdsY, width, twoThirdsY, mPaint);
        }
    }
}

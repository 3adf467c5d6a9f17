/*
 * Draws a level indicator: a circle with a solid horizontal segment on each side and a dashed line
 * across it, all rotated about the view centre by the angle passed to setRotation. setIsLevel
 * switches every part between white and gray. Both setters call invalidate, so the next onDraw
 * uses the new values.
 */
package cn.drasatra.uniplugin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class LevelIndicatorView extends View {
    private Paint linePaint;
    private Paint circlePaint;
    private Paint dashedLinePaint;
    /**
     * Drawing angle in degrees, kept apart from View's own rotation property.
     */
    private float rotation = 0;
    
    private static final float LINE_LENGTH = 300;  // 线条长度
    private static final float CIRCLE_RADIUS = 50; // 圆圈半径
    
    private boolean isLevel = false;  // 是否处于水平状态

    public LevelIndicatorView(Context context) {
        super(context);
        init();
    }

    public LevelIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        linePaint = new Paint();
        linePaint.setStrokeWidth(2);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);

        circlePaint = new Paint();
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(2);
        circlePaint.setAntiAlias(true);

        dashedLinePaint = new Paint();
        dashedLinePaint.setStrokeWidth(2);
        dashedLinePaint.setStyle(Paint.Style.STROKE);
        dashedLinePaint.setAntiAlias(true);
        // Dash pattern of 5 px drawn and 5 px gap, starting at phase 0.
        dashedLinePaint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // 根据水平状态设置不同的颜色
        int color = isLevel ? Color.WHITE : Color.GRAY;
        linePaint.setColor(color);
        circlePaint.setColor(color);
        dashedLinePaint.setColor(color);
        
        // Sizes are fixed pixels around the centre: before rotation, the full line spans
        // 2*(50+300)=700 px.
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;

        // save and restore confine the rotation to this drawing, so the canvas is unrotated
        // afterwards.
        canvas.save();
        canvas.rotate(rotation, centerX, centerY);

        // 绘制实线部分
        canvas.drawLine(centerX - CIRCLE_RADIUS - LINE_LENGTH, centerY, 
                       centerX - CIRCLE_RADIUS, centerY, linePaint);
        canvas.drawLine(centerX + CIRCLE_RADIUS, centerY, 
                       centerX + CIRCLE_RADIUS + LINE_LENGTH, centerY, linePaint);

        // 绘制中心圆圈
        canvas.drawCircle(centerX, centerY, CIRCLE_RADIUS, circlePaint);

        // 绘制穿过圆圈的虚线
        canvas.drawLine(centerX - CIRCLE_RADIUS, centerY,
                       centerX + CIRCLE_RADIUS, centerY, dashedLinePaint);

        canvas.restore();
    }

    @Override
    public void setRotation(float rotation) {
        this.rotation = rotation;
        invalidate();
    }

    public void setIsLevel(boolean isLevel) {
        this.isLevel = isLevel;
        invalidate();
    }
}

/*
 * Clips an image view to a rounded rectangle whose rounded corners depend on the item's place in a
 * row. setPosition picks the radii, onSizeChanged keeps the clip rectangle equal to the view
 * bounds, and onDraw rebuilds the path from both before the image draws.
 */
package cn.drasatra.uniplugin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class RoundedImageView extends AppCompatImageView {
    private float[] radii = new float[8];
    private Path path;
    private RectF rect;
    private static final float RADIUS = 20f; // 圆角半径

    public RoundedImageView(Context context) {
        super(context);
        init();
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        path = new Path();
        rect = new RectF();
    }

    public void setPosition(int position, int totalCount) {
        if (position == 0) { // 第一个
            // Radii run in x,y pairs clockwise from top-left, so this rounds the left corners.
            // With totalCount 1, position 0 lands here.
            radii = new float[]{RADIUS, RADIUS, 0, 0, 0, 0, RADIUS, RADIUS};
        } else if (position == totalCount - 1) { // 最后一个
            radii = new float[]{0, 0, RADIUS, RADIUS, RADIUS, RADIUS, 0, 0};
        } else { // 中间
            radii = new float[]{0, 0, 0, 0, 0, 0, 0, 0};
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        rect.set(0, 0, w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        path.reset();
        path.addRoundRect(rect, radii, Path.Direction.CW);
        // The clip must be set before super.onDraw so the image is drawn only inside the path.
        canvas.clipPath(path);
        super.onDraw(canvas);
    }
}

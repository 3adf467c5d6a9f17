/*
 * Always draws a rule-of-thirds grid of semi-transparent dashed lines across the whole view. All
 * three constructors share one init that sets up the paint. onDraw splits the current width and
 * height into thirds on every pass, so the grid follows size changes with no stored state.
 */
package cn.drasatra.uniplugin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class GridLinesView extends View {
    private Paint paint;
    
    public GridLinesView(Context context) {
        super(context);
        init();
    }

    public GridLinesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GridLinesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint();
        // An alpha of 0x80 out of 0xFF draws the white lines at about half opacity.
        paint.setColor(Color.parseColor("#80FFFFFF"));  // 半透明白色
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        // The dash pattern is 10 px drawn and then 10 px skipped.
        float[] intervals = new float[]{10, 10};
        paint.setPathEffect(new DashPathEffect(intervals, 0));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // The sizes are held as floats, so the divisions below are not truncated. A width of 1000
        // gives lines at about 333.3 and 666.7.
        float width = getWidth();
        float height = getHeight();
        
        // 绘制竖线
        canvas.drawLine(width/3, 0, width/3, height, paint);    // 第一条分割线
        canvas.drawLine(width*2/3, 0, width*2/3, height, paint); // 第二条分割线
        
        // 绘制横线
        canvas.drawLine(0, height/3, width, height/3, paint);   // 第一条分割线
        canvas.drawLine(0, height*2/3, width, height*2/3, paint); // 第二条分割线
    }
}

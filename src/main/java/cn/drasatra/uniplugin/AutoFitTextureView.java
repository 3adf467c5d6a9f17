/*
 * A TextureView that, once given a width and height ratio, sizes itself to that ratio inside the
 * space its parent offers. setAspectRatio stores the ratio and asks for a new layout, and
 * onMeasure reads it back on that pass.
 */
package cn.drasatra.uniplugin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * 用来自动适配宽高比例的TextureView
 */
public class AutoFitTextureView extends TextureView {
    // 宽度和高度设置
    private int mRatioWidth = 0;
    /**
     * Both values start at 0, and while either one is 0 the view keeps the full size its parent
     * offers.
     */
    private int mRatioHeight = 0;
    
    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * 设置宽高比
     * @param width 相机分辨率宽度，如1280
     * @param height 相机分辨率高度，如720
     */
    public void setAspectRatio(int width, int height) {
        // Zero is accepted here and turns the ratio off again, because onMeasure then falls back
        // to the offered size.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        mRatioWidth = width;
        mRatioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // 如果没有设置宽高比，使用默认大小
        if (0 == mRatioWidth || 0 == mRatioHeight) {
            setMeasuredDimension(width, height);
        } else {
            // 按比例铺满可用区域
            if (width > height * mRatioWidth / mRatioHeight) {
                int newHeight = width * mRatioHeight / mRatioWidth;
                setMeasuredDimension(width, newHeight);
            } else {
                int newWidth = height * mRatioWidth / mRatioHeight;
                setMeasuredDimension(newWidth, height);
            }
        }
    }
}

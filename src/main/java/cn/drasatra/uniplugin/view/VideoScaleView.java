/*
 * Lets the user pinch-zoom and drag a TextureView's content, and reports where that content now
 * sits. Touch events feed a scale detector and a scroll detector; both edit the shared mMatrix,
 * and constrainMatrix pulls it back so the content either covers the view or is centred.
 * updateMatrixRect maps the view bounds through mMatrix into mVideoRect, which getVideoRect reads;
 * getCropParameters reads mMatrix directly. A second zoom path (public onScale, limitScale,
 * updateTextureViewSize) builds a fresh matrix from mScale, mPosX and mPosY and the size from
 * setVideoSize, and leaves mMatrix alone.
 */
package cn.drasatra.uniplugin.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;

public class VideoScaleView extends TextureView {
    /**
     * Zoom already applied to mMatrix, kept in [1, MAX_SCALE] by the listener, used to turn each
     * gesture's new absolute zoom into the relative factor postScale needs.
     */
    private float mCurrentScale = 1f;
    private static final float MAX_SCALE = 4f;
    private Matrix mMatrix;
    private ScaleGestureDetector mScaleDetector;

    private GestureDetector mGestureDetector;
    /**
     * Content size in pixels from setVideoSize; while either is zero, getMinScale returns 1 and
     * updateTextureViewSize does nothing.
     */
    private int mVideoWidth, mVideoHeight;
    private RectF mVideoRect = new RectF();
    private RectF mViewRect = new RectF();
    private static final float MIN_SCALE = 0.5f;

    /**
     * Zoom and pan state for the updateTextureViewSize path only, independent of mCurrentScale and
     * mMatrix.
     */
    private float mScale = 1.0f;
    private float mPosX = 0;
    private float mPosY = 0;

    private boolean enableScale = true;

    public VideoScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setVideoSize(int videoWidth, int videoHeight) {
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;
        requestLayout();
    }

    private void init() {
        // The overridden setTransform reads no field, so it can run before mMatrix exists.
        setTransform(new Matrix());
        mMatrix = new Matrix();
        // 初始化缩放
        setScaleX(1.0f);
        setScaleY(1.0f);
        mScaleDetector = new ScaleGestureDetector(getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float scaleFactor = detector.getScaleFactor();
                        float newScale = mCurrentScale * scaleFactor;

                        // The lower bound is 1: the matrix works on content that already fills the
                        // view, so zooming out stops at the start zoom.
                        newScale = Math.max(1f, Math.min(newScale, MAX_SCALE));

                        // At a limit the matrix is left untouched, so pinching further at 4x
                        // changes nothing.
                        if (newScale != mCurrentScale) {
                            float focusX = detector.getFocusX();
                            float focusY = detector.getFocusY();

                            // Scaling by the ratio about the focus keeps the point under the
                            // fingers fixed; mCurrentScale 2 and newScale 3 post a 1.5 scale
                            // there.
                            mMatrix.postScale(newScale / mCurrentScale, newScale / mCurrentScale,
                                    focusX, focusY);
                            setTransform(mMatrix);

                            mCurrentScale = newScale;
                            updateMatrixRect();
                        }
                        return true;
                    }
                });

        mGestureDetector = new GestureDetector(getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                        // The distances are old position minus new, so they are negated to make
                        // the content follow the finger; the constrain step then undoes any move
                        // that would open a gap.
                        mMatrix.postTranslate(-distanceX, -distanceY);
                        constrainMatrix();
                        setTransform(mMatrix);
                        return true;
                    }
                });
    }


    @Override
    public void setTransform(Matrix matrix) {
        super.setTransform(matrix);
        invalidate(); // 确保触发重绘
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the touch pass to other views.
        if (!enableScale) {//禁用了缩放效果
            return false;
        }
        // Every event goes to both detectors, so a two-finger gesture can zoom and pan at once.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);

        // The pinch listener does not constrain, so any gap it left is closed when the finger
        // lifts.
        if (event.getAction() == MotionEvent.ACTION_UP)  {
            constrainMatrix();
            setTransform(mMatrix);
        }
        return true;
    }

    /**
     * Shifts mMatrix so that on each axis the mapped content is centred if smaller than the view,
     * or otherwise leaves no gap at either edge. For a view 1000 wide and content mapped to
     * 100..2100, dx is -100, moving the left edge to 0.
     */
    private void constrainMatrix() {
        updateMatrixRect();

        float dx = 0, dy = 0;


        // 水平方向约束
        if (mVideoRect.width() < getWidth()) {
            // 内容比视图窄时居中
            dx = getWidth()/2 - (mVideoRect.left + mVideoRect.right)/2;
        } else {
            if (mVideoRect.left > 0) {
                dx = -mVideoRect.left;
            } else if (mVideoRect.right < getWidth()) {
                dx = getWidth() - mVideoRect.right;
            }
        }

        // 垂直方向约束
        if (mVideoRect.height() < getHeight()) {
            // 内容比视图矮时居中
            dy = getHeight()/2 - (mVideoRect.top + mVideoRect.bottom)/2;
        } else {
            if (mVideoRect.top > 0) {
                dy = -mVideoRect.top;
            } else if (mVideoRect.bottom < getHeight()) {
                dy = getHeight() - mVideoRect.bottom;
            }
        }

        mMatrix.postTranslate(dx, dy);
        updateMatrixRect();
    }

    /**
     * Maps the view bounds, not the video size, through mMatrix, so mVideoRect is where the
     * full-view content lands after zoom and pan.
     */
    private void updateMatrixRect() {
        mVideoRect.set(0, 0, getWidth(), getHeight());
        mMatrix.mapRect(mVideoRect);

        float[] values = new float[9];
        mMatrix.getValues(values);
        Log.e("VideoScaleView", String.format(
                "更新区域 - 矩阵:scale=%.3f,tx=%.1f,ty=%.1f, 区域:%.1fx%.1f at (%.1f,%.1f)",
                values[Matrix.MSCALE_X], values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y],
                mVideoRect.width(), mVideoRect.height(),
                mVideoRect.left, mVideoRect.top
        ));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mViewRect.set(0, 0, w, h);
        // Recomputing here keeps mVideoRect in step with the new bounds.
        updateMatrixRect();
    }

    public Matrix getTransformMatrix() {
        // 调试矩阵
        float[] values = new float[9];
        mMatrix.getValues(values);
        Log.e("VideoScaleView", String.format(
                "变换矩阵 - scale:(%.3f,%.3f), translate:(%.1f,%.1f), persp:(%.3f,%.3f)",
                values[Matrix.MSCALE_X], values[Matrix.MSCALE_Y],
                values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y],
                values[Matrix.MPERSP_0], values[Matrix.MPERSP_1]
        ));
        // A copy is returned, so callers cannot change mMatrix through it.
        return new Matrix(mMatrix);
    }

    public RectF getVideoRect() {
        updateMatrixRect();
        // 调试宽高比
        float viewAspect = (float) getWidth() / getHeight();
        float videoAspect = mVideoWidth > 0 ? (float) mVideoWidth / mVideoHeight : 0;
        Log.e("VideoScaleView", String.format(
                "视图信息 - View:%dx%d(%.3f), 视频:%dx%d(%.3f)",
                getWidth(), getHeight(), viewAspect,
                mVideoWidth, mVideoHeight, videoAspect
        ));
        Log.e("VideoScaleView", String.format(
                "显示区域 - 位置:(%.1f,%.1f) 尺寸:%.1fx%.1f",
                mVideoRect.left, mVideoRect.top,
                mVideoRect.width(), mVideoRect.height()
        ));
        // Copied so caller edits do not reach mVideoRect.
        return new RectF(mVideoRect);
    }

    /**
     * Smallest scale at which the video covers the view on both axes: for a 1080x1920 view and a
     * 1920x1080 video, scaleX is 0.5625 and scaleY 1.778, so 1.778 is returned.
     */
    private float getMinScale() {
        if (mVideoWidth == 0 || mVideoHeight == 0) return 1.0f;

        float scaleX = (float) getWidth() / mVideoWidth;
        float scaleY = (float) getHeight() / mVideoHeight;
        return Math.max(scaleX, scaleY);
    }

    private void limitScale() {
        float minScale = getMinScale();
        if (mScale < minScale) {
            mScale = minScale;
            updateTextureViewSize();
        }
    }

    /**
     * Multiplies mScale rather than mCurrentScale, which it only logs, then clamps and rebuilds
     * the transform from scratch. If the cover scale exceeds MAX_SCALE, the min applied last wins
     * and gives MAX_SCALE.
     */
    public boolean onScale(ScaleGestureDetector detector) {
        float scaleFactor = detector.getScaleFactor();
        // 调试日志
        float currentScale = mCurrentScale;
        Log.e("VideoScaleView", String.format(
                "缩放操作 - 当前:%.3f, 因子:%.3f, 新值:%.3f",
                currentScale, scaleFactor, currentScale * scaleFactor
        ));

        mScale *= scaleFactor;
        // 限制最小缩放比例为铺满视图的比例
        float minScale = getMinScale();
        mScale = Math.max(mScale, minScale);
        mScale = Math.min(mScale, MAX_SCALE);

        updateTextureViewSize();
        return true;
    }

    /**
     * 更新TextureView的大小和位置
     */
    private void updateTextureViewSize() {
        if (mVideoWidth == 0 || mVideoHeight == 0) {
            return;
        }

        float viewWidth = getWidth();
        float viewHeight = getHeight();

        // 计算缩放后的尺寸
        float scaledWidth = mVideoWidth * mScale;
        float scaledHeight = mVideoHeight * mScale;

        // 确保至少铺满视图
        scaledWidth = Math.max(scaledWidth, viewWidth);
        scaledHeight = Math.max(scaledHeight, viewHeight);

        // 计算允许的最大偏移
        float maxOffsetX = (scaledWidth - viewWidth) / 2;
        float maxOffsetY = (scaledHeight - viewHeight) / 2;

        // 应用边界限制
        mPosX = Math.min(Math.max(mPosX, -maxOffsetX), maxOffsetX);
        mPosY = Math.min(Math.max(mPosY, -maxOffsetY), maxOffsetY);

        // 计算最终位置（保持居中）
        float translateX = (viewWidth - scaledWidth) / 2 + mPosX;
        float translateY = (viewHeight - scaledHeight) / 2 + mPosY;

        // 应用变换
        Matrix matrix = new Matrix();
        // Scale is set first and translation posted after, so the offsets stay in view pixels and
        // are not scaled.
        matrix.setScale(mScale, mScale);
        matrix.postTranslate(translateX, translateY);
        setTransform(matrix);
    }

    // 将 Bitmap 绘制到 TextureView 上，为 null 时清空
    public void setBitmap(Bitmap bitmap) {
        // Without an available surface, or when lockCanvas returns null, nothing is drawn.
        if (getSurfaceTexture() != null) {
            Canvas canvas = lockCanvas();
            if (canvas != null) {
                if (bitmap != null) {
                    // Drawn unscaled at the top-left, one bitmap pixel per surface pixel.
                    canvas.drawBitmap(bitmap, 0, 0, null);
                } else {
                    // CLEAR mode wipes the surface to transparent instead of blending over it.
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                }
                // Each successful lockCanvas has to be matched by this call to show the frame and
                // release the canvas.
                unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * 计算裁剪参数
     *
     * @param bitmapWidth  位图宽度
     * @param bitmapHeight 位图高度
     * @param params       输出参数数组[cropX,cropY,cropWidth,cropHeight,finalScale]
     */
    public void getCropParameters(int bitmapWidth, int bitmapHeight, float[] params) {
        float[] matrixValues = new float[9];
        mMatrix.getValues(matrixValues);

        // 计算基础缩放比例
        float viewAspect = (float) getWidth() / getHeight();
        float bitmapAspect = (float) bitmapWidth / bitmapHeight;
        float baseScale;

        // The base scale makes the bitmap cover the view: a bitmap relatively wider than the view
        // is fitted by height. A 1000x1000 view and a 2000x1000 bitmap give baseScale 1.
        if (bitmapAspect > viewAspect) {
            // 适应高度
            baseScale = (float) getHeight() / bitmapHeight;
        } else {
            // 适应宽度
            baseScale = (float) getWidth() / bitmapWidth;
        }

        // 最终缩放比例 = 基础缩放 * 矩阵缩放
        float finalScale = baseScale * matrixValues[Matrix.MSCALE_X];

        // 计算裁剪参数
        float cropX = -matrixValues[Matrix.MTRANS_X] / finalScale;
        float cropY = -matrixValues[Matrix.MTRANS_Y] / finalScale;
        float cropWidth = getWidth() / finalScale;
        float cropHeight = getHeight() / finalScale;

        // 将结果存入参数数组
        params[0] = cropX;
        params[1] = cropY;
        params[2] = cropWidth;
        params[3] = cropHeight;
        params[4] = finalScale; // 最终缩放比例

        Log.e("VideoScaleView", String.format(
                "裁剪计算 - 基础缩放:%.3f, 矩阵缩放:%.3f, 最终缩放:%.3f",
                baseScale, matrixValues[Matrix.MSCALE_X], finalScale
        ));
        Log.e("VideoScaleView", String.format(
                "裁剪参数 - 位置:(%.1f,%.1f) 尺寸:%.1fx%.1f",
                cropX, cropY, cropWidth, cropHeight
        ));
    }

    public void setEnableScale(boolean enableScale) {
        // Affects only later touches; the current zoom and pan remain.
        this.enableScale = enableScale;
    }
}

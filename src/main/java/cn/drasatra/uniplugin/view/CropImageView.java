/*
 * Keeps one Matrix that maps bitmap pixels to view pixels: setImage and onSizeChanged reset it,
 * the pinch and drag detectors post changes to it, and constrain pulls it back after each change.
 * The frame is recomputed from the view size, so the matrix is set only once both a bitmap and a
 * non-empty frame exist. getCroppedImage inverts the same matrix to find the frame in bitmap
 * pixels.
 */
package cn.drasatra.uniplugin.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Image under a fixed crop frame, the largest 9:16 rectangle centred in the view. Drag pans and
 * pinch zooms the image, which always covers the frame; getCroppedImage returns what lies in it.
 */
public class CropImageView extends View {
    /**
     * Frame width over height.
     */
    private static final float FRAME_RATIO = 9f / 16f;
    private static final float MAX_SCALE = 4f; // 相对铺满裁剪框的最大放大倍数

    /**
     * Holds only a uniform scale and a translation, as it is changed only by setScale, postScale
     * with equal factors and postTranslate; getScale relies on this.
     */
    private final Matrix matrix = new Matrix();
    /**
     * Empty until the first layout; touch, crop and matrix reset do nothing while it is.
     */
    private final RectF frame = new RectF();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint maskPaint = new Paint();
    private final Paint borderPaint = new Paint();
    private Bitmap bitmap;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public CropImageView(Context context) {
        super(context);
        init();
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Semi-transparent black for the dimmed area; the border is 2 dp wide, converted with the
        // display density.
        maskPaint.setColor(0x99000000);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        scaleDetector = new ScaleGestureDetector(getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // The new scale is clamped between covering the frame and MAX_SCALE times
                        // that, then applied as a ratio around the pinch focus. Example: min 1.6,
                        // current 6.0, factor 1.2 gives 7.2, clamped to 6.4, so postScale uses
                        // 6.4/6.0.
                        float scale = getScale();
                        float newScale = Math.max(getMinScale(),
                                Math.min(scale * detector.getScaleFactor(), getMinScale() * MAX_SCALE));
                        matrix.postScale(newScale / scale, newScale / scale,
                                detector.getFocusX(), detector.getFocusY());
                        constrain();
                        return true;
                    }
                });
        gestureDetector = new GestureDetector(getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                        // The distances are the last position minus the new one, so they are
                        // negated to move the image with the finger.
                        matrix.postTranslate(-distanceX, -distanceY);
                        constrain();
                        return true;
                    }
                });
    }

    /**
     * Before the first layout the frame is empty, so the matrix gets set when onSizeChanged runs.
     */
    public void setImage(Bitmap bitmap) {
        this.bitmap = bitmap;
        resetMatrix();
    }

    /** A new bitmap of the part of the image inside the frame, at the image's resolution. */
    public Bitmap getCroppedImage() {
        if (bitmap == null || frame.isEmpty()) {
            return null;
        }
        // The inverse maps the frame back into bitmap pixels. Example: scale 2 and translation
        // (-100, -50) turn frame (0, 0, 900, 1600) into (50, 25, 500, 825).
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        RectF area = new RectF(frame);
        inverse.mapRect(area);
        // Rounded and clamped to the bitmap's bounds, as float rounding can land just outside
        // them.
        Rect src = new Rect(Math.max(0, Math.round(area.left)), Math.max(0, Math.round(area.top)),
                Math.min(bitmap.getWidth(), Math.round(area.right)),
                Math.min(bitmap.getHeight(), Math.round(area.bottom)));
        Bitmap cropped = Bitmap.createBitmap(src.width(), src.height(), Bitmap.Config.ARGB_8888);
        new Canvas(cropped).drawBitmap(bitmap, src, new Rect(0, 0, src.width(), src.height()), bitmapPaint);
        return cropped;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example: a 1200x1600 view gives min(1200, 900) = 900 by 1600, left 150; a 1080x2400 view
        // gives 1080 by 1920, top 240.
        float frameWidth = Math.min(w, h * FRAME_RATIO);
        float frameHeight = frameWidth / FRAME_RATIO;
        frame.set((w - frameWidth) / 2, (h - frameHeight) / 2, (w + frameWidth) / 2, (h + frameHeight) / 2);
        resetMatrix();
    }

    /** Scales the image to just cover the frame and centres it there. */
    private void resetMatrix() {
        if (bitmap != null && !frame.isEmpty()) {
            float scale = getMinScale();
            matrix.setScale(scale, scale);
            matrix.postTranslate(frame.centerX() - bitmap.getWidth() * scale / 2,
                    frame.centerY() - bitmap.getHeight() * scale / 2);
        }
        invalidate();
    }

    /**
     * Smallest scale at which the image covers the frame; a 1000x1000 bitmap under a 900x1600
     * frame needs max(0.9, 1.6) = 1.6. Requires a bitmap.
     */
    private float getMinScale() {
        return Math.max(frame.width() / bitmap.getWidth(), frame.height() / bitmap.getHeight());
    }

    /**
     * Valid because the scale is uniform, so MSCALE_X equals the y scale.
     */
    private float getScale() {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** Moves the image back so that no edge of it lies inside the frame. */
    private void constrain() {
        // As the scale never falls below getMinScale, the image is at least as large as the frame,
        // so on each axis one shift fixes it. Example: image.left 10 with frame.left 0 gives dx =
        // -10.
        RectF image = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(image);
        float dx = image.left > frame.left ? frame.left - image.left
                : image.right < frame.right ? frame.right - image.right : 0;
        float dy = image.top > frame.top ? frame.top - image.top
                : image.bottom < frame.bottom ? frame.bottom - image.bottom : 0;
        matrix.postTranslate(dx, dy);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // False before a bitmap and frame exist lets touches pass on; true afterwards keeps the
        // rest of the gesture coming.
        if (bitmap == null || frame.isEmpty()) {
            return false;
        }
        // Both detectors see every event, so a pinch and a drag can act in the same gesture.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, matrix, bitmapPaint);
        }
        // 裁剪框外压暗，框上描白边
        canvas.drawRect(0, 0, getWidth(), frame.top, maskPaint);
        // Top and bottom strips span the width, side strips only the frame's height, so the strips
        // don't overlap and the dimming is even.
        canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), maskPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, maskPaint);
        canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, maskPaint);
        // Drawn last, over the edges of the dimmed strips.
        canvas.drawRect(frame, borderPaint);
    }
}

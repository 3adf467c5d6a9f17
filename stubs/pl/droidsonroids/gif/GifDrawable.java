// Stand-in for android-gif-drawable's GifDrawable: decodes the GIF with Android's own decoder,
// android.graphics.Movie; where Movie can't decode (the JVM under Robolectric), BitmapFactory's
// first frame is shown still.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.io.IOException;

/**
 * Animated GIF drawable that plays from creation, like the library's, scaled to its bounds.
 */
public class GifDrawable extends Drawable implements Animatable {
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Movie movie;
    private Bitmap firstFrame;
    private boolean running;
    private long startedAt;
    private int position; // 暂停时的播放位置（毫秒）
    private boolean recycled;

    public GifDrawable(String filePath) throws IOException {
        movie = Movie.decodeFile(filePath);
        if (movie == null) {
            firstFrame = BitmapFactory.decodeFile(filePath);
            if (firstFrame == null) {
                throw new IOException("Cannot decode GIF " + filePath);
            }
        }
        start();
    }

    @Override
    public void start() {
        if (!running && !recycled) {
            running = true;
            startedAt = SystemClock.uptimeMillis() - position;
            invalidateSelf();
        }
    }

    @Override
    public void stop() {
        if (running) {
            position = currentPosition();
            running = false;
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /** Stops the animation and frees the frames; the drawable draws nothing afterwards. */
    public void recycle() {
        stop();
        recycled = true;
        if (firstFrame != null) {
            firstFrame.recycle();
        }
    }

    private int currentPosition() {
        int duration = movie != null ? movie.duration() : 0;
        long elapsed = running ? SystemClock.uptimeMillis() - startedAt : position;
        // The position wraps modulo the GIF's duration: for example, 2500 ms elapsed in a 1000 ms
        // GIF draws the frame at 500. So this stub loops forever and ignores the GIF's loop count,
        // which the library honours.
        return duration > 0 ? (int) (elapsed % duration) : 0;
    }

    @Override
    public void draw(Canvas canvas) {
        if (recycled) {
            return;
        }
        Rect bounds = getBounds();
        if (movie == null) {
            canvas.drawBitmap(firstFrame, null, bounds, paint);
            return;
        }
        movie.setTime(currentPosition());
        canvas.save();
        canvas.translate(bounds.left, bounds.top);
        canvas.scale((float) bounds.width() / movie.width(), (float) bounds.height() / movie.height());
        movie.draw(canvas, 0, 0, paint);
        canvas.restore();
        if (running) {
            invalidateSelf(); // 下一帧
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return movie != null ? movie.width() : firstFrame.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return movie != null ? movie.height() : firstFrame.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}

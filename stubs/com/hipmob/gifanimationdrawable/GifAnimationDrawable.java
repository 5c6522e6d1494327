// Stand-in for the GifAnimationDrawable library (a drawable playing an animated GIF): the GIF is
// decoded with android.graphics.Movie and its frames are drawn in a loop while it runs.
package com.hipmob.gifanimationdrawable;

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
import java.io.InputStream;

/**
 * The library's class extends AnimationDrawable; this one extends plain Drawable, so it has no
 * per-frame methods.
 */
public class GifAnimationDrawable extends Drawable implements Animatable {
    private static final long FRAME_DELAY = 40;

    private final Movie movie;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private boolean running;
    private long startTime;
    /** Milliseconds into the GIF of the frame shown while stopped. */
    private int position;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            invalidateSelf();
        }
    };

    /**
     * @param inline whether to decode all frames on the calling thread; Movie always decodes the
     *               whole GIF at once, so it changes nothing here
     */
    public GifAnimationDrawable(InputStream is, boolean inline) throws IOException {
        movie = Movie.decodeStream(is);
        is.close();
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            throw new IOException("not a decodable GIF");
        }
    }

    @Override
    public void start() {
        if (!running) {
            running = true;
            startTime = SystemClock.uptimeMillis();
            invalidateSelf();
        }
    }

    @Override
    public void stop() {
        if (running) {
            running = false;
            unscheduleSelf(nextFrame);
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void draw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        int duration = movie.duration();
        if (running && duration > 0) {
            position = (int) ((now - startTime) % duration);
        }
        movie.setTime(position);
        Rect bounds = getBounds();
        canvas.save();
        canvas.translate(bounds.left, bounds.top);
        canvas.scale(bounds.width() / (float) movie.width(), bounds.height() / (float) movie.height());
        movie.draw(canvas, 0, 0, paint);
        canvas.restore();
        if (running && duration > 0) {
            // Redraws every 40 ms, not after each frame's own delay from the GIF as the library
            // does.
            scheduleSelf(nextFrame, now + FRAME_DELAY);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return movie.width();
    }

    @Override
    public int getIntrinsicHeight() {
        return movie.height();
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

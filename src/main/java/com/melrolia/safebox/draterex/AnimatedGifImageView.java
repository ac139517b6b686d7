/*
 * Plays a GIF raw resource by decoding it once into a Movie, sizing the view to the movie in
 * onMeasure, and in onDraw picking the frame from elapsed uptime, scaling it to fit and centring
 * it. Until setAnimatedGif has decoded a movie, measuring and drawing fall back to plain ImageView
 * behaviour. Each draw requests the next one, so the animation keeps running for as long as the
 * view is drawn.
 */
package com.melrolia.safebox.draterex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * ImageView that plays an animated GIF raw resource with android.graphics.Movie.
 */
public class AnimatedGifImageView extends ImageView {

    public enum TYPE {
        FIT_CENTER
    }

    private static final int DEFAULT_DURATION = 1000;

    private Movie mMovie;
    private TYPE mType = TYPE.FIT_CENTER;
    private long mMovieStart;

    public AnimatedGifImageView(Context context) {
        super(context);
    }

    public AnimatedGifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedGifImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAnimatedGif(int rawResourceId, TYPE type) {
        // Switches the view to a software layer so the Movie is drawn on a software canvas.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mType = type;
        InputStream is = getResources().openRawResource(rawResourceId);
        try {
            mMovie = Movie.decodeStream(is);
        } finally {
            try {
                is.close();
            } catch (Exception ignored) {
            }
        }
        // Zero means not started, so the next onDraw takes its own time as the start and a newly
        // set GIF plays from its first frame.
        mMovieStart = 0;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMovie == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        setMeasuredDimension(resolveSize(mMovie.width(), widthMeasureSpec),
                resolveSize(mMovie.height(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMovie == null || mMovie.width() <= 0 || mMovie.height() <= 0) {
            super.onDraw(canvas);
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (mMovieStart == 0) {
            mMovieStart = now;
        }
        // A movie that reports no duration still gets a 1000 ms cycle, so the modulo below never
        // divides by zero; for example, 2500 ms elapsed on a 1000 ms movie gives frame time 500.
        int duration = mMovie.duration() > 0 ? mMovie.duration() : DEFAULT_DURATION;
        mMovie.setTime((int) ((now - mMovieStart) % duration));

        float scale = 1f;
        if (mType == TYPE.FIT_CENTER) {
            // The smaller ratio keeps the whole frame visible: a 200x100 movie in a 400x400 view
            // gets scale 2, is drawn 400x200 and is shifted down by 100 through the translate
            // below.
            scale = Math.min((float) getWidth() / mMovie.width(), (float) getHeight() / mMovie.height());
        }
        canvas.save();
        canvas.translate((getWidth() - mMovie.width() * scale) / 2f, (getHeight() - mMovie.height() * scale) / 2f);
        canvas.scale(scale, scale);
        mMovie.draw(canvas, 0, 0);
        canvas.restore();
        invalidate();
    }
}

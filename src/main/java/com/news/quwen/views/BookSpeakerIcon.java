/*
 * Draws a round speaker icon by stacking two cached bitmaps: a green circle sized to the view, and
 * a mask that is either the theme background with the headphone drawable or, while playing, a blue
 * fill with three white animated bars. onDraw rebuilds whichever bitmap is null, and invalidate,
 * onSizeChanged and tick null them out. setPlaying switches mode and starts or stops a main-thread
 * Handler loop whose ticks force a redraw. Attaching to a window resumes the loop and detaching
 * cancels it.
 */
package com.news.quwen.views;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import app.util.Logger;
import app.util.UiUtils;

import com.news.quwen.R;

/**
 * Speaker animation
 */
@SuppressLint("AppCompatCustomView")
public class BookSpeakerIcon extends ImageView {
    /* ATTRIBUTES */
    public Bitmap baseBitmap;
    /**
     * Rebuilt after every invalidate call, so its content always matches the current playing flag
     * and frame.
     */
    public Bitmap maskBitmap;
    public Paint bitmapPaint;
    public Paint wavePaint;
    public Paint bgPaint;
    public Path wavePath;
    /**
     * SRC_IN keeps mask pixels only where the circle beneath is opaque, which clips the mask to
     * the circle.
     */
    public PorterDuffXfermode maskXfermode;
    public boolean playing;
    public int bgColor;
    /**
     * Advances only when a mask is built in playing mode, so any redraw while playing moves the
     * bars one step, not just a tick.
     */
    public int frameIndex;
    public Handler handler;
    public Runnable frameTicker;

    /* FRAMES */
    public float[][] frames;

    /**
     * Initialise the object
     * @param context Context
     */
    public BookSpeakerIcon(Context context) {
        super(context);
        init(null);
    }

    /**
     * Initialise the object
     * @param context Context
     * @param attrs AttributeSet
     */
    public BookSpeakerIcon(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    /**
     * Initialise the object
     * @param context Context
     * @param attrs AttributeSet
     * @param defStyleAttr int
     */
    public BookSpeakerIcon(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /**
     * Initialise the object
     * @param context Context
     * @param attrs AttributeSet
     * @param defStyleAttr int
     * @param defStyleRes int
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public BookSpeakerIcon(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * Advance the current animation
     * @param icon BookSpeakerIcon
     */
    public static void advanceFrame(BookSpeakerIcon icon) {
        icon.tick();
    }

    @SuppressLint("WrongCall")
    private Bitmap createMask(int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (!playing) {
            bgPaint.setColor(bgColor);
            canvas.drawRect(new RectF(0, 0, w, h), bgPaint);
            // Running the ImageView's own onDraw on this bitmap canvas paints the FIT_XY-stretched
            // headphone over the background fill; the lint suppression on the method covers this
            // direct call.
            super.onDraw(canvas);
        }
        else {
            drawWaves(canvas, w, h);
        }
        return bitmap;
    }

    private void drawWaves(Canvas canvas, int w, int h) {
        bgPaint.setColor(Color.BLUE);
        canvas.drawRect(new RectF(0, 0, w, h), bgPaint);
        // Built once, on the first playing draw. Each step is (end - start) / 4 per bar, so bar 0
        // goes 0.3, 0.425, 0.55, 0.675, 0.8 and the second loop walks back to about 0.3, giving 9
        // frames of 3 heights.
        if (frames == null) {
            final float[] start = new float[] {
                    0.3f, 1f, 0.4f
            };
            final float[] end = new float[] {
                    0.8f, 0.4f, 0.7f
            };
            float[] inc = new float[start.length];
            final int per = 4;
            for (int i=0; i<start.length; i++) {
                inc[i] = (end[i] - start[i]) / per;
            }
            frames = new float[1 + 2 * per][];
            frames[0] = start;
            for (int i=0; i<per; i++) {
                frames[i + 1] = new float[start.length];
                for (int j=0; j<start.length; j++) {
                    frames[i + 1][j] = frames[i][j] + inc[j];
                }
            }
            for (int i=0; i<per; i++) {
                frames[i + 1 + per] = new float[start.length];
                for (int j=0; j<start.length; j++) {
                    frames[i + 1 + per][j] = frames[i + per][j] - inc[j];
                }
            }
        }
        drawBars(canvas, frames[frameIndex], w, h);
        frameIndex++;
        if (frameIndex >= frames.length) {
            frameIndex = 0;
        }
    }

    private void drawBars(Canvas canvas, float[] data, int w, int h) {
        Path path = wavePath;
        path.reset();

        wavePaint.setColor(Color.WHITE);
        // draw round rect from all data
        final int dim = w <= h ? w : h;
        final int barW = dim / (data.length * 3);
        final int max = dim / 2;
        // With three bars, barW is dim/9 and max is dim/2. The span of three bars and two gaps is
        // centred horizontally, and the bar bottoms at (h + max) / 2 centre a full-height bar
        // vertically. For a 90 x 90 view: barW 10, max 45, bars at x 20, 40 and 60, bottom 67, and
        // height 1 reaches y 22.
        int startX = (w - (data.length * 2 - 1) * barW) / 2;
        int startY = (h + max) / 2;
        for (float i : data) {
            RectF r = new RectF(startX, startY - i * max, startX + barW, startY);
            // A radius of half the bar width rounds both ends; integer division makes it 0 when
            // barW is below 2.
            path.addRoundRect(r, barW / 2, barW / 2, Path.Direction.CW);
            startX += 2 * barW;
        }
        canvas.drawPath(path, wavePaint);
    }

    @Override
    public void invalidate() {
        // Dropping the cached mask here means any invalidate call, from this class or the
        // ImageView base class, rebuilds the mask from current state.
        this.maskBitmap = null;
        super.invalidate();
    }

    /**
     * Initialise the current object
     * @param attrs AttributeSet
     */
    private void init(AttributeSet attrs) {
        this.maskXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint = new Paint();
        wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        wavePath = new Path();
        bgColor = Color.TRANSPARENT;
        frameIndex = 0;
        // The main looper keeps ticks on the UI thread, where invalidate may be called.
        handler = new Handler(Looper.getMainLooper());
        frameTicker = new Runnable() {
            @Override
            public void run() {
                advanceFrame(BookSpeakerIcon.this);
            }
        };
        super.setScaleType(ScaleType.FIT_XY);
        super.setImageResource(R.drawable.ic_headphone);
        // Replaces the transparent default with the theme's windowBackgroundDark colour, passing
        // white as the fallback.
        bgColor = UiUtils.getThemeColor(getContext(), getContext().getTheme(), R.attr.windowBackgroundDark, Color.WHITE);
    }

    private Bitmap createCircleBitmap(int w, int h) {
        // draw a green circle
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Path path = new Path();
        int dim = w <= h ? w : h;
        // Draws a circle of diameter min(w, h) centred in the view, e.g. radius 45 at (45, 60) for
        // 90 x 120.
        path.addCircle(w/2, h/2, dim/2, Path.Direction.CW);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.GREEN);
        canvas.drawPath(path, paint);
        return bitmap;
    }

    /**
     * Is the icon playing
     * @return boolean
     */
    public boolean isPlaying() {
        return this.playing;
    }

    @Override
    public void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // the green circle
        if (baseBitmap == null) {
            baseBitmap = createCircleBitmap(w, h);
        }
        // the mask
        if (maskBitmap == null) {
            maskBitmap = createMask(w, h);
        }
        // draw
        setLayerType(View.LAYER_TYPE_HARDWARE, bitmapPaint);
        canvas.drawBitmap(baseBitmap, 0, 0, bitmapPaint);
        bitmapPaint.setXfermode(maskXfermode);
        canvas.drawBitmap(maskBitmap, 0, 0, bitmapPaint);
        bitmapPaint.setXfermode(null);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Logger.debug(String.format("in: %sx%s -> %sx%s", oldw, oldh, w, h));
        // Both bitmaps were sized for the old dimensions, so they are recreated at w x h on the
        // next draw.
        baseBitmap = null;
        maskBitmap = null;
        invalidate();
    }

    /**
     * Start or stop animating
     * @param playing boolean
     */
    public void setPlaying(boolean playing) {
        this.playing = playing;
        // Forces a mask rebuild in the new mode, so stopping restores the headphone image at once.
        invalidate();
        if (this.playing) {
            startAnimation();
        }
        else {
            stopAnimation();
        }
    }

    private void startAnimation() {
        // Removing any pending ticker first keeps at most one callback queued, so repeated starts
        // never speed up the frames.
        stopAnimation();
        handler.postDelayed(frameTicker, 50);
    }

    private void stopAnimation() {
        handler.removeCallbacks(frameTicker);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.playing) {
            startAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling here stops the queued Runnable from redrawing a view that is no longer shown.
        stopAnimation();
        super.onDetachedFromWindow();
    }

    /**
     * Reschedules itself every 50 ms, about 20 frames per second, until playing is false or the
     * view is detached from its window. A tick
     * that fires after a stop returns here.
     */
    private void tick() {
        if (!isPlaying()) {
            return;
        }
        this.maskBitmap = null;
        invalidate();
        startAnimation();
    }
}

package com.news.quwen.views;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws only the charge fill of a battery, on a 24-unit grid scaled to the view's size; the
 * outline is not drawn here.
 */
public class BatteryProgressView extends View {
    public Paint paint;
    /**
     * Fraction from 0 to 1. setPercent keeps it in that range, and the default of 0 draws a bar of
     * zero width.
     */
    public float percent = 0.0f;

    /**
     * Constructor
     * @param context Context
     */
    public BatteryProgressView(Context context) {
        super(context);
        initPaint(null);
    }

    /**
     * Constructor
     * @param context Context
     * @param attrs AttributeSet
     */
    public BatteryProgressView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaint(attrs);
    }

    /**
     * Constructor
     * @param context Context
     * @param attrs AttributeSet
     * @param defStyle int
     */
    public BatteryProgressView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint(attrs);
    }

    /**
     * Constructor
     * @param context Context
     * @param attrs AttributeSet
     * @param defStyleAttr int
     * @param defStyleRes int
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public BatteryProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaint(attrs);
    }

    /**
     * Initialise the component
     * @param attrs AttributeSet
     */
    private void initPaint(AttributeSet attrs) {
        this.paint = new Paint();
    }

    /**
     * Draw the Battery
     * @param canvas Canvas
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setColor(Color.GREEN);

        // get the basic rect first
        Rect bound = new Rect();
        getDrawingRect(bound);
        float w = bound.width();
        float h = bound.height();

        Rect rect = new Rect();
        // Grid offsets: the fill starts 4.0781/24 of the width in and spans at most 14/24 of it.
        // With a width of 48 and percent 0.5, left is 8 and the bar is 14 wide.
        rect.left = bound.left + (int)(w*4.0781f/24f);
        rect.right = rect.left + (int)(w*14f*percent/24f);
        rect.top = bound.top + (int)(h*9.0737f/24f);
        rect.bottom = bound.top + (int)(h*15.2612f/24f);
        // 0.8 and up is green, 0.2 up to 0.8 is amber, and below 0.2 is red.
        paint.setColor((percent>=0.8f)?Color.GREEN:((percent>=0.2f)?Color.rgb(255, 204, 51):Color.RED));
        canvas.drawRect(rect, paint);
    }

    /**
     * Set the percent
     * @param percent int
     */
    public void setPercent(int percent) {
        // Clamps to 0..100, so 150 becomes 1.0 and -5 becomes 0. Nothing is redrawn here; call
        // invalidate() to show the new level.
        int p = percent < 0 ? 0 : (percent > 100 ? 100 : percent);
        this.percent = (float)p / 100f;
    }
}

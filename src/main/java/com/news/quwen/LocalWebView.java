/*
 * Extends WebView to remember the raw screen coordinates of the most recent touch-down, which
 * getTouchPoint returns as a new TouchPoint on each call.
 */
package com.news.quwen;

import androidx.annotation.RequiresApi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import app.util.TouchPoint;

/**
 * 一个记录最后一次按下位置的本地{@link  android.webkit.WebView}
 */
public class LocalWebView extends WebView {

    /**
     * Both stay 0 until the first touch-down reaches the view.
     */
    public float lastTouchX = 0;
    public float lastTouchY = 0;

    public LocalWebView(Context context) {
        super(context);
    }

    public LocalWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LocalWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @RequiresApi(api = 21)
    public LocalWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Gets the last known touch-down screen coordinates.
     */
    public TouchPoint getTouchPoint() {
        return new TouchPoint(lastTouchX, lastTouchY);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN updates the position; move and up events leave it unchanged. The event
        // is always passed to the superclass afterwards, so recording never changes how touches
        // are intercepted.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchX = ev.getRawX();
            lastTouchY = ev.getRawY();
        }
        return super.onInterceptTouchEvent(ev);
    }

}

package com.news.quwen.views;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class LocalViewPager extends ViewPager {
    // Variables
    public boolean pagingEnabled = true;

    /**
     * Constructor
     * @param context Context
     */
    public LocalViewPager(@NonNull Context context) {
        super(context);
    }

    /**
     * Constructor
     * @param context Context
     * @param attrs AttributeSet
     */
    public LocalViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Is paging enabled
     * @return boolean
     */
    public boolean isPagingEnabled() {
        return pagingEnabled;
    }

    /**
     * While paging is disabled, touches are neither intercepted nor consumed. Children still
     * receive them, but swipes never change the page.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return this.pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return this.pagingEnabled && super.onTouchEvent(ev);
    }

    /**
     * Set whether paging is enabled
     * @param enabled boolean
     */
    public void setPagingEnabled(boolean enabled) {
        // Applies from the next touch event. setCurrentItem is not affected.
        this.pagingEnabled = enabled;
    }
}

/*
 * A tab button whose child icon view can be swapped and tinted through setIconRes.
 */
package com.news.quwen.tab;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.util.Logger;

import com.news.quwen.R;

public class TabsButton extends RelativeLayout {
    public TabsButton(Context context) {
        super(context);
    }

    public TabsButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabsButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public TabsButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The child with id tabs_button_fg must already exist, since nothing is inflated here; if it
     * is missing, the failure is caught and logged. The color filter is applied on every call,
     * while a non-positive id leaves the current image unchanged.
     */
    public void setIconRes(int iconResId) {
        try {
            ImageView v = (ImageView) findViewById(R.id.tabs_button_fg);
            v.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
            if (iconResId > 0) {
                v.setImageResource(iconResId);
            }
        } catch (Throwable tr) {
            Logger.error(tr);
        }
    }
}

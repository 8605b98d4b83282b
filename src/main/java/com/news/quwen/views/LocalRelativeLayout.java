package com.news.quwen.views;

import androidx.annotation.RequiresApi;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import app.AppResources;

/**
 * RelativeLayout whose pressed state can be switched off, either in XML or through pressEnabled.
 */
public class LocalRelativeLayout extends RelativeLayout {
    /**
     * Read on every setPressed call, so changing it takes effect on the next press change.
     */
    public boolean pressEnabled = true;

    /**
     * Initialise the object
     * @param context Context
     */
    public LocalRelativeLayout(Context context) {
        super(context);
        init(null);
    }

    /**
     * Initialise the object
     * @param context Context
     * @param attrs AttributeSet
     */
    public LocalRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    /**
     * Initialise the object
     * @param context Context
     * @param attrs AttributeSet
     * @param defStyleAttr int
     */
    public LocalRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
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
    public LocalRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * Initialise the component
     * @param attrs AttributeSet
     */
    private void init(AttributeSet attrs) {
        Context ctx = this.getContext();
        // attributes: index 0 enables the pressed state
        if (attrs != null) {
            TypedArray styled = ctx.obtainStyledAttributes(attrs, AppResources.StyleableAttrs.LocalRelativeLayout);
            // Keeps the default of true when the attribute is absent.
            this.pressEnabled = styled.getBoolean(0, this.pressEnabled);
            styled.recycle();
        }
    }

    @Override
    public void setPressed(boolean pressed) {
        // When disabled, the pressed state is never changed. The view and the children that follow
        // its press state stay as they were, including pressed if they already were.
        if (this.pressEnabled) {
            super.setPressed(pressed);
        }
    }
}

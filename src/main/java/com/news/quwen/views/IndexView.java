/*
 * Shows a text label above a pointer strip, and both change with the selected-and-enabled state.
 * init inflates the index_view layout, finds the title and pointer, then applies a theme-based
 * ColorStateList and a 15 sp text size. setColor turns one ColorStateList into both the text
 * colour and a pointer background that is filled only in that state. A failure inside init is only
 * logged and leaves the fields unset, so later setters then throw NullPointerException.
 */
package com.news.quwen.views;

import androidx.annotation.RequiresApi;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.util.Logger;
import app.util.UiUtils;

import com.news.quwen.R;

public class IndexView extends FrameLayout {
    public TextView titleView;
    public FrameLayout pointer;

    /**
     * Constructor
     * @param context Context
     */
    public IndexView(Context context) {
        super(context);
        init(null);
    }

    /**
     * Constructor
     * @param context Context
     * @param attrs AttributeSet
     */
    public IndexView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    /**
     * Constructor
     * @param context Context
     * @param attrs AttributeSet
     * @param defStyle int
     */
    public IndexView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * Constructor
     * @param context Context
     * @param attrs AttributeSet
     * @param defStyleAttr int
     * @param defStyleRes int
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public IndexView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * Initialise the view
     * @param attrs AttributeSet
     */
    private void init(AttributeSet attrs) {
        try {
            // inflate the content
            View content = LayoutInflater.from(this.getContext()).inflate(R.layout.index_view, null);
            // Inflating with a null root drops the layout's own root params, so addView gives the
            // content FrameLayout's default MATCH_PARENT size in both directions.
            addView(content);

            // vars
            this.titleView = findViewById(R.id.index_title);
            this.pointer = findViewById(R.id.index_pointer);

            // set color
            ColorStateList color = this.getDefaultColor();
            this.setColor(color);

            // size
            this.setTextSizeSp(15);
        }
        catch (Throwable err) {
            Logger.error(err);
        }
    }

    /**
     * Get the default text color
     * @return ColorStateList
     */
    private ColorStateList getDefaultColor() {
        Context ctx = this.getContext();
        Resources.Theme theme = ctx.getTheme();
        // The selected-and-enabled spec comes first because a ColorStateList uses the first spec
        // that matches, and the empty spec matches every state; a selected but disabled label
        // therefore gets colorSubTitle.
        int[][] states = new int[][] {
                new int[] {
                        android.R.attr.state_selected,
                        android.R.attr.state_enabled
                },
                new int[] {}
        };

        // Colours pair with the states by index. 0 is passed as the fallback when a theme
        // attribute is missing, and as a colour int 0 is fully transparent.
        int[] colors = new int[] {
                UiUtils.getThemeColor(ctx, theme, R.attr.colorAccent, 0),   // selected
                UiUtils.getThemeColor(ctx, theme, R.attr.colorSubTitle, 0)  // normal
        };
        final ColorStateList color = new ColorStateList(states, colors);
        return color;
    }

    public void setTextSize(int unit, float size) {
        this.titleView.setTextSize(unit, size);
    }

    public void setColor(ColorStateList color) {
        if (color == null) {
            return;
        }
        try {
            this.titleView.setTextColor(color);
            // Picks the accent colour for the pointer, falling back to the list's default colour
            // if no spec matches that state.
            int indexColor = color.getColorForState(new int[]{android.R.attr.state_selected, android.R.attr.state_enabled},
                    color.getDefaultColor());
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[]{android.R.attr.state_selected, android.R.attr.state_enabled}, new ColorDrawable(indexColor));
            // Added last for the same reason as in the colour list: StateListDrawable takes the
            // first matching entry, so this empty catch-all keeps the pointer transparent in every
            // other state.
            states.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
            this.pointer.setBackground(states);
        }
        catch (Throwable err) {
            Logger.error(err);
        }
    }

    public void setText(CharSequence text) {
        this.titleView.setText(text);
    }

    public void setTextSizeSp(float size) {
        this.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }
}

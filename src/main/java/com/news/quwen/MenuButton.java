/*
 * Builds a compound button from an image icon and a text label inside a RelativeLayout, configured
 * by init from XML attributes or defaults; every constructor calls init. The foreground color
 * comes either from a ColorStateList, resolved against the view's current drawable state, or from
 * a single color int, and updateColors applies it to the icon tint and the label text. Selection,
 * enablement, color and filter changes all call updateColors again, so the color follows state.
 * The icon sits at the top above the label, or is centered vertically when the label is hidden.
 */
package com.news.quwen;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.Logger;
import app.util.UiUtils;

/**
 * 菜单按钮UI组件
 */
public class MenuButton extends RelativeLayout {

    public ImageView icon;

    public TextView label;

    public int tintColor;

    public ColorStateList tint;

    /**
     * When false, the icon keeps its own colors and only the label is tinted.
     */
    public boolean colorFilterEnabled = true;

    public MenuButton(Context context) {
        super(context);
        init(null);
    }

    public MenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public MenuButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    @TargetApi(21)
    public MenuButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * A state list takes precedence, and the plain color is read only when no state list is set.
     * Lookup failures are swallowed, so an id that fails both lookups leaves the previous values
     * in place.
     */
    private void applyColorResource(int id, boolean shouldUpdateColors) {
        try {
            try {
                tint = getResources().getColorStateList(id);
            } catch (Throwable ignored) {
            }
            try {
                if (tint == null) tintColor = getResources().getColor(id);
            } catch (Throwable ignored) {
            }
            // init passes false because the icon and label do not exist yet, and updateColors
            // would dereference them.
            if (shouldUpdateColors) updateColors();
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    private void updateIconLayout() {
        LayoutParams iconParams;
        // A hidden label frees the space below, so the icon is centered vertically; otherwise it
        // sits at the top with the label under it. The opposite rule is removed first so both are
        // never active at once.
        if (label.getVisibility() == View.GONE) {
            iconParams = (RelativeLayout.LayoutParams) icon.getLayoutParams();
            iconParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
            iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
        } else {
            iconParams = (RelativeLayout.LayoutParams) icon.getLayoutParams();
            iconParams.removeRule(RelativeLayout.CENTER_VERTICAL);
            iconParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }
        icon.setLayoutParams(iconParams);
    }

    public void setIconSize(int width, int height) {
        try {
            ViewGroup.LayoutParams params = icon.getLayoutParams();
            params.width = width;
            params.height = height;
            icon.setLayoutParams(params);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    @SuppressLint("ResourceType")
    public void init(AttributeSet attrs) {
        try {
            Context context = getContext();
            int defaultForeground = UiUtils.resolveThemeResourceId(context.getTheme(),
                    R.attr.buttonForeground,
                    0);
            int defaultWidth = (int) getResources().getDimension(R.dimen.button_width);
            int defaultHeight = (int) getResources().getDimension(R.dimen.button_height);
            int defaultLabelSize = (int) getResources().getDimension(R.dimen.button_label_text_size);
            int width = defaultWidth;
            int height = defaultHeight;
            // These locals shadow the icon and label fields, so the fields are reached only
            // through this.
            int icon = 0;
            boolean showLabel = false;
            boolean showIcon = true;
            int labelWidth = LayoutParams.WRAP_CONTENT;
            int labelHeight = LayoutParams.WRAP_CONTENT;
            int labelSize = defaultLabelSize;
            String label = null;
            int foregroundColor = defaultForeground;
            boolean enableColorFilter = true;
            if (attrs != null) {
                // Attributes are read by position in the MenuButton styleable array, and the
                // TypedArray is recycled once every value is taken.
                TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MenuButton);
                if (a != null) {
                    width = (int) a.getDimension(4, defaultWidth);
                    height = (int) a.getDimension(2, defaultHeight);
                    icon = a.getResourceId(3, 0);
                    showLabel = a.getBoolean(10, false);
                    showIcon = a.getBoolean(9, true);
                    labelWidth = (int) a.getDimension(8, LayoutParams.WRAP_CONTENT);
                    labelHeight = (int) a.getDimension(5, LayoutParams.WRAP_CONTENT);
                    labelSize = (int) a.getDimension(7, defaultLabelSize);
                    label = a.getString(6);
                    foregroundColor = a.getResourceId(0, defaultForeground);
                    enableColorFilter = a.getBoolean(1, true);
                    a.recycle();
                }
            }
            // The color is resolved before the views exist, and applying it is deferred until both
            // views are added at the end.
            applyColorResource(foregroundColor, false);
            this.colorFilterEnabled = enableColorFilter;
            this.icon = new ImageView(context);
            LayoutParams iconLayoutParams = new RelativeLayout.LayoutParams(width, height);
            iconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            iconLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // The fixed id 100 is what the label's BELOW rule refers to, so both must change
            // together.
            this.icon.setId(100);
            addView(this.icon, iconLayoutParams);
            this.icon.setScaleType(ImageView.ScaleType.FIT_XY);
            // A resource id of 0 means no icon attribute was given, and the image stays empty.
            if (icon != 0) this.icon.setImageResource(icon);
            this.label = new TextView(context);
            LayoutParams labelParams = new RelativeLayout.LayoutParams(labelWidth, labelHeight);
            labelParams.addRule(RelativeLayout.BELOW, 100);
            labelParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            labelParams.topMargin = UiUtils.dpToPx(5.0F);
            addView(this.label, labelParams);
            if (!showLabel) this.label.setVisibility(View.GONE);
            if (!showIcon) this.icon.setVisibility(View.GONE);
            // getDimension already returned pixels, so the unit is set to pixels rather than
            // letting the size be scaled again.
            this.label.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelSize);
            this.label.setGravity(Gravity.CENTER_HORIZONTAL);
            this.label.setText(label);
            // These run only after both views and their visibility are set, since the color needs
            // both views and the layout choice depends on whether the label is gone.
            updateColors();
            updateIconLayout();
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    public boolean isActive() {
        return isSelected();
    }

    public boolean isColorFilterEnabled() {
        return colorFilterEnabled;
    }

    public void updateColors() {
        int color = getForegroundColor();
        if (colorFilterEnabled) {
            UiUtils.setImageTint(icon, color);
        } else {
            icon.clearColorFilter();
        }
        label.setTextColor(color);
    }

    public int getForegroundColor() {
        if (tint != null) {
            // Picks the color for the current drawable state, such as selected or disabled, with 0
            // if no state in the list matches.
            return tint.getColorForState(getDrawableState(), 0);
        } else {
            return tintColor;
        }
    }

    /**
     * 获取按钮上的标签
     */
    public String getLabel() {
        return label.getText().toString();
    }

    public void setActive(boolean value) {
        setSelected(value);
        updateColors();
    }

    public void setColor(int value) {
        try {
            // The state list must be cleared because getForegroundColor prefers it over tintColor.
            tint = null;
            tintColor = value;
            updateColors();
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    public void setColor(ColorStateList value) {
        try {
            // tintColor is left as it is and is used again once the state list is cleared.
            tint = value;
            updateColors();
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    public void setColorFilterEnabled(final boolean value) {
        colorFilterEnabled = value;
        updateColors();
    }

    public void setColorResource(int id) {
        applyColorResource(id, true);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        updateColors();
    }

    public void setIcon(int icon) {
        this.icon.setImageResource(icon);
    }

    public void setIcon(Drawable icon) {
        this.icon.setImageDrawable(icon);
    }

    public void setLabel(int label) {
        this.label.setText(label);
    }

    public void setLabel(String label) {
        this.label.setText(label);
    }

    @Override
    public void setSelected(boolean selected) {
        // Recolors after the state change so the state list resolves against the new drawable
        // state.
        super.setSelected(selected);
        updateColors();
    }

    /**
     * Unlike setShowLabel, this does not recompute the icon's layout rules.
     */
    public void setShowIcon(boolean value) {
        this.icon.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    public void setShowLabel(boolean value) {
        label.setVisibility(value ? View.VISIBLE : View.GONE);
        // The icon's vertical rule depends on label visibility, so it is recomputed after every
        // change.
        updateIconLayout();
    }

}

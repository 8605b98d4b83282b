/*
 * Base for color themes. Subclasses give a name and a color per role, and the concrete methods
 * here build Android drawables and ColorStateLists from those colors and apply them to views. Each
 * apply and style method catches and logs any exception, so styling failures never propagate to
 * the caller.
 */
package app.theme;

import androidx.annotation.NonNull;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.Gravity;
import android.widget.SeekBar;
import android.widget.TextView;

import app.util.Logger;
import app.util.UiUtils;

import com.news.quwen.MenuButton;
import com.news.quwen.R;

public abstract class Theme {

    @NonNull
    public abstract String           getName();
    public abstract int              getAccentColor(Context context);
    public abstract int              getPrimaryColor(Context context);
    public abstract int              getTextColor(Context context);
    public abstract int              getBodyTextColor(Context context);
    public abstract int              getSubtitleColor(Context context);
    public abstract int              getStrokeColor(Context context);
    public abstract int              getWindowBgColor(Context context);
    public abstract int              getStateColor(Context context, ColorRole role);
    public abstract int              getSubtitleStateColor(Context context, ColorRole role);

    /**
     * Rounded rectangle filled with the primary color. It has a stroke 1 pixel wide, since
     * setStroke takes pixels, and a 10dp corner radius converted by UiUtils.dpToPx.
     */
    public Drawable createBackground(Context context) {
        final GradientDrawable gd = new GradientDrawable();
        gd.setColor(getPrimaryColor(context));
        gd.setStroke(1, getStrokeColor(context));
        gd.setCornerRadius(UiUtils.dpToPx(10.0F));

        return gd;
    }

    /**
     * Selects which variant getStateColor and getSubtitleStateColor return. styleMenuButton
     * requests all three roles, and applyStateTextColor requests only SELECTED and DEFAULT.
     */
    public enum ColorRole {
        SELECTED,
        ENABLED,
        DEFAULT
    }

    public void applyBodyColor(Context context, TextView view) {
        try {
            view.setTextColor(getBodyTextColor(context));
        } catch (Throwable t) {
            Logger.logError(t);
        }
    }

    public void applyStateTextColor(Context context, TextView view) {
        try {
            // ColorStateList uses the first state set the view matches. The first set needs both
            // enabled and selected, and the empty set matches anything, so it must stay last.
            // Example: an enabled but unselected view gets the DEFAULT color.
            final int[][] states = new int[][] { new int[] { android.R.attr.state_enabled, android.R.attr.state_selected }, new int[] {} };
            final int[]   colors = new int[] { getSubtitleStateColor(context, ColorRole.SELECTED), getSubtitleStateColor(context, ColorRole.DEFAULT) };

            view.setTextColor(new ColorStateList(states, colors));
        } catch (Throwable t) {
            Logger.logError(t);
        }
    }

    public void applySubtitleColor(Context context, TextView view) {
        try {
            view.setTextColor(getSubtitleColor(context));
        } catch (Throwable t) {
            Logger.logError(t);
        }
    }

    public void applyTextColor(Context context, TextView view) {
        try {
            view.setTextColor(getTextColor(context));
        } catch (Throwable t) {
            Logger.logError(t);
        }
    }

    public void styleMenuButton(Context context, MenuButton btn) {
        try {
            // The sets are checked in order: enabled and selected gives SELECTED, enabled alone
            // gives ENABLED, and anything else, such as a disabled button, gives DEFAULT. The
            // order matters because an enabled, selected button also matches the second set.
            final int[][] states = new int[][] { new int[] { android.R.attr.state_enabled, android.R.attr.state_selected }, new int[] { android.R.attr.state_enabled }, new int[] {} };
            final int[]   colors = new int[] {
                    getStateColor(context, ColorRole.SELECTED),
                    getStateColor(context, ColorRole.ENABLED),
                    getStateColor(context, ColorRole.DEFAULT)
            };

            btn.setColor(new ColorStateList(states, colors));
        } catch (Throwable t) {
            Logger.logError(t);
        }
    }

    public void styleSeekBar(Context context, SeekBar sb) {
        try {
            // The layer-list resource is cast to LayerDrawable and its background layer to
            // GradientDrawable. A resource of another shape makes a cast throw, which is caught
            // and logged.
            final LayerDrawable   layer  = (LayerDrawable) context.getResources().getDrawable(R.drawable.book_seek_layer_list);
            final GradientDrawable bg    = (GradientDrawable) layer.findDrawableByLayerId(android.R.id.background);
                                   bg.setColor(getStrokeColor(context));
                                   bg.setCornerRadius(UiUtils.dpToPx(3.0F));

            final GradientDrawable fg    = new GradientDrawable();
                                   fg.setColor(getAccentColor(context));
                                   fg.setCornerRadius(UiUtils.dpToPx(3.0F));

            // The progress layer is replaced by a ClipDrawable that clips the accent fill
            // horizontally from the start edge, so the visible width follows the seek bar's level.
            final ClipDrawable clip    = new ClipDrawable(fg, Gravity.START, android.graphics.drawable.ClipDrawable.HORIZONTAL);
            layer.setDrawableByLayerId(android.R.id.progress, clip);
            sb.setProgressDrawable(layer);

            final GradientDrawable thumb = new GradientDrawable();
                                   thumb.setShape(GradientDrawable.OVAL);
                                   // A 4dp ring in the window background color surrounds an
                                   // accent-filled circle 18dp across.
                                   thumb.setStroke(UiUtils.dpToPx(4.0F), getWindowBgColor(context));
                                   thumb.setSize(UiUtils.dpToPx(18.0F), UiUtils.dpToPx(18.0F));
                                   thumb.setColor(getAccentColor(context));
            sb.setThumb(thumb);

            // setSplitTrack exists from API 21 on. Turning it off lets the track run under the
            // thumb instead of leaving a gap around it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                sb.setSplitTrack(false);
        } catch (Throwable t) {
            Logger.logError(t);
        }
    }
}

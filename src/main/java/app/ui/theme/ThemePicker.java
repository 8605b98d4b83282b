/*
 * Fills a caller-supplied LinearLayout with one equal-width swatch per Theme added, each tagged
 * with its Theme. Tapping an unselected swatch marks it via markSelected() and then notifies the
 * listener; tapping the selected one does nothing. markSelected() can also be called directly to
 * show the current theme without notifying anyone. Which theme is selected is kept only in the
 * child views' selected flags.
 */
package app.ui.theme;

import androidx.annotation.NonNull;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.DebouncedViewClickListener;
import app.theme.Theme;
import app.util.Logger;
import app.util.UiUtils;

public class ThemePicker {

    public OnThemeSelectedListener listener;
    public Context context;
    public LinearLayout container;

    public Context getContext() {
        return context;
    }

    public ThemePicker(@NonNull Context context, @NonNull LinearLayout container) {
        this.context = context;
        this.container = container;
    }

    public void addTheme(@NonNull Theme theme) {
        buildThemeView(theme);
    }

    private void buildThemeView(@NonNull Theme theme) {
        Context context = getContext();

        int radius = UiUtils.dpToPx(2.0F);

        // Despite the variable names, this stroked drawable is the one registered below for
        // enabled and selected views; the unstroked one covers every other state.
        GradientDrawable normalDrawable = new GradientDrawable();
        normalDrawable.setColor(theme.getWindowBgColor(context));
        normalDrawable.setStroke(UiUtils.dpToPx(2.0F), theme.getStrokeColor(context));
        normalDrawable.setCornerRadius(radius);

        GradientDrawable selectedDrawable = new GradientDrawable();
        selectedDrawable.setColor(theme.getWindowBgColor(context));
        selectedDrawable.setCornerRadius(radius);

        final StateListDrawable drawable = new StateListDrawable();
        drawable.addState(
                new int[] {android.R.attr.state_enabled, android.R.attr.state_selected},
                normalDrawable);
        // An empty state set matches any state, and StateListDrawable uses the first match, so
        // this entry must come after the selected one.
        drawable.addState(new int[] {}, selectedDrawable);

        FrameLayout imageView = new FrameLayout(context);
        imageView.setBackground(drawable);
        // The tag carries the Theme back to the tap handler and is compared by identity in
        // markSelected().
        imageView.setTag(theme);

        // A width of 0 with weight 1 shares the row equally. Example: three swatches in a 330 dp
        // row, each with 10 dp of margins, get (330-30)/3 = 100 dp each.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, UiUtils.dpToPx(40.0F));
        params.setMarginStart(UiUtils.dpToPx(5.0F));
        params.setMarginEnd(UiUtils.dpToPx(5.0F));
        params.weight = 1;
        container.addView(imageView, params);

        imageView.setOnClickListener(new DebouncedViewClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                try {
                    onThemeTapped(view);
                }
                catch (Throwable ex) {
                    Logger.error(ex);
                }
            }
        });
    }

    private void onThemeTapped(View view) {
        try {
            // Tapping the swatch that is already selected neither reselects it nor notifies the
            // listener.
            if (view.isSelected()) {
                Logger.debug("no change, bye");
                return;
            }

            Theme theme = (Theme) view.getTag();
            if (theme == null) {
                Logger.warn("bad theme");
                return;
            }

            // Selection is updated before the listener runs, so the listener sees the new state.
            markSelected(theme);

            if (listener != null) {
                listener.onThemeSelected(theme);
            }
        }
        catch (Throwable ex) {
            Logger.error(ex);
        }
    }

    public void setListener(OnThemeSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Selects the child whose tag is this exact instance (==); an equal but different Theme object
     * selects nothing. Every child of the container is visited, so any other child views are
     * deselected too. A null theme leaves the selection unchanged.
     */
    public void markSelected(Theme theme) {
        try {
            if (theme == null) {
                Logger.warn("bad theme");
                return;
            }

            for (int i = 0; i < container.getChildCount(); i++) {
                View iv = container.getChildAt(i);
                iv.setSelected(iv.getTag() == theme);
            }
        }
        catch (Throwable ex) {
            Logger.error(ex);
        }
    }

    public interface OnThemeSelectedListener {
        void onThemeSelected(Theme theme);
    }
}

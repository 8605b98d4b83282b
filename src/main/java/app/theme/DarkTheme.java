/*
 * Dark palette that reads each color from a dark_ resource. Body text uses the same resource as
 * normal text. The state getters read the resources directly instead of calling getAccentColor or
 * getTextColor, so a subclass overriding those getters would not change the state colors here.
 */
package app.theme;

import androidx.annotation.NonNull;

import android.content.Context;

import com.news.quwen.R;

public class DarkTheme extends Theme {

    @NonNull
    @Override
    public String getName() {
        return "dark";
    }

    @Override
    public int getAccentColor(Context context) {
        return context.getResources().getColor(R.color.dark_accent);
    }

    @Override
    public int getPrimaryColor(Context context) {
        return context.getResources().getColor(R.color.dark_primary);
    }

    @Override
    public int getTextColor(Context context) {
        return context.getResources().getColor(R.color.dark_text);
    }

    @Override
    public int getBodyTextColor(Context context) {
        return context.getResources().getColor(R.color.dark_text);
    }

    @Override
    public int getSubtitleColor(Context context) {
        return context.getResources().getColor(R.color.dark_subtitle);
    }

    @Override
    public int getStrokeColor(Context context) {
        return context.getResources().getColor(R.color.dark_stroke);
    }

    @Override
    public int getWindowBgColor(Context context) {
        return context.getResources().getColor(R.color.dark_window_bg);
    }

    @Override
    public int getStateColor(Context context, ColorRole role) {
        // Only SELECTED gets the accent; ENABLED and DEFAULT both resolve to dark_text, so they
        // look the same.
        return context.getResources().getColor(role == ColorRole.SELECTED ? R.color.dark_accent : R.color.dark_text);
    }

    @Override
    public int getSubtitleStateColor(Context context, ColorRole role) {
        // SELECTED uses dark_accent, and every other role uses dark_subtitle.
        return context.getResources().getColor(role == ColorRole.SELECTED ? R.color.dark_accent : R.color.dark_subtitle);
    }
}

/*
 * Default palette whose plain colors come from app color resources; body text shares the text
 * color. The state colors are built by calling the getter methods, not resource ids, so a subclass
 * that overrides a getter also changes the derived state colors.
 */
package app.theme;

import androidx.annotation.NonNull;

import android.content.Context;

import com.news.quwen.R;

public class LightTheme extends Theme {

    @NonNull
    @Override
    public String getName() {
        return "light";
    }

    @Override
    public int getAccentColor(Context context) {
        return context.getResources().getColor(R.color.accent);
    }

    @Override
    public int getPrimaryColor(Context context) {
        return context.getResources().getColor(R.color.primary);
    }

    @Override
    public int getTextColor(Context context) {
        return context.getResources().getColor(R.color.text);
    }

    @Override
    public int getBodyTextColor(Context context) {
        return context.getResources().getColor(R.color.text);
    }

    @Override
    public int getSubtitleColor(Context context) {
        return context.getResources().getColor(R.color.subtitle);
    }

    @Override
    public int getStrokeColor(Context context) {
        return context.getResources().getColor(R.color.stroke);
    }

    @Override
    public int getWindowBgColor(Context context) {
        return context.getResources().getColor(R.color.window_bg);
    }

    @Override
    public int getStateColor(Context context, ColorRole role) {
        // SELECTED maps to the accent color, while ENABLED and DEFAULT both map to the text color.
        return role == ColorRole.SELECTED ? getAccentColor(context) : getTextColor(context);
    }

    @Override
    public int getSubtitleStateColor(Context context, ColorRole role) {
        // SELECTED maps to the accent color, and every other role maps to the subtitle color.
        return role == ColorRole.SELECTED ? getAccentColor(context) : getSubtitleColor(context);
    }
}

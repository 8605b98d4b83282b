/*
 * Replaces LightTheme's primary, accent and window background colors with fixed opaque ARGB
 * values. LightTheme's state colors call getAccentColor, so they pick up this accent.
 */
package app.theme;

import androidx.annotation.NonNull;

import android.content.Context;

public class GreenTheme extends LightTheme {

    @NonNull
    @Override
    public String getName() {
        return "green";
    }

    @Override
    public int getPrimaryColor(Context context) {
        return 0xFFD7FDDC;
    }

    @Override
    public int getAccentColor(Context context) {
        return 0xFF16B604;
    }

    @Override
    public int getWindowBgColor(Context context) {
        return 0xFFC7EDCC;
    }
}

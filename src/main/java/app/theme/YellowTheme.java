/*
 * A LightTheme named "yellow" that overrides only the window background, primary and accent colors
 * and inherits every other color.
 */
package app.theme;

import androidx.annotation.NonNull;

import android.content.Context;

public class YellowTheme extends LightTheme {

    @NonNull
    @Override
    public String getName() {
        return "yellow";
    }

    @Override
    public int getWindowBgColor(Context context) {
        return 0xfffff6dd;
    }

    @Override
    public int getPrimaryColor(Context context) {
        return 0xfff7f1de;
    }

    @Override
    public int getAccentColor(Context context) {
        return 0xffe69138;
    }
}

/*
 * A Theme named "test" whose color getters each return a fixed constant and ignore the context.
 */
package app.theme;

import android.content.Context;

public class TestTheme extends Theme {
    @Override
    public String getName() {
        return "test";
    }

    @Override
    public int getBodyTextColor(Context context) {
        return 0xffff00ff;
    }

    @Override
    public int getSubtitleColor(Context context) {
        return 0xffffa07a;
    }

    @Override
    public int getPrimaryColor(Context context) {
        return 0xffccffcc;
    }

    @Override
    public int getTextColor(Context context) {
        return 0xffff34b3;
    }

    @Override
    public int getSubtitleStateColor(Context context, ColorRole role) {
        // SELECTED gets one constant and every other role gets the second; getStateColor uses the
        // same pair.
        return (role == ColorRole.SELECTED) ? 0xffff3030 : 0xffffc125;
    }

    @Override
    public int getWindowBgColor(Context context) {
        return 0xffccff99;
    }

    @Override
    public int getStrokeColor(Context context) {
        return 0xffb0c4de;
    }

    @Override
    public int getAccentColor(Context context) {
        return 0xffff3030;
    }

    @Override
    public int getStateColor(Context context, ColorRole role) {
        return (role == ColorRole.SELECTED) ? 0xffff3030 : 0xffffc125;
    }
}

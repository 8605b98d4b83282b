package com.news.quwen;

import androidx.annotation.Nullable;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import app.util.Logger;
import app.util.UiUtils;

/**
 * Base activity class with status bar handling and status bar styling.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Shows a padding view with a height equal to the status bar size.
     */
    public void showStatusBarPadding() {
        // Failures finding or resizing the padding view are only logged.
        try {
            View v = getStatusBarPadding();
            if (v != null) {
                int sbh = UiUtils.getStatusBarHeight(this);
                UiUtils.setViewSizeIfSet(v, -200, sbh);
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Returns true for a dark status bar, which keeps the layout stable; false sets the light
     * status bar flag.
     */
    public abstract boolean isDarkStatusBar();

    /**
     * Sets the color of the status bar.
     */
    public void setStatusBarColor(int style, int color) {
        try {
            // Below API 23 this method does nothing; the light status bar flag exists only from
            // API 23.
            if (Build.VERSION.SDK_INT >= 23) {
                Window w = getWindow();
                // The status bar color only takes effect with translucency cleared and system bar
                // backgrounds drawn by the window.
                w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                int flags = style;
                // true adds LAYOUT_STABLE and false adds LIGHT_STATUS_BAR; the two flags are never
                // set together.
                if (isDarkStatusBar()) {
                    flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                } else {
                    flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
                w.setStatusBarColor(color);
                // This replaces the whole visibility flag set, so flags not in style are cleared.
                w.getDecorView().setSystemUiVisibility(flags);
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Returns true if the window is in fullscreen mode.
     */
    public boolean isFullscreen() {
        return (getWindow().getAttributes().flags &
        		WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }
    
    /**
     *  如果导航栏被隐藏，则返回true
     */
    public boolean isImmersiveMode() {
        // Either hide-navigation flag counts as immersive.
        return (getWindow().getDecorView().getSystemUiVisibility() &
                (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)) != 0;
    }

    public void setFullscreenInit() {
        // Color 0 is fully transparent. isLaunch true shows the status bar padding.
        applyFullscreen(0, true);
    }

    /**
     * Leaves fullscreen mode and applies the status bar style.
     */
    public void setFullscreen(int defaultStatusBarStyle, boolean isLaunch) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Undoes the SHORT_EDGES cutout mode set by enableFullscreenLayout().
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
            getWindow().setAttributes(lp);
        }
        // A mask of FLAG_FULLSCREEN with value 0 clears only that flag and leaves the other window
        // flags alone.
        getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        applyFullscreen(defaultStatusBarStyle, isLaunch);
    }

    /**
     * Applies the status bar color and shows or hides the status bar padding.
     */
    public void applyFullscreen(int defaultStatusBarStyle, boolean isLaunch) {
        // defaultStatusBarStyle is passed as the status bar color, and LAYOUT_FULLSCREEN as the
        // flags.
        setStatusBarColor(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, defaultStatusBarStyle);
        if (isLaunch) {
            showStatusBarPadding();
        } else {
            hideStatusBarPadding();
        }
    }

    /**
     * Sets the status bar color with the navigation bar hidden in sticky immersive mode.
     */
    public void setStatusBarStyle(int color) {
        setStatusBarColor(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, color);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullscreenInit();
    }

    public View getStatusBarPadding() {
        try {
            return findViewById(R.id.status_bar_padding);
        } catch (Throwable e) {
            Logger.error(e);
        }
        return null;
    }

    /**
     * Hides the view showing the status bar padding.
     */
    public void hideStatusBarPadding() {
        try {
            View v = getStatusBarPadding();
            if (v != null) {
                UiUtils.setViewSizeIfSet(v, -200, 0);
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    public void enableFullscreenLayout() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            Logger.info("PagerTestActivity: default layoutInDisplayCutoutMode: " + lp.layoutInDisplayCutoutMode);
            // SHORT_EDGES lets content extend into the display cutout.
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        // Enable fullscreen.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        int uiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(uiVisibility);
        // Content now lies under the hidden status bar, so no padding is kept for it.
        hideStatusBarPadding();
    }
}

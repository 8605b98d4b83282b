/*
 * Static helpers for an Android UI: unit conversion from cached display metrics, keyboard, toast
 * and window control, slide, expand and collapse animations, popup placement, drawable and theme
 * lookups, and drawing views into bitmaps. init() fills density, the screen sides and appContext.
 * It must run before any helper that calls checkInitialized(), which otherwise throws
 * UiNotInitException. Many helpers catch Throwable and log through Logger, so a failure returns
 * null, -1, false or the given default instead of throwing. The animation helpers report
 * completion through Callback2, either from an animation listener or posted through
 * postCallbackOnUi when there is nothing to animate.
 */
package app.util;

import androidx.annotation.NonNull;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.gridlayout.widget.GridLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.news.quwen.R;

import java.io.InputStream;

public class UiUtils {
    /**
     * Set by init() to the application context of the context it receives; the keyboard helpers
     * fall back to it when given a null context.
     */
    public static Context appContext;

    // marks a dimension that setViewSizeIfSet leaves unchanged
    public static final int KEEP_SIZE = -200;

    // 屏幕密度
    public static float density;
    public static float densityDpi;
    public static float scaledDensity;

    /**
     * Shorter and longer display dimension in pixels as read by init(), independent of
     * orientation: a 1080x2340 display gives 1080 and 2340 whether init() ran in portrait or
     * landscape.
     */
    public static int screenShortSide;
    public static int screenLongSide;

    /**
     * Set only at the end of init(), so the first call fixes all cached metrics and later init()
     * calls return at once.
     */
    public static boolean initialized;

    /**
     * Guards the helpers that read the cached metrics or appContext, throwing an unchecked
     * exception rather than letting them compute with zero values.
     */
    public static void checkInitialized() {
        if (!initialized) {
            throw new UiNotInitException("ui tools has NOT been initialized yet");
        }
    }

    /**
     * Derives density as densityDpi over the 160 dpi baseline, so a 480 dpi screen gives 3.0 and a
     * 320 dpi screen 2.0. Metrics come from the given context's resources, but only its
     * application context is kept.
     */
    public static void init(Context context) {
        if (initialized) return;

        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        appContext = context.getApplicationContext();
        densityDpi = dm.densityDpi;
        scaledDensity = dm.scaledDensity;
        density = densityDpi / 160.0f;

        screenShortSide = dm.widthPixels < dm.heightPixels ? dm.widthPixels : dm.heightPixels;
        screenLongSide = dm.widthPixels > dm.heightPixels ? dm.widthPixels : dm.heightPixels;

        initialized = true;
    }

    /**
     * Reads live metrics from the given context on each call, so the result follows the current
     * orientation, unlike the sides cached by init().
     */
    public static int getScreenHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static float getDensityDpi() {
        checkInitialized();
        return densityDpi;
    }

    public static float getScreenDensity() {
        checkInitialized();
        return density;
    }

    /**
     * Adding 0.5 before the int cast rounds positive values to the nearest whole number: at
     * density 3.0, 50 px gives 16.67 + 0.5, so 17 dp.
     */
    public static int pxToDp(int px) {
        checkInitialized();
        return (int) (px / density + 0.5f);
    }

    /**
     * Uses the same rounding in the other direction: 16 dp at density 2.75 is 44.0 + 0.5, giving
     * 44 px.
     */
    public static int dpToPx(float dp) {
        checkInitialized();
        return (int) (dp * density + 0.5f);
    }

    /**
     * Uses scaledDensity, which includes the user's font scale, and does not call
     * checkInitialized(), so init() must already have run.
     */
    public static int pxToSp(float pxValue) {
        return (int) (pxValue / scaledDensity + 0.5f);
    }

    public static int spToPx(float spValue) {
        return (int) (spValue * scaledDensity + 0.5f);
    }

    public static void showKeyboardDefault(View v) {
        showKeyboard(null, v);
    }

    /**
     * A null context is replaced by appContext. That path calls checkInitialized() outside the try
     * block, so UiNotInitException still reaches the caller, while failures inside the try are
     * swallowed.
     */
    public static void showKeyboard(Context context, View view) {
        if (context == null) {
            checkInitialized();
            context = appContext;
        }

        try {
            // Focus is requested first so the input method has a focused view to serve.
            view.requestFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // SHOW_FORCED asks the system to keep the keyboard open until it is explicitly
                // hidden.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }

        } catch (Throwable e) {
            // ignored
        }
    }

    public static void hideKeyboardDefault(View v) {
        hideKeyboard(null, v);
    }

    public static void hideKeyboard(Context context, View view) {
        if (context == null) {
            checkInitialized();
            context = appContext;
        }

        try {
            // Focus is cleared, and the view's window token tells the input method which window to
            // hide it for.
            view.clearFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Throwable e) {
            // ignored
        }
    }

    /**
     * duration goes straight to Toast.makeText, so callers pass Toast.LENGTH_SHORT or LENGTH_LONG.
     * Errors, such as a call from a thread without a Looper, are logged rather than thrown.
     */
    public static void showToast(Context context, String msg, int duration) {
        try {
            Toast toast = Toast.makeText(context, msg, duration);
            toast.setText(msg);
            toast.show();
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    public static void showToastMessage(final Context context, final String msg) {
        try {
            // The toast is created with empty text and filled by setText afterwards, so the text
            // shown is msg.
            Toast toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
            toast.setText(msg);
            toast.show();
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    public static void showToastResId(final Context context, final int resId) {
        try {
            Toast toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
            // setText(int) resolves the string resource through the toast's context.
            toast.setText(resId);
            toast.show();
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Returns a fresh Rect on each call, so the caller may change it without touching the view.
     * The hit rect is in the parent's coordinates.
     */
    public static Rect getHitRectCopy(View view) {
        Rect rect = new Rect();
        view.getHitRect(rect);
        return rect;
    }

    /**
     * The drawing rect is in the view's own coordinates and is offset by its scroll position.
     */
    public static Rect getDrawingRectCopy(View view) {
        Rect rect = new Rect();
        view.getDrawingRect(rect);
        return rect;
    }

    /**
     * Maps 0..255 onto the window's 0..1 brightness and applies it to this window only.
     */
    public static void setScreenBrightness(Window window, int brightness) {
        try {
            WindowManager.LayoutParams lp = window.getAttributes();
            // A negative value stores -1, which lets the window follow the system setting;
            // anything above 255 is clamped to full brightness.
            if (brightness < 0) {
                lp.screenBrightness = -1.0f;
            } else if (brightness > 255) {
                lp.screenBrightness = 1.0f;
            } else {
                // 0 is raised to 1, so the lowest value set is 1/255 rather than 0. For example,
                // 128 gives 128/255, about 0.50.
                float ratio = brightness == 0 ? 1 : brightness;
                lp.screenBrightness = (ratio / 255.0f);
            }
            window.setAttributes(lp);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Cancels any view animation, including the endless spin from startSpinAnimation. Errors are
     * logged.
     */
    public static void clearViewAnimation(View view) {
        try {
            view.clearAnimation();
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    public static void detachView(View view) {
        removeFromParent(null, view);
    }

    /**
     * When checkParent is given, the view is removed only if that is its current parent; otherwise
     * the call logs and returns. A view without a parent is left as is.
     */
    public static void removeFromParent(ViewGroup checkParent, View view) {
        if (view == null) return;

        try {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (checkParent != null && checkParent != parent) {
                Logger.debug("parent mismatch, bye");
                return;
            }

            if (parent != null) {
                parent.removeView(view);
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Completion hook for the animation helpers; it receives the view that was animated or left
     * unchanged.
     */
    public interface Callback2 {
        void onDone(View view);
    }

    /**
     * Alias for postCallbackOnUi, used from the animation listeners.
     */
    public static void dispatchCallback(final View view, final Callback2 callback) {
        postCallbackOnUi(view, callback);
    }

    /**
     * Hands the callback to AppUtils.runOnMainThread so it runs on the main thread. Exceptions
     * from the callback and from scheduling are logged separately, and a null callback is ignored.
     */
    public static void postCallbackOnUi(final View view, final Callback2 callback) {
        if (callback == null) return;

        try {
            AppUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        callback.onDone(view);
                    } catch (Throwable e) {
                        Logger.error(e);
                    }
                }
            });
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Shows a hidden view by sliding it. Because of RELATIVE_TO_SELF, the from and to values are
     * fractions of the view's own size: fromY 1.0 to toY 0.0 starts one full height below its
     * place and ends on it. A view that is already VISIBLE is not animated; only its callback is
     * posted.
     */
    public static void slideInView(final View view, long duration,
                                   float fromX, float toX,
                                   float fromY, float toY,
                                   final Callback2 callback) {
        if (view == null) return;

        try {
            if (view.getVisibility() == View.VISIBLE) {
                Logger.debug("already visible");
                postCallbackOnUi(view, callback);
                return;
            }

            // Visibility is set before the animation starts so the view is drawn throughout the
            // slide.
            view.setVisibility(View.VISIBLE);

            TranslateAnimation anim = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF,
                    fromX,
                    Animation.RELATIVE_TO_SELF,
                    toX,
                    Animation.RELATIVE_TO_SELF,
                    fromY,
                    Animation.RELATIVE_TO_SELF,
                    toY);
            anim.setDuration(duration);
            anim.setRepeatCount(0);
            // Completion is reported from onAnimationEnd through dispatchCallback.
            anim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    dispatchCallback(view, callback);
                }
            });
            view.startAnimation(anim);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Mirror of slideInView. A view that is not VISIBLE only gets its callback. Otherwise it
     * slides by the given fractions of its own size and is set to GONE when the animation ends, so
     * it stays hidden once the translation is dropped.
     */
    public static void slideOutView(final View view, long duration,
                                    float fromX, float toX,
                                    float fromY, float toY,
                                    final Callback2 callback) {
        if (view == null) return;

        try {
            if (view.getVisibility() != View.VISIBLE) {
                postCallbackOnUi(view, callback);
                return;
            }

            TranslateAnimation anim = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF,
                    fromX,
                    Animation.RELATIVE_TO_SELF,
                    toX,
                    Animation.RELATIVE_TO_SELF,
                    fromY,
                    Animation.RELATIVE_TO_SELF,
                    toY);
            anim.setRepeatCount(0);
            anim.setDuration(duration);
            anim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.GONE);
                    dispatchCallback(view, callback);
                }
            });
            view.startAnimation(anim);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Clears any running animation, then rotates the view 0 to 360 degrees about its centre (0.5
     * of its own width and height), restarting without end. duration is the time of one turn. The
     * linear interpolator keeps the speed even, so each turn joins the next without easing. Stop
     * it with clearViewAnimation.
     */
    public static void startSpinAnimation(View view, long duration) {
        try {
            view.clearAnimation();
            RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setRepeatMode(Animation.RESTART);
            rotate.setRepeatCount(Animation.INFINITE);
            rotate.setDuration(duration);
            rotate.setInterpolator(new LinearInterpolator());
            view.startAnimation(rotate);

        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Shows view in a popup placed against parent according to desiredGravity. Coordinates come
     * from getLocationInWindow, and the popup is shown with LEFT|TOP, so x and y are window
     * offsets. The content is measured unconstrained to find its natural size, which drives RIGHT,
     * BOTTOM and centring. Returns null when parent or view is null or anything throws.
     */
    public static PopupWindow showPopupWindow(View parent, View view,
                                              final int width, final int height,
                                              int desiredGravity, Rect padding, boolean focusable) {
        try {
            if (parent == null) {
                Logger.error("bad parent");
                return null;
            }
            if (view == null) {
                Logger.error("bad view");
                return null;
            }

            PopupWindow popupWindow = new PopupWindow(view,
                    width,
                    height,
                    true);
            popupWindow.setFocusable(focusable);
            // Clipping is disabled so the popup may extend past the screen edge rather than being
            // pushed back inside it.
            popupWindow.setClippingEnabled(false);

            int pos[] = new int[]{-1, -1};
            parent.getLocationInWindow(pos);
            int pw = parent.getWidth();
            int ph = parent.getHeight();
            Logger.debug(String.format("parent: (%s, %s) %sx%s", pos[0], pos[1], pw, ph));

            view.measure(View.MeasureSpec.makeMeasureSpec(
                    0,
                    View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(
                            0,
                            View.MeasureSpec.UNSPECIFIED));
            int ww = view.getMeasuredWidth();
            int wh = view.getMeasuredHeight();
            Logger.debug(String.format("content: %sx%s", ww, wh));

            int x = 0;
            int y = 0;
            // A null padding counts as zero on every side. Only the side matching the chosen
            // gravity is applied, and centring uses none.
            if (padding == null) {
                padding = new Rect(0, 0, 0, 0);
            }
            // CENTER_HORIZONTAL is compared exactly on the horizontal bits because the LEFT and
            // RIGHT bits contain the CENTER_HORIZONTAL bits, so hasFlag(RIGHT, CENTER_HORIZONTAL)
            // is also true.
            if (hasFlag(desiredGravity, Gravity.RIGHT)) {
                Logger.debug("RIGHT");
                // For example, a parent at x 100 that is 600 wide, content 200 wide and
                // padding.right 10 give 100 + 600 - 200 - 10 = 490, so the popup's right edge sits
                // 10 px inside the parent's.
                x = pos[0] + pw - ww - padding.right;
            } else if ((desiredGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) {
                Logger.debug("CENTER_HORIZONTAL");
                // With the same parent and 200-wide content, x is 100 + (600 - 200) / 2 = 300.
                x = pos[0] + (pw - ww) / 2;
            } else {
                // default
                x = pos[0] + padding.left;
            }

            // CENTER_VERTICAL is compared exactly for the same reason: the TOP and BOTTOM bits
            // contain the CENTER_VERTICAL bits.
            if (hasFlag(desiredGravity, Gravity.BOTTOM)) {
                Logger.debug("BOTTOM");
                // For example, a parent at y 200 that is 400 high, content 100 high and
                // padding.bottom 0 give 200 + 400 - 100 = 500.
                y = pos[1] + ph - wh - padding.bottom;
            } else if ((desiredGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL) {
                Logger.debug("CENTER_VERTICAL");
                y = pos[1] + (ph - wh) / 2;
            } else {
                // default
                y = pos[1] + padding.top;
            }
            Logger.debug(String.format("out: (%s, %s)", x, y));
            popupWindow.showAtLocation(parent, Gravity.LEFT | Gravity.TOP, x, y);
            return popupWindow;
        } catch (Throwable e) {
            Logger.error(e);
        }

        return null;
    }

    /**
     * Places a wrap-content popup at the window point (x, y), adjusted against parent's bounds. A
     * point left of or above the parent is moved to that edge. A popup that would run past the
     * right or bottom edge is flipped to open leftward or upward from the point. This is an
     * instance method, so it needs a UiUtils object.
     */
    public PopupWindow showPopupAt(View parent, View view, int x, int y) {
        try {
            Logger.debug(String.format("in: (%s, %s)", x, y));
            PopupWindow popupWindow = new PopupWindow(view,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    true);

            int pos[] = new int[]{-1, -1};
            parent.getLocationInWindow(pos);
            int pw = parent.getWidth();
            int ph = parent.getHeight();
            Logger.debug(String.format("parent: (%s, %s) %sx%s", pos[0], pos[1], pw, ph));

            view.measure(View.MeasureSpec.makeMeasureSpec(
                    0,
                    View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(
                            0,
                            View.MeasureSpec.UNSPECIFIED));

            if (x < pos[0] + 0) {
                x = pos[0] + 0;
            } else if (view.getMeasuredWidth() + x + 0 > pos[0] + pw) {
                x = x - view.getMeasuredWidth();
            }

            if (y < pos[1] + 0) {
                y = pos[1] + 0;
            } else if (view.getMeasuredHeight() + y + 0 > pos[1] + ph) {
                y = y - view.getMeasuredHeight();
            }
            Logger.debug(String.format("out: (%s, %s)", x, y));

            popupWindow.showAtLocation(parent, Gravity.LEFT | Gravity.TOP, x, y);
            return popupWindow;
        } catch (Throwable e) {
            Logger.error(e);
        }
        return null;
    }

    /**
     * True only when every bit of checkFor is set in opt; a checkFor of 0 is always true.
     */
    public static boolean hasFlag(int opt, int checkFor) {
        return (opt & checkFor) == checkFor;
    }

    public static void showShortToast(Context context, String message) {
        UiUtils.showToast(context, message, Toast.LENGTH_SHORT);
    }

    /**
     * Sets width to MATCH_PARENT and height to the current screen height in pixels, read from the
     * dialog's context.
     */
    public static void setDialogFullWidth(Dialog dialog) {
        try {
            Window window = dialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = UiUtils.getScreenHeight(dialog.getContext());
            window.setAttributes(params);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Besides the size, makes the window background transparent and clears the decor view's
     * padding, so the theme's background and its inset do not surround the content. width and
     * height may also be MATCH_PARENT or WRAP_CONTENT.
     */
    public static void setDialogSize(Dialog dialog, int width, int height) {
        try {
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.width = width;
            lp.height = height;
            dialog.getWindow().setAttributes(lp);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Inverse of setScreenBrightness. A negative window value, meaning the window follows the
     * system setting, gives -1; otherwise the 0..1 value is scaled by 255 and truncated, so 0.5
     * gives 127.
     */
    public static int getRawWindowBrightness(Window window) {
        WindowManager.LayoutParams lp = window.getAttributes();
        Logger.debug("raw brightness: " + lp.screenBrightness);
        float value = lp.screenBrightness;
        if (value < 0) {
            return -1;
        }
        return (int) (value * 255);
    }

    /**
     * Uses the window's own brightness when it has one and falls back to the system setting
     * otherwise. Returns -1 when the lookup fails.
     */
    public static int getWindowBrightness(Window window) {
        try {
            int brightness = getRawWindowBrightness(window);
            if (brightness < 0) {
                brightness = getSystemBrightness(window.getContext());
            }

            Logger.debug("out: " + brightness);
            return brightness;

        } catch (Throwable e) {
            // ignored
        }

        return -1;
    }

    /**
     * Reads Settings.System.SCREEN_BRIGHTNESS. A missing setting throws, which is logged and
     * mapped to -1.
     */
    public static int getSystemBrightness(Context context) {
        try {
            return Settings.System.getInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);

        } catch (Throwable e) {
            Logger.error(e);
        }

        return -1;
    }

    /**
     * UNSPECIFIED in both directions lets the view report its natural size, which callers then
     * read with getMeasuredWidth and getMeasuredHeight. expandView relies on this for the height
     * to grow to.
     */
    public static void measureView(View view) {
        try {
            view.measure(View.MeasureSpec.makeMeasureSpec(
                    0,
                    View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(
                            0,
                            View.MeasureSpec.UNSPECIFIED));


        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    // measures the view to the screen width and the screen height minus the status bar and 48dp
    public static void measureAndLayoutContent(Context context, View view) {
        // For example, a 1080x2340 screen with a 72 px status bar at density 3.0 gives 48 dp = 144
        // px, so the view is measured at 1080 by 2340 - 72 - 144 = 2124. Calling dpToPx makes this
        // method require init().
        int screenWidth = getScreenWidth(context);
        int screenHeight = getScreenHeight(context);
        int statusBarHeight = getStatusBarHeight(context);
        int barHeight = dpToPx(48.0f);
        view.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screenHeight - statusBarHeight - barHeight, View.MeasureSpec.EXACTLY));
        // Laying out at the origin gives the view real bounds, so it can be drawn to a canvas
        // without being attached to a window.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    /**
     * Returns the current width and height, which swap with orientation; getScreenSizeCached
     * always returns the short side first instead.
     */
    public static Size getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        return new Size(screenWidth, screenHeight);
    }

    public static Size getScreenSizeCached() {
        checkInitialized();
        return new Size(screenShortSide, screenLongSide);
    }

    /**
     * Looks up the platform dimension status_bar_height by name. An id of 0 means it is not
     * defined, and 0 is returned, as on any error.
     */
    public static int getStatusBarHeight(Context context) {
        try {
            Resources resources = context.getResources();
            int result = 0;
            int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = resources.getDimensionPixelSize(resourceId);
            }
            return result;

        } catch (Throwable e) {
            Logger.error(e);
        }
        return 0;
    }

    /**
     * Reveals a hidden view by growing its layout height from 0 to its natural measured height,
     * then restores the original layout height, such as WRAP_CONTENT, so later content changes
     * resize it normally. An already visible view, or one that measures to 0 or less, only gets
     * its callback posted. On an exception the view is still made visible and the callback posted.
     */
    public static void expandView(final View view, long duration, final Callback2 callback) {
        if (view == null) return;


        try {
            if (view.getVisibility() == View.VISIBLE) {
                postCallbackOnUi(view, callback);
                return;
            }

            view.clearAnimation();
            view.setVisibility(View.VISIBLE);
            // Measuring comes after the view is made VISIBLE, and the measured height becomes the
            // animation target.
            measureView(view);

            final int targetHeight = view.getMeasuredHeight();
            if (targetHeight <= 0) {
                Logger.error("can NOT measure view height, skip animation");
                postCallbackOnUi(view, callback);
                return;
            }

            // The original layout height is captured before the animator overwrites it frame by
            // frame.
            final int backupHeight = view.getLayoutParams().height;
            final ValueAnimator animator = ValueAnimator.ofInt(0, targetHeight);
            animator.setDuration(duration);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Integer value = (Integer) animation.getAnimatedValue();
                    // Only the height changes on each frame; KEEP_SIZE leaves the width untouched.
                    setViewSizeIfSet(view, KEEP_SIZE, value);
                }
            });
            animator.addListener(new android.animation.Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(android.animation.Animator animation) {

                }

                @Override
                public void onAnimationRepeat(android.animation.Animator animation) {

                }

                @Override
                public void onAnimationEnd(android.animation.Animator animation) {
                    // Restoring the original height replaces the last animated pixel value. The
                    // callback is called directly here rather than posted, because the animator
                    // reports on the thread it was started on.
                    setViewSizeIfSet(view, KEEP_SIZE, backupHeight);
                    if (callback != null) callback.onDone(view);
                }

                @Override
                public void onAnimationCancel(android.animation.Animator animation) {
                    setViewSizeIfSet(view, KEEP_SIZE, backupHeight);
                    if (callback != null) callback.onDone(view);
                }
            });

            animator.start();

        } catch (Throwable e) {
            Logger.error(e);
            view.setVisibility(View.VISIBLE);
            postCallbackOnUi(view, callback);
        }
    }

    /**
     * Hides a visible view by shrinking its layout height from its laid-out height to 0. It then
     * restores the original layout height and sets GONE, so a later expandView can measure it
     * afresh. A view that is not visible, or has no laid-out height yet, only gets its callback
     * posted. On an exception the view is set GONE and the callback posted.
     */
    public static void collapseView(final View view, long duration, final Callback2 callback) {
        if (view == null) return;

        try {
            if (view.getVisibility() != View.VISIBLE) {
                postCallbackOnUi(view, callback);
                return;
            }

            view.clearAnimation();

            // getHeight is the laid-out height, so a view that has not been through layout reports
            // 0 and is not animated.
            final int beginHeight = view.getHeight();
            if (beginHeight <= 0) {
                Logger.error("bad view height, skip animation");
                postCallbackOnUi(view, callback);
                return;
            }

            final int backupHeight = view.getLayoutParams().height;
            final ValueAnimator animator = ValueAnimator.ofInt(beginHeight, 0);
            animator.setDuration(duration);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Integer value = (Integer) animation.getAnimatedValue();
                    setViewSizeIfSet(view, KEEP_SIZE, value);
                }
            });

            animator.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    setViewSizeIfSet(view, KEEP_SIZE, backupHeight);
                    view.setVisibility(View.GONE);
                    if (callback != null) callback.onDone(view);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    setViewSizeIfSet(view, KEEP_SIZE, backupHeight);
                    view.setVisibility(View.GONE);
                    if (callback != null) callback.onDone(view);
                }
            });

            animator.start();

        } catch (Throwable e) {
            Logger.error(e);
            view.setVisibility(View.GONE);
            postCallbackOnUi(view, callback);
        }
    }

    /**
     * Writes both dimensions into the existing layout params. A view without layout params, such
     * as one created in code and not yet added to a parent, is left unchanged.
     */
    public static void setViewSize(View v, int width, int height) {
        try {
            if (v == null) {
                Logger.error("bad view");
                return;
            }

            ViewGroup.LayoutParams lp = v.getLayoutParams();
            if (lp == null) {
                Logger.error("no layout params");
                return;
            }

            lp.width = width;
            lp.height = height;
            v.setLayoutParams(lp);

        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Acts only on API 23 and up. Dark mode colours the bar with R.color.dark_window_bg and omits
     * SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, so the icons stay light. Light mode uses R.color.window_bg
     * with that flag, giving dark icons. Both set LAYOUT_FULLSCREEN so content draws under the
     * bar, and each call replaces any earlier system UI visibility flags.
     */
    public static void setStatusBarStyle(Context context, Window window, boolean dark) {
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                // setStatusBarColor takes effect only when the window draws system bar backgrounds
                // and the translucent status flag is off, hence this pair of calls.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                if (dark) {
                    window.setStatusBarColor(context.getResources().getColor(R.color.dark_window_bg, context.getTheme()));
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                } else {
                    window.setStatusBarColor(context.getResources().getColor(R.color.window_bg, context.getTheme()));
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }

            }
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * SRC_ATOP paints the colour only where the image has pixels and keeps its transparency, so an
     * icon takes the colour in its own shape. Clearing first drops any earlier filter.
     */
    public static void setImageTint(ImageView imageView, int color) {
        try {
            imageView.clearColorFilter();
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * color is a resource id. It is first loaded as a ColorStateList, so selector resources keep
     * their per-state colours. If that throws, it is loaded as a single colour, resolved through
     * the theme on API 23 and up.
     */
    public static void setTextColorCompat(Context context, TextView textView, int color) {
        try {
            textView.setTextColor(context.getResources().getColorStateList(color));
        } catch (Throwable e) {
            try {
                textView.setTextColor(Build.VERSION.SDK_INT >= 23 ? context.getResources().getColor(color, context.getTheme()) : context.getResources().getColor(color));
            } catch (Throwable ex) {
                Logger.error(ex);
            }
        }
    }

    /**
     * Replaces the image's drawable with a press- and enable-aware version. A null drawable, or
     * one that is already a StateListDrawable, is left as is, so repeated calls do not nest.
     */
    public static void makeStatefulImage(ImageView imageView) {
        Drawable drw = imageView.getDrawable();
        if (drw == null) return;
        if (drw instanceof StateListDrawable) return;

        imageView.setImageDrawable(makeTouchFeedbackDrawable(drw));
    }

    /**
     * Builds a StateListDrawable from two mutated copies of drw with MULTIPLY colour filters, one
     * for the pressed state and one for the fallback state. mutate() gives each copy its own
     * state, so the filters do not alter drw or drawables sharing its constant state. States are
     * matched in the order added: pressed wins over enabled, and the WILD_CARD copy is reached
     * only when the view is neither pressed nor enabled.
     */
    public static Drawable makeTouchFeedbackDrawable(Drawable drw) {
        if (drw == null) return null;

        Drawable pressedDrw = drw.getConstantState().newDrawable().mutate();
        Drawable disabledDrw = drw.getConstantState().newDrawable().mutate();
        pressedDrw.setColorFilter(0x80808080, PorterDuff.Mode.MULTIPLY);
        disabledDrw.setColorFilter(0x40212121, PorterDuff.Mode.MULTIPLY);
        StateListDrawable stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrw);
        stateDrawable.addState(new int[]{android.R.attr.state_enabled}, drw);
        stateDrawable.addState(StateSet.WILD_CARD, disabledDrw);

        return stateDrawable;
    }

    /**
     * Wraps view in a new RelativeLayout that centres it, then adds the wrapper to the grid with
     * weight 1 on both row and column. Cells therefore share the spare space evenly, and each item
     * sits in the middle of its cell. A null lp becomes WRAP_CONTENT; a given lp has the
     * CENTER_IN_PARENT rule added to it.
     */
    public static void addGridItemCentered(Context context, GridLayout gridLayout, View view, RelativeLayout.LayoutParams lp) {
        try {
            if (gridLayout == null) {
                Logger.error("bad grid");
                return;
            }
            if (view == null) {
                Logger.error("bad item");
                return;
            }

            if (lp == null) {
                lp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);

            RelativeLayout wrapLayout = new RelativeLayout(context);
            wrapLayout.addView(view, lp);

            GridLayout.LayoutParams glp = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, 1f),
                    GridLayout.spec(GridLayout.UNDEFINED, 1f));
            glp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            glp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            gridLayout.addView(wrapLayout, glp);

        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Compares the resource's type name, such as drawable for an R.drawable id. An id the
     * resources do not know throws, which is logged and gives false.
     */
    public static boolean isDrawableResource(Context context, int resId) {
        try {
            String type = context.getResources().getResourceTypeName(resId);
            if (!TextUtil.isNotEmpty(type)) return false;
            return type.equals("drawable");
        } catch (Throwable e) {
            Logger.error(e);
        }

        return false;
    }

    /**
     * Same check for the color type.
     */
    public static boolean isColorResource(Context context, int resId) {
        try {
            String type = context.getResources().getResourceTypeName(resId);
            if (!TextUtil.isNotEmpty(type)) return false;
            return type.equals("color");
        } catch (Throwable e) {
            Logger.error(e);
        }

        return false;
    }

    /**
     * Uses the drawable named by the theme attribute R.attr.dividerDrawable when it resolves to a
     * resource; otherwise DividerItemDecoration keeps its own default. orientation takes
     * DividerItemDecoration.VERTICAL or HORIZONTAL.
     */
    public static void addDivider(Context context, RecyclerView recyclerView, int orientation) {
        try {
            DividerItemDecoration divider = new DividerItemDecoration(recyclerView.getContext(),
                    orientation);

            int dividerResId = resolveThemeResourceId(context.getTheme(), R.attr.dividerDrawable, 0);
            if (dividerResId != 0) {
                divider.setDrawable(context.getResources().getDrawable(dividerResId));
            }
            recyclerView.addItemDecoration(divider);

        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Resolves attr in the given theme to a colour resource id and loads it. dflt is returned when
     * the attribute yields no resource id or loading fails.
     */
    public static int getThemeColor(Context context, Resources.Theme theme, int attr, int dflt) {
        try {
            int resId = resolveThemeResourceId(theme, attr, 0);
            if (resId == 0) {
                return dflt;
            }

            return context.getResources().getColor(resId);

        } catch (Throwable e) {
            Logger.error(e);
        }

        return dflt;
    }

    /**
     * With resolveRefs true, references are followed to the final value. resourceId is 0 when the
     * attribute holds an inline value rather than a resource, and callers treat 0 like a failed
     * lookup.
     */
    public static int resolveThemeResourceId(Resources.Theme theme, int attr, int dflt) {
        try {
            TypedValue outValue = new TypedValue();
            boolean resolveRefs = true;
            boolean resolved = theme.resolveAttribute(attr, outValue, resolveRefs);
            if (!resolved) {
                Logger.error("resolve failed");
                return dflt;
            }

            return outValue.resourceId;

        } catch (Throwable e) {
            Logger.error(e);
        }

        return dflt;
    }

    /**
     * Writes only the dimensions not equal to KEEP_SIZE; -200 cannot collide with MATCH_PARENT
     * (-1) or WRAP_CONTENT (-2). setLayoutParams then requests a new layout. The expand and
     * collapse animations call this once per frame.
     */
    public static void setViewSizeIfSet(final View view, int width, int height) {
        try {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp == null) {
                Logger.error("no layout params");
                return;
            }

            if (width != KEEP_SIZE) {
                lp.width = width;
            }
            if (height != KEEP_SIZE) {
                lp.height = height;
            }

            view.setLayoutParams(lp);

        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Wraps the bitmap with the context's resources, so the drawable takes the display density
     * into account when sizing itself.
     */
    public static Drawable bitmapToDrawable(Context context, Bitmap image) {
        if (image == null) return null;

        try {
            return new BitmapDrawable(context.getResources(), image);

        } catch (Throwable e) {
            Logger.error(e);
        }

        return null;
    }

    /**
     * Returns null for a null stream, for data BitmapFactory cannot decode, and for any Throwable
     * raised while decoding, including running out of memory.
     */
    public static Bitmap decodeStreamSafely(InputStream is) {
        try {
            if (is == null) {
                Logger.error("bad stream");
                return null;
            }

            return BitmapFactory.decodeStream(is);

        } catch (Throwable e) {
            Logger.error(e);
        }

        return null;
    }

    /**
     * The stream is closed in finally after decoding, whether or not decoding succeeded. An
     * unknown asset path throws inside the try and gives null.
     */
    public static Bitmap loadAssetBitmap(Context context, String assetPath) {
        InputStream is = null;
        try {
            is = context.getAssets().open(assetPath);
            return decodeStreamSafely(is);

        } catch (Throwable e) {
            Logger.error(e);

        } finally {
            AppUtils.closeQuietly(is);
        }

        return null;
    }

    /**
     * Returns null when the asset cannot be loaded, since bitmapToDrawable passes null through.
     */
    public static Drawable loadDrawableFromAssets(Context context, String assetPath) {
        return bitmapToDrawable(context, loadAssetBitmap(context, assetPath));
    }

    // draws the scrolled content of the view into a bitmap at half size
    public static Bitmap createHalfScaleBitmap(View view) {
        // The bitmap is half the view's size, so a 1080x1920 view gives 540x960. The matrix first
        // shifts by the scroll offset and postScale then halves everything, so the visible area
        // starting at the scroll position lands at the bitmap's origin. A view with a zero
        // dimension makes createBitmap throw, which yields null.
        try {
            float scrollX = view.getScrollX();
            float scrollY = view.getScrollY();
            Bitmap bitmap = Bitmap.createBitmap((int) (view.getWidth() * 0.5f), (int) (view.getHeight() * 0.5f),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Matrix matrix = new Matrix();
            matrix.reset();
            matrix.setTranslate(-scrollX, -scrollY);
            matrix.postScale(0.5f, 0.5f);
            canvas.setMatrix(matrix);
            view.draw(canvas);
            return bitmap;

        } catch (Throwable e) {
            Logger.error(e);
        }

        return null;
    }

    /**
     * Draws the view over white into a new bitmap of width by height. The scale is width divided
     * by the view's width, applied to both axes, so height does not affect it. For example, a
     * 1080-wide view with width 540 is drawn at 0.5, and a height smaller than the scaled view
     * crops the bottom. The offset taken from the canvas is the view's left and top, or its scroll
     * position with fromScroll. Exceptions reach the caller.
     */
    public static Bitmap createViewBitmap(View view, float width, float height, boolean fromScroll, Bitmap.Config config) {
        if (!view.isDrawingCacheEnabled()) {
            view.setDrawingCacheEnabled(true);
        }
        Bitmap bitmap = Bitmap.createBitmap((int) width, (int) height, config);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        int left = view.getLeft();
        int top = view.getTop();
        if (fromScroll) {
            left = view.getScrollX();
            top = view.getScrollY();
        }
        // save and restoreToCount undo the translate and scale, so the edge rectangles below are
        // drawn in plain bitmap pixels.
        int saveCount = canvas.save();
        canvas.translate(-left, -top);
        float scale = width / view.getWidth();
        canvas.scale(scale, scale, left, top);
        view.draw(canvas);
        canvas.restoreToCount(saveCount);

        // one-pixel frame along each edge
        Paint paint = new Paint();
        paint.setColor(Color.TRANSPARENT);
        canvas.drawRect(0.0f, 0.0f, 1.0f, height, paint);
        canvas.drawRect(width - 1.0f, 0.0f, width, height, paint);
        canvas.drawRect(0.0f, 0.0f, width, 1.0f, paint);
        canvas.drawRect(0.0f, height - 1.0f, width, height, paint);
        // Detaching the bitmap ends drawing through this canvas before the bitmap is returned.
        canvas.setBitmap(null);
        return bitmap;
    }

    /**
     * Scroll listener that sums the distance of each user drag and reports it once the list comes
     * to rest. The totals reset when dragging starts and grow only while the stored state is
     * DRAGGING, so fling movement after release is not counted. A scroll that never enters
     * DRAGGING reports the totals of the previous drag. Both callbacks are final, so subclasses
     * implement only onScrollSettled.
     */
    public static abstract class RecyclerScrollListener extends RecyclerView.OnScrollListener {

        public int scrollState = RecyclerView.SCROLL_STATE_IDLE;
        public int totalDx = 0;
        public int totalDy = 0;

        @Override
        public final void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            switch (newState) {
                case RecyclerView.SCROLL_STATE_IDLE:
                    Logger.debug("scroll ended");
                    onScrollSettled(recyclerView, totalDx, totalDy);
                    break;
                case RecyclerView.SCROLL_STATE_DRAGGING:
                    Logger.debug("scroll beginning");
                    totalDx = totalDy = 0;
                    break;
                case RecyclerView.SCROLL_STATE_SETTLING:
                    Logger.debug("scroll ending...");
                    break;
                default:
                    Logger.error("unknown state: " + newState);
                    break;
            }
            // The state is stored after the switch, so onScrolled sees DRAGGING during a drag and
            // stops adding once SETTLING or IDLE arrives.
            scrollState = newState;
        }

        @Override
        public final void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            if (scrollState == RecyclerView.SCROLL_STATE_DRAGGING) {
                totalDx += dx;
                totalDy += dy;
            }
            super.onScrolled(recyclerView, dx, dy);
        }

        public abstract void onScrollSettled(@NonNull RecyclerView recyclerView, int totalDx, int totalDy);
    }

    /**
     * Unchecked, so checkInitialized can throw it without callers declaring it.
     */
    public static class UiNotInitException extends RuntimeException {
        public UiNotInitException(String message) {
            super(message);
        }
    }
}

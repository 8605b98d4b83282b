/*
 * Shows a notice badge image whose content NoticeManager binds to the view by a path. All four
 * constructors funnel into applyAttributes, which sets the image, reads the path from XML and
 * hooks window attach and detach. On attach the view binds to the path, or hides itself if there
 * is none. On detach it unbinds. setNoticePath only triggers loading while the view is attached,
 * so a path set before attachment waits for the attach listener.
 */
package com.news.quwen;

import androidx.annotation.Nullable;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import app.AppResources;
import app.notice.NoticeManager;
import app.util.Logger;
import app.util.TextUtil;
import app.util.UiUtils;

@SuppressLint("AppCompatCustomView")
public class NoticeTag extends ImageView {

    /**
     * Null or empty means the view is set to GONE the next time it loads instead of binding.
     */
    public String noticePath;

    public NoticeTag(Context context) {
        super(context);
        applyAttributes(null);
    }

    public NoticeTag(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    public NoticeTag(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public NoticeTag(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyAttributes(attrs);
    }

    /**
     * Unbinds first so that changing the path while attached never leaves the view bound to both
     * the old and the new path.
     */
    private void loadNotice() {
        releaseLoader();
        if (TextUtil.isNotEmpty(noticePath)) {
            NoticeManager.getInstance().bindView(this, noticePath);
        } else {
            setVisibility(GONE);
        }
    }

    private void applyAttributes(AttributeSet attrs) {

        // Reads only android:src; if it is absent, getResourceId returns 0 and the built-in notice
        // drawable is used instead.
        TypedArray me = getContext()
                .obtainStyledAttributes(attrs, new int[]{android.R.attr.src});

        if (me != null) {

            int src = me.getResourceId(0, 0);
            setImageResource(src != 0 ? src : R.drawable.ic_notice);
            me.recycle();
        }

        // The path attribute is read only when inflated from XML; the one-argument constructor
        // passes null and skips this block.
        if (attrs != null) {

            TypedArray ta = getContext()
                    .obtainStyledAttributes(attrs, AppResources.StyleableAttrs.NoticeTag);

            if (ta != null) {

                String path = ta.getString(0);

                if (TextUtil.isNotEmpty(path)) {

                    Logger.debug("=====notice helper=======: " + path);
                    // During construction the view is not yet attached, so this only stores the
                    // path and binding waits for onViewAttachedToWindow.
                    setNoticePath(path);
                }

                ta.recycle();
            }
        }

        // Transparent is the fallback when the theme has no accent colour, so in that case the
        // drawable keeps its own colours.
        int color = UiUtils.getThemeColor(getContext(),
                getContext().getTheme(), R.attr.colorAccent, Color.TRANSPARENT);

        if (color != Color.TRANSPARENT) {
            UiUtils.setImageTint(this, color);
        }

        setScaleType(ScaleType.FIT_XY);

        // Binding follows the window lifecycle, so a view that is detached, for example while
        // recycled, holds no NoticeManager binding.
        addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                loadOnAttach(NoticeTag.this);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                releaseOnDetach(NoticeTag.this);
            }
        });
    }

    private void releaseLoader() {
        NoticeManager.getInstance().unbindView(this);
    }

    public void setNoticePath(String path) {
        noticePath = path;
        // When detached, the new path is only stored and is loaded by the attach listener later.
        if (isAttachedToWindow()){
            loadNotice();
        }
    }

    public static void loadOnAttach(NoticeTag view) {
        view.loadNotice();
    }

    public static void releaseOnDetach(NoticeTag view) {
        view.releaseLoader();
    }
}

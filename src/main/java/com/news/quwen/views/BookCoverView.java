package com.news.quwen.views;

import androidx.annotation.RequiresApi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.AppResources;
import app.util.ImageLoader;
import app.util.Logger;
import app.util.StringUtils;
import app.util.UiUtils;

import com.news.quwen.R;

import java.security.SecureRandom;

/**
 * A view that is used to show the book's cover
 */
public class BookCoverView extends RelativeLayout {
    // Attributes
    public View coverFrame;
    public ImageView coverImage;
    public LinearLayout contentLayout;
    public TextView titleView;
    public TextView defaultTitleView;

    /**
     * Constructor
     * @param context Context
     */
    public BookCoverView(Context context) {
        super(context);
        init(null);
    }

    /**
     * Constructor
     * @param context Context
     * @param attrs AttributeSet
     */
    public BookCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    /**
     * Constructor
     * @param context Context
     * @param attrs AttributeSet
     * @param defStyle int
     */
    public BookCoverView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * Constructor
     * @param context Context
     * @param attrs AttributeSet
     * @param defStyleAttr int
     * @param defStyleRes int
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public BookCoverView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * Initiate the component
     * @param attrs AttributeSet
     */
    private void init(AttributeSet attrs) {
        // Any failure is logged and swallowed, which can leave the view fields null. setTitle,
        // setTitleVisible and isTitleVisible are not guarded and would then throw.
        try {
            Context ctx = this.getContext();
            // Used when there are no attrs or the width attribute is missing.
            int width = UiUtils.getScreenWidth(ctx) / 4;
            boolean showTitle = true;

            // attributes: index 0 is the width, index 1 the title visibility
            if (attrs != null) {
                TypedArray styled = ctx.obtainStyledAttributes(attrs, AppResources.StyleableAttrs.BookCoverView);
                if (styled != null) {
                    // getDimension returns pixels as a float; the fraction is truncated.
                    width = (int) styled.getDimension(0, width);
                    showTitle = styled.getBoolean(1, true);
                    styled.recycle();
                }
            }

            // create the view
            LayoutInflater inflater = LayoutInflater.from(ctx);
            // Inflated with no parent, so the root's XML layout params are dropped and replaced by
            // the WRAP_CONTENT params below.
            this.contentLayout = (LinearLayout) inflater.inflate(R.layout.book_cover, null);
            this.addView(this.contentLayout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // elements
            this.coverFrame = this.findViewById(R.id.cover_frame);
            this.coverImage = this.findViewById(R.id.cover_cover);
            this.titleView = this.findViewById(R.id.cover_title);
            this.defaultTitleView = this.findViewById(R.id.def_cover_title);

            // initiate
            this.setWidth(width);
            this.setTitleVisible(showTitle);
        }
        catch (Throwable err) {
            Logger.error(err);
        }
    }

    /**
     * Is the title visible
     * @return boolean
     */
    public boolean isTitleVisible() {
        return this.titleView.getVisibility() == View.VISIBLE;
    }

    /**
     * Show a random gradient background
     */
    public void applyRandomBackground() {
        try {
            // we need to hide the image icon and show the default title view
            this.findViewById(R.id.cover_img_icon).setVisibility(View.GONE);
            this.defaultTitleView.setVisibility(View.VISIBLE);

            // apply a random background
            int[][] shades = new int[][]{
                    new int[]{Color.RED, Color.MAGENTA},
                    {Color.BLUE, Color.CYAN},
                    {Color.RED, Color.BLUE},
                    {Color.MAGENTA, Color.CYAN},
                    {Color.CYAN, Color.MAGENTA}
            };
            SecureRandom randon = new SecureRandom();
            // Picks one of the five colour pairs with equal chance. Each call can pick a different
            // pair.
            GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, shades[randon.nextInt(shades.length)]);
            this.findViewById(R.id.cover_frame).setBackground(grad);
        }
        catch (Throwable err) {
            Logger.error(err);
        }
    }

    /**
     * Set the cover image as drawable
     * @param drawable Drawable
     */
    public void setCover(Drawable drawable) {
        try {
            this.coverImage.setImageDrawable(drawable);
        }
        catch (Throwable err) {
            Logger.error(err);
        }
    }

    /**
     * Set the cover image asynchronously
     * @param url String
     */
    public void setCover(String url) {
        try {
            if (StringUtils.hasText(url)) {
                // request
                ImageLoader.getInstance().loadAsync(url, new ImageLoader.BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        if (bitmap != null) {
                            try {
                                BitmapDrawable drawable = new BitmapDrawable(BookCoverView.this.getContext().getResources(), bitmap);
                                BookCoverView.this.setCover(drawable);
                            }
                            catch (Throwable err) {
                                Logger.error(err);
                            }
                        }
                    }
                });
            }
        }
        catch (Throwable err) {
            Logger.error(err);
        }
    }

    /**
     * Set the book's title
     * @param title String
     */
    public void setTitle(String title) {
        this.titleView.setText(title);
        // Both views get the text, so the title is ready for whichever one is visible.
        this.defaultTitleView.setText(title);
    }

    /**
     * Whether the title should be visible or not
     * @param visible boolean
     */
    public void setTitleVisible(boolean visible) {
        // Only affects titleView; defaultTitleView is controlled by applyRandomBackground.
        this.titleView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Set the width of the view
     * @param width int
     */
    public void setWidth(int width) {
        // Keeps a 228:320 cover ratio with integer truncation. A width of 228 gives 320, and a
        // width of 100 gives 140.
        final int height = width * 320 / 228;
        // -200 leaves that dimension unchanged
        UiUtils.setViewSizeIfSet(this.contentLayout, width, -200);
        UiUtils.setViewSizeIfSet(this.coverFrame, -200, height);
    }
}

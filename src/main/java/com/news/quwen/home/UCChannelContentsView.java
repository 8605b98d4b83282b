/*
 * Shows a channel's news feed in a pull-to-refresh list that mixes article cards with ad rows,
 * which show a GIF, a still image or a muted looping MP4. loadFeed asks ChannelRegistry for the
 * channel detail, and handleFeedResult copies the articles into items and requests an ad. Only the
 * ad callbacks, handleResponse or handleFailure, post the batch into displayItems on the main
 * thread: they append when the refreshing flag is set and replace the list otherwise.
 * ChannelAdapter reads displayItems by position, using an article holder for ArticleItem entries
 * and a flow-feed holder for anything else. Playback state (mediaPlayer, surfaceHolder,
 * seekPosition, surfaceReady) is shared by startPlayback, the surface callback and prepareVideo,
 * and preparation waits until the surface exists.
 */
package com.news.quwen.home;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.DividerItemDecoration;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.AppException;
import app.DebouncedViewClickListener;
import app.ads.config.AdCallback;
import app.ads.config.AdLoader;
import app.channel.Channel;
import app.channel.ChannelRegistry;
import app.channel.CityChannel;
import app.channel.CityList;
import app.channel.CitySetupDialog;
import app.channel.KeyValue;
import app.ui.callback.ActionCallback;
import app.util.AppUtils;
import app.util.ImageLoader;
import app.util.JsonParser;
import app.util.Logger;
import app.util.StringUtils;
import app.util.UiUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.news.quwen.R;
import com.news.quwen.ad.bdd.AdBean;
import com.news.quwen.views.pullable.AbRefreshHeadView;
import com.news.quwen.views.pullable.AbRefreshMoreView;
import com.news.quwen.views.pullable.PullRecyclerView;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Response;

/*
实现首页新闻流视图
 */
public class UCChannelContentsView extends FrameLayout implements AdCallback {
    /**
     * View type codes. getItemViewType and onCreateViewHolder use the literal values 1 and 2,
     * which match the article and flow-feed constants, and any other value yields a blank holder.
     */
    public static final int VIEW_TYPE_BLANK = 0;
    public static final int VIEW_TYPE_ARTICLE = 1;
    public static final int VIEW_TYPE_FLOW_FEED = 2;

    /**
     * Media URL and click-through link from the most recent ad response. Every flow-feed row binds
     * the same videoUrl, and its suffix decides between GIF, MP4 and still image.
     */
    public String videoUrl;
    public String backUrl;

    /**
     * Assigned by each FlowFeedViewHolder constructor, so these point at the views of the most
     * recently created flow-feed holder, and playback and cover loading use those views.
     */
    public ImageView coverView;
    public SurfaceView videoView;
    /**
     * At most one player is held. startPlayback releases the previous one before creating another,
     * and releasePlayer sets this back to null, which turns prepareSurface and prepareVideo into
     * no-ops.
     */
    public MediaPlayer mediaPlayer;
    public SurfaceHolder surfaceHolder;

    /**
     * Adapter position of the row whose bind last started MP4 playback; the video tap handler
     * looks up the ad entry at this position.
     */
    public int currentIndex;
    public Context context;
    public ChannelListener listener;
    public PullRecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    public ChannelAdapter adapter;
    /**
     * Articles from the latest feed response. Ad entries are inserted into this same list before
     * it is copied into displayItems, and the adapter never reads it directly.
     */
    public List<Object> items;
    public Channel channel;
    public String cityName;
    public View cityBar;

    /**
     * Set by handleFeedResult from its pullRefresh argument and read by both ad callbacks: true
     * appends the new batch to displayItems, false replaces the list.
     */
    public boolean refreshing;
    /**
     * Grows by three identical entries per ad response; handleResponse takes the last three by
     * index.
     */
    public List<KeyValue> adItems = new ArrayList<>();
    public HashMap<KeyValue, Integer> adPositions = new HashMap<>();
    /**
     * Raised inside handleResponse's loop and cleared once the merge runs.
     */
    public boolean adPending;

    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public KeyValue adEntry;
    /**
     * Playback offset in milliseconds. It is saved when the surface is destroyed and used by the
     * prepared listener to resume; it starts at zero and is not cleared on completion.
     */
    public int seekPosition = 0;
    /**
     * True between surfaceCreated and surfaceDestroyed; resumeVideo uses it to choose between
     * preparing now and waiting for a new surface.
     */
    public boolean surfaceReady = false;

    /**
     * Set once an ad response has been merged into the list. refresh() then skips further
     * refreshes while the list is non-empty, and setChannel resets it for a new channel.
     */
    public boolean refreshed = false;

    /**
     * Ties the player to the surface lifecycle. A player can only be given a display once the
     * surface exists, so preparation starts from surfaceCreated rather than from startPlayback.
     */
    public SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.e("surface", "changed");
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (holder == null)
                return;
            surfaceHolder = holder;
            surfaceReady = true;
            // prepareVideo returns at once when no player exists, so a surface created before
            // startPlayback only marks itself ready.
            prepareVideo();
            Log.e("surface", "created");
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.e("surface", "Destroyed");
            // Clearing the holder and saving the position lets the next surfaceCreated resume from
            // the same offset, for example after the row scrolls away and back.
            surfaceReady = false;
            surfaceHolder = null;
            if (mediaPlayer != null)
                seekPosition = mediaPlayer.getCurrentPosition();
        }
    };

    /**
     * Each constructor delegates to initViews, so a view inflated from XML and one created in code
     * get the same tree and adapter.
     */
    public UCChannelContentsView(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public UCChannelContentsView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public UCChannelContentsView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    @RequiresApi(api = 21)
    public UCChannelContentsView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    /**
     * Switches the feed to another channel. The reference is replaced in every non-null case, but
     * the list is cleared, refreshed reset and the city bar updated only when the id differs from
     * the previous channel's, so the next refresh() loads the new channel. A null channel is
     * logged and ignored.
     */
    public void setChannel(Channel newChannel) {
        if (newChannel == null) {
            Logger.error("bad channel");
            return;
        }

        Channel oldChannel = channel;
        channel = newChannel;

        // With no previous channel this test fails, so the first channel set clears the empty list
        // and resets state.
        if (oldChannel != null && oldChannel.getId() == newChannel.getId()) {
            Logger.info("no change");
            return;
        }

        Logger.info(String.format("id changed!! %s --> %s", oldChannel, newChannel));

        displayItems.clear();
        adapter.notifyDataSetChanged();

        refreshed = false;
        updateCityBar();
    }

    public void setClient(ChannelListener client) {
        listener = client;
    }

    //内容适配器
    public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.BaseViewHolder> {
        /**
         * Base holder that counts binds. bind increments bindToken before delegating, so
         * asynchronous image callbacks can tell whether the holder still shows the row they were
         * started for. position keeps the last bound adapter position for click handlers and is -1
         * before the first bind.
         */
        public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
            public int bindToken;
            public int position;

            public abstract void bindPosition(int position);
            public BaseViewHolder(@NonNull View view) {
                super(view);
                bindToken = 0;
                position = -1;
            }

            public <T extends View> T findView(int id) {
                return itemView.findViewById(id);
            }

            /**
             * The token and position are updated before bindPosition so that image loads started
             * during binding capture the new token.
             */
            public void bind(int position) {
                ++bindToken;
                this.position = position;
                bindPosition(position);
            }
        }

        /**
         * Card for a CityChannel.ArticleItem: a header with mark, time and source, a body inflated
         * per style into bodyFrame, and a download button in the bottom pad for the large-image
         * styles.
         */
        public class ArticleViewHolder extends BaseViewHolder {
            public ViewGroup markLayout;
            public ImageView markIcon;
            public TextView markLabel;

            public TextView timeView;
            public TextView sourceView;

            public FrameLayout bodyFrame;
            public View bottomPad;

            public ColorStateList textColorList;
            public int textColor;

            public ArticleViewHolder(@NonNull View itemView) {
                super(itemView);
                bindViews();
            }

            /**
             * Width available to a card body: the list width less 10dp, e.g. 1080px minus 30px at
             * density 3 gives 1050px. It is zero until the list has been laid out.
             */
            private int getContentWidth() {
                return recyclerView.getWidth() - UiUtils.dpToPx(10.0F);
            }

            private void bindViews() {
                markLayout = itemView.findViewById(com.news.quwen.R.id.uc_lb_mark);
                markIcon = itemView.findViewById(com.news.quwen.R.id.uc_lb_mark_icon);
                markLabel = itemView.findViewById(com.news.quwen.R.id.uc_lb_mark_label);

                timeView = itemView.findViewById(com.news.quwen.R.id.uc_lb_time);
                sourceView = itemView.findViewById(com.news.quwen.R.id.uc_lb_src);

                bottomPad = itemView.findViewById(com.news.quwen.R.id.uc_article_bottom_pad);

                // The label's original colors are saved once at creation, so a recycled holder can
                // restore them when the next mark has no color. textColor is the fallback only
                // when no ColorStateList is available.
                textColorList = markLabel.getTextColors();
                if (null == textColorList) {
                    textColor = markLabel.getCurrentTextColor();
                }

                bodyFrame = itemView.findViewById(com.news.quwen.R.id.uc_article_body_frame);

                // Taps on the whole card go through the debounced listener to clickArticle, which
                // reads the item at the holder's position at the moment of the tap.
                itemView.setOnClickListener(new DebouncedViewClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        clickArticle();
                    }
                });
            }

            /**
             * Used by the download button. An item whose isStyleEight is true reports an ad click
             * to ChannelRegistry; any other item is reported to the listener as shown. Neither
             * path calls onArticleAction.
             */
            private void openArticle() {
                try {
                    Logger.info("in: " + position);

                    CityChannel.ArticleItem articleItem = findTypedItem(position, CityChannel.ArticleItem.class);
                    if (null == articleItem) {
                        Logger.error("no item");
                        return;
                    }

                    if (null != articleItem && articleItem.isStyleEight()) {
                        ChannelRegistry.getInstance().reportAdClick(articleItem);
                    }else{
                        notifyArticleShown(articleItem);
                    }
                } catch (Throwable error) {
                    Logger.error(error);
                }
            }

            /**
             * Handles a card tap. An item whose isStyleEight is true reports a click first, and
             * then every item found is passed to the listener's onArticleAction on the main
             * thread. A position with no ArticleItem is logged and ignored.
             */
            private void clickArticle() {
                try {
                    CityChannel.ArticleItem articleItem = findTypedItem(position, CityChannel.ArticleItem.class);
                    if (null == articleItem) {
                        Logger.error("no item");
                        return;
                    }


                    if (articleItem != null && articleItem.isStyleEight()) {
                        //上报点击
                        ChannelRegistry.getInstance().reportAdClick(articleItem);
                    }
                    notifyArticleAction(articleItem);
                } catch (Throwable error) {
                    Logger.error(error);
                }
            }

            /**
             * Accepts null because some body layouts omit the button. Binding replaces any
             * listener left from a previous row.
             */
            private void bindButtonClick(View button) {
                if (null != button) {
                    button.setOnClickListener(new DebouncedViewClickListener() {
                        @Override
                        public void onDebouncedClick(View v) {
                            openArticle();
                        }
                    });
                }
            }

            /**
             * Shows defaultImage at once so the previous row's picture is cleared, then loads url
             * asynchronously. The bitmap becomes the image of an ImageView or the background of
             * any other view.
             */
            private void loadImage(String url, View targetView, Drawable defaultImage) {
                if (null != defaultImage) {
                    if (targetView instanceof ImageView) {
                        ((ImageView) targetView).setImageDrawable(defaultImage);
                    } else {
                        targetView.setBackground(defaultImage);
                    }
                }

                // The callback is created with the token current at request time. Example: a
                // holder bound to row 3 has token 4 and requests an image, then is rebound to row
                // 9, raising the token to 5. Row 3's bitmap arrives tagged 4 and is dropped.
                ImageLoader.getInstance().loadAsync(url, new ImageLoader.IndexedBitmapCallback(bindToken) {
                    @Override
                    public void onIndexedBitmap(Bitmap bitmap, int tokenValue) {
                        try {
                            if (null == bitmap || tokenValue != bindToken) {
                                return;
                            }

                            BitmapDrawable newDrawable = new BitmapDrawable(getContext().getResources(), bitmap);

                            if (targetView instanceof ImageView) {
                                ((ImageView) targetView).setImageDrawable(newDrawable);
                            } else {
                                targetView.setBackground(newDrawable);
                            }
                        } catch (Throwable error) {
                            Logger.error(error);
                        }
                    }
                });
            }

            /**
             * Style 1 layout: one image, a quarter of the content width wide and 4/3 of that tall,
             * beside the title, subhead and optional download button. With 1050px content,
             * targetWidth is 262 and targetHeight is 349, and the body frame gets targetWidth as
             * its height. Returns false when there is no thumbnail or binding throws.
             */
            private boolean bindSmallImageBody(CityChannel.ArticleItem articleItem) {
                try {
                    int targetWidth = getContentWidth() / 4;
                    int targetHeight = targetWidth * 4 / 3;

                    // Inflated without a parent; the layout params passed to addView below decide
                    // its size.
                    View bodyView = LayoutInflater.from(getContext()).inflate(com.news.quwen.R.layout.uc_article_body_1, null);

                    List<CityChannel.Thumbnail> thumbnails = articleItem.getThumbnails();
                    if (thumbnails.isEmpty()) {
                        Logger.error("no thumbnail");
                        return false;
                    }

                    CityChannel.Thumbnail thumbnail = thumbnails.get(0);

                    Logger.info("thumbnail size: " + thumbnail.getSize());

                    // Only the first thumbnail is used. The URL and the view size are both
                    // requested with height as the first argument and width as the second.
                    String url = thumbnail.buildUrl(targetHeight, targetWidth);
                    ImageView imageView = bodyView.findViewById(com.news.quwen.R.id.uc_article_image);
                    UiUtils.setViewSize(imageView, targetHeight, targetWidth);
                    loadImage(url, imageView, new ColorDrawable(Color.TRANSPARENT));

                    TextView titleView = bodyView.findViewById(com.news.quwen.R.id.uc_article_title);
                    titleView.setText(articleItem.getTitle());

                    TextView subtitleView = bodyView.findViewById(com.news.quwen.R.id.uc_article_subtitle);
                    subtitleView.setText(articleItem.getSubhead());

                    TextView button = bodyView.findViewById(com.news.quwen.R.id.uc_article_button);

                    String downloadDesc = articleItem.getAppDownloadDesc();
                    if (StringUtils.isNotEmpty(downloadDesc)) {
                        button.setVisibility(View.VISIBLE);
                        button.setText(downloadDesc);
                        bindButtonClick(button);
                    } else {
                        button.setVisibility(View.GONE);
                    }

                    bodyFrame.addView(bodyView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, targetWidth));

                    return true;
                } catch (Throwable error) {
                    Logger.error(error);
                    return false;
                }
            }

            /**
             * Layout for styles 20, 27 and 88: the first thumbnail spans the content width and is
             * set as the body's background, and the body height matches the computed image height.
             */
            private boolean bindLargeImageBody(CityChannel.ArticleItem articleItem) {
                try {
                    View bodyView = LayoutInflater.from(getContext()).inflate(com.news.quwen.R.layout.uc_article_body_20, null);

                    List<CityChannel.Thumbnail> thumbnails = articleItem.getThumbnails();
                    if (thumbnails.isEmpty()) {
                        Logger.error("no thumbnail");
                        return false;
                    }

                    CityChannel.Thumbnail thumbnail = thumbnails.get(0);

                    int targetWidth = getContentWidth();

                    // A valid thumbnail keeps its aspect ratio: a 600x400 image at 1050px wide
                    // gives 400*1050/600 = 700px. Otherwise a 2:3 height is used, also 700px for
                    // 1050px. Multiplying before dividing keeps integer precision.
                    int targetHeight;
                    if (thumbnail.isValid()) {
                        targetHeight = thumbnail.getHeight() * targetWidth / thumbnail.getWidth();
                    } else {
                        targetHeight = targetWidth * 2 / 3;
                    }

                    String url = thumbnail.buildUrl(targetWidth, targetHeight);
                    loadImage(url, bodyView, new ColorDrawable(Color.TRANSPARENT));

                    TextView titleView = bodyView.findViewById(com.news.quwen.R.id.uc_article_title);
                    titleView.setText(articleItem.getTitle());

                    bodyFrame.addView(bodyView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, targetHeight));

                    return true;
                } catch (Throwable error) {
                    Logger.error(error);
                    return false;
                }
            }

            /**
             * Layout for every other style: title, subhead, optional button, and a row of
             * thumbnails scaled so that together they fill the content width.
             */
            private boolean bindMultiImageBody(CityChannel.ArticleItem articleItem) {
                try {
                    View updateView = LayoutInflater.from(getContext()).inflate(com.news.quwen.R.layout.uc_article_body_3, null);

                    TextView titleView = updateView.findViewById(com.news.quwen.R.id.uc_article_title);
                    titleView.setText(articleItem.getTitle());

                    TextView subtitle = updateView.findViewById(com.news.quwen.R.id.uc_article_subtitle);
                    String titleValue = articleItem.getSubhead();
                    subtitle.setText(titleValue);

                    TextView button = updateView.findViewById(com.news.quwen.R.id.uc_article_button);
                    String buttonDesc = articleItem.getAppDownloadDesc();
                    if (StringUtils.isNotEmpty(buttonDesc)) {
                        button.setVisibility(View.VISIBLE);
                        button.setText(buttonDesc);
                        bindButtonClick(button);
                    } else {
                        button.setVisibility(View.GONE);
                    }

                    // The spacer under the subtitle stays only when there is a subhead or a button
                    // to separate from the images.
                    View subtitlePad = updateView.findViewById(com.news.quwen.R.id.uc_article_subtitle_pad);
                    if (StringUtils.isNotEmpty(titleValue) || StringUtils.isNotEmpty(buttonDesc)) {
                        subtitlePad.setVisibility(View.VISIBLE);
                    } else {
                        subtitlePad.setVisibility(View.GONE);
                    }

                    List<CityChannel.Thumbnail> thumbnails = articleItem.getThumbnails();
                    // With no thumbnails the text-only body is still added and the bind succeeds.
                    if (!thumbnails.isEmpty()) {
                        int totalWidth = 0;
                        int fixedWidth = 0;
                        int fixedHeight = 0;

                        // This first pass finds one shared height. It takes the first thumbnail's
                        // height and sums each image's width scaled to that height. Any invalid
                        // thumbnail stops the pass and switches to equal widths.
                        for (CityChannel.Thumbnail thumbnail : thumbnails) {
                            if (!thumbnail.isValid()) {
                                // An equal share of the content width, minus 2px for the 1px
                                // margin on each side.
                                fixedWidth = getContentWidth() / thumbnails.size() - 2;
                                break;
                            }

                            if (fixedHeight <= 0) {
                                fixedHeight = thumbnail.getHeight();
                            }

                            totalWidth += fixedHeight * thumbnail.getWidth() / thumbnail.getHeight();
                        }

                        if (fixedWidth > 0) {
                            // In the equal-width case every image is 2/3 of the content width
                            // tall, e.g. 700px for 1050px.
                            fixedHeight = getContentWidth() * 2 / 3;
                        } else {
                            // Scales the shared height so the summed widths match the content
                            // width. Example: 400x300 and 300x300 thumbnails give totalWidth 400 +
                            // 300 = 700, and with 1050px content the height becomes 1050*300/700 =
                            // 450.
                            fixedHeight = getContentWidth() * fixedHeight / totalWidth;
                        }

                        int maxHeight = getContentWidth() * 2 / 3;
                        ViewGroup imagePad = updateView.findViewById(com.news.quwen.R.id.uc_article_image_pad);

                        for (CityChannel.Thumbnail thumbnail : thumbnails) {
                            // Continuing the example, the widths are 450*400/300 - 2 = 598 and
                            // 450*300/300 - 2 = 448. Adding a 1px margin on each side of each
                            // image gives 1050.
                            int width = fixedWidth > 0 ? fixedWidth :
                                    (fixedHeight * thumbnail.getWidth() / thumbnail.getHeight()) - 2;

                            int height;
                            // Height is capped at 2/3 of the content width, and FIT_XY stretches
                            // each bitmap to fill its box.
                            if (fixedHeight < maxHeight) {
                                height = fixedHeight;
                            } else {
                                height = maxHeight;
                            }

                            ImageView imageView = new ImageView(getContext());
                            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                            LinearLayout.LayoutParams imageLayout = new LinearLayout.LayoutParams(width, height);
                            imageLayout.leftMargin = 1;
                            imageLayout.rightMargin = 1;

                            imagePad.addView(imageView, imageLayout);

                            String url = thumbnail.buildUrl(width, height);
                            loadImage(url, imageView, new ColorDrawable(Color.TRANSPARENT));
                        }
                    }

                    bodyFrame.addView(updateView);

                    return true;
                } catch (Throwable error) {
                    Logger.error(error);
                    return false;
                }
            }

            /**
             * Clears the previous row's views before inflating a new body, so a failed bind leaves
             * the frame empty. Style 1 picks the small-image body, 20, 27 and 88 pick the
             * large-image body, and every other style gets the multi-image body.
             */
            private boolean bindBody(CityChannel.ArticleItem articleItem) {
                try {
                    bodyFrame.removeAllViews();

                    if (null == articleItem) {
                        Logger.error("bad item");
                        return false;
                    }

                    switch (articleItem.getStyleType()) {
                        case 1 :
                        {
                            return bindSmallImageBody(articleItem);
                        }
                        case 88:
                        case 20:
                        case 27:{
                            return bindLargeImageBody(articleItem);
                        }
                        default: {
                            return bindMultiImageBody(articleItem);
                        }
                    }
                } catch (Throwable error) {
                    Logger.error(error);
                    return false;
                }
            }

            /**
             * Fills the header and the bottom pad. Errors are logged and do not hide the card,
             * because the body has already been bound when this runs.
             */
            private void bindHeader(CityChannel.ArticleItem articleItem) {
                try {
                    if (null == articleItem) {
                        Logger.error("bad item");
                        return;
                    }

                    CityChannel.BottomLeftMark mark = articleItem.getBottomLeftMark();
                    if (!mark.hasMark()) {
                        markLayout.setVisibility(View.GONE);
                    } else {
                        markLayout.setVisibility(View.VISIBLE);

                        String iconUrl = mark.getIconUrl();
                        if (!StringUtils.isNotEmpty(iconUrl)) {
                            markIcon.setVisibility(View.GONE);
                        } else {
                            markIcon.setVisibility(View.VISIBLE);
                            loadImage(iconUrl, markIcon, new ColorDrawable(Color.TRANSPARENT));
                        }

                        markLabel.setText(mark.getMark());

                        int color = mark.getColor();
                        if (color != 0) {
                            // Sets the alpha byte for full opacity, so a color sent as 0x3366FF is
                            // shown as 0xFF3366FF. A color of 0 means none, and the saved label
                            // colors are restored.
                            markLabel.setTextColor(color | 0xFF000000);
                        } else if (null != textColorList){
                            markLabel.setTextColor(textColorList);
                        } else {
                            markLabel.setTextColor(textColor);
                        }
                    }

                    String showTime = StringUtils.formatTime(articleItem.getPublishTime());
                    // An empty formatted time hides the view, so no blank gap is left.
                    if (StringUtils.isNotEmpty(showTime)) {
                        timeView.setVisibility(VISIBLE);
                        timeView.setText(showTime);
                    } else {
                        timeView.setVisibility(GONE);
                    }

                    sourceView.setText(articleItem.getSourceName());

                    TextView button = bottomPad.findViewById(com.news.quwen.R.id.uc_article_button);

                    int bodyStyle = articleItem.getStyleType();
                    // Only the large-image bodies lack their own button, so the pad's button
                    // serves them and is hidden for the other styles, whose bodies already show
                    // one.
                    if (bodyStyle == 20 || bodyStyle == 27 || bodyStyle == 88) {
                        String pendingValue = articleItem.getAppDownloadDesc();
                        if (StringUtils.isNotEmpty(pendingValue)) {
                            button.setVisibility(View.VISIBLE);
                            button.setText(pendingValue);
                            bindButtonClick(button);
                        } else {
                            button.setVisibility(View.GONE);
                        }
                    } else {
                        button.setVisibility(View.GONE);
                    }
                } catch (Throwable error) {
                    Logger.error(error);
                }
            }

            @Override
            public void bindPosition(int itemPosition) {
                try {
                    Logger.info(String.format("in[%s]: %s", itemPosition, recyclerView.getWidth()));

                    CityChannel.ArticleItem articleItem = findTypedItem(itemPosition, CityChannel.ArticleItem.class);
                    if (null == articleItem) {
                        Logger.error("no item at " + itemPosition);
                        itemView.setVisibility(View.GONE);
                        return;
                    }

                    if (!bindBody(articleItem)) {
                        Logger.error("show updateView body failed");
                        itemView.setVisibility(View.GONE);
                        return;
                    }

                    bindHeader(articleItem);

                    if (null != articleItem && articleItem.isStyleEight()) {
                        ChannelRegistry.getInstance().reportAdShow(articleItem);
                    }
                } catch (Throwable error) {
                    Logger.error(error);
                }
            }
        }

        /**
         * Holder for unknown view types; binding does nothing.
         */
        public class BlankViewHolder extends BaseViewHolder {
            public BlankViewHolder(@NonNull View view) {
                super(view);
            }
            @Override
            public void bindPosition(int itemPosition) {
            }
        }

        /**
         * Row for an ad entry. It shows videoUrl as a GIF, an MP4 played through the shared
         * player, or a still image, and opens the ad link when the cover is tapped.
         */
        public class FlowFeedViewHolder extends BaseViewHolder {
            public FlowFeedViewHolder(@NonNull View view) {
                super(view);
                // Writes into the outer view's fields, which the playback code reads later.
                coverView = findView(R.id.flow_feed_frame);
                videoView = findView(R.id.surfaceView);
            }

            @Override
            public void bindPosition(int position) {
                try {
                    // The choice looks only at the URL suffix, so a URL with a query string after
                    // the extension takes the still-image branch.
                    if (videoUrl.endsWith(".gif")) {
                        coverView.setVisibility(VISIBLE);
                        videoView.setVisibility(GONE);
                        // Disk caching is off, so each bind loads the image again; bg1 is shown
                        // while loading and on error.
                        Glide.with(getContext()).load(videoUrl).asGif().placeholder(R.drawable.bg1).error(R.drawable.bg1).diskCacheStrategy(DiskCacheStrategy.NONE).into(coverView);
                    } else if (videoUrl.endsWith(".mp4")) {
                        // Records the row so the video tap handler can find its ad entry, then
                        // hands off to startPlayback, which does its work in a posted runnable.
                        currentIndex = position;
                        startPlayback();
                    } else {
                        coverView.setVisibility(VISIBLE);
                        videoView.setVisibility(GONE);
                        Glide.with(getContext()).load(videoUrl).placeholder(R.drawable.bg1).error(R.drawable.bg1).diskCacheStrategy(DiskCacheStrategy.NONE).into(coverView);
                    }
                    coverView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The ad entry is the item stored at this row's position.
                            KeyValue adItem = findTypedItem(position, KeyValue.class);
                            String backUrl = adItem != null ? adItem.getValue() : null;
                            Log.d("LENGTH_LONG",position+":"+backUrl);
                            if (!TextUtils.isEmpty(backUrl)) {
                                AppUtils.openUrl(context, backUrl);
                            }
                        }
                    });
                } catch (Throwable error) {
                    Logger.error(error);
                }
            }
        }

        /**
         * Anything that is not an ArticleItem, including the null returned for an out-of-range
         * position, maps to the flow-feed type 2.
         */
        @Override
        public int getItemViewType(int position) {
            Object object = getItemAt(position);
            if (object instanceof CityChannel.ArticleItem) {
                return 1;
            }

            return 2;
        }

        @Override
        public int getItemCount() {
            // Counts displayItems, not items, so a batch appears only after an ad callback has
            // copied it in.
            return displayItems.size();
        }

        @NonNull
        @Override
        public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            switch (viewType) {
                case 1: {
                    return new ArticleViewHolder(LayoutInflater.from(getContext()).inflate(com.news.quwen.R.layout.uc_article, parent, false));
                }
                case 2:
                    return new FlowFeedViewHolder(LayoutInflater.from(getContext()).inflate(com.news.quwen.R.layout.flow_feed_item, parent, false));
                default: {
                    return new BlankViewHolder(new FrameLayout(getContext()));
                }
            }
        }

        @Override
        public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
            // Goes through bind so the token and position are updated before the subclass binds.
            holder.bind(position);
        }
    }



    /**
     * Returns a value from 0 to min(max, 6) inclusive, or -1 when max is not positive or
     * generation throws. Example: max 20 is capped to 6, so nextInt(7) yields 0 to 6; max 3 yields
     * 0 to 3.
     */
    private int randomPick(int max) {
        try {
            if (max <= 0) {
                return -1;
            }

            if (max > 6) {
                max = 6;
            }

            SecureRandom random = new SecureRandom();
            return random.nextInt(max + 1);
        } catch (Throwable error) {
            Logger.error(error);
            return -1;
        }
    }

    /**
     * Each notify helper posts to the main thread through AppUtils and checks the listener when
     * the runnable runs, so the listener present at that moment is the one called.
     */
    private void notifyRefresh() {
        AppUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (null != listener) {
                    listener.onRefresh();
                }
            }
        });
    }

    private void notifyArticleShown(CityChannel.ArticleItem  articleItem) {
        AppUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (null != listener) {
                    listener.onArticleShown(articleItem);
                }
            }
        });
    }

    private void notifyArticleAction(CityChannel.ArticleItem articleItem) {
        AppUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (null != listener) {
                    listener.onArticleAction(articleItem);
                }
            }
        });
    }

    private void notifyCityChanged(String name) {
        AppUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (null != listener) {
                    listener.onCityChanged(name);
                }
            }
        });
    }

    private void notifyCityPicked(String name) {
        AppUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (null != listener) {
                    listener.onCityPicked(name);
                }
            }
        });
    }

    /**
     * Frees the media player. A later MP4 bind creates a new one through startPlayback.
     */
    public void release() {
        releasePlayer();
    }

    /**
     * Starts a pull-refresh unless the list already has rows and either an ad merge has set
     * refreshed or the user has scrolled past the first row. An empty list skips both checks.
     */
    public void refresh() {
        try {
            Logger.info("in");

            if (!displayItems.isEmpty()) {
                if (refreshed) {
                    Logger.error("already refreshed");
                    return;
                }

                // 已经向上滑动了
                if (layoutManager.findFirstVisibleItemPosition() > 0) {
                    Logger.info("scrolled, do NOT refresh");
                    return;
                }
            }

            Logger.info("invoke refresh!");
            recyclerView.startRefresh();
        } catch (Throwable error) {
            Logger.error(error);
        }
    }

    /**
     * Ends whichever indicator is active, refresh or load-more, in the matching success or failure
     * state; when neither is running it does nothing.
     */
    private void finishPullRefresh(boolean success) {
        if (recyclerView.isRefreshing()) {
            if (success) {
                recyclerView.finishRefreshSuccess();
            } else {
                recyclerView.finishRefreshFailure();
            }
        }

        if (recyclerView.isLoadingMore()) {
            if (success) {
                recyclerView.finishLoadMoreSuccess();
            } else {
                recyclerView.finishLoadMoreFailure();
            }
        }
    }

    public boolean pullEnabled = true;

    /**
     * Receives the channel detail. It rebuilds items from the feed's non-null articles and
     * requests one ad, but leaves displayItems to the ad callbacks. The indicator is finished as a
     * success right away, before the rows appear, and a null feed or any exception finishes it as
     * a failure.
     */
    private void handleFeedResult(boolean pullRefresh, CityChannel feed) {
        try {
            refreshing = pullRefresh;

            Logger.info(String.format("in[%s]: %s", pullRefresh, feed));

            if (null == feed) {
                throw new AppException("failed");
            }

            // For channel id 200 the feed's city replaces cityName and is reported to the
            // listener; other channels leave cityName alone.
            if (null != channel && channel.getId() == 200) {
                String feedCityName = feed.getCity();
                if (StringUtils.isNotEmpty(feedCityName)) {
                    cityName = feedCityName;
                    notifyCityPicked(cityName);
                }
            }

            // 拉取广告数据并合并

            int itemCount = feed.getItemCount();
            Logger.info("item count: " + itemCount);

            items = new ArrayList<>();

            for (int i = 0; i < itemCount; ++i) {
                CityChannel.ArticleItem item = feed.getItem(i);
                if (null != item) {
                    items.add(item);
                }
            }

            // With no articles no ad is requested, so no callback runs and the displayed list
            // stays as it was.
            if (items.isEmpty()) {
                Logger.error("no item added");
            } else {
                // For a non-empty list randomPick returns at least 0 unless the generator throws,
                // so in that case the ad request is made.
                if (randomPick(items.size()) >= 0) {
                    Logger.info("added items: " + items.size());

                    // The view registers itself as the AdLoader callback before fetching. The
                    // context must be an Activity; otherwise the cast throws and the batch ends as
                    // a failure.
                    AdLoader.setCallback(this);
                    AdLoader.fetchAd((Activity) context, "4", "");
                }
            }

            finishPullRefresh(true);
        } catch (Throwable error) {
            Logger.info(error);
            finishPullRefresh(false);
        }
    }

    /**
     * Restarts the video. With a live surface the source is prepared again at once; otherwise the
     * surface callback is registered so preparation runs when the surface is created. Both paths
     * need an existing player.
     */
    public void resumeVideo() {
        if (surfaceReady) {
            prepareVideo();
        } else {
            prepareSurface();
        }
    }

    /**
     * Requests the current channel's detail asynchronously and passes the result to
     * handleFeedResult with the same flag, so true appends the batch and false replaces the list.
     * Without a channel the indicator is finished as a failure.
     */
    private void loadFeed(boolean pullRefresh) {
        try {
            if (null == channel) {
                throw new AppException("no channel info");
            }

            ChannelRegistry.getInstance().fetchChannelDetailAsync(channel, new ChannelRegistry.ChannelDetailCallback() {
                @Override
                public void onChannelDetail(CityChannel feed) {
                    handleFeedResult(pullRefresh, feed);
                }
            });

            Logger.info("invoked...");
        } catch (Throwable error) {
            Logger.info(error);
            finishPullRefresh(false);
        }
    }

    /**
     * Opens the city picker seeded with the current city name; a selection is passed to
     * changeCity.
     */
    private void showCityDialog(CityList cityList) {
        try {
            if (null == cityList) {
                Logger.error("no data");
                return;
            }

            CitySetupDialog dialog = new CitySetupDialog(getContext());
            dialog.bindData(cityList, cityName);

            dialog.setListener(new CitySetupDialog.OnSelectListener() {
                @Override
                public void onSelect(String name) {
                    changeCity(name);
                }
            });

            dialog.show();
        } catch (Throwable error) {
            Logger.error(error);
        }
    }

    /**
     * Applies a picked city. Empty names, the current name and channels whose isOk check fails are
     * ignored. Otherwise the channel takes the new name, the listener is told, the list is cleared
     * and a refresh starts. cityName itself changes only when a later feed for channel 200 reports
     * its city.
     */
    private void changeCity(String newName) {
        try {
            if (!StringUtils.isNotEmpty(newName)) {
                Logger.error("bad city");
                return;
            }

            if (newName.equals(cityName)) {
                Logger.error("NOT changed: " + cityName);
                return;
            }

            if (!channel.isOk()) {
                Logger.error("NOT locality: " + channel);
                return;
            }

            channel.setName(newName);
            notifyCityPicked(newName);

            displayItems.clear();
            adapter.notifyDataSetChanged();

            recyclerView.startRefresh();
        } catch (Throwable error) {
            Logger.error(error);
        }
    }

    /**
     * Loads the city list and opens the picker with it; a null list is logged in showCityDialog
     * and no dialog opens.
     */
    private void fetchChannel() {
        Logger.info("in");

        ChannelRegistry.getInstance().getCityList(new ChannelRegistry.CityListCallback() {
            @Override
            public void onCityList(CityList cityList) {
                Logger.info("out: " + cityList);
                showCityDialog(cityList);
            }
        });
    }

    /**
     * Builds the view once. It inflates the contents layout, wires the list to a vertical layout
     * manager and the adapter, enables refresh and load-more, and installs the header, footer,
     * divider and city switch button.
     */
    private void initViews(Context context) {
        // Inflated with no parent and then added, so the child gets this FrameLayout's default
        // layout params.
        addView(LayoutInflater.from(context).inflate(com.news.quwen.R.layout.channel_contents, null));

        this.context = context;

        recyclerView = findViewById(com.news.quwen.R.id.cc_recycler);
        layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new ChannelAdapter();
        recyclerView.setAdapter(adapter);

        recyclerView.setRefreshEnabled(true);
        recyclerView.setLoadMoreEnabled(true);

        // The primary action reloads and replaces the list; the secondary action loads a batch and
        // appends it.
        recyclerView.setActionCallback(new ActionCallback() {
            @Override
            public void onPrimary() {
                loadFeed(false);
            }

            @Override
            public void onSecondary() {
                Logger.info("in");
                loadFeed(true);
            }
        });

        DividerItemDecoration divider = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        // A transparent drawable keeps the decoration's spacing between rows without drawing a
        // visible line.
        divider.setDrawable(context.getResources().getDrawable(com.news.quwen.R.drawable.transparent_divider));
        recyclerView.addItemDecoration(divider);

        HeadRefreshView headView = new HeadRefreshView(context);
        recyclerView.setRefreshHeadView(headView);

        MoreLoadingView moreView = new MoreLoadingView(context);
        recyclerView.setRefreshMoreView(moreView);

        cityBar = findViewById(com.news.quwen.R.id.cc_city_top_bar);
        findViewById(com.news.quwen.R.id.cc_switch_city).setOnClickListener(new DebouncedViewClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                fetchChannel();
            }
        });

        updateCityBar();
    }

    /**
     * Pull header that tracks the gesture in pullState. Bit 1 is set when a pull starts and bit 2
     * when it becomes ready to release. onRefreshing notifies the listener only when both bits are
     * set, so a refresh reached without both steps does not call onRefresh.
     */
    public class HeadRefreshView extends AbRefreshHeadView {
        public int pullState = 0;

        public HeadRefreshView(Context context) {
            super(context);
            setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        private void setLabelRes(int res) {
            ((TextView) findContentView(com.news.quwen.R.id.label)).setText(res);
        }

        @Override
        public void onReset() {
            setLabelRes(R.string.label_pull_refresh);
        }

        @Override
        public void onPullStart() {
            Logger.info("in");
            // Assigned rather than ORed, so a release mark left from an earlier gesture is
            // cleared.
            pullState = 1;
            onReset();
        }

        @Override
        public void onRefreshing() {
            Logger.info("in");
            setLabelRes(R.string.loading);

            int oldState = pullState;
            // Reset before the test, so each refresh notifies at most once. Example: pull (1),
            // release ready (3), and onRefreshing sees 3 and calls notifyRefresh; a later refresh
            // with no gesture sees 0.
            pullState = 0;

            // 下拉开始与释放两个阶段都经历过才通知刷新
            if (oldState == 3) {
                notifyRefresh();
            }
        }

        @Override
        public void onReleaseReady() {
            Logger.info("in");

            // Combined with the pull bit; a release without a prior pull start leaves state 2,
            // which does not notify.
            pullState |= 2;
            onReset();
        }

        @Override
        public void onRefreshFailed() {
            setLabelRes(R.string.label_load_fail);
        }

        @Override
        public void onRefreshSucceeded() {
            setLabelRes(R.string.label_load_success);
        }

        @Override
        public View createContentView(Context context) {
            return LayoutInflater.from(context).inflate(R.layout.channel_loading_item, null);
        }

        @Override
        public int getTriggerDistance() {
            return 100;
        }
    }

    /**
     * Footer that shows a loading, success or failure label and clears it on reset and on
     * completion.
     */
    public class MoreLoadingView extends AbRefreshMoreView {
        public MoreLoadingView(Context context) {
            super(context);
            setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        private void setLabelRes(int res) {
            ((TextView) findContentView(com.news.quwen.R.id.label)).setText(res);
        }

        private void clearLabel() {
            ((TextView) findContentView(com.news.quwen.R.id.label)).setText("");
        }

        @Override
        public void onReset() {
            clearLabel();
        }

        @Override
        public View createContentView(Context context) {
            return LayoutInflater.from(context).inflate(R.layout.channel_loading_item, null);
        }

        @Override
        public void onLoadComplete() {
            clearLabel();
        }

        @Override
        public void onLoading() {
            setLabelRes(R.string.loading);
        }

        @Override
        public void onLoadFailed() {
            setLabelRes(R.string.label_load_fail);
        }

        @Override
        public void onLoadSucceeded() {
            setLabelRes(R.string.label_load_success);
        }
    }

    /**
     * Shows the city bar only when a channel is set and its isOk check passes, the same condition
     * changeCity requires.
     */
    private void updateCityBar() {
        try {
            if (null != channel && channel.isOk()) {
                cityBar.setVisibility(VISIBLE);
            } else {
                cityBar.setVisibility(GONE);
            }
        } catch (Throwable error) {
            Logger.error(error);
        }
    }

    /**
     * Rows the adapter shows, mixing ArticleItem and KeyValue entries. The ad callbacks update it
     * through runnables posted to the main handler.
     */
    public final List<Object> displayItems = new ArrayList<>();

    /**
     * Returns null for out-of-range indices instead of throwing, and logs the index and size, so
     * adapter and click code treat a stale position as a missing item.
     */
    private Object getItemAt(int index) {
        try {
            if (index < 0 || index >= displayItems.size()) {
                Logger.error(String.format("bad position: %s/%s", index, displayItems.size()));
                return null;
            }

            return displayItems.get(index);
        } catch (Throwable error) {
        }

        return null;
    }

    /**
     * Returns the item at position only if it is an instance of tClass, otherwise null, so a tap
     * on a row whose entry is of another type is ignored.
     */
    private <T> T findTypedItem(int position, Class<T> tClass) {
        try {
            Object object = getItemAt(position);
            if (null == object) {
                return null;
            }

            if (tClass.isInstance(object)) {
                // The isInstance test above ensures this unchecked cast succeeds.
                return (T) object;
            }

            return null;
        } catch (Throwable error) {
            Logger.error(error);
            return null;
        }
    }

    /**
     * pause throws IllegalStateException when the player is not in a state that allows it;
     * catching that lets release still run.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.pause();
            } catch (IllegalStateException e) {
                Logger.error(e);
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Registers the surface callback on the current flow-feed SurfaceView. Nothing happens without
     * a player, and preparation itself waits for surfaceCreated.
     */
    private void prepareSurface() {
        if (mediaPlayer == null)
            return;
        surfaceHolder = videoView.getHolder();
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder.addCallback(surfaceCallback);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void startPlayback() {
        // Posted to the main handler, so the player switch runs after the current bind pass has
        // finished.
        mainHandler.post(() -> {
            coverView.setVisibility(GONE);
            videoView.setVisibility(VISIBLE);

            // The previous player is released before a new one is created, so only the latest MP4
            // row plays.
            if (mediaPlayer != null)
                mediaPlayer.release();
            mediaPlayer = new MediaPlayer();

            prepareSurface();

            mediaPlayer.setOnPreparedListener(mp -> {
                try {
                    if (surfaceHolder != null)
                        videoView.setBackground(null);
                    // Resumes from the saved offset: 0 for a new video, or the last saved position
                    // after the surface was rebuilt.
                    mp.seekTo(seekPosition);
                    mp.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            // Completion prepares the same source again, so the video loops, and it restarts from
            // seekPosition rather than from 0 when an offset was saved.
            mediaPlayer.setOnCompletionListener(mp -> prepareVideo());

            // Returning true marks the error as handled, so MediaPlayer does not call the
            // completion listener and the source is not prepared again.
            mediaPlayer.setOnErrorListener((mp, what, extra) -> true);

            videoView.setOnClickListener(v -> {
                // The ad entry is the item stored at the playing row's position.
                KeyValue adItem = findTypedItem(currentIndex, KeyValue.class);
                String value = adItem != null ? adItem.getValue() : null;
                Log.d("LENGTH_LONG",currentIndex+":"+value);
                if (!TextUtils.isEmpty(value)) {
                    AppUtils.openUrl(context, value);
                }
            });
        });
    }

    private int getItemWidth() {
        return  UiUtils.getScreenWidth(getContext()) - UiUtils.dpToPx(10.0F);
    }

    /**
     * Resets the player and prepares videoUrl asynchronously with sound muted; playback begins in
     * the prepared listener. surfaceHolder is passed as the display, which is why the surface
     * callback calls this from surfaceCreated.
     */
    private void prepareVideo() {
        if (mediaPlayer == null)
            return;
        try {
            // reset returns the player to its idle state, which setDataSource requires, so this
            // can run again on a player that has already played.
            mediaPlayer.reset();
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setDataSource(videoUrl);
            mediaPlayer.setVolume(0, 0);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleResponse(Response response, String kind) {
        try {
            // string() reads the whole body and closes it, so the body is read once here.
            String string = response.body() != null ? response.body().string() : null;
            if (!TextUtils.isEmpty(string)) {
                AdBean adBean = JsonParser.parse(string, AdBean.class);
                videoUrl = adBean.getUrl();
                backUrl = adBean.getBack();
                for (int i = 0; i < 3; i++) {
                    if (i == 2)
                        adPending = true;
                    adItems.add(new KeyValue(videoUrl, backUrl));
                }
                if (adPending) {
                    adPending = false;
                    // merged is the same list object as items, so the insertions below also change
                    // items.
                    final List<Object> merged = items;
                    // Index of the first of the three entries just added, e.g. 3 after the second
                    // response.
                    final int firstAd = adItems.size() - 3;
                    // Insert from the highest index down so earlier inserts don't shift later
                    // targets. With 20 articles, inserting at 15, then 10, then 5 leaves the three
                    // ads at positions 5, 11 and 17. Each target index is capped at the current
                    // size, so a shorter list takes its ads at the end.
                    merged.add(Math.min(15, merged.size()), adItems.get(firstAd));
                    merged.add(Math.min(10, merged.size()), adItems.get(firstAd + 1));
                    merged.add(Math.min(5, merged.size()), adItems.get(firstAd + 2));
                    if (refreshing) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                final int previousSize = displayItems.size();
                                displayItems.addAll(merged);
                                // Notifies from previousSize, the first newly appended row, for
                                // merged.size() rows, which are exactly the entries appended above.
                                adapter.notifyItemRangeInserted(previousSize, merged.size());
                            }
                        });
                    } else {
                        // Replacing rebuilds the whole list and rebinds every row.
                        mainHandler.post(() -> {
                            displayItems.clear();
                            displayItems.addAll(merged);
                            adapter.notifyDataSetChanged();
                        });
                    }
                    adPending = false;
                    refreshed = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleFailure(IOException error) {
        final List<Object> loaded = items;
        final boolean append = refreshing;
        mainHandler.post(() -> {
            if (!append) {
                displayItems.clear();
            }
            displayItems.addAll(loaded);
            adapter.notifyDataSetChanged();
        });
    }

    /**
     * Receiver for refresh, article and city events; the notify helpers call each method on the
     * main thread.
     */
    public interface ChannelListener {
        void onRefresh();
        void onArticleShown(CityChannel.ArticleItem articleItem);
        void onCityChanged(String cityName);
        void onArticleAction(CityChannel.ArticleItem articleItem);
        void onCityPicked(String cityName);
    }

}

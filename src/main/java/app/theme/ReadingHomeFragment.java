/*
 * Shows the reading home screen: a pager with a bookshelf page and a novels page, a row of index
 * entries matching them, and an ad area. onCreate inflates the layout and builds the pages. Page
 * changes hide the old page, show the new one, move the index highlight and refresh the owning
 * tab. When ads are enabled, onResume requests an ad. The response sets videoUrl and clickUrl and,
 * on the main thread, shows either a GIF or image through Glide or a muted, looping video on a
 * SurfaceView. Video starts only once a MediaPlayer exists and the surface is ready, whichever of
 * the two happens last. The click and ad listeners are static and shared by every instance.
 */
package app.theme;

import androidx.annotation.NonNull;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.DebouncedViewClickListener;
import app.LifecycleCallback;
import app.ResultCallback;
import app.ads.config.AdCallback;
import app.ads.config.AdLoader;
import app.model.BookInfo;
import app.util.AppConfig;
import app.util.JsonParser;
import app.util.Logger;
import app.fragment.BaseFragment;
import app.fragment.TypedMap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.news.quwen.R;
import com.news.quwen.ad.bdd.AdBean;
import com.news.quwen.views.IndexView;
import com.news.quwen.views.LocalViewPager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

public class ReadingHomeFragment extends TabScreen {
    private LocalViewPager pager;
    private List<TabPage> pages = new ArrayList<>();
    private PageAdapter pageAdapter;
    private PageChangeListener pageChangeListener;
    private PageCallbacks pageCallbacks;
    /**
     * Set by ReaderTab. Taps on the ad image or video call it with type 2 and clickUrl.
     */
    private static ResultCallback clickListener;

    /**
     * Called in onResume with no null check, so it must be set before the screen resumes.
     */
    private static EditModeListener adListener;

    private MediaPlayer mediaPlayer;
    /**
     * Stays 0 in this code, so every prepared playback seeks to the start.
     */
    private int startPosition = 0;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    /**
     * True between surfaceCreated and surfaceDestroyed. startVideo and onResume check it to decide
     * whether to play right away.
     */
    private boolean surfaceReady = false;
    /**
     * Both handlers post to the main looper. handler is created in initAll and used by startVideo;
     * mainHandler is created in onResume and used by the ad callback.
     */
    private Handler handler;

    /**
     * Filled from the ad response. videoUrl picks how the ad is shown, and clickUrl is passed to
     * clickListener on a tap.
     */
    private String videoUrl;
    private String clickUrl;
    private Handler mainHandler;

    private ImageView imageContainer;

    private void initViews() {
        try {
            surfaceView = findViewById(R.id.surfaceView);
            findViewById(R.id.btn_back).setOnClickListener(new DebouncedViewClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    try {
                        pop();
                    } catch (Throwable e) {
                        Logger.error(e);
                    }
                }
            });

            pager = findViewById(R.id.reading_channel_pager);
            pageChangeListener = new PageChangeListener();
            pager.addOnPageChangeListener(pageChangeListener);
            pageAdapter = new PageAdapter();
            pager.setAdapter(pageAdapter);
            pageCallbacks = new PageCallbacks();
            // The order of adding fixes each page's position: 0 is the bookshelf and 1 the novels.
            // The index bar gets its children in the same order.
            addPage(new BookShelfFragment(pageCallbacks));
            addPage(new NovelsTab(pageCallbacks));
            pageAdapter.notifyDataSetChanged();

            // A restored channel of 0 or 1 is kept. A missing value (-1) or any other number falls
            // back to 1, the novels page.
            int index = getArguments().getInt("channel", -1);
            if (index < 0 || index > 1) {
                index = 1;
            }
            // Switches without animation so the screen opens directly on the chosen page.
            pager.setCurrentItem(index, false);
            imageContainer = findViewById(R.id.image_container1);
            // Taps do nothing until an ad response has provided a clickUrl.
            imageContainer.setOnClickListener(v -> {
                if (null != imageContainer && !TextUtils.isEmpty(clickUrl)) {
                    clickListener.onResult(2, clickUrl);
                }
            });

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageContainer.getLayoutParams();
            // Layout margins are in pixels, so this is 20 px on every screen density.
            params.bottomMargin = 20;
            imageContainer.setLayoutParams(params);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Resets the player, binds the current surface, sets the ad URL, mutes it and prepares it
     * asynchronously. The prepared listener set in startVideo then seeks and starts. It does
     * nothing when no player exists, and errors are only printed.
     */
    private void playVideo() {
        if (null == mediaPlayer) {
            return;
        }
        try {
            mediaPlayer.reset();
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setDataSource(videoUrl);
            mediaPlayer.setVolume(0f, 0f);
            //异步准备
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * stop can throw IllegalStateException if the player is not in a stoppable state; catching it
     * here means release and clearing the field still happen.
     */
    private void stopVideo() {
        if (null != mediaPlayer) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                Logger.error(e);
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Only registers the callback on AdLoader; the request itself is made by AdLoader.fetchAd in
     * onResume.
     */
    private void loadAds() {
        AdLoader.setCallback(new AdCallback() {
            @Override
            public void handleFailure(IOException e) {
            }

            @Override
            public void handleResponse(Response resp, String json) {
                try {
                    String message = null;
                    if (resp.body() != null) {
                        // The body is read as a string and parsed into an AdBean. An empty body
                        // leaves the current ad untouched.
                        message = resp.body().string();
                    }
                    if (!TextUtils.isEmpty(message)) {
                        AdBean adBean = (AdBean) JsonParser.parse(message, AdBean.class);
                        videoUrl = adBean.getUrl();
                        clickUrl = adBean.getBack();
                        // Views and Glide are touched only on the main thread, so display is
                        // posted from this network callback.
                        mainHandler.post(() -> {
                            if (null == videoUrl) {
                                return;
                            }
                            // The URL suffix picks how the ad is shown. "x.gif" becomes an
                            // animated GIF with the source cached on disk, "x.mp4" goes to
                            // startVideo, and anything else loads as a static image with no disk
                            // cache.
                            if (videoUrl.endsWith(".gif") && null != getContext() && null != imageContainer) {
                                Glide.with(getContext())
                                        .load(videoUrl)
                                        .asGif()
                                        .placeholder(R.drawable.bg1)
                                        .error(R.drawable.bg1)
                                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                        .into(imageContainer);
                            } else if (videoUrl.endsWith(".mp4")) {
                                startVideo();
                            } else if (null != getContext() && null != imageContainer) {
                                Glide.with(getContext())
                                        .load(videoUrl)
                                        .placeholder(R.drawable.bg1)
                                        .error(R.drawable.bg1)
                                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                                        .into(imageContainer);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void startVideo() {
        // Hides the image, shows the surface, replaces any earlier player and registers for
        // surface events. If the surface is already ready, playback starts now; otherwise
        // surfaceCreated starts it.
        handler.post(() -> {
            imageContainer.setVisibility(View.GONE);
            surfaceView.setVisibility(View.VISIBLE);
            if (null != mediaPlayer) {
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();
            attachSurface();
            //准备播放
            mediaPlayer.setOnPreparedListener(mp -> {
                try {
                    if (null != surfaceHolder) {
                        // The surface background is removed once a video is ready so the frames
                        // are not hidden behind it.
                        surfaceView.setBackground(null);
                    }
                    mp.seekTo(startPosition);
                    //开始播放视频
                    mp.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            //循环播放
            mediaPlayer.setOnCompletionListener(mp -> playVideo());
            // Returning true marks the error as handled, so MediaPlayer does not call the
            // completion listener and the source is not prepared again.
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                return true;
            });
            surfaceView.setOnClickListener(v -> {
                if (null != mediaPlayer && !TextUtils.isEmpty(clickUrl)) {
                    clickListener.onResult(2, clickUrl);
                }
            });
            if (surfaceReady) {
                playVideo();
            }
        });
    }

    class PageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Starts at -1, so the first selection finds no page to hide and only shows the new one.
         */
        private int currentPage = -1;

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            try {
                Logger.info(String.format("in: %s -> %s", currentPage, position));
                int prev = currentPage;
                currentPage = position;
                switchChannel(prev, currentPage);
                // After a switch the owning tab refreshes, for example so its record and buttons
                // reflect the new channel.
                getTabModel().refreshAsync();
            } catch (Throwable e) {
                Logger.error(e);
            }
        }
    }

    /**
     * Each TabPage owns its view. instantiateItem adds that view and returns the page itself as
     * the key, which isViewFromObject matches by view identity.
     */
    public class PageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        @NonNull
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            TabPage page = pages.get(position);
            container.addView(page.getView());
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            TabPage page = (TabPage) object;
            container.removeView(page.getView());
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return object instanceof TabPage && ((TabPage) object).getView() == view;
        }
    }

    /**
     * Lets pages act on this screen: selectBook opens the info page, openBook opens the reader,
     * openPage pushes any screen, and refresh jumps to the novels page with animation.
     */
    private class PageCallbacks implements TabPage.TabHost {
        @Override
        public Context getContext() {
            return ReadingHomeFragment.this.getContext();
        }

        @Override
        public void selectBook(BookInfo book) {
            getTabModel().openInfo(book);
        }

        @Override
        public void openBook(BookInfo book) {
            try {
                getTabModel().openReader(book, 0);
            } catch (Throwable e) {
                Logger.error(e);
            }
        }

        @Override
        public void openPage(Class<? extends BaseFragment> clazz, TypedMap args, int requestCode) {
            startFragment(clazz, args, requestCode);
        }

        @Override
        public void refresh() {
            pager.setCurrentItem(1, true);
        }
    }

    private TabPage getPage(int index) {
        if (index >= 0 && index < pages.size()) {
            return pages.get(index);
        } else {
            return null;
        }
    }

    /**
     * For example, 0 to 1 calls onHide on the bookshelf and onShow on the novels page, then marks
     * only index child 1 as selected. Equal positions do nothing, and a missing source page is
     * skipped.
     */
    private void switchChannel(int src, int dst) {
        try {
            if (src == dst) {
                Logger.info("no change: " + src);
                return;
            }
            TabPage page = getPage(src);
            if (null != page) {
                page.onHide();
            }
            page = getPage(dst);
            if (null != page) {
                page.onShow();
            } else {
                Logger.error("bad dst: " + dst);
            }

            LinearLayout layout = getIndexBar();
            for (int i = 0; i < layout.getChildCount(); i++) {
                View view = layout.getChildAt(i);
                view.setSelected(i == dst);
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    private LinearLayout getIndexBar() {
        return findViewById(R.id.reading_channel_index_bar);
    }

    private TabPage getCurrentPage() {
        return getPage(pager.getCurrentItem());
    }

    public static void setClickListener(ResultCallback callback) {
        clickListener = callback;
    }

    public static void setAdListener(EditModeListener callback) {
        adListener = callback;
    }

    /**
     * Pages and index entries are appended together, so index child i always matches pages[i].
     * switchChannel and the index click handler rely on this.
     */
    private void addPage(TabPage page) {
        pages.add(page);
        addIndexItem(page.getTitle());
    }

    private void addIndexItem(String title) {
        IndexView text = new IndexView(getContext());
        text.setText(title);

        RelativeLayout layout = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(text, params);

        // Zero width with weight 1 makes the entries share the bar's width equally.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.weight = 1.0f;
        getIndexBar().addView(layout, lp);

        layout.setOnClickListener(new DebouncedViewClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                try {
                    // The position comes from the entry's place in the bar, so it works for any
                    // number of pages.
                    int pos = getIndexBar().indexOfChild(v);
                    if (pos >= 0 && pos < pages.size()) {
                        pager.setCurrentItem(pos);
                    } else {
                        Logger.error("bad position: " + pos);
                    }
                } catch (Throwable e) {
                    Logger.error(e);
                }
            }
        });
    }

    /**
     * Registers surfaceCallback only when a player exists. surfaceCreated fires when the surface
     * becomes available and starts playback.
     */
    private void attachSurface() {
        if (null == mediaPlayer) {
            return;
        }
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder.addCallback(surfaceCallback);
    }

    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.e("surface", "changed");
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (null == holder) {
                return;
            }
            // Keeps the new holder, marks the surface ready and starts playback, which does
            // nothing if no player has been created yet.
            surfaceHolder = holder;
            surfaceReady = true;
            playVideo();
            Log.e("surface", "created");
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.e("surface", "Destroyed");
            // Clearing the flag makes startVideo wait for the next surfaceCreated instead of
            // playing on a surface that is gone.
            surfaceReady = false;
            surfaceHolder = null;
        }
    };

    private void initAll() {
        // Created before initViews so it already exists when startVideo is called from a later ad
        // response.
        handler = new Handler(Looper.getMainLooper());
        initViews();
        registerPageListener();
    }

    private void registerPageListener() {
        // While the bookshelf is in edit mode the image ad is hidden; it comes back when edit mode
        // closes.
        BookShelfFragment.setEditController(new LifecycleCallback() {
            @Override
            public void onOpen() {
                if (null != imageContainer) {
                    imageContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onClose() {
                if (null != imageContainer) {
                    imageContainer.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * ReaderTab stores this as the channel. It returns -1 if the pager is not ready, which
     * restores as page 1.
     */
    public int getCurrentIndex() {
        try {
            return pager.getCurrentItem();
        } catch (Throwable e) {
            Logger.error(e);
            return -1;
        }
    }

    @Override
    public void pop() {
        try {
            TabPage page = getCurrentPage();
            if (null != page) {
                if (page.consumesBackPress()) {
                    return;
                }
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
        super.pop();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setContentLayout(R.layout.reading_home);
        initAll();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the player and drops pending posts on handler so that no queued startVideo runs
        // after destruction.
        stopVideo();
        if (null != handler) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps each page's onShow and onHide calls paired with this screen's resume and pause.
        TabPage page = getCurrentPage();
        if (null != page) {
            page.onHide();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        adListener.onEnterEditMode();
        TabPage page = getCurrentPage();
        if (null != page) {
            page.onShow();
        }
        // Created before loadAds so the ad callback always has a main-thread handler to post to.
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }

        if (null == imageContainer) {
            imageContainer = findViewById(R.id.image_container1);
        }

        // With ADS_ENABLE set to 0, no ad is requested and no callback is registered.
        if (AppConfig.getInt("ADS_ENABLE") == 0) {
            return;
        }
        AdLoader.fetchAd((Activity) getContext(), "2", "");
        loadAds();
        // Runs only when no surface is ready; playVideo then does nothing unless a player already
        // exists.
        if (!surfaceReady) {
            playVideo();
        }
    }
}

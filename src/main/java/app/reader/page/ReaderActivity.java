/*
 * Hosts a book reader screen made of a table-of-contents drawer, a tool menu and a page panel,
 * plus a rotating ad area that shows an image, a GIF or a muted video. onCreate opens the book
 * from the "book" argument and attaches the panels, and the BookListener callbacks then hide the
 * loading spinner and refresh the panels as the engine reports progress. The three listener inner
 * classes give each panel access to the book, the window brightness and navigation. onResume and
 * onPause pair up for the five-minute long-read timer, the window brightness, and the ad fetch
 * posted with adToken. An ad response sets videoUrl and backUrl, picks a display path by file
 * extension, and queues the next fetch 8 seconds later.
 */
package app.reader.page;

import androidx.annotation.NonNull;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import androidx.drawerlayout.widget.DrawerLayout;

import app.ResultCallback;
import app.ads.config.AdCallback;
import app.ads.config.AdLoader;
import app.model.BookInfo;
import app.model.Chapter;
import app.model.ReaderEngine;
import app.model.Segment;
import app.theme.BookManager;
import app.theme.EditModeListener;
import app.theme.TabScreen;
import app.theme.Theme;
import app.util.AppConfig;
import app.util.JsonParser;
import app.util.Logger;
import app.util.UiUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.news.quwen.R;
import com.news.quwen.ad.bdd.AdBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

/**
 * 阅读器页面：目录、工具栏、正文面板及广告展示。
 */
public class ReaderActivity extends TabScreen  {
    /**
     * Static and shared by every instance; onDestroy and onResume call it without a null check, so
     * setAdManager must run before this page is shown.
     */
    private static  EditModeListener adManager;
    private ReaderEngine book;
    private List<BasePageView> panels = new ArrayList<>();

    private DrawerLayout drawerLayout;
    private ReaderPage pagePanel;
    private TocPage tocPanel;
    private ReaderMenu toolPad;
    private ImageView adImage;
    private MediaPlayer player;
    private SurfaceView surfaceView;
    /**
     * Receives ad clicks as code 2 with backUrl; it is used without a null check, so it must be
     * set before an ad can be tapped.
     */
    private static   ResultCallback clickHandler;
    public static void setClickHandler(ResultCallback clickHandler) {
        ReaderActivity.clickHandler = clickHandler;
    }
    private Handler handler;
    /**
     * Position the video seeks to once it is prepared; nothing here changes it from 0, so playback
     * starts at the beginning.
     */
    private int seekPosition =0;
    SurfaceHolder surfaceHolder;
    String videoUrl;
    Handler mainHandler;
    /**
     * Set when the SurfaceHolder callback reports a live surface and cleared when it is destroyed;
     * onResume uses it to decide whether to prepare the video again.
     */
    private boolean surfaceReady =false;
    /**
     * Becomes true once autoSwitchTask has run, and from then on scheduleAutoSwitch no longer
     * posts it.
     */
    private boolean closeTimerPaused =false;
    private String backUrl;
    /**
     * Holds the window's raw brightness captured in onResume; onPause writes it back. It stays -1
     * until the first resume.
     */
    private int fontSize =-1;
    private long lastBackTime;
    private ReaderEngine.Listener bookListener = new BookListener();
    private ReadConfig readConfig = new ReadConfig();
    /**
     * Token for the delayed ad fetches, so onPause can drop only those posts with
     * removeCallbacksAndMessages(adToken) and leave other callbacks on mainHandler alone.
     */
    private final Object adToken = new Object();
    private int getPageIndex(){
        return pagePanel.getHostPosition();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler= new Handler(Looper.getMainLooper());
        setContentLayout(R.layout.book_reader);
        initPanels();

        // The argument is either a BookInfo to open through BookManager or a ReaderEngine that is
        // already open; any other value shows an error toast and closes the page.
        Object obj = getArguments().get("book");
        if (obj instanceof BookInfo) {
            BookInfo info = (BookInfo)obj;
            book = BookManager.getInstance().openReader(info, bookListener);
            if(book==null){
                Logger.b("get book failed");
                finish();
                return;
            }
        } else if (obj instanceof ReaderEngine) {
            book = (ReaderEngine) obj;
            // The listener is added before book.open() below, so the engine's onStart or onMessage
            // callback reaches this page and hides the loading spinner.
            book.addListener(bookListener);
        } else {
            Logger.b("no book or info");
            UiUtils.showToastMessage(getContext(), getContext().getString(R.string.warning_open_book_error));
            finish();
            return;
        }

        adImage =(ImageView) findViewById(R.id.image_container);
        adImage.setOnClickListener(v -> {
            toolPad.close();
            // Closing the tool pad happens on every tap, but the click is passed on only when the
            // last ad response supplied a non-empty back URL.
            if(adImage!=null && !TextUtils.isEmpty(backUrl)) {
                clickHandler.onResult(2,backUrl);
            }
        });
        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        mainHandler= new Handler(Looper.getMainLooper());
        BookManager.getInstance().addToShelf(book.getBook());
        toolPad.onAttach();
        tocPanel.onAttach();
        pagePanel.onAttach();
        // The spinner stays visible until BookListener.onStart or onMessage calls hideLoading.
        showLoading();
        book.open();
        getReadConfig().startVideo();
    }

    @Override
    public void onDestroy() {
        // Every callback still queued on mainHandler is removed here, not just the ad ones, and
        // the field is set to null; loadAd and onResume check for null to stop scheduling further
        // fetches.
        adManager.onEnterEditMode();
        if (book != null) book.removeListener(bookListener);
        if(mainHandler!=null) {
            mainHandler.removeCallbacksAndMessages(null);
            mainHandler= null;
        }
        releaseVideo();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        cancelAutoSwitch();
        if (mainHandler != null) mainHandler.removeCallbacksAndMessages(adToken);
        // Auto-read is set with type 0 and true, and brightness goes back to the value saved in
        // onResume, so other windows are not left at the reader's brightness.
        this.stopAutoRead2(0,true);
        UiUtils.setScreenBrightness(getWindow(), fontSize);
    }

    @Override
    public void onResume() {
        super.onResume();
        adManager.onExitEditMode();
        scheduleAutoSwitch();
        restorePlayState();
        // The raw brightness must be read before the app brightness is applied on the next line;
        // otherwise onPause would restore the reader's own value.
        fontSize = UiUtils.getRawWindowBrightness(getWindow());
        UiUtils.setScreenBrightness(getWindow(), BookManager.getInstance().getBrightness());
        // When ADS_ENABLE is 0 this returns early, skipping the ad fetch, loadAd and video
        // preparation, as it does for a page whose book failed to open (it has no handler). The
        // timer and brightness steps above still run.
        if (0 == AppConfig.getInt("ADS_ENABLE") || mainHandler == null) return;
        // The handler runs on the main looper, so the fetch runs there after 8 seconds; onPause
        // drops it.
        mainHandler.postAtTime(() -> {
            AdLoader.fetchAd(((Activity) getContext()), "1","");
        }, adToken, SystemClock.uptimeMillis() + 8000);
        loadAd();
        if (!surfaceReady)prepareVideo();
    }
    /**
     * Wraps setAutoRead so that a failure inside ReadConfig is logged and does not break the
     * lifecycle method or click handler that called it.
     */
    private void stopAutoRead2(int type,boolean isPlay) {
        try {
            getReadConfig().setAutoRead(type, isPlay);
        } catch (Throwable e) {
            Logger.b(e);
        }
    }

    private void pauseAutoRead() {
        stopAutoRead2(0, false);
    }

    @Override
    public void pop() {
        // Example: a first back press at 10000 ms records the time and shows a warning. A second
        // press at 11500 ms is 1500 ms later, which is within 2000, so the page exits; a press at
        // 12500 ms instead restarts the window.
        long now = SystemClock.uptimeMillis();
        // 两次返回间隔不超过2秒才真正退出
        if (now - this.lastBackTime <= 2000L) {
            super.pop();
        } else {
            this.lastBackTime = now;
            UiUtils.showToastResId(this.getContext(), R.string.exit_warning);
        }
    }

    /**
     * Receives the engine's events and routes them to the panels; onStart and onMessage also end
     * the loading state that onCreate began.
     */
    private class BookListener implements ReaderEngine.Listener {

        @Override
        public void onStart(ReaderEngine book) {
            try {
                Logger.a("started");
                hideLoading();
                // A chapter count of 0 or less is treated as an empty book: a toast is shown and
                // the page closes.
                if (!(getBook().getChapterCount() > 0)) {
                    UiUtils.showToastResId(getContext(), R.string.warning_no_content);
                    finish();
                } else {
                    // With content present, onDetach is called on each panel in the order toc,
                    // tool pad, page.
                    for (BasePageView panel : getPanels()) {
                        panel.onDetach( );
                    }
                }
            } catch (Throwable e) {
                Logger.b(e);
            }
        }

        @Override
        public void onChapterLoaded(ReaderEngine book, Chapter chapter) {
            // Runs without a try block, unlike onStart and onMessage, so any exception from the
            // page panel reaches the engine's caller.
            getPagePanel().onPagesUpdated();
        }

        @Override
        public void onMessage(ReaderEngine book, String errMessage) {
            try {
                hideLoading();
                UiUtils.showToastMessage(getContext(), getContext().getString(R.string.warning_open_book_error));
                finish();
            } catch (Throwable e) {
                Logger.b(e);
            }
        }

        @Override
        public void onEnd(ReaderEngine book) {
            // Once the engine finishes, the TOC, the page footer and the tool pad progress are
            // brought in line with the current position.
            getTocPanel().scrollToCurrentChapter();
            getPagePanel().updateProgressText();
            getToolPad().refreshProgress();
        }
    }

    /**
     * Gives the page panel the book and context. It reports no current segment (null) and an index
     * of -1, and forwards tap and refresh requests to the page.
     */
    private class PageListener implements ReaderPage.ReaderHost {
        @NonNull
        @Override
        public ReaderEngine getPageSource() {
            return getBook();
        }

        @NonNull
        @Override
        public Context getHostContext() {
            return getContext();
        }

        @Override
        public Segment getCurrentSegment() {
            return null;
        }

        @Override
        public int getCurrentIndex() {
            return -1;
        }

        @Override
        public void toggleTools() {
            ReaderActivity.this.showTools();
        }

        @Override
        public void refreshBanner() {
            // A banner refresh re-applies the auto-read state that matches whether the tool pad is
            // open.
            ReaderActivity.this.restorePlayState();
        }
    }

    private class TocListener implements TocPage.TocCallback {
        @NonNull
        @Override
        public ReaderEngine getPageSource() {
            return getBook();
        }

        @NonNull
        @Override
        public Context getHostContext() {
            return getContext();
        }

        @Override
        public int getCurrentIndex() {
            return getPageIndex();
        }

        @Override
        public void onChapterSelected(int line) {
            // The drawer is closed first so the chosen chapter is visible once the page jumps.
            ReaderActivity.this.closeDrawer();
            goToPage(line);
        }
    }

    /**
     * Connects the tool menu to the window brightness, font size, theme, TOC drawer and exit; the
     * font size is read from the page panel's saved value.
     */
    private class ToolListener implements ReaderMenu.MenuListener {
        @NonNull
        @Override
        public ReaderEngine getPageSource() {
            return getBook();
        }

        @NonNull
        @Override
        public Context getHostContext() {
            return getContext();
        }

        @Override
        public int getBrightness() {
            return UiUtils.getWindowBrightness(getWindow());
        }

        @Override
        public void setBrightness(int value) {
            UiUtils.setScreenBrightness(getWindow(), value);
        }

        @Override
        public int getCurrentIndex() {
            return getPageIndex();
        }

        @Override
        public void setChapter(int line) {
            goToPage(line);
        }

        @Override
        public void setFontSize(int fontSize) {
            ReaderActivity.this.pagePanel.setFontSize(fontSize);
        }

        @Override
        public void closeMenu() {
            ReaderActivity.this.stopAllPlayback();
        }

        @Override
        public int getFontSize() {
            return pagePanel.getSavedFontSize();
        }

        @Override
        public void setTheme(Theme theme) {
            ReaderActivity.this.applyStyle(theme);
        }

        @Override
        public void openToc() {
            // Auto-read is refreshed and the menu closed before the drawer opens, so the menu does
            // not stay on top of the TOC.
            ReaderActivity.this.stopAllPlayback();
            openDrawer();
        }

        @Override
        public void onBack() {
            ReaderActivity.this.finish();
        }

        @Override
        public boolean isTtsEnabled() {
            return getReadConfig().isTtsEnabled();
        }
    }

       private void stopAutoRead(){
        try {
            getReadConfig().refresh();
        } catch (Throwable e) {
            Logger.b(e);
        }
    }
    /**
     * ========== 内部辅助方法 ==========
     */

    /** 显示加载动画 */
    private void showLoading() {
        try {
            findViewById(R.id.book_loading_pad).setVisibility(View.VISIBLE);
            UiUtils.startSpinAnimation(findViewById(R.id.book_loading_icon), 800L);
        } catch (Throwable e) {
            Logger.b(e);
        }
    }

    /** 隐藏加载动画 */
    private void hideLoading() {
        try {
            findViewById(R.id.book_loading_icon).clearAnimation();
            findViewById(R.id.book_loading_pad).setVisibility(View.GONE);
        } catch (Throwable e) {
            Logger.b(e);
        }
    }

    /** 初始化抽屉及所有面板 */
    private void initPanels() {
        drawerLayout = (DrawerLayout) findViewById(R.id.book_drawer);
        // Locked closed, the drawer cannot be swiped open; it opens only through openDrawer from
        // the tool menu's openToc.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // 抽屉状态变化且目录处于打开状态时通知目录面板
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerOpened(@NonNull View view) {}
            @Override
            public void onDrawerSlide(@NonNull View view, float positionOffset) {}
            @Override
            public void onDrawerClosed(@NonNull View view) {}
            @Override
            public void onDrawerStateChanged(int newState) {
                try {
                    // Every state change while the drawer is open, including the settle after
                    // opening, scrolls the TOC to the chapter being read.
                    if (isDrawerOpen()) {
                        getTocPanel().scrollToCurrentChapter();
                    }
                } catch (Throwable e) {
                    Logger.b(e);
                }
            }
        });
        // The add order (toc, tool pad, page) is the order applyStyle and onStart walk the panels
        // in.
        tocPanel = new TocPage(findViewById(R.id.book_toc), new TocListener());
        panels.add(tocPanel);
        toolPad = new ReaderMenu(findViewById(R.id.book_tool_pad), new ToolListener());
        panels.add(toolPad);
        pagePanel = new ReaderPage(findViewById(R.id.book_page), new PageListener());
        panels.add(pagePanel);
        // A null theme makes applyStyle use BookManager's current theme, so all panels start with
        // the saved style.
        applyStyle(null);
    }

    private void goToPage(int line) {
        pagePanel.goToPage(line);
    }
    private void closeDrawer() {
        drawerLayout.closeDrawer(Gravity.START);
    }
    private void openDrawer() {
        drawerLayout.openDrawer(Gravity.START);
    }
    private void showTools() {
        try {
            pauseAutoRead();
            this.toolPad.open();
        } catch (Throwable e) {
            Logger.b(e);
        }
    }
    /**
     * Chooses between pauseAutoRead and stopAutoRead based on whether the tool pad is showing.
     */
    private void restorePlayState() {
        if (toolPad.isOpen()) {
            pauseAutoRead();
        } else {
            stopAutoRead();
        }
    }
    private void stopAllPlayback() {
        try {
            stopAutoRead();
            toolPad.close();
        } catch (Throwable e) {
            Logger.b(e);
        }
    }

    /** 应用样式到所有面板 */
    private void applyStyle(Theme style) {
        try {
            // Null stands for "use the stored theme", which is how initPanels styles the panels
            // the first time.
            if (null == style) {
                style = BookManager.getInstance().getCurrentTheme();
            }
            for (BasePageView panel : getPanels()) {
                panel.bind(style);
            }
        } catch (Throwable e) {
            Logger.b(e);
        }
    }

    /**
     * ========== 定时任务（约5分钟后执行一次） ==========
     */

    private Runnable autoSwitchTask = new Runnable() {
        @Override
        public void run() {
            try {
                // The flag is set before the book check, so the task is never posted again even
                // when the book is missing or reporting fails.
                closeTimerPaused = true;
                if (null == getBook()) {
                    Logger.b("bad book");
                    return;
                }
                BookManager.getInstance().reportLongRead(ReaderActivity.this.getBook().getBook());
            } catch (Throwable e) {
                Logger.b(e);
            }
        }
    };

    /** 取消定时任务 */
    private void cancelAutoSwitch() {
        try {
            handler.removeCallbacks(autoSwitchTask);
        } catch (Throwable e) {
            Logger.b(e);
        }
    }

    /** 安排定时任务，已执行过则不再安排 */
    private void scheduleAutoSwitch() {
        try {
            if (closeTimerPaused) return;
            // The delay is five minutes minus getElapsedMillis(). Example: 120000 ms elapsed gives
            // a delay of 180000 ms, while 310000 ms elapsed gives a negative delay and the task is
            // posted at once.
            long delay = 300000L - getElapsedMillis();
            if (delay <= 0) {
                handler.post(autoSwitchTask);
            } else {
                handler.postDelayed(autoSwitchTask, delay);
            }
        } catch (Throwable e) {
            Logger.b(e);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void startVideo() {
        // Creating the player and wiring the surface happen in one main-thread post, so
        // setupSurface sees a non-null player and adds the surface callback.
        mainHandler.post(() -> {
            adImage.setVisibility(View.GONE);
            surfaceView.setVisibility(View.VISIBLE);
            player = new MediaPlayer();
            setupSurface();
            player.setOnPreparedListener(mediaPlayer -> {
                try {
                    if(surfaceHolder !=null) {
                        surfaceView.setBackground(null);
                    }
                    // Runs after prepareAsync finishes, so playback starts only once the surface
                    // is attached and the data source is ready.
                    mediaPlayer.seekTo(seekPosition);
                    mediaPlayer.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            player.setOnCompletionListener(mediaPlayer -> {
            });
            player.setOnErrorListener((mediaPlayer, i, i1) -> false);
            surfaceView.setOnClickListener(v -> {
                if (!TextUtils.isEmpty(backUrl)) {
                    toolPad.close();
                    clickHandler.onResult(2,backUrl);
                }
            });
        });
    }

    /**
     * Returns without doing anything when no player exists, which is why startVideo creates the
     * player before calling it.
     */
    private void setupSurface() {
        if (player == null) return;
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder.addCallback(surfaceCallback);
    }

    SurfaceHolder.Callback surfaceCallback= new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (holder == null) return;
            // Holding the new holder lets prepareVideo attach the player to this surface;
            // surfaceDestroyed clears it again.
            surfaceHolder = holder;
            surfaceReady = true;
            prepareVideo();
            Log.e("surface", "created");
        }
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.e("surface", "changed");
        }
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.e("surface", "Destroyed");
            surfaceReady = false;
            surfaceHolder = null;
        }
    };
    /**
     * Resets the player and loads videoUrl with the current holder, muted, then prepares it
     * asynchronously; the prepared listener set in startVideo starts playback.
     */
    private void prepareVideo() {
        if(player==null)  return ;
       try {
            player.reset();
            player.setDisplay(surfaceHolder);
            player.setDataSource(videoUrl);
            player.setVolume(0,0);
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // 释放资源
    private void releaseVideo() {
        if (player != null) {
            try {
                // stop throws IllegalStateException in states where stopping is not allowed; that
                // case is logged so release still runs and the field is cleared.
                player.stop();
            } catch (IllegalStateException e) {
                Logger.b(e);
            }
            player.release();
            player = null;
        }
    }
    private void loadAd() {
        // Registers the callback with AdLoader. Each successful response shows one ad and queues
        // the next fetch, so ads rotate every 8 seconds while the page is resumed.
        AdLoader.setCallback(new AdCallback() {
            @Override
            public void handleResponse(Response response,String url) {
            try {
                String res=null;
                if(response.body()!=null){
                    res = response.body().string();
                }
                if(!TextUtils.isEmpty(res)){
                    // The ad's URL feeds both the image and the video path, and its back URL is
                    // what ad clicks later pass to clickHandler.
                    AdBean adBean = JsonParser.parse(res, AdBean.class);
                    ReaderActivity.this.videoUrl = adBean.getUrl();
                    backUrl= adBean.getBack();
                    getMainHandler().post(() -> {
                        getAdImage().setVisibility(View.VISIBLE);
                        // The URL's extension picks the display path: ".gif" loads an animated
                        // image, ".mp4" reuses or creates the video player, and anything else
                        // loads a still image. None of these use the disk cache.
                        if (getVideoUrl().endsWith(".gif")) {
                            Glide.with(ReaderActivity.this.getContext()).load(getVideoUrl()).asGif().placeholder(R.drawable.bg1).error(R.drawable.bg1).diskCacheStrategy(DiskCacheStrategy.NONE).into(getAdImage());
                        } else if (getVideoUrl().endsWith(".mp4")) {
                            if(getPlayer()!=null){
                                prepareVideo();
                            }else{
                                startVideo();
                            }
                        } else {
                            Glide.with(ReaderActivity.this.getContext()).load(getVideoUrl()).placeholder(R.drawable.bg1).error(R.drawable.bg1).diskCacheStrategy(DiskCacheStrategy.NONE).into(getAdImage());
                        }
                        // A page destroyed meanwhile has no handler and fetches no further ad.
                        if (0 == AppConfig.getInt("ADS_ENABLE") || getMainHandler() == null) return;
                        getMainHandler().postAtTime(() -> {
                                    // When the queued fetch runs, the image is hidden first so an
                                    // expired ad is not shown while the next response is pending.
                                    getAdImage().setVisibility(View.GONE);
                                    AdLoader.fetchAd(((Activity) getContext()), "1","");
                                }, adToken, SystemClock.uptimeMillis() + 8000);

                    });
                }
                    }catch (Exception e){
                        e.printStackTrace();
            }
            }

            @Override
            public void handleFailure(IOException e) {
            }
        });
    }


  //-------------------------------------------

    public ReaderEngine getBook() {
        return book;
    }
    private Handler getMainHandler() {
        return this.mainHandler;
    }
    public ImageView getAdImage() {
        return adImage;
    }
    public MediaPlayer getPlayer() {
        return this.player;
    }
    public String getVideoUrl() {
        return this.videoUrl;
    }
    public ReaderPage getPagePanel() {
        return pagePanel;
    }
    public ReaderMenu getToolPad() {
        return toolPad;
    }
    public TocPage getTocPanel() {
        return tocPanel;
    }
    public boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(Gravity.START);
    }
    public List<BasePageView> getPanels() {
        return panels;
    }
    /**
     * A single ReadConfig per page, created with the field, that holds the auto-read and TTS state
     * the listeners and lifecycle methods use.
     */
    public ReadConfig getReadConfig() {
        return readConfig;
    }
    /**
     * Static, so the value set here applies to every ReaderActivity created afterwards.
     */
    public static void setAdManager(EditModeListener adManager){
        ReaderActivity.adManager= adManager;
    }
}

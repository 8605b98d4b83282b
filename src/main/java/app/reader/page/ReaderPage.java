/*
 * Runs a single reading screen: a pager of text pages with the chapter title, a reading-progress
 * percentage, a clock and a battery indicator around it. PagerController asks PageLoader for
 * pages. PageLoader reuses a page from PageCache or builds a new PageView, and every PageView
 * shares one PagerCallback for its context, engine, font size and PageLayout. Ready pages go back
 * into the cache. After each settle or shift, the title and progress text are redrawn. A battery
 * receiver follows the root view's window attachment, and font changes flow through BookManager
 * before the cache is emptied and the pager refreshed.
 */
package app.reader.page;

import androidx.annotation.NonNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextClock;
import android.widget.TextView;

import app.theme.BookManager;
import app.theme.Theme;
import app.model.Chapter;
import app.model.ReaderEngine;
import app.model.Segment;
import app.util.AppUtils;
import app.util.Logger;
import app.util.UiUtils;

import com.news.quwen.MenuButton;
import com.news.quwen.R;
import com.news.quwen.views.BatteryProgressView;

import java.util.Locale;

public class ReaderPage extends BasePageView {
    /**
     * Host contract beyond the base one: it supplies the segment to show, toggles the tool overlay
     * and refreshes the banner.
     */
    public interface ReaderHost extends BasePageView.PageHostSource {

        Segment getCurrentSegment();

        void toggleTools();

        void refreshBanner();
    }

    private TextView titleView;
    private TextView progressView;

    private FrameLayout pageFrame;
    private PageLayout pageLayout;
    private PageCache pageCache;
    private PageMeasure pageBuilder;
    private PagerController pager;
    private PagerCallback pagerCallback;
    private TextClock timeView;
    private TextView batteryLabel;
    private BatteryProgressView batteryProgress;
    private MenuButton batteryFrame;

    private BatteryReceiver batteryReceiver;
    /**
     * Same object handed to the superclass, kept with its ReaderHost type so the inner classes can
     * reach its extra methods.
     */
    private ReaderHost host2;

    /**
     * Feeds pages to PagerController and turns its navigation events into title and progress
     * updates.
     */
    private class PageLoader implements PagerController.PageHost {

        @Override
        @NonNull
        public Context getContext() {
            return getContextOf();
        }

        @Override
        public PageView createPage(int pageNo, Segment startPosition) {
            // A cache hit returns at once, so the given startPosition is ignored for any page
            // number already cached.
            PageView page = pageCache.findPage(pageNo);
            if (page != null) {
                Logger.debug("got cached page: " + pageNo);
                return page;
            }

            // Page number 0 empties the whole cache and is renumbered to 100000000 before the new
            // page is built.
            if (pageNo == 0) {
                pageCache.clear();
                pageNo = 100000000;
            }

            // Start position falls back in order: the argument, then the engine's current segment,
            // then the fixed default below.
            if (startPosition == null) {
                startPosition = getSource().getCurrent();
                if (startPosition != null) {
                    Logger.debug("loaded progress: " + startPosition);
                }
            }

            if (startPosition == null) {
                // default location
                startPosition = new Segment(2, 0, 0L, 0L, null);
            }

            return new PageView(pagerCallback, pageNo, startPosition);
        }

        @Override
        public Segment getTarget() {
            return host2.getCurrentSegment();
        }

        @Override
        public void onCenterTap() {
            host2.toggleTools();
        }

        @Override
        public void onPageShifted(int direction) {
            // The direction is not used; a shift triggers the same refresh as a settle.
            try {
                onSettled();
            } catch (Throwable ex) {
                Logger.error(ex);
            }
        }

        @Override
        public void onSettled() {
            try {
                updateTitle();
                updateProgressText();
            } catch (Throwable ex) {
                Logger.error(ex);
            }
        }

        /**
         * Pages enter the cache only here, so a page built by createPage is found by findPage only
         * after the pager reports it ready.
         */
        @Override
        public void onPageReady(PageView page) {
            pageCache.addPage(page);
        }
    } // PageLoader

    /**
     * One instance is shared by every PageView this class creates, so all pages read the same
     * layout and current font size.
     */
    private class PagerCallback implements PageView.PageHost {

        @Override
        @NonNull
        public Context getContext() {
            return getContextOf();
        }

        @Override
        @NonNull
        public ReaderEngine getDataSource() {
            return getSource();
        }

        @Override
        public Segment getCurrentPage() {
            return host2.getCurrentSegment();
        }

        @Override
        public int getFontSize() {
            return getSavedFontSize();
        }

        @Override
        public void clearBanner() {
            try {
                host2.refreshBanner();
            } catch (Throwable ex) {
                Logger.error(ex);
            }
        }

        @Override
        @NonNull
        public PageLayout getStyle() {
            return pageLayout;
        }

        @Override
        public int getTopMargin() {
            return getPageWidth();
        }

        /**
         * Half of getPageWidth, the same value given to pageLayout.setBannerOffset in initViews; a
         * 1080-pixel screen gives 1078 / 2 = 539.
         */
        @Override
        public int getBannerHeight() {
            return getHalfPageWidth();
        }
    } // PagerCallback

    public ReaderPage(@NonNull View root, @NonNull ReaderHost host) {
        super(root, host);
        this.host2 = host;
        initViews();
    }

    /**
     * All view ids must exist under the root view; the pager is built only after pageLayout and
     * pagerCallback exist, because its pages read both.
     */
    private void initViews() {
        titleView = findViewById(R.id.book_page_title);
        progressView = findViewById(R.id.book_page_progress);
        pageFrame = findViewById(R.id.book_page_frame);
        timeView = findViewById(R.id.book_page_time);
        batteryLabel = findViewById(R.id.book_page_battery_label);
        batteryProgress = findViewById(R.id.book_page_battery_progress);
        batteryFrame = findViewById(R.id.book_page_battery_frame);

        // add a height to ignore status bar
        int sbH = UiUtils.getStatusBarHeight(getContextOf());
        // Only a positive status-bar height raises the top bar's minimum height.
        if (sbH > 0) {
            Logger.debug("status bar height: " + sbH);
            View v = findViewById(R.id.book_page_top_bar);
            v.setMinimumHeight(sbH);
        }

        pageLayout = new PageLayout(getContextOf());
        pageLayout.setBannerOffset(getHalfPageWidth());
        pageLayout.setFontSize(getSavedFontSize());
        pageCache = new PageCache(100);
        pagerCallback = new PagerCallback();

        pager = new PagerController(new PageLoader());
        pageFrame.addView(pager.getView());
        // The battery receiver lives only while the root view is attached to a window.
        getRootView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                registerBattery();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                unregisterBatteryOnDetach();
            }
        });

        // When the view is already attached, the listener gets no attach callback for this
        // attachment, so registration happens here directly.
        if (getRootView().isAttachedToWindow()) {
            registerBattery();
        }

    } // initViews

    private void registerBattery() {
        Logger.debug("in");
        registerReceiver2();
        // A scale of -1 makes updateBattery query BatteryManager directly, so the indicator is
        // filled before the first broadcast arrives.
        updateBattery(-1, -1, 0);
    }

    private void unregisterBatteryOnDetach() {
        Logger.debug("in");
        unregisterReceiver2();
    }

    /**
     * Unregisters any previous receiver first, so repeated attach calls never leave two
     * registered. The field is set only after registration succeeds, so a failure leaves it null.
     */
    private void registerReceiver2() {
        try {
            unregisterReceiver2();
            BatteryReceiver r = new BatteryReceiver();
            IntentFilter f = new IntentFilter();
            f.addAction(Intent.ACTION_BATTERY_CHANGED);
            getContextOf().registerReceiver(r, f);
            batteryReceiver = r;
            Logger.debug("done");
        } catch (Throwable ex) {
            Logger.error(ex);
        }
    }

    private void unregisterReceiver2() {
        try {
            // Clearing the field before unregistering means a failing unregister call still leaves
            // no receiver recorded.
            BatteryReceiver r = batteryReceiver;
            batteryReceiver = null;
            if (r != null) {
                Logger.debug("unregistering...");
                getContextOf().unregisterReceiver(r);
                Logger.debug("done");
            } else {
                Logger.debug("NOT registered yet");
            }
        } catch (Throwable ex) {
            Logger.error(ex);
        }
    }

    /**
     * Missing extras default to 0, and a scale of 0 sends updateBattery down its direct-query
     * path. The update is posted to the main thread because it touches views.
     */
    public class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent data) {
            Logger.debug("in: " + data);

            int level = data.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = data.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
            int status = data.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
            AppUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    updateBattery(level, scale, status);
                }
            });
        }
    } // BatteryReceiver

    private void updateTitle() {
        try {
            // The pager's current page type is used directly as the chapter index; an unknown
            // chapter blanks the title.
            int pageNo = getHostPosition();
            Chapter chapter = getItem(pageNo);
            if (chapter == null) {
                Logger.error("bad chapter");
                titleView.setText("");
                return;
            }
            titleView.setText(chapter.getTitle());
        } catch (Throwable ex) {
            Logger.error(ex);
        }
    }

    public void onProgressChanged(Segment p) {
        Logger.debug("in: " + p);
        pager.handleEvent(p);
    }

    private int getPageWidth() {
        // Screen width less 2 pixels, e.g. 1080 gives 1078.
        return UiUtils.getScreenWidth(getContextOf()) - 2;
    }

    private int getHalfPageWidth() {
        return (getPageWidth() / 2);
    }

    @Override
    public void bind(Theme s) {
        try {
            Context c = getContextOf();
            getRootView().setBackgroundColor(s.getWindowBgColor(c));
            s.applySubtitleColor(c, titleView);
            s.applySubtitleColor(c, progressView);

            s.styleMenuButton(c, batteryFrame);
            s.applyTextColor(c, batteryLabel);
            s.applyTextColor(c, timeView);

            pager.setConfig(s);
        } catch (Throwable ex) {
            Logger.error(ex);
        }
    }

    @Override
    public void onAttach() {
    }

    @Override
    public void onDetach() {
        try {
            pager.onStart();
        } catch (Throwable ex) {
            Logger.error(ex);
        }
    }

    @Override
    public int getHostPosition() {
        return pager.getCurrentPageType();
    }

    public void goToPage(int pageNo) {
        pager.resetToPage(pageNo);
    }

    /**
     * Persists the size first, because reloadPages reads it back through getSavedFontSize.
     */
    public void setFontSize(int fontSize) {
        BookManager.getInstance().setFontSize(fontSize);
        reloadPages();
    }

    public void updateProgressText() {
        try {
            // The offset is a fraction; 0.4567 shows as "45.7%", and any negative value clears the
            // text.
            float p = pager.getCurrentOffset();
            if (p >= 0) {
                progressView.setText(String.format(Locale.US, "%.1f%%", p * 100));
            } else {
                progressView.setText("");
            }
        } catch (Throwable ex) {
            Logger.error(ex);
        }
    }

    public void onPageCleared() {
        pager.pauseCurrentPage();
    }

    public void onPagesUpdated() {
        pager.activateCurrentPage();
    }

    /**
     * Order matters: the layout gets the new size before the cache is cleared, so no page at the
     * old size is reused, and only then is the pager refreshed.
     */
    private void reloadPages() {
        try {
            // update font size if needed
            pageLayout.setFontSize(getSavedFontSize());
            pageCache.clear();
            pager.refresh();
        } catch (Throwable ex) {
            Logger.error(ex);
        }
    }

    public int getSavedFontSize() {
        return BookManager.getInstance().getFontSize();
    }

    /**
     * Receiver calls pass level/scale from the broadcast; the registration call passes -1/-1 to
     * force a direct query.
     */
    private void updateBattery(int level, int scale, int status) {
        Logger.debug(String.format("in: %s/%s, %s", level, scale, status));
        int percent = -1;
        // With no usable scale, the percentage comes from BatteryManager on API 21+. Below that it
        // stays -1, and the label and bar keep their old values.
        if (scale <= 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    BatteryManager bm = (BatteryManager) getContextOf().getSystemService(Context.BATTERY_SERVICE);
                    percent = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                    // The broadcast status is replaced by a queried one only on API 26+; older
                    // devices keep the passed status, which is 0 on the registration call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        status = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS);
                    }
                    Logger.debug(String.format("instant check: %s, %s", percent, status));
                } catch (Throwable ex) {
                    Logger.error(ex);
                }
            }
        } else {
            // Integer division truncates: level 45 of scale 50 gives 90, and level 1 of scale 3
            // gives 33.
            percent = (level * 100) / scale;
        }

        if (percent >= 0) {
            batteryLabel.setText(String.format(Locale.US, "%d%%", percent));
            batteryProgress.setPercent(percent);
            batteryProgress.invalidate();
        }

        // Both charging and full show the charging frame; every other status shows the plain
        // frame.
        if (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL) {
            batteryFrame.setIcon(R.drawable.ic_battery_frame_charging);
        } else {
            batteryFrame.setIcon(R.drawable.ic_battery_frame);
        }
    }
}

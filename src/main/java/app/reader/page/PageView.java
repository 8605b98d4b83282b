/*
 * Drives the view of one reader page that shows a Segment. The constructor inflates the layout and
 * stores this object as the root view's tag, so fromView can recover it from the view. loadPage
 * asks the host's ReaderEngine for the next segment and trims its body with the host's PageLayout.
 * It then replaces page with that segment and refreshes the title and progress lines. The host
 * supplies context, data, style, font size and banner handling, and must be usable while the
 * constructor runs.
 */
package app.reader.page;

import androidx.annotation.NonNull;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.model.Chapter;
import app.model.ReaderEngine;
import app.model.Segment;
import app.theme.BookManager;
import app.theme.Theme;
import app.util.Logger;
import app.util.StringUtils;
import app.util.UiUtils;

import com.news.quwen.R;

import java.util.Locale;

public class PageView {
    public PageHost host;
    /**
     * Replaced by the segment loadPage receives, so it may not be the segment passed to the
     * constructor.
     */
    public Segment page;
    public View rootView;
    /**
     * Position of this page in the sequence that PageCache keeps ordered.
     */
    public int pageIndex;

    public TextView contentText;
    public TextView progressText;
    public TextView titleText;
    public FrameLayout bannerContainer;

    /**
     * Works only for a root view from initViews, whose tag is the PageView. Null or any other tag
     * gives null.
     */
    public static PageView fromView(View view) {
        if (view == null) {
            return null;
        }
        try {
            Object tag = view.getTag();
            return tag instanceof PageView ? (PageView)tag : null;
        } catch (Throwable e) {
            Logger.logError(e);
            return null;
        }
    }

    /**
     * Services the page needs from its container. Most of them are read during construction and
     * loading.
     */
    public static interface PageHost {

        @NonNull
        ReaderEngine getDataSource();

        @NonNull
        Context getContext();

        @NonNull
        PageLayout getStyle();

        int getFontSize();

        Segment getCurrentPage();

        int getTopMargin();

        int getBannerHeight();

        void clearBanner();
    }

    public PageView(@NonNull PageHost host, int pageIndex, @NonNull Segment page) {
        this.host = host;
        this.pageIndex = pageIndex;
        this.page = page;
        initViews();
    }

    private ReaderEngine getDataSource() {
        return host.getDataSource();
    }

    private Context getHostContext() {
        return host.getContext();
    }

    /**
     * Inflates with no parent and applies the host font size in sp. The dividers are made
     * INVISIBLE rather than GONE, so they still take up layout space.
     */
    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getHostContext());
        rootView = inflater.inflate(R.layout.book_content_page, null);
        rootView.setTag(this);

        contentText = (TextView)rootView.findViewById(R.id.page_text);
        contentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, host.getFontSize());

        progressText = (TextView)rootView.findViewById(R.id.page_progress);
        titleText = (TextView)rootView.findViewById(R.id.page_title);

        bannerContainer = (FrameLayout)rootView.findViewById(R.id.bottom_banner_container);
        UiUtils.setViewSizeIfSet(bannerContainer, -200, host.getBannerHeight());

        View topDiv = rootView.findViewById(R.id.page_top_divider);
        topDiv.setVisibility(View.INVISIBLE);
        View bottomDiv = rootView.findViewById(R.id.page_bottom_divider);
        bottomDiv.setVisibility(View.INVISIBLE);
    }

    /**
     * The host clears the banner first, then the container's child views are removed. Failures are
     * only logged.
     */
    private void releaseBanner() {
        try {
            host.clearBanner();
            bannerContainer.removeAllViews();
        } catch (Throwable e) {
            Logger.logError(e);
        }
    }

    private void refreshTexts() {
        updateTitle();
        updateProgress();
    }

    /**
     * A ratio in 0..1 is shown as a percentage with one decimal, for example 0.4567 as "45.7%".
     * Locale.US keeps '.' as the decimal point. A ratio outside that range, or an error, leaves
     * the text empty, and the final setText still clears it after a failure.
     */
    private void updateProgress() {
        String str = "";
        try {
            float position = getDataSource().getProgressRatio(page);
            if (position >= 0 && position <= 1) {
                str = String.format(Locale.US, "%.1f%%", position * 100);
            }
            progressText.setText(str);
        } catch (Throwable e) {
            Logger.logError(e);
        }
        progressText.setText(str);
    }

    /**
     * Shows the normalized title of the page's chapter, or an empty string when the chapter is
     * missing or the lookup throws.
     */
    private void updateTitle() {
        String title = "";
        try {
            Chapter chapter = getDataSource().getChapter(page.getChapter());
            if (chapter != null) {
                title = StringUtils.normalize(chapter.getTitle());
            }
        } catch (Throwable e) {
            Logger.logError(e);
        }
        titleText.setText(title);
    }

    /**
     * Sets the plain body, which removes any highlight span. A page without content keeps whatever
     * text is shown.
     */
    public void showContent() {
        try {
            if (page != null && page.hasContent()) {
                contentText.setText(page.body);
            }
        } catch (Throwable e) {
            Logger.logError(e);
        }
    }

    public void setFontSize(int size) {
        contentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    /**
     * getRange gives the start and end of the overlap within the body. With no overlap, the plain
     * text is restored instead.
     */
    public void highlight(Segment highlight) {
        try {
            Logger.logFmt("in: ");
            if (page == null || !page.hasContent()) {
                return;
            }
            int[] range = page.getRange(highlight);
            if (range == null) {
                Logger.logFmt("no intersection, bye");
                showContent();
                return;
            }

            String text = page.body;

            Logger.logFmt(String.format("highlight position: %s - %s / %s", Integer.valueOf(range[0]),
                    Integer.valueOf(range[1]), Integer.valueOf(text.length())));
            SpannableString spannableText = new SpannableString(text);
            BackgroundColorSpan span = new BackgroundColorSpan(getHostContext().getResources().getColor(R.color.blue_200));
            // Exclusive bounds color exactly range[0] up to, but not including, range[1].
            spannableText.setSpan(span, range[0], range[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            contentText.setText(spannableText);
        } catch (Throwable e) {
            Logger.logError(e);
        }
    }

    /**
     * A null theme falls back to the current theme from BookManager.
     */
    public void applyTheme(Theme theme) {
        try {
            Context context = getHostContext();
            if (theme == null) {
                theme = BookManager.getInstance().getCurrentTheme();
            }
            rootView.setBackgroundColor(theme.getWindowBgColor(context));
            theme.applyTextColor(context, contentText);
            theme.applySubtitleColor(context, titleText);
            theme.applySubtitleColor(context, progressText);
        } catch (Throwable e) {
            Logger.logError(e);
        }
    }

    /**
     * Returns true without work when content is present and direct is false. When direct is true,
     * the page is marked as a placeholder and reloaded. Returns false if the engine has no segment
     * yet, and shows the loading text centered in that case. Because refreshTexts sits in finally,
     * it runs on every path, including the early return.
     */
    public boolean loadPage(boolean direct) {
        boolean ok = true;
        try {
            if (page.hasContent()) {
                if (direct) {
                    Logger.logFmt("force reload, change direction to next");
                    page.markPlaceholder();
                } else {
                    Logger.logFmt("already");
                    return true;
                }
            }
            Logger.logFmt("in: " + page);
            contentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, host.getFontSize());
            page.size = 1000;

            Segment next = getDataSource().getNextSegment(page);
            if (next == null) {
                Logger.logFmt("NOT ready");
                contentText.setGravity(Gravity.CENTER);
                contentText.setText(R.string.loading);
                ok = false;
            } else {
                PageLayout style = host.getStyle();
                // A normal segment is trimmed at its head and a placeholder at its tail, and the
                // trimmed text becomes the segment's body.
                String body = !next.isPlaceholder() ? style.cutHead(next.body, false) : style.cutTail(next.body, true);
                next.setBody(body);
                // From here on, every method reads the new segment.
                page = next;
                contentText.setGravity(Gravity.START | Gravity.TOP);
                contentText.setText(body);
            }
        } catch (Throwable e) {
            Logger.logError(e);
            ok = false;
        } finally {
            refreshTexts();
        }
        return ok;
    }

    public int getChapterId() {
        return page.getChapter();
    }

    public View getRootView() {
        return rootView;
    }

    public Segment getPage() {
        return page;
    }

    public Segment getFirstPart() {
        return page.nextOf(0);
    }

    /**
     * No bounds check: page 0 gives -1 from getPrevIndex.
     */
    public int getNextIndex() {
        return this.pageIndex + 1;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public Segment getLastPart() {
        return page.withSize(0);
    }

    public int getPrevIndex() {
        return this.pageIndex - 1;
    }

    public float getProgress() {
        return getDataSource().getProgressRatio(page);
    }

    /**
     * A page without content reports false, whatever the engine holds.
     */
    public boolean isNextCached() {
        if (!page.hasContent()) {
            return false;
        }
        return getDataSource().isReadable(page);
    }

    public boolean isPrevCached() {
        if (!page.hasContent()) {
            return false;
        }
        return getDataSource().isSegmentLoaded(page);
    }

    /**
     * PageCache.addPage uses this to refuse pages that have not loaded.
     */
    public boolean isReady() {
        return page.hasContent();
    }

    /**
     * Only a page with content is stored as the engine's current position, so a page still loading
     * never overwrites saved progress.
     */
    public void saveProgress() {
        if (this.page.hasContent()) {
            Logger.logFmt("saving progress: " + page);
            getDataSource().setCurrent(page);
        } else {
            Logger.logFmt("NOT ready, bye");
        }
    }
}

/*
 * Novels tab: a search entry plus a grid with a recommended group and a top group, filled
 * asynchronously from BookManager once the layout is inflated. TabPage's constructor calls
 * createContent, which inflates the layout and runs initialize, so all of this happens during
 * construction. The NOVEL_ENABLE config value gates both the search action and the book groups,
 * and ADS_ENABLE reserves space under the grid. A book clicked in either group is passed to the
 * host through selectBook.
 */
package app.theme;

import androidx.annotation.NonNull;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.DebouncedViewClickListener;
import app.model.BookInfo;
import app.util.AppConfig;
import app.util.Logger;
import app.util.UiUtils;

import com.news.quwen.R;
import com.news.quwen.views.reading.BookGridView;

import java.util.List;

public class NovelsTab extends TabPage{
    public BookGridView grid;
    public BookGridView.BookGroup recommendedSection;
    public BookGridView.BookGroup topSection;

    public NovelsTab(@NonNull TabHost host) {
        super(host);
    }

    /**
     * Builds a centred 15sp label with a 2px outline, a transparent fill and 5dp rounded corners.
     * It adds the label to novels_index_bar with weight 1, so the tabs share the width equally,
     * and returns it; any failure is logged and yields null.
     */
    private View addTabButton(String text) {
        try {
            Context context = getContext();
            Resources.Theme theme = context.getTheme();

            TextView indexTab = new TextView(getContext());
            indexTab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            UiUtils.setTextColorCompat(context, indexTab, UiUtils.resolveThemeResourceId(theme, com.news.quwen.R.attr.colorText, 0));
            int normalPadding = UiUtils.dpToPx(10);
            indexTab.setPadding(0, normalPadding, 0, normalPadding);
            indexTab.setGravity(Gravity.CENTER);

            GradientDrawable bkg = new GradientDrawable();
            bkg.setStroke(2, UiUtils.getThemeColor(context, theme, com.news.quwen.R.attr.colorStroke, 0));
            bkg.setColor(Color.TRANSPARENT);
            bkg.setCornerRadius(UiUtils.dpToPx(5));
            indexTab.setBackground(bkg);
            indexTab.setText(text);

            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            p.weight = 1;
            p.setMarginStart(UiUtils.dpToPx(5));
            p.setMarginEnd(UiUtils.dpToPx(5));
            LinearLayout indexBar = (LinearLayout) findView(R.id.novels_index_bar);
            indexBar.addView(indexTab, p);
            return indexTab;
        } catch (Throwable e) {
            Logger.error(e);
        }
        return null;
    }
    private void initialize() {
        findView(R.id.novels_search).setOnClickListener(new DebouncedViewClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                Logger.info("in");
                // With NOVEL_ENABLE at 0 the search button does nothing.
                if (AppConfig.getInt("NOVEL_ENABLE") == 0) return;
                openPage(SearchFragment.class, null, 0);
            }
        });

        grid = findView(R.id.novels_grid);
        // Leave room at the bottom for the ad banner
        if (AppConfig.getInt("ADS_ENABLE") == 1) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)grid.getLayoutParams();
            // Margins are in pixels, so 150 is not scaled by screen density.
            layoutParams.bottomMargin = 150;
            grid.setLayoutParams(layoutParams);
        }

        BookGridView.BookClickListener listener = new BookGridView.BookClickListener() {
            @Override
            public void onBookClick(BookInfo book) {
                // Null books are ignored, and errors from selectBook are logged rather than passed
                // on.
                if (book != null) {
                    try {
                        selectBook(book);
                    } catch (Throwable e) {
                        Logger.error(e);
                    }
                }
            }
        };
        // Returning here leaves recommendedSection and topSection null and skips both fetches.
        if (AppConfig.getInt("NOVEL_ENABLE") == 0) return;
        recommendedSection = grid.addGroup(getString(R.string.recommended_novels), listener);
        topSection = grid.addGroup(getString(R.string.top_novels), listener);

        BookManager.getInstance().fetchRandomBooks(new BookManager.BooksListener() {
            @Override
            public void onBooks(List<BookInfo> booksData) {
                try {
                    Logger.info("recommended result: " + (booksData != null ? booksData.size() : "null"));
                    // A null or empty result leaves the group unchanged; recommended results go to
                    // addBooks, while top results below go to setBooks.
                    if (booksData == null || booksData.isEmpty()) return;
                    getRecommendedSection(NovelsTab.this).addBooks(booksData);
                } catch (Throwable e) {
                    Logger.error(e);
                }
            }
        });

        BookManager.getInstance().fetchTops(new BookManager.ResultListener() {
            @Override
            public void onResult(List<BookInfo> result) {
                Logger.info("top result: " + (result != null ? result.size() : "null"));
                if(result==null||result.isEmpty()) return;
                getTopSection(NovelsTab.this).setBooks(result);
            }
        });
    }

    @Override
    public String getTitle() {
        return getString(R.string.tab_novels);
    }

    /**
     * Showing and hiding the tab need no work here.
     */
    @Override
    public void onShow() {

    }

    @Override
    public void onHide() {

    }

    @Override
    public void createContent() {
        this.setContentLayout(R.layout.novels);
        this.initialize();
    }

    /**
     * Static accessors that the fetch callbacks use to reach the groups.
     */
    public static BookGridView.BookGroup getRecommendedSection(NovelsTab instance) {
        return instance.recommendedSection;
    }

    public static BookGridView.BookGroup getTopSection(NovelsTab instance) {
        return instance.topSection;
    }
}

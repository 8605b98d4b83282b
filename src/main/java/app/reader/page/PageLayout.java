/*
 * Splits chapter text into page-sized pieces. It lays out a detached page view at full screen size
 * and tests candidate substrings against the number of lines that fit. cutTail keeps the longest
 * head that fits, and cutHead keeps the longest tail. Each first shows or hides the bottom banner
 * and re-measures, because the banner changes the height of the text area. Both then move the cut
 * to an ASCII word boundary when it would split Latin letters. setFontSize must re-measure,
 * because the line budget is read from the text view's laid-out height.
 */
package app.reader.page;

import androidx.annotation.NonNull;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.util.Logger;
import app.util.StringUtils;
import app.util.UiUtils;

import com.news.quwen.R;

public class PageLayout {
    public Context context;
    public View pageView;
    public TextView textView;
    public FrameLayout bannerContainer;

    public PageLayout(@NonNull Context context) {
        this.context = context;
        initView();
    }

    /**
     * One line is held back from the count: a 1000 px text area with 48 px lines gives 1000 / 48 -
     * 1 = 19 lines.
     */
    private int getLinesPerPage() {
        return textView.getHeight() / getLineHeight() - 1;
    }

    private boolean isLetterAt(String text, int index) {
        if (! StringUtils.isNotEmpty(text)) {
            return false;
        }
        if (index >= 0 && index < text.length()) {
            char c = text.charAt(index);
            return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
        } else {
            return false;
        }
    }

    /**
     * One line's height is the font's bottom minus top plus the extra line spacing, rounded up. A
     * line-spacing multiplier is not taken into account.
     */
    private int getLineHeight() {
        final Paint.FontMetrics fontMetrics = textView.getPaint().getFontMetrics();
        return (int) Math.ceil((double) (fontMetrics.bottom - fontMetrics.top) + textView.getLineSpacingExtra());
    }

    private void initView() {
        pageView = LayoutInflater.from(context).inflate(R.layout.book_content_page, null);
        textView = pageView.findViewById(R.id.page_text);
        bannerContainer = pageView.findViewById(R.id.bottom_banner_container);
        bannerContainer.setVisibility(View.GONE);
        // The page is measured at once so the text view already has a real height before the first
        // cut.
        measurePage();
        Logger.debug(String.format("text size: %sx%s -- %s", textView.getWidth(), textView.getHeight(), getLineHeight()));
    }

    /**
     * The view is measured and laid out at exactly the screen size without being attached to a
     * window, so the text view's height and wrapping width follow that size. Failures are only
     * logged, which leaves the previous measurements in place.
     */
    private void measurePage() {
        try {
            int widthSpec = View.MeasureSpec.makeMeasureSpec(UiUtils.getScreenWidth(context), View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(UiUtils.getScreenHeight(context), View.MeasureSpec.EXACTLY);
            pageView.measure(widthSpec, heightSpec);
            pageView.layout(0, 0, pageView.getMeasuredWidth(), pageView.getMeasuredHeight());
            Logger.debug(String.format("line space: %s, height: %s, lines: %s", textView.getLineSpacingExtra(), getLineHeight(),
                    getLinesPerPage()));
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    public String cutTail(String text, boolean hasNext) {
        // Null and texts of ten characters or fewer are returned unchanged without any measuring.
        if (null == text || text.length() <= 10) {
            return text;
        }
        // Banner visibility changes the height left for text, so the page must be re-measured
        // before the line budget is read.
        bannerContainer.setVisibility(hasNext ? View.VISIBLE : View.GONE);
        measurePage();

        final int maxLines = getLinesPerPage();
        int start = 0, end = text.length(), offset = text.length();

        Logger.debug("max lines: " + maxLines);

        // Binary search for the longest head that fits the page;
        while (start < end) {
            // Rounding up keeps the loop moving: with start 4 and end 5 the probe is 5, and either
            // branch ends the loop. Each probe overwrites the text view's text, so afterwards it
            // holds the last probe, not the returned head.
            offset = (start + end + 1) / 2;
            textView.setText(text.substring(0, offset));
            if (textView.getLineCount() <= maxLines) {
                start = offset;
            } else {
                end = offset - 1;
            }
        }
        offset = start;

        // Only ASCII letters count as word characters, so text in other scripts can be cut after
        // any character.
        if (offset < text.length() && isLetterAt(text, offset)) {
            // Move cursor to end of previous word;
            while (offset > 0 && isLetterAt(text, offset - 1)) {
                --offset;
            }
        }

        // This is reached when the whole fitting head is one word or nothing fits. The search
        // leaves end equal to start, so the unadjusted length is restored, which is 0 when even
        // one character overflows.
        if (offset <= 0) {
            Logger.error("cut tail failed");
            offset = end;
        }

        return text.substring(0, offset);
    }

    /**
     * A new banner size changes the line budget only after the next measurePage, which both cut
     * methods run themselves.
     */
    public void setBannerOffset(int offset) {
        UiUtils.setViewSizeIfSet(bannerContainer, -200, offset);
    }

    public String cutHead(String text, boolean hasPrev) {
        if (null == text || text.length() <= 10) {
            return text;
        }

        bannerContainer.setVisibility(hasPrev ? View.VISIBLE : View.GONE);
        measurePage();

        final int maxLines = getLinesPerPage();
        // end starts at the last index, so the search never returns an empty tail.
        int start = 0, end = text.length() - 1, offset = 0, textLen = text.length();

        // Binary search for the longest tail that fits the page;
        while (start < end) {
            // The midpoint rounds down, and end moves onto an index that fits, so the search finds
            // the smallest start whose tail fits. With 100 characters, the first probe tests the
            // text from index 49.
            offset = (start + end) / 2;
            textView.setText(text.substring(offset, textLen));
            if (textView.getLineCount() <= maxLines) {
                end = offset;
            } else {
                start = offset + 1;
            }
        }
        offset = start;

        // If the cut falls inside a word, the start moves forward to the first non-letter after
        // it.
        if (offset > 0 && isLetterAt(text, offset - 1)) {
            // Move cursor to begin of next word;
            while (offset < textLen && isLetterAt(text, offset)) {
                ++offset;
            }
        }
        // The whole fitting tail was one word, so the plain search result is used instead.
        if (offset >= textLen) {
            Logger.error("cut head failed");
            offset = start;
        }

        return text.substring(offset, textLen);
    }

    public void setFontSize(int fontSize) {
        Logger.debug("in: " + fontSize);
        // Re-measuring here makes the next cut use the new line height.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        measurePage();
    }
}

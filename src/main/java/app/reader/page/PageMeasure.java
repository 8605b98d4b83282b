/*
 * Holds the size of one page and line counters for a chapter, and says whether the used lines
 * still fit. Both counters start at 0, so a fresh instance fits.
 */
package app.reader.page;

import androidx.annotation.NonNull;

import android.content.Context;

import app.util.Logger;

public class PageMeasure {
    public int pageWidth;
    public int pageHeight;
    public Context context;
    public String chapterId;

    public int totalLines = 0;
    public int usedLines = 0;

    public PageMeasure(@NonNull Context context, @NonNull String chapterId) {
        this.context = context;
        this.chapterId = chapterId;
    }

    public void setSize(int width, int height) {
        this.pageWidth = width;
        this.pageHeight = height;
    }

    /**
     * Fits while usedLines does not exceed totalLines. Equality still counts as fitting: 20 used
     * of 20 gives true.
     */
    public boolean fitsInPage() {
        Logger.logFmt(String.format("%s <--> %s", Integer.valueOf(usedLines), Integer.valueOf(totalLines)));
        return usedLines <= totalLines;
    }
}

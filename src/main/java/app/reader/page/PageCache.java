/*
 * Holds a contiguous run of ready pages, ordered by page index, for reuse while paging. A new page
 * extends the run only if it sits directly before the first page or directly after the last one. A
 * page at any other index outside the run replaces the whole cache. Once the size passes capacity,
 * the end opposite the insertion is dropped.
 */
package app.reader.page;

import app.model.Segment;
import app.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class PageCache {
    public List<PageView> pages = new ArrayList<>();
    public int capacity;

    /**
     * A capacity of zero or less falls back to 100.
     */
    public PageCache(int capacity) {
        this.capacity = capacity;
        if (this.capacity <= 0) {
            this.capacity = 100;
        }
    }

    /**
     * Linear scan that returns the first page with that index, or null.
     */
    public PageView findPage(int newIndex) {
        for (PageView rec : this.pages) {
            if (rec.getPageIndex() == newIndex) {
                Logger.logFmt("hit: " + newIndex);
                return rec;
            }
        }
        return null;
    }

    public void clear() {
        this.pages.clear();
    }

    /**
     * Pages without content, and null pages, are ignored. Example with cached indexes 5..7: adding
     * 4 gives 4..7, adding 8 gives 5..8, and adding 10 leaves just 10. An index already inside
     * 5..7 changes nothing, because pos stays -1.
     */
    public void addPage(PageView page) {
        try {
            if (page == null) {
                Logger.logErrorMessage("bad page");
                return;
            }

            if (!page.isReady()) {
                Logger.logFmt("NOT ready");
                return;
            }

            if (this.pages.isEmpty()) {
                Logger.logFmt("empty cache, just add it");
                this.pages.add(page);
                return;
            }

            int index = page.getPageIndex();
            PageView prev = this.pages.get(0);
            int prevIndex = prev.getPageIndex();
            int pos = -1;
            // Comparing against the first element is only meaningful because the list is kept
            // sorted and gap-free.
            if (index < prevIndex) {
                if (index == prevIndex - 1) {
                    this.pages.add(0, page);
                    Logger.logFmt("insert to head: " + this.pages.size());
                    pos = 0;
                } else {
                    Logger.logFmt(String.format("clean old: too small: %s - %s", Integer.valueOf(index), Integer.valueOf(prevIndex)));
                    this.pages.clear();
                    this.pages.add(page);
                    return;
                }
            }

            PageView next = this.pages.get(this.pages.size() - 1);
            int nextIndex = next.getPageIndex();
            if (index > nextIndex) {
                if (index == nextIndex + 1) {
                    pos = this.pages.size();
                    this.pages.add(page);
                    Logger.logFmt("append to tail: " + this.pages.size());
                } else {
                    Logger.logFmt(String.format("clean old: too large: %s - %s", Integer.valueOf(index), Integer.valueOf(nextIndex)));
                    this.pages.clear();
                    this.pages.add(page);
                    return;
                }
            }

            // Trimming happens only after an insert. A head insert drops the tail page and a tail
            // append drops the head page, so the page just added is kept.
            if (pos >= 0 && this.pages.size() > this.capacity) {
                if (pos == 0) {
                    this.pages.remove(this.pages.size() - 1);
                } else {
                    this.pages.remove(0);
                }
            }
        } catch (Throwable e) {
            Logger.logError(e);
        }
    }

    /**
     * Returns the first cached page that opens the chapter: its segment belongs to newChapter, has
     * content and starts at offset 0.
     */
    public PageView findByChapter(int newChapter) {
        for (PageView rec : this.pages) {
            Segment page = rec.getPage();
            if (page != null && page.chapter == newChapter && page.hasContent() && page.getOffset() == 0) {
                Logger.logFmt("hit: " + rec.getPageIndex());
                return rec;
            }
        }
        return null;
    }
}

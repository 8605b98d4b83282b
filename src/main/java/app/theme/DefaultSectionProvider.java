/*
 * Supplies four book sources, all built on the one cache storage passed in and always in the same
 * order. It reports the section area as always visible and swipeable.
 */
package app.theme;

import app.book.kanbang.BaseSource;
import app.book.kanbang.Book630Source;
import app.book.kanbang.KanbangSource;
import app.book.kanbang.NovelSource;
import app.book.kanbang.ShushuSource;

import java.util.ArrayList;
import java.util.List;

public class DefaultSectionProvider implements SectionProvider {
    @Override
    public List<BaseSource> createSections(BaseSource.CacheStorage cacheStorage) {
        // Each call creates a new list and new source objects.
        List<BaseSource> sections = new ArrayList<>();
        sections.add(new Book630Source(cacheStorage));
        sections.add(new NovelSource(cacheStorage));
        sections.add(new KanbangSource(cacheStorage));
        sections.add(new ShushuSource(cacheStorage));
        return sections;
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public boolean isSwipeable() {
        return true;
    }
}

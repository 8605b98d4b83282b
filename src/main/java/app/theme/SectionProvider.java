/*
 * Contract for building source sections over a shared cache, with visibility and swipe flags.
 */
package app.theme;

import app.book.kanbang.BaseSource;

import java.util.List;

public interface SectionProvider {

    List<BaseSource> createSections(BaseSource.CacheStorage cacheStorage);

    boolean isVisible();

    boolean isSwipeable();

}

/*
 * Base class for load-more footers. Subclasses render each state, and PullRecyclerView decides
 * when each method is called; it calls onReset as soon as the view is set.
 */
package com.news.quwen.views.pullable;

import android.content.Context;

/**
 * 加载更多底部: the last row of a PullRecyclerView. It is told onLoading when the list is scrolled
 * to it, onLoadSucceeded or onLoadFailed when the load ends, then onLoadComplete.
 */
public abstract class AbRefreshMoreView extends AbRefreshView {

    public AbRefreshMoreView(Context context) {
        super(context);
    }

    @Override
    public void initContent() {
        // Content wraps, so unlike the header the footer shows at its natural height whenever it
        // is a row.
        contentView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public abstract void onReset();

    public abstract void onLoading();

    public abstract void onLoadSucceeded();

    public abstract void onLoadFailed();

    public abstract void onLoadComplete();
}

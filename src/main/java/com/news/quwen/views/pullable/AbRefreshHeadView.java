/*
 * Base class for pull-down headers. Subclasses only render the states, and PullRecyclerView
 * decides when each method is called. getTriggerDistance is the pixel height that separates a
 * release that cancels from one that refreshes.
 */
package com.news.quwen.views.pullable;

import android.content.Context;

/**
 * 下拉刷新头部: hidden (height 0) until the list is pulled down. PullRecyclerView calls
 * onPullStart when the pull begins, onReleaseReady once it is past getTriggerDistance, then
 * onRefreshing, onRefreshSucceeded or onRefreshFailed, and onReset when it hides again.
 */
public abstract class AbRefreshHeadView extends AbRefreshView {

    public AbRefreshHeadView(Context context) {
        super(context);
    }

    @Override
    public void initContent() {
        // Zero height keeps the header invisible as the first row until a pull gives it height.
        contentView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0));
    }

    public abstract void onReset();

    public abstract void onPullStart();

    public abstract void onReleaseReady();

    public abstract void onRefreshing();

    public abstract void onRefreshSucceeded();

    public abstract void onRefreshFailed();

    public abstract int getTriggerDistance();
}

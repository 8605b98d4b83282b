/*
 * Turns a RecyclerView into a pull-to-refresh, load-more list by wrapping the owner's adapter in
 * WrapAdapter. The wrapper adds the header row at position 0 and the footer row at the end, each
 * only while it is enabled and its view is set. Dragging down at the top grows the header, and
 * releasing past the trigger starts a refresh; scrolling down to the footer starts a load. The
 * refreshing and loadingMore flags allow one request of each kind at a time, and only the finish
 * methods clear them.
 */
package com.news.quwen.views.pullable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.callback.ActionCallback;

/**
 * RecyclerView with a pull-down refresh header as its first row and a load-more footer as its
 * last. The callback's onPrimary asks for a refresh, onSecondary for more rows; the owner ends
 * each with finishRefresh... / finishLoadMore....
 */
public class PullRecyclerView extends RecyclerView {
    /**
     * Negative view types for the two fixed rows. The owner's adapter must not use -1000 or -1001
     * itself, or its rows would be created as header or footer.
     */
    private static final int TYPE_HEAD = -1000;
    private static final int TYPE_MORE = -1001;
    /**
     * Milliseconds that the success or failure state stays visible before the header hides or the
     * footer is told onLoadComplete.
     */
    private static final long RESET_DELAY = 500;

    private boolean refreshEnabled;
    private boolean loadMoreEnabled;
    private boolean refreshing;
    private boolean loadingMore;
    /**
     * Raw y of the previous touch event, or -1 when no gesture is being tracked.
     */
    private float lastY = -1;
    private ActionCallback actionCallback;
    private AbRefreshHeadView headView;
    private AbRefreshMoreView moreView;
    private WrapAdapter wrapAdapter;

    public PullRecyclerView(@NonNull Context context) {
        super(context);
    }

    public PullRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PullRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        // Each call builds a new wrapper that registers an observer on the given adapter; a null
        // adapter clears the list.
        wrapAdapter = adapter == null ? null : new WrapAdapter(adapter);
        super.setAdapter(wrapAdapter);
    }

    public void setRefreshEnabled(boolean enabled) {
        refreshEnabled = enabled;
        // Adding or removing the header changes the row count and shifts every position, so the
        // whole list is refreshed.
        notifyRowsChanged();
    }

    public void setLoadMoreEnabled(boolean enabled) {
        loadMoreEnabled = enabled;
        notifyRowsChanged();
    }

    public void setActionCallback(ActionCallback callback) {
        actionCallback = callback;
    }

    public void setRefreshHeadView(AbRefreshHeadView view) {
        headView = view;
        // The view starts in its reset state, whatever it showed before.
        headView.onReset();
        notifyRowsChanged();
    }

    public void setRefreshMoreView(AbRefreshMoreView view) {
        moreView = view;
        moreView.onReset();
        notifyRowsChanged();
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public boolean isLoadingMore() {
        return loadingMore;
    }

    /**
     * Shows the header as if pulled past its trigger and asks the callback for a refresh.
     */
    public void startRefresh() {
        // Nothing happens without a header or while a refresh is running, so the callback is not
        // asked twice.
        if (!hasHead() || refreshing) {
            return;
        }
        scrollToPosition(0);
        // The header is shown at exactly the trigger height, the same height a release past the
        // trigger settles at.
        headView.setVisibleHeight(headView.getTriggerDistance());
        beginRefresh();
    }

    public void finishRefreshSuccess() {
        finishRefresh(true);
    }

    public void finishRefreshFailure() {
        finishRefresh(false);
    }

    public void finishLoadMoreSuccess() {
        finishLoadMore(true);
    }

    public void finishLoadMoreFailure() {
        finishLoadMore(false);
    }

    private boolean hasHead() {
        return refreshEnabled && headView != null;
    }

    private boolean hasMore() {
        return loadMoreEnabled && moreView != null;
    }

    private void notifyRowsChanged() {
        if (wrapAdapter != null) {
            wrapAdapter.notifyDataSetChanged();
        }
    }

    private void beginRefresh() {
        refreshing = true;
        headView.onRefreshing();
        if (actionCallback != null) {
            actionCallback.onPrimary();
        }
    }

    private void finishRefresh(boolean success) {
        // The flag is cleared before the early return, so a missing header cannot leave the list
        // stuck in refreshing.
        refreshing = false;
        if (headView == null) {
            return;
        }
        if (success) {
            headView.onRefreshSucceeded();
        } else {
            headView.onRefreshFailed();
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips the hide if a new refresh began within RESET_DELAY, so that refresh's
                // header is not collapsed.
                if (!refreshing) {
                    headView.animateToHeight(0);
                    headView.onReset();
                }
            }
        }, RESET_DELAY);
    }

    private void finishLoadMore(boolean success) {
        loadingMore = false;
        if (moreView == null) {
            return;
        }
        if (success) {
            moreView.onLoadSucceeded();
        } else {
            moreView.onLoadFailed();
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Same guard as for the header: a load begun within the delay keeps its loading
                // state.
                if (!loadingMore) {
                    moreView.onLoadComplete();
                }
            }
        }, RESET_DELAY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Pull handling runs only with a header and no refresh in progress; otherwise events go
        // straight to RecyclerView.
        if (hasHead() && !refreshing) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastY = e.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE: {
                    // A move with no tracked down event starts tracking here, so its first step is
                    // zero.
                    if (lastY < 0) {
                        lastY = e.getRawY();
                    }
                    // Half of the finger movement goes to the header, e.g. a 120 px drag grows it
                    // by 60 px.
                    float dy = (e.getRawY() - lastY) / 2;
                    lastY = e.getRawY();
                    int oldHeight = Math.max(headView.getVisibleHeight(), 0);
                    // Acts only when the list cannot scroll up, i.e. it is at the top. While the
                    // header is open, an upward drag shrinks the header instead of scrolling the
                    // list.
                    if (!canScrollVertically(-1) && (dy > 0 || oldHeight > 0)) {
                        int height = Math.max((int) (oldHeight + dy), 0);
                        int trigger = headView.getTriggerDistance();
                        // onPullStart and onReleaseReady fire each time the height crosses 0 or
                        // the trigger going up.
                        if (oldHeight == 0 && height > 0) {
                            headView.onPullStart();
                        }
                        headView.setVisibleHeight(height);
                        if (oldHeight < trigger && height >= trigger) {
                            headView.onReleaseReady();
                        }
                        // The event is consumed, so RecyclerView does not also scroll while the
                        // header moves.
                        return true;
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    lastY = -1;
                    int height = headView.getVisibleHeight();
                    // A release at or past the trigger settles the header at the trigger height
                    // and begins the refresh; a release short of it hides the header without a
                    // refresh.
                    if (height >= headView.getTriggerDistance()) {
                        headView.animateToHeight(headView.getTriggerDistance());
                        beginRefresh();
                    } else if (height > 0) {
                        headView.animateToHeight(0);
                        headView.onReset();
                    }
                    break;
                }
            }
        }
        return super.onTouchEvent(e);
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // Only a downward scroll, with a footer present and nothing loading or refreshing, can
        // start a load.
        if (dy <= 0 || !hasMore() || loadingMore || refreshing || wrapAdapter == null) {
            return;
        }
        LayoutManager manager = getLayoutManager();
        // Only a LinearLayoutManager is checked. The footer counts as reached when it is the last
        // visible row, e.g. 20 owner rows plus header and footer make 22 rows, so the footer is
        // position 21.
        if (manager instanceof LinearLayoutManager
                && ((LinearLayoutManager) manager).findLastVisibleItemPosition() == wrapAdapter.getItemCount() - 1) {
            loadingMore = true;
            moreView.onLoading();
            if (actionCallback != null) {
                actionCallback.onSecondary();
            }
        }
    }

    /**
     * Holder for the header or footer view; the wrapper never binds it.
     */
    private static class FixedHolder extends ViewHolder {
        FixedHolder(AbRefreshView view) {
            super(view);
        }
    }

    /**
     * The owner's adapter with the header and footer rows around it; the owner's change
     * notices are passed on shifted past the header.
     */
    private class WrapAdapter extends Adapter<ViewHolder> {
        private final Adapter inner;

        WrapAdapter(Adapter adapter) {
            inner = adapter;
            // Each owner notice is passed on with its positions moved down past the header row,
            // e.g. an insert at 0 becomes an insert at 1 while the header is shown.
            inner.registerAdapterDataObserver(new AdapterDataObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onItemRangeChanged(int start, int count) {
                    notifyItemRangeChanged(start + headCount(), count);
                }

                @Override
                public void onItemRangeChanged(int start, int count, @Nullable Object payload) {
                    notifyItemRangeChanged(start + headCount(), count, payload);
                }

                @Override
                public void onItemRangeInserted(int start, int count) {
                    notifyItemRangeInserted(start + headCount(), count);
                }

                @Override
                public void onItemRangeRemoved(int start, int count) {
                    notifyItemRangeRemoved(start + headCount(), count);
                }

                @Override
                public void onItemRangeMoved(int from, int to, int count) {
                    notifyItemMoved(from + headCount(), to + headCount());
                }
            });
        }

        private int headCount() {
            // This is read on every call, so turning the header on or off shifts all owner
            // positions at once.
            return hasHead() ? 1 : 0;
        }

        @Override
        public int getItemCount() {
            return headCount() + inner.getItemCount() + (hasMore() ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {
            if (position < headCount()) {
                return TYPE_HEAD;
            }
            position -= headCount();
            // Positions past the owner's rows are the footer; owner view types pass through
            // unchanged.
            return position < inner.getItemCount() ? inner.getItemViewType(position) : TYPE_MORE;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == TYPE_HEAD) {
                return new FixedHolder(headView);
            }
            if (viewType == TYPE_MORE) {
                return new FixedHolder(moreView);
            }
            return inner.onCreateViewHolder(parent, viewType);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            if (!(holder instanceof FixedHolder)) {
                // The header and footer are driven by the refresh calls, not by binding. Owner
                // rows are bound at their position minus the header row.
                inner.onBindViewHolder(holder, position - headCount());
            }
        }
    }
}

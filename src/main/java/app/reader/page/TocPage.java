/*
 * Shows a book's table of contents under a header with cover, title and author. TocAdapter sizes
 * the list from the page's item count and binds each row from getItem, using the adapter position
 * directly as the chapter index. The row equal to getHostPosition is marked selected. Tapping any
 * other row reports its index to TocCallback. A downward-settled scroll that reaches the last row
 * calls release on the source. On attach, book info is shown at once and replaced when BookManager
 * delivers it, along with the cover bitmap.
 */
package app.reader.page;

import androidx.annotation.NonNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.DebouncedViewClickListener;
import app.theme.BookManager;
import app.theme.Theme;
import app.model.BookInfo;
import app.model.Chapter;
import app.util.Logger;
import app.util.UiUtils;

import com.news.quwen.R;
import com.news.quwen.views.BookCoverView;

public class TocPage extends BasePageView {
    public interface TocCallback extends BasePageView.PageHostSource {

        /**
         * Receives the tapped row's adapter position as the chapter number.
         */
        void onChapterSelected(int chapterNo);
    }

    private class TocAdapter extends RecyclerView.Adapter<TocAdapter.TocHolder> {
        @Override
        public int getItemCount() {
            return TocPage.this.getItemCount();
        }

        @Override
        public void onBindViewHolder(@NonNull final TocHolder h, final int position) {
            try {
                h.bindTitle(position);
            } catch (Throwable ex) {
                Logger.error(ex);
            }
        }

        @Override
        @NonNull
        public TocHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new TocHolder(LayoutInflater.from(getContextOf())
                    .inflate(R.layout.toc_item, parent, false));
        }

        public class TocHolder extends RecyclerView.ViewHolder {
            private TextView titleView;

            public TocHolder(@NonNull View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.toc_item_title);
                // Debounced so rapid repeated taps do not fire several selections.
                itemView.setOnClickListener(new DebouncedViewClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        onItemClicked();
                    }
                });
            }

            private void onItemClicked() {
                try {
                    // A negative adapter position means the holder is not currently tied to a row.
                    int pos = getAdapterPosition();
                    if (pos < 0) {
                        Logger.error("bad position");
                        return;
                    }

                    int lastChapterNo = getHostPosition();
                    // Tapping the chapter already current does nothing.
                    if (lastChapterNo != pos) {
                        Logger.debug(String.format("go to chapter: %s -> %s", lastChapterNo, pos));
                        callback.onChapterSelected(pos);
                    }
                } catch (Throwable ex) {
                    Logger.error(ex);
                }
            } // onItemClicked

            /**
             * Text colour is reapplied on every bind so a theme change takes effect after
             * notifyDataSetChanged. A null chapter hides its row but still counts in getItemCount.
             */
            private void bindTitle(int position) {
                try {
                    // apply color, used when theme changed
                    getSettings().applyStateTextColor(getContextOf(), titleView);

                    Chapter p = getItem(position);
                    if (p == null) {
                        itemView.setVisibility(View.GONE);
                    } else {
                        itemView.setVisibility(View.VISIBLE);
                        titleView.setText(p.getTitle());
                    }

                    int currentPage = getHostPosition();
                    itemView.setSelected(position == currentPage);
                } catch (Throwable ex) {
                    Logger.error(ex);
                }
            } // bindTitle
        }//TocHolder
    }

    private LinearLayoutManager layoutManager;
    private TocAdapter adapter;
    private TextView titleView;
    private TextView authorView;
    private RecyclerView tocRecycler;
    private BookCoverView coverView;
    private TocCallback callback;

    private void initViews() {
        tocRecycler = findViewById(R.id.toc_recycler);
        layoutManager = new LinearLayoutManager(getContextOf(), RecyclerView.VERTICAL, false);
        tocRecycler.setLayoutManager(layoutManager);

        adapter = new TocAdapter();
        tocRecycler.setAdapter(adapter);

        tocRecycler.addOnScrollListener(new UiUtils.RecyclerScrollListener() {
            @Override
            public void onScrollSettled(@NonNull RecyclerView v, int state, int totalDy) {
                // Only settled scrolls that moved down or not at all check for the bottom.
                if (totalDy >= 0) {
                    loadMoreIfBottom();
                }
            }
        });

        coverView = (BookCoverView) findViewById(R.id.toc_cover);
        // A random background shows until a cover bitmap arrives in onAttach.
        coverView.applyRandomBackground();

        titleView = findViewById(R.id.toc_title);
        authorView = findViewById(R.id.toc_author);

        int sbH = UiUtils.getStatusBarHeight(getContextOf());
        // The status-bar height is passed as one dimension for the top padding view.
        UiUtils.setViewSizeIfSet(findViewById(R.id.toc_top_padding), -200, sbH);
    } // initViews

    private void loadMoreIfBottom() {
        try {
            int visiblePos = layoutManager.findLastVisibleItemPosition();
            // An empty list (-1) or only the first row visible (0) stops here.
            if (visiblePos <= 0) {
                Logger.debug("bad position");
                return;
            }

            int N = getItemCount();
            // With N = 30 rows, a last visible position of 28 returns early; 29 reaches release.
            if (visiblePos < N - 1) {
                Logger.debug(String.format("not bottom yet: %s/%s", visiblePos, N));
                return;
            }

            // bottom
            Logger.debug("try to load more");
            getSource().release();
        } catch (Throwable ex) {
            Logger.error(ex);
        }
    }// loadMoreIfBottom

    public TocPage(@NonNull View root, @NonNull TocCallback callback) {
        super(root, callback);
        this.callback = callback;
        initViews();
    }

    @Override
    public void bind(Theme s) {
        try {
            Context c = getContextOf();
            // notifyDataSetChanged rebinds each row so bindTitle reapplies the new theme's
            // colours.
            getRootView().setBackgroundColor(s.getPrimaryColor(c));
            s.applyBodyColor(c, titleView);
            s.applySubtitleColor(c, authorView);
            adapter.notifyDataSetChanged();
        } catch (Throwable ex) {
            Logger.error(ex);
        }
    }

    @Override
    public void onAttach() {
        try {
            // Callbacks may arrive after this method returns; a null bitmap leaves the current
            // cover in place.
            BookManager.getInstance().loadCover(getBookInfo(), new BookManager.CoverListener() {
                @Override
                public void onInfoLoaded(BookInfo info) {
                    showBookInfo(info);
                }

                @Override
                public void onCoverLoaded(BookInfo info, Bitmap bm) {
                    if (bm != null) {
                        try {
                            coverView.setCover(new BitmapDrawable(getContextOf().getResources(), bm));
                        } catch (Throwable ex) {
                            Logger.error(ex);
                        }
                    }
                }
            });
            // Shows the page's own book info right away, before the loader reports anything.
            showBookInfo(null);
        } catch (Throwable ex) {
            Logger.error(ex);
        }
    }

    private void showBookInfo(BookInfo info) {
        try {
            // A null argument falls back to the page's own book info.
            if (info == null) {
                info = getBookInfo();
            }
            titleView.setText(info.getTitle());
            authorView.setText(info.getAuthor());
            coverView.setTitle(info.getTitle());
        } catch (Throwable ex) {
            Logger.error(ex);
        }
    }

    @Override
    public void onDetach() {
        refreshAdapter();
    }

    public void refreshAdapter() {
        try {
            adapter.notifyDataSetChanged();
        } catch (Throwable ex) {
            Logger.error(ex);
        }
    }

    public void scrollToCurrentChapter() {
        try {
            // Rows are rebound first so the selection highlight matches the position scrolled to;
            // a negative position skips the scroll.
            adapter.notifyDataSetChanged();
            int scrollTo = getHostPosition();
            if (scrollTo >= 0) {
                Logger.debug("scroll to " + scrollTo);
                layoutManager.scrollToPosition(scrollTo);
            }
        } catch (Throwable ex) {
            Logger.error(ex);
        }
    }
}

/*
 * Shows books in a three-column grid split into titled groups. The outer view keeps the ordered
 * list of groups. countItems, findBook, findGroup and getItemViewType each map a flat adapter
 * position back onto that list by walking the groups and counting one title item plus that group's
 * books. The span lookup uses the same mapping, so a title fills a whole row and each book takes
 * one column. Groups come from addGroup and are filled through their own addBooks or setBooks,
 * each of which redraws the whole adapter; a book click goes to the listener of the group that
 * holds the book.
 */
package com.news.quwen.views.reading;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.DebouncedViewClickListener;
import app.recycler.NodeViewHolder;
import app.recycler.SpacingItemDecoration;
import app.theme.BookManager;
import app.model.BookInfo;
import app.util.Logger;
import app.util.UiUtils;

import com.news.quwen.R;
import com.news.quwen.views.BookCoverView;

import java.util.ArrayList;
import java.util.List;

public class BookGridView extends RecyclerView{
    /**
     * Created in init with three spans; both the title span size and the cover width read its span
     * count, so changing it changes both.
     */
    public GridLayoutManager gridLayoutManager;
    public BookGridAdapter bookAdapter;
    /**
     * Order here is display order; every position lookup walks this list from the start, so each
     * lookup costs time in proportion to the number of groups.
     */
    public List<BookGroup> groups = new ArrayList<>();

    public BookGridView(@NonNull Context context) {
        super(context);
        init();
    }

    public BookGridView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BookGridView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    // Each group takes one title row followed by one row per book.
    private int countItems(){
        int count = 0;
        for (BookGroup group : groups) {
            count += 1 + group.books.size();
        }
        return count;
    }

    private void init(){
        gridLayoutManager = new GridLayoutManager(getContext(), 3);
        // Without this lookup every item, titles included, would take a single column.
        gridLayoutManager.setSpanSizeLookup(new GroupSpanLookup());
        setLayoutManager(gridLayoutManager);

        // A 5dp gap between cells, converted to pixels for the decoration.
        int spacing = UiUtils.dpToPx(5.0F);
        addItemDecoration(new SpacingItemDecoration(spacing));

        bookAdapter = new BookGridAdapter();
        setAdapter(bookAdapter);
    }

    /**
     * View types returned by getItemViewType; EMPTY covers negative or out-of-range positions and
     * is given a blank holder.
     */
    public static final int VIEW_TYPE_EMPTY = 0;
    public static final int VIEW_TYPE_BOOK = 1;
    public static final int VIEW_TYPE_TITLE = 2;

    /**
     * Maps an adapter position to a book, or null for title positions and positions past the end.
     * Example with group A of 2 books and group B of 1: position 4 passes A (diff is 3, not below
     * 2, and sum becomes 3), then in B sum becomes 4 and diff 0 returns B's first book.
     */
    private BookInfo findBook(int position){
        if (position < 0){
            return null;
        }

        int sum = 0;
        for (BookGroup group : groups) {
            // sum equals the position only at a group's title item, which has no book.
            if (sum == position) {
                Logger.error("group item: " + position);
                return null;
            }

            sum += 1;

            // diff is the index into this group's books once its title has been counted.
            int diff = position - sum;
            if (diff >= 0 && diff < group.books.size()) {
                return group.books.get(diff);
            }

            sum += group.books.size();
        }

        Logger.error("bad position: " + position);
        return null;
    }

    /**
     * Returns the group that owns a position. A title position always matches; a book position
     * returns its group only when isTitle is false, so a title holder bound at a book position
     * gets null. In the example above, position 2 returns A for a book lookup and null for a title
     * lookup.
     */
    private BookGroup findGroup(int position, boolean isTitle){
        if (position < 0){
            return null;
        }

        int sum = 0;
        for (BookGroup group : groups) {
            if (sum == position) {
                return group;
            }

            sum += 1;
            sum += group.books.size();

            // sum now points just past this group's last book, so any smaller position lies inside
            // this group.
            if (position < sum) {
                if (isTitle) {
                    Logger.error("book item: " + position);
                    return null;
                } else {
                    return group;
                }
            }
        }

        Logger.warn("bad position: " + position);
        return null;
    }

    /**
     * Same walk as findBook: each group's first position is its title, and the rest up to the
     * group's end are books; anything past the last group, such as 5 in the example above, is
     * EMPTY.
     */
    private int getItemViewType(int position){
        if (position < 0){
            return VIEW_TYPE_EMPTY;
        }

        int sum = 0;
        for (BookGroup group : groups) {
            if (sum == position) {
                return VIEW_TYPE_TITLE;
            }

            sum += 1;
            sum += group.books.size();
            if (sum > position) {
                return VIEW_TYPE_BOOK;
            }
        }

        return VIEW_TYPE_EMPTY;
    }

    public class GroupSpanLookup extends GridLayoutManager.SpanSizeLookup{
        @Override
        public int getSpanSize(int position) {
            // Titles take all spans, so each starts its own row; books take one span each, giving
            // three per row.
            return getItemViewType(position) == VIEW_TYPE_TITLE? gridLayoutManager.getSpanCount() : 1;
        }
    }

    /**
     * Count, type and binding are all recomputed from groups on every call, so any change to
     * groups must be followed by a notify call before the grid shows it.
     */
    public class BookGridAdapter extends RecyclerView.Adapter<BookGridAdapter.BaseViewHolder>{

        @NonNull
        @Override
        public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            switch (viewType){
                case VIEW_TYPE_BOOK: {
                    View itemView = LayoutInflater.from(getContext()).inflate(R.layout.book_grid_item, parent, false);
                    return new BookViewHolder(itemView);
                }
                case VIEW_TYPE_TITLE: {
                    View itemView = LayoutInflater.from(getContext()).inflate(R.layout.book_grid_title_item, parent, false);
                    return new TitleViewHolder(itemView);
                }
                default:{
                    // Blank holder for EMPTY positions, so a view is always created even for an
                    // unexpected position.
                    FrameLayout itemView = new FrameLayout(getContext());
                    itemView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                    return new EmptyViewHolder(itemView);
                }
            }
        }

        @Override
        public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            return countItems();
        }

        @Override
        public int getItemViewType(int position) {
            return BookGridView.this.getItemViewType(position);
        }

        /**
         * Common base so the adapter can hold all three holder kinds under one type.
         */
        public abstract class BaseViewHolder extends NodeViewHolder {
            public BaseViewHolder(@NonNull View itemView) {
                super(itemView);
            }
        }

        public class BookViewHolder extends BaseViewHolder{
            public BookCoverView bookCover;
            /**
             * The book this holder was last bound to; holders are recycled, so a pending cover
             * load checks it before drawing.
             */
            private BookInfo boundBook;

            public BookViewHolder(@NonNull View itemView) {
                super(itemView);
                initViews();
            }

            private void initViews(){
                bookCover = (BookCoverView) findViewById(R.id.book_cover);
                // Screen width divided by span count plus one, e.g. 1080px / 4 = 270px, which
                // keeps each cover narrower than a full third of the row.
                int width = UiUtils.getScreenWidth(BookGridView.this.getContext()) / (gridLayoutManager.getSpanCount() + 1);
                bookCover.setWidth(width);
                DebouncedViewClickListener listener = new DebouncedViewClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        openBook();
                    }
                };
                // The tap resolves its book from the holder's position at tap time, not from the
                // book bound earlier.
                itemView.setOnClickListener(listener);
            }

            @Override
            public void onBind(int position) {
                try {
                    BookInfo book = findBook(position);
                    // Stored before the null check, so a failed lookup also clears the link and a
                    // pending cover for the previous book is dropped.
                    boundBook = book;
                    if (book == null){
                        Logger.error("bad book at " + position);
                        return;
                    }

                    bookCover.setTitle(book.getTitle());

                    // Clears any cover left from an earlier bind while the new one loads.
                    Drawable placeholder = new ColorDrawable(Color.TRANSPARENT);
                    bookCover.setCover(placeholder);

                    final BookInfo requested = book;
                    BookManager.getInstance().loadCover(book, new NodeViewHolder.ImageLoadListener() {
                        @Override
                        public void onFailed(BookInfo book) {
                        }

                        @Override
                        public void onLoaded(BookInfo book, Bitmap coverBitmap) {
                            // Reference check: if the holder was rebound to another book before
                            // the load finished, the bitmap is ignored rather than shown in the
                            // wrong cell.
                            if (coverBitmap != null && requested == boundBook) {
                                try {
                                    Drawable drawable = new BitmapDrawable(BookGridView.this.getContext().getResources(), coverBitmap);
                                    bookCover.setCover(drawable);
                                }catch (Throwable e){
                                    Logger.error(e);
                                }
                            }
                        }
                    });
                }catch (Throwable e){
                    Logger.error(e);
                }
            }

            /**
             * Resolves the book and group from the current bound position, so a click after the
             * data changed acts on whatever is now at that position.
             */
            private void openBook(){
                try{
                    int position = getBoundPosition();
                    BookInfo book = findBook(position);
                    if (book == null){
                        Logger.error("bad book at " + position);
                        return;
                    }

                    // isTitle is false because this position is a book item; true would return
                    // null here.
                    BookGroup group = findGroup(position, false);
                    if (group == null){
                        Logger.error("can NOT get group: " + position);
                        return;
                    }

                    // With no listener on the group, the click is ignored.
                    if (group.listener != null) {
                        group.listener.onBookClick(book);
                    }
                }catch (Throwable e){
                    Logger.error(e);
                }
            }
        }

        public class TitleViewHolder extends BaseViewHolder{
            public TextView titleView;

            public TitleViewHolder(@NonNull View itemView) {
                super(itemView);
                titleView = (TextView) findViewById(R.id.item_title);
            }

            @Override
            public void onBind(int position) {
                try {
                    // true makes a book position return null here instead of a group.
                    BookGroup group = findGroup(position, true);
                    if (group == null){
                        Logger.error("bad group at: " + position);
                        return;
                    }

                    titleView.setText(group.title);
                }catch (Throwable e){
                    Logger.error(e);
                }
            }
        }

        public class EmptyViewHolder extends BaseViewHolder{
            public EmptyViewHolder(@NonNull View itemView) {
                super(itemView);
            }

            @Override
            public void onBind(int position) {
            }
        }
    }

    /**
     * One section of the grid; as an inner class, its edits can notify the outer view's adapter.
     */
    public class BookGroup{
        public String title;
        public BookClickListener listener;
        public List<BookInfo> books = new ArrayList<>();

        /**
         * Appends books; null or empty input does nothing and skips the redraw.
         */
        public void addBooks(List<BookInfo> books){
            try{
                if (books == null || books.isEmpty()) {
                    return;
                }
                this.books.addAll(books);
                bookAdapter.notifyDataSetChanged();
            }catch (Throwable e){
                Logger.error(e);
            }
        }

        public void setBooks(List<BookInfo> books){
            try{
                // A redraw is needed if the old list had books or the new one has any; going from
                // empty to empty changes nothing.
                boolean changed = !this.books.isEmpty();
                this.books.clear();
                if (!(books == null || books.isEmpty())) {
                    this.books.addAll(books);
                    changed = true;
                }

                if (changed) {
                    bookAdapter.notifyDataSetChanged();
                }
            }catch (Throwable e){
                Logger.error(e);
            }
        }
    }

    /**
     * Appends a new group at the end with no books, so only its title shows until books are added;
     * returns null if creation throws.
     */
    public BookGroup addGroup(String title, BookClickListener listener){
        try{
            BookGroup group = new BookGroup();
            group.title = title;
            group.listener = listener;

            groups.add(group);
            bookAdapter.notifyDataSetChanged();
            return group;
        }catch (Throwable e){
            Logger.error(e);
        }
        return null;
    }

    public interface BookClickListener{
        void onBookClick(BookInfo book);
    }

}

/*
 * Shows a book's detail page with its title, author, cover, source site and description, plus
 * buttons to add the book to the shelf and to open the reader. onCreate reads the book from the
 * page arguments, fills the views and loads the cover asynchronously. When the book has no rich or
 * plain description yet, it asks BookManager to open the book and fills the description from the
 * result. The add button's label follows BookManager's shelf state for the book's id.
 */
package app.theme;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.DebouncedViewClickListener;
import app.model.BookInfo;
import app.util.ImageLoader;
import app.util.Logger;
import app.util.TextUtil;

import com.news.quwen.R;

public class BookInfoPage extends TabScreen {
    public BookInfo book;
    public TextView titleView;
    public TextView authorView;
    public TextView summaryView;
    public TextView sourceView;
    public ImageView coverView;
    public Button addButton;

    /**
     * Picks the description in this order: rich description rendered as HTML, then plain
     * description, then summary. It returns true only for the first two, so a summary alone is
     * shown but still returns false, and onCreate then goes on to request the book.
     */
    private boolean attachManager(BookInfo manager) {
        if (manager == null) {
            return false;
        }
        try {
            String richDesc = manager.getRichDesc();
            if (TextUtil.isNotEmpty(richDesc)) {
                summaryView.setText(Html.fromHtml(richDesc));
                return true;
            }
            String desc = manager.getDesc();
            if (TextUtil.isNotEmpty(desc)) {
                summaryView.setText(desc);
                return true;
            }
            String summary = manager.getSummary();
            if (TextUtil.isNotEmpty(summary)) {
                summaryView.setText(summary);
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
        return false;
    }

    private void startReader() {
        try {
            getTabModel().openReader(book, 1);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    private void updateAddButton() {
        try {
            // A null book, or a book not on the shelf, shows the add label; otherwise the added
            // label is shown.
            boolean onShelf = book != null && BookManager.getInstance().isOnShelf(book.getId());
            addButton.setText(onShelf ? R.string.action_added_to_shelf : R.string.action_add_to_shelf);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // When the argument is missing, the page finishes before setContentLayout runs, so none of
        // the view fields are set.
        book = getArguments().getTyped("book", BookInfo.class);
        if (book == null) {
            Logger.error("bad book");
            finish();
            return;
        }
        BookManager.getInstance().reportBookOpen(book);
        setContentLayout(R.layout.book_info_page);
        titleView = (TextView) findViewById(R.id.book_info_title);
        authorView = (TextView) findViewById(R.id.book_info_author);
        coverView = (ImageView) findViewById(R.id.book_info_cover);
        summaryView = (TextView) findViewById(R.id.book_info_summary);
        sourceView = (TextView) findViewById(R.id.book_info_source);
        findViewById(R.id.btn_back).setOnClickListener(new DebouncedViewClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                pop();
            }
        });
        String cover = book.getCover();
        if (TextUtil.isNotEmpty(cover)) {
            // A null bitmap leaves coverView unchanged, and setting the drawable is guarded so
            // that a failure in the callback is only logged.
            ImageLoader.getInstance().loadAsync(cover, new ImageLoader.BitmapCallback() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap) {
                    if (bitmap != null) {
                        try {
                            coverView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                }
            });
        }
        titleView.setText(book.getTitle());
        authorView.setText(book.getAuthor());
        // The source line is the prefix string followed directly by the site id, with no
        // separator. It falls back to the unknown string when the lookup returns empty.
        String book_source = getContext().getString(R.string.book_source);
        String sourceName = BookManager.getInstance().findOwnerSiteId(book);
        String sourceNameDesc = TextUtil.isNotEmpty(sourceName) ? sourceName : getContext().getString(R.string.unknown);
        String sourceDesc = book_source + sourceNameDesc;
        sourceView.setText(sourceDesc);
        boolean found = attachManager(book);
        if (!found) {
            BookManager.getInstance().openBook(book, new BookManager.BookListener() {
                @Override
                public void onBookReady(BookInfo book) {
                    try {
                        if (book != null) {
                            // Merges the fetched fields into the page's own book, so later shelf
                            // adds and reader opens see them; the description is then filled from
                            // the fetched book.
                            BookInfoPage.this.book.merge(book);
                        }
                        attachManager(book);
                    } catch (Throwable e) {
                        Logger.error(e);
                    }
                }
            });
        }
        // The button is looked up here, before the updateAddButton call at the end of onCreate
        // that relies on it.
        addButton = (Button) findViewById(R.id.book_info_button_add);
        addButton.setOnClickListener(new DebouncedViewClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                try {
                    // Re-reading the shelf state right after adding updates the label immediately.
                    BookManager.getInstance().addToShelf(book);
                    updateAddButton();
                } catch (Throwable e) {
                    Logger.error(e);
                }
            }
        });
        findViewById(R.id.book_info_button_read).setOnClickListener(new DebouncedViewClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                startReader();
            }
        });
        updateAddButton();
        getTabModel().refresh();
    }
}

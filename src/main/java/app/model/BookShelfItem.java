/*
 * A shelf entry whose JSON holds only an id and a title. The full BookInfo is resolved lazily by
 * getBook through BookManager and cached in the public book field, which setBook can also fill
 * directly.
 */
package app.model;

import app.theme.BookManager;
import app.util.JsonStore;

import org.json.JSONObject;

public class BookShelfItem extends JsonStore {

    public BookInfo book;

    public BookShelfItem(JSONObject json) {
        super(json);
    }

    public BookShelfItem(String id, String title) {
        super(null);

        setId(id);
        setTitle(title);
    }

    public String getId() {
        return getString("id", (String) null);
    }

    public void setId(String value) {
        put("id", value);
    }

    public String getTitle() {
        return getString("title", (String) null);
    }

    public void setTitle(String value) {
        put("title", value);
    }

    public void setBook(BookInfo value) {
        book = value;
    }

    public BookInfo getBook() {
        // A null lookup result is not cached, so the lookup runs again on each call until it finds
        // a book.
        if ( book == null )
            book = BookManager
                    .getInstance()
                    .findBookById(getId());

        return book;
    }

    public String getDisplayName() {
        return getTitle();
    }
}

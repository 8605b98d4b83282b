/*
 * Holds an ordered list of books alongside a map from id to book, keeping one entry per id. Adding
 * a book whose id is already present replaces it at its old position, while a new id is appended.
 * getBooks hands out a copy of the list.
 */
package app.theme;

import app.model.BookInfo;
import app.util.Logger;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookShelf {
    public final Map<String, BookInfo> booksByName;
    public final List<BookInfo> books;
    public String name;

    public BookShelf(String name) {
        booksByName = new HashMap<>();
        books = new ArrayList<>();
        this.name = name;
    }

    /**
     * A linear search by id; it returns -1 for an empty key or when no book matches.
     */
    private int indexOfBook(String key) {
        if (!TextUtil.isNotEmpty(key)) {
            return -1;
        }
        for (int i = 0; i < books.size(); i++) {
            BookInfo book = books.get(i);
            if (key.equals(book.getId())) {
                return i;
            }
        }
        return -1;
    }

    public int size() {
        return books.size();
    }

    public void addBook(BookInfo book) {
        try {
            // A null book, or a book without a title, is logged and not added.
            if (book == null || (!book.hasTitle())) {
                Logger.error("bad book: " + book);
                return;
            }
            String id = book.getId();
            if (booksByName.containsKey(id)) {
                int i = indexOfBook(id);
                if (i >= 0) {
                    // Replacing in place keeps the shelf's order when a book is updated.
                    books.set(i, book);
                } else {
                    books.add(book);
                }
            } else {
                books.add(book);
            }
            booksByName.put(id, book);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    public void addBooks(Collection<BookInfo> bookInfos) {
        if (bookInfos == null) {
            return;
        }
        try {
            for (BookInfo book : bookInfos) {
                addBook(book);
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    public List<BookInfo> getBooks() {
        // Returns a new list, so callers that add or remove entries do not change the shelf's own
        // list.
        return new ArrayList<BookInfo>(books);
    }

    public String getName() {
        return name;
    }
}

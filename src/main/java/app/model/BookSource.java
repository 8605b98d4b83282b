/*
 * Pairs a book with a source through "key" and "store" strings, and embeds the book's JSON under
 * "info".
 */
package app.model;

import app.util.JsonStore;

import org.json.JSONObject;

public class BookSource extends JsonStore {

    public BookSource(JSONObject json) {
        super(json);
    }

    public String getKey() {
        return getString("key", (String) null);
    }

    public void setKey(String value) {
        put("key", value);
    }

    public String getStore() {
        return getString("store", (String) null);
    }

    public void setStore(String value) {
        put("store", value);
    }

    public void setBookInfo(BookInfo value) {
        // A null book leaves any existing "info" untouched rather than clearing it.
        if (value == null) return;
        put("info", value.copyJson());
    }

    public BookInfo getBookInfo() {
        // Each call wraps the stored object in a new BookInfo with no source set.
        final JSONObject info = getObjectField("info");
        return info == null ? null : new BookInfo(info);
    }
}

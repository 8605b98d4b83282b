/*
 * Keeps a shelf's entries as a JSON array under "items". Each element is wrapped as a
 * BookShelfItem on read, and each item's JSON is put back into a new array on write.
 */
package app.model;

import app.util.JsonStore;
import app.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookShelfList extends JsonStore {

    public BookShelfList(JSONObject json) {
        super(json);
    }

    public List<BookShelfItem> getItems() {
        // Every call builds new wrapper objects from the array. Elements that are not JSON objects
        // map to null in the getter.
        return getList("items", new ArrayList<BookShelfItem>(), new ValueGetter<BookShelfItem>() {
            @Override
            public BookShelfItem get(Object value) {
                return (value instanceof JSONObject) ? new BookShelfItem((JSONObject) value) : null;
            }
        });
    }

    public void setItems(List<BookShelfItem> items) {
        // A null list stores an empty array and null entries are skipped; the whole array is
        // replaced, not appended to. Errors are logged, not thrown.
        try {
            final JSONArray arr = new JSONArray();

            if (items != null) {
                for (BookShelfItem item : items) {
                    if (item == null) continue;
                    arr.put(item.getJson());
                }
            }

            put("items", arr);
        } catch (Throwable t) {
            Logger.logError(t);
        }
    }
}

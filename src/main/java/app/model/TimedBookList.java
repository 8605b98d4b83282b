/*
 * Keeps a list of BookInfo records under "items" together with an update time in milliseconds
 * under "ut". A subclass's getExpiryMillis sets how long that time stays fresh. touch stamps the
 * current time, and needsRefresh compares it against the expiry.
 */
package app.model;

import app.util.JsonStore;
import app.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class TimedBookList extends JsonStore {

    public TimedBookList(JSONObject json) {
        super(json);
    }

    public long getUpdateTime() {
        return getLong("ut", 0L);
    }

    public void touch() {
        put("ut", System.currentTimeMillis());
    }

    public abstract long getExpiryMillis();

    public boolean isExpired(long timeoutMillis) {
        final long updated = getUpdateTime();

        // A missing or non-positive time means the list was never touched, so it always counts as
        // expired.
        if (updated <= 0) return true;

        // The boundary is inclusive. Example: updated at 1000 with a timeout of 900000 is expired
        // from 901000 onward.
        return (System.currentTimeMillis() >= (updated + timeoutMillis));
    }

    public boolean needsRefresh() {
        return isExpired(getExpiryMillis());
    }

    public void setItems(List<BookInfo> items) {
        // A null list stores an empty array, null entries are skipped, and each item contributes
        // the result of copyJson.
        final JSONArray arr = new JSONArray();

        if (items != null) {
            for (BookInfo item : items) {
                if (item == null) continue;
                arr.put(item.copyJson());
            }
        }

        put("items", arr);
    }

    public List<BookInfo> getItems() {
        // If getList throws, the same list object handed to it is returned after logging.
        final List<BookInfo> list = new ArrayList<>();
        try {
            return getList("items", list, new ValueGetter<BookInfo>() {
                @Override
                public BookInfo get(Object value) {
                    return (value instanceof JSONObject) ? new BookInfo((JSONObject) value) : null;
                }
            });

        } catch (Throwable t) {
            Logger.logError(t);
        }

        return list;
    }
}

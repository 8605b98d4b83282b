/*
 * Caches a list of BookSource entries as JSON under "items", together with the time of the last
 * update. needsUpdate combines the item count with the age check.
 */
package app.model;

import app.util.JsonStore;
import app.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PageListRecord extends JsonStore {

    public PageListRecord(JSONObject obj) {
        super(obj);
    }

    /**
     * Replaces the stored list only when items is non-empty, so a null or empty list keeps the
     * previous items. Null entries are skipped, and any error is logged.
     */
    public void setItems(List<BookSource> items) {
        try {
            if (items != null && !items.isEmpty()) {
                JSONArray jsonArray = new JSONArray();
                for (BookSource item : items) {
                    if (item != null) {
                        JsonStore store = item;
                        jsonArray.put(store.getJson());
                    }
                }
                put("items", jsonArray);
            }
        } catch (Throwable e) {
            Logger.logError(e);
        }
    }

    /**
     * The record is expired once now passes updateTime + expirePeriod. For example, with
     * updateTime 1000 and a period of 500, it is expired after 1500. A record with no update time
     * reads 0, so it counts as expired for any ordinary period.
     */
    public boolean isExpired(long expirePeriod) {
        return System.currentTimeMillis() > getUpdateTime() + expirePeriod;
    }

    /**
     * True when no items are stored or the period has run out.
     */
    public boolean needsUpdate(long expirePeriod) {
        return getItemCount() == 0 || isExpired(expirePeriod);
    }

    public void setUpdateTime(long time) {
        put("updateTime", Long.valueOf(time));
    }

    public int getItemCount() {
        JSONArray items = getArray("items");
        return items != null ? items.length() : 0;
    }

    /**
     * Each stored entry that is a JSON object becomes a BookSource, and any other value maps to
     * null.
     */
    public List<BookSource> getItems() {
        List<BookSource> items = new ArrayList<>();
        getList("items", items, new ValueGetter<BookSource>() {
            @Override
            public BookSource get(Object value) {
                return value instanceof JSONObject ? new BookSource((JSONObject)value) : null;
            }
        });
        return items;
    }

    public long getUpdateTime() {
        return getLong("updateTime", 0L);
    }
}

/*
 * Wraps one chapter's JSON with accessors for its title and url, its position index and a count. A
 * missing index reads as -1 and a missing count as 0.
 */
package app.model;

import app.util.JsonStore;

import org.json.JSONObject;

public class Chapter extends JsonStore {

    public Chapter(JSONObject json) {
        super(json);
    }

    public int getIndex() {
        return getInt("index", -1);
    }

    public void setIndex(int value) {
        put("index", value);
    }

    public String getTitle() {
        return getString("title", (String) null);
    }

    public void setTitle(String value) {
        put("title", value);
    }

    public String getUrl() {
        return getString("url", (String) null);
    }

    public void setUrl(String value) {
        put("url", value);
    }

    public void setCount(long value) {
        put("count", value);
    }

    public long getCount() {
        return getLong("count", 0L);
    }
}

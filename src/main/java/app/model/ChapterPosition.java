/*
 * Wraps one JSON position record: an index, a chapter count and a url. Getters fall back to -1 for
 * the index, 0 for the count and null for the url when a key is missing.
 */
package app.model;

import app.util.JsonStore;

import org.json.JSONObject;

public class ChapterPosition extends JsonStore {
    public ChapterPosition(JSONObject obj) {
        super(obj);
    }

    public void setChapterCount(int count) {
        put("chapter_count", Integer.valueOf(count));
    }

    public void setIndex(int index) {
        put("index", Integer.valueOf(index));
    }

    public int getChapterCount() {
        return getInt("chapter_count", 0);
    }

    public int getIndex() {
        // -1 marks a position whose index was never set, since real chapter indexes start at 0.
        return getInt("index", -1);
    }

    public String getUrl() {
        return getString("url", (String)null);
    }

    public void setUrl(String url) {
        put("url", url);
    }

}

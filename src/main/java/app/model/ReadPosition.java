/*
 * Stores a reading position in JSON as a chapter index plus an offset within that chapter. Both
 * read back as -1 when absent, so a position built from empty JSON reports neither.
 */
package app.model;

import app.util.JsonStore;

import org.json.JSONObject;

public class ReadPosition extends JsonStore {

    public ReadPosition(int index, long offset) {
        super(null);

        setChapterIndex(index);
        setChapterOffset(offset);
    }

    public ReadPosition(JSONObject json) {
        super(json);
    }

    public void setChapterIndex(int value) {
        put("chapter_index", value);
    }

    public void setChapterOffset(long value) {
        put("chapter_offset", value);
    }

    public int getChapterIndex() {
        return getInt("chapter_index", -1);
    }

    public long getChapterOffset() {
        return getLong("chapter_offset", -1L);
    }
}

/*
 * Keeps a book's chapter list in a JSON object. The object holds an ordered "chapters" array, two
 * optional checkpoints under "last_cp" and "next_cp", and a "toc_sn" counter. Chapters go in
 * through putChapter, which the add methods call with -1 to append. They come out through
 * getChapterJson, which the typed getters wrap with a Converter. Passing null to a checkpoint
 * setter removes that key.
 */
package app.model;

import androidx.annotation.NonNull;

import app.util.Converter;
import app.util.JsonStore;
import app.util.Logger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChapterListRecord extends JsonStore {
    public static final String CHAPTERS_KEY = "chapters";

    public ChapterListRecord(JSONObject obj) {
        super(obj);
    }

    /**
     * Returns the index used, or -1 for a null chapter or any thrown error. A negative chapterId
     * means append: with 3 chapters stored, it becomes 3. An existing index is overwritten, and
     * JSONArray.put null-pads an index past the end.
     */
    public int putChapter(int chapterId, Chapter chapter) {
        try {
            if (chapter == null) {
                Logger.logErrorMessage("bad chapter");
                return -1;
            }
            // The array is created and attached on first use, so an empty record still accepts its
            // first chapter.
            JSONArray chapters = getArray(CHAPTERS_KEY);
            if (chapters == null) {
                chapters = new JSONArray();
                put(CHAPTERS_KEY, chapters);
            }
            if (chapterId < 0) {
                chapterId = chapters.length();
            }
            // The index is set on the chapter before its JSON is copied, so the stored entry is
            // taken after that update.
            chapter.setIndex(chapterId);
            chapters.put(chapterId, chapter.copyJson());
            return chapterId;
        } catch (Throwable e) {
            Logger.logError(e);
        }
        return -1;
    }

    public int addChapter(Chapter chapter) {
        return putChapter(-1, chapter);
    }

    public Chapter getChapter(int i) {
        return getChapterWith(i, new Converter<Chapter>() {
            @Override
            public Chapter convert(JSONObject json) {
                return json != null ? new Chapter(json) : null;
            }
        });
    }

    /**
     * Any error from the lookup or the converter is logged and becomes null, the same result as a
     * missing chapter.
     */
    public <T extends Chapter> T getChapterWith(int i, @NonNull Converter<T> converter) {
        try {
            return converter.convert(getChapterJson(i));
        } catch (Throwable e) {
            Logger.logError(e);
            return null;
        }
    }

    public void setLastCheckpoint(ChapterPosition checkpoint) {
        if (checkpoint != null) {
            put("last_cp", checkpoint.copyJson());
        } else {
            remove("last_cp");
        }
    }

    public void addChapters(List<? extends Chapter> chapters) {
        if (chapters != null) {
            for (Chapter chapter : chapters) {
                addChapter(chapter);
            }
        }
    }

    /**
     * Gives null when the array is absent or i is outside 0..length-1. optJSONObject also gives
     * null for a slot that is not an object, such as padding left by putChapter.
     */
    public JSONObject getChapterJson(int i) {
        JSONArray chapters = getArray(CHAPTERS_KEY);
        if (chapters != null && i >= 0 && i < chapters.length()) {
            return chapters.optJSONObject(i);
        }
        return null;
    }

    public void setNextCheckpoint(ChapterPosition checkpoint) {
        if (checkpoint != null) {
            put("next_cp", checkpoint.copyJson());
        } else {
            remove("next_cp");
        }
    }

    /**
     * Stores the incremented serial before returning it: with no "toc_sn" stored, the first call
     * returns 1 and the next returns 2.
     */
    public int nextTocSerial() {
        int sn = getTocSn() + 1;
        put("toc_sn", Integer.valueOf(sn));
        return sn;
    }

    /**
     * Drops the whole array, so the next putChapter recreates it and appends from index 0.
     */
    public void clearChapters() {
        remove("chapters");
    }

    public int getChapterCount() {
        return getArrayLength("chapters");
    }

    public ChapterPosition getCheckpointByKey(String key) {
        return getObject(key, new Converter<ChapterPosition>() {
            @Override
            public ChapterPosition convert(JSONObject json) {
                return json != null ? new ChapterPosition(json) : null;
            }
        });
    }

    public ChapterPosition getLastCheckpoint() {
        return getCheckpointByKey("last_cp");
    }

    public ChapterPosition getNextCheckpoint() {
        return getCheckpointByKey("next_cp");
    }

    public int getTocSn() {
        return getInt("toc_sn", 0);
    }
}

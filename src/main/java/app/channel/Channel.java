/*
 * Wraps a JSON object as a channel record, reading its id and name through JsonStore accessors and
 * writing the name back into the same JSON. The id alone decides isOk, isMovable and isDeletable.
 */
package app.channel;

import androidx.annotation.NonNull;

import app.util.JsonStore;

import org.json.JSONObject;

public class Channel extends JsonStore {

    public static final int ID_OK = 200;
    public static final int ID_HOME = 100;

    public Channel(JSONObject json) {
        super(json);
    }

    public int getId() {
        return getInt("id", 0);
    }

    public String getName2() {
        return getString("name", null);
    }

    public void setName(String name) {
        put("name", name);
    }

    public boolean isOk() {
        return getId() == ID_OK;
    }

    /**
     * Only the channel whose id equals ID_HOME is refused both moving and deleting.
     */
    public boolean isMovable() {
        return getId() != ID_HOME;
    }

    public boolean isDeletable() {
        return getId() != ID_HOME;
    }

    @NonNull
    @Override
    public String toString() {
        return String.format("{id: %s, name: \"%s\"}", getId(), getName2());
    }
}

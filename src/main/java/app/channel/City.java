/*
 * Exposes a city JSON object's code, letter and name strings, each read with null as the fallback.
 */
package app.channel;

import app.util.JsonStore;

import org.json.JSONObject;

public class City extends JsonStore {

    public City(JSONObject json) {
        super(json);
    }

    public String getCode() {
        return getString("code", null);
    }

    public String getLetter() {
        return getString("letter", null);
    }

    public String getName() {
        return getString("name", null);
    }
}

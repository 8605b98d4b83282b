package app.channel;

import app.util.JsonStore;

import org.json.JSONObject;

public class City extends JsonStore {

    public City(JSONObject json) {
        super(json);
    }

    /**
     * Every getter passes null as the default for an absent key.
     */
    public String getCode() {
        return getString3("code", null);
    }

    public String getLetter() {
        return getString3("letter", null);
    }

    public String getName3() {
        return getString3("name", null);
    }
}

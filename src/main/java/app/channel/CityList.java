/*
 * Gives indexed access to the "cities" array of a JSON object, reading the array again on every
 * call and wrapping each entry in a new City. It keeps no parsed list, so each getCity call
 * returns a fresh object.
 */
package app.channel;

import app.util.JsonStore;
import app.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CityList extends JsonStore {

    public CityList(JSONObject json) {
        super(json);
    }

    public City getCity(int index) {
        try {
            JSONArray cities = getArray("cities");
            if (cities == null) {
                return null;
            }
            // An out-of-range index is logged and gives null; any exception is also logged and
            // turned into null.
            if (index < 0 || index >= cities.length()) {
                Logger.error(String.format("bad index: %s/%s", index, cities.length()));
                return null;
            }
            JSONObject json = cities.optJSONObject(index);
            if (json == null) {
                Logger.error("no json object at" + index);
                return null;
            }
            return new City(json);
        } catch (Throwable ex) {
            Logger.error(ex);
            return null;
        }
    }

    public int getCount() {
        JSONArray cities = getArray("cities");
        if (cities == null) {
            // A missing array counts as empty.
            return 0;
        }
        return cities.length();
    }

    /**
     * Builds the list index by index, so non-object entries are dropped and the result can be
     * shorter than getCount. It never returns null, even after an exception.
     */
    public List<City> getCities() {
        List<City> list = new ArrayList<>();
        try {
            int count = getCount();
            for (int i = 0; i < count; i++) {
                City city = getCity(i);
                if (city != null) {
                    list.add(city);
                }
            }
        } catch (Throwable ex) {
            Logger.error(ex);
        }
        Logger.debug("out: " + list.size());
        return list;
    }
}

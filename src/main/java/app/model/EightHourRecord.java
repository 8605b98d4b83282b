/*
 * Gives TimedBookList an expiry period of 28,800,000 ms, which is eight hours.
 */
package app.model;

import org.json.JSONObject;

public class EightHourRecord extends TimedBookList {
    public EightHourRecord(JSONObject obj) {
        super(obj);
    }

    @Override
    public long getExpiryMillis() {
        return 28800000L;
    }
}

/*
 * A TimedBookList whose contents count as stale fifteen minutes after the last touch.
 */
package app.model;

import org.json.JSONObject;

public class ExpiringBookList extends TimedBookList {

    /**
     * 1000 * 60 * 15 = 900000 ms.
     */
    private static final long TIMEOUT_MILLIS = 1000 * 60 * 15;

    public ExpiringBookList(JSONObject json) {
        super(json);
    }

    @Override
    public long getExpiryMillis() {
        return TIMEOUT_MILLIS;
    }
}

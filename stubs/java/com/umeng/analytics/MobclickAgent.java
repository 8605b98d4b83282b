// Stand-in for the analytics SDK's event recorder, which no registry serves: it accepts the calls
// and sends nothing anywhere.
package com.umeng.analytics;

import android.content.Context;

import java.util.Map;

public class MobclickAgent {

    public enum PageMode { AUTO }

    public static void setPageCollectionMode(PageMode mode) {
    }

    /**
     * Both methods have empty bodies, so the page mode and every event are dropped, whereas the
     * analytics SDK's own class records events for sending.
     */
    public static void onEventObject(Context context, String eventId, Map<String, Object> params) {
    }
}

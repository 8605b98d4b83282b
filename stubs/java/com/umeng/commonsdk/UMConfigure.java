// Stand-in for the analytics SDK's start-up class, which no registry serves: it accepts the
// settings and does nothing, so that the app's start runs.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {

    /**
     * Empty body: no key, channel or secret is checked or kept, whereas the SDK's init sets up its
     * analytics for the app.
     */
    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
    }
}

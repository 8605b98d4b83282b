/*
 * Logs the event name and parameters, then reports them to MobclickAgent, using the application
 * context when the caller passes null; any failure is only logged.
 */
package app.util;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.Map;

/**
 * 记录事件
 */
public class EventTracker
{
    public static Context resolveContext(Context c)
    {
        return (c != null) ? c: AppUtils.getAppContext();
    }

    public static void sendEvent(Context c, String event, Map<String,Object> params)
    {
        try
        {
            c = resolveContext(c);
            Logger.log(String.format("in[%s]%s", event, params));
            MobclickAgent.onEventObject(c, event, params);
        }
        catch(Throwable e)
        {
            Logger.error(e);
        }
    }
}

/*
 * Static helpers around Android WebView. They wipe web storage, cache, cookies and saved form and
 * login data. They also keep a set of hosts whose https URLs may be handled, resolve DNS with a
 * timeout and build browser-like request headers. The User-Agent is cached in the static userAgent
 * field, filled only by fetchUserAgent posted through AppUtils.runOnMainThread, so readers get
 * null until that has run. DNS lookups run DnsLookupTask on its own thread and report either the
 * result or, if the timeout fires first, status -2.
 */
package app.util;

import androidx.annotation.NonNull;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;

import app.history.HistoryDatabase;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * WebView
 */
public class WebHelper
{
    public static final String USER_AGENT = "User-Agent";
    public static final String ACCEPT = "Accept";
    public static final String HOST = "Host";
    public static final String ACCEPT_ENCODING = "Accept-Encoding";
    public static final String ACCEPT_LANGUAGE = "Accept-Language";

    /**
     * 记录需要处理的host
     */
    public static final Set<String> httpsHosts = new HashSet<String>();

    /**
     * 缓存的User-Agent
     */
    public static String userAgent = null;

    /**
     * 清除缓存的数据库
     */
    public static void clearWebStorage()
    {
        try
        {
            WebStorage.getInstance().deleteAllData();
            Logger.log("done");
        }
        catch(Throwable e)
        {
            Logger.error(e);
        }
    }

    /**
     * 清理浏览器的缓存文件夹
     * @param c Context
     */
    public static void clearWebCache(Context c)
    {
        try
        {
            // A throwaway WebView is created only to reach clearCache(true), which also removes
            // disk files, and is destroyed straight after.
            WebView view = new WebView(c);
            view.clearCache(true);
            view.destroy();
            Logger.log("done");
        }
        catch(Throwable e)
        {
            Logger.error(e);
        }
    }

    /**
     * 添加一个需要处理的host
     * @param url 网址
     */

    public static void addHost(String url)
    {
        try
        {
            Uri uri = Uri.parse(url);
            // Only the host is recorded, so any later https URL on that host passes isAllowedHost
            // whatever its path or the scheme given here.
            String host = uri.getHost();
            Logger.log("adding host: " + host);
            synchronized(httpsHosts)
            {
                httpsHosts.add(host);
            }
        }
        catch(Throwable e)
        {
            Logger.error(e);
        }
    }

    public interface LookupCallback
    {
        void onResult(int status, InetAddress address);
    }

    /**
     * 解析DNS，返回一个IP
     * InetAddress.getByName()是一个可能卡死的方法，特别是在不通网的环境下，我们给它限制一个超时
     * @param host 主机名
     * @param callback 回调，status(-1解析出错，-2解析超时，0成功)，ip解析结果，可能为null
     * @param timeout 超时限制
     */

    public static void lookupHost(String host, LookupCallback callback, long timeout)
    {
        // A timeout of zero or less schedules no timeout, so the callback waits for the lookup
        // however long it takes.
        DnsLookupTask task = new DnsLookupTask(timeout, host,callback);
        task.start();
    }


    private final static class DnsLookupTask extends DelayedTask
    {
        private final WebHelper.LookupCallback callback;
        private final String host;

        private DnsLookupTask(long delayMillis, String host, WebHelper.LookupCallback callback)
        {
            super(delayMillis);
            this.host = host;
            this.callback = callback;
        }

        /**
         * 通知回调
         * @param ip 解析到的结果
         */
        private void notifyCallback(InetAddress ip)
        {
            // isStarted() is true only after the timeout has run doWork() and reported -2, so a
            // late result is dropped instead of producing a second callback.
            if(isStarted())
            {
                Logger.error("already timeout");
                return;
            }
            if(callback != null)
                callback.onResult((ip != null) ? 0: -1, ip);
        }

        /**
         * 将结果传到UI线程
         * @param ip 解析到的结果
         */
        private void postResult(final InetAddress ip)
        {
            AppUtils.runOnMainThread(new Runnable()
            {
                @Override
                public void run()
                {
                    notifyCallback(ip);
                }
            });
        }

        @Override
        public void doWork()
        {
            // Reached only when the delay elapses before process() has finished; reports status -2
            // with no address.
            if(callback != null)
                callback.onResult(-2, null);
        }

        @Override
        public void process()
        {
            try
            {
                // The blocking lookup runs on the task's own thread; success and failure both go
                // through postResult, with a null address meaning status -1.
                InetAddress ip = InetAddress.getByName(host);
                postResult(ip);
            }
            catch(Throwable e)
            {
                Logger.error(e);
                postResult(null);
            }
        }
    }

    public static String defaultAccept()
    {
        return "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.9";
    }

    public static void clearCookies(Context c)
    {
        try
        {
            CookieManager cookieManager = CookieManager.getInstance();

            // API 21 and later clear cookies asynchronously with no completion callback; older
            // versions create a CookieSyncManager before the legacy removeAllCookie call.
            if(Build.VERSION.SDK_INT >= 21)
                cookieManager.removeAllCookies(null);
            else
            {
                CookieSyncManager.createInstance(c);
                cookieManager.removeAllCookie();
            }

            Logger.log("done");
        }
        catch(Throwable e)
        {
            Logger.error(e);
        }
    }

    /**
     * 判断一个URL是否可以处理（在预定义的host列表中）
     * @param url URL地址
     * @return 是否允许处理
     */
    public static boolean isAllowedHost(String url)
    {
        try
        {
            if(!StringUtils.isNotEmpty(url))
                return false;
            Uri uri = Uri.parse(url);
            Logger.log("scheme: " + uri.getScheme());
            // The scheme must be https, compared case-insensitively, so an http URL on a
            // registered host is refused.
            if(!"https".equalsIgnoreCase(uri.getScheme()))
                return false;
            String host = uri.getHost();
            synchronized(httpsHosts)
            {
                return httpsHosts.contains(host);
            }
        }
        catch(Throwable e)
        {
            Logger.error(e);
        }
        return false;
    }

    /**
     * 构建一个头部，模仿真实浏览器
     * @return Map<String,String>
     */

    @NonNull
    public static Map<String,String> buildHeaders()
    {
        Map<String,String> map = new HashMap<String,String>();
        try
        {
            // On early calls the cached User-Agent may still be null, and the header is then left
            // out.
            String s = getUserAgent(null);
            if(StringUtils.isNotEmpty(s))
                map.put(USER_AGENT, s);
            map.put(ACCEPT, defaultAccept());
            map.put(ACCEPT_ENCODING, "gzip, deflate");
            map.put(ACCEPT_LANGUAGE, "zh-CN,zh;q=0.9,en;q=0.8");
        }
        catch(Throwable e)
        {
            Logger.error(e);
        }
        return map;
    }

    /**
     * 清除所有WebView的表单数据
     * @param c Context
     */

    public static void clearWebFormData(Context c)
    {
        try
        {
            // Besides the WebView databases, this also clears the app's own history records.
            HistoryDatabase.getInstance().clearHistories();
            WebViewDatabase db = WebViewDatabase.getInstance(c);
            db.clearHttpAuthUsernamePassword();
            db.clearFormData();
            db.clearUsernamePassword();
            Logger.log("done");
        }
        catch(Throwable e)
        {
            Logger.error(e);
        }
    }

    /**
     * 获得模拟真实浏览器的User-Agent
     * @param c Context，null表示使用Application的
     * @return 结果，可能是null
     */

    public static String getUserAgent(Context c)
    {
        try
        {
            String s = loadUserAgent(c);
            // Strips the "; wv" token that marks a WebView, so "Android 10; wv)" becomes "Android
            // 10)".
            if(!StringUtils.isNotEmpty(s))
                return null;
            return s.replace("; wv", "");
        }
        catch(Throwable e)
        {
            Logger.error(e);
        }
        return null;
    }

    /**
     * 不调用系统的方法获得UA，如果没有缓存就返回null
     * @param c Context，null表示使用Application的
     * @return 结果，可能是null
     */

    public static String loadUserAgent(Context c)
    {
        try
        {
            // Each call made while nothing is cached posts another fetch, yet still returns the
            // current value, usually null.
            if(userAgent == null)
                fetchUserAgentAsync(c);
            Logger.log("out: " + userAgent);
            return userAgent;
        }
        catch(Throwable e)
        {
            Logger.error(e);
        }
        return null;
    }

    /**
     * 触发一次后台的调用，使得以后能尽快获得
     * @param c Context
     */

    public static void warmUpUserAgent(Context c)
    {
        try
        {
            fetchUserAgentAsync(c);
        }
        catch(Throwable e)
        {
            Logger.error(e);
        }
    }

    /**
     * 从系统调用获取一次并缓存
     * 这个方法非线程安全
     * @param c Context，null表示使用Application的
     */

    public static void fetchUserAgent(Context c)
    {
        try
        {
            Logger.log("");
            if(c == null)
                c = AppUtils.getAppContext();
            // A WebView must be created on the UI thread, which is why other callers go through
            // fetchUserAgentAsync.
            String s = new WebView(c).getSettings().getUserAgentString();
            Logger.log("out: " + s);
            userAgent = s;
        }
        catch(Throwable e)
        {
            Logger.error(e);
        }
    }

    public static void fetchUserAgentAsync(final Context c)
    {
        AppUtils.runOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                fetchUserAgent(c);
            }
        });
    }

    /**
     * Does nothing in either phase; start() only spawns a thread that marks it finished, plus a
     * timeout that does nothing when the delay is positive.
     */
    public static class NoopTask extends DelayedTask
    {
        public NoopTask(long ms)
        {
            super(ms);
        }

        @Override
        public void doWork()
        {
        }

        @Override
        public void process()
        {
        }
    }
}

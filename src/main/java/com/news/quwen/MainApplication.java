/*
 * Sets up process-wide services when the application starts. It publishes itself through a static
 * instance, gives WebView a separate data directory in secondary processes, starts analytics, and
 * then eagerly creates or initializes the app's singletons in a fixed order.
 */
package com.news.quwen;

import android.app.Application;
import android.os.Build;
import android.webkit.WebView;

import app.ads.hosts.AdHostList;
import app.bookmarks.BookmarkDatabase;
import app.download.DownloadDatabase;
import app.favicon.FaviconCache;
import app.history.HistoryDatabase;
import app.net.suggest.SearcherManager;
import app.notice.NoticeManager;
import app.prefs.AppSettings;
import app.util.Logger;
import app.util.UiUtils;
import app.util.WebHelper;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

/**
 * 应用程序生命周期
 */
public class MainApplication extends Application {

    /**
     * 应用程序实例
     */
    public static MainApplication instance;

    /**
     * 返回应用程序实例
     */
    public static MainApplication getInstance() {
        // Null until onCreate has run.
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned right after super.onCreate, so the initializers below can already reach
        // getInstance.
        instance = this;

        Logger.info("in");

        // 非主进程中的 WebView 使用独立的数据目录
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = MainApplication.getProcessName();
            String packageName = this.getPackageName();
            // Android needs a distinct WebView data directory for each process. The main process,
            // whose name equals the package name, keeps the default, and the suffix must be set
            // before any WebView is created in this process.
            if (!packageName.equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }

        // Analytics is configured before its page collection mode is set.
        UMConfigure.init(this, "YOUR_UMENG_APP_KEY", "qbc_001", 1, null);
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
        
        UiUtils.init(this);
        WebHelper.warmUpUserAgent(this);

        AppSettings.getInstance();
        BookmarkDatabase.getInstance().initialize();
        HistoryDatabase.getInstance().initialize();
        DownloadDatabase.getInstance().initialize();
        FaviconCache.getInstance();
        SearcherManager.getInstance().init();
        NoticeManager.getInstance();
        AdHostList.getInstance();
    }
}

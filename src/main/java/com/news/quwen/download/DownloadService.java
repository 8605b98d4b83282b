/*
 * A bound service that hands out the binder of one DownloadManager2. That manager is created with
 * the service instance, before onCreate, so every onBind on that instance returns the binder of
 * the same manager.
 */
package com.news.quwen.download;

import androidx.annotation.Nullable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.download.DownloadManager2;
import app.util.Logger;

public class DownloadService extends Service {

    public DownloadManager2 binder = new DownloadManager2();

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        Logger.debug("in");
        return binder.asBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug("in");
    }
}

/*
 * A download record kept as key-value pairs in the Record base class, with every setter and getter
 * mapped to one string key. It is parcelled by writing the whole record as one Bundle and
 * rebuilding it from that Bundle. Two value sets are kept. STATE_* values go under the
 * volatile_state key and are changed by start, pause, complete and fail. STATUS_* values go under
 * the separate "status" key, which only setStatus and fail write.
 */
package com.news.quwen.download;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.db.schema.Record;
import app.util.Logger;
import app.util.TextUtil;

import java.io.File;

public class Download extends Record implements Parcelable {

    public static final int STATE_NONE = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_WAITING = 3;
    public static final int STATE_COMPLETE = 4;
    public static final int STATE_FAILED = 5;
    /**
     * STATUS_NONE through STATUS_FAILED equal STATE_NONE through STATE_FAILED numerically, but
     * they are stored under a different key.
     */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_PAUSED = 2;
    public static final int STATUS_WAITING = 3;
    public static final int STATUS_COMPLETE = 4;
    public static final int STATUS_FAILED = 5;
    /**
     * STATUS_ERROR and STATUS_CANCELED are both 10, so a stored status of 10 matches either. After
     * fail(), getStatus() == STATUS_CANCELED is also true.
     */
    public static final int STATUS_ERROR = 10;
    public static final int STATUS_CANCELED = 10;
    public static final int STATUS_UNKNOWN = 11;
    public static final String VOLATILE_STATE_KEY = "volatile_state";
    public static final String VOLATILE_EVENT_KEY = "volatile_event";
    public static final String VOLATILE_PROGRESS_KEY = "volatile_progress";

    public Download() {
    }

    /**
     * A null bundle gives an empty record, the same as the no-argument constructor.
     */
    public Download(Bundle bundle) {
        if (bundle != null) {
            fromBundle(bundle);
        }
    }

    public Download(Parcel in) {

        // Must read exactly what writeToParcel writes: a single Bundle. This class's loader is
        // passed so nested values can be unmarshalled.
        fromBundle(in.readBundle(Download.class.getClassLoader()));
    }

    public static final Creator<Download> CREATOR = new Creator<Download>() {
        @Override
        public Download createFromParcel(Parcel in) {
            return new Download(in);
        }

        @Override
        public Download[] newArray(int size) {
            return new Download[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(toBundle(null));
    }

    public void pause() {
        setVolatileState(STATE_PAUSED);
    }

    public void setProgress(int progress) {
        put(VOLATILE_PROGRESS_KEY, progress);
    }

    public void setDestDir(String dir) {
        put("dest_dir", dir);
    }

    public void setStatus(int status) {
        put("status", status);
    }

    public void setDisposition(String disposition) {
        put("disposition", disposition);
    }

    public void setVolatileState(int state) {
        put(VOLATILE_STATE_KEY, state);
    }

    public void setDownloadedPath(String path) {
        put("downloaded_path", path);
    }

    public void setSize(long size) {
        put("size", size);
    }

    public void setEtag(String tag) {
        put("etag", tag);
    }

    public void setFilename(String name) {
        put("filename", name);
    }

    /**
     * Deletes only when temp_path names an existing regular file. It then resets temp_path to ""
     * even if nothing was deleted. Any Throwable is logged and swallowed. If the throw happens
     * before setTempPath, temp_path keeps its old value.
     */
    public void deleteTempFile() {
        try {
            String tempPath = getTempPath();

            if (TextUtil.isNotEmpty(tempPath)) {

                File config = new File(tempPath);

                Logger.debug("checking temp file: " + config.getAbsolutePath());

                if (config.isFile()) {
                    Logger.debug("deleting file " + config.getAbsolutePath());
                    config.delete();
                }
            }
            setTempPath("");
        } catch (Throwable t) {
            Logger.errorException(t);
        }
    }

    public void setLastModified(String lastModified) {
        put("lastmodified", lastModified);
    }

    /**
     * The string getters default to null when the key is unset; the numeric getters default to 0.
     */
    public String getDestDir() {
        return getString("dest_dir", null);
    }

    public void setMimeType(String mimeType) {
        put("mime_type", mimeType);
    }

    public String getDisposition() {
        return getString("disposition", null);
    }

    public void setTempPath(String tempPath) {
        put("temp_path", tempPath);
    }

    public String getDownloadedPath() {
        return getString("downloaded_path", null);
    }

    public void setUrl(String url) {
        put("url", url);
    }

    public String getEtag() {
        return getString("etag", null);
    }

    public void setUserAgent(String userAgent) {
        put("ua", userAgent);
    }

    public int getVolatileEvent() {
        return getInt(VOLATILE_EVENT_KEY, 0);
    }

    public String getFilename() {
        return getString("filename", null);
    }

    public String getLastModified() {
        return getString("lastmodified", null);
    }

    public String getMimeType() {
        return getString("mime_type", null);
    }

    public int getProgress() {
        return getInt(VOLATILE_PROGRESS_KEY, 0);
    }

    public long getSize() {
        return getLong("size", 0L);
    }

    public int getStatus() {
        return getInt("status", STATUS_NONE);
    }

    public String getTempPath() {
        return getString("temp_path", null);
    }

    public String getUrl() {
        return getString("url", null);
    }

    public String getUserAgent() {
        return getString("ua", null);
    }

    /**
     * A fresh record returns STATE_NONE, so isRunning and isPaused are both false until start or
     * pause is called.
     */
    public int getVolatileState() {
        return getInt(VOLATILE_STATE_KEY, STATE_NONE);
    }

    public boolean isRunning() {
        return getVolatileState() == STATE_RUNNING;
    }

    public boolean isPaused() {
        return getVolatileState() == STATE_PAUSED;
    }

    public void start() {
        setVolatileState(STATE_RUNNING);
    }

    public void complete() {
        setVolatileState(STATE_COMPLETE);
    }

    /**
     * Besides the volatile state, this sets status to 10, which complete does not do. A record
     * that completes after failing keeps status 10 unless setStatus is called.
     */
    public void fail() {
        setVolatileState(STATE_FAILED);
        setStatus(STATUS_ERROR);
    }
}

/*
 * Runs an app's file downloads behind a binder interface, with at most ten worker threads at a
 * time and the rest waiting in queues held in memory. Callers add, pause, cancel, resume and
 * delete downloads, and most of those requests are posted to the main looper. Each worker streams
 * the HTTP body into a temp file and can resume a partial file with Range and If-Range. It then
 * renames the temp file into the destination directory and records the result through
 * DownloadDatabase. When a worker ends, it posts finishThread to the main looper, which frees its
 * slot, starts the next pending item and re-queues the item by its volatile state. Every state
 * change is sent to the app's own package as a broadcast carrying the download's bundle.
 */
package app.download;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.LongSparseArray;
import android.util.SparseArray;

import app.AppException;
import app.util.AppUtils;
import app.util.Logger;
import app.util.StringUtils;

import com.news.quwen.R;
import com.news.quwen.download.Download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Implements the IDownloader binder stub, so the overridden methods can be entered on binder
 * threads. All shared lists are therefore read and changed only inside synchronized (this) blocks.
 */
public class DownloadManager2 extends IDownloader.Stub
{
    /**
     * Caps activeThreads in startPendingThreads. Items beyond the cap stay in queue 2 until
     * finishThread frees a slot.
     */
    public static final int MAX_CONCURRENT = 10;

    public class DownloadThread extends Thread
    {
        /**
         * The item this worker handles. finishThread reads its status and volatile state after the
         * thread ends.
         */
        public Download download;
        /**
         * A fresh random UUID set on each request as the OkHttp request tag.
         */
        public String requestTag;
        /**
         * A new client is created for every fetch and kept in this field.
         */
        public OkHttpClient httpClient;

        public DownloadThread(Download download)
        {
            super();

            this.download = download;
        }

        /**
         * Only sets the interrupt flag. fetchFile notices it between chunks or after the response
         * headers, or through an InterruptedIOException from blocking I/O, and then sets volatile
         * state 3.
         */
        private void cancelDownload()
        {
            interrupt();
        }

        /**
         * Advances progress by 5 once a second and broadcasts event 5 after each step. An
         * interrupt during the sleep or between steps sets volatile state 3 and returns, and any
         * other throwable sets state 4.
         */
        private void simulateDownload(Download info)
        {
            try {
                Logger.debug("in: test: " + info);

                if (null == info) {
                    Logger.error("bad info");
                    return;
                }

                info.start();

                broadcastEvent(1, info);

                int progress = info.getProgress();

                while (progress < 100) {
                    try {
                        Thread.sleep(1000);
                    } catch (Throwable e) {
                        Logger.error("interrupted: " + e);

                        info.setVolatileState(3);
                        return;
                    }

                    if (isInterrupted()) {
                        Logger.error("interrupted");

                        info.setVolatileState(3);
                        return;
                    }

                    if (progress >= 50) {
                        throw new Exception("debug");
                    }

                    progress += 5;

                    info.setProgress(progress);

                    broadcastEvent(5, info);
                }

                // Reached only when progress reaches 100. The item is marked with volatile state 5
                // and status 10, and the row is saved.
                info.setVolatileState(5);
                info.setStatus(10);

                DownloadDatabase.getInstance().update(info);
            } catch (Throwable e) {
                Logger.debug(e);

                if (null != info) {
                    info.setVolatileState(4);
                }
            }
        }

        /**
         * Runs on the worker thread and drives one download: temp file, conditional range request,
         * header capture, streaming with progress, and a rename to a free target name. Every
         * failure ends in volatile state 3 (interrupted) or 4 (error) rather than an exception,
         * because finishThread relies on that state to pick a queue.
         */
        private void fetchFile(Download download)
        {
            Response response = null;

            try {
                Logger.debug("in: " + download);

                if (null == download) {
                    throw new AppException("bad info");
                }

                String url = download.getUrl();
                if (!StringUtils.isNotEmpty(url)) {
                    throw new AppException("bad url");
                }

                // Progress restarts at 0 each attempt. A resumed transfer recomputes it from the
                // offset once the first chunk arrives.
                download.setProgress(0);

                // Reuses the stored temp path when there is one, so a retry continues the same
                // partial file instead of starting a new one.
                File tmpFile = createTempFile(download);
                if (null == tmpFile) {
                    throw new AppException("make temp file failed");
                }

                Logger.debug("temp file: " + tmpFile.getAbsolutePath());

                download.setTempPath(tmpFile.getAbsolutePath());

                // Persists the temp path before any network work, so even a failed request leaves
                // the partial file findable on the next attempt.
                DownloadDatabase.getInstance().update(download);

                requestTag = UUID.randomUUID().toString();

                Request.Builder builder = new Request.Builder()
                    .get()
                    .url(url)
                    .tag(requestTag);

                // The bytes already on disk become the resume point. For example, a 1048576-byte
                // temp file gives the header "Range: bytes=1048576-".
                long offset = tmpFile.length();

                // Resuming needs a validator for If-Range: the stored ETag is preferred, then
                // Last-Modified. With neither, the offset drops to 0, so the whole body is fetched
                // and the file is overwritten, because append is false.
                if (offset > 0) {
                    String str = download.getEtag();
                    if (StringUtils.isNotEmpty(str)) {
                        builder.addHeader("If-Range", str);
                    } else {
                        str = download.getLastModified();
                        if (StringUtils.isNotEmpty(str)) {
                            builder.addHeader("If-Range", str);
                        } else {
                            offset = 0;
                        }
                    }
                }

                // Range is sent only when a validator was attached, so the server can answer with
                // 206 for the remainder or 200 for the whole file.
                if (offset > 0) {
                    builder.addHeader("Range", String.format("bytes=%s-", offset));
                }

                Logger.debug("offset: " + offset);

                httpClient = new OkHttpClient();

                Logger.debug("requesting...");

                response = httpClient.newCall(builder.build()).execute();

                // isSuccessful accepts any 2xx, but only 206 and 200 are handled below. Other 2xx
                // codes are thrown as failures.
                if (!response.isSuccessful()) {
                    throw new AppException("request failed");
                }

                Logger.debug(String.format(
                    "http response: %s %s",
                    response.code(), response.message()));

                // 206 means the range was honoured and bytes are appended after the offset. 200
                // means the full body came back, so the offset is reset and the temp file is
                // rewritten from the start.
                if (206 == response.code()) {
                    Logger.debug("206!!");
                } else if (200 == response.code()) {
                    Logger.debug("200!!");

                    offset = 0;
                } else {
                    throw new AppException(String.format(
                        "http failed: %s %s", response.code(), response.message()));
                }

                if (null == response.body()) {
                    throw new AppException("no body");
                }

                Set<String> headers = response.headers().names();
                for (String head: headers) {
                    Logger.debug(String.format("[head][%s]%s", head, response.header(head)));
                }

                // Absent headers are stored as empty strings, replacing older values. On a later
                // resume the empty values make the offset fall back to 0.
                String str = response.header("ETag", "");
                download.setEtag(str);

                Logger.debug("response etag: " + download.getEtag());

                str = response.header("Last-Modified", "");
                download.setLastModified(str);

                Logger.debug("response last-modified: " + download.getLastModified());

                str = response.header("Content-Type");
                if (StringUtils.isNotEmpty(str)) {
                    Logger.debug("response mime: " + str);

                    download.setMimeType(str);
                }

                // Saves the new validators and MIME type before streaming, so an interrupted
                // transfer can still be resumed with If-Range.
                DownloadDatabase.getInstance().update(download);

                // A cancel that arrived during the request stops the thread here, before the body
                // is read. The partial file and the database row are kept.
                if (isInterrupted()) {
                    Logger.error("interrupted after request");

                    download.setVolatileState(3);
                    return;
                }

                // A missing or unparsable Content-Length leaves 0, which makes total fall back to
                // the stored size.
                long contentLength = 0;
                str = response.header("Content-Length");
                if (StringUtils.isNotEmpty(str)) {
                    try {
                        contentLength = Long.parseLong(str);
                    } catch (Throwable e) {
                        Logger.error("bad content-length: " + str);
                    }
                }

                // For a 206 response, Content-Length counts only the remaining bytes, so it is
                // added to the offset. For example, offset 1000 plus length 9000 gives a total of
                // 10000. If both values are 0, no progress is reported.
                long total = contentLength > 0 ? offset + contentLength : download.getSize();

                Logger.debug("total: " + total);
                Logger.debug("offset: " + offset);

                final long bufferSize = 4096;
                byte[] buffer = new byte[(int)bufferSize];
                int bytesRead = 0;
                // Counting starts at the offset, so percentages include the bytes written in
                // earlier attempts.
                long bytesReceived = offset;
                int percent = 0;
                int lastPercent = 0;

                Logger.debug("receiving...");

                InputStream is = response.body().byteStream();
                OutputStream os = null;
                boolean append = offset > 0;

                try {
                    os = new FileOutputStream(tmpFile, append);

                    // read returns -1 at end of stream, and the loop stops on any value that is
                    // not positive.
                    while ((bytesRead = is.read(buffer)) > 0) {
                        os.write(buffer, 0, bytesRead);

                        bytesReceived += bytesRead;

                        if (total > 0) {
                            // The byte count is multiplied by 100 before dividing to keep integer
                            // precision. For example, 5000 of 10000 bytes gives 50.
                            percent = (int)((bytesReceived * 100) / total);

                            download.setProgress(percent);

                            // Throttles broadcasts to jumps of more than 5 points: from 0 the
                            // first event goes out at 6, then at 12 or later. Progress itself is
                            // still updated on every chunk.
                            if (percent - lastPercent > 5) {
                                broadcastEvent(5, download);

                                lastPercent = percent;
                            }
                        }

                        // A cancel between chunks keeps the partial temp file. Its path and
                        // validators are already saved, so a resume continues from its length.
                        if (isInterrupted()) {
                            Logger.error("interrupted while receiving");

                            download.setVolatileState(3);
                            return;
                        }
                    }

                    os.flush();
                    os.close();

                    Logger.debug("received bytes: " + bytesReceived);
                } catch (InterruptedIOException e) {
                    Logger.error("interrupted: " + e);

                    download.setVolatileState(3);
                    return;
                } catch (Throwable e) {
                    Logger.debug(e, "receive error: " + e);

                    throw new AppException("receive error: " + e);
                } finally {
                    AppUtils.closeQuietly(os);
                    AppUtils.closeQuietly(is);
                }

                // Called only after the body is complete. Until then the data lives under the temp
                // name.
                File file = createTargetFile(download);

                if (null == file) {
                    throw new AppException("make download file failed");
                }

                // On success the item gets status 10, which finishThread treats as finished, and
                // event 10 is broadcast. If the rename fails, state 4 is set and the temp file
                // stays where it is.
                if (tmpFile.renameTo(file)) {
                    download.setDownloadedPath(file.getAbsolutePath());
                    download.setStatus(10);

                    DownloadDatabase.getInstance().update(download);

                    Logger.debug("done: " + file.getAbsolutePath());
                    broadcastEvent(10, download);
                } else {
                    Logger.error(String.format(
                        "rename filename %s to %s failed",
                        tmpFile.getAbsolutePath(), file.getAbsolutePath()));

                    download.setVolatileState(4);
                }
            } catch (InterruptedIOException e) {
                Logger.debug(e, "interrupted: " + e);

                download.setVolatileState(3);
            } catch (Throwable e) {
                Logger.debug(e);

                if (null != download) {
                    download.setVolatileState(4);
                }
            } finally {
                // Closes the response on every path, including early returns and thrown errors.
                AppUtils.closeQuietly(response);
            }
        }

        /**
         * The post in finally always runs, even if fetchFile throws, so every worker is removed
         * from activeThreads and bookkeeping always happens on the main thread.
         */
        @Override
        public void run()
        {
            try {
                Logger.debug("in");

                fetchFile(download);
            } catch (Throwable e) {
                Logger.error(e);
            } finally {
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        finishThread(DownloadThread.this);
                    }
                });
            }
        }
    }

    /**
     * Workers currently running. Their count is kept at or below MAX_CONCURRENT by
     * startPendingThreads.
     */
    public List<DownloadThread> activeThreads = new ArrayList<>();
    /**
     * Queues keyed by volatile state. The code's logs name 0 idle, 2 pending, 3 paused, 4 failed
     * and 5 done.
     */
    public SparseArray<List<Download>> queuesByStatus = new SparseArray<>();
    /**
     * In the code shown, filled only by restoreQueues.
     */
    public LongSparseArray<Download> downloadsById = new LongSparseArray<>();

    /**
     * Loads the stored items into the idle queue as soon as the binder object is built.
     */
    public DownloadManager2()
    {
        super();

        restoreQueues();
    }

    /**
     * Creates the list for a state the first time it is used. Duplicates are not checked, so the
     * same item can be appended twice.
     */
    private void addToQueue(int queueType, Download info)
    {
        synchronized (this) {
            try {
                List<Download> list = queuesByStatus.get(queueType);
                if (null == list) {
                    list = new ArrayList<Download>();
                    queuesByStatus.put(queueType, list);
                }

                list.add(info);
            } catch (Throwable e) {
                Logger.error(e);
            }
        }
    }

    /**
     * Moves items from the front of queue 2 into new workers until the queue is empty or the cap
     * is reached. Each started item gets volatile state 1 and event 1.
     */
    private void startPendingThreads()
    {
        try {
            synchronized (this) {
                List<Download> pendingQueue = getQueue(2);

                while (!pendingQueue.isEmpty() &&
                        activeThreads.size() < MAX_CONCURRENT) {
                    Download pendingInfo = pendingQueue.remove(0);
                    // A null entry is dropped without using a slot, and the loop moves on to the
                    // next one.
                    if (null == pendingInfo) {
                        Logger.error("bad pending info");
                        continue;
                    }

                    DownloadThread thread = new DownloadThread(pendingInfo);
                    activeThreads.add(thread);

                    pendingInfo.setVolatileState(1);

                    Logger.debug("start thread: " + pendingInfo);

                    thread.start();

                    broadcastEvent(1, pendingInfo);
                }
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Returns the stored list, or a new empty list that is not stored when the state has none.
     * Changes to the result persist only in the first case.
     */
    private List<Download> getQueue(int state)
    {
        synchronized (this) {
            List<Download> queue = queuesByStatus.get(state);
            if (null == queue) {
                queue = new ArrayList<Download>();
            }

            return queue;
        }
    }

    /**
     * Runs on the main looper after a worker ends. It frees the slot, refills it from the pending
     * queue, and then files the item under its volatile state unless it reached status 10.
     */
    private void finishThread(DownloadThread thread)
    {
        try {
            synchronized (this) {
                if (null != thread) {
                    activeThreads.remove(thread);
                }

                // Runs before the null checks, so a freed slot is refilled even when the thread or
                // its item is missing.
                startPendingThreads();

                if (null == thread || null == thread.download) {
                    Logger.error("bad thread or info");
                    return;
                }

                // Without status 10, the volatile state set by fetchFile (3 on interrupt, 4 on
                // error) decides the queue. resumeExisting later looks for the item there.
                if (thread.download.getStatus() != 10) {
                    Logger.debug("add info to queue by status: " + thread.download.getVolatileState());

                    enqueueByStatus(thread.download);
                } else {
                    Logger.debug("finished: " + thread.download);
                }

                // Event 0 is sent after every worker ends, whether it finished or not.
                broadcastEvent(0, thread.download);
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * The intent action comes from a string resource and the event code goes in "volatile_event",
     * together with the download's bundle. setPackage limits delivery to this app's own package,
     * and failures are only logged.
     */
    private void broadcastEvent(int event, Download info)
    {
        try {
            Context context = AppUtils.getAppContext();
            Intent intent = new Intent(context.getString(R.string.broadcast_download_event));
            intent.putExtra("volatile_event", event);

            if (null != info) {
                Bundle bundle = info.toBundle(null);

                intent.putExtras(bundle);
            }

            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);

            Logger.debug(String.format("sent event[%s]%s", event, info));
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Returns the worker whose item matches by isSameAs, or null. Items without a positive id
     * never match.
     */
    private DownloadThread findActiveThread(Download info)
    {
        try {
            if (null == info) {
                Logger.error("bad info");
                return null;
            }

            long id = info.getId();
            if (id <= 0) {
                Logger.error("bad id: " + info);
                return null;
            }

            synchronized (this) {
                for (DownloadThread thread: activeThreads) {
                    if (info.isSameAs(thread.download)) {
                        return thread;
                    }
                }

                return null;
            }
        } catch (Throwable e) {
            Logger.error(e);
            return null;
        }
    }

    /**
     * Sets state 2, appends the item to queue 2 and broadcasts event 3. It does not start a
     * worker, so callers follow it with startPendingThreads.
     */
    private void markPending(Download info)
    {
        try {
            synchronized (this) {
                if (null == info) {
                    Logger.error("bad info");
                    return;
                }

                info.setVolatileState(2);

                enqueueByStatus(info);

                broadcastEvent(3, info);
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Inserts the row, then reloads it by the returned id, so the queued object is the stored copy
     * with its id. That id is needed later by findActiveThread and resumeExisting.
     */
    private void insertDownload(Download info)
    {
        try {
            Logger.debug("in: " + info);

            if (null == info) {
                Logger.error("bad info");
                return;
            }

            long id = DownloadDatabase.getInstance().insert(info);
            // A non-positive id is treated as a failed insert, and nothing is queued.
            if (id <= 0) {
                Logger.error("insert failed");
                return;
            }

            info = DownloadDatabase.getInstance().getDownload(id);
            if (null == info) {
                Logger.error("insert failed.2");
                return;
            }

            // Java monitors are reentrant, so the nested synchronized blocks in markPending and
            // startPendingThreads go through. Holding the lock across both calls keeps enqueueing
            // and starting together as one step.
            synchronized (this) {
                markPending(info);

                startPendingThreads();
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Looks for the item in the paused (3), failed (4) and idle (0) queues, in that order. It
     * takes the queued instance rather than the caller's copy and sends it back to pending.
     */
    private void resumeExisting(Download info)
    {
        try {
            if (null == info) {
                Logger.error("bad info");
                return;
            }

            long id = info.getId();
            if (id <= 0) {
                Logger.error("bad info id: " + info);
                return;
            }

            Download matchedInfo = removeFromQueue(3, info);
            if (null == matchedInfo) {
                matchedInfo = removeFromQueue(4, info);
                if (null == matchedInfo) {
                    matchedInfo = removeFromQueue(0, info);
                }
            }

            if (null == matchedInfo) {
                Logger.error("can NOT find info");
                return;
            }

            Logger.debug("found: " + matchedInfo);

            synchronized (this) {
                markPending(matchedInfo);

                startPendingThreads();
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Removes and returns the first entry that matches by isSameAs. The returned object is the
     * queue's own instance, not the argument, so its state is kept.
     */
    private Download removeFromQueue(int state, Download info)
    {
        synchronized (this) {
            if (null == info) {
                return null;
            }

            List<Download> queue = queuesByStatus.get(state);
            if (null == queue) {
                return null;
            }

            for (int i = 0; i < queue.size(); i++) {
                Download matchedInfo = queue.get(i);

                if (info.isSameAs(matchedInfo)) {
                    queue.remove(i);
                    return matchedInfo;
                }
            }

            return null;
        }
    }

    /**
     * Runs on the caller's thread. It refuses while a worker is running the item. Otherwise it
     * takes the item out of whichever queue holds it, then deletes the row and the temp file even
     * if no queue held it.
     */
    private void removeDownload(Download info)
    {
        try {
            synchronized (this) {
                if (null == info) {
                    Logger.error("bad info");
                    return;
                }

                DownloadThread thread = findActiveThread(info);
                if (null != thread) {
                    Logger.error("downloading, bye");
                    return;
                }

                if (null != removeFromQueue(0, info)) {
                    Logger.debug("removed from idle queue");
                } else if (null != removeFromQueue(4, info)) {
                    Logger.debug("removed from failed queue");
                } else if (null != removeFromQueue(2, info)) {
                    Logger.debug("removed from pending queue");
                } else if (null != removeFromQueue(5, info)) {
                    Logger.debug("removed from done queue");
                } else if (null != removeFromQueue(3, info)) {
                    Logger.debug("removed from paused queue");
                } else {
                    Logger.debug("NOT found in progressive queues");
                }

                boolean r = DownloadDatabase.getInstance().delete(info);

                Logger.debug("delete returns " + r);

                deleteTempFile(info);
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Deletes only when the stored path names an existing regular file. The result of delete is
     * ignored.
     */
    private void deleteTempFile(Download info)
    {
        try {
            if (null == info) {
                Logger.error("bad info");
                return;
            }

            String tempPath = info.getTempPath();
            if (StringUtils.isNotEmpty(tempPath)) {
                File tempFile = new File(tempPath);

                Logger.debug("checking temp file: " + tempFile.getAbsolutePath());

                if (tempFile.isFile()) {
                    Logger.debug("deleting file " + tempFile.getAbsolutePath());

                    tempFile.delete();
                }
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * The queue key is the current volatile state, so the state must be set before this call.
     */
    private void enqueueByStatus(Download info)
    {
        if (null == info) {
            return;
        }

        addToQueue(info.getVolatileState(), info);
    }

    /**
     * Loads up to 100 rows with status 0 and files each under volatile state 0, the idle queue.
     * Nothing is started until a resume request arrives.
     */
    private void restoreQueues()
    {
        List<Download> downloads = DownloadDatabase.getInstance().queryByStatus(
            new int[] { 0 }, 100);

        for (Download info: downloads) {
            info.setVolatileState(0);

            downloadsById.put(info.getId(), info);

            info.setVolatileState(0);

            enqueueByStatus(info);
        }
    }

    /**
     * A stored temp path is returned as it is, without checking whether the file exists. Otherwise
     * it tries up to ten random names made of "~" plus 32 hex digits in the download directory,
     * and creates an empty file for the first name that is free.
     */
    private File createTempFile(Download info)
    {
        try {
            if (null == info) {
                Logger.error("bad info");
                return  null;
            }

            String tmpFilePath = info.getTempPath();
            if (StringUtils.isNotEmpty(tmpFilePath)) {
                Logger.debug("got from stored temp path: " + tmpFilePath);

                return new File(tmpFilePath);
            }

            File tmpDir = DownloadHelper.getInstance().getDownloadDir();

            // The result of mkdirs is ignored, because an existing directory also returns false.
            // isDirectory decides.
            tmpDir.mkdirs();
            if (!tmpDir.isDirectory()) {
                Logger.error("make directory failed: " + tmpDir.getAbsolutePath());
                return null;
            }

            for (int i = 0; i < 10; i++) {
                String fileName = "~" + UUID.randomUUID().toString().replace("-", "");

                File tmpFile = new File(tmpDir, fileName);
                if (!tmpFile.exists()) {
                    tmpFile.createNewFile();

                    return tmpFile;
                }
            }

            Logger.error("all failed");
        } catch (Throwable e) {
            Logger.error(e);
        }

        return null;
    }

    /**
     * Uses the item's destination directory, or the default download directory. The default is
     * written back into the item and saved with the update after the rename.
     */
    private File createTargetFile(Download info)
    {
        if (null == info) {
            Logger.error("bad info");
            return null;
        }

        String fileName = DownloadHelper.getInstance().getFileName(info);
        if (!StringUtils.isNotEmpty(fileName)) {
            Logger.error("get filename failed");
            return null;
        }

        File saveDir = null;

        String destDir = info.getDestDir();
        if (StringUtils.isNotEmpty(destDir)) {
            saveDir = new File(destDir);
        } else {
            saveDir = DownloadHelper.getInstance().getDownloadDir();

            info.setDestDir(saveDir.getAbsolutePath());
        }

        saveDir.mkdirs();
        if (!saveDir.isDirectory()) {
            Logger.error("make dir failed: " + saveDir.getAbsolutePath());
            return null;
        }

        // Tries the plain name first, then puts a counter between the two parts from
        // StringUtils.splitFileName. For example, if the parts are "report" and ".pdf", attempt 2
        // is "report(2).pdf". It gives up after 500 attempts.
        final int maxAttempts = 500;
        String[] nameParts = StringUtils.splitFileName(fileName);

        for (int attempt = 0; attempt < maxAttempts; attempt++) {
            String curFileName = fileName;

            if (attempt > 0) {
                curFileName = String.format(
                    "%s(%s)%s",
                    nameParts[0], attempt, nameParts[1]);
            }

            File targetFile = new File(saveDir, curFileName);

            if (!targetFile.isFile()) {
                return targetFile;
            }
        }

        Logger.error(String.format(
            "all failed: %s/%s",
            saveDir.getAbsolutePath(), fileName));

        return null;
    }

    /**
     * Active items come first, then the pending, paused, failed and idle queues. The done queue
     * (5) is not included.
     */
    @Override
    public List<Download> getDownloadList(int type) throws RemoteException
    {
        List<Download> downloads = new ArrayList<Download>();

        try {
            synchronized (this) {
                for (DownloadThread thread: activeThreads) {
                    downloads.add(thread.download);
                }

                List<Download> queue = getQueue(2);
                downloads.addAll(queue);

                queue = getQueue(3);
                downloads.addAll(queue);

                queue = getQueue(4);
                downloads.addAll(queue);

                queue = getQueue(0);
                downloads.addAll(queue);
            }
        } catch (Throwable e) {
            Logger.error(e);
        }

        return downloads;
    }

    /**
     * Reads straight from the database, not from the in-memory queues.
     */
    @Override
    public List<Download> queryDownloads(
            Download target, int[] downloadStaus, int maxCount)
            throws RemoteException
    {
        return DownloadDatabase.getInstance().queryDownloads(
            target, downloadStaus, maxCount);
    }

    @Override
    public List<Download> getDownloadsByIds(int[] ids, int maxCount) throws RemoteException
    {
        return DownloadDatabase.getInstance().queryByStatus(ids, maxCount);
    }

    /**
     * Posts the work to the main looper and returns before it runs, so a caller cannot tell from
     * this call whether the item was found.
     */
    @Override
    public void resume(final Download info) throws RemoteException
    {
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                resumeExisting(info);
            }
        });
    }

    /**
     * Unlike the other commands, this one runs immediately on the calling thread.
     */
    @Override
    public void delete(Download info) throws RemoteException
    {
        removeDownload(info);
    }

    /**
     * A pending item goes back to the idle queue (state 0) with event 2.
     */
    @Override
    public void pause(final Download info) throws RemoteException
    {
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                pauseOrCancel(info, 0, 2);
            }
        });
    }

    /**
     * A running worker is only interrupted. fetchFile then sets state 3 and finishThread files it,
     * so pause and cancel differ only for items still pending, which are moved to cancelState and
     * announced with cancelEvent.
     */
    private void pauseOrCancel(
        Download info, int cancelState, int cancelEvent)
    {
        DownloadThread thread = findActiveThread(info);
        if (null != thread) {
            Logger.debug("downloading, cancel it...");
            thread.cancelDownload();
            return;
        }

        Download matchedInfo = removeFromQueue(2, info);
        if (null != matchedInfo) {
            Logger.debug("pending, just add to pause queue");

            matchedInfo.setVolatileState(cancelState);

            enqueueByStatus(matchedInfo);

            broadcastEvent(cancelEvent, matchedInfo);

            return;
        }

        Logger.error("neither downloading nor pending, bye");
    }

    /**
     * A pending item moves to the paused queue (state 3) with event 4.
     */
    @Override
    public void cancel(final Download info) throws RemoteException
    {
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                pauseOrCancel(info, 3, 4);
            }
        });
    }

    /**
     * The try covers only the posting. Insert and start failures are logged inside insertDownload
     * on the main thread.
     */
    @Override
    public void start(final Download info) throws RemoteException
    {
        try {
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    insertDownload(info);
                }
            });
        } catch (Throwable e) {
            Logger.error(e);
        }
    }
}

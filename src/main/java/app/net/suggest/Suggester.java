/*
 * Base for suggestion providers. It answers keyword lookups from an in-memory cache or queues
 * them. Queued queries are dispatched on the main thread no faster than one per getInterval()
 * milliseconds, and each request runs on its own thread. A subclass builds the URL in doRequest
 * and calls fetch, which posts the body to doParse, or a failure to onFailed, on the main thread;
 * doParse then calls cacheResults and the query's callback. The queue, the cache and lastRunTime
 * are guarded by this object's monitor, which search, enqueue, getCached, cacheResults and the
 * dispatcher all take.
 */
package app.net.suggest;

import androidx.annotation.NonNull;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.util.Logger;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * suggester
 */
public abstract class Suggester {

    // flags
    public static final int FLAG_SKIP_CACHE = 0x01;
    /**
     * Flags combine with |: SKIP_CACHE (1) bypasses the lookup, CLEAR_CACHE (2) empties the whole
     * cache first, and CLEAR_QUEUE (4) drops queries still waiting for dispatch.
     */
    public static final int FLAG_CLEAR_CACHE = 0x02;
    public static final int FLAG_CLEAR_QUEUE = 0x04;

    // cache
    private final Map<String, List<String>> cache = new HashMap<String, List<String>>();

    // get name
    public abstract String getName();

    // request delay interval
    public abstract long getInterval();

    /**
     * query from cache
     */
    public List<String> getCached(String keyword) {
        try {
            if (!StringUtils.isNotEmpty(keyword)) {
                return null;
            }
            // Keys are lower-cased on both read and write, so "Foo" and "foo" share one entry.
            keyword = keyword.toLowerCase();
            synchronized (this) {
                return cache.get(keyword);
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
        return null;
    }

    /**
     * notify request failed
     */
    public void notifyFailure(final Query query) {
        try {
            // Posting to the main looper runs onFailed on the UI thread, whichever thread fetch
            // ran on.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        onFailed(query);
                    } catch (Throwable e) {}
                }
            });
        } catch (Throwable e) {}
    }

    /**
     * notify body (called from background thread)
     */
    public void notifyBody(final Query query, final String body) {
        try {
            // doParse runs later on the main thread with the body captured here.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        doParse(query, body);
                    } catch (Throwable e) {}
                }
            });
        } catch (Throwable e) {}
    }

    /**
     * notify results
     */
    public void notifyResults(final Query query, final List<String> results) {
        try {
            // With no callback there is nothing to deliver; cached results are reported as
            // success.
            if (query == null || query.callback == null) {
                return;
            }
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        query.callback.onResults(true, query.keyword, results);
                    } catch (Throwable e) {}
                }
            });
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * make request (called from background thread)
     */
    public abstract void doRequest(Query query);

    /**
     * do parse (called from UI thread)
     */
    public abstract void doParse(Query query, String body);

    /**
     * on request failed (called from UI thread)
     */
    public abstract void onFailed(Query query);

    /**
     * current time
     */
    protected long elapsedRealtime() {
        // Time since boot does not jump when the wall clock is changed, so lastRunTime and the due
        // check in enqueue stay consistent.
        return SystemClock.elapsedRealtime();
    }

    // queue
    private final List<Query> queue = new ArrayList<Query>();

    // handler
    private Handler handler = new Handler(Looper.getMainLooper());

    // last runcheck time
    private long lastRunTime = 0;

    // dispatcher
    private Runnable dispatcher = new Runnable() {
        @Override
        public void run() {
            try {
                // in ui thread
                synchronized (Suggester.this) {
                    // interval
                    long interval = getInterval();

                    // iterate
                    while (!queue.isEmpty()) {
                        // fetch query
                        final Query query = queue.remove(0);
                        if (query == null) {
                            continue;
                        }

                        // log
                        Logger.info("execute: " + query);

                        // start request thread
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Each query gets its own thread, so requests start in queue
                                    // order but may finish and report out of order.
                                    doRequest(query);
                                } catch (Throwable e) {}
                            }
                        }).start();

                        // record time
                        lastRunTime = elapsedRealtime();

                        // with an interval, only one query per tick
                        if (interval > 0) {
                            // With interval 200 and three queued queries, they start near 0, 200
                            // and 400 ms. An interval of 0 drains the whole queue in one tick.
                            break;
                        }
                    }

                    // if job not done, schedule next tick
                    if (!queue.isEmpty()) {
                        Logger.info("schedule next tick: " + interval);
                        // enqueue removes pending runs before posting, so at most one dispatcher
                        // run is waiting at any time.
                        handler.postDelayed(dispatcher, interval);
                    }
                }
            } catch (Throwable e) {
                Logger.error(e);
            }
        }

    };

    /**
     * enqueue a query
     */
    public void enqueue(Query query) {
        try {
            synchronized (this) {
                if (query == null) {
                    Logger.error("bad params");
                    return;
                }

                // check clear queue
                if ((query.flags & FLAG_CLEAR_QUEUE) != 0) {
                    // Only waiting queries are dropped; requests already started still run and
                    // still call their callbacks.
                    queue.clear();
                }

                // add
                queue.add(query);

                // remove previous
                handler.removeCallbacks(dispatcher);

                // next cycle time
                long next = lastRunTime + getInterval();

                // current time
                long now = elapsedRealtime();

                // already due, schedule now
                if (10 + now >= next) {
                    // The next start is allowed at lastRunTime + interval, and 10 ms of slack lets
                    // a nearly due query go now. With interval 200 and lastRunTime 1,000, now =
                    // 1,195 gives 1,205 ≥ 1,200, so it posts at once.
                    Logger.info("schedule now");

                    // post now
                    handler.post(dispatcher);
                } else {
                    // schedule delayed
                    long ms = next - now;
                    // With the same numbers, now = 1,100 waits 100 ms. Because lastRunTime starts
                    // at 0, the first query is due at once once uptime exceeds the interval.
                    Logger.info("schedule delayed: " + ms);

                    // post delayed
                    handler.postDelayed(dispatcher, ms);
                }
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    // fetch url, notify result body back
    public void fetch(String url, Query query) {
        try {
            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder().get().url(url).build();

            Logger.info("requesting " + url);

            // Blocks on the request thread. A non-success status reaches neither doParse nor
            // onFailed, while any exception, such as a network error, posts onFailed.
            Response response = client.newCall(request).execute();

            Logger.info("response: " + response);

            // get body
            String body = response.body().string();
            Logger.info("body: " + body);

            // if ok
            if (response.isSuccessful()) {
                // deliver results
                notifyBody(query, body);
            }
        } catch (Throwable t) {
            Logger.error(t);

            // notify failure
            notifyFailure(query);
        }
    }

    // answer from cache if possible, otherwise enqueue a request
    public void search(String keyword, Callback2 callback, int flags) {
        try {
            // Holding the monitor through the cache check and enqueue keeps the dispatcher and
            // other callers from changing the cache or queue in between. getCached and enqueue
            // take the same lock again, which Java allows.
            synchronized (this) {
                // Blank keywords return before any flag is applied, so CLEAR_CACHE does nothing
                // for them.
                if (!StringUtils.isNotEmpty(keyword)) {
                    Logger.error("bad keyword");
                    return;
                }

                // log
                Logger.info("in: " + keyword);

                // check should clear cache
                if ((flags & FLAG_CLEAR_CACHE) != 0) {
                    // Every keyword's entry is dropped, not only this one.
                    Logger.info("clean cache first!");

                    // clean all cache
                    cache.clear();
                }

                // make query
                Query query = new Query(keyword, callback, flags);

                // check cache first
                if ((flags & FLAG_SKIP_CACHE) == 0) {
                    // get from cache
                    List<String> cached = getCached(keyword);

                    // found ?
                    if (cached != null) {
                        // just notify results
                        Logger.info("got from cache: " + cached.size());

                        // call back
                        notifyResults(query, cached);

                        // bye
                        return;
                    }
                } else {
                    // The query is queued even when a cached list exists, and its fresh result
                    // replaces that entry once doParse caches it.
                    Logger.info("skip cache");
                }

                // enqueue
                enqueue(query);
            }
        } catch (Throwable t) {
            Logger.error(t);
        }
    }

    /**
     * cache results
     */
    protected void cacheResults(String keyword, List<String> results) {
        try {
            if (!StringUtils.isNotEmpty(keyword)) {
                Logger.info("empty keyword");
                return;
            }

            // A null list is not cached, but an empty one is, so a keyword with no suggestions is
            // later answered from the cache with zero results.
            if (results == null) {
                Logger.info("bad results");
                return;
            }

            // normalize
            keyword = keyword.toLowerCase();

            synchronized (this) {
                // cache
                cache.put(keyword, results);
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * query
     */
    public class Query {
        /**
         * Query is an inner class, so each one is tied to the Suggester that made it. keyword
         * keeps the caller's letter case, while the cache key is lower-cased.
         */
        public String keyword;
        public Callback2 callback;
        public int flags;

        public Query(String keyword, Callback2 callback, int flag) {
            this.keyword = keyword;
            this.callback= callback;
            this.flags = flag;
        }

        @NonNull
        @Override
        public String toString() {
            // Only the keyword is shown, as in the dispatcher's execute log.
            return String.format("{%s}", keyword);
        }
    }

    /**
     * callback2
     */
    public interface Callback2 {
        /**
         * on results
         */
        public void onResults(boolean success, String keyword, List<String> results);
    }

}

/*
 * Keeps one shared registry of feed channels for an Android app. On construction it loads a saved
 * channel list from app storage into an in-memory map. It refreshes channels, channel details and
 * the city list from a remote API on background threads, then hands results to callbacks on the
 * main thread. Every API call goes through requestWithTokenRetry, which attaches the current
 * access token, sends a GET built from ApiRequest parameters, and fetches a new token once when
 * the response status is -1. The token, the city and the city's save time live in
 * SharedPreferences, while the channel list, the city list and the user's chosen channel ids live
 * as JSON files. The instance monitor guards the cache, the files, the token and most preference
 * writes, and ad show and click URLs are reported with plain GET requests on fresh threads.
 */
package app.channel;

import androidx.annotation.NonNull;

import android.content.Context;
import android.content.SharedPreferences;

import app.AppException;
import app.prefs.DeviceIds;
import app.util.AppUtils;
import app.util.Logger;
import app.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelRegistry {

    /**
     * Status a Result keeps when its response JSON was null or had no "status" field; because it
     * is neither 0 nor -1, such a Result counts as neither a success nor a token failure.
     */
    public static final int NO_STATUS = -1234567;
    /**
     * Preference key for the epoch-millisecond time the city was last saved; shouldRefreshCity
     * treats the saved city as fresh for one hour after it.
     */
    public static final String LAST_CITY_TIME_KEY = "lastcitytime";
    public static final String TOKEN_KEY = "token";
    public static final String CITY_KEY = "city";
    public static final String CUSTOM_CITY_KEY = "custom_city";
    /**
     * Created lazily by getInstance while holding LOCK.
     */
    public static ChannelRegistry sInst;
    /**
     * In-memory copy of the access token; getAccessToken fills it from preferences on first use
     * and setToken replaces it.
     */
    public String token;
    /**
     * Incremented whenever token is loaded from preferences or set, and copied into each
     * AccessToken, so a snapshot records which token generation it carries.
     */
    public int tokenVersion;
    /**
     * Channels keyed by id and replaced as a whole by cacheChannelList; getMyChannels returns null
     * while it is empty, and getChannels fetches from the network while it is empty.
     */
    public final Map<Integer, Channel> cachedChannels = new HashMap<>();

    /**
     * Guards only singleton creation; instance state is guarded by the instance monitor instead.
     */
    public static final Object LOCK = new Object();
    /**
     * Fallback ids for getMyChannels when no saved id matches a cached channel; the order here
     * becomes the order of the returned list.
     */
    public static final int[] DEFAULT_CHANNEL_IDS = {
            100, 179223212, 169476544, 26325229, 835729, 200,
    };

    /**
     * Reads the channels file synchronously on the calling thread, so the cache is filled before
     * any getter runs.
     */
    public ChannelRegistry() {
        init();
    }

    public List<Channel> getCachedChannels() {
        synchronized (this) {
            // Returns a copy so callers can iterate while another thread replaces the cache; the
            // order follows HashMap iteration, not the server's order.
            List<Channel> ret = new ArrayList<>(cachedChannels.values());
            return ret;
        }
    }

    /**
     * 上报广告点击
     */
    public void reportAdClick(final CityChannel.ArticleItem info) {
        // The whole body is caught, so a null list from the item or a failed thread start is only
        // logged.
        try {
            if (info == null) {
                Logger.error("bad item");
                return;
            }
            final List<String> urls = info.getClickUrls();
            if (!urls.isEmpty()) {
                // The URLs are sent on a new thread, one after another with 200 ms between them,
                // so the caller never waits on the network.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        reportUrls(urls, 200);
                    }
                }).start();
            } else {
                Logger.info("no click ad url");
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * 上报广告曝光
     */
    public void reportAdShow(final CityChannel.ArticleItem info) {
        try {
            if (info == null) {
                Logger.error("bad item");
                return;
            }
            final String url = info.getShowImpressionUrl();
            if (StringUtils.isNotEmpty(url)) {
                Logger.info("reporting show impression: " + url);
                // The impression URL gets its own thread, independent of the show URL list below,
                // so the two sets of requests may interleave.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        reportUrl(url);
                    }
                }).start();
            }
            final List<String> urls = info.getShowUrls();
            if (!urls.isEmpty()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        reportUrls(urls, 200);
                    }
                }).start();
            } else {
                Logger.info("no show ad url");
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * 加载频道内容详情
     */
    public void fetchChannelDetailAsync(final Channel ch, final ChannelDetailCallback cb) {
        // fetchChannelDetail blocks on network calls, possibly including a token fetch, so it runs
        // on a new thread; the callback still arrives on the main thread through
        // postChannelDetail.
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchChannelDetail(ch, cb);
            }
        }).start();
    }

    /**
     * 加载城市列表
     */
    public void getCityList(ChannelRegistry.CityListCallback callback) {
        // The cities file is read on the calling thread. When a stored list exists, it goes to the
        // callback and the callback is cleared, so the network refresh below still rewrites the
        // file but does not notify a second time. Without a stored list, the caller gets exactly
        // one callback, with the network result or null.
        final CityList data = loadCityList();
        if (data != null) {
            Logger.info("loaded");
            postCityList(callback, data);
            callback = null;
        }
        fetchCityListAsync(callback);
    }

    /**
     * 请求城市列表
     */
    public void fetchCityListAsync(final CityListCallback callback) {
        try {
            // requestCities blocks on the network and on a possible token fetch, so it runs off
            // the calling thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    requestCities(callback);
                }
            }).start();
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * 加载我的频道列表
     */
    public List<Channel> getMyChannels() {
        // Resolves the selection in order: saved ids, then DEFAULT_CHANNEL_IDS, then null. Ids
        // with no cached channel are skipped, so saved ids [100, 999] with only 100 cached give
        // one channel. If every saved id is stale, the empty result falls through to the defaults.
        try {
            synchronized (this) {
                if (cachedChannels.isEmpty()) {
                    Logger.info("no channels data");
                    return null;
                }
                // The file read happens while this monitor is held; readFile takes the same
                // monitor again, which works because Java monitors are reentrant.
                final int[] ids = loadMyChannelIds();
                List<Channel> ret = channelsByIds(ids);
                if (ret == null || ret.isEmpty()) {
                    ret = channelsByIds(DEFAULT_CHANNEL_IDS);
                    if (ret != null && !ret.isEmpty()) {
                        Logger.info("got default");
                        return ret;
                    }
                } else {
                    Logger.info("loaded");
                    return ret;
                }
                Logger.info("all failed");
                return null;
            }
        } catch (Throwable e) {
            Logger.error(e);
            return null;
        }
    }

    /**
     * 获取频道列表
     */
    public void getChannels(final ChannelsCallback cb, final boolean forceRefresh) {
        try {
            // After a fetch, the caller receives getMyChannels, the user's selection, not the raw
            // server list. If the fetch fails, the cache is left as it was and the result may be
            // null.
            if (cachedChannels.isEmpty() || forceRefresh) {
                // postChannelList caches the new list on the main thread before this listener
                // runs, so getMyChannels inside it already sees fresh data.
                fetchChannelList(new ChannelListCallback() {
                    @Override
                    public void onChannels(ChannelList channels) {
                        try {
                            if (cb != null) {
                                cb.onChannels(getMyChannels());
                            }
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                });
            } else {
                // Even with a filled cache, the result is posted, so the callback always runs on
                // the main thread.
                postChannels(cb);
            }
        } catch (Throwable e) {
            Logger.error(e);
            // On an unexpected error the caller still gets whatever the current cache yields,
            // which can be null.
            postChannels(cb);
        }
    }

    /**
     * 加载频道列表
     */
    public void fetchChannelList(final ChannelListCallback callback) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // loadChannels ends every path by posting a result, so the callback fires
                        // once per fetch.
                        loadChannels(callback);
                    } catch (Throwable e) {
                        Logger.error(e);
                    }
                }
            }).start();
        } catch (Throwable e) {
            Logger.error(e);
            // If the thread cannot start, posting null still gives the callback its single answer.
            postChannelList(callback, null);
        }
    }

    /**
     * Persists only the ids, in list order. A null or empty list leaves the previous file in
     * place, so this method cannot clear the selection.
     */
    public void saveMyChannels(List<Channel> chs) {
        try {
            if (chs == null || chs.isEmpty()) {
                Logger.info("no channels");
                return;
            }
            final int[] ids = new int[chs.size()];
            for (int i = 0; i < chs.size(); ++i) {
                // A null element throws here; the catch below logs it, and nothing is saved.
                ids[i] = chs.get(i).getId();
            }
            saveMyChannelIds(ids);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * The check and the creation happen under LOCK, so concurrent first calls create one instance.
     */
    public static ChannelRegistry getInstance() {
        synchronized (LOCK) {
            if (sInst == null) {
                sInst = new ChannelRegistry();
            }
        }
        return sInst;
    }

    /**
     * Returns null for null or empty input, and otherwise a list in input order that may be empty;
     * a repeated id yields the same channel twice.
     */
    private List<Channel> channelsByIds(final int[] ids) {
        if (ids != null && ids.length > 0) {
            List<Channel> list = new ArrayList<>();
            for ( int id : ids ) {
                Channel ch = cachedChannels.get(id);
                if (ch != null) {
                    list.add(ch);
                }
            }
            return list;
        }
        return null;
    }

    private void putLongPref(String key, long value) {
        try {
            // commit writes to disk synchronously before returning.
            getPreferences().edit().putLong(key, value).commit();
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    private void saveLastCityTime() {
        putLongPref(LAST_CITY_TIME_KEY, System.currentTimeMillis());
    }

    private long getLongPref(String key, long def) {
        try {
            synchronized (this) {
                return getPreferences().getLong(key, def);
            }
        } catch (Throwable e) {
            Logger.error(e);
            return def;
        }
    }

    /**
     * Returns null when neither memory nor preferences hold a token; requestApi then answers
     * status -1, which makes requestWithTokenRetry fetch one. On a fresh install: null, then -1,
     * then fetchToken stores a token, then the second attempt carries it.
     */
    private AccessToken getAccessToken() {
        synchronized (this) {
            if (!StringUtils.isNotEmpty(token)) {
                token = getSavedToken();
                if (!StringUtils.isNotEmpty(token)) {
                    return null;
                }
                // The version also rises when the token is only loaded from storage, so the first
                // load in a new process gives version 1.
                tokenVersion++;
            }
            return new AccessToken(token, tokenVersion);
        }
    }

    private File getQdDir() {
        // All three JSON files sit directly in the app's internal files directory.
        return getAppContext().getFilesDir();
    }

    private File getCitiesFile() {
        return new File(getQdDir(), "ucif_cities");
    }

    private void init() {
        loadCachedChannels();
    }

    private void saveCity(String city) {
        putStringPref(CITY_KEY, city);
    }

    /**
     * Requests run in sequence, and the delay follows every URL including the last. An interrupt
     * during the sleep is swallowed and the loop goes on.
     */
    private void reportUrls(List<String> urls, long delayMs) {
        try {
            if (urls == null || urls.isEmpty()) {
                Logger.error("no url");
                return;
            }
            for (final String it : urls) {
                reportUrl(it);
                if (delayMs > 0) {
                    try {
                        Thread.sleep(delayMs);
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * A new client is built for each call, and the response is only logged; a non-2xx answer is
     * not retried.
     */
    private void reportUrl(String url) {
        Response res = null;
        try {
            OkHttpClient client = new OkHttpClient();
            Request req = new Request.Builder().get().url(url).build();
            Logger.info("reporting " + url);
            res = client.newCall(req).execute();
            Logger.info("response: " + res);
            if (!res.isSuccessful()) {
                Logger.error("failed");
            } else {
                Logger.info("success");
            }
        } catch (Throwable e) {
            Logger.error(e);
        } finally {
            // Runs on every path; res is still null here if execute threw before returning.
            AppUtils.closeQuietly(res);
        }
    }

    private void saveToken(String token) {
        putStringPref(TOKEN_KEY, token);
    }

    /**
     * A null callback does nothing. Exceptions thrown by the callback are swallowed on the main
     * thread.
     */
    private void postChannelDetail(final ChannelDetailCallback callback, final CityChannel info) {
        if (callback != null) {
            try {
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            callback.onChannelDetail(info);
                        } catch (Throwable ignored) {}
                    }
                });
            } catch (Throwable e) {
                Logger.error(e);
            }
        }
    }

    /**
     * Posts even when the callback is null, because onChannelListLoaded must still cache a
     * non-null list.
     */
    private void postChannelList(final ChannelListCallback callback, final ChannelList list) {
        try {
            AppUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        onChannelListLoaded(callback, list);
                    } catch (Throwable ignored) {}
                }
            });
        } catch (Throwable ignored) {}
    }

    /**
     * Runs on the main thread. It caches and saves the list before calling back, so the callback's
     * reads see the new data; a null list leaves the old cache untouched.
     */
    private void onChannelListLoaded(ChannelListCallback callback, ChannelList list) {
        try {
            if (list != null) {
                cacheChannelList(list, true);
            }
            if (callback != null) {
                callback.onChannels(list);
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * The file write runs before the monitor block, and writeFile takes the monitor itself. The
     * map is cleared and refilled inside one synchronized block, so a reader never sees it half
     * filled. If two channels share an id, the later one wins.
     */
    private void cacheChannelList(ChannelList list, boolean save) {
        try {
            if (list == null) {
                Logger.info("no data");
                return;
            }
            if (save) {
                Logger.info("saving...");
                saveChannelList(list);
            }
            synchronized (this) {
                cachedChannels.clear();
                for (int i = 0; i < list.getCount(); ++i) {
                    final Channel ch = list.getChannel(i);
                    if (ch != null) {
                        cachedChannels.put(ch.getId(), ch);
                    }
                }
            }
            Logger.info("done");
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Called only from the constructor; save is false because the data has just come from the
     * file.
     */
    private void loadCachedChannels() {
        final ChannelList list = loadChannelList();
        if (list == null) {
            Logger.info("no data");
            return;
        }
        cacheChannelList(list, false);
    }

    /**
     * Stored as a JSON array in order; ids {100, 200} are written as [100,200].
     */
    private void saveMyChannelIds(final int[] ids) {
        try {
            if (ids == null || ids.length <= 0) {
                Logger.error("bad ids");
                return;
            }
            JSONArray array = new JSONArray();
            for (final int it : ids) {
                array.put(it);
            }
            writeFile(getMyChannelsFile(), array.toString().getBytes());
            Logger.info("done");
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * optInt gives 0 for an entry that is not a number, so [100,"x"] loads as {100, 0}. Returns
     * null for a missing or empty file or a parse error. The bytes are read and written with the
     * platform default charset.
     */
    private int[] loadMyChannelIds() {
        try {
            byte[] data = readFile(getMyChannelsFile());
            if (data != null && data.length > 0) {
                JSONArray array = new JSONArray(new String(data));
                final int[] ids = new int[array.length()];
                for (int i = 0; i < array.length(); ++i) {
                    ids[i] = array.optInt(i);
                }
                return ids;
            }
            Logger.info("no data");
        } catch (Throwable e) {
            Logger.error(e);
        }
        return null;
    }

    private File getMyChannelsFile() {
        return new File(getQdDir(), "ucif_mychannels");
    }

    private String getSavedToken() {
        return getStringPref(TOKEN_KEY, null);
    }

    /**
     * Unlike the other post helpers, this one does not catch exceptions thrown by the callback.
     */
    private void postCityList(final CityListCallback callback, final CityList info) {
        if (callback != null) {
            AppUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onCityList(info);
                }
            });
        }
    }

    /**
     * Any failure, including a non-zero status or a missing "data" object, ends as a null
     * callback. On success the file is saved before the callback runs.
     */
    private void requestCities(final CityListCallback callback) {
        try {
            final Result res = requestWithTokenRetry(new ApiRequest("cities"));
            if (!Result.isSuccess(res)) {
                throw new AppException("request failed");
            }
            JSONObject data = Result.dataOf(res);
            if (data == null) {
                throw new AppException("no data");
            }
            CityList info = new CityList(data);
            Logger.info("saving...");
            saveCityList(info);
            Logger.info("success: " + info.getCount());
            postCityList(callback, info);
        } catch (Throwable e) {
            Logger.info(e);
            postCityList(callback, null);
        }
    }

    /**
     * Every path ends in exactly one postChannelList call; a ChannelList constructor that throws
     * lands in the catch and posts null.
     */
    private void loadChannels(ChannelListCallback callback) {
        try {
            Logger.info("requesting...");
            final Result res = requestWithTokenRetry(new ApiRequest("channels"));
            Logger.info("response: " + res);
            if (!Result.isSuccess(res)) {
                Logger.error("failed");
                postChannelList(callback, null);
                return;
            }
            JSONObject data = Result.dataOf(res);
            if (data == null) {
                Logger.error("no data");
                postChannelList(callback, null);
                return;
            }
            Logger.info("success");
            postChannelList(callback, new ChannelList(data));
        } catch (Throwable e) {
            Logger.error(e);
            postChannelList(callback, null);
        }
    }

    /**
     * A public, synchronous disk read; returns null for a missing, empty or unparseable file.
     */
    public CityList loadCityList() {
        try {
            byte[] data = readFile(getCitiesFile());
            if (data != null && data.length > 0) {
                JSONObject json = new JSONObject(new String(data));
                CityList list = new CityList(json);
                Logger.info("out: " + list.getCount());
                return list;
            }
            Logger.error("no data");
        } catch (Throwable e) {
            Logger.error(e);
        }
        return null;
    }

    /**
     * The list serializes itself through toJsonString; an empty string skips the write and keeps
     * the old file.
     */
    private void saveChannelList(ChannelList list) {
        try {
            if (list == null) {
                Logger.info("no data");
                return;
            }
            String json = list.toJsonString();
            if (!StringUtils.isNotEmpty(json)) {
                Logger.info("make json failed");
                return;
            }
            writeFile(getChannelsFile(), json.getBytes());
            Logger.info("done");
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Returns null on a missing or empty file or a parse error; the constructor then leaves the
     * cache empty.
     */
    private ChannelList loadChannelList() {
        try {
            byte[] data = readFile(getChannelsFile());
            if (data != null && data.length > 0) {
                JSONObject json = new JSONObject(new String(data));
                ChannelList channels = new ChannelList(json);
                return channels;
            }
            Logger.info("no data");
        } catch (Throwable e) {
            Logger.error(e);
        }
        return null;
    }

    private File getChannelsFile() {
        return new File(getQdDir(), "ucif_channels");
    }

    /**
     * Updates memory, version and preferences in one monitor block; putStringPref takes the
     * monitor again.
     */
    private void setToken(String token) {
        synchronized (this) {
            this.token = token;
            tokenVersion++;
            saveToken(token);
        }
    }

    /**
     * File access shares the instance monitor with the cache and the token, so a long disk write
     * also delays getMyChannels and getAccessToken.
     */
    private void writeFile(File file, byte[] data) {
        synchronized (this) {
            AppUtils.writeBytesToFile(file, data);
        }
    }

    private void saveCityList(CityList info) {
        try {
            if (info == null) {
                Logger.error("no data");
                return;
            }
            String json = info.toJsonString();
            if (!StringUtils.isNotEmpty(json)) {
                Logger.error("make json failed");
                return;
            }
            writeFile(getCitiesFile(), json.getBytes());
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    private byte[] readFile(File file) {
        synchronized (this) {
            return AppUtils.readFileBytes(file);
        }
    }

    /**
     * Returns the body only for a 2xx response, and null for any other status or exception.
     */
    private String fetchUrl(String url, boolean ignoreSSL) {
        Response res = null;
        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            OkHttpClient client = builder.build();
            Request req = new Request.Builder().get().url(url).build();
            // The logged URL has its query removed, so the access token and device parameters are
            // not logged.
            Logger.info("requesting.2 " + req.url().newBuilder().query(null).build());
            res = client.newCall(req).execute();
            Logger.info("response: " + res.code());
            if (!res.isSuccessful()) {
                Logger.error("failed");
                return null;
            }
            return res.body().string();
        } catch (Throwable e) {
            Logger.error(e);
        } finally {
            AppUtils.closeQuietly(res);
        }
        return null;
    }

    /**
     * Returns true whenever the response parses as JSON, even with no token or city in it; only
     * non-empty values replace the stored ones. The synchronized block updates token and city
     * together relative to other holders of the monitor.
     */
    private boolean fetchToken() {
        try {
            final String url = "https://api.ottmon.com/token";
            final String data = fetchUrl(url, false);
            if (!StringUtils.isNotEmpty(data)) {
                Logger.error("request failed");
                return false;
            }
            Logger.info("response received");
            JSONObject json = new JSONObject(data);
            synchronized (this) {
                String token = json.optString("token");
                if (StringUtils.isNotEmpty(token)) {
                    Logger.info("updateView token!");
                    setToken(token);
                }
                String city = json.optString("user_city");
                if (StringUtils.isNotEmpty(city)) {
                    // A city ending in the character 市 is saved without that last character.
                    if (city.endsWith("市")) {
                        city = city.substring(0, city.length() - 1);
                    }
                    Logger.info("updateView city: " + city);
                    saveCity(city);
                    // The timestamp is written only with a non-empty city, so shouldRefreshCity
                    // measures the age of the last city received.
                    saveLastCityTime();
                }
            }
            Logger.info("done");
            return true;
        } catch (Throwable e) {
            Logger.error(e);
            return false;
        }
    }

    private void postChannels(final ChannelsCallback cb) {
        if (cb != null) {
            try {
                // getMyChannels runs inside the posted task, so it reads the cache on the main
                // thread at delivery time.
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            cb.onChannels(getMyChannels());
                        } catch (Throwable ignored) {}
                    }
                });
            } catch (Throwable e) {
                Logger.error(e);
            }
        }
    }

    private Context getAppContext() {
        return AppUtils.getAppContext();
    }

    private SharedPreferences getPreferences() {
        // All keys live in one private preferences file named "ucif".
        return getAppContext().getSharedPreferences("ucif", Context.MODE_PRIVATE);
    }

    /**
     * True when no timestamp is stored (default 0) or at least an hour has passed, and false
     * within the hour or on error. With last = 1,000,000 ms the expiry is 4,600,000; a now of
     * 4,599,999 gives false and a now of 4,600,000 gives true.
     */
    private boolean shouldRefreshCity() {
        try {
            final long lastTime = getLastCityTime();
            if (lastTime <= 0) {
                Logger.info("true.first");
                return true;
            }
            final long now = System.currentTimeMillis();
            final long expireTime = lastTime + 60 * 60 * 1000;
            if (now < expireTime) {
                Logger.info("too close: " + StringUtils.formatTime(expireTime));
                return false;
            }
            Logger.info("true");
            return true;
        } catch (Throwable e) {
            Logger.error(e);
        }
        return false;
    }

    private long getLastCityTime() {
        return getLongPref(LAST_CITY_TIME_KEY, 0);
    }

    private String getSavedCity() {
        return getStringPref(CITY_KEY, null);
    }

    private String getStringPref(String key, String def) {
        try {
            return getPreferences().getString(key, def);
        } catch (Throwable e) {
            Logger.error(e);
            return def;
        }
    }

    /**
     * Channels whose isOk() is true need a city. It is taken from name2 unless that is empty or
     * equals 本地. Otherwise the saved city is used if it is under an hour old. Otherwise
     * refreshSession blocks for a token request and the saved city is read again. With still no
     * city, the callback gets null. Other channels are requested without a city.
     */
    public void fetchChannelDetail(Channel ch, ChannelDetailCallback callback) {
        try {
            if (ch == null) {
                Logger.error("bad info");
                postChannelDetail(callback, null);
                return;
            }
            final int channelId = ch.getId();
            final ApiRequest req = new ApiRequest("channel/" + channelId);
            String paramCity = null;
            if (ch.isOk()) {
                String myCity = ch.getName2();
                if (!StringUtils.isNotEmpty(myCity) || "本地".equals(myCity)) {
                    myCity = getSavedCity();
                    if (StringUtils.isNotEmpty(myCity)) {
                        if (!shouldRefreshCity()) {
                            Logger.info("got fresh city from storage: " + myCity);
                        } else {
                            Logger.info("need refresh city. old: " + myCity);
                            // A stale city is dropped so a session request refreshes it. If that
                            // request returns no city, the old value still in preferences is read
                            // back below and used.
                            myCity = null;
                        }
                    }
                    if (!StringUtils.isNotEmpty(myCity)) {
                        Logger.info("no city, request first");
                        refreshSession();
                        Logger.info("requested, one more try...");
                        myCity = getSavedCity();
                        if (StringUtils.isNotEmpty(myCity)) {
                            Logger.info("got city after request: " + myCity);
                        } else {
                            Logger.error("no way to get city...");
                            postChannelDetail(callback, null);
                            return;
                        }
                    }
                } else {
                    Logger.info("got city from channel name: " + myCity);
                }
                paramCity = myCity;
                // Sent as the city_name query parameter and also stamped on the result below.
                ApiRequest.setCityName(req, myCity);
            }

            Result res = requestWithTokenRetry(req);
            if (!Result.isSuccess(res)) {
                Logger.error("request failed");
                postChannelDetail(callback, null);
                return;
            }
            if (Result.dataOf(res) == null) {
                Logger.error("no data");
                postChannelDetail(callback, null);
                return;
            }
            CityChannel info = new CityChannel(Result.dataOf(res));
            if (StringUtils.isNotEmpty(paramCity)) {
                info.setCity(paramCity);
            }
            // The id is set on every result, with or without a city, so callers can match the
            // detail to its channel.
            info.setChannelId(channelId);
            postChannelDetail(callback, info);
            Logger.info("done");
        } catch (Throwable e) {
            Logger.error(e);
            postChannelDetail(callback, null);
        }
    }

    private String getCustomCity() {
        return getStringPref(CUSTOM_CITY_KEY, null);
    }

    private void saveCustomCity(String city) {
        putStringPref(CUSTOM_CITY_KEY, city);
    }

    private void putStringPref(String key, String val) {
        try {
            // commit writes synchronously while the monitor is held, so token and city writes do
            // not interleave with file access.
            synchronized (this) {
                getPreferences().edit().putString(key, val).commit();
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    private boolean refreshSession() {
        return fetchToken();
    }

    /**
     * A missing token returns status -1 at once without network, which needsTokenRefresh
     * recognizes. Every other failure returns Result(null), whose NO_STATUS is neither a success
     * nor a refresh trigger.
     */
    private Result requestApi(ApiRequest req) {
        try {
            if (req == null) {
                Logger.error("bad params");
                return new Result(null);
            }
            if (!ApiRequest.hasToken(req)) {
                Logger.error("no token");
                return new Result(-1, "no token");
            }
            final String params = ApiRequest.buildQueryString(req);
            if (!StringUtils.isNotEmpty(params)) {
                Logger.error("make query params failed");
                return new Result(null);
            }
            final String url = String.format(
                    "https://open.uczzd.cn/openiflow/openapi/v3/%s?%s",
                    ApiRequest.getPath(req), params
            );
            final String data = fetchUrl(url, false);
            if (!StringUtils.isNotEmpty(data)) {
                Logger.error("failed");
                return new Result(null);
            }
            JSONObject res = new JSONObject(data);
            return new Result(res);
        } catch (Throwable e) {
            Logger.error(e);
        }
        return new Result(null);
    }


    // Retries once with a freshly fetched token when the request reports a missing token.
    private Result requestWithTokenRetry(ApiRequest req) {
        try {
            // First pass: attach the token and send; return on success. If the status is -1 and
            // fetchToken succeeds, go round again. The second pass always returns, because i < 1
            // is false. If the token endpoint sends no new token, the second pass repeats the old
            // one.
            for (int i = 0; i < 2; ++i) {
                // The token is read again on each pass, so the retry carries the one setToken just
                // stored.
                ApiRequest.setToken(req, getAccessToken());
                final Result res = requestApi(req);
                if (Result.isSuccess(res)) {
                    Logger.info("success!");
                    return res;
                }
                if (Result.needsTokenRefresh(res) && i < 1) {
                    Logger.info("need updateView token");
                    if (fetchToken()) {
                        Logger.info("request token success");
                        continue;
                    }
                }
                Logger.error("failed: " + res);
                return res;
            }
            Logger.error("sth wrong");
        } catch (Throwable e) {
            Logger.error(e);
        }
        return new Result(null);
    }

    /**
     * Logs only whether a token exists, never its value. getChannels may start a network fetch
     * when the cache is empty.
     */
    public void logDebugInfo() {
        try {
            Logger.info("in");
            Logger.info("[city]" + getSavedCity());
            Logger.info("[city.time]" + StringUtils.formatTime(getLastCityTime()));
            Logger.info("[token]" + (StringUtils.isNotEmpty(getSavedToken()) ? "<set>" : "<none>"));
            Logger.info("imei: " + AppUtils.getImei());
            Logger.info("app ver: " + AppUtils.getAppVersionName());
            getChannels(new ChannelsCallback() {
                @Override
                public void onChannels(List<Channel> list) {
                    Logger.info("my channels list: " + list);
                }
            }, false);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Immutable pair of a token value and the tokenVersion at the moment it was taken.
     */
    public static class AccessToken {

        public final String value;
        public final int version;

        public AccessToken(String token, int ver) {
            value = token;
            version = ver;
        }

    }

    /**
     * Wraps a parsed response: status 0 is success, -1 asks for a new token, and anything else,
     * NO_STATUS included, is a plain failure. data holds the whole response, and the payload sits
     * under its "data" key.
     */
    public static class Result {

        public int status = NO_STATUS;
        public String message = null;
        public JSONObject data;

        public Result(int status, String msg) {
            this.status = status;
            this.message = msg;
        }

        /**
         * With null JSON the status stays NO_STATUS and the message stays null.
         */
        public Result(JSONObject res) {
            this.data = res;
            if (res != null) {
                this.status = res.optInt("status", NO_STATUS);
                this.message = res.optString("message", null);
            }
        }

        /**
         * Null when there is no response or when "data" is missing or is not an object.
         */
        private JSONObject parseData() {
            if (data != null) {
                return data.optJSONObject("data");
            }
            return null;
        }

        /**
         * Dereferences res; every path of requestApi and requestWithTokenRetry returns a Result
         * object.
         */
        public static boolean isSuccess(Result res) {
            return res.isOk();
        }

        public static JSONObject dataOf(Result res) {
            return res.parseData();
        }

        private boolean isNoToken() {
            return status == -1;
        }

        private boolean isOk() {
            return status == 0;
        }

        public static boolean needsTokenRefresh(Result res) {
            return res.isNoToken();
        }

        @NonNull
        @Override
        public String toString() {
            // Formats, for example, status 0 with message "ok" as {c: 0, m: "ok"}.
            return String.format("{c: %s, m: \"%s\"}", status, message);
        }
    }

    /**
     * Query parameters as a map, with the common device parameters added at construction; the
     * token is kept apart and written first by buildQuery.
     */
    public static class ApiRequest extends HashMap<String, String> {

        public String path;
        public AccessToken token;

        public ApiRequest(String path) {
            this.path = path;
            addCommonParams();
        }

        /**
         * Maps AppUtils codes: 1 to "2", 0 to "1", and any other value to "99".
         */
        private String getNetworkType() {
            switch (AppUtils.getNetworkType()) {
                case 1:
                    return "2";
                case 0:
                    return "1";
            }
            return "99";
        }

        /**
         * Device id, version, IMEI and network type are read afresh each time a request is built.
         */
        private ApiRequest addCommonParams() {
            put("app", "kuaiqu-iflow");
            put("dn", DeviceIds.getOrCreateUid(null));
            put("fr", "android");
            put("ve", AppUtils.getAppVersionName());
            put("imei", AppUtils.getImei());
            put("nt", getNetworkType());
            return this;
        }

        private boolean hasValidToken() {
            return token != null && StringUtils.isNotEmpty(token.value);
        }

        public static AccessToken setToken(ApiRequest req, AccessToken token) {
            req.token = token;
            return token;
        }

        public static ApiRequest setCityName(ApiRequest req, String city) {
            return req.putCityName(city);
        }

        /**
         * Adds city_name, or replaces it when already present.
         */
        private ApiRequest putCityName(String city) {
            put("city_name", city);
            return this;
        }

        public static boolean hasToken(ApiRequest req) {
            return req.hasValidToken();
        }

        public static String buildQueryString(ApiRequest req) {
            return req.buildQuery();
        }

        /**
         * Gives "access_token=T" followed by "&key=value" for each parameter, in HashMap order;
         * token "abc" with only fr=android gives "access_token=abc&fr=android". Returns null
         * without a non-empty token.
         */
        private String buildQuery() {
            try {
                if (token != null && StringUtils.isNotEmpty(token.value)) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("access_token=").append(token.value);
                    for (Map.Entry<String, String> entry : entrySet()) {
                        sb.append(String.format(
                                "&%s=%s", entry.getKey(), entry.getValue()
                        ));
                    }
                    return sb.toString();
                }
                Logger.error("bad token");
            } catch (Throwable ignored) {}
            return null;
        }

        public static String getPath(ApiRequest req) {
            return req.path;
        }

    }

    /**
     * Called on the main thread, with null on any failure.
     */
    public interface ChannelDetailCallback {
        void onChannelDetail(CityChannel info);
    }

    /**
     * Called on the main thread; a network failure delivers null.
     */
    public interface CityListCallback {
        void onCityList(CityList info);
    }

    /**
     * Receives the parsed server list after it is cached and saved, or null on failure.
     */
    public interface ChannelListCallback {
        void onChannels(ChannelList channels);
    }

    /**
     * Receives the user's selected channels from getMyChannels, which may be null.
     */
    public interface ChannelsCallback {
        void onChannels(List<Channel> channels);
    }

}

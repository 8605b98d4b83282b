/*
 * Holds the fixed list of search engines, picks the current one from app settings, builds search
 * URLs and routes suggestion requests to the matching suggester. One shared instance is created
 * lazily. init() must run once to open the searcher.cfg preference store. After that a check runs
 * on the main thread every 60 seconds and, when two stored time gates allow, downloads a JSON
 * config on a new thread. That config's "s" object maps searcher indices to search URLs, which are
 * saved under su_ plus the key and preferred by SearcherEntry.getSearchUrl.
 */
package app.net.suggest;

import android.content.Context;

import app.prefs.AppSettings;
import app.prefs.PrefStore;

import app.util.AppUtils;
import app.util.Logger;
import app.util.StringUtils;

import com.news.quwen.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * searcher manager
 */
public class SearcherManager {

    // static instance
    private static SearcherManager instance = null;
    /**
     * Guards lazy creation, so two threads calling getInstance at the same moment share one
     * object.
     */
    private static final Object lock = new Object();

    // searcher list
    private final List<Searcher> searchers = new ArrayList<Searcher>();

    // settings
    PrefStore settings;

    // default suggester
    Suggester defaultSuggester = new GoogleSuggester();

    // init sign
    private boolean initialized = false;

    /**
     * get instance
     */
    public static SearcherManager getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new SearcherManager();
            }
            return instance;
        }
    }

    // make a scheduler check later
    private void scheduleCheck(long ms) {
        // checkConfig calls this again at its end with 60000 ms, which keeps the periodic check
        // going. Exceptions inside the posted task are logged there and do not reach the main
        // looper.
        try {
            // post check-config-task to ui thread after the given delay
            AppUtils.runOnMainThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        checkConfig();
                    } catch (Throwable e) {
                        Logger.error(e);
                    }
                }
            }, ms);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * constructure
     */
    private SearcherManager() {
        // init searchers
        initSearchers();
    }

    // init searchers
    private void initSearchers() {
        // List position must equal the index given to each constructor. getSearcher looks entries
        // up by position, while saved URLs are keyed by getIndex. Only the Baidu entry gets its
        // own suggester; the others use the default GoogleSuggester through getSuggester.
        try {
            // custom
            searchers.add(new CustomSearcher(0));
            // baidu
            searchers.add(new SearcherEntry(1, R.string.searcher_baidu, "file:///android_asset/img/baidu.png", "https://www.baidu.com/s?wd=", new BaiduSuggester()));
            // google
            searchers.add(new SearcherEntry(2, R.string.searcher_google, "file:///android_asset/img/google.png", "https://www.google.com/search?ie=UTF-8&oe=UTF-8&q="));
            // bing
            searchers.add(new SearcherEntry(3, R.string.searcher_bing, "file:///android_asset/img/bing.png", "https://www.bing.com/search?q="));
            // yahoo
            searchers.add(new SearcherEntry(4, R.string.searcher_yahoo, "file:///android_asset/img/yahoo.png", "https://search.yahoo.com/search?p="));
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * do download
     */
    private void downloadConfig() {
        try {
            // Runs on its own thread because execute() blocks on the network. The last-request
            // time is written before the call, so a thrown exception still counts for the
            // five-minute gate but leaves the next-request time unchanged.
            Logger.info("in");

            // record current time as last Request time
            recordLastRequest();

            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder().get().url("https://config.example/configs/qbrowser/s").build();

            Logger.info("requesting...");

            // A non-success status moves the next request 9 hours out (32,400,000 ms). Any success
            // moves it 3 hours (10,800,000 ms), even if the body then proves empty or unparsable.
            Response response = client.newCall(request).execute();

            // if failed
            if (!response.isSuccessful()) {
                // try later
                setNextRequestTime(9 * 60 * 60 * 1000);

                Logger.error("failed: " + response);

                // bye
                return;
            }

            // set next request time
            setNextRequestTime(3 * 60 * 60 * 1000);

            // get body
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                Logger.info("no body");
                return;
            }

            // get bytes
            byte[] bytes = responseBody.bytes();
            if (bytes.length <= 0) {
                Logger.info("empty body");
                return;
            }

            // parse json object
            JSONObject json = new JSONObject(new String(bytes));

            // parse 's' as json object
            JSONObject urlsObject = json.optJSONObject("s");
            // The expected shape is {"s":{"1":"prefix"}}. Without an "s" object nothing is saved,
            // and URLs saved earlier stay as they are.
            if (urlsObject == null) {
                Logger.info("nothing");
                return;
            }

            // get keys
            Logger.info("s: " + urlsObject);
            JSONArray keys = urlsObject.names();

            // iterate keys
            if (keys != null) {
                for (int i = 0; i < keys.length(); i++) {
                    // get key
                    String key = keys.optString(i);
                    // Keys are stored as su_ plus the key, so only keys that are searcher indices
                    // are read back; for example "1" becomes su_1.
                    if (!StringUtils.isNotEmpty(key)) {
                        Logger.error("bad name");
                        continue;
                    }

                    // get value
                    String value = urlsObject.optString(key, null);
                    // A missing value is logged but still passed to saveUrl.
                    if (value == null) {
                        Logger.error("bad u: " + key);
                    }

                    // save
                    saveUrl(key, value);
                    Logger.info(String.format("%s <- (%s)", key, value));
                }
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * get searcher count
     */
    public int getCount() {
        return this.searchers.size();
    }

    /**
     * get searcher by index
     */
    public Searcher getSearcher(int index) {
        try {
            // Out-of-range indices, negatives included, give null rather than an exception.
            if (index >= 0 && index < searchers.size()) {
                return searchers.get(index);
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
        return null;
    }

    /**
     * build search url
     */
    public String buildSearchUrl(String keyword) {
        try {
            keyword = StringUtils.normalize(keyword);

            Searcher searcher = getCurrentSearcher();

            Logger.info("searcher: " + searcher.getName());

            // The normalized keyword is URL-encoded and appended to the current prefix; with "a b"
            // and a prefix ending in q=, the URL ends in q=a+b. Any exception makes the method
            // return null.
            String searchUrl = searcher.getSearchUrl() + URLEncoder.encode(keyword);

            return searchUrl;
        } catch (Throwable e) {
            Logger.error(e);
        }
        return null;
    }

    /**
     * suggest
     */
    public void suggest(String word, Suggester.Callback2 callback, int flags) {
        // The current searcher's suggester answers from its cache or queues a request. In both
        // cases the callback later runs on the main thread.
        try {
            // get current suggester
            Suggester s = getSuggester();
            if (s == null) {
                Logger.error("no suggester");
                return;
            }

            // suggest
            s.search(word, callback, flags);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    // check should do next http request
    private boolean shouldRequest() {
        // Both gates must pass: the next-request time under nqt, checked with a zero span, and the
        // last-request time under lqt, checked with a five-minute span.
        if (!isNextRequestDue()) {
            Logger.info("too close.1");
            return false;
        }

        if (!isLastRequestRecent()) {
            Logger.info("too close.2");
            return false;
        }

        Logger.info("hit");
        return true;
    }

    /**
     * check config download
     */
    private void checkConfig() {
        try {
            // should request
            if (shouldRequest()) {
                // This runs on the main thread, so the blocking download gets a new thread. The
                // next check is scheduled whether or not a download started.
                Logger.info("need request");

                // run it
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            downloadConfig();
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                }).start();
            }

            // schedule next check
            scheduleCheck(60000);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    // init
    public void init() {
        try {
            // check init sign
            if (initialized) {
                Logger.info("already");
                return;
            }
            initialized = true;

            // settings is null until here. Before that, getSavedUrl and saveUrl catch the
            // resulting exception.
            settings = new PrefStore(AppUtils.getAppContext(), "searcher.cfg", Context.MODE_PRIVATE);

            // schedule first check now
            scheduleCheck(0);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    private void recordLastRequest() {
        settings.putLong2("lqt", System.currentTimeMillis());
    }

    private boolean isLastRequestRecent() {
        // Passes 5 * 60 * 1000 = 300,000 ms; shouldRequest needs a true result.
        return settings.isIntervalElapsed("lqt", 5 * 60 * 1000);
    }

    private boolean isNextRequestDue() {
        return settings.isIntervalElapsed("nqt", 0);
    }

    private void setNextRequestTime(long time) {
        // Stores an absolute time: with now at 1,000 ms and a 3-hour delay, nqt becomes
        // 10,801,000.
        settings.putLong2("nqt", System.currentTimeMillis() + time);
    }

    public int getSearcherIndex() {
        return AppSettings.getInstance().getSearcherId();
    }

    public Searcher getCurrentSearcher() {
        // The stored id is used directly as a list position.
        int index = getSearcherIndex();
        Searcher searcher = getSearcher(index);
        // An unknown id, for example 9 with five entries, falls back to the Baidu entry rather
        // than failing.
        if (searcher == null) {
            Logger.error("bad searcher index: " + index);

            searcher = getDefaultSearcher();
        }
        return searcher;
    }

    public Searcher getDefaultSearcher() {
        // Position 1 is the Baidu entry; the custom searcher at 0 is not the default.
        return this.searchers.get(1);
    }

    public String getSearcherName(int index) {
        Searcher searcher = getSearcher(index);
        return searcher == null ? null : searcher.getName();
    }

    private void saveUrl(String key, String url) {
        try {
            settings.putString2("su_" + key, url);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    public String getSavedUrl(int index) {
        try {
            // Reads what downloadConfig saved for this index. It gives null when nothing is stored
            // or when settings does not exist yet.
            return settings.getString5("su_" + index, null);
        } catch (Throwable e) {
            Logger.error(e);
        }
        return null;
    }

    public List<Searcher> getOtherSearchers() {
        List<Searcher> other = new ArrayList<Searcher>();

        // skip the first one
        for (int i = 1; i < this.searchers.size(); i++) {
            other.add(this.searchers.get(i));
        }

        return other;
    }

    public Suggester getSuggester() {
        // get current searcher
        Searcher searcher = getCurrentSearcher();

        // get current suggester
        if (searcher == null) {
            return defaultSuggester;
        }

        // get from current searcher
        Suggester s = searcher.getSuggester();
        // The custom, Google, Bing and Yahoo entries have no suggester, so they all share the one
        // default GoogleSuggester, including its cache and queue.
        if (s != null) {
            return s;
        }

        // return default suggester
        return defaultSuggester;
    }
}

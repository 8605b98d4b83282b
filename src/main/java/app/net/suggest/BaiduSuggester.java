/*
 * Fetches Baidu search suggestions through the Suggester base class. doRequest builds the request
 * URL and calls the inherited fetch on the request thread. The base class then hands the body to
 * doParse on the main thread, which pulls out the suggestion strings, caches them by keyword and
 * reports them to the query's callback.
 */
package app.net.suggest;

import app.util.Logger;
import app.util.StringUtils;

import com.news.quwen.MainApplication;
import com.news.quwen.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * baidu suggester
 */
public class BaiduSuggester extends Suggester {

    // name
    public String getName() {
        return MainApplication.getInstance().getString(R.string.searcher_baidu);
    }

    // interval
    public long getInterval() {
        // The dispatcher starts at most one query per 200 ms tick for this suggester.
        return 200;
    }

    /**
     * make request (called from background thread)
     */
    public void doRequest(Query query) {
        try {
            // check
            if (query == null) {
                Logger.error("bad params");
                return;
            }

            String keyword = query.keyword;

            if (!StringUtils.isNotEmpty(keyword)) {
                Logger.error("empty keyword, bye");
                return;
            }

            // The keyword is URL-encoded, so spaces and non-ASCII text survive in the wd
            // parameter.
            String url = "http://suggestion.baidu.com/su?action=opensearch&wd=" + URLEncoder.encode(keyword);

            // on background thread
            fetch(url, query);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * do parse (called from UI thread)
     */
    public void doParse(Query query, String body) {
        try {
            Logger.info("body: " + body);

            if (!StringUtils.isNotEmpty(body)) {
                Logger.error("bad body");
                return;
            }

            JSONArray array = new JSONArray(body);
            // The body must be a JSON array with at least two elements, where index 1 holds the
            // suggestions; for example ["ab",["abc","abd"]] yields abc and abd.
            if (array.length() <= 1) {
                Logger.error("bad json array");
                return;
            }

            // second is sug
            JSONArray sugs = array.optJSONArray(1);
            if (sugs == null) {
                Logger.error("bad results");
                return;
            }

            // parse
            List<String> results = new ArrayList<String>();

            // iterate sug
            for (int i = 0; i < sugs.length(); i++) {
                // get data
                String data = sugs.optString(i);
                // Empty entries are skipped, so the list can be shorter than the array.
                if (!StringUtils.isNotEmpty(data)) {
                    continue;
                }

                // add
                results.add(data);
            }

            Logger.info("results: " + results.size());

            // save cache
            cacheResults(query.keyword, results);

            // callback
            if (query.callback != null) {
                // The list is cached before the callback, so a repeat search in any letter case is
                // answered from the cache.
                query.callback.onResults(true, query.keyword, results);
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * on request failed (called from UI thread)
     */
    public void onFailed(Query query) {
        // Only logged; the query's callback is not called.
        Logger.error("failed");
    }

}

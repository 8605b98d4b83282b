/*
 * Fetches Google search suggestions as XML and reports them through the Suggester base class.
 * doRequest builds a URL from the app language and the encoded keyword, then calls fetch on the
 * request thread. The base class later runs doParse on the main thread, which walks the XML,
 * collects each suggestion's data attribute, caches the list by keyword and calls the query's
 * callback.
 */
package app.net.suggest;

import android.util.Xml;

import app.util.AppUtils;
import app.util.Logger;
import app.util.StringUtils;

import com.news.quwen.MainApplication;
import com.news.quwen.R;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * google suggester
 */
public class GoogleSuggester extends Suggester {

    // name
    public String getName() {
        return MainApplication.getInstance().getString(R.string.searcher_google);
    }

    // interval
    public long getInterval() {
        // The dispatcher starts at most one query per 100 ms tick.
        return 100;
    }

    /**
     * make request
     */
    public void doRequest(Query query) {
        try {
            // hl carries the app language, and output=toolbar matches the XML layout that doParse
            // reads.
            String url = "https://suggestqueries.google.com/complete/search?output=toolbar&hl" + "=" + AppUtils.getLanguage2();
            url += "&q=" + URLEncoder.encode(query.keyword);

            Logger.info(String.format("url[%s]: %s", query.keyword, url));

            // in background thread
            fetch(url, query);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * do parse
     */
    public void doParse(Query query, String body) {
        try {
            Logger.info("body: " + body);

            // check body
            if (!StringUtils.isNotEmpty(body)) {
                Logger.error("bad body");
                return;
            }

            // Results are collected in document order: a suggestion element with data="abc" adds
            // abc, while other elements and empty data attributes are ignored. The body string is
            // turned back into bytes, which the pull parser is told to decode as UTF-8.
            List<String> results = new ArrayList<String>();

            // make a pull reader
            XmlPullParser reader = Xml.newPullParser();

            // set input
            reader.setInput(new ByteArrayInputStream(body.getBytes()), "UTF-8");

            // iterate
            while (true) {
                // check event type
                int type = reader.getEventType();
                // The list is delivered only when END_DOCUMENT is reached. A malformed body throws
                // into the catch below, so neither the cache nor the callback gets a partial list.
                if (type == XmlPullParser.END_DOCUMENT) {
                    // log
                    Logger.info("results: " + results.size());

                    // save cache
                    cacheResults(query.keyword, results);

                    // callback
                    if (query.callback != null) {
                        query.callback.onResults(true, query.keyword, results);
                    }

                    // bye
                    return;
                }

                // if start tag
                if (type == XmlPullParser.START_TAG) {
                    // get name
                    String name = reader.getName();

                    // if suggestion
                    if ("suggestion".equals(name)) {
                        // get data
                        String data = reader.getAttributeValue(null, "data");

                        // if data
                        if (StringUtils.isNotEmpty(data)) {
                            // log
                            Logger.info("data: " + data);

                            // add to results
                            results.add(data);
                        }
                    }
                }

                // next
                reader.next();
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * on request failed
     */
    public void onFailed(Query query) {
        // Only logged; the callback is not called.
        Logger.error("failed");
    }

}

/*
 * Wraps a channel JSON object whose "items" array holds references, each naming an id and a map
 * field, into keyed objects stored elsewhere in the same JSON. getItem follows one reference
 * through lookupObject and wraps the resolved object as an ArticleItem. Nested wrappers read an
 * item's ad URLs, thumbnails and bottom-left mark. Each accessor reads through JsonStore helpers
 * and passes its own default for a missing field.
 */
package app.channel;

import androidx.annotation.NonNull;

import app.util.JsonStore;
import app.util.Logger;
import app.util.StringUtils;
import app.util.TouchPoint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CityChannel extends JsonStore {

    /**
     * isStyleEight compares this against item_type, not style_type.
     */
    public static final int STYLE_TYPE_8 = 8;

    public static final int TYPE_TEXT = 1;

    public CityChannel(JSONObject json) {

        super(json);

    }

    /**
     * Resolves a reference in two steps: it reads the object field named by field from this
     * channel's JSON, then the entry in it keyed by key. It returns null when either name is
     * empty, when the map field is missing, or when anything throws (the error is logged).
     */
    private JSONObject lookupObject(String field, String key) {

        try {

            if (!StringUtils.isNotEmpty(field)) {

                Logger.warn("bad map name");

                return null;

            }

            if (!StringUtils.isNotEmpty(key)) {

                Logger.warn("bad id");

                return null;

            }

            JSONObject jmap = getObjectField(field);

            if (jmap == null) {

                Logger.warn("bad map");

                return null;

            }

            JSONObject item = jmap.optJSONObject(key);

            return item;

        } catch (Throwable e) {

            Logger.error(e);

        }

        return null;

    }

    private JSONArray getItemsArray() {

        return getArray("items");

    }

    /**
     * Callers must null-check the result, because every failed step logs and returns null: no
     * items array, index out of range, a non-object entry, an empty id or map, or an unresolved
     * reference.
     */
    public ArticleItem getItem(int index) {

        try {

            JSONArray jitems = getItemsArray();

            if (jitems == null) {

                Logger.warn("no items");

                return null;

            }

            // For example, with 3 entries, index 3 logs "bad index: 3/3" and returns null.
            if (index < 0 || index >= jitems.length()) {

                Logger.warn(String.format("bad index: %s/%s",
                        index,
                        jitems.length()));

                return null;

            }

            JSONObject jitem = jitems.optJSONObject(index);

            if (jitem == null) {

                Logger.warn("bad item info at " + index);

                return null;

            }

            // The null fallback makes an absent id come back as null, which the following
            // isNotEmpty check rejects along with "".
            final String itemId = jitem.optString("id", null);

            if (!StringUtils.isNotEmpty(itemId)) {

                Logger.warn("no id in item: " + jitem);

                return null;

            }

            final String map = jitem.optString("map", null);

            if (!StringUtils.isNotEmpty(map)) {

                Logger.warn("no map in item: " + jitem);

                return null;

            }

            JSONObject jior = lookupObject(map, itemId);

            if (jior == null) {

                Logger.debug("get item failed: " + jitem);

                return null;

            }

            // The second argument is the entry's id, and ArticleItem.getItemId returns that value,
            // not the map name.
            return new ArticleItem(jior, itemId);

        } catch (Throwable e) {

            Logger.error(e);

        }

        return null;

    }

    public void setChannelId(int channelId) {

        put("channel_id", channelId);

    }

    /**
     * Counts raw entries, including ones getItem would reject, so this can exceed the number of
     * items that actually resolve.
     */
    public int getItemCount() {

        int count = 0;

        JSONArray array = getItemsArray();

        if (array != null) {

            count = array.length();

        }

        return count;

    }

    public int getChannelId() {

        return getInt("channel_id", 0);

    }

    public String getCity() {

        return getString("city", (String)null);

    }

    public void setCity(String city) {

        put("city", (Object) city);

    }

    /**
     * Wraps an item's "bottomLeftMark" object, which may be an icon URL, a text mark, or both.
     */
    public static class BottomLeftMark extends JsonStore {

        public BottomLeftMark(JSONObject json) {

            super(json);

        }

        public String getIconUrl() {

            String url = getString("mark_icon_url", (String)null);

            return url;

        }

        public String getMark() {

            return getString("mark", "");

        }

        public int getColor() {

            return getInt("mark_color", 0);

        }

        /**
         * Either part alone is enough. For example, an icon URL with mark "" gives n = 1 and
         * returns true.
         */
        public boolean hasMark() {

            int n = 0;

            if (StringUtils.isNotEmpty(getIconUrl())) {

                n++;

            }

            if (StringUtils.isNotEmpty(getMark())) {

                n++;

            }

            return n > 0;

        }

        @Override
        @NonNull
        public String toString() {

            // The wrapped JSON can be null, because getBottomLeftMark wraps whatever the field
            // lookup returns.
            return getJson() != null ? getJson().toString() : "null";

        }

    }

    public static class Thumbnail extends JsonStore {

        public Thumbnail(JSONObject json) {

            super(json);

        }

        /**
         * A missing dimension reads as the default 0, so a thumbnail without both width and height
         * is invalid.
         */
        public boolean isValid() {
            return getWidth() > 0 && getHeight() > 0;
        }

        public int getHeight() {

            return getInt("height", 0);

        }


        public TouchPoint getSize() {

            return new TouchPoint(getWidth(), getHeight());

        }

        public String getType() {

            return getString("type", (String)null);

        }

        public String getUrl() {

            return getString("url", (String)null);

        }

        /**
         * Appends the requested size as query parameters, using "&" when the URL already has a
         * query. For example, "a.jpg?v=2" with 100 and 50 gives "a.jpg?v=2&width=100&height=50",
         * and "a.jpg" gives "a.jpg?width=100&height=50". It returns null when there is no URL.
         */
        public String buildUrl(int reqWidth, int reqHeight) {

            String url = getUrl();

            if (!StringUtils.isNotEmpty(url)) {

                return null;

            }

            if (url.contains("?")) {

                url += "&";

            }else {

                url += "?";

            }

            url += "width=" + reqWidth;

            url += "&height=" + reqHeight;

            return url;

        }

        public int getWidth() {

            return getInt("width", 0);

        }

        public boolean hasUrl() {

            return StringUtils.isNotEmpty(getUrl());

        }

    }

    public static class ArticleItem extends JsonStore {

        /**
         * Holds the id from the channel's item reference, not a field read from the wrapped JSON.
         */
        public String itemId;

        public ArticleItem(JSONObject json, String itemId) {

            super(json);

            this.itemId = itemId;

        }

        public JSONObject getAdContent() {

            return getObjectField("ad_content");

        }

        public String getAppDownloadDesc() {

            return getString("app_download_desc", (String)null);

        }

        public String getAppDownloadUrl() {

            return getString("app_download_url", (String)null);

        }
        
        /**
         * Collects the non-empty strings from ad_content.click_ad_url_array. The list is returned
         * empty rather than null when the ad content or the array is missing.
         */
        public List<String> getClickUrls() {

            List<String> urls = new ArrayList<>();

            JSONObject jd = getAdContent();

            if (jd == null) {

                Logger.debug("no ad content");

                return urls;

            }

            JSONArray jurls = jd.optJSONArray("click_ad_url_array");

            if (jurls == null) {

                Logger.debug("no click_ad_url_array");

                return urls;

            }

            for (int i = 0; i < jurls.length(); i++) {

                String url = jurls.optString(i);

                if (!StringUtils.isNotEmpty(url)) {

                    Logger.warn("bad url in " + jurls);

                    continue;

                }

                urls.add(url);

            }

            return urls;

        }

        public String getItemId() {

            return itemId;

        }
        
        public int getItemType() {
            return getInt("item_type", 0);
        }

        /**
         * Builds a new wrapper on each call even when the field is absent, so callers should check
         * hasMark instead of checking for null.
         */
        public BottomLeftMark getBottomLeftMark() {

            return new BottomLeftMark(getObjectField("bottomLeftMark"));

        }

        public long getPublishTime() {

            return getLong("publish_time", 0L);

        }

        /**
         * Same walk as getClickUrls but over show_ad_url_array. Here any error is caught, and the
         * URLs collected before it are returned.
         */
        public List<String> getShowUrls() {

            List<String> urls = new ArrayList<>();

            try {

                JSONObject ad = getAdContent();

                if (ad == null) {

                    Logger.debug("no ad content");

                    return urls;

                }

                JSONArray jurls = ad.optJSONArray("show_ad_url_array");

                if (jurls == null) {

                    Logger.debug("no show_ad_url_array");

                    return urls;

                }

                for (int i = 0; i < jurls.length(); i++) {

                    String url = jurls.optString(i);

                    if (!StringUtils.isNotEmpty(url)) {

                        Logger.warn("bad url in " + jurls);

                        continue;

                    }

                    urls.add(url);

                }

            } catch (Throwable e) {

                Logger.error(e);

            }

            return urls;

        }

        public String getSourceName() {

            return getString("source_name", "");

        }

        public int getStyleType() {

            return getInt("style_type", 0);

        }

        public String getSubhead() {

            return getString("subhead", "");

        }

        /**
         * getJSONObject throws on an entry that is not an object. The outer catch then ends the
         * loop, and the thumbnails gathered so far are returned. Entries without a URL are skipped
         * with a warning.
         */
        public List<Thumbnail> getThumbnails() {

            final List<Thumbnail> thumbnails = new ArrayList<>();

            try {

                JSONArray array = getArray("thumbnails");

                if (array == null) {

                    return thumbnails;

                }

                for (int i=0; i<array.length(); i++) {

                    JSONObject info = array.getJSONObject(i);

                    if (info == null) {

                        continue;

                    }

                    final Thumbnail thumbnail = new Thumbnail(info);

                    if (!thumbnail.hasUrl()) {

                        Logger.warn("invalid thumbnail: " + info);

                        continue;

                    }

                    thumbnails.add(thumbnail);

                }

            }catch (Throwable e) {

                Logger.error(e);

            }

            return thumbnails;

        }

        public String getTitle() {

            return getString("title", "");

        }

        public String getUrl() {

            return getString("url", (String)null);

        }

        public String getShowImpressionUrl() {

            return getString("show_impression_url", (String)null);

        }

        /**
         * Reads item_type, not the style_type value that getStyleType returns.
         */
        public boolean isStyleEight() {
            return getItemType() == STYLE_TYPE_8;
        }
    }

}

/*
 * Stores the module on/off flags in the private SharedPreferences file "app_config". load parses a
 * config body and writes four int flags; getInt reads one back by key.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import app.ads.config.FeatureKeys;

import com.news.quwen.ad.bdd.BddJson;

/**
 * The module switches (keys in FeatureKeys), kept from the config that AdLoader.fetchConfigJson
 * fetches. A switch the config never set reads 0 (off).
 */
public class AppConfig {

	public static int getInt(String key) {
		return getPreferences().getInt(key, 0);
	}

	/**
	 * Keeps the flags of a config.json body (modelled by BddJson). A body that does not parse
	 * changes nothing.
	 */
	public static void load(String json) {
		BddJson config = JsonParser.parse(json, BddJson.class);
		if (config == null) {
			Logger.error("bad config");
			return;
		}
		// All four keys go in one edit. commit writes synchronously, so a getInt right after load
		// already sees the new values.
		getPreferences().edit()
				.putInt(FeatureKeys.ADS_KEY, config.getAds_enable())
				.putInt(FeatureKeys.NOVEL_KEY, config.getNovel_enable())
				.putInt(FeatureKeys.NEWS_KEY, config.getNews_enable())
				.putInt(FeatureKeys.BOOKS_KEY, config.getBooks_enable())
				.commit();
	}

	private static SharedPreferences getPreferences() {
		return AppUtils.getAppContext().getSharedPreferences("app_config", Context.MODE_PRIVATE);
	}
}

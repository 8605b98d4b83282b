/*
 * A user-defined engine whose search URL prefix comes from app settings; it has no suggester, so
 * SearcherManager falls back to its default GoogleSuggester.
 */
package app.net.suggest;

import app.prefs.AppSettings;

import com.news.quwen.MainApplication;
import com.news.quwen.R;

/**
 * custom searcher
 */
public class CustomSearcher extends Searcher {

	// constructor
	public CustomSearcher(int index) {
		super(index);
	}

	// name
	public String getName() {
		return MainApplication.getInstance().getString(R.string.searcher_custom);
	}

	// override
	public String getIconUrl() {
		return "file:///android_asset/img/app.png";
	}

	// override
	public String getSearchUrl() {
		return AppSettings.getInstance().getSearcherCustom();
	}

	// suggester
	public Suggester getSuggester() {
		return null;
	}
}

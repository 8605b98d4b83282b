/*
 * A built-in search engine defined by a name resource, an icon URL and a default search URL
 * prefix, with an optional suggester. A URL downloaded by SearcherManager under this entry's index
 * replaces that prefix.
 */
package app.net.suggest;

import app.util.Logger;
import app.util.StringUtils;

import com.news.quwen.MainApplication;

/**
 * searcher entry
 */
public class SearcherEntry extends Searcher {
	private int nameResId;
	private String iconUrl;
	private String searchUrl;
	private Suggester suggester;

	// constructure
	public SearcherEntry(int index, int nameResId, String iconUrl, String url) {
		this(index, nameResId, iconUrl, url, null);
	}

	// constructure
	public SearcherEntry(int index, int nameResId, String iconUrl, String sugUrl, Suggester sug) {
		super(index);
		this.nameResId = nameResId;
		this.iconUrl = iconUrl;
		// The parameter named sugUrl is the search prefix.
		this.searchUrl = sugUrl;
		this.suggester = sug;
	}

	// override
	public String getSearchUrl() {
		// check saved url
		String url = SearcherManager.getInstance().getSavedUrl(getIndex());
		// A saved URL wins. Before SearcherManager.init the lookup gives null, so the default
		// prefix is used.
		if (StringUtils.isNotEmpty(url)) {
			return url;
		}

		// return default url
		return searchUrl;
	}

	// icon url
	public String getIconUrl() {
		return this.iconUrl;
	}

	// override
	public String getName() {
		try {
			return MainApplication.getInstance().getString(nameResId);
		} catch (Throwable e) {
			Logger.error(e);
		}
		// An empty name is returned when the resource lookup throws.
		return "";
	}

	// override
	public Suggester getSuggester() {
		return this.suggester;
	}
}

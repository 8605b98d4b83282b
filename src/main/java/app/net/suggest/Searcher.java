package app.net.suggest;

/**
 * searcher engine
 */
public abstract class Searcher {

	// index
	private int index = -1;

	// constructor
	public Searcher(int i) {
		// index is both the position in SearcherManager's list and the suffix of the saved-URL key
		// su_<index>.
		index = i;
	}

	// index
	public int getIndex() {
		return index;
	}

	// icon url
	public abstract String getIconUrl();

	// search url
	public abstract String getSearchUrl();

	// name
	public abstract String getName();

	// suggester
	public abstract Suggester getSuggester();

}

/*
 * Build and runtime constants held as static finals: a debug flag, identifiers, version, sync
 * intervals in milliseconds, a channel string and two page sizes.
 */
package app;

public final class AppConfig {
	public final static boolean DEBUG = false;
	public final static String APPLICATION_ID = "com.news.quwen";
	public final static String BUILD_TYPE = "release";
	public final static String FLAVOR = "";
	public final static int VERSION_CODE = 5;
	public final static String VERSION_NAME = "0.0.5";

	/**
	 * 9 * 3600 * 1000 is int arithmetic giving 32,400,000 ms (nine hours), which fits in an int
	 * before widening to long; the retry value below is 10,800,000 ms (three hours).
	 */
	public final static long SYNC_INTERVAL = 9 * 3600 * 1000;
	public final static long SYNC_RETRY_INTERVAL = 3 * 3600 * 1000;

	public final static String CHANNEL = "quickbr";
	public final static int MAX_PAGE_SIZE = 25;
	public final static int PAGE_SIZE = 12;

}

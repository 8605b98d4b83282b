/*
 * Constant key strings, one each for the novel, news, books and ads enable switches.
 */
package app.ads.config;

/**
 app模块开启与关闭 KEY
 */
public class FeatureKeys {
    public static final String NOVEL_KEY = "NOVEL_ENABLE";
    public static final String NEWS_KEY = "NEWS_ENABLE";
    public static final String BOOKS_KEY = "BOOKS_ENABLE";
    public static final String ADS_KEY = "ADS_ENABLE";
}

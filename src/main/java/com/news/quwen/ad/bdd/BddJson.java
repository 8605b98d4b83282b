/*
 * Holds four integer flags, each paired with a getter and setter that read or write the public
 * field directly. Unset flags stay at Java's default of 0, and no range is enforced.
 */
package com.news.quwen.ad.bdd;

public class BddJson {

    public int ads_enable;
    public int novel_enable;
    public int news_enable;
    public int books_enable;

    public int getAds_enable() {
        return ads_enable;
    }

    public void setAds_enable(int ads_enable) {
        this.ads_enable = ads_enable;
    }

    public int getNovel_enable() {
        return novel_enable;
    }

    public void setNovel_enable(int novel_enable) {
        this.novel_enable = novel_enable;
    }

    public int getNews_enable() {
        return news_enable;
    }

    public void setNews_enable(int news_enable) {
        this.news_enable = news_enable;
    }

    public int getBooks_enable() {
        return books_enable;
    }

    public void setBooks_enable(int books_enable) {
        this.books_enable = books_enable;
    }
}

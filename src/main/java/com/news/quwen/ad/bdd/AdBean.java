/*
 * Plain holder with public fields and getters; nothing here checks that url or back is set.
 */
package com.news.quwen.ad.bdd;

/**
 * One ad from the ad server: url is the media (an image, a .gif or an .mp4), back the page a tap
 * opens.
 */
public class AdBean {

    public String url;
    public String back;

    public String getUrl() {
        return url;
    }

    public String getBack() {
        return back;
    }
}

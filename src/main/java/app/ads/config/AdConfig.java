/*
 * A plain, mutable holder for one ad's id, target link, image link and title, all kept in public
 * fields. They can be set through the four-argument constructor, through the setters or directly;
 * setUrl writes adUrl.
 */
package app.ads.config;

public class AdConfig {
    public String adId;
    public String adUrl;
    public String imageUrl;
    public String title;

    /**
     * Leaves all four fields null until something sets them.
     */
    public AdConfig() {
    }

    public AdConfig(String adId, String adUrl, String imageUrl, String title) {
        this.adId = adId;
        this.adUrl = adUrl;
        this.imageUrl = imageUrl;
        this.title = title;
    }

    /**
     * 设置链接地址
     */
    public void setUrl(String url) {
        this.adUrl = url;
    }

    /**
     * 设置标题
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * 设置图片链接地址
     */
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }
}

/*
 * An immutable pair of the activity hash an ad was loaded for and the ad item, handed to
 * BannerView.onAdReceived; either may be null.
 */
package acr.browser.lightning.view;

import app.download.PromoItem;

public class DefaultBannerCallback {
    private final Integer activityHashCode;
    private final PromoItem bannerInfo;

    public DefaultBannerCallback(Integer activityHashCode, PromoItem bannerInfo) {
        this.activityHashCode = activityHashCode;
        this.bannerInfo = bannerInfo;
    }

    public Integer getActivityHashCode() {
        return activityHashCode;
    }

    public PromoItem getBannerInfo() {
        return bannerInfo;
    }
}

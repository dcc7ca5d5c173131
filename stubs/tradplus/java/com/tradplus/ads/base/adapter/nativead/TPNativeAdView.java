// Stand-in for the TradPlus SDK: the assets of a self-rendered native ad.
package com.tradplus.ads.base.adapter.nativead;

import java.util.ArrayList;

/**
 * Only the icon and main image URLs can be read back in this stub, while the SDK's TPNativeAdView
 * also has getters for the title, subtitle, call to action and the other assets set here.
 */
public class TPNativeAdView {
    /** The advertised app's compliance details. */
    public static class AppNativeInfo {
        private String appName, authorName, appVersion, permissionUrl, privacyUrl, detailUrl;

        public void setAppName(String appName) { this.appName = appName; }

        public void setAuthorName(String authorName) { this.authorName = authorName; }

        public void setAppVrsion(String appVersion) { this.appVersion = appVersion; }

        public void setAppPermissionUrl(String permissionUrl) { this.permissionUrl = permissionUrl; }

        public void setAppPrivacyUrl(String privacyUrl) { this.privacyUrl = privacyUrl; }

        public void setAppDetailUrl(String detailUrl) { this.detailUrl = detailUrl; }
    }

    private String title, subTitle, callToAction, iconImageUrl, mainImageUrl;
    private String appName, versionName, authorName, privacyAgreement, permissionsUrl;
    private ArrayList<Object> picObject;
    private double starRating;
    private AppNativeInfo appNativeInfo;

    public void setTitle(String title) { this.title = title; }

    public void setSubTitle(String subTitle) { this.subTitle = subTitle; }

    public void setCallToAction(String callToAction) { this.callToAction = callToAction; }

    public void setIconImageUrl(String url) { iconImageUrl = url; }

    public String getIconImageUrl() { return iconImageUrl; }

    public void setMainImageUrl(String url) { mainImageUrl = url; }

    public String getMainImageUrl() { return mainImageUrl; }

    public void setPicObject(ArrayList<Object> pics) { picObject = pics; }

    public void setStarRating(double rating) { starRating = rating; }

    public void setAppName(String appName) { this.appName = appName; }

    public void setVersionName(String versionName) { this.versionName = versionName; }

    public void setAuthorName(String authorName) { this.authorName = authorName; }

    public void setPrivacyAgreement(String url) { privacyAgreement = url; }

    public void setPermissionsUrl(String url) { permissionsUrl = url; }

    public void setAppNativeInfo(AppNativeInfo info) { appNativeInfo = info; }
}

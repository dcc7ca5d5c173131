/*
 * Adapts one TapTap feed ad to the TradPlus native ad model in one of two forms. The
 * three-argument constructor with a call-to-action string copies the creative and compliance
 * fields into a TPNativeAdView. The constructor taking a View instead keeps that prebuilt
 * container for getRenderView. registerClickView binds the caller's views for click and impression
 * events, after first sending the bid price stored by setEcpmLevel as a win notification. In image
 * mode 2 it also swaps the SDK's own ad view into the layout and registers Application-wide
 * lifecycle callbacks that pause and resume the TapAdNative until clean() unregisters them.
 */
package com.tradplus.ads.taptap;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.tapsdk.tapad.ComplianceInfo;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.model.entities.ImageInfo;
import com.tradplus.ads.base.GlobalTradPlus;
import com.tradplus.ads.base.adapter.nativead.TPNativeAdView;
import com.tradplus.ads.base.bean.TPBaseAd;
import com.tradplus.ads.base.common.TPError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Wraps one TapTap feed ad for self-rendering, or holds a prebuilt container view when built with
 * the container constructor; getNativeAdType returns 1 only in the second case.
 */
public class TapTapNativeAd extends TPBaseAd {
    public static final String TAG = "TapTapNative";
    private TapFeedAd mTapFeedAd;
    private TapAdNative mTapAdNative;
    private TPNativeAdView mTPNativeAdView;

    private View mAdContainer; //开屏广告的容器
    /**
     * Bid price supplied from outside through setEcpmLevel; while it stays null, setBidEcpm sends
     * no win notification.
     */
    private Long ecpmLevel;
    /**
     * Non-null exactly when lifecycle callbacks have been registered, so it doubles as the guard
     * against registering twice and as the handle clean() unregisters.
     */
    private Application.ActivityLifecycleCallbacks  callbacks;
    /**
     * Read once in initViewData: mode 1 fills the main image and picture list, and mode 2 makes
     * registerClickView replace the tagged image view with the SDK ad view.
     */
    private int imageMode;//图片显示方式

    /**
     * Self-rendering form: the native view is built here, so getTPNativeView is non-null, and
     * mAdContainer stays null, so getNativeAdType returns 0.
     */
    public TapTapNativeAd(TapAdNative tapAdNative, TapFeedAd tapFeedAd, String callToAction){
        this.mTapFeedAd = tapFeedAd;
        this.mTapAdNative = tapAdNative;
        initViewData(tapFeedAd, callToAction);
    }
    /**
     * Template-rendered form: the feed ad is kept so that registerClickAfterRender can send the
     * bid price.
     */
    public TapTapNativeAd(TapAdNative tapAdNative, TapFeedAd tapFeedAd, View adContainer){
        mAdContainer = adContainer;
        this.mTapFeedAd = tapFeedAd;
        this.mTapAdNative = tapAdNative;
    }

    private void initViewData(TapFeedAd tapFeedAd, String callToAction) {
        // The compliance helper creates the view object, so the creative fields below are added
        // onto a view that already carries the app information.
        mTPNativeAdView = setMiitInfo(tapFeedAd);
        //标题
        String title = tapFeedAd.getTitle();
        if (!TextUtils.isEmpty(title)) {
            mTPNativeAdView.setTitle(title);
        }
        //图标
        String iconInfoUrl = tapFeedAd.getIconUrl();
        if (!TextUtils.isEmpty(iconInfoUrl)) {
            mTPNativeAdView.setIconImageUrl(iconInfoUrl);
        }

        //描述
        String description = tapFeedAd.getDescription();
        if (!TextUtils.isEmpty(description)) {
            mTPNativeAdView.setSubTitle(description);
        }

        //cta
        if (!TextUtils.isEmpty(callToAction)) {
            mTPNativeAdView.setCallToAction(callToAction);
        }else {
            // A null or empty call-to-action falls back to this fixed default label.
            mTPNativeAdView.setCallToAction("下载");
        }
        imageMode = tapFeedAd.getImageMode();
        Log.i(TAG, "imageMode: " + imageMode);
        // Only mode 1 reads the image list, so in any other mode the main image URL stays unset
        // and getDownloadImgUrls can return at most the icon.
        if (imageMode == 1) {
            List<ImageInfo> imageList = tapFeedAd.getImageInfoList();
            if (imageList != null && imageList.size() > 0) {
                ImageInfo image = imageList.get(0);
                if (image != null && image.imageUrl != null) {
                    mTPNativeAdView.setMainImageUrl(image.imageUrl);
                }
                // The whole list is copied, including the first entry, even when that entry or its
                // URL was null and no main image was set.
                mTPNativeAdView.setPicObject(new ArrayList<>(imageList));
            }

        }
        //设置星级
        double score = tapFeedAd.getScore();
        Log.i("StarRating", "TapTap StarRating: " + score);
        // The score is set whatever its value, including 0.
        mTPNativeAdView.setStarRating(score);

    }

    /**
     * 合规信息
     * @param tapFeedAd
     */
    private TPNativeAdView setMiitInfo(TapFeedAd tapFeedAd){
        // A fresh view is returned even when the compliance info is null, in which case it carries
        // none of these fields.
        TPNativeAdView mTPMiitInfo = new TPNativeAdView();
        ComplianceInfo complianceInfo = tapFeedAd.getComplianceInfo();
        Log.i(TAG, "setMiitInfo complianceInfo: " + complianceInfo);
        if (complianceInfo != null) {
            String appName = complianceInfo.getAppName();
            if (!TextUtils.isEmpty(appName)) {
                mTPMiitInfo.setAppName(appName);
            }
            String appVersion = complianceInfo.getAppVersion();
            if (!TextUtils.isEmpty(appVersion)) {
                mTPMiitInfo.setVersionName(appVersion);
            }
            String developerName = complianceInfo.getDeveloperName();
            if (!TextUtils.isEmpty(developerName)) {
                mTPMiitInfo.setAuthorName(developerName);
            }
            String privacyUrl = complianceInfo.getPrivacyUrl();
                if (!TextUtils.isEmpty(privacyUrl)) {
                    mTPMiitInfo.setPrivacyAgreement(privacyUrl);
                }
            String functionDescUrl = complianceInfo.getFunctionDescUrl();
            if (!TextUtils.isEmpty(functionDescUrl)) {
                mTPMiitInfo.setPermissionsUrl(functionDescUrl);
            }
            // The function-description URL and the permission URL both go to setPermissionsUrl, so
            // when both are non-empty the permission URL, set last, is the one kept.
            String permissionUrl = complianceInfo.getPermissionUrl();
            if (!TextUtils.isEmpty(permissionUrl)) {
                mTPMiitInfo.setPermissionsUrl(permissionUrl);
            }
            // Unlike the filtered setters above, the nested info object receives every value as
            // read, null or empty included, and any exception here is caught so the view built so
            // far is still returned.
            try{
                TPNativeAdView.AppNativeInfo appNativeInfo = new TPNativeAdView.AppNativeInfo();
                appNativeInfo.setAppName(appName);
                appNativeInfo.setAuthorName(developerName);
                appNativeInfo.setAppVrsion(appVersion);
                appNativeInfo.setAppPermissionUrl(permissionUrl);
                appNativeInfo.setAppPrivacyUrl(privacyUrl);
                appNativeInfo.setAppDetailUrl(functionDescUrl);
                mTPMiitInfo.setAppNativeInfo(appNativeInfo);
            }catch (Throwable e){
                e.printStackTrace();
            }

        }
        return mTPMiitInfo;
    }


    @Override
    public ArrayList<String> getDownloadImgUrls() {
        if (null != mTPNativeAdView) {
            // The inherited list is cleared first so repeated calls do not accumulate duplicates;
            // for the container form the native view is null and the list is returned untouched.
            downloadImgUrls.clear();
            String iconImageUrl = mTPNativeAdView.getIconImageUrl();
            if (!TextUtils.isEmpty(iconImageUrl))
                downloadImgUrls.add(iconImageUrl);
            String mainImgUrl = mTPNativeAdView.getMainImageUrl();
            if (!TextUtils.isEmpty(mainImgUrl))
                downloadImgUrls.add(mainImgUrl);
        }
        return super.getDownloadImgUrls();
    }

    @Override
    public Object getNetworkObj() {
        return mTapFeedAd;
    }

    public void setEcpmLevel(Long ecpm) {
        ecpmLevel = ecpm;
    }

    //把竞价价格回传给广告SDK
    private void setBidEcpm(){
        if(ecpmLevel != null){
            try{
                Log.i(TAG, "tapFeedAd setBidEcpm: " + ecpmLevel);
                HashMap<String, Object> objectHashMap = new HashMap<>();
                // Both keys carry the same value, narrowed from Long to int by intValue.
                objectHashMap.put("expect_cost_price",ecpmLevel.intValue());
                objectHashMap.put("highest_loss_price",ecpmLevel.intValue());
                if (mTapFeedAd != null) {
                    mTapFeedAd.sendWinNotification(objectHashMap);//发送竞价成功信息给广告SDK
                }
            }catch (Throwable e){
                e.printStackTrace();
            }
        }
    }


    /**
     * 自渲染
     * @param viewGroup
     * @param clickViewList
     */
    @Override
    public void registerClickView(ViewGroup viewGroup, ArrayList<View> clickViewList) {
        // The view tagged tp_action is registered as the creative view, so its clicks arrive
        // through onAdCreativeClick while the other click views arrive through onAdClicked; both
        // report the same onAdClicked.
        View actionView = viewGroup.findViewWithTag("tp_action");
        ArrayList<View> creativeViewList = new ArrayList<>();
        if (actionView != null) {
            creativeViewList.add(actionView);
        }
        // The activity is checked before the ad, and each failure is reported through
        // onAdVideoError and ends registration.
        Activity activity = GlobalTradPlus.getInstance().getActivity();
        if (activity == null) {
            if(mShowListener != null) {
                mShowListener.onAdVideoError(new TPError("Context is not Acvitiy context"));
            }
            return;
        }
        if (mTapFeedAd == null) {
            if(mShowListener != null) {
                mShowListener.onAdVideoError(new TPError("Didn't find valid adv.Show Failed"));
            }
            return;
        }
        // The win notification is sent before binding, so it precedes any impression or click
        // callback.
        setBidEcpm();
        mTapFeedAd.registerViewForInteraction(activity, viewGroup, clickViewList, creativeViewList, null,
                null, null, new TapFeedAd.AdInteractionListener() {

                    @Override
                    public void onAdClicked(View view, TapFeedAd tapNativeAd) {
                        Log.i(TAG, "onAdClicked: ");
                        if(mShowListener != null) {
                            mShowListener.onAdClicked();
                        }
                    }

                    @Override
                    public void onAdCreativeClick(View view, TapFeedAd tapNativeAd) {
                        Log.i(TAG, "onAdCreativeClick: ");
                        if(mShowListener != null) {
                            mShowListener.onAdClicked();
                        }
                    }

                    @Override
                    public void onAdShow(TapFeedAd tapNativeAd) {
                        Log.i(TAG, "onAdShow: ");
                    }

                    @Override
                    public void onDistinctAdShow(TapFeedAd tapNativeAd) {
                        Log.i(TAG, "onDistinctAdShow: ");
                    }

                    // Of the three show callbacks, only this valid-view event reports onAdShown;
                    // the other two only log.
                    @Override
                    public void onAdValidView(TapFeedAd tapFeedAd) {
                        //广告被视为有效展示
                        Log.i(TAG, "onAdValidView: ");
                        if(mShowListener != null) {
                            mShowListener.onAdShown();
                        }
                    }
                });


        if(imageMode == 2) {
            //使用adView替换ImgView
            View adView = mTapFeedAd.getAdView();
            View imgView = viewGroup.findViewWithTag("tp_image");
            if(imgView != null) {
                ViewGroup.LayoutParams layoutParams =  imgView.getLayoutParams();
                ViewParent parent = imgView.getParent();
                if (parent != null && layoutParams != null) {
                    ViewGroup parentGroup = (ViewGroup) parent;
                    parentGroup.removeView(imgView);
                    // The SDK view takes the replaced image's layout params and its parent, but
                    // not its index, since addView without a position appends it as the last
                    // child.
                    parentGroup.addView(adView, layoutParams);
                    // If the caller's list holds the ad view, it is moved to the end; a list
                    // without it is left unchanged.
                    if(clickViewList.contains(adView)) {
                        clickViewList.remove(adView);
                        clickViewList.add(adView);
                    }
                }
            }

            // This cast needs the global context to be the Application. The callbacks fire for
            // every activity, not just the one showing the ad, are registered once however often
            // the ad is rendered, and stay registered until clean() runs.
            Context context = GlobalTradPlus.getInstance().getContext();
            if (context != null && callbacks == null) {
                callbacks = new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(Activity activity, Bundle bundle) {

                    }

                    @Override
                    public void onActivityStarted(Activity activity) {

                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                        // Fires on every activity resume in the app, not only the one holding the
                        // ad.
                        if (mTapAdNative != null) {
                            mTapAdNative.resume();
                        }
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                        if (mTapAdNative != null) {
                            mTapAdNative.pause();
                        }
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {

                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {

                    }
                };
                ((Application) context).registerActivityLifecycleCallbacks(callbacks);
            }
        }
    }

    @Override
    public void registerClickAfterRender(ViewGroup viewGroup, ArrayList<View> arrayList) {
        // Only the container form sends the bid price here; the self-rendering form sends it in
        // registerClickView.
        if (mAdContainer != null) {
            setBidEcpm();
        }
    }

    @Override
    public TPNativeAdView getTPNativeView() {
        return mTPNativeAdView;
    }

    @Override
    public int getNativeAdType() {
        //有开屏容器时返回1，否则返回0
        if (mAdContainer != null) {
            return  1;
        }else {
            return  0;
        }
    }


    @Override
    public ViewGroup getCustomAdContainer() {
        // Neither a custom container nor media views are supplied for either form.
        return null;
    }

    @Override
    public List<View> getMediaViews() {
        return null;
    }

    @Override
    public View getRenderView() {
        return mAdContainer;
    }

    @Override
    public void clean() {
        // The native loader is disposed before the callbacks are unregistered; the callbacks field
        // keeps its reference afterwards.
        if(mTapAdNative != null) {
            mTapAdNative.dispose();
        }
        if (callbacks != null) {
            Context context = GlobalTradPlus.getInstance().getContext();
            if (context != null) {
                ((Application) context).unregisterActivityLifecycleCallbacks(callbacks);
            }
        }
    }

    @Override
    public void onStop() {
        // Stops video playback and also disposes the loader, the same disposal clean() performs.
        if(mTapFeedAd != null) {
            mTapFeedAd.stopVideoPlay();
        }
        if(mTapAdNative != null) {
            mTapAdNative.dispose();
        }
    }

    /**
     * This method and the three below let other code relay SDK events to the show listener; each
     * one does nothing when no listener is set.
     */
    public void adClicked() {
        if (mShowListener != null) {
            mShowListener.onAdClicked();
        }
    }

    public void adShown() {
        if (mShowListener != null) {
            mShowListener.onAdShown();
        }
    }

    public void adClosed() {
        if (mShowListener != null) {
            mShowListener.onAdClosed();
        }
    }

    public void onAdVideoError(TPError tpError) {
        if (mShowListener != null) {
            mShowListener.onAdVideoError(tpError);
        }
    }
}

/*
 * Base class for Cordova ad plugins. It takes JS actions through execute and keeps per-placement
 * caches for rewarded videos, interstitials and banners, plus a splash ad shown at start and after
 * long background spells. Subclasses supply the ad-network adapters through the create* factories.
 * Each adapter reports back through an IADEventsHandler whose implementations update the cache
 * item, answer the stored Cordova callbacks and send readystatechange events to the listener kept
 * by setADEventsListener. Actions that arrive before OnInitSuccess are queued and replayed one per
 * looper pass once the first splash attempt has finished.
 */
package cordova.plugins.ads;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.ArrayMap;
import android.util.ArraySet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.RoundedCorner;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.LinearLayout;

import com.evrivio.sdanalytics.CordovaAnalytics;
import com.tencent.bugly.crashreport.BuglyLog;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 所有广告适配器需要的基类
 */
public abstract class ADPluginBase extends CordovaPlugin {
	/**
	 * 广告回调事件处理接口
	 */
	public interface IADEventsHandler {
		// region SplashAD,Banner 和 Interstitial 和Video 共用
		/**
		 * 请求广告成功
		 */
		public void onLoadSuccess();

		/**
		 * 请求广告失败
		 * 
		 * @param errCode
		 *            错误代码
		 * @param errMsg
		 *            错误信息
		 */
		public void onLoadFailed(int errCode, String errMsg);
		// endregion

		/**
		 * 展示广告成功,调用Load后，只能有一次展示事件<br>
		 * 如果ADN有open/close事件，则该事件在open时触发<br>
		 * 如果ADN有exposure事件，则该事件在exposure后触发<br>
		 * 
		 * ＡＤＮ无对应事件，在调用Show()之后触发<br>
		 * 
		 * 注意：如果SDK有提供onShow事件，则子类应该在onShow事件回调后触发本事件
		 */
		public void onShow();

		/**
		 * 展示广告失败
		 * 
		 * @param errCode
		 *            错误代码
		 * @param errMsg
		 *            错误信息
		 */
		public void onShowFailed(int errCode, String errMsg);

		/**
		 * 广告点击: 因为部分ADN不提供单独的点击事件回调，所以点击事件都可能延迟到onClose之后回调<br>
		 * 如果ADN有点击事件回调，则在点击事件回调后触发本事件<br>
		 * 如果ADN无点击事件回调，则当其onClose有clicked标志，则在onClose触发本事件<br>
		 */
		public void onClick();

		/**
		 * 广告关闭时回调，但是不能所有ADN都能提供被点击属性,ADPluginBase收到本事件之后,ADN-SDK可以根据参数而决定是否调用Dispose<br>
		 * 注意：<br>
		 * 
		 * 1、SplashAD不可以回调本事件，只有onClose()<br>
		 * 2、Banner/Interstitial 不可以回调本事件，只有onClose()<br>
		 * 3、RewardedVideo 必须回调本事件<br>
		 * 
		 * @param clicked
		 *            广告是否被点击
		 */
		public void onClose(boolean clicked);

		/**
		 * 广告关闭时回调，ADPluginBase收到本事件之后,ADN-SDK 需要调用InterstitialADBase::Dispose，或BannerADBase::Dispose,或者SplashADBase::Dispose.<br>
		 * 注意：<br>
		 * <br>
		 * 1、SplashAD必须回调本事件<br>
		 * 2、Banner/Interstitial 必须回调本事件<br>
		 * 3、RewardedVideo 不应该回调本事件，只有onClose(boolean)<br>
		 */
		public void onClose();
	}

	// region *** 子类必须实现的 ***
	/**
	 * 获取插件名字
	 * 
	 * @return 插件名字
	 */
	protected abstract String getPluginName();

	/**
	 * 创建RewardedVideo广告
	 * 
	 * @return 视频广告广告实例
	 */
	protected abstract RewardedVideoADBase createVideo();
	
	/**
	 * 创建开机广告
	 * @return 开机广告广告实例
	 */
	protected abstract SplashADBase createSplash();
	
	/**
	 * 创建插屏广告
	 * @return 插屏广告实例
	 */
	protected abstract InterstitialADBase createInterstitial();

	/**
	 * 创建横幅广告
	 * 
	 * @return 横幅广告实例
	 */
	protected abstract BannerADBase createBanner();

    /**
     * 获取横幅广告的ADType
     *
     * @return 横幅广告类型
     */
    protected abstract int getBannerADType();

	/**
	 * 创建原生广告
	 * 
	 * @return 原生广告实例
	 */
	protected abstract NativeADBase createNative();

    /**
     * 开启视频多段预加载
     **/
    protected void setRewardedVideoAllowMultiplePreload(){
        // Lets preloadNextVideo start another load while a video is already loaded or playing.
        // Without this, a placement keeps at most one video in hand at a time.
        mRewardedVideoAllowMultiplePreload = true;
    }

    /**
     * 返回是否开启了视频多段预加载
     **/
    protected boolean rewardedVideoAllowMultiplePreload(){
        // Read by preloadNextVideo before it starts a second load.
        return mRewardedVideoAllowMultiplePreload;
    }

    /**
     * 设置banner取消边距(默认有)
     *
     * 如果ADN-SDK不需要留边距， 可以调用本方法
     */
    protected void setBannerNoMargin() {
        // When set, GetBannerContainer does not pad the ad container for the rounded corner or
        // system bar.
        mBannerNoMargin = true;
    }

    /**
     * 支持多段加载，最多加载2段
     */
    public final int MAX_NUM_PRELOADED_VIDEOS = 2;

	// endregion

	// region *** 供子类调用的方法 ***
	/**
	 * 当插件初始化成功时，调用本方法，并初始化变量
	 * 
	 * 注意：要初始化全部插件需要的变量！
	 */
	protected final void OnInitSuccess() {
		// The splash attempt runs first, and the queued actions are replayed only from its close
		// callback. That callback also runs when no splash id is stored or a splash fails, so
		// queued actions never run while a splash is still on screen.
		cordova.getActivity().runOnUiThread(()->{
			TryShowSplashAD(()->{
				if(mExecQueue!=null){
					InvokeNextQueuedExecItem();
				}
			});
		});

		// The flag is static, so it is shared by every plugin instance. Once it is true, execute
		// stops queueing and onResume may show splash ads.
		if (sSDKInitialized) {
			return;
		}
		sSDKInitialized = true;
	}

	/**
	 * With the cache disabled, BannerADEventsHandler.onShow sets the expiry to time 0. The next
	 * ShowBanner after a hide then finds the banner expired and loads a new one instead of reusing
	 * it.
	 */
	protected final void disableBannerCache() {
		mBannerCacheDisabled = true;
	}

	/**
	 * 广告回调函数接口
	 */
	public interface IADAnalyticsListener {
		/**
		 * 广告展示回调函数
		 *
		 * @param placementAdnId 广告位真正的广告平台id
		 * @param placementId    广告位真正的posId
		 * @param plannedAdnId   计划使用的广告id
		 * @param plannedPosId   计划使用广告位id
		 */
		public void onImpression(ADN_ID placementAdnId, String placementId, ADN_ID plannedAdnId, String plannedPosId);

		/**
		 * 广告展示回调函数
		 *
		 * @param placementAdnId 广告位真正的广告平台id
		 * @param placementId    广告位真正的posId
		 * @param plannedAdnId   计划使用的广告id
		 * @param plannedPosId   计划使用广告位id
		 * @param currency       货币类型
		 * @param value          价格
		 */
		public void onImpression(ADN_ID placementAdnId, String placementId, ADN_ID plannedAdnId, String plannedPosId, String currency, double value);

		/**
		 * 广告点击回调函数
		 *
		 * @param placementAdnId 广告位真正的广告平台id
		 * @param placementId    广告位真正的posId
		 * @param plannedAdnId   计划使用的广告id
		 * @param plannedPosId   计划使用广告位id
		 */
		public void onClick(ADN_ID placementAdnId, String placementId, ADN_ID plannedAdnId, String plannedPosId);
	}


	// all listeners
	private static Set<IADAnalyticsListener> sADAnalyticsListeners = new ArraySet<IADAnalyticsListener>();

	/**
	 * 注册AD分析事件监听器
	 *
	 * @param listener 监听器
	 */
	public static void RegisterADAnalyticsListener(IADAnalyticsListener listener) {
		// The set is static, so listeners registered here get events from every plugin subclass.
		// Registering the same listener twice keeps a single entry.
		sADAnalyticsListeners.add(listener);
	}

	/**
	 * 注销AD分析事件监听器
	 *
	 * @param listener 监听器
	 */
	public static void UnregisterADAnalyticsListener(IADAnalyticsListener listener) {
		sADAnalyticsListeners.remove(listener);
	}

	/**
	 * 通知 展示事件
	 *
	 * @param placementAdnId 广告位真正的广告平台id
	 * @param placementId    广告位真正的posId
	 * @param plannedAdnId   计划使用的广告id
	 * @param plannedPosId   计划使用广告位id
	 */
	protected static void NotifyImpression(ADN_ID placementAdnId, String placementId, ADN_ID plannedAdnId, String plannedPosId) {
		// Listeners are called one after another on the caller's thread, so a slow listener delays
		// the rest.
		for (IADAnalyticsListener listener : sADAnalyticsListeners) {
			listener.onImpression(placementAdnId, placementId, plannedAdnId, plannedPosId);
		}
	}

	/**
	 * 通知 展示事件
	 *
	 * @param placementAdnId 广告位真正的广告平台id
	 * @param placementId    广告位真正的posId
	 * @param plannedAdnId   计划使用的广告id
	 * @param plannedPosId   计划使用广告位id
	 * @param currency       货币类型
	 * @param value          价格
	 */
	protected static void NotifyImpression(ADN_ID placementAdnId, String placementId, ADN_ID plannedAdnId, String plannedPosId, String currency, double value) {
		for (IADAnalyticsListener listener : sADAnalyticsListeners) {
			listener.onImpression(placementAdnId, placementId, plannedAdnId, plannedPosId, currency, value);
		}
	}

	/**
	 * 通知点击事件
	 *
	 * @param placementAdnId 广告位真正的广告平台id
	 * @param placementId    广告位真正的posId
	 * @param plannedAdnId   计划使用的广告id
	 * @param plannedPosId   计划使用广告位id
	 */
	protected static void NotifyClick(ADN_ID placementAdnId, String placementId, ADN_ID plannedAdnId, String plannedPosId) {
		for (IADAnalyticsListener listener : sADAnalyticsListeners) {
			listener.onClick(placementAdnId, placementId, plannedAdnId, plannedPosId);
		}
	}

	// region *** 广告回调事件处理逻辑 ***
	private abstract static class ADCacheItemBase {
		/**
		 * placementID and getADType become adUnitId and adUnitType in readystatechange events.
		 * plugin links the item back to its owning instance, because the static handler classes
		 * have no outer reference.
		 */
		String placementID;
		ADPluginBase plugin;

		abstract String getADType();
	}

	/**
	 * Unlike the other cache items, this one does not extend ADCacheItemBase, so banners never
	 * raise readystatechange events. One item is kept per placement and reused across loads.
	 */
	private static class BannerCacheItem {
		String placementID;
		/**
		 * Measured in seconds and set only when the item is first created, so a later showBanner
		 * with another cacheTTL does not change it.
		 */
		int cacheTTL = BANNER_AD_DEFAULT_EXPIRE_TIME;
		BannerADBase banner = null;
		BannerADEventsHandler eventsHandler = null;
		boolean loaded = false;
		boolean shown = false;
		/**
		 * Whether JS currently wants the banner on screen. onLoadSuccess shows the banner only
		 * while this is true, and HideBanner clears it.
		 */
		boolean visible = false;
		boolean clicked = false;
		/**
		 * Set to load time plus cacheTTL, and to 0 after a show when caching is disabled. A null
		 * value means no loaded banner, so ShowBanner treats it as not expired.
		 */
		Date expireTime = null;
		CallbackContext completeCallback = null;
	}

	/**
	 * Bridges one banner adapter's callbacks to its cache item and to the views that hold it.
	 * mBannerShowMethod decides whether the banner is shown by the adapter's Show or by adding its
	 * view. plugin is assigned by ShowBanner right after construction.
	 */
	private static class BannerADEventsHandler implements IADEventsHandler {
		CordovaInterface cordova;
		BannerCacheItem item;
		ADPluginBase plugin;
		boolean mClicked = false;
		int mBannerShowMethod;
		LinearLayout mBannerContainer;
		View mBannerView;

		public BannerADEventsHandler(CordovaInterface cordova, BannerCacheItem item, LinearLayout bannerContainer, int showMethod) {
			this.cordova = cordova;
			this.item = item;
			this.mBannerShowMethod = showMethod;
			this.mBannerContainer = bannerContainer;
		}

		/**
		 * The expiry is counted from the moment of loading, not from showing. For example,
		 * cacheTTL 60 gives an expireTime 60000 ms after this call. If the banner was hidden while
		 * loading, it stays cached until the next ShowBanner.
		 */
		public void onLoadSuccess() {
			item.loaded = true;
			item.expireTime = new Date();
			this.item.expireTime.setTime(this.item.expireTime.getTime() + this.item.cacheTTL * 1000);

			if (item.visible) {
				showBanner(mBannerContainer);
			}
		}

		/**
		 * Disposing resets every flag, so the next ShowBanner creates a new adapter.
		 */
		public void onLoadFailed(int errCode, String errMsg) {
			disposeBanner();
		}

		/**
		 * 在onShow事件调用后，子类应再次触发本事件
		 */
		public void onShow() {
			// Setting the time to 0 makes any later "now >= expireTime" check in ShowBanner true,
			// so the banner is shown at most once.
			item.shown = true;
			if (plugin.mBannerCacheDisabled) {
				item.expireTime.setTime(0);
			}
		}

		public void onShowFailed(int errCode, String errMsg) {
			// do nothing
		}

		public void onClick() {
			mClicked = true;
		}

		/**
		 * The clicked flag is not used. A close only starts the banner cooldown through
		 * onBannerDismissed.
		 */
		public void onClose(boolean clicked) {
			plugin.onBannerDismissed();
		}

		public void onClose() {
			onClose(mClicked);
		}

		// 根据横幅广告类型，来决定是通过show还是通过view方式展示banner
		public void showBanner(LinearLayout bannerContainer){
			// SHOW and SHOW_DISPOSE show the banner through the adapter's Show, and VIEW adds the
			// adapter's view to a container. DATA or any other value throws.
			switch (mBannerShowMethod) {
				case BANNER_AD_TYPE_SHOW:
				case BANNER_AD_TYPE_SHOW_DISPOSE:
					ShowBanner_Show();
					break;
				case BANNER_AD_TYPE_VIEW:
					ShowBanner_View(bannerContainer);
					break;
				default:
					throw new UnsupportedOperationException("banner type not supported,check ");
			}
		}


		private void ShowBanner_Show() {
			// new Handler() binds to the calling thread's looper, so this must be called on a
			// looper thread. item.banner is checked again inside the runnable because the banner
			// may have been disposed before it runs. The container is made visible first, undoing
			// a GONE left by hideBanner_show.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					if (item.banner != null) {
						try {
							mBannerContainer.setVisibility(View.VISIBLE);
							item.banner.Show();
						} catch (Exception e) {
							e.printStackTrace();
						}

						// Adapters without their own show event get onShow here, after Show has
						// returned.
						if (!item.banner.hasOnShowEvent()) {
							item.eventsHandler.onShow();
						}
					}
				}
			});
		}
        	/**
        	 * The passed container replaces the stored one, because hideBanner_view sets it to
        	 * null. The layout depends on the runtime class name of the plugin: one name clears
        	 * the container first, one adds the view as it is, one sizes the view from the screen,
        	 * and every other name gets full width at the bottom.
        	 */
        	private void ShowBanner_View(LinearLayout bannerContainer) {
        			mBannerView = item.banner.getBannerView();
        			if (mBannerView == null) {
        				Log.e(TAG, "banner view is null when invoke showBanner");
        				return;
        			}
        			// getSimpleName of the subclass, so renaming a subclass silently changes which
        			// layout branch it gets.
        			final String pluginName = plugin.getClass().getSimpleName();
        			mBannerContainer = bannerContainer;
        			cordova.getActivity().runOnUiThread(new Runnable() {
        				public void run() {
        					//根据提供banner的ADN来统一处理逻辑
        					mBannerView.setVisibility(View.VISIBLE);
        					if ("HonorADCordova".equals(pluginName)) {
        						mBannerContainer.removeAllViews();
        						mBannerContainer.addView(mBannerView);
        					} else if("TradPlusCordova".equals(pluginName)){
        						mBannerContainer.addView(mBannerView);
        					} else if("TopOnCordova".equals(pluginName)) {
								DisplayMetrics dm = cordova.getContext().getResources().getDisplayMetrics();
								// The size is a share of the screen. For example, a 1080x2400
								// display gives a 972 px wide and 240 px high banner.
								int width = (int)(dm.widthPixels * 0.9);
								int height = (int)(dm.heightPixels * 0.1);

								LinearLayout.LayoutParams params= new LinearLayout.LayoutParams(width, height);
								params.gravity = Gravity.BOTTOM;
								// Gravity alone does not center the view horizontally here, so the
								// left margin does it: (1080 - 972) / 2 = 54 px.
								params.leftMargin = (dm.widthPixels - width) / 2;
								mBannerContainer.addView(mBannerView, params);
							} else {
        						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.MATCH_PARENT,
										LinearLayout.LayoutParams.WRAP_CONTENT);
								params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
								mBannerContainer.addView(mBannerView, params);
							}


        					// As in ShowBanner_Show, onShow is produced here for adapters that
        					// have no show event.
        					if (!item.banner.hasOnShowEvent()) {
        						item.eventsHandler.onShow();
        					}
        				}
        			});
        		}
		

		/**
		 * Uses the same dispatch as showBanner, so a banner is always hidden the same way it was
		 * shown.
		 */
		public void hideBanner(){
			switch (mBannerShowMethod) {
				case BANNER_AD_TYPE_SHOW:
				case BANNER_AD_TYPE_SHOW_DISPOSE:
					hideBanner_show(mBannerShowMethod);
					break;
				case BANNER_AD_TYPE_VIEW:
					hideBanner_view();
					break;
				default:
					throw new UnsupportedOperationException("banner type not supported,check ");
			}
		}

		/**
		 * Both references are dropped after removal, so showBanner has to be given a container
		 * again, which ShowBanner does through GetADContainer.
		 */
		private void hideBanner_view() {
			cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if (mBannerView != null && mBannerContainer != null) {
						mBannerContainer.removeView(mBannerView);
						mBannerView = null;
						mBannerContainer = null;
					}
				}
			});
		}

		/**
		 * SHOW only hides the container and keeps the loaded ad for reuse. SHOW_DISPOSE disposes
		 * it, and since item.banner is null by then, the call to disposeBanner only resets the
		 * flags.
		 */
		private void hideBanner_show(final int showType) {
			final BannerADBase banner = item.banner;
			new Handler().post(new Runnable() {
				public void run() {
					if(BANNER_AD_TYPE_SHOW == showType){
						mBannerContainer.setVisibility(View.GONE);
					} else if(BANNER_AD_TYPE_SHOW_DISPOSE == showType){
						// Only the banner that was hidden; a newer one may have replaced it since.
						if(banner != null && item.banner == banner){
							item.banner.Dispose();
							item.banner = null;
							disposeBanner();
						}
					}
				}
			});
		}

		/**
		 * The banner is hidden before Dispose so its view or container does not stay on screen.
		 * The flags are reset even when there is no banner, which makes the item behave like a new
		 * one. eventsHandler is kept for expiry checks in ShowBanner.
		 */
		void disposeBanner() {
			if (item.banner != null) {
				hideBanner();
				item.banner.Dispose();
				item.banner = null;
			}
			item.shown = false;
			item.loaded = false;
			item.visible = false;
			item.expireTime = null;
		}
	}

	/**
	 * One item per placement, reused across loads. playAfterLoaded records a pending show request.
	 * completeCallback answers that show, and loadCallbacks answer preload requests.
	 */
	private static class InterstitialCacheItem extends ADCacheItemBase {
		InterstitialADBase Interstitial;
		boolean loaded;
		boolean playAfterLoaded;
		boolean shown;
		boolean rewarded;
		InterstitialADEventsHandler eventsHandler;
		CallbackContext completeCallback;
		List<CallbackContext> loadCallbacks = new ArrayList<>();

		@Override
		String getADType() {
			return "Interstitial";
		}
	}

	/**
	 * A new handler is made for each load. After invalidate, the late load, show and close
	 * callbacks from that adapter are ignored, so they cannot touch a newer load on the same item.
	 */
	private static class InterstitialADEventsHandler implements IADEventsHandler {
		private static final String TAG = "InterstitialADEventsHandler";

		public InterstitialADEventsHandler(InterstitialCacheItem item) {
			this.mItem = item;
		}

		public void invalidate() {
			this.mInvalided = true;
		}

		/**
		 * The callback list is swapped for a new one before the loop, so callbacks added while
		 * these run wait for the next load. If a show was already requested, the ad is shown at
		 * once with no ready event; otherwise JS is told the placement is ready.
		 */
		public void onLoadSuccess() {
			if (mInvalided) {
				LOG.w(TAG, "onLoadSuccess invoked after invalidated!");
				return;
			}
			if (mItem.loaded) {
				LOG.e(TAG, "onLoadSuccess invoked more than once!");
				return;
			}
			mItem.loaded = true;

			if (!mItem.loadCallbacks.isEmpty()) {
				List<CallbackContext> callbacks = mItem.loadCallbacks;
				mItem.loadCallbacks = new ArrayList<>();
				for (CallbackContext cb : callbacks) {
					cb.success();
				}
			}

			if (mItem.playAfterLoaded) {
				// shown is set before Show, so a repeated interstitialAd call does not show the
				// same ad twice.
				mItem.shown = true;
				mItem.Interstitial.Show();
			} else {
				mItem.plugin.raiseReadyStateChange(mItem, true);
			}
		}

		public void onLoadFailed(int errCode, String errMsg) {
			if (mInvalided) {
				LOG.w(TAG, "onLoadFailed invoked after invalidated!");
				return;
			}

			// Load failures take the same path as closes and show failures, with errCode carrying
			// the error.
			CloseADWithError(errCode, errMsg);
		}

		public void onShow() {
			if (mInvalided) {
				LOG.w(TAG, "onShow invoked after invalidated!");
				return;
			}
			// do nothing
		}

		public void onShowFailed(int errCode, String errMsg) {
			if (mInvalided) {
				LOG.w(TAG, "onShowFailed invoked after invalidated!");
				return;
			}
			CloseADWithError(errCode, errMsg);
		}

		protected boolean mClicked = false;

		public void onClick() {
			mClicked = true;
		}

		/**
		 * A close, clicked or not, ends the ad with errCode 0, which CloseADWithError_posted turns
		 * into a success.
		 */
		public void onClose(boolean clicked) {
			LOG.d(TAG, "onClose");
			if (mInvalided) {
				LOG.w(TAG, "onClose invoked after invalidated!");
				return;
			}
			if (clicked) {
				CloseADWithError(0, null);
			} else {
				CloseADWithError(0, null);
			}
		}

		public void onClose() {
			onClose(mClicked);
		}

		/**
		 * Posting delays the cleanup until after the adapter's callback has returned. That way
		 * Dispose is not called from inside the adapter's own callback.
		 */
		private void CloseADWithError(int errCode, String errMsg) {
			new Handler().post(new Runnable() {
				public void run() {
					CloseADWithError_posted(errCode, errMsg);
				}
			});
		}

		private void CloseADWithError_posted(int errCode, String errMsg) {
			// After a load, the result goes to the completion callback. Before a load, it goes to
			// the callers still waiting for the load, and a waiting play gets the error. An errCode
			// of 0 means success.
			if (mItem.loaded) {
				if (mItem.completeCallback != null) {
					if (errCode == 0) {
						mItem.completeCallback.success();
					} else {
						mItem.completeCallback.error(errCode);
					}
				}
			} else if (!mItem.loadCallbacks.isEmpty()) {
				List<CallbackContext> callbacks = mItem.loadCallbacks;
				mItem.loadCallbacks = new ArrayList<>();
				for (CallbackContext cb : callbacks) {
					if (errCode == 0) {
						cb.success();
					} else {
						cb.error(errCode);
					}
				}
			}
			// A show request that is still waiting for the load is answered with the error code as
			// it stands.
			if (!mItem.loaded && mItem.completeCallback != null) {
				mItem.completeCallback.error(errCode);
			}

			// The handler is invalidated and unlinked and every field is reset, but the item stays
			// in mInterstitialCache, so a later PreloadInterstitialAd starts a fresh load for this
			// placement.
			if (mItem.Interstitial != null) {
				mItem.Interstitial.Dispose();
			}
			mItem.eventsHandler.invalidate();
			mItem.eventsHandler = null;
			mItem.loaded = false;
			mItem.playAfterLoaded = false;
			mItem.shown = false;
			mItem.rewarded = false;
			mItem.Interstitial = null;
			mItem.completeCallback = null;
			mItem.loadCallbacks.clear();

			// Five seconds after any close or failure, the same placement is preloaded again with
			// no callbacks, on the UI thread.
			new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    mItem.plugin.cordova.getActivity().runOnUiThread(() -> mItem.plugin.PreloadInterstitialAd(mItem.placementID, null, null));
                }
            }, 5000);
		}

		private InterstitialCacheItem mItem;
		private boolean mInvalided = false;
	}

	/**
	 * At most one load is in flight (loadingVideo) and at most one video plays (playingVideo).
	 * Ready videos wait in loadedVideoList. playAfterLoaded marks a play request that still waits
	 * for a video.
	 */
	private static class VideoCacheItem extends ADCacheItemBase {
		RewardedVideoADBase playingVideo;
		RewardedVideoADBase loadingVideo;
		List<RewardedVideoADBase> loadedVideoList = new ArrayList<RewardedVideoADBase>();
		boolean playAfterLoaded;
		boolean rewarded;
		CallbackContext completeCallback;
		/**
		 * Set by SetupLoadTimer while a play waits for a load. showLoadedVideo cancels it.
		 */
		Timer showTimeoutTimer;
		/**
		 * Start time of the current play request. ReportVideoPlayResult clears it, so each request
		 * is reported once.
		 */
		Date mPlayRequestTime;
		long playWaitTimeoutSettingInMS = 0;

		List<CallbackContext> loadCallbacks = new ArrayList<>();

		@Override
		String getADType() {
			return "RewardedVideo";
		}
	}

	/**
	 * One handler per adapter load. mVideo names the adapter, and the plugin methods compare it
	 * against the item's current state, so callbacks from a superseded adapter are logged and
	 * dropped.
	 */
	private static class VideoADEventsHandler implements IADEventsHandler {
		private static final String TAG = "VideoADEventsHandler";

		public VideoADEventsHandler(VideoCacheItem item) {
			this.mItem = item;
		}

		public void invalidate() {
			this.mInvalided = true;
		}

		public void onLoadSuccess() {
			if (mInvalided) {
				LOG.w(TAG, "onLoadSuccess invoked after invalidated!");
				return;
			}
			// A second load success from the same adapter is ignored.
			if(mLoaded){
				LOG.e(TAG, "onLoadSuccess invoked more than once!");
				return;
			}
			mLoaded = true;
			mItem.plugin.onVideoLoadedSuccess(mItem,mVideo);
		}

		public void onLoadFailed(int errCode, String errMsg) {
			if (mInvalided) {
				LOG.w(TAG, "onLoadFailed invoked after invalidated!");
				return;
			}
			// Invalidated before forwarding, so this adapter's later callbacks are ignored.
			invalidate();
			mItem.plugin.onVideoLoadedFailed(mItem,mVideo,errCode,errMsg);
		}

		public void onShow() {
			if (mInvalided) {
				LOG.w(TAG, "onShow invoked after invalidated!");
				return;
			}
			// The play counts as a success for analytics here. ReportVideoPlayResult reports it
			// only if the request time is still set.
			mItem.plugin.ReportVideoPlayResult(mItem,true);
		}

		public void onShowFailed(int errCode, String errMsg) {
			if (mInvalided) {
				LOG.w(TAG, "onShowFailed invoked after invalidated!");
				return;
			}
			// No further events are accepted from this adapter once its show has failed.
			invalidate();
			// 本次播放失败，但仍然尝试播放另一段视频
			mItem.plugin.onVideoShowFailed(mItem,mVideo,errCode,errMsg);
		}

		public void onClick() {
			mClicked = true;
		}

		public void onClose(boolean clicked) {
			LOG.d(TAG, "onClose");
			if (mInvalided) {
				LOG.w(TAG, "onClose invoked after invalidated!");
				return;
			}
			// Per-placement adapters are not invalidated here. onVideoShowCompleted reloads them
			// with a new handler.
			if (INSTANCE_TYPE_ONE_PER_IMPRESSION == mVideo.getInstanceType() || mVideo.getInstanceType() == INSTANCE_TYPE_ONE_PER_LOAD) {
				invalidate();
			}
			mItem.plugin.onVideoShowCompleted(mItem,mVideo,clicked);
		}

		public void onClose() {
			onClose(mClicked);
		}


		private VideoCacheItem mItem;
		private boolean mInvalided = false;
		private boolean mClicked = false;
		private boolean mLoaded = false;
		private RewardedVideoADBase mVideo;
	}

	/**
	 * Common adapter state that setParameters fills before Load or Show. The instance type
	 * defaults to ONE_PER_LOAD, so a new adapter is created for each load unless the subclass
	 * changes it.
	 */
	private static class SDKADAdapterBase{
		protected ADPluginBase plugin;
		protected IADEventsHandler mCallback;
		protected CordovaInterface cordova;
		protected String mPlacementID;
		protected String mUIName;
        private int mInstanceType = INSTANCE_TYPE_ONE_PER_LOAD;

		/**
		 * Called again for reused per-placement adapters, each time with a new events handler.
		 */
		public final void setParameters(ADPluginBase plugin, String placementID, String uiName, IADEventsHandler cb){
			this.plugin= plugin;
			this.cordova = plugin.cordova;
			this.mPlacementID = placementID;
			this.mCallback = cb;
			this.mUIName = uiName;
		}

		/**
		 * ONE_PER_PLACEMENT makes TryShowSplashAD cache the splash adapter and makes
		 * onVideoShowCompleted reload the same video adapter. ONE_PER_IMPRESSION and ONE_PER_LOAD
		 * make video handlers stop at close.
		 */
		protected final void setInstanceType(int type){
			this.mInstanceType = type;
		}

		public final int getInstanceType() {
			return mInstanceType;
		}
	}

	/**
	 * 开机广告适配器都应该继承该类
	 */
	public static abstract class SplashADBase extends SDKADAdapterBase{
		/**
		 * The container passed in is the full-screen layout from GetADContainer.
		 */
		protected abstract void Show(ViewGroup adContainer);

		/**
		 * Called by the splash handler after a close, a load failure or a show failure.
		 */
		protected abstract void Dispose();
	}
		
	/**
	 * 插屏广告适配器都应该继承该类<br>
	 * Dispose()函数用于子类与ADN-SDK断开，如果ADCallback事件尚未终止则必须终止本事件<br>
	 */
	public static abstract class InterstitialADBase extends SDKADAdapterBase {

		/**
		 * 加载广告,加载完成后应在Callback中回调
		 * <p>
		 * 该方法在主线程内进行
		 * <p>
		 * <p>
		 * 该方法可能一次Cordova会话中被多次调用（初始Load，和预加载）
		 */
		protected abstract void Load();

		/**
		 * 展示广告
		 * <p>
		 * 子类调用Callback.onShow()
		 */
		protected abstract void Show();

		/**
		 * 广告放弃时被调用，用于ADN-SDK完成一些清理函数，内存，异步线程，缓存，回调函数等清理工作
		 */
		protected abstract void Dispose();
	}

	/**
	 * 激励视频广告适配器都应该继承该类<br>
	 * Dispose()函数用于子类与ADN-SDK断开，如果ADCallback事件尚未终止则必须终止本事件<br>
	 */
	public static abstract class RewardedVideoADBase extends SDKADAdapterBase{
		/**
		 * 加载广告,加载完成后应在Callback中回调
		 * <p>
		 * 该方法在主线程内进行
		 * <p>
		 * <p>
		 * 该方法可能一次Cordova会话中被多次调用（初始Load，和预加载）
		 */
		protected abstract void Load();

		/**
		 * 展示广告
		 * <p>
		 * 子类调用Callback.onShow()
		 */
		protected abstract void Show();

		/**
		 * 广告放弃时被调用，用于ADN-SDK完成一些清理函数，内存，异步线程，缓存，回调函数等清理工作
		 */
		protected abstract void Dispose();
        /**
         * pickBestVideoForPlay sorts in ascending order of this score and plays the first video.
         * With the default 0 for every video, the stable sort keeps load order.
         */
        public int getSortScore(){ return 0; }
	}

	/**
	 * 横幅广告适配器都应该继承该类<br>
	 * Dispose()函数用于子类与ADN-SDK断开，如果ADCallback事件尚未终止则必须终止本事件<br>
	 */
	public static abstract class BannerADBase extends SDKADAdapterBase{

		/**
		 * Set by ShowBanner from GetBannerContainer before setParameters and Load.
		 */
		protected ViewGroup mBannerContainer;
        private boolean mContainerUsed = false;
		
		/**
		 * True once the adapter has asked for the banner container.
		 */
		public boolean containerUsed(){
			return mContainerUsed;
		}

		/**
		 * Marks the container as used, so containerUsed reports it.
		 */
		protected ViewGroup GetBannerContainer() {
			mContainerUsed = true;
			return mBannerContainer;
		}

		/**
		 * 加载广告,加载完成后应在Callback中回调
		 * <p>
		 * 该方法在主线程内进行
		 * <p>
		 * <p>
		 * 该方法可能一次Cordova会话中被多次调用（初始Load，和预加载）
		 */
		protected abstract void Load();

		/**
		 * 展示广告<br>
		 * 
		 * 子类调用Callback.onShow()
		 */
		protected abstract void Show();

		/**
		 * 广告放弃时被调用，用于ADN-SDK完成一些清理函数，内存，异步线程，缓存，回调函数等清理工作
		 */
		protected abstract void Dispose();
		
		/**
		 * Used only by the VIEW show method. A null result is logged and nothing is shown.
		 */
		protected abstract View getBannerView();
		
		/**
		 * 是否有广告展示事件
		 * @return 有则返回true
		 */
		protected abstract boolean hasOnShowEvent();
	}

	/**
	 * Declared as an inner class, so an instance belongs to a plugin instance. loadNativeAD is the
	 * only place here that creates one, through createNative.
	 */
	public abstract class NativeADBase extends SDKADAdapterBase {
		protected abstract void notifyADClose();
		protected abstract void Load();
		protected abstract void notifyADClick();
		protected abstract void notifyADShow();
	}

	/**
	 * Reduces the native adapter's handler events to load success or failure.
	 */
	private interface INativeADLoadedEvents{
		public void onLoadSuccess(NativeADBase adobj);
		public void onLoadFailed(String errMsg);
	}

	/**
	 * The arguments of an execute call made before init, kept for replay.
	 */
	class ExecQueueItem{
		String action;
		JSONArray args;
		CallbackContext callbackContext;
	}

	// endregion

	private static final String TAG = "ADPluginBase";

	private static boolean sSDKInitialized = false;
	/**
	 * Static and set by onDestroy. It forces the next qualifying onResume to show a splash,
	 * whatever the time spent in background.
	 */
	private static boolean mRestarted = false;


	/**
	 * Event name sent first in every raiseADEvent result to the listener.
	 */
	public static final String EVENT_READY_STATE_CHANGE = "readystatechange";

	// 一个广告实例，保持一次互动有效
	public static final int INSTANCE_TYPE_ONE_PER_IMPRESSION = 1;
	// 一个广告实例，保持一次加载有效
	public static final int INSTANCE_TYPE_ONE_PER_LOAD = 0;
    // 一个广告实例，保持一个广告位有效
    public static final int INSTANCE_TYPE_ONE_PER_PLACEMENT = 2;

	// 广告ERROR_CODE，范围为-1至-5
	public static final int AD_ERROR_CODE_NOT_AVAILABLE_YET = -1;
	/**
	 * The codes below reach JS as the error value of the play or load callbacks.
	 */
	public static final int AD_ERROR_CODE_QUOTA_LIMIT = -2;
	public static final int AD_ERROR_CODE_ERROR = -3;
	public static final int AD_ERROR_CODE_USER_CANCELED = -4;
	/**
	 * onVideoShowFailed treats this code as a reason to load and play a new video instead of
	 * failing the play.
	 */
	public static final int AD_ERROR_CODE_EXPIRED_REQUIRE_RELOAD = -5;

	/**
	 * Used when no interval is stored or none is passed to updateSplashUnitID.
	 */
	private static final int ADS_SPLASH_BG_SHOW_SPLASH_INTERVAL = 300; // 默认300秒

    // 横幅广告类型
    public static final int BANNER_AD_NOT_SUPPORTED = 0;
    /**
     * Each banner type value selects a path in showBanner and hideBanner.
     */
    public static final int BANNER_AD_TYPE_SHOW = 1;
    public static final int BANNER_AD_TYPE_VIEW = 2;
    /**
     * No show or hide path handles DATA, so a subclass returning it from getBannerADType makes
     * those calls throw.
     */
    public static final int BANNER_AD_TYPE_DATA = 3;
    /**
     * Shown like SHOW, but disposed instead of hidden when hideBanner runs.
     */
    public static final int BANNER_AD_TYPE_SHOW_DISPOSE = 4;

    // 横幅广告过期默认时间
    public static final int BANNER_AD_DEFAULT_EXPIRE_TIME = 60;

	/**
	 * Kept open with keepCallback for every later event. A second registration replaces it.
	 */
	private CallbackContext mADEventsListener;

	/**
	 * Full-screen layout created on first use and shared by splash and banner display.
	 */
	private LinearLayout mADContainer = null;

	// 横幅广告相关变量
	private LinearLayout mBannerContainer = null;

	/**
	 * Set on every pause. onResume measures the time spent in background from it.
	 */
	private Date mPauseTime = null;
	private boolean mBannerNoMargin = false;
    private boolean mRewardedVideoAllowMultiplePreload = false;
	private boolean mBannerCacheDisabled = false;

	/**
	 * Milliseconds of the last splash close. While it is 0, the ten-second check in onResume is
	 * never met.
	 */
	private long mPopADCloseTime = 0;
	/**
	 * Cooldown in seconds. 0 disables it, and onBannerDismissed turns it into
	 * mNextBannerCooldownTime in milliseconds.
	 */
	private long mBannerCooldown = 0;
	private long mNextBannerCooldownTime = 0;
	/**
	 * Placement of the last showBanner request. hideBanner and onReset act on it alone.
	 */
	private String mBannerPlacementID;

	/**
	 * The caches are keyed by placement id, and their entries are never removed.
	 */
	private Map<String, InterstitialCacheItem> mInterstitialCache = new ArrayMap<>();
	private Map<String, BannerCacheItem> mBannerCache = new ArrayMap<>();
	private Map<String, VideoCacheItem> mVideoCache = new ArrayMap<>();
	private Map<String, SplashADBase> mSplashCache = new ArrayMap<>();
	/**
	 * Non-null only while actions wait for init. InvokeNextQueuedExecItem empties it, and onReset
	 * drops it.
	 */
	private Queue<ExecQueueItem> mExecQueue = null;
	
	/**
	 * Before init, every action is queued and reported as handled without answering its callback.
	 * After init, most actions move to the UI thread, because the caches and views are touched
	 * there.
	 */
	@Override
	public boolean execute(final String action, JSONArray args,
                           final CallbackContext callbackContext) throws JSONException {
		if (!sSDKInitialized) {
			if (mExecQueue == null) {
				mExecQueue = new ArrayDeque<>();
			}
			ExecQueueItem qitem = new ExecQueueItem();
			qitem.action = action;
			qitem.args = args;
			qitem.callbackContext = callbackContext;
			mExecQueue.add(qitem);
			return true;
		}

		switch (action) {
			case "playAD": {
				final String placementId = args.getString(0);
				final JSONObject opts = args.optJSONObject(1);
				// The timeout option is in seconds with a default of 12. For example, {timeout: 5}
				// gives 5000 ms before a play waiting for a load fails.
				long timeoutSeconds = 12;
				if (opts != null) {
					timeoutSeconds = opts.optLong("timeout", timeoutSeconds);
				}
				final long finalTimeout = timeoutSeconds * 1000;
				cordova.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ShowVideo(placementId, callbackContext, finalTimeout);
					}
				});
				return true;
			}

			case "preloadVideo": {
				final String placementID = args.getString(0);
				cordova.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Only a load callback is given, so this loads without playing.
						PreloadVideo(placementID, callbackContext, null, 0);
					}
				});
				return true;
			}

			case "preloadInterstitialAd": {
				JSONObject opt = args.getJSONObject(0);
				final String posID = opt.getString("adUnitId");
				cordova.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The same method serves both actions: preload puts the callback in the
						// load slot, and interstitialAd (below) puts it in the completion slot,
						// which also requests a show.
						PreloadInterstitialAd(posID, callbackContext, null);
					}
				});
				return true;
			}

			case "interstitialAd": {
				JSONObject opt = args.getJSONObject(0);
				final String posID = opt.getString("adUnitId");
				cordova.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						PreloadInterstitialAd(posID, null, callbackContext);
					}
				});
				return true;
			}

			case "showBanner": {
				JSONObject opts = args.getJSONObject(0);
				final String placementId = opts.getString("adUnitId");
				// cacheTTL is in seconds. bannerType picks between an adapter banner and a native
				// banner. Which show method ShowBanner then uses comes from getBannerADType, not
				// from this option.
				final int cacheTTL = opts.optInt("cacheTTL", BANNER_AD_DEFAULT_EXPIRE_TIME);
				final int bannerType = opts.optInt("bannerType", BANNER_AD_TYPE_SHOW);
				final String uiName = opts.optString("uiName",null);
				cordova.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						// During a cooldown the request is dropped. For example, with a 30 s
						// cooldown, a showBanner call within 30000 ms of a dismissal does nothing.
						if (0 == mBannerCooldown || System.currentTimeMillis() > mNextBannerCooldownTime) {
                            if (BANNER_AD_TYPE_SHOW == bannerType) {
                                ShowBanner(placementId, cacheTTL,uiName);
                            } else if (BANNER_AD_TYPE_VIEW == bannerType) {
                                ShowNativeBanner(placementId, uiName);
                            }
                        }
					}
				});
				return true;
			}

			case "hideBanner":
				cordova.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						// Only the most recently shown placement is hidden.
						HideBanner(mBannerPlacementID);
					}
				});
				return true;

			case "setADEventsListener":
				// The callback is stored and not answered now; it receives every later event.
				setADEventsListener(callbackContext);
				return true;

			case "updateSplashUnitID":
				// Runs on the calling thread. The interval argument is in seconds and defaults to
				// 300.
				updateSplashUnitID(args.getString(0),args.optInt(1,ADS_SPLASH_BG_SHOW_SPLASH_INTERVAL));
				return true;
			case "loadNativeAD": {
				final String placementID = args.getString(0);
				cordova.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadNativeAD(placementID, callbackContext);
					}
				});
				return true;
			}
            case "onNativeShow":
            case "onNativeClick": {
                onNativeEvent(action, args);
                return true;
            }
			default:
				// Unknown actions get an error and return false.
				callbackContext.error("action [" + action + "] not supported");
				return false;
		}
	}

	/**
	 * The load results are ignored here.
	 */
	private void ShowNativeBanner(String placementId, String uiName) {
		loadNativeAD(placementId, uiName, new INativeADLoadedEvents() {
			@Override
			public void onLoadSuccess(NativeADBase adobj) {
				// do nothing
			}

			@Override
			public void onLoadFailed(String errMsg) {
				// do nothing
			}
		});
	}

	private void onNativeEvent(String action, JSONArray args) {
		// 不做处理
	}

	private void loadNativeAD(String placementID, CallbackContext callbackContext) {
		// 不做处理
	}

	/**
	 * A null adapter fails at once. The adapter's handler forwards only the load outcome and
	 * ignores every other event.
	 */
	private void loadNativeAD(String placementID, String uiName, final INativeADLoadedEvents callback) {
		final NativeADBase ad = createNative();
		if (ad == null) {
			callback.onLoadFailed("native ad not supported");
			return;
		}
		ad.setParameters(this, placementID, uiName, new IADEventsHandler() {
			@Override
			public void onLoadSuccess() {
				callback.onLoadSuccess(ad);
			}

			@Override
			public void onLoadFailed(int errCode, String errMsg) {
				callback.onLoadFailed(errMsg);
			}

			@Override
			public void onShow() {

			}

			@Override
			public void onShowFailed(int errCode, String errMsg) {

			}

			@Override
			public void onClick() {
				// do nothing
			}

			@Override
			public void onClose(boolean clicked) {
				// do nothing
			}

			@Override
			public void onClose() {
				// do nothing
			}
		});
		ad.Load();
	}

	private void updateSplashUnitID(String placementID, int intervalSeconds) {
		// The keys carry the plugin name, so each ad plugin keeps its own splash id and interval.
		String splash_unit_placementID_key = "ads_splash_unit_id_" + getPluginName();
		String ads_splash_interval_key = "ads_splash_bg_interval_" + getPluginName();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(cordova.getContext());
		SharedPreferences.Editor ed = pref.edit();
		// An empty id is stored as null, which the preferences editor treats as removing the key.
		// TryShowSplashAD then finds no id and skips the splash.
		ed.putString(splash_unit_placementID_key,placementID == null || placementID.isEmpty() ? null : placementID);
		ed.putInt(ads_splash_interval_key,intervalSeconds);
		ed.apply();
	}

	@Override
	public void onPause(boolean multitasking) {
	    super.onPause(multitasking);
        mPauseTime = new Date();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Makes the next qualifying resume show a splash.
		mRestarted = true;
	}

	@Override
	public void onResume(boolean multitasking) {
	    super.onResume(multitasking);
		if (!sSDKInitialized) {
			return;
		}
        // Stays 0 when no pause was recorded, so only mRestarted can trigger a splash then.
        int bgSeconds = 0;
        if (mPauseTime != null) {
            Date resumeTime = new Date();
            bgSeconds = (int) ((resumeTime.getTime() - mPauseTime.getTime()) / 1000);
            int pauseSeconds = (int) ((resumeTime.getTime() - mPopADCloseTime) / 1000);
            if (pauseSeconds < 10) {
                return;
            }
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(cordova.getContext());
        String ads_splash_interval_key = "ads_splash_bg_interval_" + getPluginName();
        int intervalSeconds = pref.getInt(ads_splash_interval_key, ADS_SPLASH_BG_SHOW_SPLASH_INTERVAL);
        if (mRestarted || bgSeconds > intervalSeconds) {
            mRestarted = false;
            TryShowSplashAD(new Runnable() {
                @Override
                public void run() {
                    // do nothing
                }
            });
        }
	}

	/**
	 * The onClose runnable runs when no id is stored, when there is no adapter, on a load or show
	 * failure, on a close, or when Show throws.
	 */
	private void TryShowSplashAD(Runnable onClose) {
		String splash_unit_placementID_key = "ads_splash_unit_id_" + getPluginName();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(cordova.getContext());
		String placementID = pref.getString(splash_unit_placementID_key, null);

		// With no stored splash id, nothing is shown and onClose runs at once.
		if (placementID == null) {
			onClose.run();
			return;
		}

		// Only per-placement splash adapters are reused from the cache; other types are created
		// anew on each call.
		SplashADBase splash = mSplashCache.get(placementID);
		if(splash == null) {
			splash = createSplash();
		}
		if (splash == null) {
			onClose.run();
			return;
		}
		if(splash.getInstanceType() == ADPluginBase.INSTANCE_TYPE_ONE_PER_PLACEMENT){
			mSplashCache.put(placementID,splash);
		}

		final SplashADBase splashAD = splash;
		// A new handler is set on every call, including on cached adapters.
		splash.setParameters(this, placementID, null, new IADEventsHandler() {

			@Override
			public void onLoadSuccess() {
			    // do nothing
			}

			@Override
			public void onLoadFailed(int errCode, String errMsg) {
                onClose.run();
                splashAD.Dispose();
            }

			@Override
			public void onShow() {
			    // do nothing
			}

			@Override
			public void onShowFailed(int errCode, String errMsg) {
                onClose.run();
                splashAD.Dispose();
            }

			boolean mClicked = false;
			@Override
			public void onClick() {
                mClicked = true;
            }

			@Override
			public void onClose(boolean clicked) {
				onClose.run();
				splashAD.Dispose();
				// The close time is recorded only on a real close, not on failures, for the
				// ten-second check in onResume.
				mPopADCloseTime = new Date().getTime();
			}


			@Override
			public void onClose() {
				onClose(mClicked);
			}

		});

		try {
			// GetADContainer adds the full-screen container to the activity the first time it is
			// called.
			splashAD.Show(GetADContainer());
		} catch (Exception e) {
			LOG.e(TAG, e.getLocalizedMessage());
			onClose.run();
		}
	}

	/**
	 * Loads and shows share one path. For example, a preload followed by interstitialAd after the
	 * load shows the ad at once. If interstitialAd comes before the load finishes, it only sets
	 * playAfterLoaded, and onLoadSuccess shows the ad. A later completion callback replaces an
	 * earlier one.
	 */
	private void PreloadInterstitialAd(String placementID, CallbackContext loadCallback, CallbackContext completeCallback) {
		InterstitialCacheItem item = mInterstitialCache.get(placementID);
		if (item == null) {
			item = new InterstitialCacheItem();
			item.plugin = this;
			item.placementID = placementID;
			item.loaded = false;
			item.playAfterLoaded = false;
			item.shown = false;
			item.rewarded = false;
			item.Interstitial = null;

			mInterstitialCache.put(placementID, item);
		}

		if(loadCallback != null) {
			item.loadCallbacks.add(loadCallback);
		}

		if(completeCallback != null){
			item.playAfterLoaded = true;
			item.completeCallback = completeCallback;
		}

		// A new adapter is made only when none exists, so repeated preloads during a load just add
		// callbacks.
		if(item.Interstitial == null) {
			item.eventsHandler = new InterstitialADEventsHandler(item);
			item.Interstitial = createInterstitial();
			if (item.Interstitial == null) {
				// The failure goes through CloseADWithError, which answers the callbacks and
				// schedules another preload 5 s later.
				item.eventsHandler.onLoadFailed(AD_ERROR_CODE_ERROR,"createInterstitial failed");
				return;
			}
			item.Interstitial.setParameters(this, placementID, null, item.eventsHandler);
			item.Interstitial.Load();
		} else if(item.loaded && !item.shown && item.playAfterLoaded) {
			raiseReadyStateChange(item, false);
			item.shown = true;
			item.Interstitial.Show();
		}
	}

	private void PreloadVideo(String placementID, CallbackContext loadCallback, CallbackContext showCallback, long timeoutInMS) {
		boolean hasShowCallback = showCallback != null;
		VideoCacheItem item = mVideoCache.get(placementID);
		// A play request is refused while an earlier one is waiting or its video is still playing.
		if (hasShowCallback && item != null && (item.playAfterLoaded || item.playingVideo != null)) {
			// 上一次播放没播完，下一次又被请求播放
			showCallback.error(AD_ERROR_CODE_ERROR);
			return;
		}

		if (item == null) {
			item = new VideoCacheItem();
			item.plugin = this;
			item.placementID = placementID;
			item.playAfterLoaded = false;
			item.rewarded = false;
			item.playingVideo = null;
			item.loadingVideo = null;

			mVideoCache.put(placementID, item);
		}

		if(loadCallback != null) {
			item.loadCallbacks.add(loadCallback);
			// Waiting load callbacks are answered at once when a video is already loaded.
			if(!item.loadedVideoList.isEmpty()){
				invokeVideoLoadCallbacks(item,0,null);
			}
		}

		// Whether the play found a loaded video is reported to the analytics library.
		boolean cacheHit = true;
		if(hasShowCallback){
			item.playWaitTimeoutSettingInMS = timeoutInMS;
			item.playAfterLoaded = true;
			item.completeCallback = showCallback;
			item.mPlayRequestTime = new Date();
			// 先从已加载的视频中挑选，如果没有，则加载
			RewardedVideoADBase hit = pickBestVideoForPlay(item);
			if (null != hit) {
				showLoadedVideo(item, hit);
			} else {
				preloadNextVideo(item);
				// The play fails with NOT_AVAILABLE_YET if no video is loaded before the timeout.
				SetupLoadTimer(item, item.playWaitTimeoutSettingInMS);
				cacheHit = false;
			}
			CordovaAnalytics.ReportADCacheEfficiency(cordova.getContext(), cacheHit, CordovaAnalytics.ADType_RewardedVideo, getPluginName(), placementID);
		}else {
			preloadNextVideo(item);
		}
	}

	/**
	 * Starts at most one load per placement. For example, with multiple preload off and one video
	 * loaded, it returns. With it on, one loaded plus one playing gives totalLoaded 2, but the
	 * list holds 1, so another load still starts.
	 */
	private void preloadNextVideo(VideoCacheItem item) {
		if (item.loadingVideo != null) {
			// 正在加载
			return;
		}

        int totalLoaded = item.loadedVideoList.size();
        if(item.playingVideo != null){
            ++totalLoaded;
        }
		if(totalLoaded > 0 && !rewardedVideoAllowMultiplePreload()){
		    return;
		}
		// The limit counts loaded videos only, not the one playing.
		if(item.loadedVideoList.size() >= MAX_NUM_PRELOADED_VIDEOS){// 最多支持预加载2段视频广告
            return;
		}

		VideoADEventsHandler eventsHandler = new VideoADEventsHandler(item);
		item.loadingVideo = createVideo();
        if (item.loadingVideo == null) {
            // 视频广告不支持
            eventsHandler.onLoadFailed(AD_ERROR_CODE_ERROR, "video ad not supported");
            return;
        }
		eventsHandler.mVideo = item.loadingVideo;
		item.loadingVideo.setParameters(this, item.placementID, null, eventsHandler);
		item.loadingVideo.Load();
	}

	private void invokeVideoLoadCallbacks(VideoCacheItem item, int errCode, String errMsg){
		if(item.loadCallbacks.isEmpty()){
			return;
		}
		// The list is swapped before the loop, so callbacks added while these run wait for a later
		// load.
		List<CallbackContext> callbackList = item.loadCallbacks;
		item.loadCallbacks = new ArrayList<>();
		for(CallbackContext cb:callbackList){
			if(errCode == 0){
				cb.success();
			}else {
				cb.error(errCode);
			}

		}
	}

	/**
	 * The callback is cleared before it is answered, so each play request gets exactly one result
	 * from this method.
	 */
	private void invokeVideoCompleteCallback(VideoCacheItem item,int errCode, String errMsg){
	    if (item.completeCallback != null) {
			CallbackContext cb = item.completeCallback;
            item.completeCallback = null;
            if(errCode == 0){
				cb.success();
			}else {
				cb.error(errCode);
			}

        }
    }

	/**
	 * A success from an adapter that is not the current load is logged and dropped. Readiness is
	 * compared before and after, so playing the new video at once raises no ready event;
	 * pickBestVideoForPlay reports the list becoming empty itself.
	 */
	private void onVideoLoadedSuccess(VideoCacheItem item, RewardedVideoADBase video){
		if (item.loadingVideo != video || video == null) {
			// 时序问题
			BuglyLog.e(TAG,"[onVideoLoadedSuccess]state error");
			return;
		}
		item.loadingVideo = null;

		boolean wasEmpty = item.loadedVideoList.isEmpty();
		item.loadedVideoList.add(video);
		invokeVideoLoadCallbacks(item,0,null);

		if (item.playAfterLoaded) { //立刻播放
			RewardedVideoADBase playingVideo = pickBestVideoForPlay(item);
			if(playingVideo != null) {
                showLoadedVideo(item, playingVideo);
            } else {
                BuglyLog.e(TAG,"[onVideoLoadedSuccess] cannot find loaded video for play");
            }
		}
		boolean isEmpty = item.loadedVideoList.isEmpty();
        if(wasEmpty != isEmpty){
            raiseReadyStateChange(item,!isEmpty);
        }

		// While below the limit, another load is tried 5 seconds later on the UI thread.
		// preloadNextVideo still applies the multiple-preload rule.
		if(item.loadedVideoList.size() < MAX_NUM_PRELOADED_VIDEOS){
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    cordova.getActivity().runOnUiThread(() -> preloadNextVideo(item));
                }
            }, 5000);
        }
	}

	/**
	 * Unlike a success, a mismatch does not stop processing here. No new load is scheduled after a
	 * failure. A waiting play fails only when nothing else is loaded to play.
	 */
	private void onVideoLoadedFailed(VideoCacheItem item, RewardedVideoADBase video, int errCode, String errMsg){
		if (item.loadingVideo != video) {
			// 时序问题
			BuglyLog.e(TAG,"[onVideoLoadedFailed]state error");
		}
		item.loadingVideo = null;
		invokeVideoLoadCallbacks(item,errCode,errMsg);

		if (item.playAfterLoaded && item.loadedVideoList.isEmpty()) {
			item.playAfterLoaded = false;
			invokeVideoCompleteCallback(item,errCode,errMsg);
		}
	}
	
	/**
	 * The failed video is disposed, then another loaded video is played if there is one. An
	 * expired-ad error starts a new load that plays when ready. In any other case the play fails
	 * with the adapter's error code.
	 */
	protected void onVideoShowFailed(VideoCacheItem item, RewardedVideoADBase video, int errCode, String errMsg){
		if (item.playingVideo != video) {
			// 时序问题。
			BuglyLog.e(TAG,"[onVideoShowFailed]state error");
			return;
		}
		item.playingVideo = null;
		video.Dispose();

        boolean needRetry = (AD_ERROR_CODE_EXPIRED_REQUIRE_RELOAD == errCode);
        if(!item.loadedVideoList.isEmpty()){
            RewardedVideoADBase loadedVideo = pickBestVideoForPlay(item);
            if (loadedVideo != null) {
                showLoadedVideo(item,loadedVideo);
            }else if(needRetry){
                RetryLoadAndShowNewVideo(item);
            }else {
                // 播放失败，关闭广告
                invokeVideoCompleteCallback(item, errCode, errMsg);
                ReportVideoPlayResult(item, false);
            }
        } else if (needRetry){
            RetryLoadAndShowNewVideo(item);
        }else {
            // 播放失败，关闭广告
            invokeVideoCompleteCallback(item, errCode, errMsg);
            ReportVideoPlayResult(item, false);
        }
	}

    /**
     * Keeps the pending completion callback and lets onVideoLoadedSuccess play the new video.
     */
    private void RetryLoadAndShowNewVideo(VideoCacheItem item) {
        item.playAfterLoaded = true;
        preloadNextVideo(item);
    }

    /**
     * The finished video is disposed and a reload is scheduled 1 s later. A per-placement adapter
     * is reloaded in place with a new handler; any other type goes through PreloadVideo. clicked
     * true answers the play with success, and false answers it with USER_CANCELED.
     */
    protected void onVideoShowCompleted(VideoCacheItem item, RewardedVideoADBase video, boolean clicked){
        if (item.playingVideo != video) {
            // 时序问题。
            BuglyLog.e(TAG,"[onVideoShowCompleted]state error");
            return;
        }
        item.playingVideo = null;
        video.Dispose();

        if (INSTANCE_TYPE_ONE_PER_PLACEMENT == video.getInstanceType()) {// 用同一个对象重新加载
            // loadingVideo is set at once, so preloadNextVideo starts no competing load during the
            // one-second delay.
            item.loadingVideo = video;
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    cordova.getActivity().runOnUiThread(() -> {
                        VideoADEventsHandler handler=new VideoADEventsHandler(item);
                        handler.mVideo=item.loadingVideo;
                        video.setParameters(item.plugin,item.placementID,null,handler);
                        video.Load();
                    });
                }
            }, 1000);
        } else {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    cordova.getActivity().runOnUiThread(() -> PreloadVideo(item.placementID, null, null, 0));
                }
            }, 1000);
        }

        if (clicked) {
            invokeVideoCompleteCallback(item, 0, null);
        } else {
            invokeVideoCompleteCallback(item, AD_ERROR_CODE_USER_CANCELED, "user canceled");
        }
    }

	/**
	 * If a video is already playing, the picked one is returned to the list and not shown.
	 * Otherwise the wait timer is stopped before Show, so the timeout cannot fail a play that has
	 * started.
	 */
	private void showLoadedVideo(VideoCacheItem item, RewardedVideoADBase playingVideo) {
		if (item.playingVideo != null) {
			// 如果有正在播放的，则放回已加载列表并退出
			BuglyLog.e(TAG,"[showLoadedVideo] playingVideo is not null");
			item.loadedVideoList.add(playingVideo);
			return;
		}

		CancelLoadTimer(item);
		item.playAfterLoaded = false;

        item.playingVideo = playingVideo;
		playingVideo.Show();

        // With multiple preload on, this refills the list while the video plays.
        preloadNextVideo(item);
	}

	private RewardedVideoADBase pickBestVideoForPlay(VideoCacheItem item) {
	    if(item.loadedVideoList.isEmpty()){
	        return null;
        }
        // List.sort exists from Android N. On older versions the first loaded video is played.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            item.loadedVideoList.sort((c0, c1) -> c0.getSortScore() - c1.getSortScore());
        }
        RewardedVideoADBase video = item.loadedVideoList.remove(0);
        if(item.loadedVideoList.isEmpty()){
            // Taking the last loaded video makes the placement not ready for JS.
            raiseReadyStateChange(item,false);
        }
        return video;
    }

	/**
	 * On timeout, the pending play fails but the load goes on, and its video joins loadedVideoList
	 * for a later play.
	 */
	private void SetupLoadTimer(VideoCacheItem item, long timeoutInMS) {
		item.showTimeoutTimer = new Timer();
		item.showTimeoutTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs on the UI thread, where loads and plays change the item too.
				cordova.getActivity().runOnUiThread(() -> {
					item.showTimeoutTimer = null;
					if (item.playAfterLoaded) {
						item.playAfterLoaded = false;
						CallbackContext cb = item.completeCallback;
						item.completeCallback = null;
                        cb.error(AD_ERROR_CODE_NOT_AVAILABLE_YET);

                        ReportVideoPlayResult(item, false);
                    }
				});
			}
		}, timeoutInMS);
	}

	private void CancelLoadTimer(VideoCacheItem item) {
		if (null != item && null != item.showTimeoutTimer) {
			item.showTimeoutTimer.cancel();// 加载完成，停止timer
			item.showTimeoutTimer = null;
		}
	}

	/**
	 * elapsedTime is the time in milliseconds from the play request to the success or failure.
	 */
	protected void ReportVideoPlayResult(VideoCacheItem item, boolean succ) {
		if (null != item.mPlayRequestTime) {
			Date date = new Date();
			long elapsedTime = date.getTime() - item.mPlayRequestTime.getTime();
			CordovaAnalytics.ReportADResult(item.plugin.cordova.getContext(), CordovaAnalytics.ADType_RewardedVideo, item.plugin.getPluginName(), item.placementID, succ, elapsedTime);
			item.mPlayRequestTime = null;
		}
	}

	void ShowVideo(String placementID, CallbackContext callbackContext, long timeoutInMS) {
		PreloadVideo(placementID, null, callbackContext, timeoutInMS);
	}

	/**
	 * The order of checks matters: a visible banner returns early, an expired one is disposed
	 * first, and then the banner is either created and loaded, or shown again if it is loaded. For
	 * example, with cacheTTL 60, a banner loaded at time t, hidden, and asked for again at t+90 s
	 * is disposed and reloaded.
	 */
	void ShowBanner(String placementID, int cacheTTL, final String uiName) {
		BannerCacheItem item = mBannerCache.get(placementID);

		if (item == null) {
			item = new BannerCacheItem();
			item.placementID = placementID;
			item.cacheTTL = cacheTTL;

			mBannerCache.put(placementID, item);
		}

		mBannerPlacementID = placementID;

		if(item.visible) {
			return;
		}

		if(item.expireTime != null && new Date().getTime() >= item.expireTime.getTime()) {
			// A non-null expireTime is set only through this item's handler, so eventsHandler
			// exists here.
			item.eventsHandler.disposeBanner();
			Log.d(TAG, "banner expired,dispose old one");
		}

		// Set before the load starts, so onLoadSuccess shows the banner as soon as it arrives.
		item.visible = true;

		if (item.banner == null) {
			// The handler gets the full-screen container and the subclass's show method, not the
			// bannerType option from JS.
			item.eventsHandler = new BannerADEventsHandler(cordova,item, GetADContainer(),getBannerADType());
			item.eventsHandler.plugin = this;
			try {
				final BannerADBase banner = createBanner();
				if(banner == null) {
					return;
				}
				// The adapter gets the bottom banner container, created once per plugin instance.
				banner.mBannerContainer = GetBannerContainer();
				item.banner = banner;
				item.banner.setParameters(this,placementID,uiName,item.eventsHandler);
				item.banner.Load();
				Log.d(TAG, "load new banner");
			} catch (Exception e) {
				// Disposing also clears visible, so a later ShowBanner tries again.
				item.eventsHandler.disposeBanner();
				return;
			}
		} else if(item.loaded) {
			item.eventsHandler.showBanner(GetADContainer());
		}
	}

	/**
	 * Hiding an unknown or already hidden placement does nothing.
	 */
	void HideBanner(String placementID) {
		if(placementID==null){
			return;
		}
		BannerCacheItem item = mBannerCache.get(placementID);
		if (item == null) {
			return;
		}

		if(!item.visible){
			return;
		}

		item.visible = false;

		item.eventsHandler.hideBanner();
	}

	/**
	 * Created once and reused. Below API 23 the bottom margin stays 0. From API 31 it is the
	 * bottom-left corner radius, and in between it is the stable bottom inset. The margin is
	 * applied as bottom padding on the whole ad container unless setBannerNoMargin was called.
	 */
	private ViewGroup GetBannerContainer() {
		if (this.mBannerContainer != null) {
			return this.mBannerContainer;
		}

		LinearLayout container = GetADContainer();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER | Gravity.BOTTOM;
		LinearLayout bannerContainer = new LinearLayout(cordova.getContext());

		int bottomMargin = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// 底部留出左下圆角半径或系统栏的高度
			WindowInsets insets = container.getRootWindowInsets();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                RoundedCorner corner = insets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_LEFT);
                bottomMargin = corner != null ? corner.getRadius() : 0;
			} else {
				bottomMargin = insets.getStableInsetBottom();
			}
		}

		container.addView(bannerContainer, params);
		this.mBannerContainer = bannerContainer;

		if (!mBannerNoMargin) {
		    container.setPadding(0,0,0, bottomMargin);
        }
		return this.mBannerContainer;
	}

	/**
	 * Created once per plugin instance and laid over the activity content with addContentView.
	 */
	private LinearLayout GetADContainer(){
		if (this.mADContainer != null) {
			return this.mADContainer;
		}

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		LinearLayout adContainer = new LinearLayout(cordova.getContext());
		params.gravity = Gravity.CENTER | Gravity.BOTTOM;
		this.mADContainer = adContainer;
		cordova.getActivity().addContentView(adContainer, params);
		return mADContainer;
	}

	@Override
	public void onReset() {
		super.onReset();

		mExecQueue = null;
		HideBanner(mBannerPlacementID);
	}

	/**
	 * The queue is replayed one item per posted message, so each queued execute runs in its own
	 * pass of the looper. An exception in one item answers its callback with the error, and the rest
	 * still run. Once the queue is empty, or a reset drops it, the replay stops.
	 */
	private void InvokeNextQueuedExecItem() {
		// An empty queue is set to null, which ends the replay.
		final ExecQueueItem item = mExecQueue.poll();
		if (item == null) {
			mExecQueue = null;
			return;
		}
		// 依次执行初始化前排队的调用
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				try {
					execute(item.action, item.args, item.callbackContext);
				} catch (Exception e) {
					item.callbackContext.error(e.getMessage());
				}

				if (mExecQueue != null) {
					InvokeNextQueuedExecItem();
				}
			}
		});
	}

	/**
	 * The value is in seconds; 0 turns the cooldown off.
	 */
	public void setBannerCooldown(long bannerCooldown) {
		this.mBannerCooldown = bannerCooldown;
	}

	/**
	 * For example, a 30 s cooldown and a dismissal at time T block showBanner until T + 30000 ms.
	 */
	protected void onBannerDismissed() {
		if (mBannerCooldown > 0) {
			mNextBannerCooldownTime = System.currentTimeMillis() + mBannerCooldown * 1000;
		}
	}

	/**
	 * Sends the current readiness of every cached video and interstitial, so a listener set late
	 * still learns the state it missed.
	 */
	void setADEventsListener(CallbackContext callback) {
		if (mADEventsListener != null) {
			Log.e(TAG, "[setADEventsListener] invoked more than once!");
		}
		mADEventsListener = callback;

		for (VideoCacheItem item : mVideoCache.values()) {
			raiseReadyStateChange(item, !item.loadedVideoList.isEmpty());
		}

		for (InterstitialCacheItem item : mInterstitialCache.values()) {
			raiseReadyStateChange(item, item.loaded && !item.shown);
		}
	}

	/**
	 * Common fields of every readystatechange payload.
	 */
	private JSONObject createParameters(ADCacheItemBase cacheItem) throws JSONException {
		JSONObject params = new JSONObject();
		params.put("adUnitType", cacheItem.getADType());
		params.put("adUnitId", cacheItem.placementID);
		return params;
	}

	/**
	 * A JSON error drops the event without notice.
	 */
	private void raiseReadyStateChange(ADCacheItemBase cacheItem, boolean isReady) {
		try {
			JSONObject params = createParameters(cacheItem);
			params.put("isReady", isReady);
			raiseADEvent(ADPluginBase.EVENT_READY_STATE_CHANGE, params);
		} catch (JSONException ignored) {
		}
	}

	/**
	 * Events are not buffered while no listener is set. Each one is sent as a multipart result of
	 * the event name and its data, with keepCallback so the same JS callback gets every later
	 * event.
	 */
	private void raiseADEvent(String eventName, JSONObject data) {

		if (mADEventsListener == null) {
			return;
		}
		List<PluginResult> results = new ArrayList<PluginResult>();
		PluginResult event = new PluginResult(PluginResult.Status.OK, eventName);
		results.add(event);
		PluginResult dataObj = new PluginResult(PluginResult.Status.OK, data);
		results.add(dataObj);

		PluginResult all = new PluginResult(PluginResult.Status.OK, results);
		all.setKeepCallback(true);
		mADEventsListener.sendPluginResult(all);
	}
	// endregion

	public enum ADN_ID {
		/**
		 * These constants reach IADAnalyticsListener as placementAdnId and plannedAdnId.
		 */
		UNKNOWN,            // 未知sdk
		CSJ,                /// 穿山甲
		PANGLE,             /// Pangle
		TENCENT,            /// 腾讯
		BAIDU,              /// 百度
		KLEVIN,             /// Klevin
		SIGMOB,             /// Sigmob
		KUAISHOU,           /// 快手
		MINTEGRAL,          /// Mintegral
		META,               /// Meta
		ADMOB,              /// admob
		TAPTAP,             /// taptap
		ADX,                /// ADX
		CROSS_PROMOTION,    /// 交叉推广
		HELIUM,             /// Helium
		CHARTBOOST,         /// Chartboost
		ONEWAY,             /// Oneway
		VUNGLE,             /// Vungle
		UNITYADS,           /// Unity Ads
		IRONSOURCE,         /// Iron Source
		ADTIMING,           /// AdTiming
		TRADPLUS,           /// Tradplus
		TOPON,              /// TopOn
		MIMO,               /// 小米广告
		GROMORE,            /// GroMore
	}
}

/*
 * Serves as a base class that acts as every TapTap adapter listener at once. Each callback is
 * appended as a short string to events, so a test can assert the whole sequence in order. Before
 * each test it creates a real activity under Robolectric and hands it to TradPlus. It also
 * provides helpers for the serverExtras TradPlus sends, for running the paused main looper, and
 * for reading the latest bid notice.
 */
package com.tradplus.ads.taptap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.tapsdk.tapad.TapAdSdk;
import com.tradplus.ads.base.GlobalTradPlus;
import com.tradplus.ads.base.adapter.TPBaseAdapter;
import com.tradplus.ads.base.adapter.TPLoadAdapterListener;
import com.tradplus.ads.base.adapter.TPShowAdapterListener;
import com.tradplus.ads.base.adapter.nativead.TPDownloadAdapterListener;
import com.tradplus.ads.base.bean.TPBaseAd;
import com.tradplus.ads.base.common.TPError;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Drives TapTap adapters as TradPlus does, recording every callback they make. */
public abstract class TapTapTestBase implements TPLoadAdapterListener, TPShowAdapterListener,
        TPBaseAdapter.OnC2STokenListener, TPDownloadAdapterListener {
    /**
     * Recreated for every test by startActivity.
     */
    protected Activity activity;
    /**
     * Callback names in arrival order, for example "loaded", "shown" or "failed
     * <type>/<code>/<message>".
     */
    protected final List<String> events = new ArrayList<>();
    /**
     * The ad from the most recent load. It stays null until one arrives.
     */
    protected TPBaseAd loadedAd;

    /**
     * The manager singleton keeps state across tests. Resetting test mode here means each test
     * starts with it off.
     */
    @Before
    public void startActivity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GlobalTradPlus.getInstance().setContext(activity);
        TapTapInitManager.getInstance().setTestMode(false);
    }

    /** serverExtras as TradPlus passes them for a TapTap unit on the given space. */
    protected static Map<String, String> server(String placementId) {
        Map<String, String> m = new HashMap<>();
        // The default app id. TapTapInitManagerTest's init helper replaces it.
        m.put("appId", "7001");
        m.put("AppKey", "lobbykey");
        m.put("appName", "Lobby");
        m.put("channelName", "lobby");
        m.put("placementId", placementId);
        return m;
    }

    /**
     * Runs the tasks already due on the paused main looper, without moving its clock forward.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Needs at least one recorded notice. On an empty list, get(-1) throws
     * IndexOutOfBoundsException.
     */
    protected static Map<String, Object> lastNotice() {
        List<Map<String, Object>> notices = TapAdSdk.getBidNotices();
        return notices.get(notices.size() - 1);
    }

    /**
     * Registers this object for both load and show callbacks and returns the same adapter, so it
     * can be used inline.
     */
    protected <T extends TPBaseAdapter> T listen(T adapter) {
        adapter.setLoadAdapterListener(this);
        adapter.setShowListener(this);
        return adapter;
    }

    @Override
    public void loadAdapterLoaded(TPBaseAd ad) {
        // Show callbacks can also come through the ad object, so it is registered there too. A
        // null ad still counts as "loaded".
        loadedAd = ad;
        if (ad != null) {
            ad.setShowListener(this);
        }
        events.add("loaded");
    }

    @Override
    public void loadAdapterLoadFailed(TPError e) {
        events.add("failed " + e.getErrorType() + "/" + e.getErrorCode() + "/" + e.getErrorMessage());
    }

    @Override
    public void onC2SBiddingResult(Map<String, Object> result) {
        // Only the price is recorded, read from the "ecpm" key. It reads "bid null" when that key
        // is absent.
        events.add("bid " + result.get("ecpm"));
    }

    @Override
    public void onC2SBiddingFailed(String code, String msg) {
        events.add("bidFailed " + code + "/" + msg);
    }

    @Override
    public void onAdShown() {
        events.add("shown");
    }

    @Override
    public void onAdClicked() {
        events.add("clicked");
    }

    @Override
    public void onAdClosed() {
        events.add("closed");
    }

    @Override
    public void onAdVideoStart() {
        events.add("start");
    }

    @Override
    public void onAdVideoEnd() {
        events.add("end");
    }

    @Override
    public void onAdVideoError(TPError error) {
        // Only the error type is kept, not its code or message.
        events.add("error " + error.getErrorType());
    }

    @Override
    public void onReward() {
        events.add("reward");
    }

    @Override
    public void onDownloadStart(long total, long current, String fileName, String appName) {
        events.add("download start");
    }

    @Override
    public void onDownloadUpdate(long total, long current, String fileName, String appName, int progress) {
        // Records the progress value, so each step of a download shows up separately.
        events.add("download " + progress);
    }

    @Override
    public void onDownloadFinish(long total, long current, String fileName, String appName) {
        events.add("download finish");
    }

    @Override
    public void onDownloadFail(long total, long current, String fileName, String appName) {
        events.add("download fail");
    }

    @Override
    public void onInstalled(long total, long current, String fileName, String appName) {
        events.add("installed");
    }
}

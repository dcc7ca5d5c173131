/*
 * Runs each TradPlus job end to end, from a JavaScript-style exec to the answer Cordova queues.
 * Along the way it checks the analytics reports AdApp records ("impression ADN placement
 * plannedADN unit type value") and the readystatechange events sent to the kept listener callback.
 * Tests that wait for the automatic reload after a show use AdApp.waitFor, because that reload
 * takes real time. The banner tests reach into plugin fields through reflection to find views and
 * cached items.
 */
package cordova.plugins.ads.tradplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.open.banner.BannerAdListener;
import com.tradplus.ads.open.banner.TPBanner;
import com.tradplus.ads.sigmob.SigmobInitManager;

import cordova.plugins.ads.AdApp;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** One test a job, sent as JavaScript sends it, through TradPlusCordova, the TradPlus and TapTap stand-ins and the TapTap adapters. */
@RunWith(RobolectricTestRunner.class)
public class TradPlusCordovaTest {
    private AdApp app;

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void startInitsTradPlusShowsTheStoredSplashThenAnswersEarlierCalls() {
        // The splash unit stored by an earlier run is shown during launch. The preload is sent
        // before resume, so it is held until the launch ends.
        app = new AdApp("tp-splash");
        String preload = app.exec("preloadVideo", "[\"tp-video\"]");
        app.resume();
        // After launch, the Sigmob init manager holds this plugin's privacy controller.
        assertTrue(ReflectionHelpers.getField(SigmobInitManager.getInstance(), "mWindCustomController") instanceof SigmobUserDataCustomController);
        assertEquals(List.of("impression TAPTAP 1001 TRADPLUS tp-splash Splash 20.0"), app.reports);
        // The held preload is still unanswered while the splash is showing.
        assertNull(app.answer(preload));

        // Only after the looper clock moves 3 s and the pending work runs is the held preload
        // answered.
        AdApp.idleFor(3000);
        AdApp.idle();
        assertEquals("ok", app.answer(preload));
    }

    @Test
    public void rewardedVideoSucceedsAfterARewardFailsWithoutOneAndPreloadsTheNext() throws Exception {
        app = AdApp.launch(null);
        // The listener callback is kept open, and every readystatechange is queued under this id.
        String events = app.exec("setADEventsListener", "[]");
        String preload = app.exec("preloadVideo", "[\"tp-video\"]");
        AdApp.idle();
        assertEquals("ok", app.answer(preload));
        assertEquals(List.of("RewardedVideo tp-video true"), events(events));

        String play = app.exec("playAD", "[\"tp-video\", {\"timeout\": 5}]");
        AdApp.idle();
        assertEquals("ok", app.answer(play));
        assertEquals(List.of("impression TAPTAP 1002 TRADPLUS tp-video RewardedVideo 250.0"), app.reports);

        // Polls for up to 200 times 50 ms, running the looper. It expects the ad to turn not ready
        // at the show and ready again after the next preload.
        AdApp.waitFor(() -> app.results(events).size() == 3, true);
        assertEquals(List.of("RewardedVideo tp-video true", "RewardedVideo tp-video false", "RewardedVideo tp-video true"), events(events));

        // A play that completes without a reward answers "-4".
        String unrewarded = app.exec("playAD", "[\"tp-video-noreward\"]");
        AdApp.idle();
        assertEquals("-4", app.answer(unrewarded));
    }

    @Test
    public void interstitialLoadsShowsCompletesOnCloseAndReloads() throws Exception {
        app = AdApp.launch(null);
        String preload = app.exec("preloadInterstitialAd", "[{\"adUnitId\": \"tp-interstitial\"}]");
        AdApp.idle();
        assertEquals("ok", app.answer(preload));
        // Registered after the preload, yet it receives the current ready state at once, without
        // idling.
        String events = app.exec("setADEventsListener", "[]");
        assertEquals(List.of("Interstitial tp-interstitial true"), events(events));

        String show = app.exec("interstitialAd", "[{\"adUnitId\": \"tp-interstitial\"}]");
        AdApp.idle();
        assertEquals("ok", app.answer(show));
        assertEquals(List.of("impression TAPTAP 1001 TRADPLUS tp-interstitial Interstitial 30.0"), app.reports);

        AdApp.waitFor(() -> app.results(events).size() == 3, true);
        assertEquals(List.of("Interstitial tp-interstitial true", "Interstitial tp-interstitial false", "Interstitial tp-interstitial true"), events(events));
    }

    @Test
    public void bannerShowsAtTheBottomReportsClicksAndHides() {
        app = AdApp.launch(null);
        // cacheTTL 60 keeps the banner cached, and uiName is passed along with the unit.
        app.exec("showBanner", "[{\"adUnitId\": \"tp-banner\", \"cacheTTL\": 60, \"uiName\": \"lobby\"}]");
        AdApp.idleFor(200);
        TPBanner banner = banner(app);
        // The TapTap ad view is the TPBanner's first child.
        View tapView = banner.getChildAt(0);
        // Being attached to the window shows it is really in the activity's view tree, not just
        // created.
        assertTrue(tapView.isAttachedToWindow());
        assertEquals(List.of("impression TAPTAP 1002 TRADPLUS tp-banner Banner 250.0"), app.reports);

        // The click is reported after the impression, so it becomes the second report.
        tapView.performClick();
        assertEquals("click TAPTAP 1002 TRADPLUS tp-banner", app.reports.get(1));

        app.exec("hideBanner", "[]");
        // Hiding detaches the TPBanner from the container.
        assertNull(banner.getParent());
    }

    @Test
    public void bannerFailingWhileItsReadyCheckWaitsIsDisposedWithoutACrash() {
        app = AdApp.launch(null);
        app.exec("showBanner", "[{\"adUnitId\": \"tp-banner\"}]");
        AdApp.idle();
        // The plugin's banner cache is keyed by ad unit id.
        Object item = ReflectionHelpers.<Map<String, ?>>getField(app.plugin, "mBannerCache").get("tp-banner");
        // The cached item wraps the plugin's banner object, whose mBanner is the TPBanner that
        // TradPlus made.
        TPBanner loaded = ReflectionHelpers.getField(ReflectionHelpers.getField(item, "banner"), "mBanner");
        // Calls the TPBanner's own listener directly, as if a refresh failed while the item waits
        // on its ready check.
        ReflectionHelpers.<BannerAdListener>getField(loaded, "mListener").onAdLoadFailed(new TPAdError(TPAdError.NETWORK_FAILED, "refresh failed"));
        AdApp.idleFor(200);
        // Once the failure is handled, the item drops its banner instead of crashing.
        assertNull(ReflectionHelpers.getField(item, "banner"));
    }

    @Test
    public void splashShowsAfterResumingFromLongerThanTheInterval() throws Exception {
        app = AdApp.launch(null);
        // Sets the splash unit with an interval of 0, so any time spent away is longer than the
        // interval.
        app.exec("updateSplashUnitID", "[\"tp-splash\", 0]");
        app.controller.pause();
        // Real time is slept because the time away is measured on the wall clock, not the looper
        // clock.
        Thread.sleep(1100);
        app.controller.resume();
        AdApp.idle();
        assertEquals(List.of("impression TAPTAP 1001 TRADPLUS tp-splash Splash 20.0"), app.reports);
    }

    @Test
    public void nativeActionsAreAcceptedSilently() {
        app = AdApp.launch(null);
        // None of the three native actions ever answers, even after the looper runs.
        List<String> ids = List.of(app.exec("loadNativeAD", "[\"tp-native\"]"), app.exec("onNativeShow", "[\"tp-native\"]"),
                app.exec("onNativeClick", "[\"tp-native\"]"));
        AdApp.idle();
        for (String id : ids) {
            assertNull(app.answer(id));
        }
    }

    /** The banner view TradPlus made, in the plugin's container at the bottom of the activity. */
    static TPBanner banner(AdApp app) {
        // Relies on the same layout as ADPluginBaseTest: the plugin's container is the last child
        // of the content view.
        ViewGroup content = app.controller.get().findViewById(android.R.id.content);
        ViewGroup container = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        // Throws ClassCastException if the last child is not a TPBanner, for example when no
        // banner has been shown yet.
        TPBanner banner = (TPBanner) container.getChildAt(container.getChildCount() - 1);
        assertSame(container, banner.getParent());
        return banner;
    }

    /** The readystatechange events sent to the listener: "type unit isReady". */
    List<String> events(String listener) throws Exception {
        // Each result is a multipart message: part 0 is the event name and part 1 is a JSON
        // object. For example, {adUnitType: RewardedVideo, adUnitId: tp-video, isReady: true}
        // becomes "RewardedVideo tp-video true".
        List<String> seen = new ArrayList<>();
        for (PluginResult r : app.results(listener)) {
            assertEquals("readystatechange", r.getMultipartMessage(0).getStrMessage());
            org.json.JSONObject e = new org.json.JSONObject(r.getMultipartMessage(1).getMessage());
            seen.add(e.getString("adUnitType") + " " + e.getString("adUnitId") + " " + e.getBoolean("isReady"));
        }
        return seen;
    }
}

/*
 * Tests the plugin rules that every ad job relies on, driven through the TradPlus plugin inside a
 * real MainActivity built by AdApp. Actions go through Cordova's plugin manager, and answers are
 * read back from the queue bound for JavaScript. Some rules depend on wall-clock time, so those
 * tests sleep; others depend on the main looper's clock, so those tests move it. tearDown
 * unregisters the analytics listener that each new AdApp registers.
 */
package cordova.plugins.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the ad jobs rest on, run through the TradPlus plugin as the app loads it. */
@RunWith(RobolectricTestRunner.class)
public class ADPluginBaseTest {
    private AdApp app;

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void callsBeforeInitAreAnsweredAfterItWithoutASplash() {
        // The AdApp is created but not resumed, so the launch is unfinished and the calls are
        // held.
        app = new AdApp(null);
        String preload = app.exec("preloadInterstitialAd", "[{\"adUnitId\": \"tp-interstitial\"}]");
        String unknown = app.exec("rewind", "[]");
        assertNull(app.answer(preload));
        assertNull(app.answer(unknown));

        // Once the launch finishes, the held calls are answered, including the unknown action.
        // With no stored splash unit, nothing delays them.
        app.resume();
        assertEquals("ok", app.answer(preload));
        assertEquals("\"action [rewind] not supported\"", app.answer(unknown));
    }

    @Test
    public void videoPlayTimesOutWhileNothingLoadsAndASecondPlayIsRefused() throws Exception {
        app = AdApp.launch(null);
        // The timeout is 1, and the test waits 1.5 s of real time for it to expire. This play
        // stays pending meanwhile.
        String play = app.exec("playAD", "[\"tp-video\", {\"timeout\": 1}]");
        // A second play sent while the first is still pending is refused at once with "-3".
        assertEquals("-3", app.answer(app.exec("playAD", "[\"tp-video\"]")));
        Thread.sleep(1500);
        AdApp.idle();
        assertEquals("-1", app.answer(play));
    }

    @Test
    public void expiredBannerIsReplacedAndNoBannerShowsDuringTheCooldown() throws Exception {
        app = AdApp.launch(null);
        String show = "[{\"adUnitId\": \"tp-banner\", \"cacheTTL\": 1}]";
        app.exec("showBanner", show);
        // Moves the looper clock 200 ms so the posted load and show steps run.
        AdApp.idleFor(200);
        View first = banner();
        app.exec("hideBanner", "[]");
        app.exec("showBanner", show);
        // Within the 1 s cacheTTL, showing again reuses the same view.
        assertEquals(first, banner());
        app.exec("hideBanner", "[]");

        // Real time has to pass the TTL before the next show builds a new banner.
        Thread.sleep(1100);
        app.exec("showBanner", show);
        AdApp.idleFor(200);
        assertNotSame(first, banner());

        // A 1 s cooldown starts on dismissal. During it, showBanner leaves the container without a
        // banner.
        app.plugin.setBannerCooldown(1);
        app.plugin.onBannerDismissed();
        app.exec("hideBanner", "[]");
        app.exec("showBanner", show);
        AdApp.idleFor(200);
        assertNull(banner());
        Thread.sleep(1100);
        app.exec("showBanner", show);
        AdApp.idleFor(200);
        assertEquals(1, ((ViewGroup) banner()).getChildCount());
    }

    @Test
    public void interstitialFailuresAnswerTheirErrorCodes() {
        app = AdApp.launch(null);
        String unpriced = app.exec("preloadInterstitialAd", "[{\"adUnitId\": \"tp-interstitial-nobid\"}]");
        AdApp.idle();
        // "-3" answers both preloading and showing the unit that gets no price.
        assertEquals("-3", app.answer(unpriced));
        assertEquals("-3", answered(app.exec("interstitialAd", "[{\"adUnitId\": \"tp-interstitial-nobid\"}]")));

        assertEquals("ok", answered(app.exec("preloadInterstitialAd", "[{\"adUnitId\": \"tp-interstitial\"}]")));
        // After the looper clock moves 31 minutes, showing the loaded interstitial answers "-5".
        AdApp.idleFor(31 * 60 * 1000);
        assertEquals("-5", answered(app.exec("interstitialAd", "[{\"adUnitId\": \"tp-interstitial\"}]")));
    }

    /**
     * Runs posted work first, for actions that answer asynchronously.
     */
    private String answered(String id) {
        AdApp.idle();
        return app.answer(id);
    }

    /** The view shown in the plugin's banner place, or null. */
    private View banner() {
        // Relies on the plugin's container being the last child of the activity's content view.
        ViewGroup content = app.controller.get().findViewById(android.R.id.content);
        ViewGroup container = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        // The container's first child is never returned. Fewer than two children means no banner
        // is shown.
        return container.getChildCount() < 2 ? null : container.getChildAt(container.getChildCount() - 1);
    }
}

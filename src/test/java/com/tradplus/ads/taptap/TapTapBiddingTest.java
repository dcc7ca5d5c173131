/*
 * Runs the same client-side bidding checks for every format. Each kind is created by make and bid
 * on through getC2SBidding, with the test class as bidding listener. It is then loaded, shown or
 * told of a loss. Notices sent to the network are read back from the SDK's notice list, with
 * lastNotice giving the newest. The "template" kind is the native adapter with template rendering
 * switched on in the server map. Each loop passes the kind as the assertion message, so a failure
 * names the format.
 */
package com.tradplus.ads.taptap;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;

import com.tapsdk.tapad.TapAdSdk;
import com.tradplus.ads.base.GlobalTradPlus;
import com.tradplus.ads.base.adapter.TPBaseAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The client-side bidding, loss and failure rules every TapTap adapter repeats, run for each of them. */
@RunWith(RobolectricTestRunner.class)
public class TapTapBiddingTest extends TapTapTestBase {
    /**
     * Every kind runs through the whole test body in turn.
     */
    private static final List<String> KINDS =
            Arrays.asList("reward", "interstitial", "banner", "splash", "native", "template");

    private TPBaseAdapter make(String kind) {
        switch (kind) {
            case "reward": return new TapTapRewardVideo();
            case "interstitial": return new TapTapInterstitial();
            case "banner": return new TapTapBanner();
            case "splash": return new TapTapSplash();
            // Both native and template build the native adapter; they differ only by the server
            // flag that server(kind, id) adds.
            default: return new TapTapNative();
        }
    }

    private Map<String, String> server(String kind, String placementId) {
        Map<String, String> m = server(placementId);
        if (kind.equals("template")) {
            m.put("is_template_rendering", "1");
        }
        return m;
    }

    /**
     * events is cleared first so each assertion sees only this bid's outcome, and idle delivers
     * the asynchronous bid result.
     */
    private TPBaseAdapter bid(String kind, String placementId) {
        events.clear();
        TPBaseAdapter adapter = make(kind);
        adapter.getC2SBidding(activity, new HashMap<>(), server(kind, placementId), this);
        idle();
        return adapter;
    }

    /** Whatever makes each kind show its won ad (which is when the win is reported). */
    private void show(String kind, TPBaseAdapter adapter) {
        FrameLayout container = new FrameLayout(activity);
        switch (kind) {
            case "banner": return; // reported when the bid's ad is handed over
            case "native": loadedAd.registerClickView(container, new ArrayList<>()); return;
            case "template": loadedAd.registerClickAfterRender(container, new ArrayList<>()); return;
            default: invokeShow(adapter);
        }
    }

    /**
     * Only the full-screen kinds have showAd. The instanceof chain calls the method on whichever
     * one matches and does nothing for the others.
     */
    private static void invokeShow(TPBaseAdapter adapter) {
        if (adapter instanceof TapTapRewardVideo) ((TapTapRewardVideo) adapter).showAd();
        if (adapter instanceof TapTapInterstitial) ((TapTapInterstitial) adapter).showAd();
        if (adapter instanceof TapTapSplash) ((TapTapSplash) adapter).showAd();
    }

    @Test
    public void wonBidHandsOverItsAdAndReportsTheWinWhenShown() {
        for (String kind : KINDS) {
            TPBaseAdapter adapter = bid(kind, "1002");
            assertEquals(kind, Arrays.asList("bid 250.0"), events);
            // The notices are counted before showing, so the later assertion proves that showing
            // adds exactly one.
            int notices = TapAdSdk.getBidNotices().size();
            // The load after the win answers at once, with no new request to the network.
            listen(adapter).loadCustomAd(activity, new HashMap<>(), server(kind, "1002"));
            assertEquals(kind, Arrays.asList("bid 250.0", "loaded"), events);
            show(kind, adapter);
            assertEquals(kind, notices + 1, TapAdSdk.getBidNotices().size());
            Map<String, Object> win = lastNotice();
            assertEquals(kind, "win", win.get("notice"));
            // Both prices equal the bid of 250, the only bid in play.
            assertEquals(kind, 250, win.get("expect_cost_price"));
            assertEquals(kind, 250, win.get("highest_loss_price"));
            adapter.clean();
        }
    }

    @Test
    public void bidWithoutAPositivePriceFailsUnlessInTestMode() {
        for (String kind : KINDS) {
            // Placement "1001" returns no bid price and "1003" returns an empty ecpm level. Test
            // mode turns the latter into a bid of 2.0. It is switched off before the assertion so
            // that a failing kind cannot leave test mode on for the next kind.
            bid(kind, "1001");
            assertEquals(kind, Arrays.asList("bidFailed /not contains bid_price"), events);
            bid(kind, "1003");
            assertEquals(kind, Arrays.asList("bidFailed /ecpmLevel is Empty"), events);
            TapTapInitManager.getInstance().setTestMode(true);
            bid(kind, "1003");
            TapTapInitManager.getInstance().setTestMode(false);
            assertEquals(kind, Arrays.asList("bid 2.0"), events);
        }
    }

    @Test
    public void failuresGoToTheBiddingListenerWhileBiddingAndToTheLoadListenerOtherwise() {
        for (String kind : KINDS) {
            // The native kinds report network errors as a generic onError with an empty code. The
            // others pass on the network's code and message.
            boolean nativeKind = kind.equals("native") || kind.equals("template");
            bid(kind, "9999");
            assertEquals(kind, Arrays.asList(nativeKind ? "bidFailed /onError" : "bidFailed 1002/unknown space id 9999"), events);

            events.clear();
            listen(make(kind)).loadCustomAd(activity, new HashMap<>(), server(kind, "9999"));
            idle();
            assertEquals(kind, Arrays.asList("failed Third-party network failed to provide an ad./"
                    + (nativeKind ? "/onError" : "1002/unknown space id 9999")), events);

            // An empty server map and a null one both give the same misconfiguration failure.
            for (Map<String, String> none : Arrays.asList(new HashMap<String, String>(), null)) {
                events.clear();
                listen(make(kind)).loadCustomAd(activity, new HashMap<>(), none);
                idle();
                assertEquals(kind, Arrays.asList("failed Native Network or Custom Event adapter was configured incorrectly.//"), events);
            }

            events.clear();
            Map<String, String> noAppKey = server(kind, "1001");
            noAppKey.remove("AppKey");
            listen(make(kind)).loadCustomAd(activity, new HashMap<>(), noAppKey);
            // The missing-AppKey failure is reported synchronously, so no idle is needed before
            // the assertion.
            assertEquals(kind, Arrays.asList("failed Third-party network SDK failed to init//available Params is null"), events);

            events.clear();
            GlobalTradPlus.getInstance().setActivity(null);
            listen(make(kind)).loadCustomAd(activity, new HashMap<>(), server(kind, "1001"));
            GlobalTradPlus.getInstance().setActivity(activity);
            // The native kinds leave the last part of the message empty, while the others repeat
            // the context error there.
            assertEquals(kind, Arrays.asList("failed Context is not Acvitiy context//"
                    + (nativeKind ? "" : "Context is not Acvitiy context")), events);
        }
    }

    @Test
    public void lossIsReportedToTheNetworkWithTheWinningPrice() {
        for (String kind : KINDS) {
            TPBaseAdapter adapter = bid(kind, "1002");
            // The arguments are the winner's network name, its price as a string and a loss
            // reason. The notice keeps the price as that same string but carries the reason and
            // the placement as integers.
            adapter.setLossNotifications("Pangle", "3.5", "1");
            Map<String, Object> loss = lastNotice();
            assertEquals(kind, "loss", loss.get("notice"));
            assertEquals(kind, "3.5", loss.get("win_price"));
            assertEquals(kind, 1, loss.get("lose_reason"));
            assertEquals(kind, 2, loss.get("adn_id"));
            assertEquals(kind, 1002, loss.get("space_id"));
            adapter.clean();
        }
    }
}

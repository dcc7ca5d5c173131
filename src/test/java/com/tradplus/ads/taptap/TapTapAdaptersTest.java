/*
 * Drives each ad-format adapter through load, show and clean as the mediation layer does, and
 * asserts the exact order of callback events in events. Each test builds a server map for a
 * placement id, then advances the main looper so asynchronous load and show callbacks are
 * delivered. Placement "1001" loads normally, "1002" yields video native content, and "1004"
 * closes without a valid reward. Views are attached to the activity's content frame so that show
 * reports driven by visibility can fire.
 */
package com.tradplus.ads.taptap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.TapRewardVideoAd;
import com.tradplus.ads.base.GlobalTradPlus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Each TapTap adapter loads, shows and cleans up as TradPlus drives it, through the TapTap stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TapTapAdaptersTest extends TapTapTestBase {

    private ViewGroup content() {
        // android.R.id.content is the frame that holds the activity's content, so views added here
        // lie inside the window.
        return activity.findViewById(android.R.id.content);
    }

    @Test
    public void rewardVideoPlaysThroughAndRewardsOnClose() {
        TapTapRewardVideo adapter = listen(new TapTapRewardVideo());
        Map<String, Object> local = new HashMap<>();
        local.put("user_id", "u1");
        adapter.loadCustomAd(activity, local, server("1001"));
        idle();
        assertEquals(Arrays.asList("loaded"), events);
        assertTrue(adapter.getNetworkObjectAd() instanceof TapRewardVideoAd);
        adapter.showAd();
        idle();
        // The whole playback sequence arrives in one idle, with the reward reported before closed.
        assertEquals(Arrays.asList("loaded", "start", "shown", "end", "reward", "closed"), events);
        // After clean the adapter holds no ad, so a second show fails with the no-ad message
        // instead of playing again.
        adapter.clean();
        events.clear();
        adapter.showAd();
        assertEquals(Arrays.asList("error Didn't find valid adv.Show Failed"), events);
    }

    @Test
    public void rewardVideoClosedWithoutAValidRewardGrantsNoneUnlessAlwaysRewarded() {
        // always_reward "1" sends a reward even though the network reports none valid; "0" sends
        // none. In both cases closed is the last event.
        for (String always : Arrays.asList("0", "1")) {
            events.clear();
            TapTapRewardVideo adapter = listen(new TapTapRewardVideo());
            Map<String, String> server = server("1004");
            server.put("always_reward", always);
            adapter.loadCustomAd(activity, new HashMap<>(), server);
            idle();
            adapter.showAd();
            idle();
            assertEquals(always.equals("1"), events.contains("reward"));
            assertEquals("closed", events.get(events.size() - 1));
        }
    }

    @Test
    public void interstitialShowsAndClosesAndNeedsAnActivityToShow() {
        TapTapInterstitial adapter = listen(new TapTapInterstitial());
        // Showing before any load fails with the same message as showing after clean.
        adapter.showAd();
        assertEquals(Arrays.asList("error Didn't find valid adv.Show Failed"), events);
        events.clear();
        adapter.loadCustomAd(activity, new HashMap<>(), server("1001"));
        idle();
        // With no current activity, show fails with the context error and shows nothing. Restoring
        // the activity lets the next show succeed. The message is asserted with its spelling as it
        // stands.
        GlobalTradPlus.getInstance().setActivity(null);
        adapter.showAd();
        GlobalTradPlus.getInstance().setActivity(activity);
        adapter.showAd();
        idle();
        assertEquals(Arrays.asList("loaded", "error Context is not Acvitiy context", "shown", "closed"), events);
        adapter.clean();
    }

    @Test
    public void bannerViewReportsShowAndClickUntilCleaned() {
        TapTapBanner adapter = listen(new TapTapBanner());
        adapter.loadCustomAd(activity, new HashMap<>(), server("1001"));
        idle();
        View banner = loadedAd.getRenderView();
        // Attaching the banner to the window is what makes "shown" arrive after idle.
        content().addView(banner);
        idle();
        banner.performClick();
        assertEquals(Arrays.asList("loaded", "shown", "clicked"), events);
        // clean detaches the banner, and later clicks add no event, so the count stays at 3.
        adapter.clean();
        assertNull(banner.getParent());
        banner.performClick();
        idle();
        assertEquals(3, events.size());
    }

    @Test
    public void splashShowsOverTheActivityAndClosesOnceWhenItsTimeIsOver() {
        TapTapSplash adapter = listen(new TapTapSplash());
        adapter.loadCustomAd(activity, new HashMap<>(), server("1001"));
        idle();
        // The child count before show is the index at which the splash view gets inserted.
        int before = content().getChildCount();
        adapter.showAd();
        idle();
        View splash = content().getChildAt(before);
        splash.performClick();
        assertEquals(Arrays.asList("loaded", "shown", "clicked"), events);
        // Three seconds of looper time runs out the splash timer, which closes it exactly once and
        // removes its view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Arrays.asList("loaded", "shown", "clicked", "closed"), events);
        assertNull(splash.getParent());
        adapter.clean();
    }

    @Test
    public void selfRenderedNativeAdFillsItsViewAndReportsShowClicksAndDownload() {
        TapTapNative adapter = listen(new TapTapNative());
        adapter.setDownloadListener(this);
        adapter.loadCustomAd(activity, new HashMap<>(), server("1001"));
        idle();
        TapTapNativeAd ad = (TapTapNativeAd) loadedAd;
        // Type 0 is the self-rendered form; the template test expects 1.
        assertEquals(0, ad.getNativeAdType());
        assertEquals(Arrays.asList("https://127.0.0.1/tapad/1001/icon.png", "https://127.0.0.1/tapad/1001/main.png"),
                ad.getDownloadImgUrls());

        FrameLayout container = new FrameLayout(activity);
        TextView title = new TextView(activity);
        TextView action = new TextView(activity);
        // The "tp_action" tag marks the call-to-action view. Clicking it reports a click and
        // starts the download, whose progress goes to the download listener set above.
        action.setTag("tp_action");
        container.addView(title);
        container.addView(action);
        // Only title is in the click list, yet action still responds to clicks through its tag.
        ad.registerClickView(container, new ArrayList<>(Arrays.asList(title)));
        content().addView(container);
        idle();
        title.performClick();
        action.performClick();
        idle();
        assertEquals(Arrays.asList("loaded", "shown", "clicked", "clicked",
                "download start", "download 100", "download finish"), events);
        ad.clean();
        adapter.clean();
    }

    @Test
    public void videoNativeAdPutsTheNetworkViewInPlaceOfTheImage() {
        TapTapNative adapter = listen(new TapTapNative());
        adapter.loadCustomAd(activity, new HashMap<>(), server("1002"));
        idle();
        FrameLayout container = new FrameLayout(activity);
        View image = new View(activity);
        // The "tp_image" tag marks where media goes. For video content, the image view is removed
        // and the network's own view takes its place with the same layout width.
        image.setTag("tp_image");
        container.addView(image, new FrameLayout.LayoutParams(100, 50));
        loadedAd.registerClickView(container, new ArrayList<>());
        assertNull(image.getParent());
        View video = ((TapFeedAd) loadedAd.getNetworkObj()).getAdView();
        assertSame(container, video.getParent());
        assertEquals(100, video.getLayoutParams().width);
        loadedAd.clean();
    }

    @Test
    public void templateNativeAdRendersAViewThatReportsShowAndClick() {
        TapTapNative adapter = listen(new TapTapNative());
        Map<String, String> server = server("1001");
        server.put("is_template_rendering", "1");
        Map<String, Object> local = new HashMap<>();
        // com_tp_ad_width gives the rendered view a width of 300 with a wrap_content (-2) height,
        // and native_color becomes its background color.
        local.put("com_tp_ad_width", 300);
        local.put("native_color", 0xFF112233);
        adapter.loadCustomAd(activity, local, server);
        idle();
        View view = loadedAd.getRenderView();
        assertEquals(1, loadedAd.getNativeAdType());
        assertEquals(300, view.getLayoutParams().width);
        assertEquals(-2, view.getLayoutParams().height);
        assertEquals(0xFF112233, ((ColorDrawable) view.getBackground()).getColor());
        content().addView(view);
        idle();
        view.performClick();
        assertEquals(Arrays.asList("loaded", "shown", "clicked"), events);
        adapter.clean();
    }
}

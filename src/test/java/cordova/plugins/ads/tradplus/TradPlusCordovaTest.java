package cordova.plugins.ads.tradplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tradplus.ads.sigmob.SigmobInitManager;

import cordova.plugins.ads.AdApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TradPlusCordovaTest {
    private AdApp app;

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void startInitsTradPlusShowsTheStoredSplashThenAnswersEarlierCalls() {
        app = new AdApp("tp-splash");
        String preload = app.exec("preloadVideo", "[\"tp-video\"]");
        AdApp.idle();
        assertTrue(ReflectionHelpers.getField(SigmobInitManager.getInstance(), "mWindCustomController") instanceof SigmobUserDataCustomController);
        assertEquals(List.of("impression TAPTAP 1001 TRADPLUS tp-splash Splash 20.0"), app.reports);
        assertNull(app.answer(preload));

        AdApp.idleFor(3000);
        AdApp.idle();
        assertEquals("ok", app.answer(preload));
    }
}

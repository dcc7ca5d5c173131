/*
 * Drives the singleton init manager for one ad network the way the mediation layer does, and
 * checks how the local extras map becomes the SDK's privacy controller and personalised switch.
 * newProcess clears the static instance before every test, so each test starts as a fresh process
 * would. It also turns on the shared privacy-device-info flag, which tearDown turns off again.
 * Callback outcomes are appended to results as "success", or as "failed " followed by the message.
 */
package com.tradplus.ads.beizi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.beizi.fusion.BeiZiCustomController;
import com.beizi.fusion.BeiZis;
import com.tradplus.ads.base.adapter.TPInitMediation;
import com.tradplus.ads.base.util.PrivacyDataInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** BeiziInitManager as a BeiZi adapter calls it, with the BeiZi stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BeiziInitManagerTest {
    private final List<String> results = new ArrayList<>();
    private final TPInitMediation.InitCallback callback = new TPInitMediation.InitCallback() {
        @Override
        public void onSuccess() {
            results.add("success");
        }

        @Override
        public void onFailed(String code, String msg) {
            results.add("failed " + msg);
        }
    };

    @Before
    public void newProcess() {
        // Without this reset, the instance from an earlier test would carry its initialised state
        // into the next one.
        ReflectionHelpers.setStaticField(BeiziInitManager.class, "sInstance", null);
        // The flag lives in a process-wide singleton, so tearDown has to undo it or it would leak
        // into other test classes.
        PrivacyDataInfo.getInstance().setPrivacyDeviceInfo(true);
    }

    @After
    public void tearDown() {
        PrivacyDataInfo.getInstance().setPrivacyDeviceInfo(false);
    }

    private void init(Map<String, Object> local, Map<String, String> server) {
        BeiziInitManager.getInstance().initSDK(RuntimeEnvironment.getApplication(), local, server, callback);
    }

    @Test
    public void missingAppIdFails() {
        init(Map.of(), Map.of("name", "Beizi"));
        // An empty local map plus a server map without appId fails at once, and the whole message
        // is matched.
        assertEquals(List.of("failed Empty AppId @初始化sdk所需参数为null"), results);
    }

    @Test
    public void privacyKeysForbidWhatTheyNameAndThePersonalisedSwitchReachesTheSdk() {
        // Each key set to 1 forbids the capability it names: device_oaid forbids OAID and imei
        // forbids phone state. Capabilities with no key stay allowed, as the last assertion shows.
        Map<String, Object> local = Map.of("device_oaid", 1, "imei", 1, "beizi_oaid_version", "2.1", "open_personalized", false);
        init(local, Map.of("appId", "bz-keys"));
        // Calling init a second time with the same maps still reports success, so a repeat call on
        // an initialised manager reaches the callback too.
        init(local, Map.of("appId", "bz-keys"));
        assertEquals(List.of("success", "success"), results);
        assertEquals("bz-keys", BeiZis.getAppId());
        assertEquals("2.1", BeiZis.getOaidVersion());
        assertFalse(BeiZis.isSupportPersonalized());
        BeiZiCustomController controller = BeiZis.getCustomController();
        assertFalse(controller.isCanUseOaid());
        assertFalse(controller.isCanUsePhoneState());
        assertTrue(controller.isCanUseLocation() && controller.isCanUseWifiState() && controller.isCanUseGaid() && controller.isCanUseAppList());
    }

    @Test
    public void withoutConsentNothingIsAllowed() {
        // With privacy_useragree false every capability is refused. The personalised switch, which
        // is not set here, stays on, so consent and personalisation are controlled separately.
        init(Map.of("privacy_useragree", false), Map.of("appId", "bz-refused"));
        BeiZiCustomController controller = BeiZis.getCustomController();
        assertFalse(controller.isCanUseLocation() || controller.isCanUseWifiState() || controller.isCanUsePhoneState()
                || controller.isCanUseOaid() || controller.isCanUseGaid() || controller.isCanUseAppList());
        assertTrue(BeiZis.isSupportPersonalized());
    }
}

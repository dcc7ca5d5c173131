/*
 * Tests TapTapInitManager's initSDK and UserDataCustomController. Each init passes app settings in
 * serverExtras and privacy settings in localExtras, then reads back the TapAdConfig that TapAdSdk
 * was given. The tests check how fields are mapped, that a repeated init keeps the first config,
 * and how the personalisation switch shapes config.data. The controller test toggles the
 * PrivacyDataInfo singleton and restores it in a finally block, so later tests start with the
 * device-info switch off.
 */
package com.tradplus.ads.taptap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdSdk;
import com.tradplus.ads.base.adapter.TPInitMediation;
import com.tradplus.ads.base.util.PrivacyDataInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TapTapInitManagerTest extends TapTapTestBase {

    /**
     * Returns the callbacks received by the time initSDK returns. A callback that arrives later is
     * missing from the list, so asserting on it right away also checks that init answered
     * synchronously.
     */
    private List<String> init(String appId, Map<String, Object> local, Map<String, String> server) {
        List<String> result = new ArrayList<>();
        // Overwrites the "7001" that server() stores. Each test picks its own app id this way, and
        // a new id forces a real init instead of a reuse.
        server.put("appId", appId);
        TapTapInitManager.getInstance().initSDK(activity, local, server, new TPInitMediation.InitCallback() {
            @Override
            public void onSuccess() {
                result.add("success");
            }

            @Override
            public void onFailed(String code, String msg) {
                result.add("failed " + msg);
            }
        });
        return result;
    }

    @Test
    public void initHandsTheSdkTheAppsConfigAndAPrivacyController() {
        // The manager is a singleton that outlives tests. Clearing any controller set earlier lets
        // it build its own UserDataCustomController from localExtras.
        TapTapInitManager.getInstance().setTTCustomController(null);
        Map<String, Object> local = new HashMap<>();
        local.put("tap_clientId", "local-client");
        local.put("tap_oaid", "oaid-tap");
        local.put("oaid", "oaid-plain");
        local.put("open_personalized", false);
        local.put("shakable", false);
        Map<String, String> server = server("1001");
        server.put("tapClientId", "server-client");
        assertEquals(Arrays.asList("success"), init("7101", local, server));

        TapAdConfig config = TapAdSdk.getConfig();
        // The app id string 7101 is parsed into the long mediaId. appName, AppKey and channelName
        // fill mediaName, mediaKey and gameChannel.
        assertEquals(7101L, config.mediaId);
        assertEquals("Lobby", config.mediaName);
        assertEquals("lobbykey", config.mediaKey);
        assertEquals("lobby", config.gameChannel);
        assertEquals("tradplus", config.aggregationChannel);
        // The server's tapClientId wins over the local tap_clientId.
        assertEquals("server-client", config.tapClientId);
        assertFalse(config.shakeEnabled);
        // open_personalized false gives personal_ads_type "0". With no enable_oaid_mode key, the
        // strict-mode entry is added as 1.
        assertEquals("[{\"name\":\"personal_ads_type\",\"value\":\"0\"},{\"name\":\"enable_oaid_strict_mode\",\"value\":1}]",
                config.data);
        assertTrue(config.customController instanceof UserDataCustomController);
        // tap_oaid is preferred over the plain oaid key.
        assertEquals("oaid-tap", config.customController.getDevOaid());
        assertTrue(config.customController.isCanUseLocation());

        // The same app id and key are initialised once.
        assertEquals(Arrays.asList("success"), init("7101", new HashMap<>(), server("1001")));
        // A second init with the same app id 7101 and key "lobbykey" succeeds without building a
        // new config, even with empty localExtras.
        assertSame(config, TapAdSdk.getConfig());
    }

    @Test
    public void personalisationDataIsSentOnlyWithItsSwitch() {
        assertEquals(Arrays.asList("success"), init("7102", new HashMap<>(), server("1001")));
        // With no open_personalized key, no data is sent at all.
        assertNull(TapAdSdk.getConfig().data);
        Map<String, Object> local = new HashMap<>();
        local.put("open_personalized", true);
        local.put("enable_oaid_mode", false);
        assertEquals(Arrays.asList("success"), init("7103", local, server("1001")));
        // Switching personalisation on gives "1", and enable_oaid_mode false drops the strict-mode
        // entry.
        assertEquals("[{\"name\":\"personal_ads_type\",\"value\":\"1\"}]", TapAdSdk.getConfig().data);
    }

    @Test
    public void controllerAllowsNothingWithoutConsentAndHonoursThePrivacyKeysWhenAsked() {
        // Without consent (first argument false), every permission is refused and no OAID is
        // given, whatever the other arguments are.
        UserDataCustomController refused = new UserDataCustomController(false, "oaid", null);
        assertFalse(refused.isCanUseLocation() || refused.isCanUsePhoneState() || refused.isCanUseWifiState()
                || refused.isCanUseWriteExternal() || refused.alist() || refused.isCanUseAndroidId());
        assertNull(refused.getDevOaid());

        Map<String, Object> keys = new HashMap<>();
        keys.put("location", true);
        keys.put("device_oaid", true);
        // While the PrivacyDataInfo device switch is off, the keys map is ignored.
        UserDataCustomController ignoringKeys = new UserDataCustomController(true, "oaid", keys);
        assertTrue(ignoringKeys.isCanUseLocation());
        assertEquals("oaid", ignoringKeys.getDevOaid());

        // With the switch on, a key set to true withholds that item. Items with no key, such as
        // wifi, Android id and app list, stay allowed.
        PrivacyDataInfo.getInstance().setPrivacyDeviceInfo(true);
        try {
            UserDataCustomController controlled = new UserDataCustomController(true, "oaid", keys);
            assertFalse(controlled.isCanUseLocation());
            assertNull(controlled.getDevOaid());
            assertTrue(controlled.isCanUseWifiState() && controlled.isCanUseAndroidId() && controlled.alist());
        } finally {
            PrivacyDataInfo.getInstance().setPrivacyDeviceInfo(false);
        }
    }
}

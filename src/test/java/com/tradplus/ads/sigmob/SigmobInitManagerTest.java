/*
 * Drives the singleton init manager for another ad network and checks which custom controller the
 * SDK ends up holding. While a plugin app object is running, the SDK uses the controller that
 * object registered, and device data comes from the platform. Otherwise a controller is built from
 * the local privacy extras. newProcess clears the static instance before each test, and results
 * records the callback outcomes in order.
 */
package com.tradplus.ads.sigmob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.sigmob.windad.WindAds;
import com.sigmob.windad.WindCustomController;
import com.tradplus.ads.base.adapter.TPInitMediation;
import com.tradplus.ads.base.util.PrivacyDataInfo;

import cordova.plugins.ads.AdApp;
import cordova.plugins.ads.tradplus.SigmobUserDataCustomController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** SigmobInitManager as a Sigmob adapter calls it, with the Sigmob stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SigmobInitManagerTest {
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
        ReflectionHelpers.setStaticField(SigmobInitManager.class, "sInstance", null);
    }

    private void init(Map<String, Object> local, Map<String, String> server) {
        SigmobInitManager.getInstance().initSDK(RuntimeEnvironment.getApplication(), local, server, callback);
    }

    @Test
    public void theSdkAsksTheControllerThePluginRegisteredAtStart() {
        Context context = RuntimeEnvironment.getApplication();
        // Records the agreement in the default preferences. commit() writes at once, so the value
        // is in place before AdApp.launch runs.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("SIMDOLL_PRIVACY_AGREEMENT_AGREED", true).commit();
        // Granting the privileged phone-state permission and setting an IMEI on the shadow
        // telephony manager lets the SDK receive that IMEI from the platform, as asserted below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PRIVILEGED_PHONE_STATE);
        shadowOf(context.getSystemService(TelephonyManager.class)).setImei("861234567890123");
        AdApp app = AdApp.launch(null);
        // close() sits in finally so the app object is shut down even if init throws. The
        // controller registered while it ran is still the one the SDK holds afterwards.
        try {
            init(Map.of(), Map.of("appId", "sg-start", "AppKey", "sg-key"));
        } finally {
            app.close();
        }
        assertEquals(List.of("success"), results);
        WindCustomController controller = WindAds.sharedAds().getOptions().getCustomController();
        assertTrue(controller instanceof SigmobUserDataCustomController);
        assertEquals("861234567890123", WindAds.sharedAds().getImei());
        // No OAID source is set up here, so none reaches the SDK.
        assertNull(WindAds.sharedAds().getOaid());
    }

    @Test
    public void withoutARegisteredControllerOneIsBuiltFromThePrivacyExtras() {
        // A server map without AppKey produces the first failure; appId alone is not enough.
        init(Map.of(), Map.of("appId", "sg-nokey"));
        // The flag is on only around the second init. There, location set to 1 forbids location
        // while phone state stays allowed.
        PrivacyDataInfo.getInstance().setPrivacyDeviceInfo(true);
        init(Map.of("location", 1), Map.of("appId", "sg-extras", "AppKey", "sg-key"));
        PrivacyDataInfo.getInstance().setPrivacyDeviceInfo(false);
        assertEquals(List.of("failed Empty AppId or AppKey", "success"), results);
        WindCustomController controller = WindAds.sharedAds().getOptions().getCustomController();
        // assertSame on the class, rather than instanceof, rules out a subclass such as the
        // plugin's controller.
        assertSame(SigmobCustomController.class, controller.getClass());
        assertFalse(controller.isCanUseLocation());
        assertTrue(controller.isCanUsePhoneState());
    }
}

/*
 * Decides which device data the TapTap SDK may read by combining the user's consent, a per-item
 * privacy map and the SDK's own defaults. The constructor starts every forbid flag as true and
 * clears a flag when its key appears in pdMap, but only while PrivacyDataInfo reports device-info
 * privacy as on. Each permission method returns true only when userAgree is true, the matching
 * flag is still true and the base class also allows it.
 */
package com.tradplus.ads.taptap;

import android.util.Log;

import com.tapsdk.tapad.CustomUser;
import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.TapAdLocation;
import com.tradplus.ads.base.util.PrivacyDataInfo;

import java.util.Map;

public class UserDataCustomController extends TapAdCustomController {

    private static final String TAG = "PrivacyDataInfo";
    private boolean userAgree;
    private String oaid;
    private boolean forbidReadAppInstallList = true;
    private boolean forbidReadOaid = true;
    private boolean forbidUselocation = true;
    private boolean forbidDeviceId = true;
    private boolean forbidStorage = true;
    private boolean forbidWifiState = true;
    private boolean forbidAndroidId = true;


    /**
     * A null pdMap, or device-info privacy being off, leaves every flag true, so only userAgree
     * and the base class decide.
     */
    public UserDataCustomController(boolean userAgree, String oaid, Map<String, Object> pdMap) {
        this.userAgree = userAgree;
        this.oaid = oaid;

        // Each key's presence alone clears its flag; the mapped values are never read. For
        // example, a map containing "location" makes isCanUseLocation return false.
        if (pdMap != null && PrivacyDataInfo.getInstance().isPrivacyDeviceInfo()) {

            if (pdMap.containsKey("location")) {
                forbidUselocation = false;
            }
            if (pdMap.containsKey("imei")) {
                forbidDeviceId = false;
            }
            if (pdMap.containsKey("wifi_state")) {
                forbidWifiState = false;
            }
            if (pdMap.containsKey("storage")) {
                forbidStorage = false;
            }
            if (pdMap.containsKey("device_oaid")) {
                forbidReadOaid = false;
            }
            if (pdMap.containsKey("android_id")) {
                forbidAndroidId = false;
            }
            if (pdMap.containsKey("app_install_list")) {
                forbidReadAppInstallList = false;
            }

            Log.i(TAG, "TapTap UserDataCustomController APP_INSTALL_LIST: " + forbidReadAppInstallList +
                    ",ANDROID_ID:" + forbidAndroidId + ",,OAID:" + forbidReadOaid + ",STORAGE:" + forbidStorage +
                    ",WIFI_STATE:" + forbidWifiState + ",IMEI:" + forbidDeviceId + ",LOCATION:" + forbidUselocation);
        }
    }

    @Override
    public boolean isCanUseLocation() {
        // All three conditions must hold, so a false userAgree denies location whatever the map
        // holds.
        return userAgree && forbidUselocation && super.isCanUseLocation();
    }

    @Override
    public TapAdLocation getTapAdLocation() {
        return super.getTapAdLocation();
    }

    @Override
    public boolean isCanUsePhoneState() {
        return userAgree && forbidDeviceId && super.isCanUsePhoneState();
    }

    @Override
    public String getDevImei() {
        return super.getDevImei();
    }

    @Override
    public boolean isCanUseWifiState() {
        return userAgree && forbidWifiState && super.isCanUseWifiState();
    }

    @Override
    public boolean isCanUseWriteExternal() {
        return userAgree && forbidStorage && super.isCanUseWriteExternal();
    }

    @Override
    public String getDevOaid() {
        // Returns the oaid passed to the constructor when userAgree and forbidReadOaid are both
        // true. Otherwise it falls back to the base class value, e.g. once "device_oaid" has
        // cleared the flag.
        return userAgree && forbidReadOaid ? oaid : super.getDevOaid();
    }

    @Override
    public boolean alist() {
        // Governs the app install list. The "app_install_list" key clears forbidReadAppInstallList
        // and so denies it.
        return userAgree && forbidReadAppInstallList && super.alist();
    }

    @Override
    public boolean isCanUseAndroidId() {
        return userAgree && forbidAndroidId && super.isCanUseAndroidId();
    }

    @Override
    public CustomUser provideCustomUser() {
        return super.provideCustomUser();
    }
}

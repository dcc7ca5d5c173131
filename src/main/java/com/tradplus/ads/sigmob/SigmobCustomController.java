/*
 * Decides which device data the Sigmob SDK may read by overriding WindCustomController hooks. The
 * constructor fixes user consent, a caller-supplied OAID and five flags taken from a privacy map.
 * Each isCanUse check then needs consent, its flag still true and the parent's own answer.
 */
package com.tradplus.ads.sigmob;

import android.content.pm.PackageInfo;
import android.location.Location;
import android.util.Log;

import com.sigmob.windad.WindCustomController;
import com.tradplus.ads.base.util.PrivacyDataInfo;

import java.util.List;
import java.util.Map;

public class SigmobCustomController extends WindCustomController {

    private static final String TAG = "PrivacyDataInfo";
    private boolean userAgree;
    private String oaid;
    /**
     * Each flag starts true and is only ever cleared in the constructor; while true, it lets the
     * matching check go on to the parent.
     */
    private boolean forbidReadAppInstallList = true;
    private boolean forbidUselocation = true;
    private boolean forbidIMEI = true;
    private boolean forbidOAID = true;
    private boolean forbidDeviceId = true;

    public SigmobCustomController(boolean userAgree, String oaid, Map<String, Object> privacyMap) {
        this.userAgree = userAgree;
        this.oaid = oaid;
        // Flags change only when the map is non-null and PrivacyDataInfo reports device-info
        // privacy on. Only key presence counts, so a map {"imei": false} still clears forbidIMEI,
        // and isCanUsePhoneState then returns false.
        if (privacyMap != null && PrivacyDataInfo.getInstance().isPrivacyDeviceInfo()) {
            if (privacyMap.containsKey("location")) {
                forbidUselocation = false;
            }
            if (privacyMap.containsKey("imei")) {
                forbidIMEI = false;
            }
            if (privacyMap.containsKey("device_oaid")) {
                forbidOAID = false;
            }
            if (privacyMap.containsKey("android_id")) {
                forbidDeviceId = false;
            }
            if (privacyMap.containsKey("app_install_list")) {
                forbidReadAppInstallList = false;
            }
            Log.i(TAG, "SigmobCustomController LOCATION : " + forbidUselocation + ", IMEI :" + forbidIMEI + ", ANDROID_ID :" + forbidDeviceId +",APP_INSTALL_LIST :" + forbidReadAppInstallList);
        }
    }

    @Override
    public boolean isCanUseLocation() {
        return userAgree && forbidUselocation && super.isCanUseLocation();
    }

    @Override
    public Location getLocation() {
        return null;
    }

    @Override
    public boolean isCanUsePhoneState() {
        return userAgree && forbidIMEI && super.isCanUsePhoneState();
    }

    @Override
    public String getDevImei() {
        return null;
    }

    @Override
    public String getDevOaid() {
        // Gives back the constructor's OAID only with consent and no "device_oaid" key; otherwise
        // the parent supplies the value.
        if (userAgree && forbidOAID) {
            return oaid;
        } else {
            return super.getDevOaid();
        }
    }

    @Override
    public boolean isCanUseAndroidId() {
        return userAgree && forbidDeviceId && super.isCanUseAndroidId();
    }

    @Override
    public List<PackageInfo> getInstallPackageInfoList() {
        return null;
    }

    /**
     * As in the other checks, a false userAgree short-circuits to false without consulting the
     * parent.
     */
    @Override
    public boolean isCanUseAppList() {
        return userAgree && forbidReadAppInstallList && super.isCanUseAppList();
    }
}

/*
 * Decides which device data the BeiZi SDK may read by combining a user consent flag with six
 * per-item flags taken from local parameters. The constructor sets every flag once. Each isCanUse*
 * override then returns the SDK's default answer only when consent is given and the matching flag
 * is still true, and false otherwise. BeiziInitManager builds one with a null oaid when no
 * controller was supplied.
 */
package com.tradplus.ads.beizi;

import android.util.Log;

import com.beizi.fusion.BeiZiCustomController;
import com.tradplus.ads.base.util.PrivacyDataInfo;

import java.util.Map;

public class BeiZiTPCustomController extends BeiZiCustomController {

    private boolean userAgree;
    private String oaid;
    private String oaidVersion;
    private boolean forbidReadAppInstallList = true;
    private boolean forbidReadOaid = true;
    private boolean forbidDeviceId = true;
    private boolean forbidReadGaid = true;
    private boolean forbidUselocation = true;
    private boolean forbidWifiState = true;

    private static final String TAG = "PrivacyDataInfo";

    /**
     * Each flag starts true and is cleared only when parameters is non-null, PrivacyDataInfo
     * reports device-info privacy as on, and the matching key is present; the values under those
     * keys are never read. Example: a map holding only "location" leaves forbidUselocation false
     * and the other five flags true.
     */
    public BeiZiTPCustomController(boolean userAgree, String oaid, String oaidVersion, Map<String, Object> parameters) {
        this.userAgree = userAgree;
        this.oaid = oaid;
        this.oaidVersion = oaidVersion;
        if (parameters != null) {
            if (PrivacyDataInfo.getInstance().isPrivacyDeviceInfo()) {
                if (parameters.containsKey(BeiziConstant.LOCATION)) {
                    forbidUselocation = false;
                }
                if (parameters.containsKey(BeiziConstant.IMEI)) {
                    forbidDeviceId = false;
                }
                if (parameters.containsKey(BeiziConstant.WIFI_STATE)) {
                    forbidWifiState = false;
                }
                if (parameters.containsKey(BeiziConstant.DEVICE_OAID)) {
                    forbidReadOaid = false;
                }
                if (parameters.containsKey(BeiziConstant.APP_INSTALL_LIST)) {
                    forbidReadAppInstallList = false;
                }
                if (parameters.containsKey(BeiziConstant.GAID)) {
                    forbidReadGaid = false;
                }

                Log.i(TAG, "BeiZiTPCustomController: LOCATION :" + forbidUselocation + ", IMEI :" + forbidDeviceId
                        + ", WIFI_STATE :" + forbidWifiState + ",DEVICE_OAID : " + forbidReadOaid
                        + ", APP_INSTALL_LIST :" + forbidReadAppInstallList + ", GAID :" + forbidReadGaid);
            }


        }

    }

    @Override
    public String getOaidVersion() {
        return null;
    }

    @Override
    public boolean isCanUseLocation() {
        // With userAgree true and no "location" key cleared, this defers to the base class; a
        // cleared flag or no consent yields false.
        return userAgree && forbidUselocation ? super.isCanUseLocation() : false;
    }

    @Override
    public boolean isCanUseWifiState() {
        return userAgree && forbidWifiState ? super.isCanUseWifiState() : false;
    }

    @Override
    public boolean isCanUsePhoneState() {
        return userAgree && forbidDeviceId ? super.isCanUsePhoneState() : false;
    }

    @Override
    public boolean isCanUseOaid() {
        return userAgree && forbidReadOaid ? super.isCanUseOaid() : false;
    }

    @Override
    public boolean isCanUseGaid() {
        return userAgree && forbidReadGaid ? super.isCanUseGaid() : false;
    }

    @Override
    public String getDevOaid() {
        // Unlike the methods above, the fallback here is the base value rather than false: the
        // stored oaid, which may be null, is returned only with consent and an uncleared oaid
        // flag.
        return userAgree && forbidReadOaid ? oaid : super.getDevOaid();
    }

    @Override
    public boolean isCanUseAppList() {
        return userAgree && forbidReadAppInstallList ? super.isCanUseAppList() : false;
    }
}

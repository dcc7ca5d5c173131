// Stand-in for the TapTap ad SDK's compliance info of an app-download ad, read from the space's data entry.
package com.tapsdk.tapad;

import org.json.JSONObject;

public class ComplianceInfo {
    private final JSONObject info;

    ComplianceInfo(JSONObject info) {
        this.info = info;
    }

    public String getAppName() {
        return info.optString("app_name", null);
    }

    public String getAppVersion() {
        return info.optString("app_version", null);
    }

    public String getDeveloperName() {
        return info.optString("developer_name", null);
    }

    public String getPrivacyUrl() {
        return info.optString("privacy_url", null);
    }

    public String getFunctionDescUrl() {
        return info.optString("function_desc_url", null);
    }

    public String getPermissionUrl() {
        return info.optString("permission_url", null);
    }
}

// Stand-in for the TradPlus SDK: the ad unit configuration TradPlus's server would send, read from
// the data file units.json beside this class (app id -> ad unit id -> adapter, networkId, bidding, ecpm, serverExtras).
package com.tradplus.ads.open;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class AdUnitConfig {
    private static JSONObject sApps;

    final String adapterClass;
    final String networkId;
    final boolean bidding;
    final String ecpm;
    final Map<String, String> serverExtras = new HashMap<>();

    private AdUnitConfig(JSONObject unit) {
        adapterClass = unit.optString("adapter");
        networkId = unit.optString("networkId");
        bidding = unit.optBoolean("bidding");
        ecpm = unit.optString("ecpm", "0");
        JSONObject extras = unit.optJSONObject("serverExtras");
        if (extras != null) {
            for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                serverExtras.put(key, extras.optString(key));
            }
        }
    }

    /** The unit's configuration for the app, or null when the app has no such unit. */
    static synchronized AdUnitConfig get(String appId, String unitId) {
        if (sApps == null) {
            try (InputStream in = AdUnitConfig.class.getResourceAsStream("units.json")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                sApps = new JSONObject(out.toString("UTF-8"));
            } catch (Exception e) {
                throw new IllegalStateException("units.json unreadable", e);
            }
        }
        JSONObject units = appId == null ? null : sApps.optJSONObject(appId);
        JSONObject unit = units == null || unitId == null ? null : units.optJSONObject(unitId);
        return unit == null ? null : new AdUnitConfig(unit);
    }
}

// Stand-in for the TapTap ad SDK's entry point: init keeps the config (with its custom controller);
// the ad spaces it serves, with their bid prices, come from the data file com/tapsdk/tapad/spaces.json.
package com.tapsdk.tapad;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TapAdSdk {
    static final int ERROR_NOT_INITIALIZED = 1001;
    static final int ERROR_UNKNOWN_SPACE = 1002;

    private static TapAdConfig config;
    private static JSONObject spaces;
    private static final List<Map<String, Object>> bidNotices = new ArrayList<>();

    private TapAdSdk() {
    }

    public static synchronized void init(Context context, TapAdConfig tapAdConfig) {
        // This stub ignores the context and only keeps the config; the SDK's own init sets itself
        // up with the context.
        config = tapAdConfig;
    }

    /** The config of the last init, or null before init. */
    public static synchronized TapAdConfig getConfig() {
        return config;
    }

    /** Win and loss notices the ads sent, oldest first: the sent values plus "notice" and "space_id". */
    public static synchronized List<Map<String, Object>> getBidNotices() {
        return new ArrayList<>(bidNotices);
    }

    static synchronized boolean isInitialized() {
        return config != null;
    }

    /** The data entry of a space, or null for a space the data doesn't know. */
    static synchronized JSONObject space(int spaceId) {
        if (spaces == null) {
            try (InputStream in = TapAdSdk.class.getResourceAsStream("spaces.json")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                spaces = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException("TapAdSdk: cannot read spaces.json", e);
            }
        }
        return spaces.optJSONObject(String.valueOf(spaceId));
    }

    static synchronized void notice(String kind, int spaceId, Map<String, Object> values) {
        Map<String, Object> notice = new HashMap<>(values);
        notice.put("notice", kind);
        notice.put("space_id", spaceId);
        bidNotices.add(notice);
    }
}

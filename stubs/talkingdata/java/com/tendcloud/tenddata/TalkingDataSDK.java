// Stand-in for the TalkingData analytics SDK: a device id made once and kept across launches,
// and no OAID (this host has no OAID provider).
package com.tendcloud.tenddata;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class TalkingDataSDK {
    private static final String PREFS = "talkingdata.stub";
    private static final String DEVICE_ID_KEY = "deviceId";

    public static void startA(Context context) {
        getDeviceId(context);
    }

    public static synchronized String getDeviceId(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(DEVICE_ID_KEY, null);
        if (null == id) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(DEVICE_ID_KEY, id).commit();
        }
        return id;
    }

    public static String getOAID(Context context) {
        // Unlike TalkingData, which reports the device's OAID.
        return null;
    }
}

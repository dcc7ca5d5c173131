/*
 * Gathers device identifiers and environment details once per plugin start, keeps launch,
 * activity, attribution and bootstrap state in the default shared preferences, and queues
 * analytics records through one AnalyticsDataStorage shared by the whole process. pluginInitialize
 * builds m_deviceInfo, then waits up to about three seconds after process start for an OAID. It
 * then either reuses stored attribution or asks TrackingIO, and only after that queues the
 * DeviceInfo record. Separately, a pool thread fetches bootstrap JSON with retries. execute routes
 * JavaScript actions, and most of them first record daily activity. The static fields are shared
 * by all instances and by the static ad-report methods, so pluginInitialize must have created
 * s_dataStorage before those methods are called.
 */
package com.evrivio.sdanalytics;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Point;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.ArrayMap;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.webkit.WebView;

import com.tencent.bugly.crashreport.CrashReport;
import com.tendcloud.tenddata.TalkingDataSDK;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance fields hold one plugin instance's device snapshot and server data, while the static
 * fields outlive instances and are read by the static ReportAD* methods.
 */
public class CordovaAnalytics extends CordovaPlugin {
    private final static String TAG = "CordovaAnalytics";

    /**
     * Callers pass these network names as the network argument of the ReportAD* methods, and
     * ReportADEvent stores them unchanged under the "network" attribute.
     */
    public static String ADNetwork_Pangle = "pangle";
    public static String ADNetwork_Facebook = "facebook";
    public static String ADNetwork_Admob = "admob";
    public static String ADNetwork_Applovin = "applovin";
    public static String ADNetwork_Mintegral = "mintegral";
    public static String ADNetwork_GDT = "gdt";
    public static String ADNetwork_IronSource = "ironsource";
    public static String ADNetwork_UnityAds = "unity";
    public static String ADNetwork_Vungle = "vungle";
    public static String ADNetwork_KS = "ks";
    public static String ADNetwork_Klevin = "klevin";
    public static String ADNetwork_TopOn = "topOn";
    public static String ADNetwork_Sigmob = "sigmob";
    public static String ADNetwork_Adcolony = "adcolony";
    public static String ADNetwork_Inmobi = "inmobi";

    /**
     * Aggregator names end up under the "aggregator" attribute of ad events; like the other
     * constants they are public and not final.
     */
    public static String ADAggregator_Topon = "topon";
    public static String ADAggregator_IronSource = "ironsource";
    public static String ADAggregator_Gromore = "gromore";
    public static String ADAggregator_Mi = "mi";
    public static String ADAggregator_Huawei = "huawei";
    public static String ADAggregator_4399 = "4399";

    /**
     * ReportADEvent compares adType against ADType_RewardedVideo to pick the queue flag for
     * impressions, so reassigning that field changes which impressions get flag 1.
     */
    public static String ADType_Banner = "Banner";
    public static String ADType_RewardedVideo = "RewardedVideo";
    public static String ADType_Splash = "Splash";
    public static String ADType_Interstitial = "Interstitial";
    public static String ADType_Native = "Native";
    public static String ADType_NativeInterstitial = "NativeInterstitial";

    /**
     * Created once per process in pluginInitialize and never replaced; the static ad reporters
     * dereference it without a null check.
     */
    private static AnalyticsDataStorage s_dataStorage = null;
    /**
     * Milliseconds since the epoch, set only by the first pluginInitialize in the process; it
     * feeds the first-launch time and the three-second OAID deadline.
     */
    private static long s_startTime = 0;

    private String m_device_uuid;
    private String m_channelName;
    private String m_siteName;
    private String m_contentRealm;
    private String m_android_package_name;
    /**
     * Built by getDeviceInfo, then extended with os, bundleID, launch data, sign fields, oaid and
     * ATTR_ attribution keys; it becomes the DeviceInfo record and the base of every getInfo
     * reply.
     */
    private Map<String, String> m_deviceInfo;

    /**
     * Holds the Calendar DAY_OF_YEAR of the last queued Active record, or is absent before the
     * first one.
     */
    private final static String LAST_ACTIVE_RECORD_PREF_KEY = "xd.lobby.lastreport";
    private final static String LAUNCH_COUNT_PREF_KEY = "xd.lobby.launchcount";
    public final static String FIRST_LAUNCH_TIME_PREF_KEY = "xd.lobby.firstlaunchtime";
    private final static String ATTRIBUTION_KEY = "xd.lobby.attribution";
    /**
     * Seconds; getStoredTrackingIOAttribInfo treats attribution whose querytime is further back
     * than this as expired.
     */
    private final static long ATTRIB_EXPIRE_TIME = 7776000L;

    /**
     * Both bootstrap fields must be set and the name non-empty, or waitForBootstrapData skips the
     * request and runs its continuation at once.
     */
    private static String s_bootstrapServer;
    private static String s_bootstrapName;
    public final static String BOOTSTRAP_DATA_KEY = "xd.lobby.bootstrapdata";
    /**
     * Filled from the "ssaci" response header of a successful bootstrap fetch, and stays null when
     * the header is absent or empty.
     */
    private Map<String, String> m_ServerAssistedClientInfo = null;
    /**
     * Loaded from preferences during init so getInfo can answer before the network fetch finishes,
     * and replaced when a fetched body parses.
     */
    private JSONObject m_BootstrapData = null;

    @Override
    public void pluginInitialize() {
        super.pluginInitialize();
        // A second plugin instance in the same process keeps the first start time, so its OAID
        // deadline has usually passed already.
        if (0 == s_startTime) s_startTime = System.currentTimeMillis();

        Context context = cordova.getActivity().getApplicationContext();
        // TalkingData is started before getDeviceInfo because getUniqueID may ask it for a device
        // id and WaitForOAID reads the OAID from it.
        TalkingDataSDK.startA(cordova.getContext());
        if (s_dataStorage == null) {
            s_dataStorage = new AnalyticsDataStorage();
        }
        m_channelName = "";
        m_siteName = "";
        m_android_package_name = context.getPackageName();
        // If the manifest has no meta-data, metaData is null and the first getString throws. The
        // catch then leaves channel and site empty, while contentRealm and the bootstrap fields
        // stay null.
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(m_android_package_name, PackageManager.GET_META_DATA);
            Bundle metaData = app.metaData;
            m_channelName = metaData.getString("LobbyChannelName", "");
            m_siteName = metaData.getString("LobbySiteName", "");
            m_contentRealm = metaData.getString("LobbyContentRealm", "");
            s_bootstrapServer = metaData.getString("SD_BOOTSTRAP_SERVER", null);
            s_bootstrapName = ACRAApplication.getBootstrapName();
        } catch (Exception ignore) {
        }
        // 统计启动次数，第一次启动时间
        Context ctx = cordova.getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // A stored count of 0 marks the first launch. For example, a stored 4 becomes 5, is
        // written back and appears as launchCount "5".
        int launchCount = prefs.getInt(LAUNCH_COUNT_PREF_KEY, 0);
        boolean isFirstLaunch = launchCount == 0;
        launchCount += 1;
        m_launchCount = launchCount;
        prefs.edit().putInt(LAUNCH_COUNT_PREF_KEY, launchCount).apply();
        long firstLaunchTimeSec = prefs.getLong(FIRST_LAUNCH_TIME_PREF_KEY, 0);
        // The time is also rewritten when the count exists but the time key is missing; it is
        // stored in whole seconds, so a start at 1700000000999 ms is saved as 1700000000.
        if (isFirstLaunch || firstLaunchTimeSec == 0) {
            firstLaunchTimeSec = s_startTime / 1000;
            prefs.edit().putLong(FIRST_LAUNCH_TIME_PREF_KEY, firstLaunchTimeSec).apply();
        }

        // Signatures are checked after the map exists because checkSignatures writes sign, sign2
        // and sign3 into m_deviceInfo.
        m_deviceInfo = getDeviceInfo(cordova);
        m_deviceInfo.put("os", "android");
        m_deviceInfo.put("bundleID", m_android_package_name);
        m_deviceInfo.put("launchCount", String.valueOf(launchCount));
        m_deviceInfo.put("firstLaunchTime", String.valueOf(firstLaunchTimeSec));
        // The uuid is the hex form of the 16-byte id resolved by getUniqueID.
        m_device_uuid = m_deviceInfo.get("uuid");
        checkSignatures();
        if (null == m_BootstrapData) {
            String savedBootstrapData = prefs.getString(BOOTSTRAP_DATA_KEY, null);
            if (savedBootstrapData != null) {
                try {
                    m_BootstrapData = new JSONObject(savedBootstrapData);
                } catch (JSONException ignore) {
                }
            }
        }
        String webViewDataDir = "";
        // Storage is given an empty WebView data directory string along with the device uuid,
        // channel and site.
        s_dataStorage.init(cordova.getActivity(), m_device_uuid, webViewDataDir, m_channelName, m_siteName);
        // Returns true when stored attribution parses and is younger than ATTRIB_EXPIRE_TIME, and
        // merges it into device info as a side effect.
        final boolean useCachedAttribution = getStoredTrackingIOAttribInfo(cordova.getContext());
        // Both branches queue DeviceInfo only after any attribution has been merged into
        // m_deviceInfo, so the record carries the ATTR_ keys when they are known.
        WaitForOAID(() -> {
            if (useCachedAttribution) {
                ReportDeviceInfo(context, m_deviceInfo);
                RecordActive();
            } else {
                tryGetTrackingIOAttribution(() -> {
                    ReportDeviceInfo(context, m_deviceInfo);
                    RecordActive();
                });
            }
        });
        // The fetch runs on a pool thread because it does blocking network I/O; with 5 it makes at
        // most five attempts, and the empty continuation means nothing waits on the result.
        cordova.getThreadPool().submit(() -> waitForBootstrapData(() -> {}, 5));
    }

    /**
     * Holds the last attribution with ATTR_-prefixed keys; ReportADEvent copies it into every ad
     * event, so ad events carry attribution only after a merge.
     */
    static private Map<String,String> s_attributionInfo = null;
    /**
     * Rebuilds s_attributionInfo from an attribution object and copies it into m_deviceInfo. For
     * {"nonorganic":1,"channel":"c","clicktime":"900","querytime":950} it yields ATTR_nonorganic
     * "1", ATTR_channel "c" and ATTR_time "900". Keys from an earlier merge are cleared from the
     * static map but stay in m_deviceInfo, because putAll only adds or overwrites.
     */
    private void mergeToDeviceInfo(JSONObject attribInfo) {
        if (null == s_attributionInfo) {
            s_attributionInfo = new HashMap<>(attribInfo.length());
        } else {
            s_attributionInfo.clear();
        }

        // The click time is preferred; without it the query time is used, and "0" is used when
        // both are missing.
        String ctime = attribInfo.optString("clicktime", null);
        if (null == ctime) {
            ctime = attribInfo.optString("querytime", "0");
        }
        Iterator<String> keys = attribInfo.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.equals("querytime") || key.equals("clicktime")) {
                continue;
            }
            try {
                String infoKey = "ATTR_" + key;
                // getString turns non-string JSON values into text, so a numeric 1 is stored as
                // "1"; values it rejects are skipped.
                String infoValue = attribInfo.getString(key);
                s_attributionInfo.put(infoKey, infoValue);
            } catch (JSONException ignored) {
            }
        }
        s_attributionInfo.put("ATTR_time", ctime);
        m_deviceInfo.putAll(s_attributionInfo);
    }

    /**
     * Returns false when nothing is stored, the stored JSON does not parse, or its querytime is
     * older than ATTRIB_EXPIRE_TIME seconds. In that case the caller queries TrackingIO.
     */
    private boolean getStoredTrackingIOAttribInfo(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String storedAttribInfo = prefs.getString(ATTRIBUTION_KEY, null);
        if (null == storedAttribInfo) {
            return false;
        }
        try {
            JSONObject savedInfo = new JSONObject(storedAttribInfo);
            long attribTime = savedInfo.optLong("querytime", 0);
            // Example: a querytime of 1700000000 is expired once now reaches 1707776001, since the
            // difference 7776001 exceeds 7776000. A missing querytime counts as 0 and therefore
            // always expires.
            long now = (new Date()).getTime() / 1000;
            if (now - attribTime > ATTRIB_EXPIRE_TIME) {
                return false;
            }
            mergeToDeviceInfo(savedInfo);
        } catch (JSONException ex) {
            return false;
        }
        return true;
    }

    /**
     * Stores the raw attribution JSON that getStoredTrackingIOAttribInfo reads on the next launch;
     * apply writes asynchronously.
     */
    private void saveAttributionResult(JSONObject attribInfo) {
        Context ctx = cordova.getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String json = attribInfo.toString();
        prefs.edit().putString(ATTRIBUTION_KEY, json).apply();
    }

    /**
     * Becomes true once the OAID wait has ended in this process, so later instances and getInfo
     * calls run their continuation without polling again.
     */
    static private boolean s_oaid_waited = false;
    static private String s_oaid = null;
    /**
     * Polls TalkingData for an OAID every 100 ms until one is non-empty or 3000 ms have passed
     * since s_startTime, then runs the continuation once. Below Android Q there is no wait and no
     * OAID. For example, a first call 500 ms after start with no OAID retries about 25 times
     * before the deadline releases it. Handler() binds to the calling thread's Looper, so callers
     * need a thread that has one.
     */
    private void WaitForOAID(Runnable continuation) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            s_oaid_waited = true;
            continuation.run();
            return;
        }
        if (s_oaid_waited) {
            // A later instance gets the OAID cached by an earlier wait, because its new
            // m_deviceInfo does not have it yet.
            if (s_oaid != null && !m_deviceInfo.containsKey("oaid")) {
                m_deviceInfo.put("oaid", s_oaid);
            }
            continuation.run();
        } else {
            String oaid = TalkingDataSDK.getOAID(cordova.getContext());
            if (null != oaid && !oaid.isEmpty()) {
                s_oaid = oaid;
                m_deviceInfo.put("oaid", oaid);
                s_oaid_waited = true;
                continuation.run();
            } else if (System.currentTimeMillis() > s_startTime + 3000) {
                s_oaid_waited = true;
                continuation.run();
            } else {
                new Handler().postDelayed(() -> WaitForOAID(continuation), 100);
            }
        }
    }

    /**
     * Fetches the bootstrap JSON over HTTPS, with a random UUID query value so each request URL is
     * distinct. A 200 response is read fully and parsed together with its ssaci header. Any other
     * status just disconnects and runs the continuation. On IOException it schedules another
     * attempt until retries reaches 1, and the continuation runs only after an attempt that did
     * not throw.
     */
    private void waitForBootstrapData(Runnable continuation, int retries) {
        if (null == s_bootstrapName || null == s_bootstrapServer || s_bootstrapName.isEmpty()) {
            continuation.run();
            return;
        }
        String url = "https://" + s_bootstrapServer + "/bootstrap/" + s_bootstrapName + ".json?random=" + UUID.randomUUID().toString();
        HttpURLConnection connection = null;
        try {
            long requestTime = System.currentTimeMillis();
            URL httpUrl = new URL(url);
            connection = (HttpURLConnection) httpUrl.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();
            int responseCode = connection.getResponseCode();
            if (HttpURLConnection.HTTP_OK == responseCode) {
                long returnTime = System.currentTimeMillis();
                InputStream is = new BufferedInputStream(connection.getInputStream());
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buff = new byte[1024];
                // read returns -1 at end of stream, which ends the loop; a zero-length read just
                // writes nothing.
                int count = is.read(buff);
                while (count >= 0) {
                    output.write(buff, 0, count);
                    count = is.read(buff);
                }
                // The body is decoded with the platform default charset.
                String jsonStr = output.toString();
                String serverAssistedData = connection.getHeaderField("ssaci");
                output.close();
                is.close();
                // requestTime and returnTime bracket the request, so parseBootstrapData can report
                // both.
                parseBootstrapData(serverAssistedData, jsonStr, requestTime, returnTime);
            }
            connection.disconnect();
            continuation.run();
        }
        catch (IOException ex) {
            if (null != connection) connection.disconnect();
            if (retries > 1) {
                // This runs on a pool thread, which has no Looper, so the delay runs on the main one.
                new Handler(Looper.getMainLooper()).postDelayed(() -> cordova.getThreadPool()
                    .submit(() -> waitForBootstrapData(continuation, retries - 1)), 3000);
            }
        }
    }

    /**
     * Parses the ssaci header as a URL query by appending it to a dummy URI. For example "a=1&b=x"
     * yields a "1" and b "x", plus _rawdata, requestTime and returnTime. Query keys with those
     * three names replace them, because they are put afterwards. A body that fails to parse leaves
     * the previous m_BootstrapData and the saved preference unchanged.
     */
    private void parseBootstrapData(String serverAssistedClientInfo, String bootstrapJsonStr, long requestTime, long returnTime) {
        if (serverAssistedClientInfo != null && !serverAssistedClientInfo.isEmpty()) {
            Uri uri = Uri.parse("https://localhost/?" + serverAssistedClientInfo);
            m_ServerAssistedClientInfo = new HashMap<>();
            m_ServerAssistedClientInfo.put("_rawdata", serverAssistedClientInfo);
            // For example, a requestTime of 1700000000123 ms is stored as 1700000000.123, with a
            // point in every locale.
            m_ServerAssistedClientInfo.put("requestTime", String.format(Locale.US, "%.3f", requestTime/1000.0));
            m_ServerAssistedClientInfo.put("returnTime", String.format(Locale.US, "%.3f", returnTime/1000.0));
            for (String key : uri.getQueryParameterNames()) {
                m_ServerAssistedClientInfo.put(key, uri.getQueryParameter(key));
            }
        }
        if (bootstrapJsonStr != null) {
            try {
                m_BootstrapData = new JSONObject(bootstrapJsonStr);
            } catch (JSONException ignore) {
                return;
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cordova.getContext());
            // This is checked before writing, so the record queue is flushed only when bootstrap
            // data is stored for the first time on this install.
            boolean oldDataExist = prefs.contains(BOOTSTRAP_DATA_KEY);
            prefs.edit().putString(BOOTSTRAP_DATA_KEY, bootstrapJsonStr).apply();
            if (!oldDataExist) {
                // flush records with new boostrap data
                s_dataStorage.FlushRecordQueue(cordova.getContext());
            }
        }
    }

    /**
     * Hashes three signature sources with MD5: the bytes from ACRAApplication.getInfoStr go under
     * sign, the first legacy package signature under sign2, and on API 28 and later the first APK
     * signer under sign3. Each value is added only when it differs from the one before it. For
     * example, A, A, A gives only sign=A, and null, B, B gives only sign2=B. Failures in any
     * source leave that value null.
     */
    private void checkSignatures() {
        Context context = cordova.getActivity().getApplicationContext();
        String jcKeySign = null;
        String packageSign = null;
        String packageSigningSign = null;

        try {
            byte[] jcKeyStoreBin = ACRAApplication.getInfoStr();
            if (null != jcKeyStoreBin) {
                jcKeySign = md5Hex(jcKeyStoreBin);
            }
        }
        catch (NoSuchAlgorithmException e) {
            jcKeySign = null;
        }

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(m_android_package_name, PackageManager.GET_SIGNATURES);
            if (pi.signatures.length > 0) {
                Signature signature = pi.signatures[0];
                byte[] signBytes = signature.toByteArray();
                packageSign = md5Hex(signBytes);
            }
        } catch (Exception ignore) {
        }

        // try packageSigningSign
        if (Build.VERSION.SDK_INT >= 28) {
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo pi = pm.getPackageInfo(m_android_package_name, PackageManager.GET_SIGNING_CERTIFICATES);
                if (pi.signingInfo.getApkContentsSigners().length > 0) {
                    Signature signature = pi.signingInfo.getApkContentsSigners()[0];
                    byte[] signBytes = signature.toByteArray();
                    packageSigningSign = md5Hex(signBytes);
                }
            } catch (Exception ignore) {
            }
        }

        // set sign fields
        if (null != jcKeySign) {
            m_deviceInfo.put("sign", jcKeySign);
        }
        if (null != packageSign && !packageSign.equals(jcKeySign)) {
            m_deviceInfo.put("sign2", packageSign);
        }
        if (null != packageSigningSign && !packageSigningSign.equals(packageSign)) {
            m_deviceInfo.put("sign3", packageSigningSign);
        }
    }

    /**
     * DeviceInfo is queued with flag 1, the same flag used for Pay records and rewarded-video
     * impressions.
     */
    private void ReportDeviceInfo(Context ctx, Map<String, String> attributes) {
        s_dataStorage.QueueRecord(ctx, "DeviceInfo", attributes, 1);
    }

    /**
     * Queues exactly the same ADImpression record that ReportADImpression would queue for these
     * arguments.
     */
    public static void ReportADImpressionWithAccurateEcpm(Context ctx, String adType, String network, String unitID, String aggregator, String aggregatorUnitID, String placement, String extra_info, double ecpm) {
        ReportADEvent(ctx, "ADImpression", adType, network, unitID, aggregator, aggregatorUnitID, placement, null);
    }

    public static void ReportADImpression(Context ctx, String adType, String network, String unitID, String aggregator, String aggregatorUnitID, String placement) {
        ReportADEvent(ctx, "ADImpression", adType, network, unitID, aggregator, aggregatorUnitID, placement, null);
    }

    public static void ReportADClick(Context ctx, String adType, String network, String unitID, String aggregator, String aggregatorUnitID, String placement) {
        ReportADEvent(ctx, "ADClick", adType, network, unitID, aggregator, aggregatorUnitID, placement, null);
    }

    /**
     * A cache hit is reported as isCached "1" and a miss as "0"; network, unit and placement are
     * left out.
     */
    public static void ReportADCacheEfficiency(Context ctx, boolean isHit, String adType, String aggregator, String aggregatorUnitID) {
        Map<String, String> extra_info = new ArrayMap<>(1);
        extra_info.put("isCached", isHit ? "1" : "0");
        ReportADEvent(ctx, "ADCacheEfficiency", adType, null, null, aggregator, aggregatorUnitID, null, extra_info);
    }

    /**
     * playTime is sent as a decimal string under delay, and isPlayComplete becomes isSuccess "1"
     * or "0".
     */
    public static void ReportADResult(Context ctx, String adType, String aggregator, String aggregatorUnitID, boolean isPlayComplete, long playTime) {
        Map<String, String> extra_info = new ArrayMap<>(2);
        extra_info.put("isSuccess", isPlayComplete ? "1" : "0");
        extra_info.put("delay", String.valueOf(playTime));
        ReportADEvent(ctx, "ADPlayResult", adType, null, null, aggregator, aggregatorUnitID, null, extra_info);
    }

    /**
     * Builds the event attributes: type is always set, even to null, and each other argument is
     * added only when non-null, with placement stored as "region". Attribution goes in next and
     * extra_info last, so extra_info wins on a key clash. Rewarded-video impressions are queued
     * with flag 1 and all other events with 0. This method fails if pluginInitialize has not
     * created s_dataStorage.
     */
    private static void ReportADEvent(Context ctx, String event, String adType, String network, String unitID, String aggregator, String aggregatorUnitID, String placement, Map<String, String> extra_info) {
        Map<String, String> attributes = new HashMap<>();
        attributes.put("type", adType);
        if (null != network) {
            attributes.put("network", network);
        }
        if (null != unitID) {
            attributes.put("unit", unitID);
        }
        if (null != aggregator) {
            attributes.put("aggregator", aggregator);
        }
        if (null != aggregatorUnitID) {
            attributes.put("aggregatorUnit", aggregatorUnitID);
        }
        if (null != placement) {
            attributes.put("region", placement);
        }
        if (null != s_attributionInfo) {
            attributes.putAll(s_attributionInfo);
        }
        if (null != extra_info) {
            attributes.putAll(extra_info);
        }
        if (ADType_RewardedVideo.equals(adType) && "ADImpression".equals(event)) {
            s_dataStorage.QueueRecord(ctx, event, attributes, 1);
        } else {
            s_dataStorage.QueueRecord(ctx, event, attributes, 0);
        }
    }

    /**
     * s_trackingio_init_time holds the millisecond time of the first notify call, with 0 meaning
     * not yet notified. s_trackingio_init_cb holds at most one pending query, and a newer one
     * replaces it.
     */
    private static long s_trackingio_init_time = 0;
    private static Runnable s_trackingio_init_cb = null;
    /**
     * Records the initialization time only once and runs any pending query once. The field is
     * cleared before the callback runs, so a nested notify call cannot run it twice.
     */
    public static void notifyTrackingIOInitialized() {
        if (0 == s_trackingio_init_time) {
            s_trackingio_init_time = System.currentTimeMillis();
        }
        if (null != s_trackingio_init_cb) {
            Runnable cb = s_trackingio_init_cb;
            s_trackingio_init_cb = null;
            cb.run();
        }
    }

    /**
     * The device id can be kept in three places: a hidden file in a fixed folder on external
     * storage, a file in the app's private files directory, and a Base64 preference.
     */
    final static private String ID_FILE_NAME = ".sdadtracid";
    final static private String PRIVATE_ID_FILE_NAME = "lobbyuuid";
    final static private String PRIVATE_ID_PREF_KEY = "xd.lobby.uuid";
    /**
     * Set from the persisted launch count in pluginInitialize.
     */
    private int m_launchCount = 0;

    /**
     * Builds the attribution query from the trackingio_app_key Cordova preference and one device
     * id. Below Q it uses the IMEI, or else the uppercased Android ID sent in the same imei
     * parameter. From Q on it uses the uppercased OAID. With no key or no id the continuation runs
     * at once. Otherwise the query waits until notifyTrackingIOInitialized has been called.
     */
    private void tryGetTrackingIOAttribution(Runnable continuation) {
        String appKey = webView.getPreferences().getString("trackingio_app_key", null);
        if (null == appKey) {
            continuation.run();
            return;
        }
        String api = "https://uri6.com/tkio/attributionquery?appkey=" + appKey + "&os=android";
        boolean deviceIdFound = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (m_deviceInfo.containsKey("imei")) {
                deviceIdFound = true;
                api += "&imei=" + m_deviceInfo.get("imei");
            } else if (m_deviceInfo.containsKey("android_id")) {
                deviceIdFound = true;
                api += "&imei=" + m_deviceInfo.get("android_id").toUpperCase();
            }
        } else {
            if (m_deviceInfo.containsKey("oaid")) {
                deviceIdFound = true;
                api += "&oaid=" + m_deviceInfo.get("oaid").toUpperCase();
            }
        }
        if (!deviceIdFound) {
            continuation.run();
            return;
        }
        final String url = api;
        if (0 == s_trackingio_init_time) {
            // Until a notify call arrives, neither this continuation nor the DeviceInfo record
            // that depends on it runs.
            s_trackingio_init_cb = () -> sendTrackingioQuery(continuation, url);
        } else {
            sendTrackingioQuery(continuation, url);
        }
    }

    /**
     * Waits until at least 2500 ms after TrackingIO initialization. For example, init at 10000 and
     * now at 11000 gives a 1500 ms delay, and a negative delay runs as soon as the Handler gets to
     * it. The HTTP call runs on a pool thread, and the continuation is posted back to the UI
     * thread afterwards.
     */
    private void sendTrackingioQuery(Runnable continuation, String queryUrl) {
        long delay = s_trackingio_init_time + 2500 - System.currentTimeMillis();
        new Handler().postDelayed(() -> cordova.getThreadPool().submit(() -> {
            sendTrackingIOAttributionQuery(queryUrl);
            // parseTrackingIOResult has already posted its merge to the UI thread from this same
            // thread, so the merge runs before the continuation and DeviceInfo includes the ATTR_
            // keys.
            cordova.getActivity().runOnUiThread(continuation);
        }), delay);
    }

    /**
     * Sends the attribution GET and parses the body only on a 200 response; I/O errors are
     * swallowed, so the continuation still runs with no attribution.
     */
    private void sendTrackingIOAttributionQuery(String attribQueryUrl) {
        HttpURLConnection connection = null;
        try {
            URL requestUrl = new URL(attribQueryUrl);
            connection = (HttpURLConnection) requestUrl.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();
            int responseCode = connection.getResponseCode();
            if (HttpURLConnection.HTTP_OK == responseCode) {
                InputStream is = new BufferedInputStream(connection.getInputStream());
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buff = new byte[1024];
                int count = is.read(buff);
                while (count >= 0) {
                    output.write(buff, 0, count);
                    count = is.read(buff);
                }
                String jsonStr = output.toString();
                output.close();
                is.close();
                parseTrackingIOResult(jsonStr);
            }
            connection.disconnect();
        } catch (IOException ignored) {
            if (null != connection) connection.disconnect();
        }
    }

    /**
     * Reads info.result. "organic" and "null" give nonorganic 0; "non_organic" gives 1 plus the
     * click and campaign fields, with groupid, planid and creativeid renamed to group, plan and
     * creative. querytime is the current time in seconds and later drives expiry. Any other result
     * leaves the object empty, so nothing is saved or merged. A JSONException partway keeps the
     * fields already put.
     */
    private void parseTrackingIOResult(String jsonStr) {
        JSONObject attribInfo = new JSONObject();
        try {
            JSONObject json = new JSONObject(jsonStr);
            json = json.getJSONObject("info");
            switch (json.getString("result")) {
                case "organic":
                case "null":
                    attribInfo.put("nonorganic", 0);
                    attribInfo.put("querytime", (new Date()).getTime() / 1000);
                    break;
                case "non_organic":
                    attribInfo.put("nonorganic", 1);
                    attribInfo.put("querytime", (new Date()).getTime() / 1000);
                    optJsonString(json, "clicktime", attribInfo, "clicktime");
                    optJsonString(json, "channel", attribInfo, "channel");
                    optJsonString(json, "spreadname", attribInfo, "spreadname");
                    optJsonString(json, "groupid", attribInfo, "group");
                    optJsonString(json, "planid", attribInfo, "plan");
                    optJsonString(json, "creativeid", attribInfo, "creative");
                    break;
            }
        } catch (JSONException ignore) {
        }
        if (attribInfo.length() > 0) {
            // Saving and merging run on the UI thread, where pluginInitialize also read and
            // changed m_deviceInfo.
            cordova.getActivity().runOnUiThread(() -> {
                saveAttributionResult(attribInfo);
                mergeToDeviceInfo(attribInfo);
            });
        }
    }

    /**
     * Copies src[key] as text to dst[key_as] only when the key exists, and reports whether it did.
     */
    private boolean optJsonString(JSONObject src, String key, JSONObject dst, String key_as) throws JSONException {
        if (src.has(key)) {
            String value = src.getString(key);
            dst.put(key_as, value);
            return true;
        }
        return false;
    }

    /**
     * getInfo and isPackageInstalled skip RecordActive. Every other action, including unknown ones
     * that return false, records daily activity first.
     */
    @Override
    public boolean execute(final String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("getInfo")) {
            getInfo(args, callbackContext);
            return true;
        }
        if (action.equals("isPackageInstalled")) {
            isPackageInstalled(args, callbackContext);
            return true;
        }

        RecordActive();
        if (action.equals("onSubAppStart")) {
            onSubAppStart(args, callbackContext);
            return true;
        }
        if (action.equals("onLogin")) {
            onLogin(args, callbackContext);
            return true;
        }
        if (action.equals("onPay")) {
            onPay(args, callbackContext);
            return true;
        }
        if (action.equals("onConsume")) {
            onConsume(args, callbackContext);
            return true;
        }
        if (action.equals("onEvent")) {
            onEvent(args, callbackContext);
            return true;
        }
        if (action.equals("onPublicEvent")) {
            onPublicEvent(args, callbackContext);
            return true;
        }
        if (action.equals("uninstall")) {
            uninstallPackage(args, callbackContext);
            return true;
        }
        if (action.equals("cert")) {
            certParse(args, callbackContext);
            return true;
        } else if (action.equals("getInfoEx")) {
            getInfoEx(args, callbackContext);
            return true;
        }
        return false;
    }

    /**
     * Waits for the OAID so the reply includes it when one arrives within the deadline.
     */
    private void getInfo(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        WaitForOAID(() -> {
            try {
                getInfo_after_oaid(args, callbackContext);
            } catch (JSONException ignore) {
            }
        });
    }

    /**
     * Starts from every device info entry, then overwrites udid, channelName, siteName,
     * contentRealm and os. Next it copies the meta-data keys named in the array args[0], as text,
     * followed by the full meta-data, the Cordova preferences, bootstrap data and ssaci. If
     * args[0] is not an array, the exception is caught before any meta-data is added, so metadata
     * stays empty.
     */
    private void getInfo_after_oaid(JSONArray args, CallbackContext callbackContext) throws JSONException {
        JSONObject json = new JSONObject();
        JSONObject metadataObj = new JSONObject();
        JSONObject prefsObj = new JSONObject();

        for (Map.Entry<String, String> ent : m_deviceInfo.entrySet()) {
            json.put(ent.getKey(), ent.getValue());
        }
        json.put("udid", m_device_uuid);
        json.put("channelName", m_channelName);
        json.put("siteName", m_siteName);
        json.put("contentRealm", m_contentRealm);
        json.put("os", "android");
        try {
            Context context = cordova.getActivity().getApplicationContext();
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(m_android_package_name, PackageManager.GET_META_DATA);
            Bundle metaData = app.metaData;
            JSONArray jsonArgs = args.getJSONArray(0);
            int len = jsonArgs.length();
            for (int i = 0; i < len; i++) {
                String key = jsonArgs.getString(i);
                if (metaData.containsKey(key)) {
                    // Requested meta-data values are converted with toString, so an integer 5 is
                    // returned as "5".
                    json.put(key, metaData.get(key).toString());
                }
            }
            for (String key : metaData.keySet()) {
                Object value = metaData.get(key);
                try {
                    metadataObj.put(key, value);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }

        CordovaPreferences prefs = webView.getPreferences();
        Map<String, ?> prefMap = prefs.getAll();
        for (Map.Entry<String, ?> entry : prefMap.entrySet()) {
            prefsObj.put(entry.getKey(), entry.getValue());
        }
        json.put("metadata", metadataObj);
        json.put("preference", prefsObj);
        if (null != m_BootstrapData) {
            json.put("bootstrapData", m_BootstrapData);
        }
        if (null != m_ServerAssistedClientInfo) {
            json.put("ssaci", new JSONObject(m_ServerAssistedClientInfo));
        }
        callbackContext.success(json);
    }

    /**
     * args[0] is the sub-app id. It is handed to storage before AppStart is queued, and it is also
     * attached to Bugly crash reports as AppID.
     */
    private void onSubAppStart(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String subappid = args.getString(0);
        s_dataStorage.setSubAppID(subappid);
        s_dataStorage.QueueRecord(cordova.getActivity().getApplicationContext(), "AppStart");
        CrashReport.putUserData(cordova.getActivity().getApplicationContext(), "AppID", subappid);
        callbackContext.success();
    }

    /**
     * args[0] must be an object with accountId; a missing key throws JSONException out of execute.
     */
    private void onLogin(JSONArray args, CallbackContext callbackContext) throws JSONException {
        JSONObject json = args.getJSONObject(0);
        String accountid = json.getString("accountId");
        s_dataStorage.setAccountID(accountid);
        s_dataStorage.QueueRecord(cordova.getActivity().getApplicationContext(), "Logon");
        callbackContext.success();
    }

    /**
     * args holds the amount and then the item; Price is Double.toString, so 2 becomes "2.0" and
     * 1.5 stays "1.5".
     */
    private void onConsume(JSONArray args, CallbackContext callbackContext) throws JSONException {
        Double consumeAmount = args.getDouble(0);
        String consumeItem = args.getString(1);
        Map<String, String> attributes = new HashMap<>();
        attributes.put("ItemName", consumeItem);
        attributes.put("Price", consumeAmount.toString());
        s_dataStorage.QueueRecord(cordova.getActivity().getApplicationContext(), "Consume", attributes);
        callbackContext.success();
    }

    /**
     * args are order id, amount, currency and item. The currency string is stored as PayMethod and
     * the amount as Currency, for example 6 as "6.0". The record is queued with flag 1.
     */
    private void onPay(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String orderID = args.getString(0);
        Double payAmount = args.getDouble(1);
        String currencyType = args.getString(2);
        String payItem = args.getString(3);
        Map<String, String> attributes = new HashMap<>();
        attributes.put("PayMethod", currencyType);
        attributes.put("OrderID", orderID);
        attributes.put("Currency", payAmount.toString());
        attributes.put("ItemName", payItem);
        s_dataStorage.QueueRecord(cordova.getActivity().getApplicationContext(), "Pay", attributes, 1);
        callbackContext.success();
    }

    /**
     * Every key of the object at args[0] becomes an attribute; getString turns numbers into text,
     * for example 3 into "3".
     */
    private void onEvent(JSONArray args, CallbackContext callbackContext) throws JSONException {
        args.getString(0);
        JSONObject json = args.getJSONObject(0);
        Map<String, String> attributes = new HashMap<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String sKey = it.next();
            attributes.put(sKey, json.getString(sKey));
        }
        s_dataStorage.QueueRecord(cordova.getActivity().getApplicationContext(), "Event", attributes);
        callbackContext.success();
    }

    // for common use, just as onEvent activity
    private void onPublicEvent(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String eventName = args.getString(0);
        JSONObject json = args.getJSONObject(1);
        Map<String, String> attributes = new HashMap<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String sKey = it.next();
            attributes.put(sKey, json.getString(sKey));
        }
        s_dataStorage.QueueRecord(cordova.getActivity().getApplicationContext(), eventName, attributes);
        callbackContext.success();
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        if (null != s_dataStorage) {
            RecordActive();
            s_dataStorage.FlushRecordQueue(cordova.getContext());
        }
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        if (null != s_dataStorage) {
            RecordActive();
        }
    }

    /**
     * Queues Active at most once per calendar day-of-year. A stored -1 (never recorded), or a
     * change such as from 365 to 1, triggers a record; a matching day does nothing.
     */
    private void RecordActive() {
        Context context = cordova.getActivity().getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int lastDay = prefs.getInt(LAST_ACTIVE_RECORD_PREF_KEY, -1);
        int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        if (lastDay != currentDay) {
            s_dataStorage.QueueRecord(context, "Active");
            prefs.edit().putInt(LAST_ACTIVE_RECORD_PREF_KEY, currentDay).apply();
        }
    }

    /**
     * Reads all three stores and prefers the private file, then the preference, then the public
     * file, generating an id only when none holds a valid one. The id is then written to each
     * store that lacked one, so all three agree afterwards. For example, an id found only in the
     * public file is copied to the private file and the preference. The result is 32 hex
     * characters.
     */
    private String getUniqueID(CordovaInterface cordova, Map<String, String> deviceInfo) {
        Context context = cordova.getActivity().getApplicationContext();
        byte[] id = null;
        File publicFile = GetUUIDStorageFile();
        File privateFile = new File(context.getFilesDir().getAbsolutePath() + File.separator + PRIVATE_ID_FILE_NAME);
        byte[] privateId = tryReadIDFromFile(privateFile);
        byte[] publicId = tryReadIDFromFile(publicFile);
        byte[] shared_pref_id = tryReadIDFromPref(context, PRIVATE_ID_PREF_KEY);
        if (privateId != null) {
            id = privateId;
        } else if (shared_pref_id != null) {
            id = shared_pref_id;
        } else if (publicId != null) {
            id = publicId;
        }
        if (null == id) {
            id = GenerateDeviceID(context, deviceInfo);
        }
        if (null == privateId) {
            tryWriteIDToFile(id, privateFile);
        }
        if (shared_pref_id == null) {
            tryWriteIDToPref(context, id, PRIVATE_ID_PREF_KEY);
        }
        if (null == publicId) {
            tryWriteIDToFile(id, publicFile);
        }
        return byte2Hex(id);
    }


    /**
     * Accepts exactly 16 bytes from one read call; a short file, an I/O error or sixteen zero
     * bytes yields null.
     */
    private byte[] tryReadIDFromFile(File src) {
        byte[] id = null;
        try {
            if (null != src && src.exists() && src.canRead()) {
                FileInputStream stream = new FileInputStream(src);
                id = new byte[16];
                int nReaded = stream.read(id, 0, 16);
                stream.close();
                if (16 != nReaded) {
                    id = null;
                }
            }
        } catch (IOException e) {
            id = null;
        }
        if (Arrays.equals(id, new byte[16])) {
            id = null;
        }
        return id;
    }

    /**
     * Creates missing parent directories and writes only when createNewFile makes a new file, so
     * an existing file is never overwritten; errors are ignored.
     */
    private void tryWriteIDToFile(byte[] id, File dst) {
        if (null == dst) {
            return;
        }
        try {
            String path = dst.getParent();
            File dstDir = new File(path);
            if (!dstDir.exists()) {
                dstDir.mkdirs();
            }
            if (true == dstDir.exists() && dst.createNewFile()) {
                FileOutputStream outputStream = new FileOutputStream(dst);
                outputStream.write(id);
                outputStream.close();
            }
        } catch (IOException ignore) {
        }
    }

    /**
     * Decodes the Base64 preference and accepts only a 16-byte result; malformed Base64 throws and
     * is caught, which returns null.
     */
    private byte[] tryReadIDFromPref(Context context, String prefKey) {
        byte[] result = null;
        try {
            SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(context);
            String strBase64Id = share.getString(prefKey, null);
            if (null == strBase64Id) {
                return result;
            }
            byte[] cached_id = Base64.decode(strBase64Id, Base64.DEFAULT);
            if (null != cached_id && cached_id.length == 16) {
                result = cached_id;
            }

        } catch (Exception ignore) {
        }
        return result;
    }

    /**
     * commit writes synchronously. Base64.DEFAULT adds a trailing newline, which decode in
     * tryReadIDFromPref accepts.
     */
    private void tryWriteIDToPref(Context context, byte[] id, String prefKey) {
        try {
            SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(context);
            if (null != share) {
                SharedPreferences.Editor editor = share.edit();
                String strBase64UUID = Base64.encodeToString(id, Base64.DEFAULT);
                editor.putString(prefKey, strBase64UUID);
                editor.commit();
            }
        } catch (Exception ignore) {
        }
    }

    private String byte2Hex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();

        for (byte aByte : bytes) {
            // Adding 256 forces three hex digits, and dropping the first keeps two with any
            // leading zero; 0x0A becomes 266, then "10a", then "0a". The output is lowercase.
            String hex = Integer.toString((0xFF & aByte) + 256, 16).substring(1);
            hexString.append(hex);
        }
        return hexString.toString();

    }

    /**
     * Returns null when external storage is not mounted, and the read and write helpers then skip
     * the public copy.
     */
    private File GetUUIDStorageFile() {
        File result = null;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator + "tencent" + File.separator
                    + ID_FILE_NAME;
            result = new File(path);
        }
        return result;
    }

    /**
     * MD5 always gives 16 bytes, so the result is 32 lowercase hex characters.
     */
    private String md5Hex(byte[] bytes) throws NoSuchAlgorithmException {
        byte[] byte_data = MessageDigest.getInstance("MD5").digest(bytes);
        return byte2Hex(byte_data);
    }

    /**
     * Returns the MD5 of the UTF-8 bytes, or null only when MD5 is unavailable.
     */
    private byte[] hashString(String text) {
        byte[] result = null;
        try {
            result = MessageDigest.getInstance("MD5").digest(
                    text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            result = null;
        }
        return result;
    }

    /**
     * Hashes the TalkingData device id into 16 bytes and falls back to random bytes only when
     * hashing returns null.
     */
    private byte[] GenerateDeviceID(Context context, Map<String, String> deviceInfo) {
        String deviceID = GetDeviceIDFromTD(context);
        byte[] id = hashString(deviceID);
        if (null == id) {
            id = GenerateRandomID(context);
        }
        return id;
    }

    private String GetDeviceIDFromTD(Context context) {
        return TalkingDataSDK.getDeviceId(context);
    }

    /**
     * On Android O and later it tries the strong SecureRandom first and falls back to the default
     * one if that is unavailable.
     */
    private byte[] GenerateRandomID(Context context) {
        byte[] result = new byte[16];
        SecureRandom sr = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                sr = SecureRandom.getInstanceStrong();
            } catch (NoSuchAlgorithmException ignore) {
            }
        }
        if (null == sr) {
            sr = new SecureRandom();
        }
        sr.nextBytes(result);
        return result;
    }

    /**
     * IMEI and Android ID are gathered before the uuid so they are in the map before getUniqueID
     * runs; IMEI collection is skipped entirely from Android Q on.
     */
    private Map<String, String> getDeviceInfo(CordovaInterface cordovaInterface) {
        Map<String, String> deviceInfo = new HashMap<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            GetIMEI(deviceInfo);
        }
        deviceInfo.put("uuid", getUniqueID(cordovaInterface, deviceInfo));
        getDeviceModelInfo(deviceInfo);
        getDeviceOSInfo(deviceInfo);
        getSoftwareEnv(deviceInfo);
        getUserPref(deviceInfo);
        getAAID(deviceInfo);
        return deviceInfo;
    }

    private void getDeviceModelInfo(Map<String, String> deviceInfo) {
        if (!Build.MANUFACTURER.isEmpty()) {
            deviceInfo.put("manufacturer", Build.MANUFACTURER);
        }
        if (!Build.MODEL.isEmpty()) {
            deviceInfo.put("model", Build.MODEL);
        }

        String serial = null;
        // The serial is read via getSerial only on O through P with READ_PHONE_STATE, never on Q
        // and later, and from Build.SERIAL below O. The "unknown" placeholder is not stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean granted = false;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                granted = hasPermission("android.permission.READ_PHONE_STATE");
            } else {
                granted = false;
            }
            if (granted) {
                try {
                    serial = Build.getSerial();
                } catch (SecurityException ignore) {
                }
            }
        } else {
            serial = Build.SERIAL;
        }
        if (serial != null && !serial.equals(Build.UNKNOWN)) {
            deviceInfo.put("hw_serial", serial);
        }

        // The size comes from the activity's default display as reported by Display.getSize.
        Display display = cordova.getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        deviceInfo.put("displayWidth", Integer.toString(width));
        deviceInfo.put("displayHeight", Integer.toString(height));
    }

    private void getDeviceOSInfo(Map<String, String> deviceInfo) {
        deviceInfo.put("os_release", Build.VERSION.RELEASE);
        deviceInfo.put("os_api", Integer.toString(Build.VERSION.SDK_INT));
    }

    /**
     * Finds the WebView package by API level: the public API on O and later, the hidden
     * WebViewFactory method via reflection on Lollipop through N, and the stock package lookup
     * before that. Any failure just leaves WebviewVer out.
     */
    private void getSoftwareEnv(Map<String, String> deviceInfo) {
        try {
            PackageInfo webviewPkgInfo = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                webviewPkgInfo = WebView.getCurrentWebViewPackage();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Class<?> webviewFactoryClass = Class.forName("android.webkit.WebViewFactory");
                Method methodLoadedPackageInfo = webviewFactoryClass.getMethod("getLoadedPackageInfo");
                webviewPkgInfo = (PackageInfo) methodLoadedPackageInfo.invoke(null);
            } else {
                webviewPkgInfo = cordova.getActivity().getPackageManager().getPackageInfo("com.google.android.webview", 0);
            }
            if (null != webviewPkgInfo) {
                deviceInfo.put("WebviewVer", webviewPkgInfo.versionName);
            }
        } catch (Exception ignore) {
        }

        String installFrom = getInstallerPackageName();
        if (null != installFrom) {
            deviceInfo.put("installFrom", installFrom);
        }
    }

    /**
     * Reads IMEI, using the MEID when there is no IMEI unless it is all zeros, along with Android
     * ID, MCC/MNC and country codes. A missing permission throws SecurityException, which leaves
     * imei null. Only non-null values are stored.
     */
    private void GetIMEI(Map<String, String> deviceInfo) {
        String imei = null;
        String android_id = null;
        String mccCode = null;
        String mncCode = null;
        TelephonyManager tm = (TelephonyManager) cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                imei = tm.getDeviceId();
            } else {
                imei = tm.getImei();
                if (null == imei) {
                    String meid = tm.getMeid();
                    if (!"000000000000000".equals(meid)) {
                        imei = meid;
                    }
                }
            }
        } catch (SecurityException ignore) {
        }
        try {
            android_id = Settings.Secure.getString(cordova.getActivity().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception ignore) {
        }
        try {
            String providerMccMnc;
            // The SIM operator is used only when the SIM is ready, otherwise the network operator.
            // For example "310260" splits into MCC "310" and MNC "260", while an empty or
            // three-character value sets neither.
            if (TelephonyManager.SIM_STATE_READY == tm.getSimState()) {
                providerMccMnc = tm.getSimOperator();
            } else {
                providerMccMnc = null;
            }
            if (providerMccMnc == null) {
                providerMccMnc = tm.getNetworkOperator();
            }

            if (providerMccMnc != null && providerMccMnc.length() > 3) {
                mccCode = providerMccMnc.substring(0, 3);
                mncCode = providerMccMnc.substring(3);
            }
        } catch (Exception ignored) {
        }


        // On R and later the first modem with a non-empty network country wins; all codes are
        // uppercased.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int modems = tm.getActiveModemCount();
            for (int i = 0; i < modems; i++) {
                String networkCC = tm.getNetworkCountryIso(i);
                if (null != networkCC && !networkCC.isEmpty()) {
                    deviceInfo.put("CarrierCountryCode", networkCC.toUpperCase());
                    break;
                }
            }
        } else {
            String networkCC = tm.getNetworkCountryIso();
            if (null != networkCC && !networkCC.isEmpty()) {
                deviceInfo.put("CarrierCountryCode", networkCC.toUpperCase());
            }
        }
        String simCC = tm.getSimCountryIso();
        if (null != simCC && !simCC.isEmpty()) {
            deviceInfo.put("SimCountryCode", simCC.toUpperCase());
        }

        if (imei != null) {
            deviceInfo.put("imei", imei);
        }
        if (android_id != null) {
            deviceInfo.put("android_id", android_id);
        }
        if (null != mccCode) {
            deviceInfo.put("MCC", mccCode);
            deviceInfo.put("MNC", mncCode);
        }
    }

    /**
     * Takes the first configured locale, and uses only a two-letter country, so a numeric region
     * such as "419" is skipped.
     */
    private void getUserPref(Map<String, String> deviceInfo) {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = cordova.getContext().getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = cordova.getContext().getResources().getConfiguration().locale;
        }
        String country = locale.getCountry();
        if (country.length() == 2) {
            deviceInfo.put("countryCode", country.toUpperCase());
        }
    }

    /**
     * Matches exactly six colon-separated pairs of uppercase hex digits.
     */
    private final static Pattern macPattern = Pattern.compile("^([0-9A-F]{2}:){5}([0-9A-F]{2})$");
    /**
     * Reads the wlan0 hardware address first and falls back to WifiManager only if it has
     * ACCESS_WIFI_STATE. The result is uppercased and rejected when it is all zeros, starts with
     * 02:00:00:, or does not match macPattern. %02X prints bytes unsigned, so 0xAB gives "AB".
     */
    String getMac(Context context) {
        String str = null;
        try {
            Enumeration<NetworkInterface> nic = NetworkInterface.getNetworkInterfaces();
            while (nic.hasMoreElements()) {
                NetworkInterface iface = nic.nextElement();
                if (!iface.getName().equalsIgnoreCase("wlan0")) {
                    continue;
                }
                byte[] macAddr = null;
                try {
                    macAddr = iface.getHardwareAddress();
                } catch (SocketException ignored) {
                }
                if (null == macAddr || macAddr.length == 0) {
                    continue;
                }
                StringBuilder buf = new StringBuilder();
                for (byte b : macAddr) {
                    buf.append(String.format("%02X:", b));
                }
                if (buf.length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }
                str = buf.toString();
                break;
            }
        } catch (Exception ignored) {
        }
        try {
            if (null == str && hasPermission(Manifest.permission.ACCESS_WIFI_STATE)) {
                WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (wifi.isWifiEnabled()) {
                    WifiInfo info = wifi.getConnectionInfo();
                    if (null != info) {
                        String appMac = info.getMacAddress();
                        if (null != appMac) {
                            str = appMac;
                        }
                    }
                }
            }
        } catch (Exception ignore) {
        }
        if (null != str) {
            str = str.toUpperCase();
            if (str.equals("00:00:00:00:00:00") || str.startsWith("02:00:00:") || !macPattern.matcher(str).matches()) {
                str = null;
            }
        }

        return str;
    }

    /**
     * Uses reflection so Google Play services is needed only at run time; any failure, including
     * its absence, logs and adds nothing. aaidLimited is "1" when limit-ad-tracking is on.
     */
    private void getAAID(Map<String, String> deviceInfo) {
        try {
            Class<?> advertisingIdClientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Method getAdvertisingIdInfoMethod = advertisingIdClientClass.getMethod("getAdvertisingIdInfo", Context.class);
            Object adInfo = getAdvertisingIdInfoMethod.invoke(null, cordova.getActivity().getApplicationContext());
            Method getIdMethod = adInfo.getClass().getMethod("getId");
            Method isLATMethod = adInfo.getClass().getMethod("isLimitAdTrackingEnabled");

            String aaid = (String)getIdMethod.invoke(adInfo);
            Boolean isLAT = (Boolean)isLATMethod.invoke(adInfo);
            if (null != aaid && aaid.length() > 0)
            {
                deviceInfo.put("aaid", aaid);
                deviceInfo.put("aaidLimited", isLAT ? "1" : "0");
            }
        } catch (Exception ignore) {
            Log.d(TAG, "google env not present,no aaid collected");
        }
    }

    /**
     * Checks the grant for this app's own package through PackageManager.
     */
    boolean hasPermission(String name) {
        return PackageManager.PERMISSION_GRANTED ==
            cordova.getActivity().getApplicationContext().getPackageManager()
            .checkPermission(name, m_android_package_name);
    }

    /**
     * Replies 1 when the package named in args[0] resolves and 0 otherwise, including when the
     * name is not found.
     */
    void isPackageInstalled(JSONArray args, CallbackContext cb) throws JSONException {
        String appId = args.getString(0);
        PackageManager pm = cordova.getContext().getPackageManager();
        try {
            PackageInfo pkgInfo = pm.getPackageInfo(appId, 0);
            if (null != pkgInfo) {
                cb.success(1);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        cb.success(0);
    }


    /**
     * Replies with a two-element array: the runtime class name of ApplicationInfo and an object
     * holding its public fields read by reflection. Fields whose values cannot be read or put are
     * skipped.
     */
    private void getInfoEx(JSONArray args, CallbackContext callbackContext) {
        JSONArray jsonResponse = new JSONArray();
        JSONObject obj = new JSONObject();
        Context context = cordova.getContext();
        ApplicationInfo appInfo = context.getApplicationInfo();
        jsonResponse.put(appInfo.getClass().getName());

        Field[] fields = appInfo.getClass().getFields();
        for (Field f : fields) {
            if (f.isEnumConstant()) continue;
            try {
                Object value = f.get(appInfo);
                obj.put(f.getName(), value);
            } catch (IllegalAccessException | JSONException ignore) {

            }
        }
        jsonResponse.put(obj);
        callbackContext.success(jsonResponse);
    }

    /**
     * An empty installer name is mapped to null, so installFrom is left out of device info.
     */
    private String getInstallerPackageName() {
        String result = null;
        try {
            result = cordova.getContext().getPackageManager()
                .getInstallerPackageName(cordova.getContext().getPackageName());
        } catch (Exception ignore) {
        }
        if (result != null && result.isEmpty()) {
            result = null;
        }
        return result;
    }

    /**
     * Starts the system uninstall prompt for this app's own package; the args are not read.
     */
    private void uninstallPackage(final JSONArray args, final CallbackContext callbackContext) {
        String packageName = cordova.getContext().getPackageName();
        Intent intent = new Intent(Intent.ACTION_DELETE);
        intent.setData(Uri.parse("package:" + packageName));
        cordova.getContext().startActivity(intent);
    }

    /**
     * Decodes args[0] from Base64 and parses every X.509 certificate it contains, then returns
     * each one re-encoded in Base64 with line breaks. On a parse error the certificates collected
     * so far, possibly none, are still returned with OK status.
     */
    private void certParse(JSONArray args, CallbackContext callbackContext) {
        JSONArray jsonResponse = new JSONArray();
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            byte[] certBin = Base64.decode(args.getString(0), Base64.DEFAULT);
            ByteArrayInputStream certStream = new ByteArrayInputStream(certBin);
            Collection<? extends Certificate> certs = cf.generateCertificates(certStream);
            for (Certificate c : certs) {
                System.out.println(c);
                jsonResponse.put(Base64.encodeToString(c.getEncoded(), Base64.DEFAULT));
            }
        } catch (JSONException | CertificateException e) {
            e.printStackTrace();
        }

        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonResponse);
        callbackContext.sendPluginResult(pluginResult);
    }
}

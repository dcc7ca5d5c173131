package com.evrivio.sdanalytics;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queues analytics records on disk, one file per record, until they are sent. Records are sent
 * as a JSON array by POST to the "recordsUrl" of the bootstrap data stored under
 * CordovaAnalytics.BOOTSTRAP_DATA_KEY; without it they stay queued. A record queued with flag 1
 * is sent at once; the others wait for FlushRecordQueue. Sending runs on one background thread,
 * and a record file is deleted only after the server answers 200.
 */
public class AnalyticsDataStorage {
    private final static String TAG = "AnalyticsDataStorage";
    private final static String QUEUE_DIR = "sdanalytics";
    public final static String RECORDS_URL_KEY = "recordsUrl";

    private final ExecutorService m_sender = Executors.newSingleThreadExecutor();
    private File m_queueDir;
    private String m_uuid;
    private String m_channelName;
    private String m_siteName;
    private String m_subAppID;
    private String m_accountID;
    private long m_seq = 0;

    public synchronized void init(Activity activity, String uuid, String webViewDataDir, String channelName, String siteName) {
        File base = (null == webViewDataDir || webViewDataDir.isEmpty()) ? activity.getFilesDir() : new File(webViewDataDir);
        m_queueDir = new File(base, QUEUE_DIR);
        m_queueDir.mkdirs();
        m_uuid = uuid;
        m_channelName = channelName;
        m_siteName = siteName;
    }

    public synchronized void setSubAppID(String subAppID) {
        m_subAppID = subAppID;
    }

    public synchronized void setAccountID(String accountID) {
        m_accountID = accountID;
    }

    public void QueueRecord(Context ctx, String event) {
        QueueRecord(ctx, event, null, 0);
    }

    public void QueueRecord(Context ctx, String event, Map<String, String> attributes) {
        QueueRecord(ctx, event, attributes, 0);
    }

    public void QueueRecord(Context ctx, String event, Map<String, String> attributes, int flag) {
        final File file;
        try {
            JSONObject record = new JSONObject();
            record.put("event", event);
            record.put("attributes", new JSONObject(null == attributes ? new java.util.HashMap<>() : attributes));
            record.put("time", System.currentTimeMillis() / 1000);
            record.put("firstLaunchTime", PreferenceManager.getDefaultSharedPreferences(ctx)
                    .getLong(CordovaAnalytics.FIRST_LAUNCH_TIME_PREF_KEY, 0));
            synchronized (this) {
                record.put("uuid", m_uuid);
                record.put("channel", m_channelName);
                record.put("site", m_siteName);
                record.put("subAppID", m_subAppID);
                record.put("accountID", m_accountID);
                file = writeRecord(queueDir(ctx), record);
            }
        } catch (JSONException | IOException ex) {
            Log.e(TAG, "record " + event + " not queued", ex);
            return;
        }
        if (1 == flag) {
            final Context appCtx = ctx.getApplicationContext();
            m_sender.execute(() -> send(appCtx, new File[]{file}));
        }
    }

    public void FlushRecordQueue(Context ctx) {
        final Context appCtx = ctx.getApplicationContext();
        m_sender.execute(() -> {
            File[] files = queueDir(appCtx).listFiles((dir, name) -> name.endsWith(".json"));
            if (null != files && files.length > 0) {
                Arrays.sort(files);
                send(appCtx, files);
            }
        });
    }

    private synchronized File queueDir(Context ctx) {
        if (null == m_queueDir) {
            m_queueDir = new File(ctx.getFilesDir(), QUEUE_DIR);
            m_queueDir.mkdirs();
        }
        return m_queueDir;
    }

    // The name sorts in queue order, also across restarts; the record is written whole or not at all.
    private File writeRecord(File dir, JSONObject record) throws IOException {
        String name = String.format(Locale.US, "%013d-%06d", System.currentTimeMillis(), m_seq++);
        File tmp = new File(dir, name + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write(record.toString().getBytes(StandardCharsets.UTF_8));
        }
        File file = new File(dir, name + ".json");
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("cannot write " + file);
        }
        return file;
    }

    private static String recordsUrl(Context ctx) {
        String data = PreferenceManager.getDefaultSharedPreferences(ctx).getString(CordovaAnalytics.BOOTSTRAP_DATA_KEY, null);
        if (null == data) {
            return null;
        }
        try {
            String url = new JSONObject(data).optString(RECORDS_URL_KEY, "");
            return url.isEmpty() ? null : url;
        } catch (JSONException ex) {
            return null;
        }
    }

    // Runs on the sender thread only. Files already sent by an earlier task are skipped.
    private void send(Context ctx, File[] files) {
        String url = recordsUrl(ctx);
        if (null == url) {
            return;
        }
        JSONArray body = new JSONArray();
        List<File> sent = new ArrayList<>();
        for (File f : files) {
            try (InputStream in = new FileInputStream(f)) {
                byte[] data = new byte[(int) f.length()];
                int n = 0;
                while (n < data.length) {
                    int r = in.read(data, n, data.length - n);
                    if (r < 0) break;
                    n += r;
                }
                body.put(new JSONObject(new String(data, 0, n, StandardCharsets.UTF_8)));
                sent.add(f);
            } catch (IOException ignore) {
                // already sent and deleted
            } catch (JSONException ex) {
                f.delete();
            }
        }
        if (sent.isEmpty()) {
            return;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(payload);
            }
            int responseCode = connection.getResponseCode();
            connection.disconnect();
            if (HttpURLConnection.HTTP_OK == responseCode) {
                for (File f : sent) {
                    f.delete();
                }
            } else {
                Log.w(TAG, "records kept, server answered " + responseCode);
            }
        } catch (IOException ex) {
            Log.w(TAG, "records kept, send failed: " + ex);
        }
    }
}

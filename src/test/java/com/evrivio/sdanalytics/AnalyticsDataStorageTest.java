/*
 * Checks that a record whose send fails stays on disk and is sent later by a new
 * AnalyticsDataStorage working over the same files. The first storage posts to /gone, which the
 * server answers with 404, so the record remains queued. The bootstrap data is then pointed at
 * /records, and a fresh storage flushes the queue. The server's received records show the record
 * arrived exactly once, with its uuid, account and attributes intact.
 */
package com.evrivio.sdanalytics;

import static com.evrivio.sdanalytics.CordovaAnalyticsTest.drainSender;
import static com.evrivio.sdanalytics.CordovaAnalyticsTest.prefs;
import static com.evrivio.sdanalytics.CordovaAnalyticsTest.queued;
import static com.evrivio.sdanalytics.CordovaAnalyticsTest.sent;
import static org.junit.Assert.*;

import android.app.Activity;

import com.evrivio.lobbyserver.LobbyServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsDataStorageTest {
    @Test
    public void aFailedSendKeepsTheRecordOnDiskForTheNextFlushAfterARestart() throws Exception {
        LobbyServer server = LobbyServer.start(0, new File("stubs/lobby/www"));
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).get();
            String base = "https://127.0.0.1:" + server.getPort();
            prefs().edit().putString(CordovaAnalytics.BOOTSTRAP_DATA_KEY, "{\"recordsUrl\": \"" + base + "/gone\"}").commit();
            AnalyticsDataStorage storage = new AnalyticsDataStorage();
            storage.init(activity, "uuid-1", "", "lobby", "local");
            storage.setAccountID("acc1");
            storage.QueueRecord(activity, "Pay", Collections.singletonMap("OrderID", "o1"), 1);
            // Waits for the storage's sender to finish the failed post before counting the files.
            drainSender(storage);   // the server answers 404
            assertEquals(1, queued());

            prefs().edit().putString(CordovaAnalytics.BOOTSTRAP_DATA_KEY, "{\"recordsUrl\": \"" + base + "/records\"}").commit();
            AnalyticsDataStorage restarted = new AnalyticsDataStorage();
            restarted.init(activity, "uuid-1", "", "lobby", "local");
            // Flushing loads what the earlier instance left on disk. The account id still reads
            // acc1 even though restarted never set one.
            restarted.FlushRecordQueue(activity);
            drainSender(restarted);
            assertEquals(0, queued());
            JSONObject pay = sent(server, "Pay").get(0);
            assertEquals("o1", pay.getJSONObject("attributes").getString("OrderID"));
            assertEquals("uuid-1", pay.getString("uuid"));
            assertEquals("acc1", pay.getString("accountID"));
            assertEquals(1, server.records().size());
        } finally {
            server.stop();
        }
    }
}

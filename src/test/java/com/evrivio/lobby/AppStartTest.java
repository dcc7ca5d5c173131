/*
 * Starts the real MainActivity under Robolectric and sends three plugin calls through JsBridge,
 * which collects each answer into a list. The test then checks the answers: a success, an unknown
 * action and a failing start.
 */
package com.evrivio.lobby;

import static org.junit.Assert.assertEquals;

import com.evrivio.console.Console.JsBridge;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appStartsAndEachPluginAnswersThroughTheJsBridge() throws Exception {
        // setup() takes the activity through create, start and resume, so the web view and its
        // plugins exist.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        JsBridge bridge = new JsBridge(activity);
        List<JsBridge.Message> answers = new ArrayList<>();

        // Asks about the app's own package, so the answer should be 1.
        bridge.exec("CordovaAnalytics", "isPackageInstalled", new JSONArray("[\"com.evrivio.lobby\"]"), answers);
        bridge.exec("TradPlus", "nosuchaction", new JSONArray(), answers);
        bridge.exec("ResProxy", "start", new JSONArray("[[]]"), answers);

        assertEquals(3, answers.size());
        // The first answer is expected to carry the callback id "CordovaAnalytics1".
        assertEquals("CordovaAnalytics1", answers.get(0).callbackId);
        assertEquals(PluginResult.Status.OK.ordinal(), answers.get(0).status);
        assertEquals(1, answers.get(0).payload);
        assertEquals(PluginResult.Status.ERROR.ordinal(), answers.get(1).status);
        // An unknown action is expected to fail with this exact text.
        assertEquals("action [nosuchaction] not supported", answers.get(1).payload);
        assertEquals(PluginResult.Status.ERROR.ordinal(), answers.get(2).status);
        // start with an empty list as its only argument is expected to fail.
        assertEquals("error start server", answers.get(2).payload);
    }
}

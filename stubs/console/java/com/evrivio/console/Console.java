/*
 * Stand-in for the phone and for the app's web front end, which are not part of this project.
 * It starts the app under Robolectric (ACRAApplication, MainActivity, the plugins named in
 * config.xml), then reads lines from standard input and sends each into Cordova the way
 * cordova.js does from JavaScript: through the WebView's "_cordovaNative" bridge, with the
 * secret that cordova.js obtains through a "gap_init:" prompt. Every PluginResult that Cordova
 * queues for JavaScript is printed as it arrives, also results that come later.
 *
 *   <service> <action> <JSON array of args>   send an exec, as cordova.exec(...) does
 *   pause | resume | destroy                    the activity's lifecycle (leaving, coming back)
 *   wait <ms>                                   let the main looper and background work run
 */
package com.evrivio.console;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.evrivio.lobby.MainActivity;
import com.evrivio.lobbyserver.LobbyServer;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.ExposedJsApi;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Console {
    private static final String EOF = "\u0000eof";

    /** What cordova.js is to the page: exec through the exposed bridge, and the message decoding. */
    public static class JsBridge {
        /** One PluginResult as JavaScript receives it. */
        public static class Message {
            public final String callbackId;
            public final int status;
            public final boolean keepCallback;
            public final Object payload;

            Message(String callbackId, int status, boolean keepCallback, Object payload) {
                this.callbackId = callbackId;
                this.status = status;
                this.keepCallback = keepCallback;
                this.payload = payload;
            }

            @Override
            public String toString() {
                return callbackId + " status=" + status + " keepCallback=" + keepCallback + " message="
                        + (payload instanceof String ? JSONObject.quote((String) payload) : String.valueOf(payload));
            }
        }

        private final ExposedJsApi api;
        private final int secret;
        private int nextCallbackId = 1;

        public JsBridge(CordovaActivity activity) throws Exception {
            Field field = CordovaActivity.class.getDeclaredField("appView");
            field.setAccessible(true);
            WebView webView = (WebView) ((CordovaWebView) field.get(activity)).getView();
            api = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
            // cordova.js: prompt('', 'gap_init:0') chooses the online-events bridge mode and gets the secret.
            JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver() {
                @Override
                public void onJsResultComplete(JsResult r) {
                }
            });
            shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "https://localhost/", "", "gap_init:0", result);
            secret = Integer.parseInt(result.getStringResult());
        }

        /** Sends one exec; the results that came back at once are added to out. Returns the callback id. */
        public String exec(String service, String action, JSONArray args, List<Message> out) throws Exception {
            String callbackId = service + nextCallbackId++;
            decode(api.exec(secret, service, action, callbackId, args.toString()), out);
            return callbackId;
        }

        /** Retrieves what Cordova queued since, as cordova.js does after an online event. */
        public List<Message> poll() throws Exception {
            List<Message> out = new ArrayList<>();
            String encoded;
            while ((encoded = api.retrieveJsMessages(secret, true)) != null && !encoded.isEmpty()) {
                if (!decode(encoded, out)) break;
            }
            return out;
        }

        /** Decodes "<length> <message>" entries; true when a trailing '*' says more are pending. */
        private static boolean decode(String encoded, List<Message> out) throws JSONException {
            int pos = 0;
            while (encoded != null && pos < encoded.length()) {
                if (encoded.charAt(pos) == '*') return true;
                int space = encoded.indexOf(' ', pos);
                int length = Integer.parseInt(encoded.substring(pos, space));
                String message = encoded.substring(space + 1, space + 1 + length);
                pos = space + 1 + length;
                if (message.charAt(0) == 'J') continue; // JavaScript to evaluate, not a result
                boolean keepCallback = message.charAt(1) == '1';
                int idStart = message.indexOf(' ');
                int idEnd = message.indexOf(' ', idStart + 1);
                int status = Integer.parseInt(message.substring(2, idStart));
                out.add(new Message(message.substring(idStart + 1, idEnd), status, keepCallback,
                        decodePayload(message.substring(idEnd + 1))));
            }
            return false;
        }

        private static Object decodePayload(String payload) throws JSONException {
            if (payload.isEmpty()) return "";
            switch (payload.charAt(0)) {
                case 's': return payload.substring(1);
                case 'n': return new JSONTokener(payload.substring(1)).nextValue();
                case 't': return true;
                case 'f': return false;
                case 'N': return JSONObject.NULL;
                case 'A': case 'S': return "base64:" + payload.substring(1);
                case 'M': {
                    JSONArray parts = new JSONArray();
                    for (int pos = 1; pos < payload.length(); ) {
                        int space = payload.indexOf(' ', pos);
                        int end = space + 1 + Integer.parseInt(payload.substring(pos, space));
                        parts.put(decodePayload(payload.substring(space + 1, end)));
                        pos = end;
                    }
                    return parts;
                }
                default: return new JSONTokener(payload).nextValue();
            }
        }
    }

    @Test
    public void run() throws Exception {
        LobbyServer server = null;
        try {
            server = LobbyServer.start(18443, new File("stubs/lobby/www"));
            System.out.println("lobby server stand-in on https://127.0.0.1:" + server.getPort());
        } catch (Exception e) {
            System.out.println("lobby server stand-in not started here (" + e.getMessage() + ")");
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        JsBridge bridge = new JsBridge(controller.get());
        System.out.println("app started; type <service> <action> <JSON array>, pause, resume, destroy, wait <ms>");

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                String line;
                while ((line = in.readLine()) != null) lines.put(line);
            } catch (Exception ignore) {
            }
            lines.add(EOF);
        }, "console-input");
        reader.setDaemon(true);
        reader.start();

        boolean destroyed = false;
        long last = System.nanoTime();
        while (true) {
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            last = runFor(bridge, last, 0);
            if (line == null) continue;
            if (line.equals(EOF)) break;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] words = line.split("\\s+", 3);
            try {
                if (line.equals("pause")) {
                    controller.pause().stop();
                } else if (line.equals("resume")) {
                    controller.restart().resume().visible();
                } else if (line.equals("destroy")) {
                    controller.pause().stop().destroy();
                    destroyed = true;
                } else if (words[0].equals("wait") && words.length == 2) {
                    last = runFor(bridge, last, Long.parseLong(words[1]));
                } else if (words.length == 3 && !destroyed) {
                    List<JsBridge.Message> results = new ArrayList<>();
                    String callbackId = bridge.exec(words[0], words[1], new JSONArray(words[2]), results);
                    System.out.println("sent " + callbackId);
                    for (JsBridge.Message m : results) System.out.println(m);
                } else {
                    System.out.println(destroyed ? "error: the activity is destroyed" : "error: expected <service> <action> <JSON array>, pause, resume, destroy or wait <ms>");
                }
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            System.out.flush();
        }
        if (server != null) server.stop();
    }

    /** Lets the main looper catch up with real time for at least ms, printing what Cordova queued. */
    private static long runFor(JsBridge bridge, long last, long ms) throws Exception {
        long end = System.nanoTime() + ms * 1_000_000L;
        do {
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            for (JsBridge.Message m : bridge.poll()) System.out.println(m);
            System.out.flush();
            if (ms > 0) Thread.sleep(10);
        } while (System.nanoTime() < end);
        return last;
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Console.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}

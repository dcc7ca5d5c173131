/*
 * The constructor uses reflection to find the activity's web view and its native-to-JS queue, and
 * puts the queue into a mode where messages wait until they are popped. exec sends an action to
 * ResProxy. drain pops every encoded batch, splits it into Msg records, and keeps them in
 * m_received. await runs the main looper until a callback id has enough answers, and last and
 * received read from the same list.
 */
package com.evrivio.resproxy;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.NativeToJsMessageQueue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: sends actions as JavaScript does (PluginManager.exec) and reads the answers off the
 * native-to-JS queue, decoded as "S|F, keepCallback, callbackId, payload" messages.
 */
final class Bridge
{
    static final class Msg
    {
        /**
         * ok is true for an 'S' status, and keep is true when the second character is '1'.
         */
        String callbackId, payload;
        boolean ok, keep;

        /** The encoded parts of a multipart payload. */
        List<String> parts()
        {
            List<String> parts = new ArrayList<>();
            // The first payload character is skipped, and the rest is read as "length space data"
            // pieces: "M5 hello3 abc" gives ["hello", "abc"].
            for (int pos = 1; pos < payload.length(); )
            {
                int sp = payload.indexOf(' ', pos), len = Integer.parseInt(payload.substring(pos, sp));
                parts.add(payload.substring(sp + 1, sp + 1 + len));
                pos = sp + 1 + len;
            }
            return parts;
        }
    }

    final CordovaWebView webView;
    private final NativeToJsMessageQueue m_queue;
    private final List<Msg> m_received = new ArrayList<>();

    Bridge(CordovaActivity activity) throws Exception
    {
        // Reads the private fields appView and nativeToJsMessageQueue; either lookup throws
        // NoSuchFieldException when the field is not there.
        webView = (CordovaWebView) field(CordovaActivity.class, "appView").get(activity);
        m_queue = (NativeToJsMessageQueue) field(CordovaWebViewImpl.class, "nativeToJsMessageQueue").get(webView);
        m_queue.setBridgeMode(0); // the no-op mode: messages wait to be popped
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException
    {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    void exec(String action, String callbackId, String args)
    {
        // Every action goes to the ResProxy service.
        webView.getPluginManager().exec("ResProxy", action, callbackId, args);
    }

    /** The answers to callbackId so far, after waiting (running the main looper) until there are count of them. */
    List<Msg> await(String callbackId, int count)
    {
        // Gives up after 10 seconds; fail throws AssertionError, which ends the loop.
        long end = System.currentTimeMillis() + 10000;
        while (true)
        {
            // Runs the tasks posted to the main looper, so answers sent from there reach the
            // queue.
            shadowOf(Looper.getMainLooper()).idle();
            drain();
            List<Msg> mine = received(callbackId);
            // Returns every answer so far, which may be more than count.
            if (mine.size() >= count)
                return mine;
            if (System.currentTimeMillis() > end)
                fail("no answer to " + callbackId + ", got " + mine.size());
            try
            {
                // The short sleep gives background threads time to post answers.
                Thread.sleep(10);
            } catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    Msg last(String callbackId, int count)
    {
        List<Msg> mine = await(callbackId, count);
        return mine.get(mine.size() - 1);
    }

    List<Msg> received(String callbackId)
    {
        // Drains first, so messages still in the queue are included.
        drain();
        List<Msg> mine = new ArrayList<>();
        for (Msg m : m_received)
            if (m.callbackId.equals(callbackId))
                mine.add(m);
        return mine;
    }

    private void drain()
    {
        // popAndEncode returns null when the queue is empty. Each batch is a string of "length
        // space message" records, and parsing stops at a '*' where a record would begin.
        for (String s; (s = m_queue.popAndEncode(false)) != null; )
            for (int pos = 0; pos < s.length() && s.charAt(pos) != '*'; )
            {
                int sp = s.indexOf(' ', pos), len = Integer.parseInt(s.substring(pos, sp));
                String enc = s.substring(sp + 1, sp + 1 + len);
                pos = sp + 1 + len;
                // For "7 S0 cb x" the message is "S0 cb x": a is 2 and b is 5, giving callback id
                // "cb", payload "x", ok true and keep false.
                int a = enc.indexOf(' '), b = enc.indexOf(' ', a + 1);
                Msg m = new Msg();
                m.ok = enc.charAt(0) == 'S';
                m.keep = enc.charAt(1) == '1';
                m.callbackId = enc.substring(a + 1, b);
                m.payload = enc.substring(b + 1);
                m_received.add(m);
            }
    }
}

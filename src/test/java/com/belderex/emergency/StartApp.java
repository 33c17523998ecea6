package com.belderex.emergency;

import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: plays the host, as Android would launch the app, then posts each web-app call from
 * the file named by -Dcalls (one JSON object a line) and prints the bridge's reply.
 * Run: mvn -q test -Dtest=StartApp -Dcalls=calls.jsonl
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        WebApp app = new WebApp();
        System.out.println("Loaded: " + shadowOf(app.webView).getLastLoadedUrl());
        System.out.println("Plugins: " + app.plugins());
        String calls = System.getProperty("calls");
        if (calls == null) return;
        for (String line : Files.readAllLines(Paths.get(calls))) {
            if (line.isBlank()) continue;
            String id = new JSONObject(line).getString("callbackId");
            app.post(line);
            JSONObject reply = app.reply(id);
            System.out.println("> " + line);
            System.out.println("< " + (reply == null ? "(no reply)" : "window.Capacitor.fromNative(" + reply + ")"));
        }
    }
}

package com.belderex.emergency;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Plays the device and the web app: sets the phone's WebView package, starts MainActivity as
 * Android does, posts the web app's calls to Capacitor's bridge and keeps every reply the bridge
 * evaluates back in the WebView.
 */
final class WebApp {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final Bridge bridge;
    final WebView webView;
    /** Each window.Capacitor.fromNative(...) reply, as its JSON, in order. */
    final List<JSONObject> replies = new ArrayList<>();
    private final Looper pluginLooper;
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    private String lastScript;
    private int nextId = 1;

    WebApp() throws Exception {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = activity.getBridge();
        webView = bridge.getWebView();
        pluginLooper = ((HandlerThread) field("handlerThread")).getLooper();
        idle();
    }

    /** The plugin ids that the bridge registered. */
    TreeSet<String> plugins() throws Exception {
        return new TreeSet<>(((Map<String, ?>) field("plugins")).keySet());
    }

    private Object field(String name) throws Exception {
        Field f = Bridge.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(bridge);
    }

    /** Posts one call as the web app does, and returns the bridge's reply to it. */
    JSONObject call(String pluginId, String method, String options) throws Exception {
        String id = post(pluginId, method, options);
        JSONObject reply = reply(id);
        if (reply == null) throw new AssertionError("no reply to " + pluginId + "." + method);
        return reply;
    }

    /** Posts one call and returns its callbackId, without waiting for a reply. */
    String post(String pluginId, String method, String options) throws Exception {
        String id = String.valueOf(nextId++);
        post(new JSONObject().put("callbackId", id).put("pluginId", pluginId)
                .put("methodName", method).put("options", new JSONObject(options)).toString());
        return id;
    }

    void post(String json) {
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(json);
        idle();
    }

    /** Listens to a plugin's event as the web app does; returns the listener's callbackId. */
    String listen(String pluginId, String eventName) throws Exception {
        return post(pluginId, "addListener", new JSONObject().put("eventName", eventName).toString());
    }

    /** The last reply for a callbackId, or null. */
    JSONObject reply(String callbackId) {
        List<JSONObject> all = replies(callbackId);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** Every reply for a callbackId: for a listener, each event's data. */
    List<JSONObject> replies(String callbackId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : replies) if (callbackId.equals(r.optString("callbackId"))) out.add(r);
        return out;
    }

    /** Runs the plugins' thread and the main thread until neither has work, keeping each reply. */
    void idle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 100; i++) {
            shadowOf(pluginLooper).idle();
            if (main.isIdle()) return;
            while (!main.isIdle()) {
                main.runOneTask();
                String js = shadowOf(webView).getLastEvaluatedJavascript();
                if (js == lastScript || js == null || !js.startsWith(FROM_NATIVE)) continue;
                lastScript = js;
                try {
                    replies.add(new JSONObject(js.substring(FROM_NATIVE.length(), js.length() - 1)));
                } catch (org.json.JSONException e) {
                    throw new AssertionError(js, e);
                }
            }
        }
    }
}

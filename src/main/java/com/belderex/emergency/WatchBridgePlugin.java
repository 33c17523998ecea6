/*
 * Pushes the phone app's session state to a connected watch through the Wearable data layer and
 * reports whether any watch is connected. setSession checks the call's fields, fills one DataMap
 * for the chosen payload and puts it as an urgent data item. status asks the node client for
 * connected nodes. Both methods build their JavaScript reply from the private status helper, so
 * callers always see the same four flags, and a failing Wearable call resolves with
 * supported=false instead of rejecting.
 */
package com.belderex.emergency;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

/**
 * Forwards the signed-in state from the phone app to the Wear OS watch.
 *
 * The payload is written to the Wearable Data Layer as a single DataMap at /gtv/session.
 *
 * Exactly one of three payloads is sent:
 *   - signed out:          signedOut=true;
 *   - normal (a device token): token, name, user, office, server, nearby;
 *   - shell:               mode:"shell", office, tz, server.
 * Every payload also carries an "at" timestamp.
 */
@CapacitorPlugin(name = "WatchBridge")
public class WatchBridgePlugin extends Plugin {

    /**
     * Every write uses this one path, so each setSession call replaces the previous payload
     * instead of adding another item.
     */
    private static final String DATA_PATH = "/gtv/session";
    /**
     * The longest device token accepted; with the check in the token branch, tokens of 16 to 200
     * characters are accepted.
     */
    private static final int MAX_TOKEN_LEN = 200;
    private static final int MAX_OFFICE_LEN = 40;

    @PluginMethod
    public void setSession(final PluginCall call) {
        PutDataMapRequest request = PutDataMapRequest.create(DATA_PATH);
        DataMap map = request.getDataMap();
        if (Boolean.TRUE.equals(call.getBoolean("signedOut"))) {
            // Signed out: only the flag is sent.
            map.putBoolean("signedOut", true);
        } else if ("shell".equals(call.getString("mode", ""))) {
            // Shell mode: only office, time zone and server are sent.
            String office = call.getString("office", "");
            // The office must be 1 to 40 characters; because the default is "", a missing office
            // counts as empty and is rejected.
            if (office == null || office.isEmpty() || office.length() > MAX_OFFICE_LEN) {
                call.reject("No office to send.");
                return;
            }
            map.putString("mode", "shell");
            map.putString("office", office);
            map.putString("tz", call.getString("tz", ""));
            map.putString("server", call.getString("server", ""));
        } else {
            String token = call.getString("token");
            if (token == null || token.length() < 16 || token.length() > MAX_TOKEN_LEN) {
                call.reject("No device token to send.");
                return;
            }
            map.putString("token", token);
            map.putString("name", call.getString("name", ""));
            map.putString("user", call.getString("user", ""));
            map.putString("office", call.getString("office", ""));
            map.putString("server", call.getString("server", ""));
            JSObject nearby = call.getObject("nearby");
            // Only the sid field of nearby is forwarded; a missing object or a missing sid both
            // send "".
            map.putString("nearby", nearby != null ? nearby.optString("sid", "") : "");
        }
        // A timestamp makes every write a change to the DataItem.
        map.putLong("at", System.currentTimeMillis());
        // setUrgent asks the data layer to deliver the item promptly rather than batching it.
        PutDataRequest putRequest = request.asPutDataRequest().setUrgent();
        // On success the reply has supported=true and every other flag false; on failure the call
        // still resolves, with all four flags false.
        Wearable.getDataClient(getContext()).putDataItem(putRequest)
                .addOnSuccessListener(item -> call.resolve(status(true)))
                .addOnFailureListener(e -> call.resolve(status(false)));
    }

    @PluginMethod
    public void status(final PluginCall call) {
        Wearable.getNodeClient(getContext()).getConnectedNodes()
                .addOnSuccessListener(nodes -> {
                    JSObject out = status(true);
                    // Any connected node counts as both paired and reachable, while installed
                    // stays false.
                    out.put("paired", !nodes.isEmpty());
                    out.put("reachable", !nodes.isEmpty());
                    call.resolve(out);
                })
                .addOnFailureListener(e -> call.resolve(status(false)));
    }

    /**
     * Template reply with paired, installed and reachable false; only supported varies.
     */
    private JSObject status(boolean supported) {
        JSObject out = new JSObject();
        out.put("supported", supported);
        out.put("paired", false);
        out.put("installed", false);
        out.put("reachable", false);
        return out;
    }
}

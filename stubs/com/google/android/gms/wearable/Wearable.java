/*
 * Stand-in for Google Play services' Wearable data layer (no Play services or watch here): only the
 * members that WatchBridgePlugin calls, keeping its data items in memory in Wearable.
 */
package com.google.android.gms.wearable;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Wearable {
    /** The data items put so far, by path; a put on the same path replaces its item. */
    public static final Map<String, DataItem> dataItems = new HashMap<>();
    /** The watches connected now; a run adds one to connect a watch. */
    public static final List<Node> connectedNodes = new ArrayList<>();
    /** False plays a phone whose data layer is unavailable: every call fails. */
    public static boolean available = true;

    private Wearable() {
    }

    public static DataClient getDataClient(Context context) {
        return new DataClient();
    }

    public static NodeClient getNodeClient(Context context) {
        return new NodeClient();
    }
}

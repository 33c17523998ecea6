/*
 * Stand-in for Google Play services' Wearable data layer (no Play services or watch here): only the
 * members that WatchBridgePlugin calls, keeping its data items in memory in Wearable.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class NodeClient {
    public Task<List<Node>> getConnectedNodes() {
        if (!Wearable.available) return Tasks.forException(new IllegalStateException("Wearable API unavailable"));
        return Tasks.forResult(new ArrayList<>(Wearable.connectedNodes));
    }
}

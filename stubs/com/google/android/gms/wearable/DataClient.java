/*
 * Stand-in for Google Play services' Wearable data layer (no Play services or watch here): only the
 * members that WatchBridgePlugin calls, keeping its data items in memory in Wearable.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DataClient {
    public Task<DataItem> putDataItem(PutDataRequest request) {
        if (!Wearable.available) return Tasks.forException(new IllegalStateException("Wearable API unavailable"));
        Wearable.dataItems.put(request.getPath(), request);
        return Tasks.forResult(request);
    }
}

/*
 * Stand-in for Google Play services' Wearable data layer (no Play services or watch here): only the
 * members that WatchBridgePlugin calls, keeping its data items in memory in Wearable.
 */
package com.google.android.gms.wearable;

public class PutDataMapRequest {
    private final PutDataRequest request;

    private PutDataMapRequest(String path) {
        request = new PutDataRequest(path);
    }

    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(path);
    }

    public DataMap getDataMap() {
        return request.getDataMap();
    }

    public PutDataRequest asPutDataRequest() {
        return request;
    }
}

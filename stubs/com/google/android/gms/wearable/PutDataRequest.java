/*
 * Stand-in for Google Play services' Wearable data layer (no Play services or watch here): only the
 * members that WatchBridgePlugin calls, keeping its data items in memory in Wearable.
 */
package com.google.android.gms.wearable;

/** Doubles as the DataItem that the data layer keeps for it. */
public class PutDataRequest implements DataItem {
    private final String path;
    private final DataMap dataMap = new DataMap();
    private boolean urgent;

    PutDataRequest(String path) {
        this.path = path;
    }

    public PutDataRequest setUrgent() {
        urgent = true;
        return this;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public DataMap getDataMap() {
        return dataMap;
    }

    @Override
    public boolean isUrgent() {
        return urgent;
    }
}

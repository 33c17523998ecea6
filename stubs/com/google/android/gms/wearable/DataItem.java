/*
 * Stand-in for Google Play services' Wearable data layer (no Play services or watch here): only the
 * members that WatchBridgePlugin calls, keeping its data items in memory in Wearable.
 */
package com.google.android.gms.wearable;

/** An item stored in the data layer: its path, its map and whether it was sent urgent. */
public interface DataItem {
    String getPath();

    DataMap getDataMap();

    boolean isUrgent();
}

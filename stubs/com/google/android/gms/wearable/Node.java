/*
 * Stand-in for Google Play services' Wearable data layer (no Play services or watch here): only the
 * members that WatchBridgePlugin calls, keeping its data items in memory in Wearable.
 */
package com.google.android.gms.wearable;

/** A connected watch. */
public interface Node {
    String getId();
}

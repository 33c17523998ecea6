/*
 * Exposes Bluetooth LE mesh, Eddystone and sighting scans, plus coarse location updates, to the
 * JavaScript side of a Capacitor app, and reports each through notifyListeners events. The mesh
 * serves the payload set by setMeshPayload from a GATT server and advertises the caller's service
 * UUID. It also scans for that UUID: each match goes through readPeer, which connects as a client,
 * reads the peer's payload characteristic and emits meshPeer. Sighting advertises an 8-byte id as
 * service data while scanning for other ids. Each start checks permission first, possibly
 * finishing in a permission callback, and resolves without change while its feature runs. The
 * meshOn and sightOn flags make late callbacks stop acting, and handleOnDestroy tears everything
 * down.
 */
package com.belderex.emergency;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Grove BLE mesh and sightings for Android.
 *
 *   startMesh({ serviceUuid })   stopMesh()   setMeshPayload({ value })
 *   emits `meshPeer` { value, peer }   `eddystone` { namespace, instance, rssi }
 */
@CapacitorPlugin(
    name = "GroveBle",
    permissions = {
        // Android 12+ runtime permissions.
        @Permission(strings = { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT }, alias = "ble31"),
        // Android 11 and below need location to scan.
        @Permission(strings = { Manifest.permission.ACCESS_FINE_LOCATION }, alias = "location"),
    }
)
public class GroveBlePlugin extends Plugin {
    // Characteristic UUID under the caller-supplied service, used both by the local GATT server
    // and when reading peers, so both sides must use the same value.
    private static final UUID PAYLOAD_UUID = UUID.fromString("6E7F1A52-47C0-4D6B-9B1E-5A0C6E1D2F12");
    // Minimum gap between two read attempts on the same peer address; readPeer stamps lastRead
    // before connecting, so a failed attempt also waits the full 10 s.
    private static final long  REREAD_MS   = 10_000;
    // Hard ceiling for one peer link (connect + service discovery + read): if a peer wedges
    // part-way, the link is torn down.
    private static final long  PEER_TIMEOUT_MS = 15_000;
    // Eddystone's 16-bit service UUID in the Bluetooth base UUID; used both as the scan filter and
    // as the key into each scan record's service data.
    private static final ParcelUuid EDDYSTONE = ParcelUuid.fromString("0000FEAA-0000-1000-8000-00805F9B34FB");

    private BluetoothGattServer gattServer;
    private BluetoothLeAdvertiser advertiser;
    private AdvertiseCallback advertiseCallback;
    private ScanCallback meshScan, eddyScan;
    private UUID serviceUuid;
    // Replaced whole by setMeshPayload rather than modified, and the read handler copies the
    // reference once per request, so one response is built from a single array.
    private byte[] payload = new byte[0];
    // volatile because plugin methods write it while Bluetooth callbacks read it on other threads;
    // clearing it makes pending readPeer, connection and deliver callbacks bail out.
    private volatile boolean meshOn = false;
    // Address to time of last read attempt in ms; locked because scan callbacks call readPeer.
    private final Map<String, Long> lastRead = new HashMap<>();
    // Non-null exactly while location updates are registered; startSignificantChange treats it as
    // its already-running flag.
    private LocationListener locationListener;

    // The live mesh client links and the handler that runs their timeouts.
    private final Set<BluetoothGatt> peers = new HashSet<>();
    // Runs the per-peer timeouts on the main thread; closeAllPeers drops everything queued on it.
    private final Handler main = new Handler(Looper.getMainLooper());

    // Returns null when the Bluetooth system service is missing; callers also check isEnabled
    // before use.
    private BluetoothAdapter adapter() {
        BluetoothManager bm = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        return bm == null ? null : bm.getAdapter();
    }

    // ---------------- permissions ----------------

    private boolean blePermitted() {
        // From SDK 31 (Android 12) the ble31 alias is checked; earlier releases gate BLE on fine
        // location instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return getPermissionState("ble31") == PermissionState.GRANTED;
        return getPermissionState("location") == PermissionState.GRANTED;
    }

    // Requests only when not already permitted; the named callback then re-checks and either
    // rejects or continues the start, so callers return right after this.
    private void withBlePermission(PluginCall call, String callback) {
        if (blePermitted()) return;
        String alias = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? "ble31" : "location";
        requestPermissionForAlias(alias, call, callback);
    }

    // ---------------- mesh ----------------

    @PluginMethod
    public void startMesh(PluginCall call) {
        // Checked before the permission check, so a missing value (fromString throws on null) or
        // malformed UUID rejects without prompting. The UUID is taken only in doStartMesh, once
        // the mesh really starts, so a start on a running mesh keeps the UUID that it serves.
        try { UUID.fromString(call.getString("serviceUuid")); }
        catch (Exception e) { call.reject("serviceUuid must be a UUID"); return; }

        if (!blePermitted()) { withBlePermission(call, "meshPermission"); return; }
        doStartMesh(call);
    }

    // Invoked after the permission prompt with the same call; a denial rejects it rather than
    // asking again.
    @PermissionCallback
    private void meshPermission(PluginCall call) {
        if (!blePermitted()) { call.reject("Bluetooth permission denied"); return; }
        doStartMesh(call);
    }

    // A second start while meshOn resolves without rebuilding anything. meshOn is set before the
    // server opens and reset if openGattServer returns null, so a failed start can be retried.
    private void doStartMesh(PluginCall call) {
        BluetoothAdapter a = adapter();
        if (a == null || !a.isEnabled()) { call.reject("Bluetooth is off"); return; }
        if (meshOn) { call.resolve(); return; }
        meshOn = true;
        serviceUuid = UUID.fromString(call.getString("serviceUuid"));

        // Server: hosts our payload characteristic for anyone who scans it.
        BluetoothManager bm = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        gattServer = bm.openGattServer(getContext(), new BluetoothGattServerCallback() {
            @Override public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
                                                               BluetoothGattCharacteristic characteristic) {
                // The payload is up to 500 bytes, so answer long reads: Android reads in chunks and
                // advances the offset, and an offset past the end is an error that ends the read.
                BluetoothGattServer server = gattServer;
                if (server == null) return;
                byte[] full = payload;
                // An offset equal to the length is allowed and returns an empty slice with
                // success, which tells the reader the value is complete; only an offset past the
                // end is an error.
                if (offset > full.length) {
                    server.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset, null);
                    return;
                }
                // Example: a 500-byte payload read at offset 22 returns the remaining 478 bytes.
                byte[] slice = new byte[full.length - offset];
                System.arraycopy(full, offset, slice, 0, slice.length);
                server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, slice);
            }
        });
        if (gattServer == null) { meshOn = false; call.reject("Bluetooth GATT server unavailable"); return; }
        // The service carries the caller's UUID and one read-only characteristic, so peers can
        // fetch the payload but never write it.
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(
                PAYLOAD_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(ch);
        gattServer.addService(service);

        // Advertise the service so others scanning for it find us.
        advertiser = a.getBluetoothLeAdvertiser();
        // With no advertiser the server and scan still run, but other devices cannot find this one
        // by scanning.
        if (advertiser != null) {
            // Overrides nothing; it serves only as the handle that stopMesh and handleOnDestroy
            // pass to stopAdvertising.
            advertiseCallback = new AdvertiseCallback() {};
            // Connectable so peers can open the GATT link that their readPeer needs; timeout 0
            // keeps advertising until stopped.
            AdvertiseSettings settings = new AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                    .setConnectable(true).setTimeout(0).build();
            // Only the service UUID is advertised, without the device name; the payload itself is
            // reachable only through a GATT read.
            AdvertiseData data = new AdvertiseData.Builder()
                    .setIncludeDeviceName(false)
                    .addServiceUuid(new ParcelUuid(serviceUuid)).build();
            advertiser.startAdvertising(settings, data, advertiseCallback);
        }

        // Scan for other Grove devices and read their payload.
        BluetoothLeScanner scanner = a.getBluetoothLeScanner();
        if (scanner != null) {
            // Fires for every matching advertisement, often repeatedly for the same peer;
            // readPeer's per-address throttle limits this to one connection attempt per REREAD_MS.
            meshScan = new ScanCallback() {
                @Override public void onScanResult(int callbackType, ScanResult result) {
                    readPeer(result.getDevice());
                }
            };
            List<ScanFilter> filters = Collections.singletonList(
                    new ScanFilter.Builder().setServiceUuid(new ParcelUuid(serviceUuid)).build());
            scanner.startScan(filters,
                    new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build(), meshScan);
        }
        call.resolve();
    }

    @PluginMethod
    public void setMeshPayload(PluginCall call) {
        // A missing value becomes an empty payload, and the new bytes serve the next read without
        // restarting the mesh. Example: a 600-byte UTF-8 string keeps its first 500 bytes.
        byte[] data = call.getString("value", "").getBytes(StandardCharsets.UTF_8);
        payload = data.length > 500 ? Arrays.copyOf(data, 500) : data;
        call.resolve();
    }

    @PluginMethod
    public void stopMesh(PluginCall call) {
        // Cleared first so callbacks already in flight stop connecting and delivering while the
        // radios shut down.
        meshOn = false;
        BluetoothAdapter a = adapter();
        // Exceptions are swallowed so closeAllPeers and resolve always run.
        try {
            // Stop advertising the mesh first, then scanning, then the server.
            if (advertiser != null && advertiseCallback != null) advertiser.stopAdvertising(advertiseCallback);
            if (a != null && a.getBluetoothLeScanner() != null && meshScan != null) a.getBluetoothLeScanner().stopScan(meshScan);
            if (gattServer != null) { gattServer.close(); gattServer = null; }
        } catch (Exception ignored) {}
        closeAllPeers();
        // Nulling the handles makes the next doStartMesh create fresh ones; serviceUuid, payload
        // and lastRead are kept.
        advertiser = null; advertiseCallback = null; meshScan = null;
        call.resolve();
    }

    // Read one peer's payload, at most once per REREAD_MS for each address. Every link is tracked
    // and closed after PEER_TIMEOUT_MS if it has not finished by then.
    private void readPeer(BluetoothDevice device) {
        // Checked here because scan results can still arrive after stopMesh has cleared the flag.
        if (!meshOn) return;
        final String addr = device.getAddress();
        long now = System.currentTimeMillis();
        // Stamped before connecting. Example: an address read at t=0 is skipped when seen at 9,999
        // ms and tried again from 10,000 ms on.
        synchronized (lastRead) {
            Long last = lastRead.get(addr);
            if (last != null && now - last < REREAD_MS) return;
            lastRead.put(addr, now);
        }
        // autoConnect false makes one direct attempt instead of waiting in the background;
        // TRANSPORT_LE asks for an LE link to the peer.
        BluetoothGatt gatt = device.connectGatt(getContext(), false,
                new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                // Any disconnect, failed status or stopped mesh ends the link, so each link serves
                // a single read.
                if (newState != BluetoothProfile.STATE_CONNECTED || status != BluetoothGatt.GATT_SUCCESS || !meshOn) {
                    closePeer(g); return;
                }
                // Discover services before reading the payload.
                if (!g.discoverServices()) closePeer(g);
            }
            @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
                // A missing service or characteristic, or serviceUuid being null, closes the link;
                // so does false from readCharacteristic, which means no read was queued.
                BluetoothGattService s = serviceUuid == null ? null : g.getService(serviceUuid);
                BluetoothGattCharacteristic ch = s == null ? null : s.getCharacteristic(PAYLOAD_UUID);
                if (!meshOn || ch == null || !g.readCharacteristic(ch)) closePeer(g);
            }
            // API 33+: the value arrives as an argument.
            @Override public void onCharacteristicRead(BluetoothGatt g,
                                                       BluetoothGattCharacteristic c,
                                                       byte[] value, int status) {
                // deliver drops failed or null reads; the link is closed whatever the outcome.
                deliver(value, status, addr);
                closePeer(g);
            }
            // Before API 33: the value is read from the characteristic.
            @SuppressWarnings("deprecation")
            @Override public void onCharacteristicRead(BluetoothGatt g,
                                                       BluetoothGattCharacteristic c, int status) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return; // the new override delivers this read
                byte[] value = c.getValue();
                deliver(value, status, addr);
                closePeer(g);
            }
        }, BluetoothDevice.TRANSPORT_LE);
        // A null return means no link exists, so nothing is tracked and no timeout is scheduled.
        if (gatt == null) return;
        // Tracked so closeAllPeers can reach links still in progress. The timeout posted next also
        // fires after a finished read; closePeer then runs on a link already removed, and any
        // exception there is swallowed.
        synchronized (peers) { peers.add(gatt); }
        // A peer that connects but never finishes reading must not stay open.
        main.postDelayed(() -> closePeer(gatt), PEER_TIMEOUT_MS);
    }

    /** Tear one mesh link down. */
    private void closePeer(BluetoothGatt g) {
        // Removing an absent link does nothing, so calls from the callback, the timeout and
        // closeAllPeers can overlap.
        synchronized (peers) { peers.remove(g); }
        try { g.disconnect(); g.close(); } catch (Exception ignored) {}
    }

    /** Drop every live link and pending timeout: on stopMesh, and on destroy. */
    private void closeAllPeers() {
        ArrayList<BluetoothGatt> all;
        // Copied and cleared under the lock, then closed from the copy, since closePeer removes
        // from peers and would otherwise change the set being iterated.
        synchronized (peers) { all = new ArrayList<>(peers); peers.clear(); }
        for (BluetoothGatt g : all) closePeer(g);
        // Passing null removes every pending callback on main, which in this class are only the
        // peer timeouts.
        main.removeCallbacksAndMessages(null);
    }

    private void deliver(byte[] value, int status, String addr) {
        // Results are dropped once the mesh stops, on any non-success status, or with a null
        // value; an empty read still emits an empty string.
        if (!meshOn || status != BluetoothGatt.GATT_SUCCESS || value == null) return;
        JSObject out = new JSObject();
        // Decoded as UTF-8 to match setMeshPayload's encoding; peer is the remote device's
        // Bluetooth address.
        out.put("value", new String(value, StandardCharsets.UTF_8));
        out.put("peer", addr);
        notifyListeners("meshPeer", out);
    }

    // ---------------- Eddystone ----------------

    @PluginMethod
    public void startEddystone(PluginCall call) {
        if (!blePermitted()) { withBlePermission(call, "eddystonePermission"); return; }
        doStartEddystone(call);
    }

    @PermissionCallback
    private void eddystonePermission(PluginCall call) {
        if (!blePermitted()) { call.reject("Bluetooth permission denied"); return; }
        doStartEddystone(call);
    }

    private void doStartEddystone(PluginCall call) {
        BluetoothAdapter a = adapter();
        if (a == null || !a.isEnabled() || a.getBluetoothLeScanner() == null) { call.reject("Bluetooth is off"); return; }
        // eddyScan doubles as the running flag, so a repeat start resolves without a second scan.
        if (eddyScan != null) { call.resolve(); return; }
        eddyScan = new ScanCallback() {
            @Override public void onScanResult(int callbackType, ScanResult result) {
                if (result.getScanRecord() == null) return;
                byte[] d = result.getScanRecord().getServiceData(EDDYSTONE);
                // Only frame type 0x00 (UID) is decoded; 18 bytes are needed because the namespace
                // spans bytes 2 to 11 and the instance bytes 12 to 17, with byte 1 skipped.
                if (d == null || d.length < 18 || d[0] != 0x00) return;
                JSObject out = new JSObject();
                out.put("namespace", hex(d, 2, 10));
                out.put("instance", hex(d, 12, 6));
                out.put("rssi", result.getRssi());
                notifyListeners("eddystone", out);
            }
        };
        List<ScanFilter> filters = Collections.singletonList(
                new ScanFilter.Builder().setServiceUuid(EDDYSTONE).build());
        // Low-power mode reports beacons less often than the sighting scan's low-latency mode.
        a.getBluetoothLeScanner().startScan(filters,
                new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build(), eddyScan);
        call.resolve();
    }

    // The caller keeps off+len within b; each byte becomes two lowercase hex digits, so hex(d, 2,
    // 10) gives 20 characters.
    private static String hex(byte[] b, int off, int len) {
        StringBuilder s = new StringBuilder();
        for (int i = off; i < off + len; i++) s.append(String.format("%02x", b[i]));
        return s.toString();
    }

    // ---------------- significant-change wake (no BLE radio) ----------------

    @PluginMethod
    public void startSignificantChange(PluginCall call) {
        // Only checks the location permission and never requests it, so it must already have been
        // granted.
        if (getPermissionState("location") != PermissionState.GRANTED) {
            call.reject("Location permission not granted");
            return;
        }
        // A second start while updates are active resolves without registering another listener.
        if (locationListener != null) { call.resolve(); return; }
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationListener() {
            @Override public void onLocationChanged(Location loc) {
                JSObject out = new JSObject();
                out.put("latitude", loc.getLatitude());
                out.put("longitude", loc.getLongitude());
                out.put("accuracy", loc.getAccuracy());
                notifyListeners("significantLocation", out);
            }
            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onProviderDisabled(String provider) {}
        };
        try {
            // The network provider is preferred when enabled; otherwise GPS is used.
            String provider = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
            // Updates at most every 5 minutes and 200 m.
            lm.requestLocationUpdates(provider, 300_000, 200f, locationListener);
            call.resolve();
        } catch (Exception e) {
            // Reset so the next call is not taken for an already-running listener and can try
            // again.
            locationListener = null;
            call.reject("Location is off");
        }
    }

    // ---------------- lifecycle ----------------

    @Override protected void handleOnDestroy() {
        // Both flags drop first so mesh callbacks and advertiseSightingId stop acting during
        // teardown.
        meshOn = false;
        sightOn = false;
        BluetoothAdapter a = adapter();
        // Fetched once and shared by all the guarded stops below.
        BluetoothLeScanner scanner = a == null ? null : a.getBluetoothLeScanner();
        BluetoothLeAdvertiser adv = a == null ? null : a.getBluetoothLeAdvertiser();
        // Each stop is isolated: one throwing must not skip the rest. The callbacks are nulled
        // below, but the stops all come first, each in its own guard.
        if (scanner != null) { try { if (meshScan != null) scanner.stopScan(meshScan); } catch (Exception ignored) {} }
        if (scanner != null) { try { if (eddyScan != null) scanner.stopScan(eddyScan); } catch (Exception ignored) {} }
        if (scanner != null) { try { if (sightScan != null) scanner.stopScan(sightScan); } catch (Exception ignored) {} }
        if (adv != null) { try { if (advertiseCallback != null) adv.stopAdvertising(advertiseCallback); } catch (Exception ignored) {} }
        if (adv != null) { try { if (sightAdvertise != null) adv.stopAdvertising(sightAdvertise); } catch (Exception ignored) {} }
        try { if (gattServer != null) gattServer.close(); } catch (Exception ignored) {}
        closeAllPeers();
        try { if (locationListener != null) ((LocationManager) getContext()
                .getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener); } catch (Exception ignored) {}
        // With the handles null, each start method builds fresh ones, since eddyScan and
        // locationListener also act as running flags.
        gattServer = null; advertiser = null; advertiseCallback = null;
        meshScan = null; eddyScan = null; sightAdvertise = null; sightScan = null;
        locationListener = null;
    }

    // ---------------- local sighting ----------------
    // Advertise the 8-byte ephemeral id as service data, scan for the same service data
    // around us, and tell the JavaScript side which ids were heard.

    private static final ParcelUuid SIGHT_UUID =
        ParcelUuid.fromString("6E7F1A52-47C0-4D6B-9B1E-5A0C6E1D2F13");

    // Handle of the current sighting advertisement; replaced each time advertiseSightingId
    // restarts it.
    private AdvertiseCallback sightAdvertise;
    private ScanCallback sightScan;
    // advertiseSightingId does nothing while this is false.
    private boolean sightOn = false;
    // Either empty or exactly 8 bytes, since it is only assigned from hexToBytes or reset to
    // empty.
    private byte[] sightId = new byte[0];
    // ephemeral id hex -> last reported at, so the same id is not reported in a burst.
    // Shared between the scan callback and the plugin methods, hence the lock.
    private final Map<String, Long> sightLast = new HashMap<>();

    // Locale.US keeps the digits ASCII, and %x treats a byte as unsigned, so -1 gives ff and 8
    // bytes always give 16 characters.
    private static String bytesToHex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format(Locale.US, "%02x", b));
        return s.toString();
    }

    // Anything but exactly 16 characters, or a pair that is not hex, yields an empty array, which
    // callers reject. Example: a pair ff parses to 255 and the byte cast stores -1.
    private static byte[] hexToBytes(String hex) {
        if (hex == null || hex.length() != 16) return new byte[0];
        byte[] out = new byte[8];
        try {
            for (int i = 0; i < 8; i++) {
                out[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            }
        } catch (NumberFormatException e) {
            return new byte[0];
        }
        return out;
    }

    private void advertiseSightingId() {
        BluetoothAdapter a = adapter();
        // Does nothing unless sighting is on and the id is 8 bytes, so while sighting is off
        // setSightingId only stores the id.
        if (a == null || !sightOn || sightId.length != 8) return;
        BluetoothLeAdvertiser adv = a.getBluetoothLeAdvertiser();
        if (adv == null) return;
        // Stopping the old advertisement first keeps a single sighting advertisement running,
        // carrying the current id.
        try { if (sightAdvertise != null) adv.stopAdvertising(sightAdvertise); } catch (Exception ignored) {}
        sightAdvertise = new AdvertiseCallback() {};
        // Non-connectable because the id travels in the advertisement itself; low latency trades
        // power for faster discovery by nearby scanners.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setConnectable(false)
            .setTimeout(0).build();
        // The 8 id bytes go in as service data under SIGHT_UUID, exactly the shape the scan
        // callback accepts.
        AdvertiseData data = new AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .addServiceData(SIGHT_UUID, sightId)
            .build();
        adv.startAdvertising(settings, data, sightAdvertise);
    }

    @PluginMethod
    public void startSighting(PluginCall call) {
        if (!blePermitted()) { withBlePermission(call, "sightingPermission"); return; }
        doStartSighting(call);
    }

    @PermissionCallback
    private void sightingPermission(PluginCall call) {
        if (!blePermitted()) { call.reject("Bluetooth permission denied"); return; }
        doStartSighting(call);
    }

    private void doStartSighting(PluginCall call) {
        BluetoothAdapter a = adapter();
        if (a == null || !a.isEnabled()) { call.reject("Bluetooth is off"); return; }
        // Validate the id before the already-on shortcut.
        sightId = hexToBytes(call.getString("id", ""));
        if (sightId.length != 8) { call.reject("id must be 16 hex characters"); return; }
        // The default floor is -85 dBm: a result at -90 is ignored, one at -80 passes. The scan
        // callback created on the first start captures it, so a repeat start's floor does not
        // reach a running scan.
        final int floor = call.getInt("rssiFloor", -85);
        // Already sighting: just advertise the id we were handed and stay on.
        if (sightOn) { advertiseSightingId(); call.resolve(); return; }
        sightOn = true;
        advertiseSightingId();
        BluetoothLeScanner scanner = a.getBluetoothLeScanner();
        if (scanner != null) {
            // A result at or above the floor with exactly 8 bytes of sighting service data becomes
            // a sighting event, hex-encoded as eph.
            sightScan = new ScanCallback() {
                @Override public void onScanResult(int callbackType, ScanResult result) {
                    if (result.getRssi() < floor || result.getScanRecord() == null) return;
                    byte[] data = result.getScanRecord().getServiceData(SIGHT_UUID);
                    if (data == null || data.length != 8) return;
                    String id = bytesToHex(data);
                    long now = System.currentTimeMillis();
                    // Example: an id reported at t=0 is dropped at 4,999 ms and reported again at
                    // 5,000 ms; the lock covers the scan thread and stopSighting's clear.
                    synchronized (sightLast) {
                        Long last = sightLast.get(id);
                        if (last != null && now - last < 5000) return; // report each id at most every 5 seconds
                        sightLast.put(id, now);
                    }
                    JSObject out = new JSObject();
                    out.put("eph", id);
                    out.put("rssi", result.getRssi());
                    out.put("at", now);
                    notifyListeners("sighting", out);
                }
            };
            // Empty data and mask make the filter match on the presence of SIGHT_UUID service
            // data; the 8-byte length is checked in the callback.
            List<ScanFilter> filters = Collections.singletonList(
                new ScanFilter.Builder().setServiceData(SIGHT_UUID, new byte[0], new byte[0]).build());
            scanner.startScan(filters,
                new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                sightScan);
        }
        call.resolve();
    }

    @PluginMethod
    public void setSightingId(PluginCall call) {
        // Validated the same way as in doStartSighting; while sighting is off the stored id is
        // replaced by the id the next startSighting receives.
        byte[] newId = hexToBytes(call.getString("id", ""));
        if (newId.length != 8) { call.reject("id must be 16 hex characters"); return; }
        sightId = newId;
        // Keep the live advertisement in step with the new id.
        advertiseSightingId();
        call.resolve();
    }

    @PluginMethod
    public void stopSighting(PluginCall call) {
        // Cleared first so any later advertiseSightingId does nothing.
        sightOn = false;
        BluetoothAdapter a = adapter();
        try {
            if (a != null && a.getBluetoothLeAdvertiser() != null && sightAdvertise != null)
                a.getBluetoothLeAdvertiser().stopAdvertising(sightAdvertise);
            if (a != null && a.getBluetoothLeScanner() != null && sightScan != null)
                a.getBluetoothLeScanner().stopScan(sightScan);
        } catch (Exception ignored) {}
        // sightId returns to empty, so the next startSighting must supply an id.
        sightAdvertise = null; sightScan = null; sightId = new byte[0];
        // Ids heard before stopping are reported at once after a restart instead of waiting out
        // their 5 s window.
        synchronized (sightLast) { sightLast.clear(); }
        call.resolve();
    }
}

package com.belderex.emergency;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GroveBlePluginTest.RecordingGattServer.class)
public class GroveBlePluginTest {
    private static final UUID MESH = UUID.fromString("5a1e0c00-0000-4000-8000-000000000001");
    private static final UUID PAYLOAD = UUID.fromString("6E7F1A52-47C0-4D6B-9B1E-5A0C6E1D2F12");
    private static final UUID SIGHT = UUID.fromString("6E7F1A52-47C0-4D6B-9B1E-5A0C6E1D2F13");

    /** The stock shadow records the response bytes; this one records their status too. */
    @Implements(BluetoothGattServer.class)
    public static class RecordingGattServer extends ShadowBluetoothGattServer {
        final List<Integer> statuses = new ArrayList<>();

        @Override
        @Implementation
        protected boolean sendResponse(BluetoothDevice device, int requestId, int status, int offset, byte[] value) {
            statuses.add(status);
            return super.sendResponse(device, requestId, status, offset, value);
        }
    }

    private WebApp app;
    private BluetoothAdapter adapter;

    @Before
    public void launch() throws Exception {
        app = new WebApp();
        adapter = app.activity.getSystemService(BluetoothManager.class).getAdapter();
    }

    private void bluetoothOn(boolean permitted) {
        if (permitted) grantBle();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
    }

    private void grantBle() {
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT);
    }

    private JSONObject call(String method, String options) throws Exception {
        return app.call("GroveBle", method, options);
    }

    private static String error(JSONObject reply) throws Exception {
        return reply.getJSONObject("error").getString("message");
    }

    private List<JSONObject> events(String listenerId) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : app.replies(listenerId)) out.add(r.getJSONObject("data"));
        return out;
    }

    private ShadowBluetoothLeScanner scanner() {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    private ShadowBluetoothLeAdvertiser advertiser() {
        return shadowOf(adapter.getBluetoothLeAdvertiser());
    }

    private BluetoothGattServer server() throws Exception {
        Field f = GroveBlePlugin.class.getDeclaredField("gattServer");
        f.setAccessible(true);
        return (BluetoothGattServer) f.get(app.bridge.getPlugin("GroveBle").getInstance());
    }

    /** One advertising structure: length, type, then the parts. */
    private static byte[] ad(int type, byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        byte[] body = out.toByteArray();
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        s.write(body.length + 1);
        s.write(type);
        s.writeBytes(body);
        return s.toByteArray();
    }

    private static byte[] le(UUID uuid) {
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits()).array();
    }

    /** The radio hears an advertisement: each running scan whose filter matches gets it. */
    private void hear(BluetoothDevice device, int rssi, byte[]... structures) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (byte[] s : structures) raw.writeBytes(s);
        ScanResult result = new ScanResult(device, 0x11, 1, 0, 0xff, 127, rssi, 0,
                ScanRecord.parseFromBytes(raw.toByteArray()), SystemClock.elapsedRealtimeNanos());
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner().getActiveScans()) {
            for (ScanFilter filter : scan.scanFilters()) {
                if (filter.matches(result)) scan.scanCallback().onScanResult(1, result);
            }
        }
        app.idle();
    }

    /** A peer whose GATT server holds the payload characteristic with the given value. */
    private BluetoothDevice peer(String address, String value) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService service = new BluetoothGattService(MESH, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(PAYLOAD,
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            ch.setValue(value.getBytes(StandardCharsets.UTF_8));
            service.addCharacteristic(ch);
            shadowOf(gatt).addDiscoverableService(service);
        });
        return device;
    }

    private void connected(BluetoothGatt gatt) {
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_CONNECTED);
        app.idle();
    }

    private String startMesh(UUID uuid) throws Exception {
        return call("startMesh", "{\"serviceUuid\":\"" + uuid + "\"}").toString();
    }

    @Test
    public void startMeshServesAdvertisesAndScansUntilStopMesh() throws Exception {
        bluetoothOn(false);
        assertEquals("serviceUuid must be a UUID", error(call("startMesh", "{}")));
        assertEquals("serviceUuid must be a UUID", error(call("startMesh", "{\"serviceUuid\":\"mesh\"}")));
        assertNull(shadowOf(app.activity).getNextStartedActivityForResult());
        bluetoothOn(true);
        shadowOf(adapter).setEnabled(false);
        assertEquals("Bluetooth is off", error(call("startMesh", "{\"serviceUuid\":\"" + MESH + "\"}")));
        shadowOf(adapter).setEnabled(true);

        assertTrue(startMesh(MESH).contains("\"success\":true"));
        BluetoothGattServer server = server();
        BluetoothGattCharacteristic ch = server.getService(MESH).getCharacteristic(PAYLOAD);
        assertEquals(BluetoothGattCharacteristic.PROPERTY_READ, ch.getProperties());
        assertEquals(BluetoothGattCharacteristic.PERMISSION_READ, ch.getPermissions());
        assertEquals(1, advertiser().getAdvertisementRequestCount());
        assertEquals(List.of(new ParcelUuid(MESH)), advertiser().getLastAdvertisingData().getServiceUuids());
        assertFalse(advertiser().getLastAdvertisingData().getIncludeDeviceName());
        assertEquals(1, scanner().getActiveScans().size());
        assertEquals(new ParcelUuid(MESH), scanner().getActiveScans().get(0).scanFilters().get(0).getServiceUuid());

        startMesh(MESH);
        assertSame(server, server());
        assertEquals(1, advertiser().getAdvertisementRequestCount());
        assertEquals(1, scanner().getActiveScans().size());

        call("stopMesh", "{}");
        assertEquals(0, advertiser().getAdvertisementRequestCount());
        assertEquals(0, scanner().getActiveScans().size());
        assertTrue(((RecordingGattServer) Shadow.extract(server)).isClosed());

        startMesh(MESH);
        assertNotSame(server, server());
        assertEquals(1, advertiser().getAdvertisementRequestCount());
        assertEquals(1, scanner().getActiveScans().size());
    }

    @Test
    public void setMeshPayloadAnswersReadsByOffset() throws Exception {
        bluetoothOn(true);
        startMesh(MESH);
        BluetoothGattServer server = server();
        RecordingGattServer shadow = Shadow.extract(server);
        BluetoothDevice reader = adapter.getRemoteDevice("AA:BB:CC:DD:EE:10");
        BluetoothGattCharacteristic ch = server.getService(MESH).getCharacteristic(PAYLOAD);

        call("setMeshPayload", "{\"value\":\"né\"}");
        shadow.getGattServerCallback().onCharacteristicReadRequest(reader, 1, 0, ch);
        call("setMeshPayload", "{\"value\":\"" + "x".repeat(600) + "\"}");
        shadow.getGattServerCallback().onCharacteristicReadRequest(reader, 2, 0, ch);
        shadow.getGattServerCallback().onCharacteristicReadRequest(reader, 3, 22, ch);
        shadow.getGattServerCallback().onCharacteristicReadRequest(reader, 4, 501, ch);
        call("setMeshPayload", "{}");
        shadow.getGattServerCallback().onCharacteristicReadRequest(reader, 5, 0, ch);

        List<byte[]> responses = shadow.getResponses();
        assertArrayEquals("né".getBytes(StandardCharsets.UTF_8), responses.get(0));
        assertEquals("x".repeat(500), new String(responses.get(1), StandardCharsets.UTF_8));
        assertEquals(478, responses.get(2).length);
        assertEquals(0, responses.get(4).length);
        assertEquals(List.of(BluetoothGatt.GATT_SUCCESS, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.GATT_SUCCESS,
                BluetoothGatt.GATT_INVALID_OFFSET, BluetoothGatt.GATT_SUCCESS), shadow.statuses);
    }

    @Test
    public void meshPeersAreReadOncePerWindowAndOnlyWhileTheMeshRuns() throws Exception {
        bluetoothOn(true);
        String listener = app.listen("GroveBle", "meshPeer");
        startMesh(MESH);
        byte[] advert = ad(0x07, le(MESH));

        BluetoothDevice peer = peer("AA:BB:CC:DD:EE:01", "hello");
        hear(peer, -50, advert);
        BluetoothGatt link = shadowOf(peer).getBluetoothGatts().get(0);
        connected(link);
        List<JSONObject> heard = events(listener);
        assertEquals(1, heard.size());
        assertEquals("hello", heard.get(0).getString("value"));
        assertEquals("AA:BB:CC:DD:EE:01", heard.get(0).getString("peer"));
        assertTrue(shadowOf(link).isClosed());
        hear(peer, -50, advert);
        assertEquals(1, shadowOf(peer).getBluetoothGatts().size());

        BluetoothDevice failing = peer("AA:BB:CC:DD:EE:02", "lost");
        hear(failing, -50, advert);
        BluetoothGatt failed = shadowOf(failing).getBluetoothGatts().get(0);
        shadowOf(failed).getGattCallback().onCharacteristicRead(failed, null, new byte[] {1}, BluetoothGatt.GATT_FAILURE);
        app.idle();
        assertTrue(shadowOf(failed).isClosed());

        BluetoothDevice stalled = peer("AA:BB:CC:DD:EE:03", "stalled");
        hear(stalled, -50, advert);
        BluetoothGatt stalledLink = shadowOf(stalled).getBluetoothGatts().get(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(shadowOf(stalledLink).isClosed());

        BluetoothDevice late = peer("AA:BB:CC:DD:EE:04", "late");
        hear(late, -50, advert);
        BluetoothGatt lateLink = shadowOf(late).getBluetoothGatts().get(0);
        call("stopMesh", "{}");
        assertTrue(shadowOf(lateLink).isClosed());
        shadowOf(lateLink).getGattCallback().onCharacteristicRead(lateLink, null, new byte[] {1}, BluetoothGatt.GATT_SUCCESS);
        app.idle();
        assertEquals(1, events(listener).size());
    }

    @Test
    public void aSecondStartMeshWithAnotherUuidKeepsReadingTheFirst() throws Exception {
        bluetoothOn(true);
        String listener = app.listen("GroveBle", "meshPeer");
        startMesh(MESH);
        startMesh(UUID.randomUUID());
        BluetoothDevice peer = peer("AA:BB:CC:DD:EE:05", "first");
        hear(peer, -50, ad(0x07, le(MESH)));
        connected(shadowOf(peer).getBluetoothGatts().get(0));
        assertEquals("first", events(listener).get(0).getString("value"));
    }

    @Test
    public void startEddystoneEmitsUidFramesOnly() throws Exception {
        bluetoothOn(true);
        String listener = app.listen("GroveBle", "eddystone");
        assertTrue(call("startEddystone", "{}").getBoolean("success"));
        byte[] eddystone = {(byte) 0xAA, (byte) 0xFE};
        byte[] uid = new byte[20];
        for (int i = 0; i < uid.length; i++) uid[i] = (byte) (i * 17);
        uid[0] = 0x00;
        BluetoothDevice beacon = adapter.getRemoteDevice("AA:BB:CC:DD:EE:20");

        hear(beacon, -70, ad(0x03, eddystone), ad(0x16, eddystone, uid));
        uid[0] = 0x10;
        hear(beacon, -70, ad(0x03, eddystone), ad(0x16, eddystone, uid));
        uid[0] = 0x00;
        hear(beacon, -70, ad(0x03, eddystone), ad(0x16, eddystone, java.util.Arrays.copyOf(uid, 17)));

        List<JSONObject> heard = events(listener);
        assertEquals(1, heard.size());
        assertEquals("2233445566778899aabb", heard.get(0).getString("namespace"));
        assertEquals("ccddeeff1021", heard.get(0).getString("instance"));
        assertEquals(-70, heard.get(0).getInt("rssi"));
    }

    @Test
    public void startSignificantChangeEmitsLocations() throws Exception {
        String listener = app.listen("GroveBle", "significantLocation");
        assertEquals("Location permission not granted", error(call("startSignificantChange", "{}")));

        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(call("startSignificantChange", "{}").getBoolean("success"));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(59.91);
        location.setLongitude(10.75);
        location.setAccuracy(12f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.activity.getSystemService(LocationManager.class)).simulateLocation(location);
        app.idle();

        List<JSONObject> heard = events(listener);
        assertEquals(1, heard.size());
        assertEquals(59.91, heard.get(0).getDouble("latitude"), 1e-9);
        assertEquals(10.75, heard.get(0).getDouble("longitude"), 1e-9);
        assertEquals(12.0, heard.get(0).getDouble("accuracy"), 1e-6);
    }

    @Test
    public void sightingAdvertisesTheIdAndReportsIdsHeard() throws Exception {
        bluetoothOn(true);
        String listener = app.listen("GroveBle", "sighting");
        assertEquals("id must be 16 hex characters", error(call("startSighting", "{\"id\":\"00112233\"}")));

        assertTrue(call("startSighting", "{\"id\":\"0011223344556677\",\"rssiFloor\":-70}").getBoolean("success"));
        assertArrayEquals(new byte[] {0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77},
                advertiser().getLastAdvertisingData().getServiceData().get(new ParcelUuid(SIGHT)));
        assertEquals(1, scanner().getActiveScans().size());

        BluetoothDevice near = adapter.getRemoteDevice("AA:BB:CC:DD:EE:30");
        byte[] heardId = {(byte) 0x88, (byte) 0x99, (byte) 0xaa, (byte) 0xbb, (byte) 0xcc, (byte) 0xdd, (byte) 0xee, (byte) 0xff};
        hear(near, -70, ad(0x21, le(SIGHT), heardId));
        hear(near, -60, ad(0x21, le(SIGHT), heardId));
        hear(near, -71, ad(0x21, le(SIGHT), new byte[] {1, 2, 3, 4, 5, 6, 7, 8}));
        List<JSONObject> heard = events(listener);
        assertEquals(1, heard.size());
        assertEquals("8899aabbccddeeff", heard.get(0).getString("eph"));
        assertEquals(-70, heard.get(0).getInt("rssi"));
        assertTrue(heard.get(0).getLong("at") > 0);

        call("setSightingId", "{\"id\":\"ffeeddccbbaa9988\"}");
        assertEquals(1, advertiser().getAdvertisementRequestCount());
        assertEquals((byte) 0xff, advertiser().getLastAdvertisingData().getServiceData().get(new ParcelUuid(SIGHT))[0]);

        call("stopSighting", "{}");
        assertEquals(0, advertiser().getAdvertisementRequestCount());
        assertEquals(0, scanner().getActiveScans().size());
    }

    @Test
    public void aStartWithoutBluetoothPermissionAsksForIt() throws Exception {
        bluetoothOn(false);
        String denied = app.post("GroveBle", "startEddystone", "{}");
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        assertEquals("Bluetooth permission denied", error(app.reply(denied)));

        String granted = app.post("GroveBle", "startEddystone", "{}");
        grantBle();
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        assertTrue(app.reply(granted).getBoolean("success"));
        assertEquals(1, scanner().getActiveScans().size());
    }

    private void answerPermissionRequest(int result) throws Exception {
        Intent request = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        java.util.Arrays.fill(results, result);
        shadowOf(app.activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        app.idle();
    }

    @Test
    public void destroyingTheActivityStopsEverything() throws Exception {
        bluetoothOn(true);
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        startMesh(MESH);
        call("startEddystone", "{}");
        call("startSighting", "{\"id\":\"0011223344556677\"}");
        call("startSignificantChange", "{}");
        BluetoothGattServer server = server();
        BluetoothDevice peer = peer("AA:BB:CC:DD:EE:40", "p");
        hear(peer, -50, ad(0x07, le(MESH)));
        assertEquals(3, scanner().getActiveScans().size());
        assertEquals(2, advertiser().getAdvertisementRequestCount());
        LocationManager lm = app.activity.getSystemService(LocationManager.class);
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());

        app.controller.pause().stop().destroy();

        assertEquals(0, scanner().getActiveScans().size());
        assertEquals(0, advertiser().getAdvertisementRequestCount());
        assertTrue(((RecordingGattServer) Shadow.extract(server)).isClosed());
        assertTrue(shadowOf(shadowOf(peer).getBluetoothGatts().get(0)).isClosed());
        assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());
    }
}

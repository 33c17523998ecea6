package com.belderex.emergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Wearable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class WatchBridgePluginTest {
    private static final String TOKEN = "t".repeat(16);
    private WebApp app;

    @Before
    public void launch() throws Exception {
        Wearable.dataItems.clear();
        Wearable.connectedNodes.clear();
        Wearable.available = true;
        app = new WebApp();
    }

    private JSONObject setSession(String options) throws Exception {
        return app.call("WatchBridge", "setSession", options);
    }

    private static String flags(JSONObject reply) throws Exception {
        JSONObject d = reply.getJSONObject("data");
        return d.getBoolean("supported") + " " + d.getBoolean("paired") + " "
                + d.getBoolean("installed") + " " + d.getBoolean("reachable");
    }

    private static DataMap session() {
        assertEquals(Set.of("/gtv/session"), Wearable.dataItems.keySet());
        DataItem item = Wearable.dataItems.get("/gtv/session");
        assertTrue(item.isUrgent());
        return item.getDataMap();
    }

    @Test
    public void setSessionPutsOneUrgentItemForEachPayload() throws Exception {
        JSONObject reply = setSession("{\"token\":\"" + TOKEN + "\",\"name\":\"Ann\",\"user\":\"ann\","
                + "\"office\":\"North\",\"server\":\"https://gtv.example\",\"nearby\":{\"sid\":\"s-1\"}}");
        assertEquals("true false false false", flags(reply));
        DataMap map = session();
        assertEquals(Set.of("token", "name", "user", "office", "server", "nearby", "at"), map.keySet());
        assertEquals(TOKEN, map.get("token"));
        assertEquals("Ann", map.get("name"));
        assertEquals("ann", map.get("user"));
        assertEquals("North", map.get("office"));
        assertEquals("https://gtv.example", map.get("server"));
        assertEquals("s-1", map.get("nearby"));
        assertTrue((Long) map.get("at") > 0);

        setSession("{\"signedOut\":true}");
        assertEquals(Set.of("signedOut", "at"), session().keySet());

        setSession("{\"mode\":\"shell\",\"office\":\"North\",\"tz\":\"Europe/Oslo\",\"server\":\"s\"}");
        map = session();
        assertEquals(Set.of("mode", "office", "tz", "server", "at"), map.keySet());
        assertEquals("shell", map.get("mode"));
        assertEquals("Europe/Oslo", map.get("tz"));
    }

    @Test
    public void setSessionChecksTheTokenAndTheOffice() throws Exception {
        for (String options : new String[] {"{}", "{\"token\":\"" + "t".repeat(15) + "\"}",
                "{\"token\":\"" + "t".repeat(201) + "\"}"}) {
            assertEquals("No device token to send.",
                    setSession(options).getJSONObject("error").getString("message"));
        }
        for (String office : new String[] {"", "o".repeat(41)}) {
            assertEquals("No office to send.", setSession("{\"mode\":\"shell\",\"office\":\"" + office + "\"}")
                    .getJSONObject("error").getString("message"));
        }
        assertTrue(Wearable.dataItems.isEmpty());

        assertTrue(setSession("{\"token\":\"" + "t".repeat(200) + "\"}").getBoolean("success"));
        assertEquals("t".repeat(200), session().get("token"));
    }

    @Test
    public void statusReportsTheConnectedWatch() throws Exception {
        assertEquals("true false false false", flags(app.call("WatchBridge", "status", "{}")));

        Wearable.connectedNodes.add(() -> "watch-1");
        assertEquals("true true false true", flags(app.call("WatchBridge", "status", "{}")));

        Wearable.available = false;
        assertEquals("false false false false", flags(app.call("WatchBridge", "status", "{}")));
        assertEquals("false false false false", flags(setSession("{\"signedOut\":true}")));
    }
}

package com.belderex.emergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ApkInstallerPluginTest {
    private WebApp app;

    @Before
    public void launch() throws Exception {
        app = new WebApp();
    }

    @Test
    public void installHandsTheApkToThePackageInstaller() throws Exception {
        File apk = new File(app.activity.getCacheDir(), "update.apk");
        Files.write(apk.toPath(), new byte[] {'P', 'K'});
        JSONObject reply = app.call("ApkInstaller", "install",
                new JSONObject().put("path", Uri.fromFile(apk).toString()).toString());

        assertTrue(reply.toString(), reply.getBoolean("success"));
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("content", intent.getData().getScheme());
        assertEquals("com.belderex.emergency.fileprovider", intent.getData().getAuthority());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void installRejectsAMissingFile() throws Exception {
        JSONObject reply = app.call("ApkInstaller", "install", "{\"path\":\"/no/such.apk\"}");

        assertFalse(reply.getBoolean("success"));
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }
}

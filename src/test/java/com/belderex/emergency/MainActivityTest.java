package com.belderex.emergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private WebApp app;

    @Before
    public void launch() throws Exception {
        app = new WebApp();
    }

    @Test
    public void launchLoadsTheWebAppWithThePluginsInDarkMode() throws Exception {
        assertEquals("https://localhost", shadowOf(app.webView).getLastLoadedUrl());
        assertTrue(app.plugins().containsAll(List.of("GroveBle", "WatchBridge", "ApkInstaller", "App")));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                app.activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    @Test
    public void backGoesBackOnePageThenMovesTheAppToTheBackground() {
        shadowOf(app.webView).pushEntryToHistory("https://localhost/");
        shadowOf(app.webView).pushEntryToHistory("https://localhost/alert");
        assertTrue(app.webView.canGoBack());

        app.activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(app.webView.canGoBack());
        assertFalse(shadowOf(app.activity).isTaskMovedToBack());

        app.activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(app.activity).isTaskMovedToBack());
        assertFalse(app.activity.isFinishing());
    }
}

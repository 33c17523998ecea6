/*
 * Hosts the Capacitor web app in a dark theme, registers the three native plugins, and routes the
 * back button through the web view's history.
 */
package com.belderex.emergency;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    static {
        // Always dark.
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(
                androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration comes before super.onCreate, which builds the Capacitor bridge.
        registerPlugin(GroveBlePlugin.class);
        registerPlugin(WatchBridgePlugin.class);
        registerPlugin(ApkInstallerPlugin.class);
        super.onCreate(savedInstanceState);
        // Android's BACK button goes back through the app's own pages before leaving the app.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView view = getBridge() == null ? null : getBridge().getWebView();
                if (view != null && view.canGoBack()) {
                    // Disabling this callback around the re-dispatch passes the press to the next
                    // handler instead of back here; re-enabling restores it for the next press.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                } else {
                    // First screen: send the app to the background instead of closing it.
                    moveTaskToBack(true);
                }
            }
        });
    }
}

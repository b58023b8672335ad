/*
 * Hosts the Capacitor bridge, registers the native plugin and ensures the ride alert channel. It
 * loads auth deep links into the WebView and tells the location service whether the UI is visible.
 */
package com.zentavex.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        SplashScreen.installSplashScreen(this);
        // Registered before super.onCreate, which builds the bridge from the registered plugins.
        registerPlugin(ZentavexNativePlugin.class);
        super.onCreate(savedInstanceState);
        RideAlertChannel.ensure(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (bridge == null || intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return;
        Uri uri = intent.getData();
        // The encoded authority and path must match exactly, so a URI with a port, user info or
        // another path is ignored.
        if (uri == null || !"https".equals(uri.getScheme())
            || !"rides.example".equals(uri.getEncodedAuthority())
            || !"/auth/android".equals(uri.getEncodedPath())) return;
        // The handled intent is replaced so that a later getIntent does not return the deep link
        // again.
        if (getIntent() == intent) setIntent(new Intent(Intent.ACTION_MAIN));
        bridge.getWebView().loadUrl(uri.toString());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Publishing stops and tracking may be started while this is true.
        ZentavexLocationService.setUiForeground(true);
    }

    @Override
    public void onPause() {
        ZentavexLocationService.setUiForeground(false);
        super.onPause();
    }
}

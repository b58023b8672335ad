/*
 * Exposes location tracking and permission setup to the web layer as a Capacitor plugin. Most
 * methods first check that the WebView shows an https page on the expected host and default port.
 * Methods that start tracking or prompt for permission also require MainActivity to be resumed.
 * Starting validates the session, configures the service's credentials and starts it as a
 * foreground service, asking for location permission first when the caller requests it. Other
 * methods report permission, GPS, notification and battery setup and open the matching system
 * settings screens.
 */
package com.zentavex.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.concurrent.FutureTask;

/**
 * The trackingLocation alias requests coarse and fine location together. Callers still test for
 * fine, because the user may grant only approximate location.
 */
@CapacitorPlugin(
    name = "ZentavexNative",
    permissions = {
        @Permission(alias = "trackingLocation", strings = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        })
    }
)
public class ZentavexNativePlugin extends Plugin {
    @PluginMethod
    public void firebaseStatus(PluginCall call) {
        // getIdentifier returns 0 when no string resource with that name exists, which is reported
        // as not configured. rideActions is always false.
        int googleAppId = getContext().getResources().getIdentifier(
            "google_app_id", "string", getContext().getPackageName());
        JSObject result = new JSObject();
        result.put("configured", googleAppId != 0);
        result.put("rideActions", false);
        call.resolve(result);
    }

    // Any exception while reading or parsing the URL counts as untrusted. A port of -1 means the
    // URL has none; an explicit port is accepted only if it is 443. The WebView answers only on
    // the main thread, and plugin methods run on the bridge's own thread, so the URL is read there:
    // runOnUiThread runs it at once on the main thread, as in the permission callbacks, else posts it.
    private boolean trustedOrigin() {
        try {
            FutureTask<String> url = new FutureTask<>(() -> getBridge().getWebView().getUrl());
            getActivity().runOnUiThread(url);
            Uri current = Uri.parse(url.get());
            return "https".equals(current.getScheme())
                && "rides.example".equals(current.getHost())
                && (current.getPort() == -1 || current.getPort() == 443);
        } catch (Exception ignored) {
            return false;
        }
    }

    @PluginMethod
    public void consumeRideNotificationAction(PluginCall call) {
        if (!trustedOrigin()) {
            call.reject("ORIGIN_DENIED");
            return;
        }
        // Resolves with whatever RideNotificationActionActivity.consume returns.
        call.resolve(RideNotificationActionActivity.consume());
    }

    private boolean precisePermission() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
    }

    // Tracking methods resolve through this shape even when they refuse, so the web layer reads
    // running and state instead of handling a rejection.
    private void result(PluginCall call, boolean running, String state) {
        JSObject value = new JSObject();
        value.put("running", running);
        value.put("state", state);
        call.resolve(value);
    }

    @PluginMethod
    public void startForegroundTracking(PluginCall call) {
        // Refused while the activity is paused, so tracking can only be started from the visible
        // UI.
        if (!trustedOrigin() || !ZentavexLocationService.isUiForeground()) {
            result(call, false, "FOREGROUND_REQUIRED");
            return;
        }
        if (!precisePermission()) {
            // Only an explicit requestPermission of true shows the system dialog. Otherwise the
            // caller gets PERMISSION_REQUIRED and decides what to do.
            if (Boolean.TRUE.equals(call.getBoolean("requestPermission", false))) {
                requestPermissionForAlias("trackingLocation", call, "trackingPermissionResult");
            } else {
                result(call, false, "PERMISSION_REQUIRED");
            }
            return;
        }
        startTrackingGranted(call);
    }

    @PermissionCallback
    private void trackingPermissionResult(PluginCall call) {
        // A grant of only coarse location is reported with its own state, separate from a plain
        // missing permission.
        if (!precisePermission()) {
            result(call, false, "PRECISE_PERMISSION_REQUIRED");
            return;
        }
        startTrackingGranted(call);
    }

    private void startTrackingGranted(PluginCall call) {
        // Checked again because this also runs from the permission callback, after a dialog that
        // may have paused the activity or changed the page.
        if (!trustedOrigin() || !ZentavexLocationService.isUiForeground()) {
            result(call, false, "FOREGROUND_REQUIRED");
            return;
        }
        String owner = call.getString("owner");
        String sessionToken = call.getString("accessToken");
        Long expiresAtMs = call.getLong("expiresAtMs");
        // Missing fields and anything validSession rejects give SESSION_REQUIRED before any state
        // changes.
        if (owner == null || sessionToken == null || expiresAtMs == null
            || !ZentavexLocationService.validSession(owner, sessionToken, expiresAtMs)) {
            result(call, false, "SESSION_REQUIRED");
            return;
        }
        try {
            // Credentials are set before the start so that onStartCommand finds them; if starting
            // throws, revoke clears them again. START_REQUESTED means only that a start was
            // requested, and the service sets TRACKING itself.
            ZentavexLocationService.configure(owner, sessionToken, expiresAtMs);
            ContextCompat.startForegroundService(getContext(), new Intent(getContext(), ZentavexLocationService.class));
            result(call, true, "START_REQUESTED");
        } catch (Exception error) {
            ZentavexLocationService.revoke(getContext());
            result(call, false, "START_FAILED");
        }
    }

    @PluginMethod
    public void updateForegroundTrackingSession(PluginCall call) {
        // There is no foreground requirement here, unlike starting.
        if (!trustedOrigin()) {
            result(call, false, "ORIGIN_DENIED");
            return;
        }
        String owner = call.getString("owner");
        String sessionToken = call.getString("accessToken");
        Long expiresAtMs = call.getLong("expiresAtMs");
        // Every refusal, including a different owner or an invalid token, is reported as
        // NOT_RUNNING.
        boolean updated = owner != null && sessionToken != null && expiresAtMs != null
            && ZentavexLocationService.updateSession(owner, sessionToken, expiresAtMs);
        result(call, updated, updated ? "SESSION_UPDATED" : "NOT_RUNNING");
    }

    @PluginMethod
    public void foregroundTrackingStatus(PluginCall call) {
        if (!trustedOrigin()) {
            result(call, false, "ORIGIN_DENIED");
            return;
        }
        // running reflects only whether credentials are set; state is the service's last status
        // string.
        result(call, ZentavexLocationService.isConfigured(), ZentavexLocationService.status());
    }

    @PluginMethod
    public void stopForegroundTracking(PluginCall call) {
        // Revokes whether or not tracking was active and always reports STOPPED.
        ZentavexLocationService.revoke(getContext());
        result(call, false, "STOPPED");
    }

    private JSObject permissionSnapshot() {
        JSObject value = new JSObject();
        value.put("preciseLocation", precisePermission());
        value.put("approximateLocation", ContextCompat.checkSelfPermission(getContext(),
            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        // LocationManagerCompat reports the device location setting across API levels.
        value.put("gpsEnabled", locationManager != null && LocationManagerCompat.isLocationEnabled(locationManager));
        value.put("notifications", NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
        NotificationManager notificationManager = getContext().getSystemService(NotificationManager.class);
        // rideChannel is true only when the corridas_urgentes channel exists with high importance,
        // a sound and vibration. Below API 26, or without a NotificationManager, the key is
        // absent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            NotificationChannel channel = notificationManager.getNotificationChannel("corridas_urgentes");
            value.put("rideChannel", channel != null
                && channel.getImportance() >= NotificationManager.IMPORTANCE_HIGH
                && channel.getSound() != null && channel.shouldVibrate());
        }
        PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // batteryExempt is absent when no PowerManager is available.
        if (powerManager != null) value.put("batteryExempt",
            powerManager.isIgnoringBatteryOptimizations(getContext().getPackageName()));
        return value;
    }

    @PluginMethod
    public void permissionSetupStatus(PluginCall call) {
        // Setup methods reject on a wrong origin rather than resolving a result object.
        if (!trustedOrigin()) { call.reject("ORIGIN_DENIED"); return; }
        call.resolve(permissionSnapshot());
    }

    @PluginMethod
    public void requestSetupLocation(PluginCall call) {
        if (!trustedOrigin() || !ZentavexLocationService.isUiForeground()) {
            call.reject("FOREGROUND_REQUIRED");
            return;
        }
        // If fine location is already granted, the snapshot is returned without prompting.
        if (precisePermission()) { call.resolve(permissionSnapshot()); return; }
        requestPermissionForAlias("trackingLocation", call, "setupLocationResult");
    }

    @PermissionCallback
    private void setupLocationResult(PluginCall call) {
        // Resolves with the snapshot whatever the user chose, so the caller reads the flags to see
        // the outcome.
        if (!trustedOrigin()) { call.reject("ORIGIN_DENIED"); return; }
        call.resolve(permissionSnapshot());
    }

    @PluginMethod
    public void openPermissionSetupSettings(PluginCall call) {
        if (!trustedOrigin()) { call.reject("ORIGIN_DENIED"); return; }
        // Unknown targets, and notifications or channel below API 26, keep the default app details
        // screen.
        String target = call.getString("target", "app");
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + getContext().getPackageName()));
        if ("gps".equals(target)) {
            intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        } else if ("network".equals(target)) {
            intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        } else if ("battery".equals(target)) {
            intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        } else if ("notifications".equals(target) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
        } else if ("channel".equals(target) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
                .putExtra(Settings.EXTRA_CHANNEL_ID, "corridas_urgentes");
        }
        // NEW_TASK lets the screen start from a context that may not be an activity. If the chosen
        // screen cannot open, the app details screen is tried, and the call is rejected only if
        // that fails too.
        try { intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); getContext().startActivity(intent); call.resolve(); }
        catch (Exception ignored) {
            try {
                getContext().startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getContext().getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                call.resolve();
            } catch (Exception secondary) { call.reject("SETTINGS_UNAVAILABLE"); }
        }
    }

    @PluginMethod
    public void openAppSettings(PluginCall call) {
        // Opens the app details screen directly; unlike openPermissionSetupSettings, there is no
        // fallback if it cannot start.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + getContext().getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        call.resolve();
    }
}

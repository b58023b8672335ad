/*
 * Tests the plugin's setup and notification-action methods by calling them as the page does,
 * through Host.call on a freshly launched MainActivity. The helpers data and error unwrap a
 * successful or a failed answer, and a null answer, meaning none has come yet, makes them throw.
 * leaveTheSite loads a page on another host, after which the tests expect ORIGIN_DENIED. Settings
 * screens are checked through the intents that Robolectric records as started by the activity.
 */
package com.zentavex.app;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PluginSetupTest {
    /**
     * The data URI that the app-details settings intents must carry for this app's package.
     */
    private static final Uri APP = Uri.parse("package:com.zentavex.app");
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        controller = Host.launch();
        activity = controller.get();
    }

    /**
     * Fails with the whole answer printed unless success is true, then returns its data object, or
     * null when the answer has none.
     */
    private JSONObject data(String method, String options) throws Exception {
        JSONObject answer = Host.call(activity, method, options);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.optJSONObject("data");
    }

    private String error(String method, String options) throws Exception {
        JSONObject answer = Host.call(activity, method, options);
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    /**
     * The host name begins with the site's host but is a different host, and the tests expect
     * every origin-checked method to refuse it.
     */
    private void leaveTheSite() {
        activity.getBridge().getWebView().loadUrl("https://rides.example.evil/");
    }

    @Test
    public void firebaseIsNotConfiguredWithoutAGoogleAppId() throws Exception {
        JSONObject status = data("firebaseStatus", "{}");
        assertFalse(status.getBoolean("configured"));
        assertFalse(status.getBoolean("rideActions"));
    }

    @Test
    public void permissionSetupStatusFollowsGrantsAndSettingsOnTheSiteOnly() throws Exception {
        // With no location permission granted and location switched off, only notifications and
        // rideChannel are true. Comparing the whole string also fixes the set of keys and their
        // order.
        shadowOf(activity.getSystemService(LocationManager.class)).setLocationEnabled(false);
        assertEquals("{\"preciseLocation\":false,\"approximateLocation\":false,\"gpsEnabled\":false,"
            + "\"notifications\":true,\"rideChannel\":true,\"batteryExempt\":false}",
            data("permissionSetupStatus", "{}").toString());

        // Granting coarse location alone makes approximateLocation true while preciseLocation
        // stays false. Each following line flips one of the other flags.
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION);
        shadowOf(activity.getSystemService(LocationManager.class)).setLocationEnabled(true);
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("com.zentavex.app", true);
        assertEquals("{\"preciseLocation\":false,\"approximateLocation\":true,\"gpsEnabled\":true,"
            + "\"notifications\":false,\"rideChannel\":true,\"batteryExempt\":true}",
            data("permissionSetupStatus", "{}").toString());

        leaveTheSite();
        assertEquals("ORIGIN_DENIED", error("permissionSetupStatus", "{}"));
    }

    @Test
    public void requestSetupLocationAsksForLocationOnlyWhileVisibleAndWithoutFineLocation() throws Exception {
        // While paused, the method refuses at once without asking for permission.
        controller.pause();
        assertEquals("FOREGROUND_REQUIRED", error("requestSetupLocation", "{}"));
        controller.resume();

        // While resumed, the answer waits for the permission dialog, so no reply has come and
        // Host.call returns null.
        assertNull(Host.call(activity, "requestSetupLocation", "{}"));
        // Granting nothing denies every permission asked for. The asked set must be exactly coarse
        // plus fine location, in any order.
        String[] asked = Host.answerPermissions(activity);
        assertEquals(Set.of(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION), Set.of(asked));
        // Host.answer runs the loopers again and reads the reply that was sent after the dialog
        // closed.
        JSONObject denied = Host.answer(activity).getJSONObject("data");
        assertFalse(denied.getBoolean("preciseLocation"));

        assertNull(Host.call(activity, "requestSetupLocation", "{}"));
        Host.answerPermissions(activity, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        assertTrue(Host.answer(activity).getJSONObject("data").getBoolean("preciseLocation"));

        // With fine location already granted, the answer comes at once and no dialog is started.
        assertTrue(data("requestSetupLocation", "{}").getBoolean("preciseLocation"));
    }

    /**
     * Asks for the settings screen of one target, asserts success, and returns the intent that the
     * activity started.
     */
    private Intent opened(String target) throws Exception {
        data("openPermissionSetupSettings", "{\"target\":\"" + target + "\"}");
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void eachSetupTargetOpensItsSettingsScreen() throws Exception {
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, opened("gps").getAction());
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, opened("network").getAction());
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, opened("battery").getAction());
        Intent notifications = opened("notifications");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        assertEquals("com.zentavex.app", notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // The channel screen must name both the package and the ride alert channel's id.
        Intent channel = opened("channel");
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
        assertEquals("com.zentavex.app", channel.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertEquals("corridas_urgentes", channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        // A target with no screen of its own opens the app details screen.
        Intent unknown = opened("radio");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, unknown.getAction());
        assertEquals(APP, unknown.getData());

        data("openAppSettings", "{}");
        Intent app = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app.getAction());
        assertEquals(APP, app.getData());
    }

    @Test
    public void aSettingsScreenThatCannotOpenFallsBackToAppDetailsThenFails() throws Exception {
        // checkActivities makes starting an unresolvable intent fail. With nothing registered,
        // both the gps screen and the app-details fallback fail, and the method reports
        // SETTINGS_UNAVAILABLE.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals("SETTINGS_UNAVAILABLE", error("openPermissionSetupSettings", "{\"target\":\"gps\"}"));

        // Only the app-details intent for this package is made resolvable, so the gps screen still
        // fails and the fallback is the intent that opens.
        ResolveInfo details = new ResolveInfo();
        details.activityInfo = shadowOf(activity.getPackageManager())
            .addActivityIfNotPresent(new ComponentName("com.android.settings", "AppDetails"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
            new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, APP), details);
        Intent fallback = opened("gps");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, fallback.getAction());
        assertEquals(APP, fallback.getData());
    }

    @Test
    public void aRideNotificationActionReachesThePageOnce() throws Exception {
        // An intent shaped as a notification action sends it: an action string plus a rideId
        // extra.
        Intent action = new Intent(activity, RideNotificationActionActivity.class)
            .setAction("com.zentavex.app.ACCEPT_RIDE").putExtra("rideId", "ride-42");
        RideNotificationActionActivity opened =
            Robolectric.buildActivity(RideNotificationActionActivity.class, action).setup().get();
        // The activity finishes right after onCreate, having started MainActivity.
        assertTrue(opened.isFinishing());
        assertEquals(new ComponentName(activity, MainActivity.class),
            shadowOf(opened).getNextStartedActivity().getComponent());

        // The first consume returns the stored action. The second gets an empty object because
        // consume cleared the action.
        JSONObject consumed = data("consumeRideNotificationAction", "{}");
        assertEquals("com.zentavex.app.ACCEPT_RIDE", consumed.getString("action"));
        assertEquals("ride-42", consumed.getString("rideId"));
        assertEquals(0, data("consumeRideNotificationAction", "{}").length());

        leaveTheSite();
        assertEquals("ORIGIN_DENIED", error("consumeRideNotificationAction", "{}"));
    }
}

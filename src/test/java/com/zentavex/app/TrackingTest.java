/*
 * Tests foreground location tracking end to end against a RidesBackend that each test creates and
 * that issues, checks and blocks sessions. A test launches MainActivity and gets a token from the
 * backend. startTracking then starts tracking from the page, builds ZentavexLocationService from
 * the service intent Android recorded, and pauses the activity. fix feeds one GPS fix through
 * LocationManager and waits for the service's send to end. Assertions then read the fixes the
 * backend received, the service's static status and the foreground notification's text. stop
 * revokes the session and closes the backend after each test.
 */
package com.zentavex.app;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import example.rides.RidesBackend;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private static final String OWNER = "0f8fad5b-d9cb-469f-a165-70867728950e";
    private RidesBackend backend;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ZentavexLocationService service;

    @Before
    public void launch() throws Exception {
        // A new backend for each test, built from the trust store that the JVM's system property
        // names, and closed in stop.
        backend = new RidesBackend(System.getProperty("javax.net.ssl.trustStore"), "changeit".toCharArray());
        controller = Host.launch();
        activity = controller.get();
    }

    @After
    public void stop() {
        // The service's state is read through static methods, so revoking here keeps one test's
        // session from reaching the next.
        ZentavexLocationService.revoke(activity);
        backend.close();
    }

    /**
     * Builds the session JSON the page sends; expiresAtMs is one hour ahead, 3,600,000 ms. The
     * token is whatever the caller passes, issued or not.
     */
    private static String session(String owner, String token) {
        return "{\"owner\":\"" + owner + "\",\"accessToken\":\"" + token + "\",\"expiresAtMs\":"
            + (System.currentTimeMillis() + 3_600_000) + "}";
    }

    /** A session that the backend issues to the owner for the next hour. */
    private String issue(String owner) {
        return backend.issue(owner, System.currentTimeMillis() + 3_600_000);
    }

    /**
     * Returns the data of an answer that must already have come; a null answer throws.
     */
    private JSONObject call(String method, String options) throws Exception {
        return Host.call(activity, method, options).getJSONObject("data");
    }

    /** Starts tracking from the page with fine location granted; Android creates the service it started. */
    private void startTracking(String token) throws Exception {
        // Both permissions are granted first, so starting needs no dialog and answers
        // START_REQUESTED at once.
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        assertEquals("START_REQUESTED", call("startForegroundTracking", session(OWNER, token)).getString("state"));
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        // Robolectric records a started service but does not run it, so the test builds the
        // service from that intent and delivers start id 1.
        service = Robolectric.buildService(ZentavexLocationService.class, started).create().startCommand(0, 1).get();
        // Pausing makes the app count as in the background; the drop test shows that fixes while
        // visible are not sent.
        controller.pause();
    }

    /** A GPS fix some seconds after the last one, and the send it causes run to its end. */
    private Location fix(long secondsLater, float accuracy, long ageMs, boolean mock) throws Exception {
        // Moves the clock on, so each fix comes the given number of seconds after the previous
        // one.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(secondsLater));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(-23.5505);
        location.setLongitude(-46.6333);
        location.setAccuracy(accuracy);
        // The fix's wall-clock time is ageMs before now, which makes a fix ageMs old. Its
        // elapsed-realtime stamp is the current clock.
        location.setTime(System.currentTimeMillis() - ageMs);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setMock(mock);
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(location);
        // Idling the main looper delivers the fix to the listener registered on it.
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the service's private sending flag and polls it every 20 ms, for at most 500
        // polls, about 10 seconds, until the send has ended.
        Field sending = ZentavexLocationService.class.getDeclaredField("sending");
        sending.setAccessible(true);
        for (int wait = 0; wait < 500 && ((AtomicBoolean) sending.get(service)).get(); wait++) Thread.sleep(20);
        return location;
    }

    private String notificationText() {
        // Text of notification 7097, the id the service uses for its foreground notification.
        return shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(7097)
            .extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void startingNeedsPreciseLocationAndAValidSession() throws Exception {
        String token = issue(OWNER);
        // No permission is granted and none is requested, so the answer is PERMISSION_REQUIRED at
        // once.
        assertEquals("PERMISSION_REQUIRED", call("startForegroundTracking", session(OWNER, token)).getString("state"));

        // Puts requestPermission true as the first key of the same session.
        String asking = session(OWNER, token).replace("{", "{\"requestPermission\":true,");
        assertNull(Host.call(activity, "startForegroundTracking", asking));
        // Coarse location alone is not enough, and the state is PRECISE_PERMISSION_REQUIRED.
        Host.answerPermissions(activity, ACCESS_COARSE_LOCATION);
        assertEquals("PRECISE_PERMISSION_REQUIRED", Host.answer(activity).getJSONObject("data").getString("state"));

        // With both permissions granted, a token the backend never issued gives SESSION_REQUIRED
        // and leaves nothing configured.
        assertNull(Host.call(activity, "startForegroundTracking", asking.replace(token, "not-a-session")));
        Host.answerPermissions(activity, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        assertEquals("SESSION_REQUIRED", Host.answer(activity).getJSONObject("data").getString("state"));
        assertFalse(ZentavexLocationService.isConfigured());

        // Fine location is now held, so a valid session starts at once and the service intent is
        // recorded.
        JSONObject started = call("startForegroundTracking", asking);
        assertTrue(started.getBoolean("running"));
        assertEquals("START_REQUESTED", started.getString("state"));
        assertEquals(new ComponentName(activity, ZentavexLocationService.class),
            shadowOf(activity.getApplication()).getNextStartedService().getComponent());
    }

    @Test
    public void theServicePublishesFixesAndFollowsTheBackendsAnswers() throws Exception {
        String token = issue(OWNER);
        startTracking(token);
        assertEquals(7097, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Você está disponível para corridas Flash.", notificationText());

        // A fix with 80 m accuracy is sent with its token, coordinates, accuracy and sample time,
        // yet it leaves the status at GPS_PENDING.
        Location sampled = fix(31, 80, 1_000, false);
        assertEquals(1, backend.fixes.size());
        JSONObject sent = backend.fixes.get(0);
        assertEquals(token, sent.getString("token"));
        assertEquals(-23.5505, sent.getDouble("lat"), 1e-9);
        assertEquals(-46.6333, sent.getDouble("lng"), 1e-9);
        assertEquals(80, sent.getDouble("accuracyM"), 1e-9);
        assertEquals(sampled.getTime(), sent.getLong("sampledAtMs"));
        assertEquals("GPS_PENDING", ZentavexLocationService.status());
        assertEquals("GPS ativo. Aguardando localização verificada.", notificationText());

        // A second fix, 31 s later with 10 m accuracy, brings the state to TRACKING.
        fix(31, 10, 1_000, false);
        JSONObject status = call("foregroundTrackingStatus", "{}");
        assertTrue(status.getBoolean("running"));
        assertEquals("TRACKING", status.getString("state"));
    }

    @Test
    public void fixesThatTheRulesDropAndFixesWhileVisibleAreNotSent() throws Exception {
        startTracking(issue(OWNER));
        // Each of the first four fixes breaks one expected rule: mock, zero accuracy, 151 m
        // accuracy, or 30 s old. Only the fifth is sent.
        fix(31, 10, 1_000, true);
        fix(31, 0, 1_000, false);
        fix(31, 151, 1_000, false);
        fix(31, 10, 30_000, false);
        fix(31, 10, 1_000, false);
        assertEquals(1, backend.fixes.size());

        // Three more fixes follow. One comes only 20 s after the last sent fix, and one arrives
        // while the activity is visible; neither is sent. After pausing again, a fix 31 s later is
        // sent, for a total of 2.
        fix(20, 10, 1_000, false);
        controller.resume();
        fix(31, 10, 1_000, false);
        controller.pause();
        fix(31, 10, 1_000, false);
        assertEquals(2, backend.fixes.size());
    }

    @Test
    public void anExpiredSessionIsLiftedByANewTokenOfTheSameOwner() throws Exception {
        // A token not obtained from issue, which the backend answers in a way the service shows as
        // SESSION_EXPIRED.
        startTracking("eyJ0eXAiOiJub25lIn0.bm90LWlzc3VlZA.c2lnbmF0dXJl");
        fix(31, 10, 1_000, false);
        assertEquals("SESSION_EXPIRED", ZentavexLocationService.status());

        String other = "9b2c6f4e-1d3a-4c5b-8e7f-0a1b2c3d4e5f";
        // A session for another owner is refused with NOT_RUNNING. A fresh token for the same
        // owner restores TRACKING and the notification, and the next fix carries the new token.
        assertEquals("NOT_RUNNING", call("updateForegroundTrackingSession",
            session(other, issue(other))).getString("state"));
        String renewed = issue(OWNER);
        assertEquals("SESSION_UPDATED", call("updateForegroundTrackingSession", session(OWNER, renewed)).getString("state"));
        assertEquals("TRACKING", ZentavexLocationService.status());
        assertEquals("Você está disponível para corridas Flash.", notificationText());
        fix(31, 10, 1_000, false);
        assertEquals(renewed, backend.fixes.get(0).getString("token"));
    }

    @Test
    public void aReplacedOrBlockedSessionEndsTracking() throws Exception {
        // Runs twice, with blocked false and then true. The activity is resumed first because the
        // previous startTracking left it paused. Issuing a second token for the owner replaces the
        // first one.
        for (boolean blocked : new boolean[] {false, true}) {
            String token = issue(OWNER);
            controller.resume();
            startTracking(token);
            if (blocked) backend.block(OWNER);
            else issue(OWNER);
            // The next fix's send gets the backend's refusal, and the service must then drop its
            // session and stop itself.
            fix(31, 10, 1_000, false);
            assertFalse(ZentavexLocationService.isConfigured());
            assertEquals("STOPPED", ZentavexLocationService.status());
            assertTrue(shadowOf(service).isStoppedBySelf());
        }
    }

    @Test
    public void stoppingOrRemovingTheTaskRevokesTheSession() throws Exception {
        startTracking(issue(OWNER));
        // Stopping from the page answers STOPPED, clears the session and records a stop of the
        // service.
        JSONObject stopped = call("stopForegroundTracking", "{}");
        assertEquals("STOPPED", stopped.getString("state"));
        assertFalse(ZentavexLocationService.isConfigured());
        assertEquals(new ComponentName(activity, ZentavexLocationService.class),
            shadowOf(activity.getApplication()).getNextStoppedService().getComponent());

        // The activity is resumed again because startTracking pauses it. Removing the task then
        // has the same effect as stopping.
        controller.resume();
        startTracking(issue(OWNER));
        service.onTaskRemoved(new Intent(activity, MainActivity.class));
        assertFalse(ZentavexLocationService.isConfigured());
        assertEquals("STOPPED", ZentavexLocationService.status());
    }
}

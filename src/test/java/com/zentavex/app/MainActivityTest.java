/*
 * Tests MainActivity under Robolectric, launched through Host.launch up to resumed. An auth link
 * of one exact form must resolve to the activity in the manifest. Because the activity is
 * single-task, the link reaches the running instance through newIntent and loads in its WebView.
 * Links that differ only in scheme, port, user info or path must leave the loaded page as it was.
 * A second test checks that resuming and pausing flip the UI-foreground flag that
 * startForegroundTracking checks before it starts.
 */
package com.zentavex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void authLinksReachTheRunningActivityAndLoadWhileOtherLinksAreIgnored() {
        ActivityController<MainActivity> controller = Host.launch();
        MainActivity activity = controller.get();
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        String link = "https://rides.example/auth/android?code=abc";
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolution goes through the manifest's intent filters, so this checks that a browsable
        // link of this form is routed to MainActivity.
        ActivityInfo target = activity.getPackageManager().resolveActivity(view, 0).activityInfo;
        assertEquals(MainActivity.class.getName(), target.name);
        // With single-task launch mode Android hands the link to the existing instance instead of
        // creating a new one, which is what controller.newIntent then stands for.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, target.launchMode);
        controller.newIntent(view);
        assertEquals(link, webView.getLastLoadedUrl());
        // Each variant changes one part of the accepted link: a plain http scheme, an explicit
        // port, user info, or an extra path segment.
        for (String other : new String[] {"http://rides.example/auth/android?code=x",
            "https://rides.example:8443/auth/android?code=x", "https://driver@rides.example/auth/android?code=x",
            "https://rides.example/auth/android/x?code=x"}) {
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(other)));
            // The variant is the failure message, and the last loaded URL must still be the
            // accepted link, meaning the variant loaded nothing.
            assertEquals(other, link, webView.getLastLoadedUrl());
        }
    }

    @Test
    public void resumingAndPausingSetTheUiFlagThatStartingTrackingNeeds() throws Exception {
        ActivityController<MainActivity> controller = Host.launch();
        assertTrue(ZentavexLocationService.isUiForeground());
        controller.pause();
        assertFalse(ZentavexLocationService.isUiForeground());
        // The call is made while paused, so it must answer at once, or getJSONObject fails on a
        // null answer.
        JSONObject answer = Host.call(controller.get(), "startForegroundTracking", "{}");
        assertEquals("FOREGROUND_REQUIRED", answer.getJSONObject("data").getString("state"));
    }
}

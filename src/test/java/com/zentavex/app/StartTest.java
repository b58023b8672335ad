/*
 * Launches MainActivity and checks that the bridge loaded the site. It also checks that a
 * permissionSetupStatus call made as the page makes it succeeds with rideChannel already true
 * right after launch.
 */
package com.zentavex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launchLoadsTheSiteAndAnswersThePageWithTheRideChannelReady() throws Exception {
        MainActivity activity = Host.launch().get();
        assertEquals("https://rides.example", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        JSONObject answer = Host.call(activity, "permissionSetupStatus", "{}");
        assertTrue(answer.getBoolean("success"));
        assertTrue(answer.getJSONObject("data").getBoolean("rideChannel"));
    }
}

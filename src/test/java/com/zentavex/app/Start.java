/*
 * The start command (README): Android launches MainActivity, here under Robolectric, and this
 * prints the page that the bridge loaded.
 */
package com.zentavex.app;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        MainActivity activity = Host.launch().get();
        System.out.println(shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
    }
}

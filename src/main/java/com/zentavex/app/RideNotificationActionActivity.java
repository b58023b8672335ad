/*
 * Opened by the action of a ride notification. It keeps that action, the intent's action and its
 * rideId extra, as the pending one for the web page, brings MainActivity to the front and finishes.
 * The plugin hands the pending action to the page once through consume.
 */
package com.zentavex.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.JSObject;

import java.util.concurrent.atomic.AtomicReference;

public class RideNotificationActionActivity extends Activity {
    private static final AtomicReference<JSObject> pending = new AtomicReference<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JSObject action = new JSObject();
        action.put("action", getIntent().getAction());
        action.put("rideId", getIntent().getStringExtra("rideId"));
        pending.set(action);
        startActivity(new Intent(this, MainActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }

    /** Returns the pending action and clears it, or an empty object when none is pending. */
    static JSObject consume() {
        JSObject action = pending.getAndSet(null);
        return action != null ? action : new JSObject();
    }
}

/*
 * Creates the notification channel for urgent ride alerts: high importance, the default
 * notification sound and vibration, the three properties that permissionSetupStatus checks.
 */
package com.zentavex.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;
import android.provider.Settings;

final class RideAlertChannel {
    private RideAlertChannel() {}

    static void ensure(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // An existing channel is left unchanged, so settings the user changed on it are kept.
        if (manager == null || manager.getNotificationChannel("corridas_urgentes") != null) return;
        NotificationChannel channel = new NotificationChannel("corridas_urgentes",
            "Corridas urgentes", NotificationManager.IMPORTANCE_HIGH);
        channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        channel.enableVibration(true);
        manager.createNotificationChannel(channel);
    }
}

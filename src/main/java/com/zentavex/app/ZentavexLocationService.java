/*
 * Runs a foreground service that shares the driver's precise location with the backend while the
 * app UI is not visible. The plugin calls configure and then starts the service. onStartCommand
 * records the credentials' generation, enters the foreground and subscribes to fused location
 * updates on the main looper. Each fix is filtered and throttled in publishIfNeeded, then posted
 * by send on a single worker thread, and the HTTP status sets the status string and notification
 * text. Credentials, generation, instance, currentState and uiForeground are shared statics;
 * bumping the generation through revoke or a new owner makes all older work stop at its next
 * check.
 */
package com.zentavex.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class ZentavexLocationService extends Service {
    private static final String ENDPOINT = "https://rides.example/api/native/driver-location";
    private static final String CHANNEL = "zentavex_driver_location";
    private static final int NOTIFICATION_ID = 7097;
    private static final long INTERVAL_MS = 30_000L;
    /**
     * Always replaced as a whole immutable object, so a reader that copies it into a local sees
     * owner, token, expiry and generation from one consistent write.
     */
    private static volatile Credentials credentials;
    /**
     * Refers to the most recently created service. revoke uses it to abort an in-flight request,
     * and changeStatus and sameGeneration ignore work from any other instance.
     */
    private static volatile ZentavexLocationService instance;
    private static volatile String currentState = "STOPPED";
    /**
     * Changed only under the class lock. configure increments it for a new owner; revoke and a 403
     * or 409 response increment it so that everything tied to the old value is invalidated.
     */
    private static long generation;
    /**
     * Written by MainActivity on resume and pause. While it is true, no location is published and
     * the plugin refuses to start tracking.
     */
    private static volatile boolean uiForeground;
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    /**
     * Set while a send is queued or running, so at most one request is in flight at a time.
     */
    private final AtomicBoolean sending = new AtomicBoolean(false);
    private FusedLocationProviderClient fused;
    private LocationCallback callback;
    /**
     * Holds the request currently open on the worker thread, so another thread can abort it.
     */
    private volatile HttpsURLConnection connection;
    /**
     * Starts one interval in the past so the first accepted fix passes the throttle at once: with
     * elapsedRealtime at 0, 0 minus -30000 is 30000, which is not below INTERVAL_MS.
     */
    private volatile long lastAttempt = -INTERVAL_MS;
    private boolean foregroundStarted;
    /**
     * Generation captured at start. A location callback that finds credentials with a different
     * generation stops the service.
     */
    private long myGeneration = -1L;

    @Nullable
    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * The owner must be 36 hex digits or dashes, the token three dot-separated base64url segments
     * of at most 8192 characters, and the expiry more than five seconds ahead. The length test
     * runs before the regex, so an oversized token is rejected without being matched.
     */
    static boolean validSession(String owner, String sessionToken, long expiresAtMs) {
        return owner.matches("[0-9a-fA-F-]{36}") && sessionToken.length() <= 8192
            && sessionToken.matches("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+")
            && expiresAtMs > System.currentTimeMillis() + 5_000L;
    }

    /**
     * The same owner keeps its generation, so a running service continues with the new token. A
     * different owner gets a fresh generation, so the running service stops at its next fix. This
     * method does not validate; callers check validSession first.
     */
    static synchronized void configure(String owner, String sessionToken, long expiresAtMs) {
        Credentials current = credentials;
        credentials = current != null && current.owner.equals(owner)
            ? new Credentials(owner, sessionToken, expiresAtMs, current.generation)
            : new Credentials(owner, sessionToken, expiresAtMs, ++generation);
        currentState = "START_REQUESTED";
    }

    /**
     * Refreshes the token only for the owner already configured and keeps the generation, so the
     * running service uses it without restarting. Returns false when nothing is configured, the
     * owner differs or the session is invalid.
     */
    static synchronized boolean updateSession(String owner, String sessionToken, long expiresAtMs) {
        Credentials current = credentials;
        if (current == null || !current.owner.equals(owner) || !validSession(owner, sessionToken, expiresAtMs)) {
            return false;
        }
        credentials = new Credentials(owner, sessionToken, expiresAtMs, current.generation);
        // Clearing the expired state lets status report tracking again and the notification show
        // it; publishing resumes with the next fix that passes the expiry check.
        ZentavexLocationService running = instance;
        if ("SESSION_EXPIRED".equals(currentState) && running != null) running.changeStatus("TRACKING",
            "Você está disponível para corridas Flash.", current.generation);
        return true;
    }

    static void revoke(Context context) {
        // Done under the class lock so it cannot interleave with configure or updateSession. The
        // generation bump makes any queued or running send drop out at its next sameGeneration
        // check.
        synchronized (ZentavexLocationService.class) {
            credentials = null; generation++; currentState = "STOPPED";
        }
        ZentavexLocationService running = instance;
        // Aborting the open connection makes a blocked write or read on the worker thread fail
        // instead of waiting for its timeouts.
        if (running != null) running.disconnect();
        context.stopService(new Intent(context, ZentavexLocationService.class));
    }

    private void disconnect() {
        HttpsURLConnection active = connection;
        if (active != null) active.disconnect();
    }

    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        createChannel();
        fused = LocationServices.getFusedLocationProviderClient(this);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        Credentials current = credentials;
        // Every path returns START_NOT_STICKY, so the system does not recreate the service after
        // killing it; tracking restarts only through the plugin.
        if (current == null || !hasPrecisePermission()) { stopSelf(); return START_NOT_STICKY; }
        myGeneration = current.generation;
        try {
            Notification notification = notification("Você está disponível para corridas Flash.");
            // From API 29 the service declares the location foreground type when it enters the
            // foreground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTIFICATION_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            else startForeground(NOTIFICATION_ID, notification);
            foregroundStarted = true;
            currentState = "TRACKING";
            // A repeated start command on the same instance updates myGeneration but does not
            // register a second callback.
            if (callback == null) beginLocations();
        } catch (Exception error) { stopSelf(); }
        return START_NOT_STICKY;
    }

    private boolean hasPrecisePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        // An existing channel is left unchanged, so settings the user changed on it are kept.
        if (manager == null || manager.getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL,
            "Disponibilidade do motorista", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Localização compartilhada durante a disponibilidade Flash");
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(channel);
    }

    private Notification notification(String text) {
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Immutable pending intent that brings the existing MainActivity to the front. The same
        // intent serves both the tap and the action button.
        PendingIntent pending = PendingIntent.getActivity(this, NOTIFICATION_ID, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_zentavex)
            .setContentTitle("ZENTAVEX Motorista")
            .setContentText(text)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(pending)
            .addAction(R.drawable.ic_stat_zentavex, "Abrir ZENTAVEX", pending)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build();
    }

    private void changeStatus(String state, String text, long scopedGeneration) {
        Credentials current = credentials;
        // Updates from a stale generation or another instance are dropped. An unchanged state
        // posts nothing, so repeated results do not re-notify.
        if (current == null || current.generation != scopedGeneration || instance != this) return;
        if (state.equals(currentState)) return;
        currentState = state;
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Posting again under NOTIFICATION_ID replaces the foreground notification text. This is
        // skipped until startForeground has succeeded.
        if (manager != null && foregroundStarted) {
            try { manager.notify(NOTIFICATION_ID, notification(text)); } catch (Exception ignored) {}
        }
    }

    private void beginLocations() {
        // High-accuracy fixes every 10 s, never more often than every 5 s, and no cached fix older
        // than 5 s. Publishing is still limited to one attempt per INTERVAL_MS.
        LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10_000)
            .setMinUpdateIntervalMillis(5_000)
            .setMaxUpdateAgeMillis(5_000)
            .build();
        callback = new LocationCallback() {
            @Override public void onLocationResult(LocationResult result) {
                Location location = result.getLastLocation();
                if (location != null) publishIfNeeded(location);
            }
        };
        // Callbacks run on the main thread. If the subscription fails, the service stops.
        fused.requestLocationUpdates(request, callback, Looper.getMainLooper())
            .addOnFailureListener(error -> stopSelf());
    }

    private boolean sameGeneration(long expected) {
        Credentials current = credentials;
        // Also false while the UI is in the foreground, so a request queued before the user opened
        // the app is dropped.
        return current != null && current.generation == expected && instance == this && !uiForeground;
    }

    private void publishIfNeeded(Location location) {
        Credentials current = credentials;
        // A new owner, a revoke or a lost precise permission stops the service on the next fix.
        if (current == null || current.generation != myGeneration || !hasPrecisePermission()) {
            stopSelf(); return;
        }
        // Nothing is published while the app UI is in the foreground.
        if (uiForeground) return;
        // When the session expires within five seconds, publishing pauses and the notification
        // asks the user to reopen the app; updateSession resumes it.
        if (current.expiresAtMs <= System.currentTimeMillis() + 5_000L) {
            changeStatus("SESSION_EXPIRED", "Abra o ZENTAVEX para renovar sua sessão e continuar disponível.", current.generation);
            return;
        }
        boolean mocked = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? location.isMock() : location.isFromMockProvider();
        // Mock locations, missing or non-finite accuracy, accuracy of zero or worse than 150 m,
        // and out-of-range coordinates are dropped silently.
        if (mocked || !location.hasAccuracy() || !Float.isFinite(location.getAccuracy())
            || location.getAccuracy() <= 0 || location.getAccuracy() > 150
            || !Double.isFinite(location.getLatitude()) || !Double.isFinite(location.getLongitude())
            || Math.abs(location.getLatitude()) > 90 || Math.abs(location.getLongitude()) > 180) return;
        long age = System.currentTimeMillis() - location.getTime();
        // Accepts fixes stamped up to 5 s in the future or 25 s in the past by the wall clock; a
        // fix 30 s old is skipped.
        if (age < -5_000 || age > 25_000) return;
        long now = SystemClock.elapsedRealtime();
        // The interval uses the monotonic clock, so wall-clock changes do not affect it. With
        // lastAttempt at 100000, a fix at 125000 is skipped and one at 130000 proceeds if no send
        // is pending. The compare-and-set claims the single in-flight slot.
        if (now - lastAttempt < INTERVAL_MS || !sending.compareAndSet(false, true)) return;
        // Stamped before sending, so an attempt that fails or is dropped later still waits a full
        // interval.
        lastAttempt = now;
        // Copied so the worker thread reads its own snapshot rather than the object the callback
        // delivered.
        Location copy = new Location(location);
        long scopedGeneration = current.generation;
        try {
            // If the executor rejects the task, as it does after shutdownNow, the flag is released
            // in the outer catch.
            sender.execute(() -> {
                // Any exception from send, such as a timeout or an aborted connection, shows the
                // reconnecting state. The flag is always released afterwards.
                try { send(copy, scopedGeneration); }
                catch (Exception ignored) { changeStatus("RECONNECTING", "GPS ativo. Reconectando ao ZENTAVEX.", scopedGeneration); }
                finally { sending.set(false); }
            });
        } catch (Exception ignored) { sending.set(false); }
    }

    private void send(Location location, long scopedGeneration) throws Exception {
        Credentials current = credentials;
        // Checked again on the worker thread because the generation, the UI state or the expiry
        // may have changed while the task was queued.
        if (!sameGeneration(scopedGeneration) || current == null || current.expiresAtMs <= System.currentTimeMillis() + 5_000L) return;
        // A fix more than 25 s old when it is sent is dropped.
        if (System.currentTimeMillis() - location.getTime() > 25_000L) return;
        JSONObject body = new JSONObject();
        body.put("lat", location.getLatitude());
        body.put("lng", location.getLongitude());
        body.put("accuracyM", location.getAccuracy());
        body.put("sampledAtMs", location.getTime());
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        HttpsURLConnection active = (HttpsURLConnection) new URL(ENDPOINT).openConnection();
        connection = active;
        try {
            // Redirects are not followed, so the bearer header goes only to ENDPOINT. A redirect
            // status falls into the reconnecting branch.
            active.setInstanceFollowRedirects(false);
            active.setConnectTimeout(10_000);
            active.setReadTimeout(15_000);
            active.setRequestMethod("POST");
            active.setDoOutput(true);
            active.setRequestProperty("Authorization", "Bearer " + current.accessToken);
            active.setRequestProperty("Content-Type", "application/json");
            // Fixed-length streaming sends the exact byte count without buffering the body.
            active.setFixedLengthStreamingMode(payload.length);
            // Checked before writing and again after the response, so a revoke, a new owner or the
            // UI coming to the front during the network wait prevents any later status change.
            if (!sameGeneration(scopedGeneration)) return;
            try (OutputStream output = active.getOutputStream()) { output.write(payload); }
            int status = active.getResponseCode();
            if (!sameGeneration(scopedGeneration)) return;
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // Compared by reference. If updateSession installed a new token while this request
                // used the old one, the 401 is ignored.
                if (credentials == current) changeStatus("SESSION_EXPIRED", "Abra o ZENTAVEX para renovar sua sessão.", scopedGeneration);
            } else if (status == HttpURLConnection.HTTP_FORBIDDEN || status == HttpURLConnection.HTTP_CONFLICT) {
                // A 403 or 409 ends the session. Credentials are cleared only if they still belong
                // to this generation, so a newer configure is kept.
                synchronized (ZentavexLocationService.class) {
                    if (credentials != null && credentials.generation == scopedGeneration) {
                        credentials = null; generation++; currentState = "STOPPED";
                    }
                }
                stopSelf();
            } else if (status == HttpURLConnection.HTTP_OK) {
                changeStatus("TRACKING", "Você está disponível para corridas Flash.", scopedGeneration);
            } else if (status == HttpURLConnection.HTTP_ACCEPTED) {
                changeStatus("GPS_PENDING", "GPS ativo. Aguardando localização verificada.", scopedGeneration);
            } else {
                changeStatus("RECONNECTING", "GPS ativo. Reconectando ao ZENTAVEX.", scopedGeneration);
            }
        } finally {
            // The field is cleared only if it still holds this request, so a connection opened
            // later is not lost.
            active.disconnect();
            if (connection == active) connection = null;
        }
    }

    /**
     * Removing the app from recents revokes the session and stops tracking.
     */
    @Override public void onTaskRemoved(Intent rootIntent) { revoke(this); super.onTaskRemoved(rootIntent); }

    @Override public void onDestroy() {
        // Order of teardown: stop new fixes, abort any open request, then interrupt the worker so
        // that queued tasks are discarded.
        if (fused != null && callback != null) fused.removeLocationUpdates(callback);
        callback = null;
        disconnect();
        sender.shutdownNow();
        synchronized (ZentavexLocationService.class) {
            // Cleared only if the credentials still carry this service's generation, so
            // credentials configured for a newer session survive this instance being destroyed.
            if (credentials != null && credentials.generation == myGeneration) credentials = null;
            // If a newer instance is already registered, it keeps its instance slot and state.
            if (instance == this) { instance = null; currentState = "STOPPED"; }
        }
        if (foregroundStarted) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        }
        super.onDestroy();
    }

    /**
     * True from configure until revoke, a 403 or 409, or destruction of the matching service. It
     * does not show that the service is running.
     */
    public static boolean isConfigured() { return credentials != null; }

    public static boolean isUiForeground() { return uiForeground; }

    public static void setUiForeground(boolean value) { uiForeground = value; }

    public static String status() { return currentState; }

    private static final class Credentials {
        final String owner;
        final String accessToken;
        final long expiresAtMs;
        final long generation;
        Credentials(String owner, String accessToken, long expiresAtMs, long generation) {
            this.owner = owner;
            this.accessToken = accessToken;
            this.expiresAtMs = expiresAtMs;
            this.generation = generation;
        }
    }
}

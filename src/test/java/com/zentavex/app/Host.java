/*
 * The host's part of running the app under Robolectric, shared by the start command and the
 * tests: the WebView package that a device has installed, a ServiceWorkerController that
 * Robolectric lacks, and plugin calls made through the bridge as the web page makes them.
 */
package com.zentavex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.Arrays;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

public final class Host {
    private static int calls;

    private Host() {}

    /** Robolectric has no WebView provider: this controller takes the bridge's client and does nothing. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** A device's WebView answers only on the thread that made it, and throws on any other. */
    @Implements(WebView.class)
    public static class OneThreadWebView extends ShadowWebView {
        @Implementation
        @Override
        protected String getUrl() {
            if (Looper.myLooper() != Looper.getMainLooper()) throw new RuntimeException("WebView called off its thread");
            return super.getUrl();
        }
    }

    /** Launches MainActivity as Android does, up to resumed. */
    static ActivityController<MainActivity> launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.1";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Calls a ZentavexNative method as the page does; the answer, or null while none has come. */
    static JSONObject call(MainActivity activity, String method, String options) throws Exception {
        String id = String.valueOf(++calls);
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"ZentavexNative\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        JSONObject answer = answer(activity);
        return answer != null && id.equals(answer.getString("callbackId")) ? answer : null;
    }

    /** The user's answer to the system's permission dialog: grants these and denies the rest. */
    static String[] answerPermissions(MainActivity activity, String... granted) {
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        String[] asked = dialog.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        shadowOf(activity.getApplication()).grantPermissions(granted);
        int[] results = new int[asked.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = Arrays.asList(granted).contains(asked[i])
                ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        return asked;
    }

    /** Runs the bridge's plugin thread and the main thread, then reads the last answer sent to the page. */
    static JSONObject answer(MainActivity activity) throws Exception {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (!"CapacitorPlugins".equals(looper.getThread().getName())) continue;
            // The plugin thread waits on the main thread for the WebView, so both run together.
            Thread plugins = new Thread(() -> shadowOf(looper).idle());
            plugins.start();
            while (plugins.isAlive()) shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        if (script == null || !script.startsWith("window.Capacitor.fromNative(")) return null;
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }
}

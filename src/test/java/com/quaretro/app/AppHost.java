/*
 * Drives the app under Robolectric as a test harness. launch builds MainActivity; call posts a
 * bridge message and polls until a reply script or a saved call appears; run advances the clock
 * and works through loopers, permission results and services. Every script that runMainLooper
 * catches goes into the static scripts list, and replies scans that list from a given index.
 * launch clears the scripts and services, so each test calls it first and needs no other reset.
 */
package com.quaretro.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;
import com.getcapacitor.MessageHandler;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's host: Robolectric stands in for Android and this class for the page. It gives what Robolectric's
 * WebView lacks (a WebView package, a ServiceWorkerController, the WebView's input connection), launches
 * MainActivity, passes the page's calls to the bridge, lets app time run on, answers permission requests with
 * what the app was granted, and runs the services that the app starts. It prints every script the page gets.
 * Start: mvn test -Dtest=AppHost -Dcalls=FILE (one androidBridge.postMessage message a line).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    /**
     * Every script the WebView evaluated since the last launch, in order; call and replies use its
     * size as a start index.
     */
    public static final List<String> scripts = new ArrayList<>();
    /**
     * Live service controllers keyed by class name: run adds one on the first start of a class and
     * removes it on stop, so there is at most one controller per class.
     */
    public static final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * Set by launch; webView, call and run all read it, so launch must come first.
     */
    public static MainActivity activity;
    /**
     * The last permission request that run already answered, so each request is answered once.
     */
    private static ShadowActivity.PermissionsRequest answered;

    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        /**
         * Returns a new controller whose settings are null and whose client setter does nothing,
         * so code that asks for the controller gets an object instead of a failure.
         */
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** A real WebView gives an input connection; Robolectric's gives none. */
    @Implements(WebView.class)
    public static class ShadowInputWebView extends ShadowWebView {
        @Implementation
        protected InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            // false marks the connection as not a full editor; the WebView is passed so that the
            // connection is bound to the view under test.
            return new BaseInputConnection(realView, false);
        }
    }

    /**
     * Launches and prints what the app loaded, then replays each non-blank line of the calls file
     * in order. It ends by letting an hour of app time pass in one step, so that delayed work
     * scheduled by those calls becomes due and runs.
     */
    @Test
    public void start() throws Exception {
        launch();
        System.out.println("WebView: " + webView().getClass().getName());
        System.out.println("URL: " + shadowOf(webView()).getLastLoadedUrl());
        System.out.println("Plugin: " + activity.getBridge().getPlugin("TcpPrinter").getId());
        String calls = System.getProperty("calls");
        if (calls != null) {
            for (String message : Files.readAllLines(Paths.get(calls))) {
                if (!message.isBlank()) {
                    call(message);
                }
            }
            run(Duration.ofHours(1).toMillis());
        }
    }

    /**
     * Sets a WebView package before building the activity, since the shadow reports none by
     * default, then clears the shared lists. It builds the activity through setup, which creates
     * and resumes it, and run(0) flushes what startup posted.
     */
    public static MainActivity launch() throws Exception {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "136.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        scripts.clear();
        services.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(0);
        return activity;
    }

    public static WebView webView() {
        return activity.getBridge().getWebView();
    }

    /** Posts a message as the page does; returns the reply to it, or null when the bridge keeps the call. */
    public static JSONObject call(String message) throws Exception {
        String callbackId = new JSONObject(message).getString("callbackId");
        // Only scripts from this index on count as replies, so earlier answers with the same
        // callbackId are ignored.
        int from = scripts.size();
        System.out.println("page -> " + message);
        ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(message);
        // Polls every 10 ms of wall-clock time for up to 20 s, running app time by 0 each pass, so
        // replies sent later from worker threads are still picked up.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            run(0);
            List<JSONObject> replies = replies(callbackId, from);
            if (!replies.isEmpty()) {
                return replies.get(0);
            }
            // A saved call means the plugin kept the call open, as addListener does, so null is
            // returned instead of waiting out the 20 s.
            if (activity.getBridge().getSavedCall(callbackId) != null) {
                return null;
            }
        }
        throw new AssertionError("no reply to " + message);
    }

    /** Calls a TcpPrinter method as the page does. */
    public static JSONObject callTcpPrinter(String callbackId, String method, String options) throws Exception {
        // callbackId and method are inserted unescaped, and options must already be JSON object
        // text.
        return call("{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"TcpPrinter\",\"methodName\":\""
            + method + "\",\"options\":" + options + "}");
    }

    /** The bridge's answers to callbackId among the scripts from index from on. */
    public static List<JSONObject> replies(String callbackId, int from) throws Exception {
        List<JSONObject> replies = new ArrayList<>();
        // A reply script has the form window.Capacitor.fromNative(JSON); cutting the prefix and
        // the final ')' leaves the JSON.
        String prefix = "window.Capacitor.fromNative(";
        for (String script : scripts.subList(from, scripts.size())) {
            if (script.startsWith(prefix)) {
                JSONObject reply = new JSONObject(script.substring(prefix.length(), script.length() - 1));
                if (callbackId.equals(reply.getString("callbackId"))) {
                    replies.add(reply);
                }
            }
        }
        return replies;
    }

    /** Lets app time run on by ms, as Android would: loopers, permission answers, services. */
    @SuppressWarnings("unchecked")
    public static void run(long ms) throws Exception {
        // The clock moves first, so tasks delayed by up to ms are due when the loopers are idled.
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Background loopers run all their due work now; the main looper is left to
            // runMainLooper so that its scripts are recorded.
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only a request not yet answered gets results, taken from checkSelfPermission at this
        // moment, so a permission granted before the request comes back as granted and any other
        // as denied.
        if (request != null && request != answered) {
            answered = request;
            String[] permissions = request.requestedPermissions;
            int[] results = Arrays.stream(permissions).mapToInt(activity::checkSelfPermission).toArray();
            activity.onRequestPermissionsResult(request.requestCode, permissions, results);
        }
        // The main looper is drained before services are handled, so a service start posted by
        // main-thread work is delivered in this same pass.
        runMainLooper();
        Application app = RuntimeEnvironment.getApplication();
        // Each started intent creates its service once per class, then delivers onStartCommand
        // with flags 0 and startId 1.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService((Class<Service>) Class.forName(name), intent).create());
            }
            Notification n = shadowOf((Service) services.get(name).withIntent(intent).startCommand(0, 1).get()).getLastForegroundNotification();
            System.out.println(name + " in the foreground: " + (n == null ? null : n.extras.getString(Notification.EXTRA_TITLE)
                + " / " + n.extras.getString(Notification.EXTRA_TEXT) + ", ongoing " + ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0)));
        }
        // Stopped services are destroyed and dropped from the map; a stop for a class that was
        // never started is ignored.
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<?> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        // Runs the main looper again for work that the services posted.
        runMainLooper();
    }

    /** Runs the main looper's due tasks one by one, keeping each script the WebView evaluates. */
    private static void runMainLooper() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        String last = shadowOf(webView()).getLastEvaluatedJavascript();
        while (!main.isIdle()) {
            main.runOneTask();
            String script = shadowOf(webView()).getLastEvaluatedJavascript();
            // The shadow keeps only the last evaluated script, so tasks run one at a time and each
            // new value is recorded; a task that evaluates several scripts leaves only its last
            // one in the list.
            if (script != last) {
                scripts.add(script);
                System.out.println("page <- " + script);
                last = script;
            }
        }
    }
}

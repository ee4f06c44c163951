/*
 * Drives MainActivity in Robolectric the way the platform and the Capacitor web layer would. start
 * builds the activity through its whole start-up lifecycle from a given intent. It keeps the
 * controller in a static field and runs the main looper until idle. post sends a plugin call
 * through the WebView's androidBridge interface, and collect turns each later
 * window.Capacitor.fromNative script into a JSON object. call matches those messages to its call
 * by callbackId. The static counter is shared by every post, so ids rise across calls in the same
 * process.
 */
package com.elnotra.cordova;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Starts MainActivity as Android does and talks to its bridge as the web app does. */
public final class App {
    /**
     * Incremented by each post. call reads it before posting to know the id post will use.
     */
    private static int callbackId;
    /** The controller of the activity started last, for configuration changes. */
    public static ActivityController<MainActivity> controller;

    private App() {}

    public static MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    public static MainActivity start(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // The component is set on the caller's intent, so an intent with only an action or
        // category still launches MainActivity.
        intent.setClassName("com.elnotra.cordova", MainActivity.class.getName());
        // setup runs create, start, resume and makes the activity visible. MainActivity's plugin
        // registration and bridge creation have therefore happened before the looper is drained.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        idle();
        return activity;
    }

    /** Posts one plugin call and returns every JS answer and event the bridge evaluated meanwhile. */
    public static List<JSONObject> post(MainActivity activity, String pluginId, String method, String options) throws Exception {
        // Mirrors the message the Capacitor JS side posts. options must be a JSON object text, or
        // the JSONObject constructor throws.
        String message = new JSONObject()
                .put("callbackId", String.valueOf(++callbackId))
                .put("pluginId", pluginId)
                .put("methodName", method)
                .put("options", new JSONObject(options))
                .put("type", "message")
                .toString();
        WebView webView = activity.getBridge().getWebView();
        // The bridge adds its MessageHandler to the WebView under the name "androidBridge". The
        // shadow hands back that object so the test can call postMessage directly.
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage(message);
        return collect(activity);
    }

    /** Posts one plugin call and returns its answer: the first message for this call. */
    public static JSONObject call(MainActivity activity, String pluginId, String method, String options) throws Exception {
        // Computed before post increments the counter. With callbackId at 4, the expected id is
        // "5", and post then sends "5".
        String id = String.valueOf(callbackId + 1);
        for (JSONObject answer : post(activity, pluginId, method, options)) {
            // Events and answers to other calls are skipped. If no message for this id comes in
            // during collect, the call fails with an AssertionError.
            if (id.equals(answer.optString("callbackId"))) {
                return answer;
            }
        }
        throw new AssertionError("no answer to " + pluginId + "." + method);
    }

    /** Runs the main looper task by task, keeping each JS message the bridge evaluated. */
    public static List<JSONObject> collect(MainActivity activity) throws Exception {
        List<JSONObject> messages = new ArrayList<>();
        WebView webView = activity.getBridge().getWebView();
        // Starts from the script evaluated before this call, so it is not counted again.
        String last = shadowOf(webView).getLastEvaluatedJavascript();
        // Up to 50 rounds with 10 ms sleeps give answers posted from other threads time to reach
        // the main looper. The loop ends once a message has been kept and round 3 has run, so at
        // least four rounds always pass.
        for (int round = 0; round < 50; round++) {
            Thread.sleep(round == 0 ? 0 : 10);
            while (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                String js = shadowOf(webView).getLastEvaluatedJavascript();
                // The reference comparison treats an unchanged last script as no new evaluation.
                // The text between the first '(' and the last ')' is the JSON argument of
                // fromNative.
                if (js != last && js != null && js.startsWith("window.Capacitor.fromNative(")) {
                    messages.add(new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))));
                }
                last = js;
            }
            if (!messages.isEmpty() && round > 2) {
                break;
            }
        }
        return messages;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

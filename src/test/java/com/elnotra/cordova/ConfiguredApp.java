/*
 * Reads the plugins section of the bundled capacitor.config.json and changes one key of one
 * plugin. It then puts a CapConfig built from that section into BridgeActivity's private config
 * field. The field is set after buildActivity has constructed the activity and before setup runs
 * onCreate, so the bridge is built with the changed settings. The rest follows App.start without
 * storing the controller in App.controller.
 */
package com.elnotra.cordova;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

/** Starts MainActivity as App.start does, with one plugin setting of capacitor.config.json changed (null drops it). */
final class ConfiguredApp {

    private ConfiguredApp() {}

    static MainActivity start(String pluginId, String key, Object value) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JSONObject plugins;
        try (InputStream in = context.getAssets().open("capacitor.config.json")) {
            plugins = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("plugins");
        }
        // getJSONObject throws if the file has no section for pluginId. put with a null value
        // removes the key in org.json.
        plugins.getJSONObject(pluginId).put(key, value);

        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("com.elnotra.cordova", MainActivity.class.getName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        Field config = BridgeActivity.class.getDeclaredField("config");
        config.setAccessible(true);
        // Only the plugin configuration is given to the builder. All other settings are what
        // CapConfig.Builder produces from the context.
        config.set(controller.get(), new CapConfig.Builder(context).setPluginsConfiguration(plugins).create());
        MainActivity activity = controller.setup().get();
        App.idle();
        return activity;
    }
}

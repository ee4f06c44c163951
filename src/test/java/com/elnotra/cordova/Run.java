package com.elnotra.cordova;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start from the command line: MainActivity under Robolectric, one JS call
 * (-Dcall='{"pluginId":"NCAppearance","methodName":"getSystemPreference","options":{}}')
 * posted to the bridge as the web app posts it, and the JS answer printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Run {

    @Test
    public void run() throws Exception {
        JSONObject call = new JSONObject(System.getProperty("call",
                "{\"pluginId\":\"NCAppearance\",\"methodName\":\"getSystemPreference\",\"options\":{}}"));
        MainActivity activity = App.start();
        for (JSONObject message : App.post(activity, call.getString("pluginId"), call.getString("methodName"),
                call.has("options") ? call.getJSONObject("options").toString() : "{}")) {
            System.out.println("window.Capacitor.fromNative(" + message + ")");
        }
    }
}

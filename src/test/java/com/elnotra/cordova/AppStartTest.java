/*
 * Checks that the app starts its Capacitor bridge with each of the 21 plugins MainActivity
 * registers, each found by its plugin name. It then checks that one real plugin call gets a
 * successful answer through the JS message path.
 */
package com.elnotra.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsTheBridgeWithEveryPluginAndAnswersACall() throws Exception {
        MainActivity activity = App.start();
        Bridge bridge = activity.getBridge();
        for (String plugin : new String[] {"T3", "Wearable", "AndroidDatePicker", "AndroidFileSystemCheck", "AndroidNotch",
                "DropinUI", "DynamicLinks", "GoogleAuth", "Haptics", "NCAppearance", "NCHaptics", "NCInAppReview", "NCLH",
                "NCMoEngage", "NCScreenshot", "NCSentry", "NCShare", "NativeSettings", "NavigationBar", "ScreenOrientation",
                "NCWidget"}) {
            // The plugin name is the assertion message, so a failure names the plugin the bridge
            // cannot find.
            assertNotNull(plugin, bridge.getPlugin(plugin));
        }

        // getSystemPreference is called with empty options. Under the test configuration its
        // answer must carry appearance 1.
        JSONObject answer = App.call(activity, "NCAppearance", "getSystemPreference", "{}");
        assertTrue(answer.getBoolean("success"));
        assertEquals(1, answer.getJSONObject("data").getInt("appearance"));
    }
}

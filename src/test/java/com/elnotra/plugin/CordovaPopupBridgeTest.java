/*
 * Checks under Robolectric that starting the app with App.start registers a PopupBridge as the web
 * view's JavaScript interface.
 */
package com.elnotra.plugin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.braintreepayments.popupbridge.PopupBridge;
import com.elnotra.cordova.App;
import com.elnotra.cordova.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CordovaPopupBridgeTest {

    @Test
    public void startInstallsPopupBridgeOnTheWebView() {
        MainActivity activity = App.start();
        // The shadow looks interfaces up by the name the page sees them under.
        assertTrue(shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("popupBridge") instanceof PopupBridge);
    }
}

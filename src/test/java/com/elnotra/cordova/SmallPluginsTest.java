/*
 * Exercises the smaller plugins through the bridge on a MainActivity started under Robolectric:
 * file check, notch bar heights, appearance, haptics, screenshot events, settings screens,
 * navigation bar colour, screen orientation and the notification-preferences launch event. Most
 * tests call one method and check either its JSON answer or the Android state it leaves, read back
 * through Robolectric shadows. Framework-private fields and Robolectric's non-public SystemUi are
 * reached by reflection to simulate screen captures and system bar sizes.
 */
package com.elnotra.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Instrumentation;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.graphics.ColorUtils;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.test.platform.app.InstrumentationRegistry;

import com.getcapacitor.BridgeWebViewClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmallPluginsTest {

    /**
     * Fails with the whole answer as its message unless the call succeeded, and otherwise returns
     * the answer's data object.
     */
    private static JSONObject data(JSONObject answer) throws Exception {
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }

    /**
     * Returns only the success flag, for methods whose effect is checked on Android state instead
     * of on their data.
     */
    private static boolean succeeds(MainActivity activity, String plugin, String method, String options) throws Exception {
        return App.call(activity, plugin, method, options).getBoolean("success");
    }

    /** The system tells the activity's capture observer of a screen capture, as system_server does. */
    private static void captureScreen(MainActivity activity) {
        // Reads the activity's private capture callback handler and its observer, then calls
        // onScreenCaptured directly. The field names are framework-private and must match the
        // Activity class Robolectric runs.
        Object handler = ReflectionHelpers.getField(activity, "mScreenCaptureCallbackHandler");
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(handler, "mObserver"), "onScreenCaptured");
    }

    /** The page answers window.getNavBarColor() and the colour animation runs. */
    private static void pageAnswers(WebView webView, String navBarColor) {
        // The plugin must first have asked the page for window.getNavBarColor(). The recorded
        // callback then receives the given JSON as if it were the page's reply.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("window.getNavBarColor()"));
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(navBarColor);
        // Advancing the main looper by 500 ms lets the colour animation finish before the bar
        // colour is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void checkImagesFolderFindsThePackagedLoaderImage() throws Exception {
        MainActivity activity = App.start();
        assertTrue(data(App.call(activity, "AndroidFileSystemCheck", "checkImagesFolder", "{}")).getBoolean("imageFound"));
    }

    @Test
    @Config(qualifiers = "420dpi")
    public void getSystemBarsGivesTheBarHeightsInDp() throws Exception {
        // A phone's status bar (24 dp) and three-button navigation bar (48 dp); Robolectric's SystemUi is not public.
        Class<?> systemUi = Class.forName("org.robolectric.shadows.SystemUi");
        // At 420dpi the density is 2.625, so the bars are 63 and 126 px. The plugin must divide by
        // the density to answer 24 and 48.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.callStaticMethod(systemUi, "systemUiForDefaultDisplay"), "setBehavior",
                ClassParameter.from(Class.forName(systemUi.getName() + "$StatusBarBehavior"),
                        ReflectionHelpers.getStaticField(systemUi, "STANDARD_STATUS_BAR")),
                ClassParameter.from(Class.forName(systemUi.getName() + "$NavigationBarBehavior"),
                        ReflectionHelpers.getStaticField(systemUi, "THREE_BUTTON_NAVIGATION")));
        MainActivity activity = App.start();
        JSONObject bars = data(App.call(activity, "AndroidNotch", "getSystemBars", "{}"));
        assertEquals(24, bars.getInt("statusBarHeight"));
        assertEquals(48, bars.getInt("navigationBarHeight"));
    }

    @Test
    @Config(qualifiers = "night")
    public void getSystemPreferenceIsDarkAtNight() throws Exception {
        MainActivity activity = App.start();
        assertEquals(2, data(App.call(activity, "NCAppearance", "getSystemPreference", "{}")).getInt("appearance"));
    }

    @Test
    public void hapticsImpactPlaysKeyFeedbackOnTheWebView() throws Exception {
        MainActivity activity = App.start();
        assertTrue(succeeds(activity, "Haptics", "impact", "{}"));
        // The WebView's shadow records the last haptic feedback constant performed on it, which
        // must be VIRTUAL_KEY.
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(activity.getBridge().getWebView()).lastHapticFeedbackPerformed());
    }

    @Test
    public void ncHapticsImpactPlaysKeyFeedbackOnTheWebView() throws Exception {
        MainActivity activity = App.start();
        assertTrue(succeeds(activity, "NCHaptics", "impact", "{}"));
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(activity.getBridge().getWebView()).lastHapticFeedbackPerformed());
    }

    @Test
    public void aScreenCaptureReachesJsAsTheScreenshotEvent() throws Exception {
        MainActivity activity = App.start();
        // Registering the capture callback at start needs this permission from Android 14 on.
        String[] requested = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        assertTrue(Arrays.asList(requested).contains(Manifest.permission.DETECT_SCREEN_CAPTURE));
        assertTrue(data(App.call(activity, "NCScreenshot", "available", "{}")).getBoolean("available"));
        // Adding the listener emits nothing by itself, so the single message collected after one
        // capture is the screenshot event.
        assertTrue(App.post(activity, "NCScreenshot", "addListener", "{\"eventName\":\"screenshot\"}").isEmpty());
        captureScreen(activity);
        assertEquals(1, App.collect(activity).size());
    }

    @Test
    public void afterAStopAndRestartEachCaptureIsReportedOnce() throws Exception {
        MainActivity activity = App.start();
        App.post(activity, "NCScreenshot", "addListener", "{\"eventName\":\"screenshot\"}");
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Stop, restart and start, in that order, mirror leaving and returning to the app. One
        // capture afterwards must give exactly one message, so the callback is not registered
        // twice across the restart.
        instrumentation.callActivityOnStop(activity);
        instrumentation.callActivityOnRestart(activity);
        instrumentation.callActivityOnStart(activity);
        captureScreen(activity);
        assertEquals(1, App.collect(activity).size());
    }

    @Test
    public void settingsCallsStartTheSystemScreens() throws Exception {
        MainActivity activity = App.start();
        ShadowActivity shadow = shadowOf(activity);

        assertTrue(succeeds(activity, "NativeSettings", "open", "{}"));
        // getNextStartedActivity takes started intents one at a time, so each settings call is
        // checked before the next one is made.
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The app details screen is addressed by a package: URI, while the notification settings
        // screen takes the package name as an extra.
        assertEquals("package:com.elnotra.cordova", intent.getDataString());

        assertTrue(succeeds(activity, "NativeSettings", "openNotificationSettings", "{}"));
        intent = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals("com.elnotra.cordova", intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        assertTrue(succeeds(activity, "NativeSettings", "enableBluetooth", "{}"));
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started.intent.getAction());
        // Enabling Bluetooth is started for a result under the request code from NativeSettingsKt,
        // so its result can be told apart by that code.
        assertEquals(NativeSettingsKt.REQUEST_ENABLE_BLUETOOTH, started.requestCode);
    }

    @Test
    public void updateNavigationBarColorSetsThePageColourOnTheBar() throws Exception {
        MainActivity activity = App.start();
        Window window = activity.getWindow();
        // The call succeeds at once. The colour only arrives later, from the page's reply fed in
        // by pageAnswers.
        assertTrue(App.post(activity, "NavigationBar", "updateNavigationBarColor", "{}").get(0).getBoolean("success"));
        pageAnswers(activity.getBridge().getWebView(), "{\"rgb\":[250,248,245],\"backdropRgb\":[],\"backdropOpacity\":0}");
        assertEquals(Color.rgb(250, 248, 245), window.getNavigationBarColor());
        // A light colour such as (250, 248, 245) must switch the bar to light appearance, which
        // means dark icons.
        assertTrue(new WindowInsetsControllerCompat(window, window.getDecorView()).isAppearanceLightNavigationBars());
    }

    @Test
    public void theBarBlendsTheBackdropAndKeepsItsColourWhenThePageHasNone() throws Exception {
        MainActivity activity = App.start();
        Window window = activity.getWindow();
        WebView webView = activity.getBridge().getWebView();
        App.post(activity, "NavigationBar", "updateNavigationBarColor", "{}");
        pageAnswers(webView, "{\"rgb\":[250,250,250],\"backdropRgb\":[0,0,0],\"backdropOpacity\":0.5}");
        // Blending grey 250 with black at 0.5 gives 125 per channel, dark enough that light
        // appearance must be off.
        int blended = ColorUtils.blendARGB(Color.rgb(250, 250, 250), Color.BLACK, 0.5f);
        assertEquals(blended, window.getNavigationBarColor());
        assertFalse(new WindowInsetsControllerCompat(window, window.getDecorView()).isAppearanceLightNavigationBars());

        App.post(activity, "NavigationBar", "updateNavigationBarColor", "{}");
        // An empty rgb means the page reports no colour, so the bar keeps the earlier blended
        // value.
        pageAnswers(webView, "{\"rgb\":[],\"backdropRgb\":[],\"backdropOpacity\":0}");
        assertEquals(blended, window.getNavigationBarColor());
    }

    @Test
    public void theClientInstalledOnResumeRereadsTheColourAfterANavigation() throws Exception {
        MainActivity activity = App.start();
        WebView webView = activity.getBridge().getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The check compares exact classes, so a subclass of BridgeWebViewClient passes.
        assertNotEquals(BridgeWebViewClient.class, client.getClass());
        client.doUpdateVisitedHistory(webView, "https://localhost/cycle", false);
        // An in-page navigation is reported through doUpdateVisitedHistory. The 250 ms of looper
        // time lets any delayed request to the page run before the page's answer is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        pageAnswers(webView, "{\"rgb\":[20,20,60],\"backdropRgb\":[],\"backdropOpacity\":0}");
        assertEquals(Color.rgb(20, 20, 60), activity.getWindow().getNavigationBarColor());
    }

    @Test
    public void lockSetsTheRequestedOrientationAndUnlockFreesIt() throws Exception {
        MainActivity activity = App.start();
        assertTrue(succeeds(activity, "ScreenOrientation", "lock", "{\"orientation\":\"landscape-primary\"}"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // The turn (and a switch to night) reaches the running activity: the web app is not reloaded.
        RuntimeEnvironment.setQualifiers("+land-night");
        // The controller applies the changed qualifiers to the running activity. The activity must
        // not be destroyed, which means the change reaches it without a restart.
        App.controller.configurationChange();
        assertFalse(activity.isDestroyed());
        assertTrue(succeeds(activity, "ScreenOrientation", "unlock", "{}"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void eachOrientationNameLocksItsOwnOrientationNoneFreesItAndOthersReject() throws Exception {
        MainActivity activity = App.start();
        // Each orientation name maps to its own ActivityInfo constant. Plain portrait and
        // landscape map to the sensor variants, which allow both directions.
        Object[][] names = {{"portrait-primary", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT},
                {"portrait-secondary", ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT},
                {"landscape-secondary", ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE},
                {"portrait", ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT},
                {"landscape", ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE},
                {"natural", ActivityInfo.SCREEN_ORIENTATION_SENSOR},
                {"any", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED}};
        for (Object[] name : names) {
            assertTrue(succeeds(activity, "ScreenOrientation", "lock", "{\"orientation\":\"" + name[0] + "\"}"));
            assertEquals(name[0].toString(), name[1], activity.getRequestedOrientation());
        }
        // The orientation is set by hand first, so the next check shows that lock with no
        // orientation resets it to unspecified rather than leaving it unchanged.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        assertTrue(succeeds(activity, "ScreenOrientation", "lock", "{}"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        // Names are case-sensitive, so Portrait is rejected.
        JSONObject answer = App.call(activity, "ScreenOrientation", "lock", "{\"orientation\":\"Portrait\"}");
        assertEquals("Invalid Orientation type", answer.getJSONObject("error").getString("message"));
    }

    @Test
    public void startedFromTheAppNotificationSettingsJsGetsOpenInAppSettingsOnce() throws Exception {
        // Android opens an app's own notification settings with this category, and here it is used
        // as the launch intent.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Notification.INTENT_CATEGORY_NOTIFICATION_PREFERENCES);
        MainActivity activity = App.start(intent);
        // The launch intent is reported as soon as the listener is added, so its single event is
        // among the messages the post returns.
        List<JSONObject> events = App.post(activity, "NativeSettings", "addListener", "{\"eventName\":\"openInAppSettings\"}");
        assertEquals(1, events.size());

        // Delivering the same intent again through onNewIntent must give exactly one further
        // event, not a repeat of the first one.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, intent);
        assertEquals(1, App.collect(activity).size());
    }
}

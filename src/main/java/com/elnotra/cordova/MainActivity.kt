/*
 * Starts the Capacitor bridge activity with the app's native plugins and sends a launch from the
 * system's notification preferences on to the in-app settings screen. Every registerPlugin call
 * comes before super.onCreate because BridgeActivity builds the bridge, with the plugins
 * registered so far, inside its onCreate.
 */
package com.elnotra.cordova

import android.app.Notification
import android.content.Intent
import android.os.Bundle
import com.elnotra.cordova.nc_widget.NCWidget
import com.gartaro.plugins.wearable.Wearable
import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    // The class order here is the registration order. The name each plugin is found under later,
    // for example "NativeSettings" in onNewIntent, comes from the plugin class, not from this
    // list.
    registerPlugin(T3::class.java)
    registerPlugin(Wearable::class.java)
    registerPlugin(AndroidDatePicker::class.java)
    registerPlugin(AndroidFileSystemCheck::class.java)
    registerPlugin(AndroidNotch::class.java)
    registerPlugin(DropinUI::class.java)
    registerPlugin(DynamicLinks::class.java)
    registerPlugin(GoogleAuth::class.java)
    registerPlugin(Haptics::class.java)
    registerPlugin(NCAppearance::class.java)
    registerPlugin(NCHaptics::class.java)
    registerPlugin(NCInAppReview::class.java)
    registerPlugin(NCLH::class.java)
    registerPlugin(NCMoEngage::class.java)
    registerPlugin(NCScreenshot::class.java)
    registerPlugin(NCSentry::class.java)
    registerPlugin(NCShare::class.java)
    registerPlugin(NativeSettings::class.java)
    registerPlugin(NavigationBar::class.java)
    registerPlugin(ScreenOrientation::class.java)
    registerPlugin(NCWidget::class.java)
    super.onCreate(savedInstanceState)
  }

  // BridgeActivity hands the starting intent to onNewIntent too, so a start from the system's
  // app-notification settings opens the in-app settings once, as a new intent from there does.
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // If no plugin is registered under "NativeSettings", or its instance is of another type, the
    // ?. and as? chain yields null and nothing opens.
    if (intent.hasCategory(Notification.INTENT_CATEGORY_NOTIFICATION_PREFERENCES)) {
      (bridge.getPlugin("NativeSettings")?.instance as? NativeSettings)?.openInAppSettings()
    }
  }
}

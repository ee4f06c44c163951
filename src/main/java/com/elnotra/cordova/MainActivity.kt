package com.elnotra.cordova

import android.app.Notification
import android.content.Intent
import android.os.Bundle
import com.elnotra.cordova.nc_widget.NCWidget
import com.gartaro.plugins.wearable.Wearable
import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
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
    handleIntent(intent, true)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    handleIntent(intent, false)
  }

  // A start from the system's app-notification settings opens the in-app settings; the
  // starting intent is handed to the plugins as a new one is, so a dynamic link that opens
  // the app reaches them too.
  private fun handleIntent(intent: Intent?, starting: Boolean) {
    if (intent == null) return
    if (starting) bridge.onNewIntent(intent)
    if (intent.hasCategory(Notification.INTENT_CATEGORY_NOTIFICATION_PREFERENCES)) {
      (bridge.getPlugin("NativeSettings")?.instance as? NativeSettings)?.openInAppSettings()
    }
  }
}

/*
 * On Android 14 (API 34) and later, it registers a screen-capture callback while the activity is
 * started and removes it on stop. Each capture becomes a "screenshot" event for JavaScript
 * listeners. Older versions get no callback, and available reports that to JavaScript.
 */
package com.elnotra.cordova

import android.app.Activity
import android.os.Build
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin
class NCScreenshot : Plugin() {

  /**
   * Null until the first start on a supported version; a new callback replaces it on every start.
   */
  private var screenCaptureCallback: Activity.ScreenCaptureCallback? = null

  override fun handleOnStart() {
    super.handleOnStart()
    if (!isAvailable()) {
      return
    }

    screenCaptureCallback = Activity.ScreenCaptureCallback {
      // retainUntilConsumed is true, so an event fired before any JavaScript listener exists is
      // kept for later delivery.
      notifyListeners(EVENT_SCREENSHOT, JSObject(), true)
    }
    // The main executor runs the callback on the UI thread.
    activity.registerScreenCaptureCallback(activity.mainExecutor, screenCaptureCallback!!)
  }

  override fun handleOnStop() {
    super.handleOnStop()
    if (!isAvailable()) {
      return
    }

    // Unregisters the exact instance registered in handleOnStart, which is why the field is kept.
    activity.unregisterScreenCaptureCallback(screenCaptureCallback!!)
  }

  @PluginMethod
  fun available(call: PluginCall) {
    call.resolve(JSObject().put("available", isAvailable()))
  }

  companion object {
    fun isAvailable(): Boolean {
      // The screen-capture callback API only exists from UPSIDE_DOWN_CAKE (API 34).
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
    }
  }

}

/*
 * Opens system screens from JavaScript: this app's details page, its notification settings and the
 * Bluetooth enable prompt. Each method resolves as soon as the screen is launched. A separate
 * native-only method sends an openInAppSettings event to JavaScript.
 */
package com.elnotra.cordova

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS
import android.provider.Settings.EXTRA_APP_PACKAGE
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin
class NativeSettings : Plugin() {

  @PluginMethod
  fun open(call: PluginCall) {
    // The "package:" URI scheme selects this app's own details page.
    val myAppSettings = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
    context.startActivity(myAppSettings)
    call.resolve()
  }

  @PluginMethod
  fun openNotificationSettings(call: PluginCall) {
    // NEW_TASK is needed because the intent is started from the context rather than an activity.
    val intent =
        Intent(ACTION_APP_NOTIFICATION_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(EXTRA_APP_PACKAGE, context.packageName)
    context.startActivity(intent)
    call.resolve()
  }

  @PluginMethod
  fun enableBluetooth(call: PluginCall) {
    val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    @Suppress("DEPRECATION")
    this.activity.startActivityForResult(intent, REQUEST_ENABLE_BLUETOOTH)
    call.resolve()
  }

  /**
   * Not a PluginMethod, so only native code can trigger it; the event is retained until a listener
   * consumes it.
   */
  fun openInAppSettings() {
    notifyListeners("openInAppSettings", JSObject(), true)
  }

}

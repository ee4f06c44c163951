/*
 * Lets JavaScript lock the activity to a named orientation or unlock it. lock maps the name to an
 * ActivityInfo constant and rejects unknown names. unlock returns the activity to
 * SCREEN_ORIENTATION_UNSPECIFIED, which "any" also maps to.
 */
package com.elnotra.cordova

import android.content.pm.ActivityInfo
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin
class ScreenOrientation : Plugin() {

  @PluginMethod
  fun lock(call: PluginCall) {
    // The default is non-null, so the !! below cannot fail.
    val orientation = call.getString("orientation", ANY)
    val orientationCode = getOrientationCode(orientation!!)
    if (orientationCode != null) {
      activity.requestedOrientation = orientationCode
      call.resolve()
    } else {
      call.reject("Invalid Orientation type")
    }
  }

  @PluginMethod
  fun unlock(call: PluginCall) {
    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    call.resolve()
  }

  fun getOrientationCode(orientation: String): Int? {
    // The plain names follow the sensor within a family, while primary and secondary pin one fixed
    // rotation; any other string gives null.
    return when (orientation) {
      ANY -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
      NATURAL -> ActivityInfo.SCREEN_ORIENTATION_SENSOR
      LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
      PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
      LANDSCAPE_PRIMARY -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
      LANDSCAPE_SECONDARY -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
      PORTRAIT_PRIMARY -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
      PORTRAIT_SECONDARY -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
      else -> null
    }
  }
}

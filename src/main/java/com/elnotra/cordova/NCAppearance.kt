/*
 * Reports whether the device is in night mode, resolved to the web layer as one appearance number.
 */
package com.elnotra.cordova

import android.content.res.Configuration
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin
class NCAppearance : Plugin() {

    @PluginMethod
    fun getSystemPreference(call: PluginCall) {
        // Masking uiMode keeps only the night bits, so both UI_MODE_NIGHT_NO and
        // UI_MODE_NIGHT_UNDEFINED fall to the else branch.
        val currentNightMode = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // appearance is 2 in night mode, 1 otherwise
        when (currentNightMode) {
            Configuration.UI_MODE_NIGHT_YES -> {
                call.resolve(JSObject().put("appearance", 2))
            }
            else -> {
                call.resolve(JSObject().put("appearance", 1))
            }
        }
    }
}

/*
 * Exposes an impact method to the web layer that plays the virtual-key haptic on the bridge's
 * WebView, then resolves with no data.
 */
package com.elnotra.cordova

import android.view.HapticFeedbackConstants
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin
class Haptics : Plugin() {
    @PluginMethod
    fun impact(call: PluginCall) {
        bridge.webView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        call.resolve()
    }
}

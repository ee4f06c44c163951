/*
 * Plays a virtual-key haptic on the bridge's web view and resolves at once, without reporting
 * whether the feedback was performed.
 */
package com.elnotra.cordova

import android.view.HapticFeedbackConstants
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin
class NCHaptics : Plugin () {

    /**
     * Generic impact haptic feedback.
     */
    @PluginMethod
    fun impact(call: PluginCall) {
        bridge.webView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        call.resolve()
    }
}

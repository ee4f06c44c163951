package com.elnotra.cordova

import android.content.res.Resources
import android.graphics.Insets
import android.os.Build
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowInsets
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import kotlin.math.max
import kotlin.math.roundToInt

@CapacitorPlugin
class AndroidNotch : Plugin() {
    @Suppress("DEPRECATION")
    private fun getSystemBarInsets(): Insets {
        val panelView = activity.window.decorView.findViewById<View>(android.R.id.content)
        return panelView!!.rootWindowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
    }

    @PluginMethod
    fun getSystemBars(call: PluginCall) {
        val systemBarInsets = getSystemBarInsets()

        // At least 160 so the density scale used as divisor is never zero
        val deviceDpi =
            max(
                Resources
                    .getSystem()
                    .displayMetrics.densityDpi,
                DisplayMetrics.DENSITY_DEFAULT,
            )

        // Pixels are divided by the display's density scale: a 126 px bar at 420 dpi gives 48 dp.
        val statusBarHeight = (systemBarInsets.top / (deviceDpi / DisplayMetrics.DENSITY_DEFAULT.toFloat())).roundToInt()

        // navigation (bottom) margin is handled only on android 15 or higher.
        val navigationBarHeight =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                (systemBarInsets.bottom / (deviceDpi / DisplayMetrics.DENSITY_DEFAULT.toFloat())).roundToInt()
            } else {
                // Below Android 15 JS gets 0, so it adds no bottom margin.
                0
            }

        val ret = JSObject()
        ret.put("statusBarHeight", statusBarHeight)
        ret.put("navigationBarHeight", navigationBarHeight)

        call.resolve(ret)
    }
}

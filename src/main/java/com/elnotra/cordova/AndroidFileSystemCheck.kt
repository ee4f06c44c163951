/*
 * Checks whether a bundled web image can be opened from the app's assets and resolves with an
 * imageFound flag. The stream is closed at once, since only whether the open succeeds matters.
 */
package com.elnotra.cordova

import android.util.Log
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

internal fun log(msg: String) {
    Log.println(Log.INFO, "AndroidFS", msg)
}

@CapacitorPlugin
class AndroidFileSystemCheck : Plugin() {
    @PluginMethod
    fun checkImagesFolder(call: PluginCall) {
        try {
            context.assets.open("public/assets/img/loader-nc.svg").close()
            log("Images are accessible in the assets folder")
        } catch (e: Exception) {
            e.printStackTrace()
            log("Error getting file " + e.message)
            call.resolve(JSObject().put("imageFound", false))
            return
        }
        call.resolve(JSObject().put("imageFound", true))
    }
}

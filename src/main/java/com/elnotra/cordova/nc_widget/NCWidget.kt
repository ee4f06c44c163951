/*
 * Capacitor plugin linking the web layer to the widgets: initWidget stores the fallback outdated
 * label, colour and status that the receiver later reads, and update decodes fresh content and
 * broadcasts it to the providers.
 */
package com.elnotra.cordova.nc_widget

import android.content.Context
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import kotlinx.serialization.json.Json

@CapacitorPlugin
class NCWidget : Plugin() {
    @PluginMethod
    fun initWidget(call: PluginCall) {
        val data = call.getObject("input")
        // A payload that doesn't match WidgetInitInput makes decoding throw, so call.resolve is
        // never reached.
        val widgetInitData = Json.Default.decodeFromString<WidgetInitInput>(data.toString())

        context?.getSharedPreferences(NC_WIDGET_SHARED_PREFERENCES, Context.MODE_PRIVATE)
            ?.edit()?.apply {
                putString(NC_WIDGET_OUTDATED_LABEL, widgetInitData.outdated.label)
                putString(NC_WIDGET_OUTDATED_COLOR, widgetInitData.outdated.color)
                putString(NC_WIDGET_OUTDATED_STATUS, widgetInitData.outdated.status)
                // Inside the scope function this is the editor's apply, which writes
                // asynchronously.
                apply()
            }
        call.resolve()
    }

    @PluginMethod
    fun update(call: PluginCall) {
        val data = call.getObject("input")
        val widgetUpdateData = Json.Default.decodeFromString<WidgetUpdateInput>(data.toString())

        BroadcastHelper.broadcastWidgetUpdate(context, widgetUpdateData)
        call.resolve()
    }
}

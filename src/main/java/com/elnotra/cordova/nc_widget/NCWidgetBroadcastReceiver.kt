/*
 * Rebuilds widget content from the fallback values saved by initWidget and broadcasts it flagged
 * as outdated.
 */
package com.elnotra.cordova.nc_widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class NCWidgetBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        context.getSharedPreferences(NC_WIDGET_SHARED_PREFERENCES, Context.MODE_PRIVATE)
            ?.run {
                val label = getString(NC_WIDGET_OUTDATED_LABEL, "")!!
                // These defaults cover the case where initWidget has never run.
                val color = getString(NC_WIDGET_OUTDATED_COLOR, "#a3a3a3")!!
                val status = getString(NC_WIDGET_OUTDATED_STATUS, "")!!

                // Five predictions share the outdated colour and empty labels, filling every
                // circle slot with the same placeholder.
                val input = WidgetUpdateInput(
                    predictions = List(5) { Prediction(color = color, label = "") },
                    today = WidgetToday(label = label, status = status, color = color)
                )
                BroadcastHelper.broadcastWidgetUpdate(context, input, true)
            }

    }


}

/*
 * Pushes new widget content to every placed instance of the small and medium providers by sending
 * each one an explicit update broadcast carrying the input and an outdated flag. Both the plugin's
 * update call and the broadcast receiver go through it.
 */
package com.elnotra.cordova.nc_widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent

object BroadcastHelper {
    /**
     * outdated defaults to false; the receiver passes true when it rebuilds content from the
     * stored fallback values.
     */
    fun broadcastWidgetUpdate(context: Context, input: WidgetUpdateInput, outdated: Boolean = false) {
        val smallWidgetIds = AppWidgetManager.getInstance(context)
            .getAppWidgetIds(ComponentName(context, NCWidgetSmallProviderV2::class.java))
        // No broadcast is sent when nothing is placed, so an empty id array never reaches the
        // provider.
        if (smallWidgetIds.isNotEmpty()) {
            val intent = Intent(context, NCWidgetSmallProviderV2::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_IDS, smallWidgetIds)
                putExtra(NC_WIDGET_INPUT, input)
                putExtra(NC_WIDGET_INPUT_OUTDATED, outdated)
            }
            context.sendBroadcast(intent)
        }

        val mediumWidgetIds = AppWidgetManager.getInstance(context)
            .getAppWidgetIds(ComponentName(context, NCWidgetMediumProviderV2::class.java))
        if (mediumWidgetIds.isNotEmpty()) {
            val intent = Intent(context, NCWidgetMediumProviderV2::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_IDS, mediumWidgetIds)
                putExtra(NC_WIDGET_INPUT, input)
                putExtra(NC_WIDGET_INPUT_OUTDATED, outdated)
            }
            context.sendBroadcast(intent)
        }
    }
}

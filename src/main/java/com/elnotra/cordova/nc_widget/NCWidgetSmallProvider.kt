/*
 * Builds the small widget's view tree with a tap that opens MainActivity using WIDGET_SMALL as its
 * deep-link data. It also shows today's label, status, coloured circle and one icon over that
 * circle. It reads the same today and iconMap data as the medium widget but shows no predictions.
 */
package com.elnotra.cordova.nc_widget

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import com.elnotra.cordova.MainActivity
import com.elnotra.cordova.R

class NCWidgetSmallProvider : NCWidgetProvider() {

    override fun getWidgetName(): String = "WIDGET_SMALL"

    override fun createRemoteViews(context: Context): RemoteViews {
        // A tap opens MainActivity with the widget's name as its deep link.
        val deepLink = Intent(context, MainActivity::class.java).setAction(Intent.ACTION_VIEW).setData(Uri.parse(getWidgetName()))
        val pendingIntent = PendingIntent.getActivity(context, 0, deepLink, PendingIntent.FLAG_IMMUTABLE)
        val remoteViews = RemoteViews(context.packageName, R.layout.nc_widget_small_layout)

        remoteViews.setOnClickPendingIntent(R.id.widgetLayout, pendingIntent)
        remoteViews.setTextViewText(R.id.todayLabel, today.label)
        remoteViews.setTextViewText(R.id.fertilityStatus, today.status)

        remoteViews.setImageViewBitmap(R.id.todayFertilityCircle, createTodayFertilityCircle(context, today.color))

        // As in the medium widget, a null or unknown icon name maps to a transparent colour, so no
        // icon is drawn.
        val iconRes = iconMap[today.iconName] ?: android.R.color.transparent
        remoteViews.setImageViewResource(R.id.todayFertilityCircleIcon, iconRes)

        return remoteViews
    }
}

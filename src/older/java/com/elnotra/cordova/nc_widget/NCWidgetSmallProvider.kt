package com.elnotra.cordova.nc_widget

import android.app.PendingIntent
import android.content.Context
import android.widget.RemoteViews
import com.elnotra.cordova.R

class NCWidgetSmallProvider : NCWidgetProvider() {

    override val widgetName: String = "WIDGET_SMALL"

    override fun createRemoteViews(context: Context, pendingIntent: PendingIntent): RemoteViews {
        val remoteViews = RemoteViews(context.packageName, R.layout.nc_widget_small_layout)

        remoteViews.setOnClickPendingIntent(R.id.widgetLayout, pendingIntent)
        remoteViews.setTextViewText(R.id.todayLabel, today.label)
        remoteViews.setTextViewText(R.id.fertilityStatus, today.status)

        // This size draws only today's circle and icon; predictions are not shown.
        remoteViews.setImageViewBitmap(R.id.todayFertilityCircle, createTodayFertilityCircle(context, today.color))

        // A null or unmapped icon becomes transparent, which blanks the view instead of keeping an
        // earlier image.
        val iconRes = iconMap[today.icon] ?: android.R.color.transparent
        remoteViews.setImageViewResource(R.id.todayFertilityCircleIcon, iconRes)

        return remoteViews
    }
}

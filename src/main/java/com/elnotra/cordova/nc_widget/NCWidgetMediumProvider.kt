/*
 * Builds the medium widget's view tree from the today and predictions data held by the
 * NCWidgetProvider base. It sets a tap target that reopens the app, today's text and coloured
 * circle, up to three prediction circles with labels, and an icon over each circle. Bitmaps, text
 * and icons are matched to view IDs purely by list position.
 */
package com.elnotra.cordova.nc_widget

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import com.elnotra.cordova.MainActivity
import com.elnotra.cordova.R

class NCWidgetMediumProvider : NCWidgetProvider() {

    override fun getWidgetName(): String = "WIDGET_MEDIUM"

    override fun createRemoteViews(context: Context): RemoteViews {
        // A tap opens MainActivity with the widget's name as its deep link.
        val deepLink = Intent(context, MainActivity::class.java).setAction(Intent.ACTION_VIEW).setData(Uri.parse(getWidgetName()))
        // Request code 0 is shared with the small widget. The two intents differ only in their
        // data URI, so each widget keeps its own deep link.
        val pendingIntent = PendingIntent.getActivity(context, 0, deepLink, PendingIntent.FLAG_IMMUTABLE)
        val remoteViews = RemoteViews(context.packageName, R.layout.nc_widget_medium_layout)

        remoteViews.setOnClickPendingIntent(R.id.widgetLayout, pendingIntent)
        remoteViews.setTextViewText(R.id.todayLabel, today.label)
        remoteViews.setTextViewText(R.id.fertilityStatus, today.status)

        remoteViews.setImageViewBitmap(R.id.todayFertilityCircle, createTodayFertilityCircle(context, today.color))

        updateIcons(remoteViews)

        // Bitmaps map to views by position. createPredictionCircles() draws five, and only the
        // first three have a view here.
        val predictionCircleImageIds = listOf(R.id.predictionCircleImageView, R.id.predictionCircleImageView2, R.id.predictionCircleImageView3)
        createPredictionCircles(context).take(predictionCircleImageIds.size).forEachIndexed { index, bitmap ->
            remoteViews.setImageViewBitmap(predictionCircleImageIds[index], bitmap)
        }

        val predictionCircleTextIds = listOf(R.id.predictionCircleTextView, R.id.predictionCircleTextView2, R.id.predictionCircleTextView3)
        predictions.forEachIndexed { index, prediction ->
            remoteViews.setTextViewText(predictionCircleTextIds[index], if (prediction.iconName == null) prediction.label else null)
        }

        return remoteViews
    }

    private fun updateIcons(remoteViews: RemoteViews) {
        val iconViewIds = listOf(R.id.todayFertilityCircleIconImageView, R.id.predictionCircleIconImageView, R.id.predictionCircleIconImageView2, R.id.predictionCircleIconImageView3)
        // Today's icon first, followed by one icon per prediction
        val circleIcons = mutableListOf(today.iconName)
        // Index 0 lands on the today icon view and indices 1 to 3 land on the prediction icon
        // views, in the same order as iconViewIds.
        circleIcons.addAll(predictions.map { it.iconName })

        circleIcons.forEachIndexed { index, icon ->
            val iconRes = iconMap[icon] ?: android.R.color.transparent
            remoteViews.setImageViewResource(iconViewIds[index], iconRes)
        }
    }
}

package com.elnotra.cordova.nc_widget

import android.app.PendingIntent
import android.content.Context
import android.widget.RemoteViews
import com.elnotra.cordova.R

class NCWidgetMediumProvider : NCWidgetProvider() {

    override val widgetName: String = "WIDGET_MEDIUM"

    override fun createRemoteViews(context: Context, pendingIntent: PendingIntent): RemoteViews {
        val remoteViews = RemoteViews(context.packageName, R.layout.nc_widget_medium_layout)

        remoteViews.setOnClickPendingIntent(R.id.widgetLayout, pendingIntent)
        remoteViews.setTextViewText(R.id.todayLabel, today.label)
        remoteViews.setTextViewText(R.id.fertilityStatus, today.status)

        remoteViews.setImageViewBitmap(R.id.todayFertilityCircle, createTodayFertilityCircle(context, today.color))

        updateIcons(remoteViews)

        // Bitmaps map to views by position, so more than three would throw
        // IndexOutOfBoundsException, and fewer leave the remaining views untouched.
        val predictionCircleImageIds = listOf(R.id.predictionCircleImageView, R.id.predictionCircleImageView2, R.id.predictionCircleImageView3)
        createPredictionCircles(context).forEachIndexed { index, bitmap ->
            remoteViews.setImageViewBitmap(predictionCircleImageIds[index], bitmap)
        }

        val predictionCircleTextIds = listOf(R.id.predictionCircleTextView, R.id.predictionCircleTextView2, R.id.predictionCircleTextView3)
        // A label is shown only when the prediction has no icon; passing null clears the text.
        predictions.forEachIndexed { index, prediction ->
            remoteViews.setTextViewText(predictionCircleTextIds[index], if (prediction.icon == null) prediction.label else null)
        }

        return remoteViews
    }

    private fun updateIcons(remoteViews: RemoteViews) {
        // Index 0 is today and indexes 1 to 3 are predictions, so at most three predictions fit.
        val iconViewIds = listOf(R.id.todayFertilityCircleIconImageView, R.id.predictionCircleIconImageView, R.id.predictionCircleIconImageView2, R.id.predictionCircleIconImageView3)
        // Today's icon first, followed by one icon per prediction
        val circleIcons = mutableListOf(today.icon)
        circleIcons.addAll(predictions.map { it.icon })

        circleIcons.forEachIndexed { index, icon ->
            val iconRes = iconMap[icon] ?: android.R.color.transparent
            remoteViews.setImageViewResource(iconViewIds[index], iconRes)
        }
    }
}

/*
 * Builds the medium widget's RemoteViews from the today and predictions data: a size-keyed pair of
 * layouts on Android 12 and later, and a single layout before that. Each layout gets tap deep
 * links, today's text, colour circle and optional button, five border circles, five prediction
 * circles, and for each slot either an icon or a text label.
 */
package com.elnotra.cordova.nc_widget

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.SizeF
import android.view.View
import android.widget.RemoteViews
import com.elnotra.cordova.MainActivity
import com.elnotra.cordova.R

class NCWidgetMediumProviderV2 : NCWidgetProvider() {

    private val widgetName = DeepLinks.WIDGET_MEDIUM.value

    override fun getWidgetName() = widgetName

    override fun createRemoteViews(context: Context): RemoteViews {
        // From API 31 the system picks the mapped layout that fits the widget's current size in
        // dp; older versions have no such map and always use the regular layout.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val widgetMap = mapOf(
                // compact layout
                SizeF(
                    200f,
                    40f
                ) to createRemoteViewsForLayout(
                    context, R.layout.nc_widget_medium_compact_layout
                ),
                // regular layout
                SizeF(
                    300f,
                    90f
                ) to createRemoteViewsForLayout(
                    context, R.layout.nc_widget_medium_layout
                )
            )
            RemoteViews(widgetMap)
        } else {
            createRemoteViewsForLayout(
                context, R.layout.nc_widget_medium_layout
            )
        }
    }

    private fun createRemoteViewsForLayout(context: Context, layoutId: Int): RemoteViews {
        val remoteViews = RemoteViews(context.packageName, layoutId)

        val widgetDeepLink = Intent(context, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse(getWidgetName())
        }
        // Both PendingIntents use request code 0, but their intents differ in data URI, so the
        // system keeps them distinct instead of reusing one. FLAG_IMMUTABLE is required from API
        // 31.
        val widgetDeepLinkPendingIntent = PendingIntent.getActivity(context, 0, widgetDeepLink, PendingIntent.FLAG_IMMUTABLE)

        val mensCalendarDeepLink = Intent(context, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse(DeepLinks.MENS_CALENDAR_MEDIUM_WIDGET.value)
        }
        val mensCalendarDeepLinkPendingIntent = PendingIntent.getActivity(context, 0, mensCalendarDeepLink, PendingIntent.FLAG_IMMUTABLE)

        remoteViews.setOnClickPendingIntent(R.id.widgetLayout, widgetDeepLinkPendingIntent)

        remoteViews.setTextViewText(R.id.todayLabel, today.label)
        remoteViews.setTextViewText(R.id.fertilityStatus, today.status)
        val todayCircle = createTodayFertilityCircle(context, today.color) //bitmap
        remoteViews.setImageViewBitmap(R.id.todayFertilityCircle, todayCircle)

        remoteViews.setTextViewText(R.id.buttonLabel, today.buttonLabel)
        // A null buttonLabel hides the button with GONE, so it takes no space in the layout.
        remoteViews.setViewVisibility(R.id.buttonLabel, if (today.buttonLabel != null) View.VISIBLE else View.GONE)
        remoteViews.setOnClickPendingIntent(R.id.buttonLabel, mensCalendarDeepLinkPendingIntent)

        //5 border circles
        val borderCircleViewIds =
            listOf(R.id.borderCircleView, R.id.borderCircleView2, R.id.borderCircleView3, R.id.borderCircleView4, R.id.borderCircleView5)
        val widgetBorderCircles = createBorderCircles(context) //bitmap
        // Bitmaps are paired with view ids by position; the id list holds five entries.
        for (index in widgetBorderCircles.indices) {
            remoteViews.setImageViewBitmap(borderCircleViewIds[index], widgetBorderCircles[index])
        }

        //5 prediction circles
        updateIcons(remoteViews)

        val predictionCircleViewIds = listOf(
            R.id.predictionCircleImageView, R.id.predictionCircleImageView2,
            R.id.predictionCircleImageView3, R.id.predictionCircleImageView4, R.id.predictionCircleImageView5
        )
        val widgetPredictionCircles = createPredictionCircles(context)
        for (index in widgetPredictionCircles.indices) {
            remoteViews.setImageViewBitmap(predictionCircleViewIds[index], widgetPredictionCircles[index])
        }

        val predictionTextLabelIds = listOf(
            R.id.predictionCircleTextView, R.id.predictionCircleTextView2,
            R.id.predictionCircleTextView3, R.id.predictionCircleTextView4, R.id.predictionCircleTextView5
        )
        var index = 0
        // Text and icon exclude each other per slot: a prediction with an iconName gets its text
        // cleared so only the icon set by updateIcons shows, while one without an iconName keeps
        // its label.
        predictions.forEach {
            val componentId = predictionTextLabelIds[index]
            index++
            remoteViews.setTextViewText(componentId, if (it.iconName == null) it.label else null)
        }

        return remoteViews
    }

    /**
     * Sets six icon views from iconMap, today's first and then the predictions in order. Any
     * lookup that yields null falls back to a transparent resource, which hides the view. For
     * example, a prediction whose iconName is absent from iconMap ends up with an invisible icon.
     */
    private fun updateIcons(remoteViews: RemoteViews) {
        val iconViews = listOf(
            R.id.todayFertilityCircleIconImageView,
            R.id.predictionCircleIconImageView,
            R.id.predictionCircleIconImageView2,
            R.id.predictionCircleIconImageView3,
            R.id.predictionCircleIconImageView4,
            R.id.predictionCircleIconImageView5,
        )
        var index = 0
        // Spreading the mapped prediction names after today's name keeps each position aligned
        // with iconViews.
        listOf(today.iconName, *predictions.map { it.iconName }.toTypedArray()).forEach {
            iconViews[index].run {
                val icon = iconMap[it]
                remoteViews.setImageViewResource(this, icon ?: android.R.color.transparent) // use color transparent to hide the component
                index++
            }
        }
    }
}

/*
 * Builds the small widget's RemoteViews from the today data stored by NCWidgetProvider. Each
 * layout gets the same bindings: labels, a ring in today's colour, an icon from iconMap, a
 * whole-widget tap that opens MainActivity at the widget's own link, and an optional button that
 * opens DeepLinks.MENS_CALENDAR_SMALL_WIDGET. From Android 12, three layouts are offered by size;
 * earlier versions get only the full layout.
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

class NCWidgetSmallProviderV2 : NCWidgetProvider() {

    private val widgetName: String = DeepLinks.WIDGET_SMALL.value

    override fun getWidgetName(): String {
        return widgetName
    }

    override fun createRemoteViews(context: Context): RemoteViews {
        val widgetView = createRemoteViewsForLayout(context, R.layout.nc_widget_small_layout)

        // The size-mapped RemoteViews constructor exists only from API 31, so older versions stop
        // at the single full layout.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
           return widgetView
        }

        val compactView = createRemoteViewsForLayout(context, R.layout.nc_widget_small_compact_layout)
        val withSmallButton = createRemoteViewsForLayout(context, R.layout.nc_widget_small_with_small_button_layout)

        // Sizes are in dp; the host picks among these layouts by the widget's current size.
        val viewMapping: MutableMap<SizeF, RemoteViews> = HashMap()
        viewMapping[SizeF(40f, 40f)] = compactView
        viewMapping[SizeF(90f, 90f)] = withSmallButton
        viewMapping[SizeF(100f, 100f)] = widgetView

        return RemoteViews(viewMapping)
    }

    private fun createRemoteViewsForLayout(context: Context, layout: Int): RemoteViews {
        val views = RemoteViews(context.packageName, layout)

        val widgetLink = Intent(context, MainActivity::class.java)
        widgetLink.action = Intent.ACTION_VIEW
        widgetLink.data = Uri.parse(getWidgetName())

        // Both PendingIntents use request code 0 but differ in their data Uri, so they stay
        // distinct rather than one overwriting the other.
        val widgetClickPendingIntent: PendingIntent = PendingIntent.getActivity(
                context,
                0,
                widgetLink,
                PendingIntent.FLAG_IMMUTABLE)

        val smallButtonLink = Intent(context, MainActivity::class.java)
        smallButtonLink.action = Intent.ACTION_VIEW
        smallButtonLink.data = Uri.parse(DeepLinks.MENS_CALENDAR_SMALL_WIDGET.value)

        val smallButtonPendingIntent: PendingIntent = PendingIntent.getActivity(
                context,
                0,
                smallButtonLink,
                PendingIntent.FLAG_IMMUTABLE)

        views.setOnClickPendingIntent(R.id.widgetLayout, widgetClickPendingIntent)

        views.setTextViewText(R.id.todayLabel, today.label)
        views.setTextViewText(R.id.fertilityStatus, today.status)

        val todayFertilityCircleImage = createTodayFertilityCircle(context, today.color)
        views.setImageViewBitmap(R.id.todayFertilityCircle, todayFertilityCircleImage)

        val resourceId = iconMap[today.iconName]
        // An unknown or null icon name falls back to a transparent resource, so the icon view
        // shows nothing.
        views.setImageViewResource(R.id.todayFertilityCircleIcon, resourceId ?: android.R.color.transparent)

        views.setTextViewText(R.id.buttonLabel, today.buttonLabel)
        // A null buttonLabel hides the button with GONE, so it takes no space in the layout.
        views.setViewVisibility(R.id.buttonLabel, if (today.buttonLabel == null) View.GONE else View.VISIBLE)

        views.setOnClickPendingIntent(R.id.buttonLabel, smallButtonPendingIntent)
        return views
    }
}

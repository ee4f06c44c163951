/*
 * Base for home-screen widget providers. It receives a WidgetUpdateInput through a broadcast,
 * stores its today data and prediction list in fields, and then rebuilds every listed widget
 * through the subclass's createRemoteViews. onReceive must assign those fields before onUpdate
 * runs, because subclasses read them while building views. When a broadcast carries no input, it
 * asks NCWidgetBroadcastReceiver for one and stops. Each time input arrives, it also schedules a
 * daily alarm aimed at that receiver, and the bitmap helpers draw the circles a layout shows,
 * sized in device pixels from dp values.
 */
package com.elnotra.cordova.nc_widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.DisplayMetrics
import android.util.Log
import android.widget.RemoteViews

import androidx.core.content.ContextCompat

import com.elnotra.cordova.R

import java.util.Calendar

import kotlin.math.roundToInt

abstract class NCWidgetProvider : AppWidgetProvider() {

    /**
     * Assigned only in onReceive from the received input; reading either before that throws
     * UninitializedPropertyAccessException, which is why onUpdate is called only after both are
     * set.
     */
    protected lateinit var today: WidgetToday
    protected lateinit var predictions: List<Prediction>
    /**
     * Holds the NC_WIDGET_INPUT_OUTDATED extra of the latest broadcast, and is false when that
     * extra is absent.
     */
    protected var midnightUpdate: Boolean = false

    /**
     * Maps an icon name string to a drawable; a name not in the map yields null from a lookup, so
     * callers supply their own fallback.
     */
    protected val iconMap = mapOf(
            "period" to R.drawable.icon_period,
            "period_prediction" to R.drawable.icon_period_prediction,

            "pms" to R.drawable.icon_pms,
            "pms_es" to R.drawable.icon_pms_es,
            "pms_pt" to R.drawable.icon_pms_pt,
            "pms_prediction" to R.drawable.icon_pms_prediction,
            "pms_prediction_es" to R.drawable.icon_pms_es_prediction,
            "pms_prediction_pt" to R.drawable.icon_pms_pt_prediction,
            "ovulation_prediction" to R.drawable.icon_ovulation,
            "lh_prediction" to R.drawable.icon_lh_prediction,
            "lh_positive" to R.drawable.icon_lh_positive,
            "lh_negative" to R.drawable.icon_lh_negative,

            "preg_test_prediction" to R.drawable.icon_preg_test,
            "preg_test_pos" to R.drawable.icon_preg_test_pos,
            "preg_test_neg" to R.drawable.icon_preg_test_neg,
    )

    override fun onReceive(context: Context, intent: Intent?) {
        Log.d("NATURAL_CYCLES", "onReceive " + intent?.action)

        // Deletion and disabling need no redraw, so these actions return before any data is read
        // or super.onReceive is called.
        if (intent?.action == AppWidgetManager.ACTION_APPWIDGET_DELETED ||
                intent?.action == AppWidgetManager.ACTION_APPWIDGET_DISABLED) {
            return
        }

        val appWidgetManager = AppWidgetManager.getInstance(context)
        val appWidgetIds = intent?.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
        val input = intent?.getSerializableExtra(NC_WIDGET_INPUT) as WidgetUpdateInput?
        midnightUpdate = intent?.getBooleanExtra(NC_WIDGET_INPUT_OUTDATED, false)!!

        // Without input there is nothing to draw, so the broadcast goes to
        // NCWidgetBroadcastReceiver and this call ends without touching the widgets or the stored
        // fields.
        if (input === null) {
            context.sendBroadcast(Intent(context, NCWidgetBroadcastReceiver::class.java))
            return
        }
        scheduleOutdatedAlarm(context)
        // Both fields must be set here, before onUpdate below, because createRemoteViews reads
        // them.
        predictions = input.predictions
        today = input.today

        // Only a broadcast that names widget ids redraws anything; super.onReceive then dispatches
        // the action to the matching AppWidgetProvider callback.
        if (appWidgetIds != null) {
            onUpdate(context, appWidgetManager!!, appWidgetIds)
            super.onReceive(context, intent)
        }
    }

    /**
     * Builds a fresh RemoteViews per id, so each widget gets its own instance drawn from the same
     * stored today and prediction data.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, createRemoteViews(context))
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    protected abstract fun getWidgetName(): String

    abstract fun createRemoteViews(context: Context): RemoteViews

    // Repeats a broadcast every day at 23:59 so the widget can refresh its data after midnight
    private fun scheduleOutdatedAlarm(context: Context) {
        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every call, so
        // setRepeating replaces the earlier alarm instead of adding another.
        val pendingIntent = PendingIntent.getBroadcast(context, 0, Intent(context, NCWidgetBroadcastReceiver::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        val calendarObj = Calendar.getInstance()
        calendarObj.set(Calendar.HOUR_OF_DAY, 23)
        calendarObj.set(Calendar.MINUTE, 59)
        calendarObj.set(Calendar.SECOND, 0)

        // Once 23:59:00 has passed today, no alarm is scheduled on this call, and an alarm set
        // earlier with the same PendingIntent is left as it was.
        if (calendarObj.before(Calendar.getInstance())) {
            return
        }

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendarObj.timeInMillis, AlarmManager.INTERVAL_DAY, pendingIntent)
    }


    /**
     * Draws a ring in the given colour, a string Color.parseColor accepts, sized so the stroke
     * fits the bitmap exactly. At densityDpi 320, circleSize is 66 px and strokeWidth 10 px, so
     * the bitmap is 86 px; the oval runs from 5 to 81 and the stroke extends 5 px either side of
     * it, covering 0 to 86.
     */
    protected fun createTodayFertilityCircle(context: Context, color: String): Bitmap {
        val circleSize = dpToPx(33, context).toFloat()
        val strokeWidth = dpToPx(5, context).toFloat()
        val bitmapSize = (circleSize + (2 * strokeWidth)).toInt()
        val left = strokeWidth / 2
        val top = strokeWidth / 2
        val right = left + circleSize + strokeWidth
        val bottom = top + circleSize + strokeWidth
        val bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = strokeWidth
        paint.color = Color.parseColor(color)

        canvas.drawOval(left, top, right, bottom, paint)

        return bitmap
    }

    /**
     * Always returns five bitmaps: slot i takes predictions[i].color, slots with no prediction are
     * light gray, and predictions after the fifth are ignored. At densityDpi 320 each bitmap is 34
     * px, with a 26 px circle and a 4 px stroke.
     */
    protected fun createPredictionCircles(context: Context): List<Bitmap> {
        val bitmaps = mutableListOf<Bitmap>()

        val strokeWidth = dpToPx(2, context).toFloat()
        val circleSize = dpToPx(13, context).toFloat()
        val bitmapSize = (circleSize + (2 * strokeWidth)).toInt()
        val left = strokeWidth / 2
        val top = strokeWidth / 2
        val right = left + circleSize + strokeWidth
        val bottom = top + circleSize + strokeWidth
        val paint = Paint()

        for (i in 0 until 5) {
            val bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val color = if (predictions.size > i) Color.parseColor(predictions[i].color) else ContextCompat.getColor(context, R.color.colorLightGray)

            // Fills first and then draws the white stroke on the same oval, so the outline sits
            // over the fill's edge; the shared Paint has its style reset on each pass.
            paint.style = Paint.Style.FILL
            paint.color = color
            canvas.drawOval(left, top, right, bottom, paint)

            paint.style = Paint.Style.STROKE
            paint.strokeWidth = strokeWidth
            paint.color = Color.WHITE
            canvas.drawOval(left, top, right, bottom, paint)

            bitmaps.add(bitmap)
        }

        return bitmaps
    }

    /**
     * Returns five identical light gray discs with white outlines, using the same 33 dp circle and
     * 5 dp stroke sizes as createTodayFertilityCircle.
     */
    protected fun createBorderCircles(context: Context): List<Bitmap> {
        val bitmaps = mutableListOf<Bitmap>()

        val circleSize = dpToPx(33, context).toFloat()
        val strokeWidth = dpToPx(5, context).toFloat()
        val bitmapSize = (circleSize + (2 * strokeWidth)).toInt()
        val left = strokeWidth / 2
        val top = strokeWidth / 2
        val right = left + circleSize + strokeWidth
        val bottom = top + circleSize + strokeWidth
        val paint = Paint()

        for (i in 0 until 5) {
            val bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val color = ContextCompat.getColor(context, R.color.colorLightGray)

            paint.style = Paint.Style.FILL
            paint.color = color
            canvas.drawOval(left, top, right, bottom, paint)

            paint.style = Paint.Style.STROKE
            paint.strokeWidth = strokeWidth
            paint.color = Color.WHITE
            canvas.drawOval(left, top, right, bottom, paint)

            bitmaps.add(bitmap)
        }

        return bitmaps
    }

    /**
     * Scales dp by densityDpi relative to the 160 dpi baseline and rounds, so 33 dp at 480 dpi
     * gives 99 px, and 5 dp at 240 dpi gives 7.5, rounded to 8.
     */
    private fun dpToPx(dp: Int, context: Context): Int {
        val displayMetrics = context.resources.displayMetrics
        val px: Float = dp * (displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
        return px.roundToInt()
    }
}

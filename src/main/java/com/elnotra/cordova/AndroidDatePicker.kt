/*
 * Exposes two native picker dialogs to the web layer as plugin methods. Each reads its starting
 * values from the call, shows the dialog pinned to the bottom of the window, and resolves the same
 * call with the picked values. The date picker can also apply optional millisecond bounds, use a
 * spinner or calendar theme, and show a custom header built from an optional title and
 * description. Months cross the boundary 1-based and are shifted to and from the 0-based months
 * the platform dialog uses.
 */
package com.elnotra.cordova

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.graphics.Typeface
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.TextView
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import org.json.JSONException

@CapacitorPlugin
class AndroidDatePicker : Plugin() {
    @PluginMethod
    fun showTimePicker(call: PluginCall) {
        // A missing hour or minute falls back to 0, so a call with no arguments opens at 00:00 in
        // 24-hour mode.
        val hour = call.getInt("hour", 0)!!
        val minute = call.getInt("minute", 0)!!

        val dialog =
            TimePickerDialog(
                this.context,
                R.style.DatePickerDialogTheme,
                { _, hourOfDay: Int, minute: Int ->
                    val ret =
                        JSObject()
                            .put("hour", hourOfDay)
                            .put("minute", minute)
                    call.resolve(ret)
                },
                hour,
                minute,
                true,
            )

        // Closing the dialog without picking, such as with the back button or by tapping outside,
        // still resolves the call, with no fields.
        dialog.setOnDismissListener {
            call.resolve()
        }

        dialog.window?.setGravity(Gravity.BOTTOM)
        dialog.show()
    }

    @PluginMethod
    fun showDatePicker(call: PluginCall) {
        val year = call.getInt("year", 2000)!!
        // The caller sends months as 1 to 12 and the dialog expects 0 to 11, so March arrives as 3
        // and is passed on as 2; the listener adds 1 back.
        val month = call.getInt("month", 1)!! - 1
        val day = call.getInt("day", 1)!!
        val title = call.getString("title", null)
        val description = call.getString("description", null)
        val spinner = call.getBoolean("spinner", false)!!
        // Attempt to read the optional minDate/maxDate values (as a timestamp in ms)
        var minDate = -1L
        // -1 marks a bound as unset. getLong throws when the key is absent or not numeric, and
        // that is only logged, so the -1 stays in place.
        var maxDate = -1L
        try {
            minDate = call.data.getLong("minDate")
        } catch (ex: JSONException) {
            Log.e("NATURAL_CYCLES", ex.toString())
        }
        try {
            maxDate = call.data.getLong("maxDate")
        } catch (ex: JSONException) {
            Log.e("NATURAL_CYCLES", ex.toString())
        }

        val datePickerThemeId =
            if (spinner) R.style.SpinnerDatePickerDialogTheme else R.style.DatePickerDialogTheme

        val dialog =
            DatePickerDialog(
                this.context,
                datePickerThemeId,
                { _, yearVal: Int, monthOfYear: Int, dayOfMonth: Int ->
                    val ret =
                        JSObject()
                            .put("year", yearVal)
                            .put("month", monthOfYear + 1)
                            .put("day", dayOfMonth)
                    call.resolve(ret)
                },
                year,
                month,
                day,
            )

        val datePicker: DatePicker = dialog.datePicker
        // Only positive timestamps are applied, so an unset bound and a value of 0 both leave that
        // side of the picker open.
        if (minDate > 0) {
            datePicker.minDate = minDate
        }

        if (maxDate > 0) {
            datePicker.maxDate = maxDate
        }

        // Add view for title and description below the title
        if (title != null || description != null) {
            // The header stacks the title above the description, and these padding values are raw
            // pixels that are not scaled by density.
            val layout =
                LinearLayout(activity).apply {
                    layoutParams =
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                        )
                    orientation = LinearLayout.VERTICAL
                    setPadding(64, 32, 64, 32)
                }

            if (title != null) {
                layout.addView(
                    TextView(activity).apply {
                        text = title

                        textSize = 20f
                        setTypeface(Typeface.DEFAULT_BOLD)
                        textAlignment = View.TEXT_ALIGNMENT_CENTER
                        setTextColor(activity.resources.getColor(R.color.colorBlack))
                    },
                )
            }

            if (description != null) {
                layout.addView(
                    TextView(activity).apply {
                        text = description
                        textSize = 16f
                        textAlignment = View.TEXT_ALIGNMENT_CENTER
                        setPadding(0, 32, 0, 16)
                        setTextColor(activity.resources.getColor(R.color.colorBlack))
                    },
                )
            }

            // The default header is replaced only when at least one of the two texts was given.
            dialog.setCustomTitle(layout)
        }

        dialog.setOnDismissListener {
            call.resolve()
        }

        dialog.window?.setGravity(Gravity.BOTTOM)

        // The window layout below is set after show, which stretches the width to the whole window
        // while the height follows the content.
        dialog.show()

        // Ensure the dialog fits horizontally
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
    }
}

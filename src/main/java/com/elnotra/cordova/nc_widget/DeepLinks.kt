/*
 * Deep-link names whose values, parsed as URIs, become the data of the widgets' tap intents.
 */
package com.elnotra.cordova.nc_widget

enum class DeepLinks(val value: String) {
    WIDGET_SMALL("WIDGET_SMALL"),
    WIDGET_MEDIUM("WIDGET_MEDIUM"),
    MENS_CALENDAR_SMALL_WIDGET("MENS_CALENDAR_SMALL_WIDGET"),
    MENS_CALENDAR_MEDIUM_WIDGET("MENS_CALENDAR_MEDIUM_WIDGET")
}

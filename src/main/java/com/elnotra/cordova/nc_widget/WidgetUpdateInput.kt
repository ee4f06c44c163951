/*
 * Holds a widget update's predictions and today's data in one object, marked for both
 * kotlinx.serialization and java.io.Serializable.
 */
package com.elnotra.cordova.nc_widget

import kotlinx.serialization.Serializable

@Serializable
data class WidgetUpdateInput(
    val predictions: List<Prediction>,
    val today: WidgetToday
) : java.io.Serializable {
}

/*
 * Holds one prediction's colour string, label and optional icon name; it is Java-serializable so
 * lists of it can travel inside Intent extras.
 */
package com.elnotra.cordova.nc_widget

import kotlinx.serialization.Serializable

@Serializable
data class Prediction(var color: String, var label: String, val iconName: String? = null): java.io.Serializable

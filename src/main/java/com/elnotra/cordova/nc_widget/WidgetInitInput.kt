/*
 * Holds one WidgetToday so it works with both kotlinx and Java serialization.
 */
package com.elnotra.cordova.nc_widget

import kotlinx.serialization.Serializable

@Serializable
internal data class WidgetInitInput(
  val outdated: WidgetToday,
) : java.io.Serializable

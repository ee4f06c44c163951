/*
 * Carries a widget's display values; icon name and button label may be omitted and then decode as
 * null.
 */
package com.elnotra.cordova.nc_widget

import kotlinx.serialization.Serializable

@Serializable
data class WidgetToday(
  val label: String,
  val color: String,
  val status: String,
  val iconName: String? = null,
  val buttonLabel: String? = null,
) : java.io.Serializable

/*
 * Intent-extra and SharedPreferences keys shared by the plugin, the receiver and the broadcast
 * helper; JvmName fixes the generated Java class name.
 */
@file:JvmName("NCWidgetKt")

package com.elnotra.cordova.nc_widget

const val NC_WIDGET_INPUT = "input"
const val NC_WIDGET_INPUT_OUTDATED = "INPUT_OUTDATED"
const val NC_WIDGET_SHARED_PREFERENCES = "com.elnotra.cordova.NC_WIDGET_SHARED_PREFERENCES"
const val NC_WIDGET_OUTDATED_LABEL = "NC_WIDGET_OUTDATED_LABEL"
const val NC_WIDGET_OUTDATED_COLOR = "NC_WIDGET_OUTDATED_COLOR"
const val NC_WIDGET_OUTDATED_STATUS = "NC_WIDGET_OUTDATED_STATUS"

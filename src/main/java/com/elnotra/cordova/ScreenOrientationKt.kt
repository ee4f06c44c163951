/*
 * Orientation names lock accepts; any other string makes getOrientationCode return null and the
 * call is rejected.
 */
@file:JvmName("ScreenOrientationKt")

package com.elnotra.cordova

const val PORTRAIT_PRIMARY = "portrait-primary"
const val LANDSCAPE_PRIMARY = "landscape-primary"
const val PORTRAIT_SECONDARY = "portrait-secondary"
const val LANDSCAPE_SECONDARY = "landscape-secondary"
const val PORTRAIT = "portrait"
const val LANDSCAPE = "landscape"
const val NATURAL = "natural"
const val ANY = "any"

/*
 * Holds one detected box as an integer position and size, plus a confidence score.
 */
package com.elnotra.cordova

data class DetectorOutput(
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
    val confidence: Float,
)

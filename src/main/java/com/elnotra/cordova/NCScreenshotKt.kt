/*
 * Event name NCScreenshot sends to JavaScript when the screen is captured.
 */
@file:JvmName("NCScreenshotKt")

package com.elnotra.cordova

const val EVENT_SCREENSHOT = "screenshot"

/*
 * Request code sent with the Bluetooth enable request.
 */
@file:JvmName("NativeSettingsKt")

package com.elnotra.cordova

internal const val REQUEST_ENABLE_BLUETOOTH = 123

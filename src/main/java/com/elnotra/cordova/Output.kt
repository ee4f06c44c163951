/*
 * Declares five constants whose names keep the exact spelling shown.
 */
package com.elnotra.cordova

internal enum class Output {
  isLHTest, isPositive, mlOutput, img, userImg;
}

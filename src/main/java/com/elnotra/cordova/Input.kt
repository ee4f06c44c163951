/*
 * Lists the same names as the call keys that detectLHTest reads.
 */
package com.elnotra.cordova

enum class Input {
    imageData, imageSource, attempt
}

/*
 * Shared constants and top-level state: model input sizes, camera and gallery detection
 * thresholds, output and user image sizes, and a mutable detection threshold with the last
 * original and detected images.
 */
@file:JvmName("NCLHKt")

package com.elnotra.cordova

import android.graphics.Bitmap
import org.tensorflow.lite.support.image.TensorImage

internal const val DETECTOR_INPUT_SIZE = 300
internal const val CLASSIFIER_INPUT_SIZE = 224

internal const val MIN_CAMERA_DETECTION_THRESHOLD = 0.975
internal const val CAMERA_DETECTION_THRESHOLD = 0.99
internal const val GALLERY_DETECTION_THRESHOLD = 0.96

internal const val OUTPUT_IMG_SIZE = 448
internal const val USER_IMG_WIDTH = 448
internal const val USER_IMG_HEIGHT = 64
/**
 * Float division gives 448 / 64 = 7.0; plain Int division would truncate whenever the width is not
 * a multiple of the height.
 */
internal const val USER_IMG_ASPECT_RATIO = USER_IMG_WIDTH / USER_IMG_HEIGHT.toFloat()

internal const val CLASSIFICATION_THRESHOLD = 0.65

internal const val DETECTION_THRESHOLD_DECAY = 0.0015
/**
 * Mutable, and it starts at the camera threshold rather than the minimum one.
 */
internal var detectionThreshold = CAMERA_DETECTION_THRESHOLD
/**
 * Both images are lateinit: reading either before it is assigned throws
 * UninitializedPropertyAccessException.
 */
internal lateinit var originalImage: Bitmap
internal lateinit var detectedImage: TensorImage

/*
 * Runs two on-device TensorFlow Lite models over a base64 photo in two steps. detectLHTest decodes
 * the image and reads the first box and confidence from the detector. When the confidence beats a
 * threshold set by the image source and attempt, it keeps the cropped detection, the full decoded
 * bitmap and that threshold in plugin state. classifyLHTest reads that state, so it relies on an
 * earlier detectLHTest that returned true. It scores the crop with the classifier and returns the
 * score plus two JPEG images: a straightened crop of the original from getUserImage and a square
 * thumbnail from getOutputImage.
 */
package com.elnotra.cordova

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.Base64
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.elnotra.cordova.ml.LhClassifier100
import com.elnotra.cordova.ml.LhDetector100
import java.io.ByteArrayOutputStream
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt
import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.support.image.ops.ResizeWithCropOrPadOp

@CapacitorPlugin
class NCLH : Plugin() {

    @PluginMethod
    fun detectLHTest(call: PluginCall) {
        // A missing imageData resolves isLHTest as false rather than rejecting.
        val imageData = call.getString("imageData") ?: run {
            call.resolve(JSObject().put("isLHTest", false))
            return
        }
        val imageSource = call.getString("imageSource", "CAMERA")
        val attempt = call.getInt("attempt", 1)!!

        val decodedBytes: ByteArray = Base64.decode(imageData, Base64.DEFAULT)
        val decodedBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)

        // The photo is stretched to a DETECTOR_INPUT_SIZE square whatever its aspect ratio, so the
        // box coordinates are in that square.
        val bmp = Bitmap.createScaledBitmap(decodedBitmap, DETECTOR_INPUT_SIZE, DETECTOR_INPUT_SIZE, true)
        val tfImage = TensorImage.fromBitmap(bmp)

        val detector = LhDetector100.newInstance(bridge.context)

        val (x, y, width, height, confidence) = findBoundingBox(detector, tfImage)

        // Gallery images use one fixed threshold. Camera images start at
        // CAMERA_DETECTION_THRESHOLD on attempt 1 and drop by DETECTION_THRESHOLD_DECAY for each
        // later attempt, never below MIN_CAMERA_DETECTION_THRESHOLD; attempt 3 gives two decays
        // off the start.
        detectionThreshold = if (imageSource == "GALLERY") GALLERY_DETECTION_THRESHOLD
            else max(CAMERA_DETECTION_THRESHOLD - DETECTION_THRESHOLD_DECAY * (attempt - 1).toDouble(), MIN_CAMERA_DETECTION_THRESHOLD)

        val isLHTest = confidence > detectionThreshold
        call.resolve(JSObject().put("isLHTest", isLHTest))

        detector.close()

        // Only a positive detection replaces the stored crop and original, so a negative one
        // leaves the earlier ones in place.
        if (!isLHTest) return

        // The crop is cut from the scaled square, not the original photo, so detectedImage is at
        // most DETECTOR_INPUT_SIZE on each side.
        val cropped = Bitmap.createBitmap(tfImage.bitmap, x, y, width, height)
        detectedImage = TensorImage.fromBitmap(cropped)
        originalImage = decodedBitmap
    }

    private fun findBoundingBox(model: LhDetector100, image: TensorImage): DetectorOutput {
        val outputs = model.process(image)
        val confidenceScores = outputs.confidenceScoresAsTensorBuffer.floatArray
        val boundingBox = outputs.boundingBoxesAsTensorBuffer.floatArray

        // Box values are fractions in top, left, bottom, right order. For a 300-pixel square with
        // [0.1, 0.2, 0.5, 0.9], top is 30, left 60, height ceil(150) - 30 = 120 and width
        // ceil(270) - 60 = 210. The caps then keep height and width within what remains past top
        // and left.
        val top = (boundingBox[0] * image.height).toInt().coerceAtLeast(0)
        val left = (boundingBox[1] * image.width).toInt().coerceAtLeast(0)
        val height = (ceil(boundingBox[2] * image.height).toInt() - top).coerceAtMost(image.height - top)
        val width = (ceil(boundingBox[3] * image.width).toInt() - left).coerceAtMost(image.width - left)

        val confidence = confidenceScores[0]

        return DetectorOutput(left, top, width, height, confidence)
    }

    @PluginMethod
    fun classifyLHTest(call: PluginCall) {
        val classifier = LhClassifier100.newInstance(bridge.context)
        // Scales the crop so its longer side equals CLASSIFIER_INPUT_SIZE, then
        // ResizeWithCropOrPadOp pads the shorter side about the centre to the square the
        // classifier takes.
        val scale = CLASSIFIER_INPUT_SIZE.toFloat() / max(detectedImage.width, detectedImage.height)
        val bitmap = Bitmap.createScaledBitmap(detectedImage.bitmap, (detectedImage.width * scale).toInt(), (detectedImage.height * scale).toInt(), true)
        val tfImage = TensorImage.fromBitmap(bitmap)
        val tfImageCropped = ResizeWithCropOrPadOp(CLASSIFIER_INPUT_SIZE, CLASSIFIER_INPUT_SIZE).apply(tfImage)

        val outputs = classifier.process(tfImageCropped)
        val probability = outputs.probabilityAsTensorBuffer
        // isPositive is true only when this first probability is strictly above
        // CLASSIFICATION_THRESHOLD.
        val mlOutput = probability.floatArray[0]

        val response = JSObject()
            .put("isPositive", mlOutput > CLASSIFICATION_THRESHOLD)
            .put("mlOutput", mlOutput)

        // A separate detector runs the rotation search on the full original and is closed before
        // the thumbnail is made; both images are encoded as JPEG at quality 95.
        val detector = LhDetector100.newInstance(bridge.context)
        val userImg = encodeBitmap(getUserImage(detector, originalImage), 95)
        detector.close()
        val img = encodeBitmap(getOutputImage(originalImage), 95)

        response.put("userImg", userImg)
        response.put("img", img)

        call.resolve(response)
        classifier.close()
    }

    private fun getUserImage(detector: LhDetector100, image: Bitmap): Bitmap {
        val rotate = Matrix()
        // If no angle passes the threshold with a small enough box, these stay unset and reading
        // them after the loop throws UninitializedPropertyAccessException.
        lateinit var smallestBoundingBox: DetectorOutput
        lateinit var bestAngleRotatedImageSize: Pair<Float, Float>
        // A box is taken only if its area is below the current smallest, which starts at 90000, so
        // boxes at least that large are never picked.
        var smallestBoundingBoxArea = 90000
        var bestAngle = 0
        val resized = Bitmap.createScaledBitmap(image, DETECTOR_INPUT_SIZE, DETECTOR_INPUT_SIZE, true)

        // Tries 26 angles, 0 to 75 degrees in steps of 3, skipping any whose confidence is under
        // the stored detectionThreshold.
        for (angle in 0..75 step 3) {
            rotate.setRotate(angle.toFloat())
            // With a rotation matrix, createBitmap returns a bitmap large enough for the whole
            // rotated image, so its size grows with the angle.
            val bitmap = Bitmap.createBitmap(resized, 0, 0, resized.width, resized.height, rotate, true)
            val tfImage = TensorImage.fromBitmap(bitmap)
            val rotatedImageSize = Pair(tfImage.width.toFloat(), tfImage.height.toFloat())
            val boundingBox = findBoundingBox(detector, tfImage)

            if (boundingBox.confidence < detectionThreshold) continue

            if (boundingBox.width * boundingBox.height < smallestBoundingBoxArea) {
                bestAngleRotatedImageSize = rotatedImageSize
                smallestBoundingBox = boundingBox
                // Long side over short side. A box 6.5 to 9.5 times longer than it is wide is
                // taken at once and ends the search; otherwise it only becomes the new smallest.
                val aspectRatio = boundingBox.width.coerceAtLeast(boundingBox.height).toFloat() / boundingBox.width.coerceAtMost(boundingBox.height)

                if (aspectRatio in 6.5f..9.5f) {
                    bestAngle = angle
                    break
                }

                smallestBoundingBoxArea = boundingBox.width * boundingBox.height
                bestAngle = angle
            }
        }

        rotate.setRotate(bestAngle.toFloat())
        // The chosen angle is reapplied to the full-size original, and the box found on the small
        // rotated copy is mapped onto it.
        var newBitmap = Bitmap.createBitmap(image, 0, 0, image.width, image.height, rotate, true)

        // The rotated-size terms cancel, so each factor works out to the rotated original's side
        // divided by DETECTOR_INPUT_SIZE.
        val xFactor = newBitmap.width / bestAngleRotatedImageSize.first * bestAngleRotatedImageSize.first / DETECTOR_INPUT_SIZE
        val yFactor = newBitmap.height / bestAngleRotatedImageSize.second * bestAngleRotatedImageSize.second / DETECTOR_INPUT_SIZE
        var (x, y, width, height) = smallestBoundingBox

        // The box grows along its short side, centred, to reach USER_IMG_ASPECT_RATIO. A 200 by 20
        // box stays 200 wide and becomes round(200 / USER_IMG_ASPECT_RATIO) tall, with y moved up
        // by half the added height.
        if (width > height) {
            val newHeight = (width / USER_IMG_ASPECT_RATIO).roundToInt()
            y -= (newHeight - height) / 2
            height = newHeight
        } else {
            val newWidth = (height / USER_IMG_ASPECT_RATIO).roundToInt()
            x -= (newWidth - width) / 2
            width = newWidth
        }

        // Offsets are clamped at 0, and width and height are capped at what remains of the bitmap
        // past those offsets.
        newBitmap = Bitmap.createBitmap(newBitmap, (x * xFactor).toInt().coerceAtLeast(0), (y * yFactor).toInt().coerceAtLeast(0), (width * xFactor).roundToInt().coerceAtMost(newBitmap.width - (x * xFactor).toInt().coerceAtLeast(0)), (height * yFactor).roundToInt().coerceAtMost(newBitmap.height - (y * yFactor).toInt().coerceAtLeast(0)))

        // Upright boxes are turned 90 degrees so the long side lies across before the final scale
        // to USER_IMG_WIDTH by USER_IMG_HEIGHT.
        if (height > width) {
            rotate.setRotate(90f)
            newBitmap = Bitmap.createBitmap(newBitmap, 0, 0, newBitmap.width, newBitmap.height, rotate, true)
        }

        newBitmap = Bitmap.createScaledBitmap(newBitmap, USER_IMG_WIDTH, USER_IMG_HEIGHT, true)

        return newBitmap
    }

    private fun getOutputImage(bitmap: Bitmap): Bitmap {
        // The longer side becomes OUTPUT_IMG_SIZE, so a 4000 by 3000 photo ends up three quarters
        // as tall as wide. The pad op then centres it in a square, and a result that is already
        // square is returned as it is.
        val scale = OUTPUT_IMG_SIZE.toFloat() / max(bitmap.width, bitmap.height)
        var outputBitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).roundToInt(), (bitmap.height * scale).roundToInt(), true)
        if (outputBitmap.width == outputBitmap.height) return outputBitmap
        val tfImage = TensorImage.fromBitmap(outputBitmap)
        val tfImageCropped = ResizeWithCropOrPadOp(OUTPUT_IMG_SIZE, OUTPUT_IMG_SIZE).apply(tfImage)
        outputBitmap = tfImageCropped.bitmap

        return outputBitmap
    }

    private fun encodeBitmap(bitmap: Bitmap, quality: Int): String {
        val byteArrayOutputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream)
        val byteArray = byteArrayOutputStream.toByteArray()
        // Base64.DEFAULT wraps its output, so the returned string contains line breaks.
        return Base64.encodeToString(byteArray, Base64.DEFAULT)
    }
}

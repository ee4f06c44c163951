package com.elnotra.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * NCLH on the TFLite runtime stand-in (stubs/main/org/tensorflow/lite): its detector boxes the
 * dark pixels of the 300x300 input and scores the share of the box they cover; its classifier
 * answers how dark its input is.
 */
@RunWith(RobolectricTestRunner.class)
public class NCLHTest {

    private static String strip(int left, int length, int gaps) {
        return strip(left, 140, length, gaps);
    }

    /** A 300x300 white PNG, base64, with a black strip in rows top..top+19 and columns left..left+length-1, less gaps light columns inside it. */
    private static String strip(int left, int top, int length, int gaps) {
        Bitmap image = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        for (int x = left; x < left + length; x++) {
            for (int y = top; y < top + 20; y++) {
                boolean gap = x - left <= 2 * gaps && x - left > 0 && (x - left) % 2 == 0;
                image.setPixel(x, y, gap ? Color.WHITE : Color.BLACK);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    /** The answer to one NCLH call, which works on Capacitor's plugin thread for a while. */
    private static JSONObject call(MainActivity activity, String method, String options) throws Exception {
        List<JSONObject> messages = App.post(activity, "NCLH", method, options);
        for (int round = 0; round < 100 && messages.isEmpty(); round++) {
            messages = App.collect(activity);
        }
        return messages.get(0);
    }

    private static boolean detect(MainActivity activity, String image, String source, int attempt) throws Exception {
        JSONObject options = new JSONObject().put("imageData", image).put("imageSource", source).put("attempt", attempt);
        JSONObject answer = call(activity, "detectLHTest", options.toString());
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data").getBoolean("isLHTest");
    }

    @Test
    public void detectLHTestFindsAStripAndNothingInABlankImage() throws Exception {
        MainActivity activity = App.start();
        assertTrue(detect(activity, strip(50, 200, 0), "CAMERA", 1));
        assertFalse(detect(activity, strip(0, 0, 0), "CAMERA", 1));

        JSONObject noImage = call(activity, "detectLHTest", "{\"imageSource\":\"GALLERY\"}");
        assertFalse(noImage.getJSONObject("data").getBoolean("isLHTest"));
    }

    @Test
    public void thresholdIsLowerForGalleryAndDecaysByCameraAttemptToAFloor() throws Exception {
        MainActivity activity = App.start();
        // n light gap columns in a strip 200 long: the stand-in scores 1 - n / 200.
        String score965 = strip(50, 200, 7);
        assertTrue(detect(activity, score965, "GALLERY", 1)); // 0.96
        assertFalse(detect(activity, strip(50, 200, 9), "GALLERY", 1)); // 0.955
        assertFalse(detect(activity, score965, "CAMERA", 1000)); // floor 0.975

        String score98 = strip(50, 200, 4);
        assertFalse(detect(activity, score98, "CAMERA", 7)); // 0.981
        assertTrue(detect(activity, score98, "CAMERA", 8)); // 0.9795
    }

    @Test
    public void classifyLHTestAfterADetectionAnswersWithTheStripAndTheWholeImage() throws Exception {
        MainActivity activity = App.start();
        assertTrue(detect(activity, strip(70, 160, 0), "GALLERY", 1));

        JSONObject answer = call(activity, "classifyLHTest", "{}");
        assertTrue(answer.toString(), answer.getBoolean("success"));
        JSONObject data = answer.getJSONObject("data");
        // Robolectric's legacy graphics (the only ones it runs on Linux Arm) leave
        // ResizeWithCropOrPadOp's padded bitmap unpainted, so the classifier sees a black 224x224
        // input; nor do they paint rotated bitmaps, so the strip lies level (long side 8 times
        // the short) and the rotation search keeps 0 degrees.
        assertEquals(1.0, data.getDouble("mlOutput"), 1e-6);
        assertTrue(data.getBoolean("isPositive"));

        Bitmap strip = decode(data.getString("userImg"));
        assertEquals(448, strip.getWidth());
        assertEquals(64, strip.getHeight());
        assertTrue(Color.red(strip.getPixel(224, 32)) < 80); // the strip, a seventh as high as long
        assertTrue(Color.red(strip.getPixel(224, 0)) > 170);
        assertTrue(Color.red(strip.getPixel(4, 32)) < 80);

        Bitmap image = decode(data.getString("img"));
        assertEquals(448, image.getWidth());
        assertEquals(448, image.getHeight());
        assertTrue(Color.red(image.getPixel(224, 224)) < 80);
        assertTrue(Color.red(image.getPixel(224, 100)) > 170);
    }

    @Test
    public void classifyLHTestCropsAStripAtTheBottomEdgeWithinTheImage() throws Exception {
        MainActivity activity = App.start();
        // Widened to a seventh of its length, the strip reaches past the last row.
        assertTrue(detect(activity, strip(50, 280, 200, 0), "GALLERY", 1));
        JSONObject answer = call(activity, "classifyLHTest", "{}");
        assertTrue(answer.toString(), answer.getBoolean("success"));
        assertEquals(64, decode(answer.getJSONObject("data").getString("userImg")).getHeight());
    }

    private static Bitmap decode(String base64) {
        byte[] jpeg = Base64.decode(base64, Base64.DEFAULT);
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }
}

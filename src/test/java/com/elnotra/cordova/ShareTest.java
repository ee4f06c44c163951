/*
 * Checks NCShare's share through the bridge: the call must succeed and start a system chooser that
 * wraps an ACTION_SEND intent. Text, url and image go into the text extra, with the title as the
 * subject. A url alone is sent as text, while a file url is sent as a content URI from the app's
 * FileProvider, with its MIME type and read permission. Calls with neither text nor url, or with
 * an ftp url, are rejected with their own messages.
 */
package com.elnotra.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /** Shares through the bridge and returns the intent offered in the system's chooser. */
    private static Intent shared(MainActivity activity, String options) throws Exception {
        assertTrue(App.call(activity, "NCShare", "share", options).getBoolean("success"));
        // The shadow records the started chooser, and the intent being shared is read from its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent intent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent;
    }

    @Test
    public void shareOffersTheTextWithItsUrlAndImageInTheChooser() throws Exception {
        MainActivity activity = App.start();
        Intent intent = shared(activity, "{\"title\":\"My cycle\",\"text\":\"Have a look\","
                + "\"url\":\"https://example.com/c/1\",\"image\":\"https://example.com/c/1.png\"}");
        // Text, url and image are joined with single spaces, in that order.
        assertEquals("Have a look https://example.com/c/1 https://example.com/c/1.png", intent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("My cycle", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("text/plain", intent.getType());
    }

    @Test
    public void aUrlAloneIsSharedAsTextOrAsAFileThroughTheFileProvider() throws Exception {
        MainActivity activity = App.start();
        assertEquals("https://example.com/c/1",
                shared(activity, "{\"url\":\"https://example.com/c/1\"}").getStringExtra(Intent.EXTRA_TEXT));

        // Robolectric's MimeTypeMap starts with no mappings, so pdf is registered here for the
        // type to be derived from the file's extension.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        // The file is never written, because only its file: URI is passed to the plugin.
        File report = new File(activity.getFilesDir(), "report.pdf");
        Intent intent = shared(activity, new JSONObject().put("url", Uri.fromFile(report).toString()).toString());
        Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The file: URI under getFilesDir becomes a content URI of the app's fileprovider
        // authority, under the files path.
        assertEquals("content://com.elnotra.cordova.fileprovider/files/report.pdf", stream.toString());
        // The same URI is also set as the intent's ClipData, and the flags must grant read
        // permission, so the receiving app can open the stream.
        assertEquals(stream, intent.getClipData().getItemAt(0).getUri());
        assertEquals("application/pdf", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void shareRejectsNoTextNoUrlAndUnsupportedUrls() throws Exception {
        MainActivity activity = App.start();
        // An image alone counts as neither text nor URL, so the call is rejected.
        JSONObject answer = App.call(activity, "NCShare", "share", "{\"image\":\"https://example.com/i.png\"}");
        assertEquals("Must provide a URL or Message", answer.getJSONObject("error").getString("message"));
        answer = App.call(activity, "NCShare", "share", "{\"url\":\"ftp://example.com/c\"}");
        assertEquals("Unsupported url", answer.getJSONObject("error").getString("message"));
    }
}

/*
 * Turns a JavaScript share request into an ACTION_SEND intent shown through the system chooser.
 * Text takes priority, with web URLs appended to it. Without text, a web URL is shared as plain
 * text, or a file URL as a stream through FileProvider. Title becomes the subject, and the call
 * resolves once the chooser has started.
 */
package com.elnotra.cordova

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File

@CapacitorPlugin
class NCShare : Plugin() {

  @PluginMethod
  fun share(call: PluginCall) {
    val title = call.getString("title", "")
    var text = call.getString("text")
    val url = call.getString("url")
    val image = call.getString("image")
    val dialogTitle = call.getString("dialogTitle", "Share")

    // At least one of text or url is needed; image alone is not enough.
    if (text == null && url == null) {
      call.errorCallback("Must provide a URL or Message")
      return
    }

    val intent = Intent(Intent.ACTION_SEND)
    if (text != null) {
      // Only a url starting with "http" is appended after a space; with text present, a file URL
      // is ignored. For example, text "Hi" plus a web url gives "Hi <url>".
      if (url?.startsWith("http") == true) {
        text += " $url"
      }
      // The image is only ever shared as appended text, never as an attachment.
      if (image?.startsWith("http") == true) {
        text += " $image"
      }
      intent.putExtra(Intent.EXTRA_TEXT, text)
      intent.setTypeAndNormalize("text/plain")
    } else if (url != null) {
      // Any scheme other than file: or http(s) ends the call with an error.
      if (!url.startsWith("file:")) { // Process http (and other than files) url
        if (!url.startsWith("http")) {
          call.errorCallback("Unsupported url")
          return
        }

        intent.putExtra(Intent.EXTRA_TEXT, url)
        intent.setTypeAndNormalize("text/plain")
      } else { // Process file urls
        // Throws if the parsed URI has no path.
        val file = File(Uri.parse(url).path!!)
        // The MIME type comes from the file extension; an unknown extension leaves the type null.
        intent.type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension)
        // The authority must match a FileProvider declared in the app manifest, and the file must
        // sit under its configured paths, or getUriForFile throws.
        val contentUri = FileProvider.getUriForFile(activity, context.packageName + ".fileprovider", file)
        intent.clipData = ClipData.newRawUri("", contentUri)
        intent.putExtra(Intent.EXTRA_STREAM, contentUri)
        // Assigning flags replaces any earlier ones and grants the receiving app temporary read
        // access to the content URI.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
      }
    }
    intent.putExtra(Intent.EXTRA_SUBJECT, title)
    val chooser = Intent.createChooser(intent, dialogTitle)
    chooser.addCategory(Intent.CATEGORY_DEFAULT)
    activity.startActivity(chooser)
    // Resolves as soon as the chooser starts, not when the user finishes sharing.
    call.resolve()

  }
}

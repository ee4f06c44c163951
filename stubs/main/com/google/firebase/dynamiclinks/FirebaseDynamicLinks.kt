// Stand-in for Firebase Dynamic Links' FirebaseDynamicLinks (a shut-down service; not served).
// No server resolves links here: getDynamicLink reads the deep link from a long dynamic link,
// the `link` query parameter of the intent's data (https://x.page.link/?link=<deep link>&...).
// Anything else - no data, an opaque URI, no or an empty `link` - succeeds with no link (null).
package com.google.firebase.dynamiclinks

import android.content.Intent
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseDynamicLinks private constructor() {
  fun getDynamicLink(intent: Intent?): Task<PendingDynamicLinkData?> {
    val data = intent?.data
    val link = if (data != null && data.isHierarchical) data.getQueryParameter("link") else null
    val pending = if (link.isNullOrEmpty()) null else PendingDynamicLinkData(Uri.parse(link))
    return Tasks.forResult(pending)
  }

  internal companion object {
    val instance = FirebaseDynamicLinks()
  }
}

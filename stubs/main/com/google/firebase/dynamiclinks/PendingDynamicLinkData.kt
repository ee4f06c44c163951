// Stand-in for Firebase Dynamic Links' PendingDynamicLinkData (a shut-down service; not
// served): the deep link a dynamic link carried.
package com.google.firebase.dynamiclinks

import android.net.Uri

class PendingDynamicLinkData internal constructor(val link: Uri?)

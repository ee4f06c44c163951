/*
 * Forwards Firebase Dynamic Links that arrive through new intents to the web layer as
 * dynamicLinkOpen events that carry the resolved url.
 */
package com.elnotra.cordova

import android.content.Intent
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.ktx.Firebase

@CapacitorPlugin
class DynamicLinks : Plugin() {
    private val EVENT_DEEP_LINK = "dynamicLinkOpen"

    override fun handleOnNewIntent(intent: Intent?) {
        super.handleOnNewIntent(intent)

        // Intents without a data URI cannot carry a link, so they are skipped before Firebase is
        // called.
        if (intent?.data == null) {
            return
        }

        Firebase.dynamicLinks
            .getDynamicLink(intent)
            .addOnSuccessListener { pendingLink ->
                pendingLink?.link?.let { deeplink ->
                    val data =
                        JSObject().apply {
                            put("url", deeplink.toString())
                        }
                    // The true flag keeps the event until a listener is registered, so a link that
                    // arrives before the web side subscribes is not lost.
                    notifyListeners(EVENT_DEEP_LINK, data, true)
                }
            }
    }
}

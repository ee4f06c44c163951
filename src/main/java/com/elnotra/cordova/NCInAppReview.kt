package com.elnotra.cordova

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory

@CapacitorPlugin
class NCInAppReview : Plugin() {

    /**
     * Request in-app review UI from SDK.
     */
    @PluginMethod
    fun requestReview(call: PluginCall) {
        val manager = ReviewManagerFactory.create(context)
        val request = manager.requestReviewFlow()
        // The ReviewInfo from this request is only handed to launchReviewFlow. If it cannot be
        // obtained, the call rejects without showing anything.
        request.addOnCompleteListener { task: Task<ReviewInfo> ->
            if (task.isSuccessful) {
                // We can get the ReviewInfo object
                val reviewInfo = task.result
                // The flow is launched over the plugin's current activity.
                val flow = manager.launchReviewFlow(activity, reviewInfo)
                flow.addOnCompleteListener { _ ->
                    // The flow has finished. The API does not indicate whether the user
                    // reviewed or not, or even whether the review dialog was shown. Thus, no
                    // matter the result code, moving forward should be based on app logic
                    // only.
                    call.resolve()
                }
                flow.addOnFailureListener {
                    call.reject("Launching in-app review flow has failed")
                }
            } else {
                call.reject("Requesting in-app review flow has failed")
            }
        }
    }
}

package com.elnotra.cordova

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResult
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Capacitor plugin for Braintree Drop In UI.
 *
 * - A pop up will appear with all the payment options previously linked to the Braintree account.
 */

@CapacitorPlugin
class DropinUI : Plugin() {
    @PluginMethod
    fun renderUI(call: PluginCall) {
        val clientToken =
            call.getString("token") ?: run {
                // Rejecting here stops the activity from starting without a client token.
                call.reject("A token is required.")
                return
            }
        val threeDSecureOptions = ThreeDSecureOptions(call.getObject("threeDSecure"))
        val googlePayOptions = GooglePayOptions(call.getObject("googlePayOptions"))

        val dropinUIIntent = Intent(context, DropinUIActivity::class.java)
        dropinUIIntent.putExtra("token", clientToken)
        // Both option objects travel as Parcelable extras; the keys must match the ones
        // DropinUIActivity reads.
        dropinUIIntent.putExtra("threeDSecureOptions", threeDSecureOptions)
        dropinUIIntent.putExtra("googlePayOptions", googlePayOptions)
        // The string must match the name of the @ActivityCallback method below.
        startActivityForResult(call, dropinUIIntent, "dropinCallback")
    }

    // This callback returns on any result after DropinUIActivity is complete.
    @ActivityCallback
    private fun dropinCallback(
        call: PluginCall?,
        activityResult: ActivityResult,
    ) {
        // Capacitor Plugin Call must be defined to avoid NPE
        if (call == null) {
            call?.reject("Call was undefined")
            return
        }

        // We error handle prior, the only error possibly thrown is one from internal dropin errors.
        val internalError = activityResult.data?.getStringExtra("error")
        // This check must come before the cancel check, because DropinUIActivity reports failures
        // with RESULT_CANCELED plus an error extra; a null or empty error therefore counts as a
        // cancel.
        if (!internalError.isNullOrEmpty()) {
            call.reject(internalError)
            return
        }

        // Return if user cancels.
        if (activityResult.resultCode == Activity.RESULT_CANCELED) {
            // A user cancel resolves rather than rejects, so JS tells it apart by the cancelled
            // flag.
            call.resolve(handleCancelled())
            return
        }

        // We have a result but its possible to be undefined
        val resultData = activityResult.data
        if (resultData == null) {
            call.reject("No data available")
        } else {
            if (activityResult.resultCode == Activity.RESULT_OK) {
                // The order of parameters correspond to the order of EXTRAS from within DropinUIActivity.
                val nonce = resultData.getStringExtra("nonce")
                if (nonce == null) {
                    // A success without a nonce is rejected, so a resolved success always carries
                    // a nonce.
                    call.reject("No nonce available")
                } else {
                    call.resolve(
                        handleResult(nonce, resultData.getStringExtra("deviceData"), resultData.getStringExtra("paymentMethodType")),
                    )
                }
            } else {
                call.reject("result rejected")
            }
        }
    }

    private fun handleResult(
        paymentMethodNonce: String,
        deviceData: String?,
        paymentMethodType: String?,
    ): JSObject {
        val ret = JSObject()
        ret.put("cancelled", false)
        ret.put("nonce", paymentMethodNonce)
        // type and deviceData may be null and are passed to JS as they are.
        ret.put("type", paymentMethodType)
        ret.put("deviceData", deviceData)
        return ret
    }

    private fun handleCancelled(): JSObject {
        val ret = JSObject()
        ret.put("cancelled", true)
        return ret
    }
}

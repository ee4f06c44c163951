/*
 * Hosts the Braintree Drop-In payment sheet and turns its outcome into an activity result.
 * onCreate reads the client token and the parcelable 3D Secure and Google Pay options from the
 * launching intent, builds the request, and creates the client with this activity as its listener.
 * onPostCreate then launches the sheet, so both lateinit fields must already be set. The listener
 * callbacks put the nonce, device data and method type, or an error message, into result extras
 * under fixed keys and then finish the activity.
 */
package com.elnotra.cordova

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.braintreepayments.api.DropInClient
import com.braintreepayments.api.DropInListener
import com.braintreepayments.api.DropInRequest
import com.braintreepayments.api.DropInResult
import com.braintreepayments.api.GooglePayRequest
import com.braintreepayments.api.PayPalVaultRequest
import com.braintreepayments.api.ThreeDSecureRequest
import com.braintreepayments.api.UserCanceledException
import com.google.android.gms.wallet.TransactionInfo

/**
 * Activity hosting the Braintree Drop-In UI.
 */

class DropinUIActivity :
    AppCompatActivity(),
    DropInListener {
    private lateinit var dropInClient: DropInClient
    private lateinit var dropInRequest: DropInRequest
    private lateinit var launchIntent: Intent

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        launchIntent = intent

        val clientToken = launchIntent.getStringExtra("token")
        // API 33 added the class-typed getParcelableExtra, and older versions need the deprecated
        // form. Either one returns null when the extra is missing.
        val threeDSecureOptions =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // For Android API 33 (Android 13) or higher
                launchIntent.getParcelableExtra("threeDSecureOptions", ThreeDSecureOptions::class.java)
            } else {
                // For older Android versions
                @Suppress("DEPRECATION")
                launchIntent.getParcelableExtra<ThreeDSecureOptions>("threeDSecureOptions")
            }

        val googlePayOptions =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // For Android API 33 (Android 13) or higher
                launchIntent.getParcelableExtra("googlePayOptions", GooglePayOptions::class.java)
            } else {
                // For older Android versions
                @Suppress("DEPRECATION")
                launchIntent.getParcelableExtra<GooglePayOptions>("googlePayOptions")
            }

        dropInRequest = DropInRequest()

        // Add 3D Secure support
        dropInRequest.threeDSecureRequest = getThreeDSecureOptions(threeDSecureOptions)

        // Add PayPal support
        dropInRequest.payPalRequest = PayPalVaultRequest()

        // Add GooglePay support
        if (googlePayOptions?.totalPrice != null && googlePayOptions?.currencyCode != null) {
            // This branch runs only when both the price and the currency are present. If either is
            // missing, Google Pay is disabled in the sheet instead.
            val googlePayRequest = GooglePayRequest()
            val transactionInfo =
                TransactionInfo
                    .newBuilder()
                    .setTotalPrice(googlePayOptions.totalPrice!!)
                    .setTotalPriceStatus(3) // WalletConstants.TOTAL_PRICE_STATUS_FINAL
                    .setCurrencyCode(googlePayOptions.currencyCode!!)
                    .build()
            googlePayRequest.transactionInfo = transactionInfo
            dropInRequest.googlePayRequest = googlePayRequest
        } else {
            dropInRequest.isGooglePayDisabled = true
        }

        // Initialize the Drop-In client
        dropInClient = DropInClient(this, clientToken)
        // The client reports back through onDropInSuccess or onDropInFailure on this activity.
        dropInClient.setListener(this)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Display the Drop-In payment sheet to the user after OnCreate completes
        dropInClient.launchDropIn(dropInRequest)
    }

    /**
     * Returns null when no options were given, which leaves 3D Secure out of the request.
     * Otherwise it copies the amount, email, phone and additional information, and always asks for
     * a challenge with version 2.
     */
    fun getThreeDSecureOptions(options: ThreeDSecureOptions?): ThreeDSecureRequest? {
        if (options == null) {
            return null
        }

        val threeDSecureRequest =
            ThreeDSecureRequest().apply {
                setAmount(options.amount)
                setEmail(options.email)
                setChallengeRequested(true)
                setMobilePhoneNumber(options.mobilePhoneNumber)
                setVersionRequested("2")
                setAdditionalInformation(options.additionalInformation)
            }
        return threeDSecureRequest
    }

    override fun onDropInSuccess(dropInResult: DropInResult) {
        val intent = Intent()
        val paymentMethodNonce = dropInResult.paymentMethodNonce
        // A missing nonce is stored as a null extra, and the receiving side reads it back as null.
        intent.putExtra("nonce", paymentMethodNonce?.string)
        intent.putExtra("deviceData", dropInResult.deviceData)
        intent.putExtra("paymentMethodType", dropInResult.paymentMethodType.toString())
        this.setResult(Activity.RESULT_OK, intent)
        this.finish()
    }

    override fun onDropInFailure(error: Exception) {
        val intent = Intent()
        // Do not send an empty message since we use the presence of the message as to whether or not there was an error
        if (error is UserCanceledException) {
            setResult(Activity.RESULT_CANCELED, intent)
        } else {
            intent.putExtra("error", error.message ?: error.toString())
            setResult(Activity.RESULT_CANCELED, intent)
        }
        this.finish()
    }
}

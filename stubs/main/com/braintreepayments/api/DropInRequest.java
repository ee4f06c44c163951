// Stand-in for Braintree Drop-in's DropInRequest (billing service; not served): the payment
// methods offered on the sheet.
package com.braintreepayments.api;

/**
 * Keeps only these four options, unlike Braintree's DropInRequest, which also has switches for
 * cards, PayPal, Venmo and vaulting.
 */
public class DropInRequest {

    private ThreeDSecureRequest threeDSecureRequest;
    private PayPalVaultRequest payPalRequest;
    private GooglePayRequest googlePayRequest;
    private boolean googlePayDisabled;

    public ThreeDSecureRequest getThreeDSecureRequest() {
        return threeDSecureRequest;
    }

    public void setThreeDSecureRequest(ThreeDSecureRequest threeDSecureRequest) {
        this.threeDSecureRequest = threeDSecureRequest;
    }

    public PayPalVaultRequest getPayPalRequest() {
        return payPalRequest;
    }

    public void setPayPalRequest(PayPalVaultRequest payPalRequest) {
        this.payPalRequest = payPalRequest;
    }

    public GooglePayRequest getGooglePayRequest() {
        return googlePayRequest;
    }

    public void setGooglePayRequest(GooglePayRequest googlePayRequest) {
        this.googlePayRequest = googlePayRequest;
    }

    public boolean isGooglePayDisabled() {
        return googlePayDisabled;
    }

    public void setGooglePayDisabled(boolean googlePayDisabled) {
        this.googlePayDisabled = googlePayDisabled;
    }
}

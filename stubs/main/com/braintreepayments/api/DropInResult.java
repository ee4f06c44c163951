// Stand-in for Braintree Drop-in's DropInResult (billing service; not served): a paid answer.
// The stand-in DropInClient never makes one; tests build it with the public constructor and
// pass it to DropInListener.onDropInSuccess.
package com.braintreepayments.api;

public class DropInResult {

    private final PaymentMethodNonce paymentMethodNonce;
    private final String deviceData;
    private final String paymentMethodType;

    public DropInResult(PaymentMethodNonce paymentMethodNonce, String deviceData, String paymentMethodType) {
        this.paymentMethodNonce = paymentMethodNonce;
        this.deviceData = deviceData;
        this.paymentMethodType = paymentMethodType;
    }

    public PaymentMethodNonce getPaymentMethodNonce() {
        return paymentMethodNonce;
    }

    public String getDeviceData() {
        return deviceData;
    }

    public String getPaymentMethodType() {
        return paymentMethodType;
    }
}

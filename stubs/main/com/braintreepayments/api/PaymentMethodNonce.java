// Stand-in for Braintree's payment method nonce (billing service; not served): the one-time
// token a paid DropInResult carries. Only tests make one.
package com.braintreepayments.api;

public class PaymentMethodNonce {

    private final String string;

    public PaymentMethodNonce(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }
}

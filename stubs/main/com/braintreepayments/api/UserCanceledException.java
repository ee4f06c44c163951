// Stand-in for Braintree's UserCanceledException (billing service; not served): the failure a
// DropInClient reports when the payment sheet is closed without paying.
package com.braintreepayments.api;

public class UserCanceledException extends Exception {

    public UserCanceledException(String message) {
        super(message);
    }
}

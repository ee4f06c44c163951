// Stand-in for Braintree Drop-in's DropInListener (billing service; not served): how a
// DropInClient hands back its answer.
package com.braintreepayments.api;

public interface DropInListener {

    void onDropInSuccess(DropInResult dropInResult);

    void onDropInFailure(Exception error);
}

// Stand-in for Braintree Drop-in's DropInClient (billing service; not served). Nothing is
// charged here: launchDropIn always answers unpaid, ending in
// onDropInFailure(UserCanceledException), as if the user closed the payment sheet. A paid
// answer exists only in tests, which call the listener's onDropInSuccess with a DropInResult
// they build themselves.
package com.braintreepayments.api;

import androidx.fragment.app.FragmentActivity;

public class DropInClient {

    private DropInListener listener;

    public DropInClient(FragmentActivity activity, String authorization) {
        // The activity hosts the payment sheet and the authorization opens the billing
        // session; with no billing service neither is used.
    }

    public void setListener(DropInListener listener) {
        this.listener = listener;
    }

    public void launchDropIn(DropInRequest request) {
        if (listener != null) {
            listener.onDropInFailure(new UserCanceledException("User canceled DropIn."));
        }
    }
}

// Stand-in for Braintree Drop-in's ThreeDSecureRequest (billing service; its 3-D Secure
// vendor SDK is not served): the 3-D Secure check asked for on a card payment.
package com.braintreepayments.api;

/**
 * Unlike Braintree's class, challengeRequested and versionRequested have no getters here, so those
 * values cannot be read back.
 */
public class ThreeDSecureRequest {

    private String amount;
    private String email;
    private boolean challengeRequested;
    private String mobilePhoneNumber;
    private String versionRequested;
    private ThreeDSecureAdditionalInformation additionalInformation;

    public String getAmount() {
        return amount;
    }

    public String getEmail() {
        return email;
    }

    public String getMobilePhoneNumber() {
        return mobilePhoneNumber;
    }

    public ThreeDSecureAdditionalInformation getAdditionalInformation() {
        return additionalInformation;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setChallengeRequested(boolean challengeRequested) {
        this.challengeRequested = challengeRequested;
    }

    public void setMobilePhoneNumber(String mobilePhoneNumber) {
        this.mobilePhoneNumber = mobilePhoneNumber;
    }

    public void setVersionRequested(String versionRequested) {
        this.versionRequested = versionRequested;
    }

    public void setAdditionalInformation(ThreeDSecureAdditionalInformation additionalInformation) {
        this.additionalInformation = additionalInformation;
    }
}

// Stand-in for Braintree's ThreeDSecureAdditionalInformation (billing service; not served).
// Parcelable, because the 3-D Secure options travel to the Drop-in activity in an Intent.
// Parcel order: accountCreateDate, purchaseDate, shippingAddress.
package com.braintreepayments.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries only the account creation date, purchase date and shipping address, unlike Braintree's
 * class, which has many more 3-D Secure fields, such as the shipping method.
 */
public class ThreeDSecureAdditionalInformation implements Parcelable {

    private String accountCreateDate;
    private String purchaseDate;
    private ThreeDSecurePostalAddress shippingAddress;

    public ThreeDSecureAdditionalInformation() {
    }

    private ThreeDSecureAdditionalInformation(Parcel in) {
        accountCreateDate = in.readString();
        purchaseDate = in.readString();
        shippingAddress = in.readTypedObject(ThreeDSecurePostalAddress.CREATOR);
    }

    public String getAccountCreateDate() {
        return accountCreateDate;
    }

    public void setAccountCreateDate(String accountCreateDate) {
        this.accountCreateDate = accountCreateDate;
    }

    public String getPurchaseDate() {
        return purchaseDate;
    }

    public void setPurchaseDate(String purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public ThreeDSecurePostalAddress getShippingAddress() {
        return shippingAddress;
    }

    public void setShippingAddress(ThreeDSecurePostalAddress shippingAddress) {
        this.shippingAddress = shippingAddress;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accountCreateDate);
        dest.writeString(purchaseDate);
        dest.writeTypedObject(shippingAddress, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ThreeDSecureAdditionalInformation> CREATOR = new Creator<ThreeDSecureAdditionalInformation>() {
        @Override
        public ThreeDSecureAdditionalInformation createFromParcel(Parcel in) {
            return new ThreeDSecureAdditionalInformation(in);
        }

        @Override
        public ThreeDSecureAdditionalInformation[] newArray(int size) {
            return new ThreeDSecureAdditionalInformation[size];
        }
    };
}

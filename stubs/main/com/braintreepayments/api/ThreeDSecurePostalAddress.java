// Stand-in for Braintree's ThreeDSecurePostalAddress (billing service; not served): the
// shipping address of a 3-D Secure check. Parcelable, because it travels in an Intent inside
// ThreeDSecureAdditionalInformation. Parcel order: the fields in the order declared.
package com.braintreepayments.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Has no third address line, unlike Braintree's ThreeDSecurePostalAddress with its line3, so
 * neither the setters nor the parcel carry one, and code calling setLine3 builds only against
 * Braintree's class.
 */
public class ThreeDSecurePostalAddress implements Parcelable {

    private String givenName;
    private String surname;
    private String phoneNumber;
    private String streetAddress;
    private String extendedAddress;
    private String locality;
    private String region;
    private String postalCode;
    private String countryCodeAlpha2;

    public ThreeDSecurePostalAddress() {
    }

    private ThreeDSecurePostalAddress(Parcel in) {
        givenName = in.readString();
        surname = in.readString();
        phoneNumber = in.readString();
        streetAddress = in.readString();
        extendedAddress = in.readString();
        locality = in.readString();
        region = in.readString();
        postalCode = in.readString();
        countryCodeAlpha2 = in.readString();
    }

    public String getGivenName() {
        return givenName;
    }

    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getStreetAddress() {
        return streetAddress;
    }

    public void setStreetAddress(String streetAddress) {
        this.streetAddress = streetAddress;
    }

    public String getExtendedAddress() {
        return extendedAddress;
    }

    public void setExtendedAddress(String extendedAddress) {
        this.extendedAddress = extendedAddress;
    }

    public String getLocality() {
        return locality;
    }

    public void setLocality(String locality) {
        this.locality = locality;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountryCodeAlpha2() {
        return countryCodeAlpha2;
    }

    public void setCountryCodeAlpha2(String countryCodeAlpha2) {
        this.countryCodeAlpha2 = countryCodeAlpha2;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(givenName);
        dest.writeString(surname);
        dest.writeString(phoneNumber);
        dest.writeString(streetAddress);
        dest.writeString(extendedAddress);
        dest.writeString(locality);
        dest.writeString(region);
        dest.writeString(postalCode);
        dest.writeString(countryCodeAlpha2);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ThreeDSecurePostalAddress> CREATOR = new Creator<ThreeDSecurePostalAddress>() {
        @Override
        public ThreeDSecurePostalAddress createFromParcel(Parcel in) {
            return new ThreeDSecurePostalAddress(in);
        }

        @Override
        public ThreeDSecurePostalAddress[] newArray(int size) {
            return new ThreeDSecurePostalAddress[size];
        }
    };
}

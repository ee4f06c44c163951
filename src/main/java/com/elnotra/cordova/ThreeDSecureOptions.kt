/*
 * Carries the 3-D Secure request fields for a Braintree payment flow, built either from the
 * options object passed in from JavaScript or restored from a Parcel. The JSObject constructor
 * maps JS keys into Braintree's ThreeDSecureAdditionalInformation and ThreeDSecurePostalAddress.
 * writeToParcel and the Parcel constructor move the same four fields, so both must keep the same
 * field order.
 */
package com.elnotra.cordova

import android.os.Parcel
import android.os.Parcelable
import com.braintreepayments.api.ThreeDSecureAdditionalInformation
import com.braintreepayments.api.ThreeDSecurePostalAddress
import com.getcapacitor.JSObject

class ThreeDSecureOptions : Parcelable {
    var amount: String? = null
    var email: String? = null
    var mobilePhoneNumber: String? = null
    var additionalInformation: ThreeDSecureAdditionalInformation? = null

    /**
     * Reads the fields in exactly the order writeToParcel writes them.
     */
    constructor(parcel: Parcel) {
        amount = parcel.readString()
        email = parcel.readString()
        mobilePhoneNumber = parcel.readString()
        additionalInformation = parcel.readTypedObject(ThreeDSecureAdditionalInformation.CREATOR)
    }

    constructor(options: JSObject) {
        amount = options.getString("amount")
        email = options.getString("email")
        mobilePhoneNumber = options.getString("mobilePhoneNumber")
        // Shipping name and phone come from additionalInformation itself, while the address lines,
        // locality, region, postal code and country come from its nested shippingAddress object.
        // If either object is absent, the safe calls leave those fields null.
        val additionalInformationOptions = options.getJSObject("additionalInformation")
        val shippingAddressOptions = additionalInformationOptions?.getJSObject("shippingAddress")

        val shippingAddress = ThreeDSecurePostalAddress()
        shippingAddress.givenName = additionalInformationOptions?.getString("shippingGivenName");
        shippingAddress.surname = additionalInformationOptions?.getString("shippingSurname");
        shippingAddress.phoneNumber = additionalInformationOptions?.getString("shippingPhone");
        shippingAddress.streetAddress = shippingAddressOptions?.getString("streetAddress");
        shippingAddress.extendedAddress = shippingAddressOptions?.getString("extendedAddress");
        shippingAddress.locality = shippingAddressOptions?.getString("locality");
        shippingAddress.region = shippingAddressOptions?.getString("region");
        shippingAddress.postalCode = shippingAddressOptions?.getString("postalCode");
        shippingAddress.countryCodeAlpha2 = shippingAddressOptions?.getString("countryCodeAlpha2");

        // An additionalInformation object is always created, even when the JS options had none, so
        // it is non-null after this constructor.
        val thisAdditionalInformation = ThreeDSecureAdditionalInformation()
        thisAdditionalInformation.accountCreateDate =
            additionalInformationOptions?.getString("accountCreateDate");
        thisAdditionalInformation.purchaseDate = additionalInformationOptions?.getString("purchaseDate")
        thisAdditionalInformation.shippingAddress = shippingAddress
        additionalInformation = thisAdditionalInformation
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(amount)
        parcel.writeString(email)
        parcel.writeString(mobilePhoneNumber)
        // writeTypedObject writes a presence marker before the object, matching readTypedObject in
        // the Parcel constructor, so a null value round-trips as null.
        parcel.writeTypedObject(additionalInformation, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so that Android finds it as the class's static CREATOR field when
     * unparcelling.
     */
    companion object CREATOR : Parcelable.Creator<ThreeDSecureOptions> {
        override fun createFromParcel(parcel: Parcel): ThreeDSecureOptions {
            return ThreeDSecureOptions(parcel)
        }

        override fun newArray(size: Int): Array<ThreeDSecureOptions?> {
            return arrayOfNulls(size)
        }
    }
}

/*
 * Carries a total price and currency code, filled either from a JSObject or back from a Parcel.
 * writeToParcel and the Parcel constructor must keep the same order, totalPrice then currencyCode,
 * because a Parcel is read back by position.
 */
package com.elnotra.cordova

import android.os.Parcel
import android.os.Parcelable
import com.getcapacitor.JSObject

class GooglePayOptions : Parcelable {
  var totalPrice: String?
  var currencyCode: String?

  override fun describeContents(): Int {
    return 0
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeString(totalPrice)
    dest.writeString(currencyCode)
  }

  constructor(options: JSObject) {
    totalPrice = options.getString("totalPrice")
    currencyCode = options.getString("currencyCode")
  }

  companion object CREATOR : Parcelable.Creator<GooglePayOptions> {
    override fun createFromParcel(parcel: Parcel): GooglePayOptions = GooglePayOptions(parcel)
    override fun newArray(size: Int): Array<GooglePayOptions?> = arrayOfNulls(size)
  }

  /**
   * Must read in the same order that writeToParcel writes.
   */
  constructor(parcel: Parcel) {
    totalPrice = parcel.readString()
    currencyCode = parcel.readString()
  }
}

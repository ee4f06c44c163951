/*
 * Wraps a short RSSI value that starts at zero; toString gives, for example, "rSSIValue = -60".
 */
package com.elnotra.cordova.ble.sdk.models;

public class CRSSI {
	public CRSSI()
	{
		this.rSSIValue = 0;
	}
	public short rSSIValue;

	public String toString()
	{
		String strReturn= "";
		strReturn += "rSSIValue = " + rSSIValue + " ,";
		return strReturn.substring(0, strReturn.length() - 2);
	}
}

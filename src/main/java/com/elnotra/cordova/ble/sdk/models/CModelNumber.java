/*
 * Wraps a model number string that starts empty; toString prints it as "number = <value>" with the
 * trailing separator removed.
 */
package com.elnotra.cordova.ble.sdk.models;

public class CModelNumber {
	public CModelNumber()
	{
		this.number = "";
	}
	public String number;

	public String toString()
	{
		String strReturn= "";
		strReturn += "number = " + number + " ,";
		return strReturn.substring(0, strReturn.length() - 2);
	}
}

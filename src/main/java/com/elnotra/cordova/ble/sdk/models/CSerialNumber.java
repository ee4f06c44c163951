/*
 * Wraps a serial number string that starts empty; toString prints it as "serial = <value>" with
 * the trailing separator removed.
 */
package com.elnotra.cordova.ble.sdk.models;

public class CSerialNumber {
	public CSerialNumber()
	{
		this.serial = "";
	}
	public String serial;

	public String toString()
	{
		String strReturn= "";
		strReturn += "serial = " + serial + " ,";
		return strReturn.substring(0, strReturn.length() - 2);
	}
}

/*
 * Wraps a user name, empty by default or set by the second constructor; toString prints "name =
 * <value>" without the trailing separator.
 */
package com.elnotra.cordova.ble.sdk.models;

public class CUsername {
	public CUsername()
	{
		this.name = "";
	}

	public CUsername(String name)
	{
		this.name = name;
	}
	public String name;

	public String toString()
	{
		String strReturn= "";
		strReturn += "name = " + name + " ,";
		return strReturn.substring(0, strReturn.length() - 2);
	}
}

/*
 * Wraps a software version string that starts empty; toString prints "version = <value>" with the
 * trailing separator removed.
 */
package com.elnotra.cordova.ble.sdk.models;

public class CSoftwareRevision {
	public CSoftwareRevision()
	{
		this.version = "";
	}
	public String version;

	public String toString()
	{
		String strReturn= "";
		strReturn += "version = " + version + " ,";
		return strReturn.substring(0, strReturn.length() - 2);
	}
}

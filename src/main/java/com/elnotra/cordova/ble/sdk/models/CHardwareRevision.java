/*
 * Holds a hardware revision string, empty by default, and prints it as "version = ...".
 */
package com.elnotra.cordova.ble.sdk.models;

public class CHardwareRevision
{
	public String version = "";
	
	
	
	@Override
	public String toString()
	{
		String str = "version = " + this.version + " ,";
		return str.substring(0, str.length()-2); 
	}
	
}

/*
 * Holds a manufacturer name string, empty by default, and prints it as "name = ...".
 */
package com.elnotra.cordova.ble.sdk.models;

public class CManufacturerName
{
	public String name = "";
	
	
	
	@Override
	public String toString()
	{
		String str = "name = " + this.name + " ,";
		return str.substring(0, str.length()-2); 
	}
	
}

/*
 * Holds a machine name string, empty by default or set by the constructor, and prints it as "name
 * = ...".
 */
package com.elnotra.cordova.ble.sdk.models;

public class CMachineName
{
	public String name = "";
	
	
	public CMachineName()
	{
	}
	
	public CMachineName(String _name)
	{
		this.name =  _name;
	}
	

	
	@Override
	public String toString()
	{
		String str = "name = " + this.name + " ,";
		return str.substring(0, str.length()-2); 
	}
	
}

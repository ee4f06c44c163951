/*
 * Carries a raw log record as a byte array: 17 zero bytes by default, or the caller's array as
 * given.
 */
package com.elnotra.cordova.ble.sdk.models;

import java.util.Arrays;

public class CLogs
{
	public byte[] data = new byte[17];
	
	
	public CLogs()
	{
	}
	
	public CLogs(byte[] _data)
	{
		this.data =  _data;
	}
	

	
	@Override
	public String toString()
	{
		String str = "data = " + Arrays.toString(this.data) + " ,";
		return str.substring(0, str.length()-2); 
	}
	
}

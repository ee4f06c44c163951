package com.gartaro.plugins.wearable.sdk.models;

/**
 * 
 * CUsername: Username of SdW Appliance
 *
 */
public class CUsername {

	/**
	 * buffer of name of the SdW Appliance
	 */
	public String name;

	/**
	 * 
	 * constructor
	 *
	 */
	public CUsername() {
		name = "";
	}

	/**
	 * 
	 * constructor
	 * 
	 * @param iName
	 */
	public CUsername(String iName) {
		name = iName;
	}

	public String toString() {
		String desc = "";
		desc += "name = " + name + " ,";
		desc = desc.substring(0, desc.length() - 2);
		return desc;
	}
}

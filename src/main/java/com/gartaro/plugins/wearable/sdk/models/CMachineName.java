package com.gartaro.plugins.wearable.sdk.models;

/**
 * 
 * CMachineName: Machine name read on SdW Appliance
 *
 */

public class CMachineName {

	/**
	 * buffer of appliance name
	 */
	public String name;

	/**
	 * constructor
	 */
	public CMachineName() {
		name = "";
	}

	/**
	 * constuctor
	 * 
	 * @param iName
	 */
	public CMachineName(String iName) {
		name = iName;
	}

	public String toString() {
		String desc = "";
		desc += "name = " + name + " ,";
		desc = desc.substring(0, desc.length() - 2);
		return desc;
	}
}

package com.gartaro.plugins.wearable.sdk.models;

/**
 * 
 * CManufacturerName: Manufacturer name read on SdW Appliance
 *
 */
public class CManufacturerName {

	/**
	 * buffer of appliance manifacturer name
	 */
	public String name;

	public CManufacturerName() {
		name = "";
	}

	public String toString() {
		String desc = "";
		desc += "name = " + name + " ,";
		desc = desc.substring(0, desc.length() - 2);
		return desc;
	}
}

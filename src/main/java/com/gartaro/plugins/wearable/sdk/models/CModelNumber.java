/*
 * Holds a model number string, empty until assigned, and prints it as "number = ..." without the
 * trailing separator.
 */
package com.gartaro.plugins.wearable.sdk.models;

public class CModelNumber {
	public String number;

	public CModelNumber() {
		number = "";
	}

	public String toString() {
		String desc = "";
		desc += "number = " + number + " ,";
		desc = desc.substring(0, desc.length() - 2);
		return desc;
	}
}

/*
 * Holds a serial number string, empty until assigned, and prints it as "serial = ..." without the
 * trailing separator.
 */
package com.gartaro.plugins.wearable.sdk.models;

public class CSerialNumber {
	public String serial;

	public CSerialNumber() {
		serial = "";
	}

	public String toString() {
		String desc = "";
		desc += "serial = " + serial + " ,";
		desc = desc.substring(0, desc.length() - 2);
		return desc;
	}
}

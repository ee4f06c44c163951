/*
 * Holds a signal-strength reading as a short, 0 until assigned, and prints it as "rSSIValue =
 * ...".
 */
package com.gartaro.plugins.wearable.sdk.models;

public class CRSSI {
	public short rSSIValue;

	public CRSSI() {
		rSSIValue = 0;
	}

	public String toString() {
		String desc = "";
		desc += "rSSIValue = " + rSSIValue + " ,";
		desc = desc.substring(0, desc.length() - 2);
		return desc;
	}
}

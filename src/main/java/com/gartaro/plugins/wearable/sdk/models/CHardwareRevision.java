/*
 * Holds a hardware version string, empty until assigned, and prints it as "version = ..." without
 * the trailing separator.
 */
package com.gartaro.plugins.wearable.sdk.models;

public class CHardwareRevision {
	public String version;

	public CHardwareRevision() {
		version = "";
	}

	public String toString() {
		String desc = "";
		desc += "version = " + version + " ,";
		desc = desc.substring(0, desc.length() - 2);
		return desc;
	}
}

/*
 * Decodes a device error-status word into three boolean flags held in the nested BErrorFlags:
 * setValue overwrites all three from bit positions 0, 1 and 2 via ByteBufferManager.getBitValue,
 * and toString reports them.
 */
package com.gartaro.plugins.wearable.sdk.models;

import com.brirerex.ble2.ByteBufferManager;

public class CErrorStatus {

	public class BErrorFlags {

		public boolean pMICConfigError = false;
		public boolean tempCommError = false;
		public boolean pPGCommError = false;

		public void setValue(int iErrorStatus) {
			pMICConfigError = ByteBufferManager.getBitValue(iErrorStatus, 0);
			tempCommError = ByteBufferManager.getBitValue(iErrorStatus, 1);
			pPGCommError = ByteBufferManager.getBitValue(iErrorStatus, 2);
		}
	}

	public BErrorFlags error;

	public CErrorStatus() {
		error = new BErrorFlags();
	}

	public String toString() {
		String desc = "";
		desc += "pMICConfigError = " + error.pMICConfigError + " ,";
		desc += "tempCommError = " + error.tempCommError + " ,";
		desc += "pPGCommError = " + error.pPGCommError + " ,";
		// Cuts the trailing " ," left by the last append, so the text ends with the third flag.
		desc = desc.substring(0, desc.length() - 2);
		return desc;
	}
}

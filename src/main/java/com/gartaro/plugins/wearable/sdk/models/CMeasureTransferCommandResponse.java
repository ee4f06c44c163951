package com.gartaro.plugins.wearable.sdk.models;

/**
 * @brief CMeasureTransferCommandResponse: Buffer of a SdW Appliance measure
 */
public class CMeasureTransferCommandResponse {
	/**
	 * buffer of the SdW Appliance data
	 */
	public byte[] data;

	public CMeasureTransferCommandResponse() {
		data = new byte[15];
	}

	public CMeasureTransferCommandResponse(byte[] iData) {
		data = iData;
	}

	public String toString() {
		String desc = "";
		desc += "data = " + data + " ,";
		desc = desc.substring(0, desc.length() - 2);
		return desc;
	}
}

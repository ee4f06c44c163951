package com.gartaro.plugins.wearable.sdk.characteristics;

import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.Tracer;
import com.gartaro.plugins.wearable.sdk.GATTattributes.CMDWearableGATTAttributes;

/*
 * Data to be set by the phone and pushed to the machine:
 */
public class CharacBSTSend extends AbstractCharacteristicHelper
{

	/*
	 * UUID for this charac. */
	public static String SERVICE_UUID = CMDWearableGATTAttributes.BST_SERVICE;
	public static String CHARACTERISTIC_UUID = CMDWearableGATTAttributes.CHAR_BST_SEND;

	/* Last value got from the machine, save all the casting has not
	 * to be done by the retriever. If the most recent value has not
	 * changed, last known value is sent. */
    private byte[] m_value;

	public CharacBSTSend()
	{
		// Same flag pattern as CharacBSTCommand and CharacCommands, both written from the phone to
		// the machine.
		super(SERVICE_UUID, CHARACTERISTIC_UUID, false, false, true);
		m_value = null;
	}

	@Override
	protected void updateValues()
	{
		// With a null characteristic the response flag stays unset.
		if (m_gattCharacteristic == null)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR , "[FUJI] CharacBSTSend.updateValues(): try to use a null characteristic");
			return;
		}
		// The payload is not parsed; only the read response is marked as received.
		m_readResponseReceived = true;
	}
}

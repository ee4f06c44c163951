/*
 * Reads a one-byte value from a custom GATT characteristic into a CRSSI. updateValues decodes byte
 * 0 of each non-empty payload into a new object stored in m_value. getValue calls readFromMachine
 * before returning that field.
 */
package com.gartaro.plugins.wearable.sdk.characteristics;

import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.ByteBufferManager;
import com.brirerex.ble2.Tracer;
import com.brirerex.ble2.Tracer.TraceType;
import com.gartaro.plugins.wearable.sdk.GATTattributes.CMDWearableGATTAttributes;
import com.gartaro.plugins.wearable.sdk.models.CRSSI;

public class CharacRSSI extends AbstractCharacteristicHelper
{
	/*
	  Service UUID: D8900100-CDB5-4F32-A5CC-FCCA4A109486
	  Characteristic UUID: D8900106-CDB5-4F32-A5CC-FCCA4A109486
	*/
	
	public static String CHARACTERISTIC_UUID = CMDWearableGATTAttributes.CHAR_RSSI;
	public static String SERVICE_UUID = CMDWearableGATTAttributes.CMDSERVICE;
	
	private CRSSI m_value = null;
	
	@Override
	public String toString() { return SERVICE_UUID + ":" + CHARACTERISTIC_UUID;	}
	
	public CharacRSSI()
	{
		super(SERVICE_UUID, CHARACTERISTIC_UUID, false, true, false);
	}

	@Override
	protected void updateValues() 
	{
		if (m_gattCharacteristic == null)
		{
			Tracer.getInstance().addLog(TraceType.ERROR, "CharacRSSI.updateValues(): try to use a null characteristic");
			return;
		}

		byte[] values = getCharacteristicValues(m_gattCharacteristic);
		if (values == null)
		{
			Tracer.getInstance().addLog(TraceType.ERROR, "CharacRSSI.updateValues(): value received is null");
			return;
		}
		// Any length of at least one passes this check, since only byte 0 is read.
		if (values.length > 0)
		{
			try
			{
				// Assigned before the read, so an exception leaves an object without rSSIValue set
				// from this payload.
				m_value = new CRSSI();

				// Only byte 0 is used, and any further bytes in the payload are ignored.
				m_value.rSSIValue = ByteBufferManager.getByteUnsigned(values, 0);
				
				Tracer.getInstance().addLog(TraceType.DEBUG, "CharacRSSI.updateValues() : value updated");
			}
			catch (Exception e)
			{
				Tracer.getInstance().addLog(TraceType.ERROR, "CharacRSSI.updateValues() : exception " + e.getMessage());
			}
			
			// Set even when the read threw, but not for null or empty payloads.
			m_readResponseReceived = true;
		}
		else
		{
			Tracer.getInstance().addLog(TraceType.ERROR, "CharacRSSI.updateValues() : Received a GATT characteristic with bad len");
		}
	}

	public CRSSI getValue()
	{
		// A read from machine is asked
		readFromMachine();

		// Null until updateValues has handled a non-empty payload.
		return m_value;
	}

}

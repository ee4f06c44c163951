/*
 * Decodes a 4-byte error status from a custom GATT characteristic into a CErrorStatus.
 * updateValues builds a fresh model object from the raw bytes in m_gattCharacteristic and stores
 * it in m_value. getValue calls readFromMachine only while m_lastReadUpdate is still zero; after
 * that, it returns the stored m_value.
 */
package com.gartaro.plugins.wearable.sdk.characteristics;

import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.ByteBufferManager;
import com.brirerex.ble2.Tracer;
import com.brirerex.ble2.Tracer.TraceType;
import com.gartaro.plugins.wearable.sdk.GATTattributes.CMDWearableGATTAttributes;
import com.gartaro.plugins.wearable.sdk.models.CErrorStatus;

public class CharacErrorStatus extends AbstractCharacteristicHelper
{
	/*
	  Service UUID: D8900100-CDB5-4F32-A5CC-FCCA4A109486
	  Characteristic UUID: D8900104-CDB5-4F32-A5CC-FCCA4A109486
	*/
	
	public static String CHARACTERISTIC_UUID = CMDWearableGATTAttributes.CHAR_ERRORSTATUS;
	public static String SERVICE_UUID = CMDWearableGATTAttributes.CMDSERVICE;
	
	private CErrorStatus m_value = null;
	
	@Override
	public String toString() { return SERVICE_UUID + ":" + CHARACTERISTIC_UUID;	}
	
	public CharacErrorStatus()
	{
		super(SERVICE_UUID, CHARACTERISTIC_UUID, true, true, false);
	}

	@Override
	protected void updateValues() 
	{
		if (m_gattCharacteristic == null)
		{
			Tracer.getInstance().addLog(TraceType.ERROR, "CharacErrorStatus.updateValues(): try to use a null characteristic");
			return;
		}

		byte[] values = getCharacteristicValues(m_gattCharacteristic);
		if (values == null)
		{
			Tracer.getInstance().addLog(TraceType.ERROR, "CharacErrorStatus.updateValues(): value received is null");
			return;
		}
		if (values.length > 0)
		{
			try
			{
				// Assigned before decoding, so an exception leaves a new object whose error was
				// not set from this payload.
				m_value = new CErrorStatus();

				// Reads bytes 0 to 3. The (int) cast keeps the low 32 bits, so a returned value
				// such as 4294967295 would be stored as -1.
				m_value.error.setValue((int) ByteBufferManager.get4BytesUnsignedLSB(values, 0));
				
				Tracer.getInstance().addLog(TraceType.DEBUG, "CharacErrorStatus.updateValues() : value updated");
			}
			catch (Exception e)
			{
				Tracer.getInstance().addLog(TraceType.ERROR, "CharacErrorStatus.updateValues() : exception " + e.getMessage());
			}
			
			// Set even when decoding threw; the null and empty paths return or log without setting
			// it.
			m_readResponseReceived = true;
		}
		else
		{
			Tracer.getInstance().addLog(TraceType.ERROR, "CharacErrorStatus.updateValues() : Received a GATT characteristic with bad len");
		}
	}

	public CErrorStatus getValue()
	{
		// Only the first request reads from the machine; later values arrive by notification
		if (m_lastReadUpdate == 0)
		{
			Tracer.getInstance().addLog(TraceType.DEBUG, "First get request for this notifying characteristic ErrorStatus. A read from machine will be performed.");
			readFromMachine();
		}
		// This can still be null if the first read has not yet produced a decoded payload.
		return m_value;
	}

}

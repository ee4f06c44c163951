/*
 * Reads the hardware revision text from the standard Device Information service and exposes it as
 * a CHardwareRevision. updateValues converts the first 20 bytes of the characteristic value to a
 * string stored in m_value. getValue calls readFromMachine on every call before returning that
 * field.
 */
package com.gartaro.plugins.wearable.sdk.characteristics;

import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.ByteBufferManager;
import com.brirerex.ble2.Tracer;
import com.brirerex.ble2.Tracer.TraceType;
import com.gartaro.plugins.wearable.sdk.GATTattributes.CMDWearableGATTAttributes;
import com.gartaro.plugins.wearable.sdk.models.CHardwareRevision;

import java.util.Arrays;

public class CharacHardwareRevision extends AbstractCharacteristicHelper
{
	/*
	  Service UUID (standard): 0000180A-0000-1000-8000-00805F9B34FB (Device Information)
	  Characteristic UUID (standard): 00002A27-0000-1000-8000-00805F9B34FB (Hardware Revision)
	 */
	
	public static String CHARACTERISTIC_UUID = CMDWearableGATTAttributes.CHAR_HARDWARE_REVISION;
	public static String SERVICE_UUID = CMDWearableGATTAttributes.DEVICE_INFO;
	
	private CHardwareRevision m_value = null;
	
	@Override
	public String toString() { return SERVICE_UUID + ":" + CHARACTERISTIC_UUID;	}
	
	public CharacHardwareRevision()
	{
		super(SERVICE_UUID, CHARACTERISTIC_UUID, false, true, false);
	}

	@Override
	protected void updateValues() 
	{
		if (m_gattCharacteristic == null)
		{
			Tracer.getInstance().addLog(TraceType.ERROR, "CharacHardwareRevision.updateValues(): try to use a null characteristic");
			return;
		}

		byte[] values = getCharacteristicValues(m_gattCharacteristic);
		if (values == null)
		{
			Tracer.getInstance().addLog(TraceType.ERROR, "CharacHardwareRevision.updateValues(): value received is null");
			return;
		}
		// An empty payload is only logged, and m_value and m_readResponseReceived keep their
		// previous state.
		if (values.length > 0)
		{
			try
			{
				// Replaced before the conversion, so an exception leaves an object without a
				// version from this payload.
				m_value = new CHardwareRevision();

				// Arrays.copyOfRange always yields 20 bytes. A 6-byte payload is padded with 14
				// zero bytes, and a 25-byte payload loses its last 5. Unlike CharacMachineName,
				// the string is not trimmed.
				m_value.version = ByteBufferManager.getByteValueString(Arrays.copyOfRange(values, 0, 20));
				
				Tracer.getInstance().addLog(TraceType.DEBUG, "CharacHardwareRevision.updateValues() : value updated");
			}
			catch (Exception e)
			{
				Tracer.getInstance().addLog(TraceType.ERROR, "CharacHardwareRevision.updateValues() : exception " + e.getMessage());
			}
			
			// Set after the try/catch, so a conversion exception still marks the read response as
			// received.
			m_readResponseReceived = true;
		}
		else
		{
			Tracer.getInstance().addLog(TraceType.ERROR, "CharacHardwareRevision.updateValues() : Received a GATT characteristic with bad len");
		}
	}

	public CHardwareRevision getValue()
	{
		// A read from machine is asked
		readFromMachine();

		return m_value;
	}

}

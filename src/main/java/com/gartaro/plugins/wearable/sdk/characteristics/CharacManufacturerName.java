/*
 * Reads the manufacturer name from the standard Device Information service into a
 * CManufacturerName. updateValues decodes the first 20 bytes of the characteristic value into a
 * string and stores a fresh model object in m_value. getValue calls readFromMachine on every call
 * and then returns that field.
 */
package com.gartaro.plugins.wearable.sdk.characteristics;

import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.ByteBufferManager;
import com.brirerex.ble2.Tracer;
import com.brirerex.ble2.Tracer.TraceType;
import com.gartaro.plugins.wearable.sdk.GATTattributes.CMDWearableGATTAttributes;
import com.gartaro.plugins.wearable.sdk.models.CManufacturerName;

import java.util.Arrays;

public class CharacManufacturerName extends AbstractCharacteristicHelper
{
	/*
	  Service UUID (standard): 0000180A-0000-1000-8000-00805F9B34FB (Device Information)
	  Characteristic UUID (standard): 00002A29-0000-1000-8000-00805F9B34FB (Manufacturer Name String)
	 */
	
	public static String CHARACTERISTIC_UUID = CMDWearableGATTAttributes.CHAR_MANUFACTURER_NAME;
	public static String SERVICE_UUID = CMDWearableGATTAttributes.DEVICE_INFO;
	
	private CManufacturerName m_value = null;
	
	@Override
	public String toString() { return SERVICE_UUID + ":" + CHARACTERISTIC_UUID;	}
	
	public CharacManufacturerName()
	{
		super(SERVICE_UUID, CHARACTERISTIC_UUID, false, true, false);
	}

	@Override
	protected void updateValues() 
	{
		if (m_gattCharacteristic == null)
		{
			Tracer.getInstance().addLog(TraceType.ERROR, "CharacManufacturerName.updateValues(): try to use a null characteristic");
			return;
		}

		byte[] values = getCharacteristicValues(m_gattCharacteristic);
		if (values == null)
		{
			Tracer.getInstance().addLog(TraceType.ERROR, "CharacManufacturerName.updateValues(): value received is null");
			return;
		}
		// Zero-length payloads are only logged, and m_value and m_readResponseReceived stay as
		// they were.
		if (values.length > 0)
		{
			try
			{
				// Replaced before decoding, so a thrown exception leaves an object whose name was
				// not set from this payload.
				m_value = new CManufacturerName();

				// copyOfRange pads a shorter payload with zero bytes up to 20 and drops anything
				// past index 19. The result is not trimmed.
				m_value.name = ByteBufferManager.getByteValueString(Arrays.copyOfRange(values, 0, 20));
				
				Tracer.getInstance().addLog(TraceType.DEBUG, "CharacManufacturerName.updateValues() : value updated");
			}
			catch (Exception e)
			{
				Tracer.getInstance().addLog(TraceType.ERROR, "CharacManufacturerName.updateValues() : exception " + e.getMessage());
			}
			
			// Set after the try/catch, so a failed decode still counts as a received response.
			m_readResponseReceived = true;
		}
		else
		{
			Tracer.getInstance().addLog(TraceType.ERROR, "CharacManufacturerName.updateValues() : Received a GATT characteristic with bad len");
		}
	}

	public CManufacturerName getValue()
	{
		// A read from machine is asked
		readFromMachine();

		return m_value;
	}

}

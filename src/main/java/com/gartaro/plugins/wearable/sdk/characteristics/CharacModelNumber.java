/*
 * Reads the model number text from the standard Device Information service into a CModelNumber.
 * updateValues turns the first 20 bytes of the characteristic value into a string held by a fresh
 * model object in m_value. getValue calls readFromMachine every time before returning that field.
 */
package com.gartaro.plugins.wearable.sdk.characteristics;

import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.ByteBufferManager;
import com.brirerex.ble2.Tracer;
import com.brirerex.ble2.Tracer.TraceType;
import com.gartaro.plugins.wearable.sdk.GATTattributes.CMDWearableGATTAttributes;
import com.gartaro.plugins.wearable.sdk.models.CModelNumber;

import java.util.Arrays;

public class CharacModelNumber extends AbstractCharacteristicHelper
{
	/*
	  Service UUID (standard): 0000180A-0000-1000-8000-00805F9B34FB (Device Information)
	  Characteristic UUID (standard): 00002A24-0000-1000-8000-00805F9B34FB (Model Number String)
	 */
	
	public static String CHARACTERISTIC_UUID = CMDWearableGATTAttributes.CHAR_MODEL_NUMBER;
	public static String SERVICE_UUID = CMDWearableGATTAttributes.DEVICE_INFO;
	
	private CModelNumber m_value = null;
	
	@Override
	public String toString() { return SERVICE_UUID + ":" + CHARACTERISTIC_UUID;	}
	
	public CharacModelNumber()
	{
		super(SERVICE_UUID, CHARACTERISTIC_UUID, false, true, false);
	}

	@Override
	protected void updateValues() 
	{
		if (m_gattCharacteristic == null)
		{
			Tracer.getInstance().addLog(TraceType.ERROR, "CharacModelNumber.updateValues(): try to use a null characteristic");
			return;
		}

		byte[] values = getCharacteristicValues(m_gattCharacteristic);
		if (values == null)
		{
			Tracer.getInstance().addLog(TraceType.ERROR, "CharacModelNumber.updateValues(): value received is null");
			return;
		}
		// Only length zero is refused here. Anything from 1 byte up goes on to the string
		// conversion.
		if (values.length > 0)
		{
			try
			{
				// Assigned before conversion, so an exception leaves an object whose number was
				// not set from this payload.
				m_value = new CModelNumber();

				// The copy always has 20 bytes: shorter payloads get trailing zeros and longer
				// ones are cut at index 19. The string is used untrimmed.
				m_value.number = ByteBufferManager.getByteValueString(Arrays.copyOfRange(values, 0, 20));
				
				Tracer.getInstance().addLog(TraceType.DEBUG, "CharacModelNumber.updateValues() : value updated");
			}
			catch (Exception e)
			{
				Tracer.getInstance().addLog(TraceType.ERROR, "CharacModelNumber.updateValues() : exception " + e.getMessage());
			}
			
			// Set after the try/catch, so a conversion failure still marks the response received.
			m_readResponseReceived = true;
		}
		else
		{
			Tracer.getInstance().addLog(TraceType.ERROR, "CharacModelNumber.updateValues() : Received a GATT characteristic with bad len");
		}
	}

	public CModelNumber getValue()
	{
		// A read from machine is asked
		readFromMachine();

		// Null until a non-empty payload has been decoded.
		return m_value;
	}

}

/*
 * Reads and writes a name kept in a 20-byte field of a custom GATT characteristic, mapped to
 * CMachineName. setValue encodes the name into a zero-filled buffer, places it on
 * m_gattCharacteristic and calls writeToMachine, caching the value only when that returns true.
 * updateValues decodes incoming bytes back into a trimmed name. getValue requests a read before
 * returning the cached m_value.
 */
package com.gartaro.plugins.wearable.sdk.characteristics;

import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.ByteBufferManager;
import com.brirerex.ble2.Tracer;
import com.brirerex.ble2.Tracer.TraceType;
import com.gartaro.plugins.wearable.sdk.GATTattributes.CMDWearableGATTAttributes;
import com.gartaro.plugins.wearable.sdk.models.CMachineName;

import java.util.Arrays;

public class CharacMachineName extends AbstractCharacteristicHelper
{
	/*
	  Service UUID: D8900100-CDB5-4F32-A5CC-FCCA4A109486
	  Characteristic UUID: D8900107-CDB5-4F32-A5CC-FCCA4A109486
	*/
	
	public static String CHARACTERISTIC_UUID = CMDWearableGATTAttributes.CHAR_MACHINENAME;
	public static String SERVICE_UUID = CMDWearableGATTAttributes.CMDSERVICE;
	
	private CMachineName m_value = null;
	
	@Override
	public String toString() { return SERVICE_UUID + ":" + CHARACTERISTIC_UUID;	}
	
	public CharacMachineName()
	{
		super(SERVICE_UUID, CHARACTERISTIC_UUID, false, true, true);
	}

	public boolean setValue(CMachineName value)
	{
		// New Java arrays start as zeros, so every byte after the encoded name stays 0.
		byte [] values = new byte[20];
		
		try
		{
			// A null value throws NullPointerException here, and the catch turns it into a false
			// return with nothing written.
			ByteBufferManager.setByteValueString(values, 0, value.name);

			// A null m_gattCharacteristic also lands in the catch, giving false.
			m_gattCharacteristic.setValue(values);

			boolean success = writeToMachine();
			if (success)
			{
				// This caches the caller's own object, so later changes to value.name also change
				// m_value.
				m_value = value;
			}
			return success;

		}
		catch (Exception e)
		{
			Tracer.getInstance().addLog(TraceType.ERROR, "CharacMachineName.setValue():" + e.toString());
			return false;
		}
	}

	@Override
	protected void updateValues() 
	{
		if (m_gattCharacteristic == null)
		{
			Tracer.getInstance().addLog(TraceType.ERROR, "CharacMachineName.updateValues(): try to use a null characteristic");
			return;
		}

		byte[] values = getCharacteristicValues(m_gattCharacteristic);
		if (values == null)
		{
			Tracer.getInstance().addLog(TraceType.ERROR, "CharacMachineName.updateValues(): value received is null");
			return;
		}
		if (values.length > 0)
		{
			try
			{
				m_value = new CMachineName();

				// The copy is always 20 bytes: short payloads are zero-padded and long ones are
				// truncated. trim then strips leading and trailing characters at or below U+0020
				// from the decoded string.
				m_value.name = ByteBufferManager.getByteValueString(Arrays.copyOfRange(values, 0, 20)).trim();
				
				Tracer.getInstance().addLog(TraceType.DEBUG, "CharacMachineName.updateValues() : value updated");
			}
			catch (Exception e)
			{
				Tracer.getInstance().addLog(TraceType.ERROR, "CharacMachineName.updateValues() : exception " + e.getMessage());
			}
			
			// Set even if decoding threw, but not for null or empty payloads.
			m_readResponseReceived = true;
		}
		else
		{
			Tracer.getInstance().addLog(TraceType.ERROR, "CharacMachineName.updateValues() : Received a GATT characteristic with bad len");
		}
	}

	public CMachineName getValue()
	{
		// A read from machine is asked
		readFromMachine();

		return m_value;
	}

}

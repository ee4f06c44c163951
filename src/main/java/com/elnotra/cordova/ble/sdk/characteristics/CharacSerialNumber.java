/*
 * Reads the serial number characteristic of the device service and keeps it as a CSerialNumber. A
 * caller invokes getValue, which asks the base helper to read from the device and then returns
 * m_value. updateValues overrides the base helper's hook. It decodes the first 16 bytes of the
 * characteristic into the serial string, stores the result in m_value and raises
 * m_readResponseReceived. m_value stays null until a non-empty payload has been decoded.
 */
package com.elnotra.cordova.ble.sdk.characteristics;

import com.elnotra.cordova.ble.sdk.GATTattributes.DeviceGATTAttributes;
import com.elnotra.cordova.ble.sdk.models.CSerialNumber;
import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.ByteBufferManager;
import com.brirerex.ble2.Tracer;
import com.brirerex.ble2.Tracer.TraceType;

import java.util.Arrays;

public class CharacSerialNumber extends AbstractCharacteristicHelper
{
	/**
	 * These two identifiers go to the base constructor, and toString joins them as
	 * service:characteristic.
	 */
	public static String CHARACTERISTIC_UUID = DeviceGATTAttributes.CHAR_SERIALNUMBER;
	public static String SERVICE_UUID = DeviceGATTAttributes.DEVICESERVICE;
	
	private CSerialNumber m_value = null;
	
	public CharacSerialNumber() 
	{
		super(SERVICE_UUID, CHARACTERISTIC_UUID, false, true, false);
	}
	
	@Override
	protected void updateValues() {
		// With no bound characteristic there is nothing to decode, so the method logs and returns,
		// leaving m_value and the response flag unchanged.
		if(m_gattCharacteristic==null)
		{
			Tracer.getInstance().addLog(TraceType.ERROR, "CharacSerialNumber.updateValues(): try to use a null characteristic");
			return;
		}
		byte[] data = getCharacteristicValues(m_gattCharacteristic);
		// An empty payload is logged as a bad length and does not set the response flag.
		if(data.length>0)
		{
			try 
			{
				// m_value is replaced before decoding, so if decoding throws, the cache holds a
				// fresh object with its default fields.
				m_value = new CSerialNumber();
				// copyOfRange pads with zeros when the payload is shorter than 16 bytes and drops
				// anything past byte 16. For example, a 10-byte payload becomes 10 data bytes plus
				// 6 zero bytes before string conversion.
				m_value.serial = 			ByteBufferManager.getByteValueString(Arrays.copyOfRange(data, 0, 16));
				
				Tracer.getInstance().addLog(TraceType.DEBUG, "CharacSerialNumber.updateValues() : value updated");
			}
			catch (Exception e) 
			{ 
				Tracer.getInstance().addLog(TraceType.ERROR, "CharacSerialNumber.updateValues() : exception " + e.getMessage());
			}
			// This is set after the try, so a non-empty payload that failed to decode still counts
			// as a received response.
			m_readResponseReceived = true;
		}
		else
		{
			Tracer.getInstance().addLog(TraceType.ERROR, "CharacSerialNumber.updateValues() : Received a GATT characteristic with bad len");
		}
	}

	public CSerialNumber getValue()
	{
		// A device read is issued first, so the returned object is the last successful decode, or
		// null if none has happened.
		this.readFromMachine();
		return m_value;
	}
	
	
	@Override
	public String toString()
	{
		return SERVICE_UUID + ":" + CHARACTERISTIC_UUID;
	}
}

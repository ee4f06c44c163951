/*
 * Reads the software revision characteristic of the device-information service and exposes it as a
 * CSoftwareRevision. getValue triggers a read through the base helper and returns m_value.
 * updateValues, the base helper's decode hook, turns the first 20 bytes of the characteristic into
 * the version string and marks the read response as received. The class has no setter, so the
 * value only ever comes from the device.
 */
package com.elnotra.cordova.ble.sdk.characteristics;

import com.elnotra.cordova.ble.sdk.GATTattributes.DeviceGATTAttributes;
import com.elnotra.cordova.ble.sdk.models.CSoftwareRevision;
import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.ByteBufferManager;
import com.brirerex.ble2.Tracer;
import com.brirerex.ble2.Tracer.TraceType;

import java.util.Arrays;

public class CharacSoftwareRevision extends AbstractCharacteristicHelper
{
	public static String CHARACTERISTIC_UUID = DeviceGATTAttributes.CHAR_SOFTWARE_REVISION;
	public static String SERVICE_UUID = DeviceGATTAttributes.DEVICE_INFO;
	
	private CSoftwareRevision m_value = null;
	
	public CharacSoftwareRevision() 
	{
		super(SERVICE_UUID, CHARACTERISTIC_UUID, false, true, false);
	}
	
	@Override
	protected void updateValues() {
		// Logs and returns when no characteristic is bound; the cached value and the response flag
		// stay as they were.
		if(m_gattCharacteristic==null)
		{
			Tracer.getInstance().addLog(TraceType.ERROR, "CharacSoftwareRevision.updateValues(): try to use a null characteristic");
			return;
		}
		byte[] data = getCharacteristicValues(m_gattCharacteristic);
		// Only a non-empty payload is decoded; an empty one is logged and leaves the response flag
		// unset.
		if(data.length>0)
		{
			try 
			{
				// A new object replaces the cached one before parsing, so a parse exception leaves
				// an object with its default fields in the cache.
				m_value = new CSoftwareRevision();
				// The window is fixed at 20 bytes. A 5-byte payload is zero-padded by copyOfRange
				// to 20 bytes, and a 25-byte payload loses its last 5 bytes.
				m_value.version = 			ByteBufferManager.getByteValueString(Arrays.copyOfRange(data, 0, 20));
				
				Tracer.getInstance().addLog(TraceType.DEBUG, "CharacSoftwareRevision.updateValues() : value updated");
			}
			catch (Exception e) 
			{ 
				Tracer.getInstance().addLog(TraceType.ERROR, "CharacSoftwareRevision.updateValues() : exception " + e.getMessage());
			}
			// The flag is raised even when decoding threw, as long as the data was non-empty.
			m_readResponseReceived = true;
		}
		else
		{
			Tracer.getInstance().addLog(TraceType.ERROR, "CharacSoftwareRevision.updateValues() : Received a GATT characteristic with bad len");
		}
	}

	public CSoftwareRevision getValue()
	{
		// Reads from the device before returning the cache, so the result is the last decoded
		// value, or null if nothing has been decoded.
		this.readFromMachine();
		return m_value;
	}
	
	
	@Override
	public String toString()
	{
		return SERVICE_UUID + ":" + CHARACTERISTIC_UUID;
	}
}

/*
 * Reads and writes the user name characteristic of the user-config service as a CUsername, using a
 * fixed 13-byte field. setValue writes the name string into a 13-byte buffer and sends it, caching
 * the value only when the write succeeds. updateValues turns the first 13 bytes of a read payload
 * into the name and marks the read response as received. getValue triggers a read and returns the
 * shared m_value cache.
 */
package com.elnotra.cordova.ble.sdk.characteristics;

import com.elnotra.cordova.ble.sdk.GATTattributes.DeviceGATTAttributes;
import com.elnotra.cordova.ble.sdk.models.CUsername;
import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.ByteBufferManager;
import com.brirerex.ble2.Tracer;
import com.brirerex.ble2.Tracer.TraceType;

import java.util.Arrays;

public class CharacUsername extends AbstractCharacteristicHelper
{
	public static String CHARACTERISTIC_UUID = DeviceGATTAttributes.CHAR_USERNAME;
	public static String SERVICE_UUID = DeviceGATTAttributes.USERCONFIG;
	
	private CUsername m_value = null;
	
	public CharacUsername() 
	{
		super(SERVICE_UUID, CHARACTERISTIC_UUID, false, true, true);
	}
	
	
	public boolean setValue(CUsername value)
	{
		// The buffer has a fixed size of 13 bytes; a new array starts zeroed, so any bytes the
		// name does not fill are sent as zero.
		byte[] data = new byte[13];
		try 
		{
			ByteBufferManager.setByteValueString(data, 0, value.name);
			
			// A null characteristic throws here, and the catch turns that into a logged false
			// return.
			m_gattCharacteristic.setValue(data);
			boolean ok = writeToMachine();
			// The cache is updated only after a confirmed write, so a failed write keeps the
			// previous name.
			if(ok)
				m_value = value;
			return ok;
		}catch(Exception ex)
		{
			Tracer.getInstance().addLog(TraceType.ERROR, "CharacUsername.setValue():" + ex.toString());
			return false;
		}
	}
	
	
	@Override
	protected void updateValues() {
		if(m_gattCharacteristic==null)
		{
			Tracer.getInstance().addLog(TraceType.ERROR, "CharacUsername.updateValues(): try to use a null characteristic");
			return;
		}
		byte[] data = getCharacteristicValues(m_gattCharacteristic);
		// An empty payload is logged as a bad length and leaves the response flag unset.
		if(data.length>0)
		{
			try 
			{
				m_value = new CUsername();
				// This uses the same 13-byte window as the writer. copyOfRange zero-pads a shorter
				// payload and cuts a longer one, so an 8-byte payload yields 8 data bytes plus 5
				// zeros.
				m_value.name = 			ByteBufferManager.getByteValueString(Arrays.copyOfRange(data, 0, 13));
				
				Tracer.getInstance().addLog(TraceType.DEBUG, "CharacUsername.updateValues() : value updated");
			}
			catch (Exception e) 
			{ 
				Tracer.getInstance().addLog(TraceType.ERROR, "CharacUsername.updateValues() : exception " + e.getMessage());
			}
			// The flag is set even when decoding threw, provided the payload was non-empty.
			m_readResponseReceived = true;
		}
		else
		{
			Tracer.getInstance().addLog(TraceType.ERROR, "CharacUsername.updateValues() : Received a GATT characteristic with bad len");
		}
	}

	public CUsername getValue()
	{
		// Reads first, then returns the last decoded or successfully written name, or null.
		this.readFromMachine();
		return m_value;
	}
	
	
	@Override
	public String toString()
	{
		return SERVICE_UUID + ":" + CHARACTERISTIC_UUID;
	}
}

/*
 * Reads and writes a two-byte user-interface configuration characteristic in the user-config
 * service, holding it as a CUIConfig. setValue encodes config into byte 0 and language into byte
 * 1, writes them to the device and caches the value only when the write succeeds. updateValues
 * decodes the same two bytes back into a fresh CUIConfig and marks the read response as received.
 * getValue requests a read and returns the cache. Both directions share m_value, so a successful
 * write stays cached until a later decode replaces it.
 */
package com.elnotra.cordova.ble.sdk.characteristics;

import com.elnotra.cordova.ble.sdk.GATTattributes.DeviceGATTAttributes;
import com.elnotra.cordova.ble.sdk.models.CUIConfig;
import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.ByteBufferManager;
import com.brirerex.ble2.Tracer;
import com.brirerex.ble2.Tracer.TraceType;

public class CharacUIConfig extends AbstractCharacteristicHelper
{
	public static String CHARACTERISTIC_UUID = DeviceGATTAttributes.CHAR_UICONFIG;
	public static String SERVICE_UUID = DeviceGATTAttributes.USERCONFIG;
	
	private CUIConfig m_value = null;
	
	public CharacUIConfig() 
	{
		super(SERVICE_UUID, CHARACTERISTIC_UUID, false, true, true);
	}
	
	
	public boolean setValue(CUIConfig value)
	{
		// The payload layout is byte 0 for the config value and byte 1 for the language code.
		byte[] data = new byte[2];
		try
		{
			ByteBufferManager.setByteUnsigned(data, 0, value.config.getValue());
			// The language code is narrowed with a plain byte cast, so codes above 127 are stored
			// as their two's-complement byte; for example, 200 becomes -56. The reader recovers
			// the code with getByteUnsigned.
			data[1] = (byte) value.language.getValue();
			
			// A null characteristic throws here, and the catch turns that into a logged false
			// return.
			m_gattCharacteristic.setValue(data);
			boolean ok = writeToMachine();
			// The cache changes only after a confirmed write, so a failed write leaves the
			// previous value in place.
			if(ok)
				m_value = value;
			return ok;
		}catch(Exception ex)
		{
			Tracer.getInstance().addLog(TraceType.ERROR, "CharacUIConfig.setValue():" + ex.toString());
			return false;
		}
	}
	
	
	
	@Override
	protected void updateValues() {
		if(m_gattCharacteristic==null)
		{
			Tracer.getInstance().addLog(TraceType.ERROR, "CharacUIConfig.updateValues(): try to use a null characteristic");
			return;
		}
		byte[] data = getCharacteristicValues(m_gattCharacteristic);
		if(data.length>0)
		{
			try 
			{
				m_value = new CUIConfig();
				// config receives byte 0 through its own setValue, and the next line maps byte 1
				// to a LanguageEnum by its numeric code.
				m_value.config.setValue((byte) ByteBufferManager.getByteUnsigned(data, 0));
				m_value.language = 			CUIConfig.LanguageEnum.valueOf(ByteBufferManager.getByteUnsigned(data, 1));
				
				Tracer.getInstance().addLog(TraceType.DEBUG, "CharacUIConfig.updateValues() : value updated");
			}
			catch (Exception e) 
			{ 
				Tracer.getInstance().addLog(TraceType.ERROR, "CharacUIConfig.updateValues() : exception " + e.getMessage());
			}
			// This is set after the try, so the response counts as received even when parsing
			// threw.
			m_readResponseReceived = true;
		}
		else
		{
			Tracer.getInstance().addLog(TraceType.ERROR, "CharacUIConfig.updateValues() : Received a GATT characteristic with bad len");
		}
	}

	public CUIConfig getValue()
	{
		// The device is read first, so this returns whatever the last decode or successful write
		// left in m_value, or null.
		this.readFromMachine();
		return m_value;
	}
	
	
	@Override
	public String toString()
	{
		return SERVICE_UUID + ":" + CHARACTERISTIC_UUID;
	}
}

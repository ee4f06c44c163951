/*
 * Reads and writes the device's machine name as a fixed 20-byte text field cached in a
 * CMachineName. setValue encodes the name and writes it, updating the cache only on success.
 * getValue issues a device read on every call and returns whatever updateValues last stored.
 */
package com.elnotra.cordova.ble.sdk.characteristics;

import com.elnotra.cordova.ble.sdk.GATTattributes.DeviceGATTAttributes;
import com.elnotra.cordova.ble.sdk.models.CMachineName;
import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.ByteBufferManager;
import com.brirerex.ble2.Tracer;

import java.util.Arrays;

public class CharacMachineName extends AbstractCharacteristicHelper 
{

	public static String CHARACTERISTIC_UUID = DeviceGATTAttributes.CHAR_MACHINENAME;
	public static String SERVICE_UUID = DeviceGATTAttributes.DEVICESERVICE;	
	
	/*
	 * This is the model for the response
	 */
	private CMachineName m_value = null;
	

	//<editor-fold defaultstate="collapsed" desc="Constructor">
	public CharacMachineName()
	{
		super(SERVICE_UUID,CHARACTERISTIC_UUID,false,true,true);
	}//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="Write method (synchronous)">
	
	public boolean setValue(CMachineName value)
	{
		// The outgoing field is always 20 bytes, and bytes not covered by the name stay zero.
		byte[] data = new byte[20];
		
		try
		{
			// The name is written from offset 0; how a name longer than the buffer is handled
			// depends on ByteBufferManager.
			ByteBufferManager.setByteValueString(data,0,value.name);
			
			m_gattCharacteristic.setValue(data);
			
			// m_value changes only when writeToMachine returns true; a failed or thrown write
			// leaves the old cached name in place.
			boolean successWrite = writeToMachine();
			if (successWrite)
			{
				m_value = value;
			}
			
			return successWrite;
			
		} catch (Exception ex) 
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR,"CharacMachineName.setValue():" + ex.toString());
		}
		
		return false;
	
	}//</editor-fold>
	
	//<editor-fold defaultstate="collapsed" desc="Read the value from the characteristic">
	@Override
	protected void updateValues() 
	{
		if (m_gattCharacteristic == null)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacMachineName.updateValues(): try to use a null characteristic");
			return;
		}

		byte[] data = this.getCharacteristicValues(m_gattCharacteristic);

		if (data.length>0)
		{
		
			try 
			{
				m_value = new CMachineName();
				// Reading uses the same 20-byte window as writing: Arrays.copyOfRange zero-pads a
				// shorter payload and drops bytes after index 19.
				m_value.name = ByteBufferManager.getByteValueString(Arrays.copyOfRange(data,0,20));
				
				Tracer.getInstance().addLog(Tracer.TraceType.DEBUG,"CharacMachineName.updateValues() : value updated");
				
			} catch (Exception e)
			{
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR,"CharacMachineName.updateValues() : exception " + e.getMessage()); 
			}
			
			// The flag is set even if decoding threw, but never for an empty payload.
			m_readResponseReceived = true;
			
		}
		else
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR,"CharacMachineName.updateValues() : Received a GATT characteristic with bad len"); 
		}

	}//</editor-fold>
	
	//<editor-fold defaultstate="collapsed" desc="Get the value of the characteristic">
	
	
	
	public CMachineName getValue()
	{
		// A read is requested on every call, so each call costs a device round trip.
		this.readFromMachine();
		
		return m_value;
	}//</editor-fold>

	
	
	
	//<editor-fold defaultstate="collapsed" desc="Overriden methods">

	@Override
	public String toString()
	{
		return CharacMachineName.SERVICE_UUID + ":" + CharacMachineName.CHARACTERISTIC_UUID;
	}
	//</editor-fold>

}

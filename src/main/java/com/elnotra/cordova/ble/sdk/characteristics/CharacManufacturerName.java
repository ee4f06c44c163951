/*
 * Reads the manufacturer name from the device-information service into a CManufacturerName model.
 * Each getValue call requests a device read and returns m_value as last set by updateValues.
 * updateValues decodes a fixed 20-byte text field and marks that a response arrived.
 */
package com.elnotra.cordova.ble.sdk.characteristics;

import com.elnotra.cordova.ble.sdk.GATTattributes.DeviceGATTAttributes;
import com.elnotra.cordova.ble.sdk.models.CManufacturerName;
import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.ByteBufferManager;
import com.brirerex.ble2.Tracer;

import java.util.Arrays;

public class CharacManufacturerName extends AbstractCharacteristicHelper 
{

	public static String CHARACTERISTIC_UUID = DeviceGATTAttributes.CHAR_MANUFACTURER_NAME;
	public static String SERVICE_UUID = DeviceGATTAttributes.DEVICE_INFO;	
	/*
	 * This is the model for the response
	 */
	private CManufacturerName m_value = null;
	

	//<editor-fold defaultstate="collapsed" desc="Constructor">
	public CharacManufacturerName()
	{
		super(SERVICE_UUID,CHARACTERISTIC_UUID,false,true,false);
	}//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="Read the value from the characteristic">
	

	@Override
	protected void updateValues() 
	{
		// A missing characteristic leaves both the cached name and the response flag unchanged.
		if (m_gattCharacteristic == null)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacManufacturerName.updateValues(): try to use a null characteristic");
			return;
		}

		byte[] data = this.getCharacteristicValues(m_gattCharacteristic);

		if (data.length>0)
		{
		
			try 
			{
				m_value = new CManufacturerName();

				// Arrays.copyOfRange always yields 20 bytes: a 12-byte payload gets 8 trailing
				// zero bytes, and a longer one is cut after index 19.
				m_value.name = ByteBufferManager.getByteValueString(Arrays.copyOfRange(data,0,20));
				
				Tracer.getInstance().addLog(Tracer.TraceType.DEBUG,"CharacManufacturerName.updateValues() : value updated");
				
			} catch (Exception e)
			{
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR,"CharacManufacturerName.updateValues() : exception " + e.getMessage()); 
			}
			
			// The flag is set whether or not decoding succeeded, as long as the payload was
			// non-empty.
			m_readResponseReceived = true;
			
		}
		else
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR,"CharacManufacturerName.updateValues() : Received a GATT characteristic with bad len"); 
		}

	}//</editor-fold>
	
	//<editor-fold defaultstate="collapsed" desc="Get the value of the characteristic">
	
	
	
	public CManufacturerName getValue()
	{
		// Each call requests a fresh read, and the result is null until a non-empty payload has
		// been parsed.
		this.readFromMachine();
		
		return m_value;
	}//</editor-fold>

	
	
	
	//<editor-fold defaultstate="collapsed" desc="Overriden methods">

	@Override
	public String toString()
	{
		return CharacManufacturerName.SERVICE_UUID + ":" + CharacManufacturerName.CHARACTERISTIC_UUID;
	}
	//</editor-fold>

}

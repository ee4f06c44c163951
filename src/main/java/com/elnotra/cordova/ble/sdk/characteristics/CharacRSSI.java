/*
 * Reads a one-byte signal value from the device service into a CRSSI model. getValue requests a
 * device read on every call and returns m_value as last set by updateValues.
 */
package com.elnotra.cordova.ble.sdk.characteristics;

import com.elnotra.cordova.ble.sdk.GATTattributes.DeviceGATTAttributes;
import com.elnotra.cordova.ble.sdk.models.CRSSI;
import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.ByteBufferManager;
import com.brirerex.ble2.Tracer;

public class CharacRSSI extends AbstractCharacteristicHelper 
{

	public static String CHARACTERISTIC_UUID = DeviceGATTAttributes.CHAR_RSSI;
	public static String SERVICE_UUID = DeviceGATTAttributes.DEVICESERVICE;	
	
	/*
	 * This is the model for the response
	 */
	private CRSSI m_value = null;
	

	//<editor-fold defaultstate="collapsed" desc="Constructor">
	public CharacRSSI()
	{
		super(SERVICE_UUID,CHARACTERISTIC_UUID,false,true,false);
	}//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="Read the value from the characteristic">
	

	@Override
	protected void updateValues() 
	{
		// A missing characteristic leaves the cached value and the response flag unchanged.
		if (m_gattCharacteristic == null)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacRSSI.updateValues(): try to use a null characteristic");
			return;
		}

		byte[] data = this.getCharacteristicValues(m_gattCharacteristic);

		if (data.length>0)
		{
		
			try 
			{
				m_value = new CRSSI();
				// Only byte 0 is used, read unsigned, so the stored value lies between 0 and 255.
				m_value.rSSIValue = ByteBufferManager.getByteUnsigned(data,0);

				
				Tracer.getInstance().addLog(Tracer.TraceType.DEBUG,"CharacRSSI.updateValues() : value updated");
				
			} catch (Exception e)
			{
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR,"CharacRSSI.updateValues() : exception " + e.getMessage()); 
			}
			
			// The flag is raised for any non-empty payload, whether or not decoding succeeded.
			m_readResponseReceived = true;
			
		}
		else
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR,"CharacRSSI.updateValues() : Received a GATT characteristic with bad len"); 
		}

	}//</editor-fold>
	
	//<editor-fold defaultstate="collapsed" desc="Get the value of the characteristic">
	
	
	
	public CRSSI getValue()
	{
		// A read is requested every time, and the result stays null until a non-empty payload has
		// been parsed.
		this.readFromMachine();
		
		return m_value;
	}//</editor-fold>

	
	
	
	//<editor-fold defaultstate="collapsed" desc="Overriden methods">

	@Override
	public String toString()
	{
		return CharacRSSI.SERVICE_UUID + ":" + CharacRSSI.CHARACTERISTIC_UUID;
	}
	//</editor-fold>

}

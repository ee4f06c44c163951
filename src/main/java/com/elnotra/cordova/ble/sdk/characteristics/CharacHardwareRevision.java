/*
 * Reads the hardware revision text from the device-information service into a CHardwareRevision
 * model. Unlike the notifying characteristics, getValue issues a device read on every call and
 * then returns whatever updateValues last stored in m_value.
 */
package com.elnotra.cordova.ble.sdk.characteristics;

import com.elnotra.cordova.ble.sdk.GATTattributes.DeviceGATTAttributes;
import com.elnotra.cordova.ble.sdk.models.CHardwareRevision;
import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.ByteBufferManager;
import com.brirerex.ble2.Tracer;

import java.util.Arrays;

public class CharacHardwareRevision extends AbstractCharacteristicHelper 
{

	public static String CHARACTERISTIC_UUID = DeviceGATTAttributes.CHAR_HARDWARE_REVISION;
	public static String SERVICE_UUID = DeviceGATTAttributes.DEVICE_INFO;	
	/*
	 * This is the model for the response
	 */
	private CHardwareRevision m_value = null;
	

	//<editor-fold defaultstate="collapsed" desc="Constructor">
	public CharacHardwareRevision()
	{
		super(SERVICE_UUID,CHARACTERISTIC_UUID,false,true,false);

	}//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="Read the value from the characteristic">
	

	@Override
	protected void updateValues() 
	{
		if (m_gattCharacteristic == null)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacHardwareRevision.updateValues(): try to use a null characteristic");
			return;
		}

		byte[] data = this.getCharacteristicValues(m_gattCharacteristic);

		if (data.length>0)
		{
			try 
			{
				m_value = new CHardwareRevision();
				// The text is taken from a fixed 20-byte window. Arrays.copyOfRange pads a shorter
				// payload with zero bytes, so a 6-byte payload becomes 6 bytes followed by 14
				// zeros, and bytes beyond index 19 are dropped.
				m_value.version = ByteBufferManager.getByteValueString(Arrays.copyOfRange(data,0,20));
			
				Tracer.getInstance().addLog(Tracer.TraceType.DEBUG,"CharacHardwareRevision.updateValues() : value updated");
				
			} catch (Exception e)
			{
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR,"CharacHardwareRevision.updateValues() : exception " + e.getMessage()); 
			}
			
			// The flag is set even if decoding threw; only a non-empty payload reaches this point.
			m_readResponseReceived = true;
			
		}
		else
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR,"CharacHardwareRevision.updateValues() : Received a GATT characteristic with bad len"); 
		}

	}//</editor-fold>
	
	//<editor-fold defaultstate="collapsed" desc="Get the value of the characteristic">
	
	
	
	public CHardwareRevision getValue()
	{
		// Each call requests a fresh read. The returned object is m_value as it stands when
		// readFromMachine returns, and it stays null until a non-empty payload has been parsed.
		this.readFromMachine();
		
		return m_value;
	}//</editor-fold>

	
	
	
	//<editor-fold defaultstate="collapsed" desc="Overriden methods">

	@Override
	public String toString()
	{
		return CharacHardwareRevision.SERVICE_UUID + ":" + CharacHardwareRevision.CHARACTERISTIC_UUID;
	}
	//</editor-fold>

}

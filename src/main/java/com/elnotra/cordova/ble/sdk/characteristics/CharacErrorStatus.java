/*
 * Decodes the device's error status characteristic into a cached CErrorStatus holding one error
 * code. updateValues fills the cache from the latest payload. getValue reads from the device only
 * on the first request, while m_lastReadUpdate is zero, and otherwise returns the cache.
 */
package com.elnotra.cordova.ble.sdk.characteristics;

import com.elnotra.cordova.ble.sdk.GATTattributes.DeviceGATTAttributes;
import com.elnotra.cordova.ble.sdk.models.CErrorStatus;
import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.ByteBufferManager;
import com.brirerex.ble2.Tracer;

// Can be used to know the last error from measurement. 
public class CharacErrorStatus extends AbstractCharacteristicHelper 
{

	public static String CHARACTERISTIC_UUID = DeviceGATTAttributes.CHAR_ERRORSTATUS;
	public static String SERVICE_UUID = DeviceGATTAttributes.DEVICESERVICE;	
	
	/*
	 * This is the model for the response
	 */
	private CErrorStatus m_value = null;
	

	//<editor-fold defaultstate="collapsed" desc="Constructor">
	public CharacErrorStatus()
	{
		super(SERVICE_UUID,CHARACTERISTIC_UUID,true,true,false);
	}//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="Read the value from the characteristic">
	

	@Override
	protected void updateValues() 
	{
		// With no bound characteristic, the previous model and the response flag both stay as they
		// were.
		if (m_gattCharacteristic == null)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacErrorStatus.updateValues(): try to use a null characteristic");
			return;
		}

		byte[] data = this.getCharacteristicValues(m_gattCharacteristic);

		if (data.length>0)
		{
		
			try 
			{
				// The model is replaced before decoding, so a failed decode leaves a fresh
				// CErrorStatus whose error was never set, not the previous value.
				m_value = new CErrorStatus();
				// Only the first byte is used, read unsigned (0 to 255), so any trailing bytes are
				// ignored.
				m_value.error = CErrorStatus.ErrorEnum.valueOf(ByteBufferManager.getByteUnsigned(data,0));
				
				Tracer.getInstance().addLog(Tracer.TraceType.DEBUG,"CharacErrorStatus.updateValues() : value updated");
				
			} catch (Exception e)
			{
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR,"CharacErrorStatus.updateValues() : exception " + e.getMessage()); 
			}
			
			// The flag is raised even after a decode exception; an empty payload does not raise
			// it.
			m_readResponseReceived = true;
			
		}
		else
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR,"CharacErrorStatus.updateValues() : Received a GATT characteristic with bad len"); 
		}

	}//</editor-fold>
	
	//<editor-fold defaultstate="collapsed" desc="Get the value of the characteristic">
	
	
	
	public CErrorStatus getValue()
	{
		// Only the first request reads from the device. After that the value returned is whatever
		// updateValues last stored, or null if no non-empty payload has been parsed.
		if (m_lastReadUpdate==0)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.DEBUG,"First get request for this notifying characteristic ErrorStatus. A read from machine will be performed.");
			this.readFromMachine();
		}
		
		return m_value;
	}//</editor-fold>

	
	
	
	//<editor-fold defaultstate="collapsed" desc="Overriden methods">

	@Override
	public String toString()
	{
		return CharacErrorStatus.SERVICE_UUID + ":" + CharacErrorStatus.CHARACTERISTIC_UUID;
	}
	//</editor-fold>

}

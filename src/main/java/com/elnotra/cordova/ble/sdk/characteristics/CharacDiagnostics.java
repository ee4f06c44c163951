/*
 * Decodes the device's diagnostics characteristic into a cached CDiagnostics model. updateValues
 * parses the raw payload into counters, calibration values and identifiers. getValue returns that
 * cache and asks the device for a read only while m_lastReadUpdate is still zero.
 */
package com.elnotra.cordova.ble.sdk.characteristics;

import com.elnotra.cordova.ble.sdk.GATTattributes.DeviceGATTAttributes;
import com.elnotra.cordova.ble.sdk.models.CDiagnostics;
import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.ByteBufferManager;
import com.brirerex.ble2.Tracer;

public class CharacDiagnostics extends AbstractCharacteristicHelper 
{

	public static String CHARACTERISTIC_UUID = DeviceGATTAttributes.CHAR_DIAGNOSTICS;
	public static String SERVICE_UUID = DeviceGATTAttributes.DEVICESERVICE;	
	/*
	 * This is the model for the response
	 */
	private CDiagnostics m_value = null;
	

	//<editor-fold defaultstate="collapsed" desc="Constructor">
	public CharacDiagnostics()
	{
		super(SERVICE_UUID,CHARACTERISTIC_UUID,true,true,false);

	}//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="Read the value from the characteristic">
	

	@Override
	protected void updateValues() 
	{
		if (m_gattCharacteristic == null)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacDiagnostics.updateValues(): try to use a null characteristic");
			return;
		}

		byte[] data = this.getCharacteristicValues(m_gattCharacteristic);

		//Format = [Low Byte] [High Byte]
		if (data.length>0)
		{
		
			try 
			{
				// The model is created before any field is parsed, so if a later field throws,
				// m_value keeps a partly filled object in which the earlier fields are still
				// readable.
				m_value = new CDiagnostics();
				// Offsets 0 to 16 hold nine unsigned 16-bit counters of two bytes each; for
				// example, bytes 0x10, 0x27 at offset 0 give a powerOnCounter of 10000.
				m_value.powerOnCounter = ByteBufferManager.get2BytesUnsignedLSB(data,0);
				m_value.rTCSyncCounter = ByteBufferManager.get2BytesUnsignedLSB(data,2);
				m_value.userConfigChangedCounter= ByteBufferManager.get2BytesUnsignedLSB(data,4);
				m_value.predMesSuccessCounter= ByteBufferManager.get2BytesUnsignedLSB(data,6);
				m_value.maxHoldMesSuccessCounter= ByteBufferManager.get2BytesUnsignedLSB(data,8);
				m_value.mesFailedTooLowCounter= ByteBufferManager.get2BytesUnsignedLSB(data,10);
				m_value.mesFailedTooHighCounter= ByteBufferManager.get2BytesUnsignedLSB(data,12);
				m_value.fWErrorCounter= ByteBufferManager.get2BytesUnsignedLSB(data,14);
				m_value.hWErrorCounter= ByteBufferManager.get2BytesUnsignedLSB(data,16);
				m_value.calibrationOffset= ByteBufferManager.get2BytesSignedLSB(data,18);
				// The raw signed gain is scaled by 30000, so 30000 gives 1.0, 15000 gives 0.5 and
				// -30000 gives -1.0.
				m_value.calibrationGain= ByteBufferManager.get2BytesSignedLSB(data,20)/(30000f);
				// The payload ends with two single unsigned bytes at offsets 22 and 23, so a full
				// payload is 24 bytes.
				m_value.nTCGroup= ByteBufferManager.getByteUnsigned(data,22);
				m_value.algorithmID= CDiagnostics.AlgorithmIDEnum.valueOf(ByteBufferManager.getByteUnsigned(data,23));
				
				Tracer.getInstance().addLog(Tracer.TraceType.DEBUG,"CharacDiagnostics.updateValues() : value updated");
				
			} catch (Exception e)
			{
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR,"CharacDiagnostics.updateValues() : exception " + e.getMessage()); 
			}
			
			// This flag is set even when parsing threw, but an empty payload leaves it untouched.
			m_readResponseReceived = true;
			
		}
		else
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR,"CharacDiagnostics.updateValues() : Received a GATT characteristic with bad len"); 
		}

	}//</editor-fold>
	
	//<editor-fold defaultstate="collapsed" desc="Get the value of the characteristic">
	
	
	
	public CDiagnostics getValue()
	{
		// Only the first request reads from the device; later calls return whatever updateValues
		// last stored, which is null until a non-empty payload has been parsed.
		if (m_lastReadUpdate==0)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.DEBUG,"First get request for this notifying characteristic Diagnostics. A read from machine will be performed.");
			this.readFromMachine();
		}
		
		return m_value;
	}//</editor-fold>

	
	
	
	//<editor-fold defaultstate="collapsed" desc="Overriden methods">

	@Override
	public String toString()
	{
		return CharacDiagnostics.SERVICE_UUID + ":" + CharacDiagnostics.CHARACTERISTIC_UUID;
	}
	//</editor-fold>

	
}

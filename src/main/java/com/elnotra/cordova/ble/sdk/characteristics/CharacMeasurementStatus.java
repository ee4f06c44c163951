/*
 * Decodes measurement-status updates, each a state byte plus a temperature, into a cached
 * CMeasurementStatus. Every successfully parsed update is also appended to measurementsBuffer with
 * the local receive time. getValue reads from the device only on the first request, while
 * m_lastReadUpdate is zero.
 */
package com.elnotra.cordova.ble.sdk.characteristics;

import com.elnotra.cordova.ble.sdk.GATTattributes.DeviceGATTAttributes;
import com.elnotra.cordova.ble.sdk.models.CMeasurementStatus;
import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.ByteBufferManager;
import com.brirerex.ble2.Tracer;

import java.util.ArrayList;
import java.util.List;

public class CharacMeasurementStatus extends AbstractCharacteristicHelper 
{

	public static String CHARACTERISTIC_UUID = DeviceGATTAttributes.CHAR_MEASUREMENTSTATUS;
	public static String SERVICE_UUID = DeviceGATTAttributes.DEVICESERVICE;	

	
	/*
	 * This is the model for the response
	 */
	private CMeasurementStatus m_value = null;
	
	/**
	 * This buffer grows by one entry per successful update, and nothing in this class removes
	 * entries, so callers that consume it must clear it themselves.
	 */
	public List<sMeasurementBufferData> measurementsBuffer= new ArrayList<sMeasurementBufferData>();
	
	

	//<editor-fold defaultstate="collapsed" desc="Constructor">
	public CharacMeasurementStatus()
	{
		super(SERVICE_UUID,CHARACTERISTIC_UUID,true,true,false);
	}//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="Read the value from the characteristic">	

	@Override
	protected void updateValues() 
	{
		if (m_gattCharacteristic == null)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacMeasurementStatus.updateValues(): try to use a null characteristic");
			return;
		}

		byte[] data = this.getCharacteristicValues(m_gattCharacteristic);

		if (data.length>0)
		{
		
			try 
			{
				// The model is replaced before decoding, so an exception leaves a partly filled
				// object and no new buffer entry.
				m_value = new CMeasurementStatus();
				// Byte 0 is the state, read unsigned, and bytes 1 and 2 are the temperature as an
				// unsigned 16-bit value read low byte first.
				m_value.state = CMeasurementStatus.StateEnum.valueOf(ByteBufferManager.getByteUnsigned(data, 0));
				m_value.latestTemperature = ByteBufferManager.get2BytesUnsignedLSB(data,1);
				
				// Also add the value into the local buffer
	            Tracer.getInstance().addLog(Tracer.TraceType.INFO,"[ThermoConn-Notif] Adding to local buffer...");
	            sMeasurementBufferData bufferData = new sMeasurementBufferData();
	            bufferData.Status = m_value.state.getValue();
	            bufferData.Temperature = m_value.latestTemperature;
	            // The timestamp is the phone's wall-clock time in milliseconds at parse time, not
	            // a value sent by the device.
	            bufferData.TimeStamp = System.currentTimeMillis();
	            measurementsBuffer.add(bufferData);
	            Tracer.getInstance().addLog(Tracer.TraceType.INFO,"[ThermoConn-Notif] Local buffer is now " + measurementsBuffer.size());
				
				Tracer.getInstance().addLog(Tracer.TraceType.DEBUG,"CharacMeasurementStatus.updateValues() : value updated");

			}
			catch (Exception e)
			{
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR,"CharacMeasurementStatus.updateValues() : exception " + e.getMessage()); 
			}
			
			// The flag is raised even when decoding threw; an empty payload does not raise it.
			m_readResponseReceived = true;
			
		}
		else
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR,"CharacMeasurementStatus.updateValues() : Received a GATT characteristic with bad len"); 
		}

	}//</editor-fold>
	
	//<editor-fold defaultstate="collapsed" desc="Get the value of the characteristic">
	
	
	
	public CMeasurementStatus getValue()
	{
		// Only the first request reads from the device; later calls rely on updateValues having
		// refreshed m_value.
		if (m_lastReadUpdate==0)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.DEBUG,"First get request for this notifying characteristic MeasurementStatus. A read from machine will be performed.");
			this.readFromMachine();
		}
		
		return m_value;
	}//</editor-fold>

	
	
	
	//<editor-fold defaultstate="collapsed" desc="Overriden methods">

	@Override
	public String toString()
	{
		return CharacMeasurementStatus.SERVICE_UUID + ":" + CharacMeasurementStatus.CHARACTERISTIC_UUID;
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="Internal class definitions">
	public class sMeasurementBufferData
	{
	    /**
	     * Status holds the numeric state value from getValue(), not the enum itself.
	     */
	    public int Status = 0;
	    public long TimeStamp = 0;
	    public int Temperature = 0;
	       
	}
	//</editor-fold>
}

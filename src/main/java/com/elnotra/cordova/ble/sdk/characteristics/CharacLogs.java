/*
 * Exchanges 17-byte log records with the device. setValue writes a record with its bytes reversed.
 * updateValues reads the incoming record in received order into m_value and raises
 * logsResponseReceived. getValue only returns the cached record and never triggers a read, so
 * callers must wait on the flag after writing.
 */
package com.elnotra.cordova.ble.sdk.characteristics;

import com.elnotra.cordova.ble.sdk.GATTattributes.DeviceGATTAttributes;
import com.getcapacitor.JSArray;
import com.elnotra.cordova.ble.sdk.models.CLogs;
import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.ByteBufferManager;
import com.brirerex.ble2.Tracer;

public class CharacLogs extends AbstractCharacteristicHelper 
{

	public static String CHARACTERISTIC_UUID = DeviceGATTAttributes.CHAR_LOGS;
	public static String SERVICE_UUID = DeviceGATTAttributes.DEVICESERVICE;	
	/*
	 * This is the model for the response
	 */
	private CLogs m_value = null;
	
	public JSArray downloadedLogs = new JSArray();
	/**
	 * This flag is raised only when all 17 bytes of an incoming record were copied; nothing in
	 * this class lowers it again.
	 */
	public Boolean logsResponseReceived = false;


	//<editor-fold defaultstate="collapsed" desc="Constructor">
	public CharacLogs()
	{
		super(SERVICE_UUID,CHARACTERISTIC_UUID,true,true,true);
	}//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="Write method (synchronous)">
	
	public boolean setValue(CLogs value)
	{
		// The buffer always has 17 bytes, and positions not filled from value.data stay zero.
		byte[] data = new byte[17];
		try
		{
			for (int i = 0; i < value.data.length; i++)
			{
				//Write the log bytes in reverse order
				ByteBufferManager.setByteSigned(data, i,value.data[(value.data.length-1)-i]);
			}
			
			// If no characteristic is bound, this throws, which is caught below, and setValue
			// returns false.
			m_gattCharacteristic.setValue(data);
			boolean successWrite = writeToMachine();
			if (successWrite)
			{
				// The cache follows a write only when writeToMachine reports success.
				m_value = value;
			}
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacLogs.setValue(): successWrite " + successWrite);
			return successWrite;
		}
		catch (Exception e)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacLogs.setValue():" + e.toString());
		}
		return false;
	}//</editor-fold>
	
	//<editor-fold defaultstate="collapsed" desc="Read the value from the characteristic">
	@Override
	protected void updateValues() 
	{
		if (m_gattCharacteristic == null)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacLogs.updateValues(): try to use a null characteristic");
			return;
		}

		byte[] data = this.getCharacteristicValues(m_gattCharacteristic);

		if (data.length>0)
		{
		
			try 
			{
				m_value = new CLogs();
				// Unlike setValue, bytes are copied in received order with no reversal.
				m_value.data = new byte[17];
				
				for ( int i = 0 ; i < 17 ; i++ )
				{
					m_value.data[i] = ByteBufferManager.getByteSigned(data,i);	

				}
				
				//Flag that a logs response was received
				this.logsResponseReceived = true;
				
				Tracer.getInstance().addLog(Tracer.TraceType.DEBUG,"CharacLogs.updateValues() : value updated");
				
			} catch (Exception e)
			{
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR,"CharacLogs.updateValues() : exception " + e.getMessage()); 
			}
			
			m_readResponseReceived = true;
			
		}
		else
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR,"CharacLogs.updateValues() : Received a GATT characteristic with bad len"); 
		}

	}//</editor-fold>
	
	//<editor-fold defaultstate="collapsed" desc="Get the value of the characteristic">
	
	
	
	public CLogs getValue()
	{
		// No device read happens here; the cache changes only through setValue or updateValues and
		// is null before either succeeds.
		return m_value;
	}//</editor-fold>

	
	
	
	//<editor-fold defaultstate="collapsed" desc="Overriden methods">

	@Override
	public String toString()
	{
		return CharacLogs.SERVICE_UUID + ":" + CharacLogs.CHARACTERISTIC_UUID;
	}
	//</editor-fold>

	
}

/*
 * Exchanges a fixed 15-byte block on a custom GATT characteristic through
 * CMeasureTransferCommandResponse. setValue copies value.data byte by byte into a 15-byte buffer,
 * sends it with writeToMachine and caches value only on success. updateValues copies bytes 0 to 14
 * of an incoming payload into a new data array. getValue requests a read first and then returns
 * m_value.
 */
package com.gartaro.plugins.wearable.sdk.characteristics;

import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.ByteBufferManager;
import com.brirerex.ble2.Tracer;
import com.brirerex.ble2.Tracer.TraceType;
import com.gartaro.plugins.wearable.sdk.GATTattributes.CMDWearableGATTAttributes;
import com.gartaro.plugins.wearable.sdk.models.CMeasureTransferCommandResponse;

public class CharacMeasureTransferCommandResponse extends AbstractCharacteristicHelper
{
	/*
	  Service UUID: D8900100-CDB5-4F32-A5CC-FCCA4A109486
	  Characteristic UUID: D8900108-CDB5-4F32-A5CC-FCCA4A109486
	*/
	
	public static String CHARACTERISTIC_UUID = CMDWearableGATTAttributes.CHAR_MEASURETRANSFERCOMMANDRESPONSE;
	public static String SERVICE_UUID = CMDWearableGATTAttributes.CMDSERVICE;
	
	private CMeasureTransferCommandResponse m_value = null;
	
	@Override
	public String toString() { return SERVICE_UUID + ":" + CHARACTERISTIC_UUID;	}
	
	public CharacMeasureTransferCommandResponse()
	{
		super(SERVICE_UUID, CHARACTERISTIC_UUID, true, true, true);
	}

	public boolean setValue(CMeasureTransferCommandResponse value)
	{
		// Fixed at 15 bytes. Shorter data leaves the tail at zero; for example, 4 data bytes leave
		// indices 4 to 14 as 0.
		byte [] values = new byte[15];
		
		try
		{
			// A null value or null data throws NullPointerException on this line, and the catch
			// returns false without writing anything.
			for (int i=0; i<value.data.length; i++)
			{
				ByteBufferManager.setByteSigned(values, i, value.data[i]);
			}

			// A null m_gattCharacteristic is also caught and reported as false.
			m_gattCharacteristic.setValue(values);

			boolean success = writeToMachine();
			if (success)
			{
				// This stores the caller's object, not a copy, so later edits to value.data also
				// change m_value.
				m_value = value;
			}
			return success;

		}
		catch (Exception e)
		{
			Tracer.getInstance().addLog(TraceType.ERROR, "CharacMeasureTransferCommandResponse.setValue():" + e.toString());
			return false;
		}
	}

	@Override
	protected void updateValues() 
	{
		if (m_gattCharacteristic == null)
		{
			Tracer.getInstance().addLog(TraceType.ERROR, "CharacMeasureTransferCommandResponse.updateValues(): try to use a null characteristic");
			return;
		}

		byte[] values = getCharacteristicValues(m_gattCharacteristic);
		if (values == null)
		{
			Tracer.getInstance().addLog(TraceType.ERROR, "CharacMeasureTransferCommandResponse.updateValues(): value received is null");
			return;
		}
		// An empty payload is logged, and neither m_value nor m_readResponseReceived changes.
		if (values.length > 0)
		{
			try
			{
				// Replaced before the copy, so if a byte read throws, the new object keeps a
				// partly filled data array.
				m_value = new CMeasureTransferCommandResponse();

				// Always allocated at 15 bytes whatever the payload length is. For a shorter
				// payload, indices beyond its end are still requested, and any exception goes to
				// the catch.
				m_value.data = new byte[15];
				for(int i = 0;i < 15; i++)
					m_value.data[i] = ByteBufferManager.getByteSigned(values, i);

				Tracer.getInstance().addLog(TraceType.DEBUG, "CharacMeasureTransferCommandResponse.updateValues() : value updated");
			}
			catch (Exception e)
			{
				Tracer.getInstance().addLog(TraceType.ERROR, "CharacMeasureTransferCommandResponse.updateValues() : exception " + e.getMessage());
			}
			
			// Set even when the copy threw, but not on the null or empty paths.
			m_readResponseReceived = true;
		}
		else
		{
			Tracer.getInstance().addLog(TraceType.ERROR, "CharacMeasureTransferCommandResponse.updateValues() : Received a GATT characteristic with bad len");
		}
	}

	public CMeasureTransferCommandResponse getValue()
	{
		// A read from machine is asked
		readFromMachine();

		return m_value;
	}

}

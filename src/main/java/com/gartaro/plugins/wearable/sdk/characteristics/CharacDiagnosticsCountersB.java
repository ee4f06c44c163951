/*
 * Turns the raw bytes of a custom GATT characteristic into a CDiagnosticsCountersB held in
 * m_value. updateValues validates m_gattCharacteristic and its byte array, then fills a fresh
 * model object field by field from fixed offsets. The offsets are four 4-byte reads at 0, 4, 8 and
 * 12, nine 2-byte reads from 16 to 32, and 30 single bytes from 34 to 63, which makes a 64-byte
 * layout. getValue calls readFromMachine and then returns whatever m_value holds.
 */
package com.gartaro.plugins.wearable.sdk.characteristics;

import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.ByteBufferManager;
import com.brirerex.ble2.Tracer;
import com.brirerex.ble2.Tracer.TraceType;
import com.gartaro.plugins.wearable.sdk.GATTattributes.CMDWearableGATTAttributes;
import com.gartaro.plugins.wearable.sdk.models.CDiagnosticsCountersB;

public class CharacDiagnosticsCountersB extends AbstractCharacteristicHelper
{
	/*
	  Service UUID: D8900100-CDB5-4F32-A5CC-FCCA4A109486
	  Characteristic UUID: D890010A-CDB5-4F32-A5CC-FCCA4A109486
	*/
	
	public static String CHARACTERISTIC_UUID = CMDWearableGATTAttributes.CHAR_DIAGNOSTICSCOUNTERSB;
	public static String SERVICE_UUID = CMDWearableGATTAttributes.CMDSERVICE;
	
	/**
	 * Only updateValues assigns this field, so it stays null until a non-empty payload has been
	 * handled.
	 */
	private CDiagnosticsCountersB m_value = null;
	
	@Override
	public String toString() { return SERVICE_UUID + ":" + CHARACTERISTIC_UUID;	}
	
	public CharacDiagnosticsCountersB()
	{
		super(SERVICE_UUID, CHARACTERISTIC_UUID, false, true, false);
	}

	@Override
	protected void updateValues() 
	{
		// Both early returns here leave m_value and m_readResponseReceived unchanged, so callers
		// keep the previous result.
		if (m_gattCharacteristic == null)
		{
			Tracer.getInstance().addLog(TraceType.ERROR, "CharacDiagnosticsCountersB.updateValues(): try to use a null characteristic");
			return;
		}

		byte[] values = getCharacteristicValues(m_gattCharacteristic);
		if (values == null)
		{
			Tracer.getInstance().addLog(TraceType.ERROR, "CharacDiagnosticsCountersB.updateValues(): value received is null");
			return;
		}
		// Only an empty array is rejected. A payload shorter than 64 bytes still reaches the
		// offset reads below, and any exception from them is caught and logged.
		if (values.length > 0)
		{
			try
			{
				// m_value is replaced before any field is read, so if a read throws part-way,
				// callers get a new object whose later fields were not taken from this payload.
				m_value = new CDiagnosticsCountersB();

				m_value.standbyTotalTime = ByteBufferManager.get4BytesUnsignedLSB(values, 0);
				m_value.searchingTotalTime = ByteBufferManager.get4BytesUnsignedLSB(values, 4);
				m_value.measUnstableTotalTime = ByteBufferManager.get4BytesUnsignedLSB(values, 8);
				m_value.measStableTotalTime = ByteBufferManager.get4BytesUnsignedLSB(values, 12);
				m_value.tempMeasSearching = ByteBufferManager.get2BytesUnsignedLSB(values, 16);
				m_value.tempMeasUnstable = ByteBufferManager.get2BytesUnsignedLSB(values, 18);
				m_value.tempMeasStable = ByteBufferManager.get2BytesUnsignedLSB(values, 20);
				m_value.wristMeas = ByteBufferManager.get2BytesUnsignedLSB(values, 22);
				m_value.pPGMeas = ByteBufferManager.get2BytesUnsignedLSB(values, 24);
				m_value.ambAvgStable = ByteBufferManager.get2BytesUnsignedLSB(values, 26);
				m_value.irRatioAvgStable = ByteBufferManager.get2BytesUnsignedLSB(values, 28);
				m_value.anbAvgUnstable = ByteBufferManager.get2BytesUnsignedLSB(values, 30);
				m_value.irRatioAvgUnstable = ByteBufferManager.get2BytesUnsignedLSB(values, 32);
				// Copies payload bytes 34 to 63 one at a time; for example values[34] becomes
				// rFU[0] and values[63] becomes rFU[29].
				m_value.rFU = new byte[30];
				for(int i = 0;i < 30; i++)
					m_value.rFU[i] = ByteBufferManager.getByteSigned(values, 34+i);
				
				Tracer.getInstance().addLog(TraceType.DEBUG, "CharacDiagnosticsCountersB.updateValues() : value updated");
			}
			catch (Exception e)
			{
				Tracer.getInstance().addLog(TraceType.ERROR, "CharacDiagnosticsCountersB.updateValues() : exception " + e.getMessage());
			}
			
			// Placed after the try/catch, so this is set even when decoding threw, but never on
			// the null or empty paths.
			m_readResponseReceived = true;
		}
		else
		{
			Tracer.getInstance().addLog(TraceType.ERROR, "CharacDiagnosticsCountersB.updateValues() : Received a GATT characteristic with bad len");
		}
	}

	public CDiagnosticsCountersB getValue()
	{
		// A read from machine is asked
		readFromMachine();

		// Null if no payload has been decoded yet; otherwise it is the object built by the most
		// recent updateValues.
		return m_value;
	}

}

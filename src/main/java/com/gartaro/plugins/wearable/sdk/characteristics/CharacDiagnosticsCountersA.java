/*
 * Decodes the first diagnostics counters characteristic of the CMD service into a
 * CDiagnosticsCountersA. The 62-byte record holds charge history, error counts and reset counts.
 * updateValues reads the fields in a fixed order with a running index and sets
 * m_readResponseReceived after any nonempty value. getValue calls readFromMachine on every call
 * before returning m_value, which is null until a value has been parsed.
 */
package com.gartaro.plugins.wearable.sdk.characteristics;

import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.ByteBufferManager;
import com.brirerex.ble2.Tracer;
import com.gartaro.plugins.wearable.sdk.GATTattributes.CMDWearableGATTAttributes;
import com.gartaro.plugins.wearable.sdk.models.CDiagnosticsCountersA;

public class CharacDiagnosticsCountersA extends AbstractCharacteristicHelper
{

	/*
	 * UUID for this charac. */
	public static String SERVICE_UUID = CMDWearableGATTAttributes.CMDSERVICE;
	public static String CHARACTERISTIC_UUID = CMDWearableGATTAttributes.CHAR_DIAGNOSTICSCOUNTERSA;

	/* Last value got from the machine, save all the casting has not
	 * to be done by the retriever. If the most recent value has not
	 * changed, last known value is sent. */
	private CDiagnosticsCountersA m_value;

	public CharacDiagnosticsCountersA()
	{
		super(SERVICE_UUID, CHARACTERISTIC_UUID, false, true, false);
		m_value = null;
	}

	@Override
	protected void updateValues()
	{
		if (m_gattCharacteristic == null)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR , "CharacDiagnosticsCountersA.updateValues(): try to use a null characteristic");
			return;
		}

		//Get value from the GATT Characteristic
		byte[] value = getCharacteristicValues(m_gattCharacteristic);
		if(value == null)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR , "CharacDiagnosticsCountersA.updateValues(): value received is null");
			return;
		}

		if(value.length > 0)
		{
			try
			{
				// Field offsets are 0 lastChargeDate (4 bytes), 4 lastChargeDuration, 6
				// lastFullChargeDate (4 bytes), 10 chargesCount, 12 fullChargesCount, 14 to 23
				// rFU1, and 24 to 35 six error counters. Then come 36 to 45 rFU2, 46 and 47 the
				// two watchdog reset counts, 48 uSBResets, 50 shipmodeEntry and 52 to 61 rFU3.
				// Fields with no size given are 2 bytes.
				int iValueIndex = 0;
				// m_value is replaced before parsing, so an exception partway through leaves a
				// partly filled object in place. The response flag is still set below in that
				// case.
				m_value = new CDiagnosticsCountersA();
				m_value.lastChargeDate =  ByteBufferManager.get4BytesUnsignedLSB(value, iValueIndex);
				iValueIndex += 4;
				m_value.lastChargeDuration = ByteBufferManager.get2BytesUnsignedLSB(value, iValueIndex);
				iValueIndex += 2;
				m_value.lastFullChargeDate =  ByteBufferManager.get4BytesUnsignedLSB(value, iValueIndex);
				iValueIndex += 4;
				m_value.chargesCount =  ByteBufferManager.get2BytesUnsignedLSB(value, iValueIndex);
				iValueIndex += 2;
				m_value.fullChargesCount =  ByteBufferManager.get2BytesUnsignedLSB(value, iValueIndex);
				iValueIndex += 2;
				// The reserved blocks keep the raw bytes as signed values without decoding them.
				// Each loop advances the index by exactly 10 past its block.
				m_value.rFU1 = new byte[10];
				for(int ii = 0; ii<10 ; ii++)
				{
					m_value.rFU1[ii] = ByteBufferManager.getByteSigned(value, iValueIndex++);
				}
				m_value.hotBatteryEvents =  ByteBufferManager.get2BytesUnsignedLSB(value, iValueIndex);
				iValueIndex += 2;
				m_value.rTCSyncEvents =  ByteBufferManager.get2BytesUnsignedLSB(value, iValueIndex);
				iValueIndex += 2;
				m_value.pSUErrorEvents =  ByteBufferManager.get2BytesUnsignedLSB(value, iValueIndex);
				iValueIndex += 2;
				m_value.tempSENErrors =  ByteBufferManager.get2BytesUnsignedLSB(value, iValueIndex);
				iValueIndex += 2;
				m_value.tempMBOErrors =  ByteBufferManager.get2BytesUnsignedLSB(value, iValueIndex);
				iValueIndex += 2;
				m_value.pPGSensorErrors =  ByteBufferManager.get2BytesUnsignedLSB(value, iValueIndex);
				iValueIndex += 2;
				m_value.rFU2 = new byte[10];
				for(int ii = 0; ii<10 ; ii++)
				{
					m_value.rFU2[ii] = ByteBufferManager.getByteSigned(value, iValueIndex++);
				}
				// The two watchdog counters are single bytes read with a post-increment, unlike
				// the 2-byte fields around them, which step the index explicitly.
				m_value.stateMachineWDGResets = ByteBufferManager.getByteUnsigned(value, iValueIndex++);
				m_value.supervisionWDGResets = ByteBufferManager.getByteUnsigned(value, iValueIndex++);
				m_value.uSBResets =  ByteBufferManager.get2BytesUnsignedLSB(value, iValueIndex);
				iValueIndex += 2;
				m_value.shipmodeEntry =  ByteBufferManager.get2BytesUnsignedLSB(value, iValueIndex);
				iValueIndex += 2;
				m_value.rFU3 = new byte[10];
				for(int ii = 0; ii<10 ; ii++)
				{
					m_value.rFU3[ii] = ByteBufferManager.getByteSigned(value, iValueIndex++);
				}

				Tracer.getInstance().addLog(Tracer.TraceType.DEBUG,  "CharacDiagnosticsCountersA.updateValues() : value updated");

			}
			catch (Exception e)
			{
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR,  "CharacDiagnosticsCountersA.updateValues() : exception " + e.getMessage());
			}

			m_readResponseReceived = true;
		}
		else
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR , "CharacDiagnosticsCountersA.updateValues() : Received a GATT characteristic with bad len");
	}

	public CDiagnosticsCountersA getValue()
	{
		readFromMachine();
		return m_value;
	}

	public String toString()
	{
		return SERVICE_UUID + ":" + CHARACTERISTIC_UUID;
	}
}

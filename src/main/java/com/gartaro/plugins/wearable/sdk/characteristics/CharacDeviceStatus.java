/*
 * Decodes the device status characteristic of the CMD service, a 19-byte record, into a
 * CDeviceStatus. updateValues walks the bytes with a running index, unpacks one bit field and
 * scales three readings, then sets m_readResponseReceived after any nonempty value. getValue calls
 * readFromMachine only while m_lastReadUpdate is still 0. After that it returns the cached
 * m_value, which changes only when updateValues runs again.
 */
package com.gartaro.plugins.wearable.sdk.characteristics;

import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.ByteBufferManager;
import com.brirerex.ble2.Tracer;
import com.gartaro.plugins.wearable.sdk.GATTattributes.CMDWearableGATTAttributes;
import com.gartaro.plugins.wearable.sdk.models.CDeviceStatus;

public class CharacDeviceStatus extends AbstractCharacteristicHelper
{

	/*
	 * UUID for this charac. */
	public static String SERVICE_UUID = CMDWearableGATTAttributes.CMDSERVICE;
	public static String CHARACTERISTIC_UUID = CMDWearableGATTAttributes.CHAR_DEVICESTATUS;

	/* Last value got from the machine, save all the casting has not
	 * to be done by the retriever. If the most recent value has not
	 * changed, last known value is sent. */
	private CDeviceStatus m_value;

	public CharacDeviceStatus()
	{
		super(SERVICE_UUID, CHARACTERISTIC_UUID, true, true, false);
		m_value = null;
	}

	@Override
	protected void updateValues()
	{
		if (m_gattCharacteristic == null)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR , "CharacDeviceStatus.updateValues(): try to use a null characteristic");
			return;
		}

		//Get value from the GATT Characteristic
		byte[] value = getCharacteristicValues(m_gattCharacteristic);
		if(value == null)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR , "CharacDeviceStatus.updateValues(): value received is null");
			return;
		}

		if(value.length > 0)
		{
			try
			{
				int iValueIndex = 0;
				int byteValue;
				float floatTmp;

				m_value = new CDeviceStatus();
				//byte 0 deviceMode
				m_value.deviceMode = CDeviceStatus.DeviceModeEnum.valueOf(ByteBufferManager.getByteUnsigned(value, iValueIndex++));
				//Bytes 1-4 deviceTime
				m_value.deviceTime =  ByteBufferManager.get4BytesUnsignedLSB(value, iValueIndex);
				// The multi-byte getters receive the index by value and cannot advance it. Each
				// one is therefore followed by an explicit step of its width, and dropping a step
				// would shift every later field.
				iValueIndex += 4;
				//byte 5 logsToRead
				byteValue = ByteBufferManager.getByteUnsigned(value, iValueIndex++);
				// Byte 5 packs two fields: the top bit is the logsToRead flag and the low seven
				// bits are the state code. For 0x83 that gives logsToRead true and state code 3.
				m_value.logsToRead =  (byteValue & 0x80) != 0;
				m_value.state = CDeviceStatus.DeviceStateEnum.valueOf(byteValue & 0x7F);
				//Byte 6 Battery_Voltage
				m_value.batteryVoltage = ByteBufferManager.get2BytesUnsignedLSB(value, iValueIndex);
				iValueIndex += 2;
				//Byte 8 NA
				ByteBufferManager.getByteUnsigned(value, iValueIndex++);
				//byte 9 PsuTsFault
				m_value.psuTsFault = CDeviceStatus.PsuTsFaultEnum.valueOf(ByteBufferManager.getByteUnsigned(value, iValueIndex++));
				//Byte 10 BatteryHealth
				m_value.batteryHealth = CDeviceStatus.BatteryHealthEnum.valueOf(ByteBufferManager.getByteUnsigned(value, iValueIndex++));
				//Byte 11 Battery_Percent
				m_value.batteryPercent = ByteBufferManager.getByteUnsigned(value, iValueIndex++);
				//Byte 12 MeasurementMode
				m_value.measurementMode = CDeviceStatus.MeasureModeEnum.valueOf(ByteBufferManager.getByteUnsigned(value, iValueIndex++));
				//Bytes 13-14 TempSen
				floatTmp = ByteBufferManager.get2BytesUnsignedLSB(value, iValueIndex);
				// The three 2-byte readings are stored in tenths, so a raw 365 becomes 36.5.
				m_value.tempSen = floatTmp / 10.0f;
				iValueIndex += 2;
				//Bytes 15-16 TempMBO
				floatTmp = ByteBufferManager.get2BytesUnsignedLSB(value, iValueIndex);
				m_value.tempMBO = floatTmp / 10.0f;
				iValueIndex += 2;
				//Bytes 17-18 HeartRate
				floatTmp = ByteBufferManager.get2BytesUnsignedLSB(value, iValueIndex);
				// There is no index step after this last field, since nothing is read past bytes
				// 17 and 18.
				m_value.heartRate = floatTmp / 10.0f;

				Tracer.getInstance().addLog(Tracer.TraceType.DEBUG,  "CharacDeviceStatus.updateValues() : value updated");

			}
			catch (Exception e)
			{
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR,  "CharacDeviceStatus.updateValues() : exception " + e.getMessage());
			}

			m_readResponseReceived = true;
		}
		else
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR , "CharacDeviceStatus.updateValues() : Received a GATT characteristic with bad len");
	}

	public CDeviceStatus getValue()
	{
		// A zero m_lastReadUpdate is taken to mean no value has been received yet, so a read is
		// requested only then. m_value stays null until updateValues has parsed a nonempty value.
		if(this.m_lastReadUpdate == 0)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.DEBUG,  "First get request for this notifying characteristic DeviceStatus. A read from machine will be performed.");
			readFromMachine();
		}

		return m_value;
	}

	public String toString()
	{
		return SERVICE_UUID + ":" + CHARACTERISTIC_UUID;
	}
}

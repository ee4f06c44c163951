/*
 * Decodes the device configuration characteristic of the CMD service into a CDeviceConfig.
 * updateValues parses the raw characteristic bytes into a fresh object and then sets
 * m_readResponseReceived. getValue calls readFromMachine on every call and then returns whatever
 * m_value holds, which stays null until a nonempty value has been parsed.
 */
package com.gartaro.plugins.wearable.sdk.characteristics;

import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.ByteBufferManager;
import com.brirerex.ble2.Tracer;
import com.gartaro.plugins.wearable.sdk.GATTattributes.CMDWearableGATTAttributes;
import com.gartaro.plugins.wearable.sdk.models.CDeviceConfig;

public class CharacDeviceConfig extends AbstractCharacteristicHelper
{

	/*
	 * UUID for this charac. */
	public static String SERVICE_UUID = CMDWearableGATTAttributes.CMDSERVICE;
	public static String CHARACTERISTIC_UUID = CMDWearableGATTAttributes.CHAR_DEVICECONFIG;

	/* Last value got from the machine, save all the casting has not
	 * to be done by the retriever. If the most recent value has not
	 * changed, last known value is sent. */
	private CDeviceConfig m_value;

	public CharacDeviceConfig()
	{
		super(SERVICE_UUID, CHARACTERISTIC_UUID, false, true, false);
		m_value = null;
	}

	@Override
	protected void updateValues()
	{
		if (m_gattCharacteristic == null)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR , "CharacDeviceConfig.updateValues(): try to use a null characteristic");
			return;
		}

		//Get value from the GATT Characteristic
		byte[] value = getCharacteristicValues(m_gattCharacteristic);
		if(value == null)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR , "CharacDeviceConfig.updateValues(): value received is null");
			return;
		}

		// Any nonempty array is parsed. The layout read below is byte 0 for the heart-rate sensor
		// type, byte 1 for the temperature sensor and bytes 2 and 3 reserved, four bytes in all.
		if(value.length > 0)
		{
			try
			{
				int iValueIndex = 0;
				// m_value is replaced before parsing. An exception partway through leaves the
				// partly filled new object in place and the earlier value is lost, and the
				// response flag below is still set in that case.
				m_value = new CDeviceConfig();
				m_value.hRSensor = CDeviceConfig.HRSensorTypeEnum.valueOf(ByteBufferManager.getByteUnsigned(value, iValueIndex++));

				m_value.temperatureSensor.setValue((byte) ByteBufferManager.getByteUnsigned(value, iValueIndex++));
				// 2 RFU bytes
				m_value.rFU1 = ByteBufferManager.getByteUnsigned(value, iValueIndex++);
				m_value.rFU2 = ByteBufferManager.getByteUnsigned(value, iValueIndex++);

				Tracer.getInstance().addLog(Tracer.TraceType.DEBUG,  "CharacDeviceConfig.updateValues() : value updated");
			}
			catch (Exception e)
			{
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR,  "CharacDeviceConfig.updateValues() : exception " + e.getMessage());
			}
			m_readResponseReceived = true;
		}
		else
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR , "Characc.updateValues() : Received a GATT characteristic with bad len");
	}

	public CDeviceConfig getValue()
	{
		readFromMachine();
		return m_value;
	}

	public String toString()
	{
		return SERVICE_UUID + ":" + CHARACTERISTIC_UUID;
	}
}

package com.gartaro.plugins.wearable.sdk.characteristics;

import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.ByteBufferManager;
import com.brirerex.ble2.Tracer;
import com.gartaro.plugins.wearable.sdk.GATTattributes.CMDWearableGATTAttributes;
import com.gartaro.plugins.wearable.sdk.models.CCommands;

/*
 * Command to be set by the phone and pushed to the machine:
 */
public class CharacCommands extends AbstractCharacteristicHelper
{

	/*
	 * UUID for this charac. */
	public static String SERVICE_UUID = CMDWearableGATTAttributes.CMDSERVICE;
	public static String CHARACTERISTIC_UUID = CMDWearableGATTAttributes.CHAR_COMMANDS;

	/* Last value got from the machine, save all the casting has not
	 * to be done by the retriever. If the most recent value has not
	 * changed, last known value is sent. */
	private CCommands m_value;

	public CharacCommands()
	{
		super(SERVICE_UUID, CHARACTERISTIC_UUID, false, false, true);
		m_value = null;
	}

	/*
	 * Writes the command byte followed by its data bytes to the machine.
	 * The value is kept only if the write succeeded. */
	public boolean setValue(CCommands command)
	{
		boolean result = false;
		// The frame is always 5 bytes: the command byte, then data. Unused bytes stay zero, so
		// data {7} gives [cmd, 7, 0, 0, 0].
		byte[] commands = new byte[5];
		try
		{
			int iCommandIndex = 0;

			// The cast keeps only the low 8 bits of the command value.
			commands[iCommandIndex++] = (byte) command.command.getValue();
			for (int ii = 0; ii < command.data.length; ii++)
				ByteBufferManager.setByteSigned(commands, iCommandIndex++, command.data[ii]);

			this.m_gattCharacteristic.setValue(commands);
			result = this.writeToMachine();
			// m_value changes only after a successful write, so it always holds the last command
			// the machine accepted.
			if (result)
				this.m_value = command;
		}
		catch (Exception e)
		{
			// A null command or null characteristic also ends here and returns false.
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR , "CharacCommands.setValue():" + e.toString());
			result = false;
		}
		return result;
	}

	@Override
	protected void updateValues()
	{
		Tracer.getInstance().addLog(Tracer.TraceType.ERROR , "CharacCommands.updateValues() : Received a GATT characteristic with bad len");
	}

	public CCommands getValue()
	{
		// The read does not change m_value, since updateValues never assigns it; the cached last
		// written command is returned.
		readFromMachine();
		return m_value;
	}

	public String toString()
	{
		return SERVICE_UUID + ":" + CHARACTERISTIC_UUID;
	}
}

/*
 * Pairs a command from CommandEnum with a data buffer that holds four zero bytes by default.
 * CommandEnum maps each command to its numeric code and back through a lookup table filled once
 * when the enum class loads.
 */
package com.elnotra.cordova.ble.sdk.models;

import com.brirerex.ble2.Tracer;
import com.brirerex.ble2.Tracer.TraceType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class CCommands
{
	public CommandEnum command = CommandEnum.unknown;
	/**
	 * The two-argument constructor stores the caller's array itself, so later changes to that
	 * array show through this object.
	 */
	public byte[] data = new byte[4];
	
	
	public CCommands()
	{
	}
	
	public CCommands(CommandEnum _command, byte[] _data)
	{
		this.command =  _command;
		this.data =  _data;
	}
	

	
	public enum CommandEnum
	{
		/**
		 * unknown uses 255, outside the 0 to 10 range of the listed commands.
		 */
		unknown(255),
		none(0),
		start(1),
		stop(2),
		setAlgo(3),
		setTime(4),
		factoryReset(5),
		fOTA(6),
		setScreen(7),
		setMode(8),
		setNFCAvailability(9),
		productionReset(10),;

		private int m_value;
		/**
		 * Filled in the static block by iterating values() and keying by getValue; every code is
		 * distinct, so no entry overwrites another.
		 */
		private static final Map<Integer, CommandEnum> MAP_BY_VALUE = new HashMap<Integer, CommandEnum>();
		static 
		{
		    for (CommandEnum enumValue : CommandEnum.values())
		    {
		    	MAP_BY_VALUE.put(enumValue.getValue(), enumValue);
		    }
		}

		private CommandEnum(int value)
		{
			this.m_value = value;
		}
		public int getValue(){
			return m_value;
		}
		/**
		 * This overload takes the numeric code and is separate from the built-in valueOf(String);
		 * for example, 3 looks up setAlgo.
		 */
		public static CommandEnum valueOf(int value)
		{
			try 
			{
				return MAP_BY_VALUE.get(value);
			}
			catch(Exception ex){
				Tracer.getInstance().addLog(TraceType.ERROR, "exception " + ex.getMessage());
				return CommandEnum.unknown;
			}
		}
	}
	
	@Override
	public String toString()
	{
		String str = "command = " + this.command + " ,";
		str += "data = " + Arrays.toString(this.data) + " ,";
		// Removes the trailing " ," so the string ends with the data array.
		return str.substring(0, str.length()-2); 
	}
	
}

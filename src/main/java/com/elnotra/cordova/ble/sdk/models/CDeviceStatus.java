/*
 * Holds one decoded device status: a timestamp, an operating state, a battery level and battery
 * status, a device mode and a set of bit flags. BFlags unpacks a single status byte into four
 * booleans. Each nested enum converts between a numeric code and its constant through a HashMap
 * built once in that enum's static block. Fields start at zero or at each enum's unknown constant
 * until something assigns them.
 */
package com.elnotra.cordova.ble.sdk.models;

import com.brirerex.ble2.ByteBufferManager;
import com.brirerex.ble2.Tracer;
import com.brirerex.ble2.Tracer.TraceType;

import java.util.HashMap;
import java.util.Map;

public class CDeviceStatus
{
	public long timeStamp = 0;
	public StateEnum state = StateEnum.unknown;
	public int batteryLevel = 0;
	public BFlags flags = new BFlags();
	
	
	/**
	 * BFlags is an inner, non-static class, so each instance belongs to an enclosing
	 * CDeviceStatus; the flags field creates one per status object.
	 */
	public class BFlags
	{
		public boolean deviceFlags_UnSyncedLogs = false;
		public boolean deviceFlags_PSUEnable = false;
		public boolean deviceFlags_MeasureInProgress = false;
		public boolean deviceFlags_RFU3 = false;
		
		/**
		 * Each boolean takes one bit position, 0 to 3, as numbered by
		 * ByteBufferManager.getBitValue. For example, a byte with positions 0 and 2 set makes
		 * UnSyncedLogs and MeasureInProgress true and the other two false. Positions 4 to 7 are
		 * not read.
		 */
		public void setValue(byte value)
		{
			this.deviceFlags_UnSyncedLogs = ByteBufferManager.getBitValue(value, 0);
			this.deviceFlags_PSUEnable = ByteBufferManager.getBitValue(value, 1);
			this.deviceFlags_MeasureInProgress = ByteBufferManager.getBitValue(value, 2);
			this.deviceFlags_RFU3 = ByteBufferManager.getBitValue(value, 3);
		}
		
		
	}
	public BatteryStatusEnum batteryStatus = BatteryStatusEnum.unknown;
	public DeviceModeEnum deviceMode = DeviceModeEnum.unknown;
	
	

	
	
	public enum StateEnum
	{
		/**
		 * In this enum unknown is code 0, so a zero state code maps to unknown, while the named
		 * states run from 1 to 12.
		 */
		unknown(0),
		init(1),
		standby(2),
		home(3),
		measuring(4),
		done(5),
		bluetooth(6),
		history(7),
		fota(8),
		fotaSucceed(9),
		error(10),
		factoryReset(11),
		settings(12),;

		private int m_value;
		private static final Map<Integer, StateEnum> MAP_BY_VALUE = new HashMap<Integer, StateEnum>();
		static 
		{
		    for (StateEnum enumValue : StateEnum.values())
		    {
		    	MAP_BY_VALUE.put(enumValue.getValue(), enumValue);
		    }
		}

		private StateEnum(int value)
		{
			this.m_value = value;
		}
		public int getValue(){
			return m_value;
		}
		/**
		 * Looks the numeric code up in MAP_BY_VALUE; for example, 4 gives measuring.
		 */
		public static StateEnum valueOf(int value)
		{
			try 
			{
				return MAP_BY_VALUE.get(value);
			}
			catch(Exception ex){
				Tracer.getInstance().addLog(TraceType.ERROR, "exception " + ex.getMessage());
				return StateEnum.unknown;
			}
		}
	}
	
	
	public enum BatteryStatusEnum
	{
		/**
		 * The battery and mode enums use 255 for unknown, so 0 is a real value in them: good for
		 * battery and invalid for mode.
		 */
		unknown(255),
		good(0),
		low(1),
		critical(2),;

		private int m_value;
		private static final Map<Integer, BatteryStatusEnum> MAP_BY_VALUE = new HashMap<Integer, BatteryStatusEnum>();
		static 
		{
		    for (BatteryStatusEnum enumValue : BatteryStatusEnum.values())
		    {
		    	MAP_BY_VALUE.put(enumValue.getValue(), enumValue);
		    }
		}

		private BatteryStatusEnum(int value)
		{
			this.m_value = value;
		}
		public int getValue(){
			return m_value;
		}
		/**
		 * Code lookup through the static table; for example, 1 gives low.
		 */
		public static BatteryStatusEnum valueOf(int value)
		{
			try 
			{
				return MAP_BY_VALUE.get(value);
			}
			catch(Exception ex){
				Tracer.getInstance().addLog(TraceType.ERROR, "exception " + ex.getMessage());
				return BatteryStatusEnum.unknown;
			}
		}
	}
	
	
	public enum DeviceModeEnum
	{
		unknown(255),
		invalid(0),
		pCBTest(1),
		functionTest(2),
		calibration(3),
		validation(4),
		user(5),;

		private int m_value;
		private static final Map<Integer, DeviceModeEnum> MAP_BY_VALUE = new HashMap<Integer, DeviceModeEnum>();
		static 
		{
		    for (DeviceModeEnum enumValue : DeviceModeEnum.values())
		    {
		    	MAP_BY_VALUE.put(enumValue.getValue(), enumValue);
		    }
		}

		private DeviceModeEnum(int value)
		{
			this.m_value = value;
		}
		public int getValue(){
			return m_value;
		}
		/**
		 * Code lookup through the static table; for example, 5 gives user and 0 gives invalid.
		 */
		public static DeviceModeEnum valueOf(int value)
		{
			try 
			{
				return MAP_BY_VALUE.get(value);
			}
			catch(Exception ex){
				Tracer.getInstance().addLog(TraceType.ERROR, "exception " + ex.getMessage());
				return DeviceModeEnum.unknown;
			}
		}
	}
	
	
	
	@Override
	public String toString()
	{
		String str = "timeStamp = " + this.timeStamp + " ,";
		str += "state = " + this.state + " ,";
		str += "batteryLevel = " + this.batteryLevel + " ,";
		str += "flags = " + this.flags + " ,";
		str += "batteryStatus = " + this.batteryStatus + " ,";
		str += "deviceMode = " + this.deviceMode + " ,";
		// Strips the trailing " ," left after deviceMode.
		return str.substring(0, str.length()-2); 
	}
	
}

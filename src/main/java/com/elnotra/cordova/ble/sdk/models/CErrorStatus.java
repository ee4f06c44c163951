/*
 * Wraps one device error code as an ErrorEnum, which starts at unknown. The enum maps numeric
 * codes to constants through a table built once in its static block.
 */
package com.elnotra.cordova.ble.sdk.models;

import com.brirerex.ble2.Tracer;
import com.brirerex.ble2.Tracer.TraceType;

import java.util.HashMap;
import java.util.Map;

public class CErrorStatus
{
	public ErrorEnum error = ErrorEnum.unknown;
	
	
	

	
	
	public enum ErrorEnum
	{
		unknown(255),
		none(0),
		lowBatteryVoltage(1),
		highBatteryVoltage(2),
		/**
		 * The codes are sparse rather than consecutive (1 to 2, 65 to 66, 81 to 82, 129, 161 and
		 * 174 to 175), so a lookup must match the exact code.
		 */
		rTDShortCircuit(65),
		rTDOpen(66),
		externalADCCommError(81),
		externalFlashCommError(82),
		nFCCommError(129),
		tempAlgoError(161),
		forcedError(174),
		otherError(175),;

		private int m_value;
		private static final Map<Integer, ErrorEnum> MAP_BY_VALUE = new HashMap<Integer, ErrorEnum>();
		static 
		{
		    for (ErrorEnum enumValue : ErrorEnum.values())
		    {
		    	MAP_BY_VALUE.put(enumValue.getValue(), enumValue);
		    }
		}

		private ErrorEnum(int value)
		{
			this.m_value = value;
		}
		public int getValue(){
			return m_value;
		}
		public static ErrorEnum valueOf(int value)
		{
			try 
			{
				// Exact-code lookup; for example, 129 returns nFCCommError.
				return MAP_BY_VALUE.get(value);
			}
			catch(Exception ex){
				Tracer.getInstance().addLog(TraceType.ERROR, "exception " + ex.getMessage());
				return ErrorEnum.unknown;
			}
		}
	}
	
	
	
	@Override
	public String toString()
	{
		String str = "error = " + this.error + " ,";
		// Removing the trailing " ," gives, for example, "error = none".
		return str.substring(0, str.length()-2); 
	}
	
}

/*
 * Holds a set of device diagnostic values: nine int counters, a calibration offset and gain,
 * nTCGroup and the algorithm in use. Every field starts at zero, and algorithmID starts at
 * unknown, until something assigns them. AlgorithmIDEnum maps each algorithm to a numeric code and
 * back through a table built once when the enum loads.
 */
package com.elnotra.cordova.ble.sdk.models;

import com.brirerex.ble2.Tracer;
import com.brirerex.ble2.Tracer.TraceType;

import java.util.HashMap;
import java.util.Map;

public class CDiagnostics
{
	public int powerOnCounter = 0;
	public int rTCSyncCounter = 0;
	public int userConfigChangedCounter = 0;
	public int predMesSuccessCounter = 0;
	public int maxHoldMesSuccessCounter = 0;
	public int mesFailedTooLowCounter = 0;
	public int mesFailedTooHighCounter = 0;
	public int fWErrorCounter = 0;
	public int hWErrorCounter = 0;
	/**
	 * calibrationOffset is a short and calibrationGain a float, unlike the int counters above
	 * them.
	 */
	public short calibrationOffset = 0;
	public float calibrationGain = 0;
	public short nTCGroup = 0;
	public AlgorithmIDEnum algorithmID = AlgorithmIDEnum.unknown;
	
	
	
	
	public enum AlgorithmIDEnum
	{
		/**
		 * 255 marks unknown, outside the 0 to 9 range of the listed algorithms.
		 */
		unknown(255),
		oneShot(0),
		continuous(1),
		quickTest(2),
		calibration(3),
		predictive(4),
		quickTestRand(5),
		testNoRise(6),
		predictiveTest(7),
		ntcTest(8),
		directMode(9),;

		private int m_value;
		/**
		 * Keyed by getValue in the static block; all codes are distinct, so each constant gets its
		 * own entry.
		 */
		private static final Map<Integer, AlgorithmIDEnum> MAP_BY_VALUE = new HashMap<Integer, AlgorithmIDEnum>();
		static 
		{
		    for (AlgorithmIDEnum enumValue : AlgorithmIDEnum.values())
		    {
		    	MAP_BY_VALUE.put(enumValue.getValue(), enumValue);
		    }
		}

		private AlgorithmIDEnum(int value)
		{
			this.m_value = value;
		}
		public int getValue(){
			return m_value;
		}
		/**
		 * This lookup by numeric code is separate from the built-in valueOf(String); for example,
		 * 4 gives predictive.
		 */
		public static AlgorithmIDEnum valueOf(int value)
		{
			try 
			{
				return MAP_BY_VALUE.get(value);
			}
			catch(Exception ex){
				Tracer.getInstance().addLog(TraceType.ERROR, "exception " + ex.getMessage());
				return AlgorithmIDEnum.unknown;
			}
		}
	}
	
	
	
	@Override
	public String toString()
	{
		String str = "powerOnCounter = " + this.powerOnCounter + " ,";
		str += "rTCSyncCounter = " + this.rTCSyncCounter + " ,";
		str += "userConfigChangedCounter = " + this.userConfigChangedCounter + " ,";
		str += "predMesSuccessCounter = " + this.predMesSuccessCounter + " ,";
		str += "maxHoldMesSuccessCounter = " + this.maxHoldMesSuccessCounter + " ,";
		str += "mesFailedTooLowCounter = " + this.mesFailedTooLowCounter + " ,";
		str += "mesFailedTooHighCounter = " + this.mesFailedTooHighCounter + " ,";
		str += "fWErrorCounter = " + this.fWErrorCounter + " ,";
		str += "hWErrorCounter = " + this.hWErrorCounter + " ,";
		str += "calibrationOffset = " + this.calibrationOffset + " ,";
		str += "calibrationGain = " + this.calibrationGain + " ,";
		str += "nTCGroup = " + this.nTCGroup + " ,";
		str += "algorithmID = " + this.algorithmID + " ,";
		// Cuts the trailing " ," so the string ends with the algorithm name.
		return str.substring(0, str.length()-2); 
	}
	
}

package com.gartaro.plugins.wearable.sdk.models;

import com.brirerex.ble2.Tracer;

import java.util.HashMap;
import java.util.Map;

/* 
 * Define values for the strategy to manage stored logs
 * 
 * SINGLE:  Load only one side logs
 * NEW: Load only logs that have been store since last log loading
 * ALL:	Load all logs in the buffer 
 */
public enum LogsStrategy {

	UNKNOWN(0xFF),
	SINGLE(0x00),
	NEW_LOGS_ONLY(0x01),
	ALL_LOGS(0x02);

	private static final Map<Integer, LogsStrategy> MAP_BY_VALUE;
	static {
		MAP_BY_VALUE = new HashMap<Integer, LogsStrategy>();
		for (LogsStrategy v : values()) {
			MAP_BY_VALUE.put(v.getValue(), v);
		}
	}

	private int m_value;

	LogsStrategy(int value) {
		m_value = value;
	}

	public int getValue() {
		return m_value;
	}

	public static LogsStrategy valueOf(int strategy) {
		try {
			if (!MAP_BY_VALUE.containsKey(strategy)) {
				return UNKNOWN;
			}
			return MAP_BY_VALUE.get(strategy);

		} catch (Exception e) {
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "exception " + e.getMessage());
			return UNKNOWN;
		}
	}

}

package com.brirerex.ble2;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the log lines of the BLE library and of the SDKs built on it. It is called from the
 * GATT callback threads, the BST worker and the main thread at once.
 */
public class Tracer
{
	public enum TraceType
	{
		DEBUG, ERROR, INFO
	}

	private static final String TAG = "ble2";
	private static final Tracer s_instance = new Tracer();

	private final List<String> m_logs = new ArrayList<>();

	private Tracer()
	{
	}

	public static Tracer getInstance()
	{
		return s_instance;
	}

	public void addLog(TraceType type, String message)
	{
		synchronized (m_logs)
		{
			m_logs.add(System.currentTimeMillis() + " " + type + " " + message);
		}
		Log.println(type == TraceType.ERROR ? Log.ERROR : type == TraceType.INFO ? Log.INFO : Log.DEBUG, TAG, message);
	}
}

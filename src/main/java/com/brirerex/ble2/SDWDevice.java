/*
 * Holds the last-seen scan state of one Bluetooth device: the device itself, its last RSSI, its
 * last scan record and a caller-defined tag. A timestamp is set at construction and refreshed only
 * by setRSSI, and isLost measures the time since then.
 */
package com.brirerex.ble2;

import android.bluetooth.BluetoothDevice;

import java.util.Calendar;
import java.util.Date;

public class SDWDevice
{
	private BluetoothDevice m_device;
	private int m_lastRSSI;
        private byte[] m_lastScandata;
	private Date m_lastUpdate;
	private Object m_tag;

	public SDWDevice(BluetoothDevice device, int lastRSSI, byte[] lastScandata)
	{
		m_lastUpdate = Calendar.getInstance().getTime();
		m_device = device;
		m_lastRSSI = lastRSSI;
                m_lastScandata = lastScandata;
	}

	public BluetoothDevice getDevice() {
		return m_device;
	}

	public void setDevice(BluetoothDevice m_device) {
		this.m_device = m_device;
	}

	public void setRSSI(int rssi)
	{
		m_lastRSSI = rssi;
		// setScanData does not refresh the timestamp, so a caller must call setRSSI on each
		// sighting to keep isLost false.
		m_lastUpdate = Calendar.getInstance().getTime();
	}

	public int getRSSI()
	{
		return m_lastRSSI;
	}

        public void setScanData(byte[] scandata)
	{
		m_lastScandata = scandata;
	}

	public byte[] getScanData()
	{
		return m_lastScandata;
	}

	public void setTag(Object tag)
	{
		m_tag = tag;
	}

	public Object getTag()
	{
		return m_tag;
	}

	public boolean isLost()
	{
		Date date = Calendar.getInstance().getTime();
		// The comparison is strict: after exactly 10000 ms this is still false, and after 10001 ms
		// it is true.
		return (date.getTime() - m_lastUpdate.getTime()) > 10000;
	}

	@Override
	public String toString() {
		if (m_device == null)
			return "No device";

		String name = m_device.getName();
		if (name == null)
			name = "UNKNOWN";
		
		return "Device " + name + " at " + m_device.getAddress() + " signal " + m_lastRSSI;
	}
}

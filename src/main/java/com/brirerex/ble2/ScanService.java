/*
 * Drives a Bluetooth LE scan on the adapter passed to init. scanDevices starts a low-latency scan,
 * optionally filtered by service UUIDs. The scan callback adds each new device to m_bleDevices and
 * passes every result to the listener. When period is positive, a Handler later runs
 * m_stopScanRunnable, which stops the scan and reports onScanStopped. interruptScanDevices ends it
 * early and reports onScanInterrupted, and a scan failure resets the state and also reports
 * onScanStopped. m_state blocks a second start while scanning. init must come before scanDevices,
 * isScanning or any stop.
 */
package com.brirerex.ble2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;

import com.brirerex.ble2.Tracer.TraceType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * This class helps scanned ble devices
 *
 */
public class ScanService
{

	/**
	 * Null until init is called.
	 */
	private BluetoothAdapter m_bleAdptr = null; //Bluetooth adapter
	/**
	 * Cleared at each scan start; getBleDevices returns this same list, so callers see it change
	 * as results arrive.
	 */
	private ArrayList<BluetoothDevice> m_bleDevices; //BLE discovered devices
	private ScanCallback m_bleScanCallback = null; //LE Scan Callback class
	// Device discovery listener
	public interface DeviceDiscoveryListener
	{
		void onScanStarted();
		void onDeviceDiscovered(BluetoothDevice device, int rssi, byte[] scanRecord);
		void onScanStopped();
		void onScanInterrupted();
	}
	//Device discovery listener
	private DeviceDiscoveryListener m_deviceDiscoveryListener = null;

	// Currente device discovery state
	private int m_state = SCAN_STATE_IDLE;
	private Handler m_stopScanHandler = null;
	/**
	 * Posted with the scan period; it ends the scan and then tells the listener the scan stopped
	 * normally.
	 */
	private final Runnable m_stopScanRunnable = new Runnable()
	{
		@Override
		public void run() {
			endScanDevices();

			Tracer.getInstance().addLog(TraceType.DEBUG, "ScanService.onStopScan():");

			if (m_deviceDiscoveryListener != null)
				m_deviceDiscoveryListener.onScanStopped();
		}
	};

	// Binder given to clients
	private final IBinder m_binder = new BLEScanBinder();

	public ScanService()
	{

		m_bleDevices = new ArrayList<BluetoothDevice>();
		// The no-argument Handler uses the current thread's Looper, so the constructor must run on
		// a thread that has one; the timed stop runs on that thread.
		m_stopScanHandler = new Handler();

		//create ScanCallback for scanDevices method
		m_bleScanCallback = new ScanCallback()
		{
			@Override
			public void onScanResult(int callbackType, ScanResult result)
			{
				final BluetoothDevice device = result.getDevice();
				int rssi = result.getRssi();
                final byte[] scanRecord = result.getScanRecord().getBytes();
				Tracer.getInstance().addLog(TraceType.INFO, "ScanService.onScanResult(): Scan result device discovered : " + device.getAddress());
				// A device that keeps advertising is stored once, while the listener still
				// receives every result with its current rssi and scan record.
				if (!m_bleDevices.contains(device))
					m_bleDevices.add(device);
				if (m_deviceDiscoveryListener != null)
				{
					m_deviceDiscoveryListener.onDeviceDiscovered(device, rssi, scanRecord);
				}
			}

			@Override
			public void onScanFailed(int errorCode)
			{
				switch(errorCode)
				{
					case SCAN_FAILED_ALREADY_STARTED:
						Tracer.getInstance().addLog(TraceType.ERROR, "ScanService.onScanFailed(): Scan already started");
						break;
					case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
						Tracer.getInstance().addLog(TraceType.ERROR, "ScanService.onScanFailed(): App cannot register. Scan failed");
						break;
					case SCAN_FAILED_FEATURE_UNSUPPORTED:
						Tracer.getInstance().addLog(TraceType.ERROR, "ScanService.onScanFailed(): Power optimized scan not supported");
						break;
					case SCAN_FAILED_INTERNAL_ERROR:
						Tracer.getInstance().addLog(TraceType.ERROR, "ScanService.onScanFailed(): Scan failed with internal error");
						break;
					default:
						Tracer.getInstance().addLog(TraceType.ERROR, "ScanService.onScanFailed(): Unknown scan error");
						break;
				}

				// Cancelling the pending stop keeps the listener from getting onScanStopped a
				// second time later, and the idle state lets scanDevices start again.
				m_stopScanHandler.removeCallbacks(m_stopScanRunnable);
				m_state = SCAN_STATE_IDLE;
				if (m_deviceDiscoveryListener != null)
					m_deviceDiscoveryListener.onScanStopped();
			}
		};

		m_deviceDiscoveryListener = null;
	}

	public void init(BluetoothAdapter bleAdptr)
	{
		m_bleAdptr = bleAdptr;
	}

	/**
	 * This method search for nearby devices
	 * @param period how long scan device should be
	 */
	public boolean scanDevices(UUID[] serviceUUIDs, long period)
	{
		try {
			Tracer.getInstance().addLog(TraceType.DEBUG, "ScanService.scanDevices():");

			// A second call while scanning neither restarts nor extends the running scan.
			if (m_state == SCAN_STATE_SCANNING) //Scanning already in progress, ignore this request
				return false;

			//Clear devices before
			m_bleDevices.clear();

			// Before init, m_bleAdptr is null, so this throws; the catch below logs it and the
			// method returns false.
			BluetoothLeScanner bluetoothLeScanner = m_bleAdptr.getBluetoothLeScanner();
			if (bluetoothLeScanner != null)
			{
				//scan in low latency mode, optionally filtered by service UUIDs
				ScanSettings scanSettings = new ScanSettings.Builder()
						.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
						.build();

				List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
				// With a null or empty array the filter list stays empty and the scan reports
				// every advertiser.
				if (serviceUUIDs != null && serviceUUIDs.length > 0)
				{
					for (UUID uuid : serviceUUIDs)
					{
						ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build();
						scanFilters.add(scanFilter);
					}
				}
				bluetoothLeScanner.startScan(scanFilters, scanSettings, m_bleScanCallback);

				m_state = SCAN_STATE_SCANNING;
				// A period of 0 or less schedules no stop, so the scan runs until
				// interruptScanDevices is called.
				if (period > 0)
					m_stopScanHandler.postDelayed(m_stopScanRunnable, period);

				// The state is set first, so isScanning is already true inside onScanStarted.
				if (m_deviceDiscoveryListener != null)
					m_deviceDiscoveryListener.onScanStarted();

				return true;
			}
                        else
				Tracer.getInstance().addLog(TraceType.ERROR, "ScanService.scanDevices(): Can't find bluetooth scanner object");
        }
        catch(Exception e)
            {
                Tracer.getInstance().addLog(TraceType.ERROR, "ScanService.scanDevices():" + e.toString());
            }
		return false;
	}

	private void endScanDevices()
	{
		Tracer.getInstance().addLog(TraceType.DEBUG, "ScanService.endScanDevices():");

		// Removing the pending runnable stops an interrupted scan from also being reported as
		// stopped later.
		m_stopScanHandler.removeCallbacks(m_stopScanRunnable);
		BluetoothLeScanner bluetoothLeScanner = m_bleAdptr.getBluetoothLeScanner();
		// When no scanner is available, stopScan is skipped but the state is still reset to idle.
		if (bluetoothLeScanner != null)
		{
			bluetoothLeScanner.stopScan(m_bleScanCallback);
		}

		m_state = SCAN_STATE_IDLE;
	}

	/**
	 * Stop device scanning interrupted
	 */
	public void interruptScanDevices()
	{
		Tracer.getInstance().addLog(TraceType.DEBUG, "ScanService.interruptScanDevices():");

		// There is no state check, so calling this while idle still sends onScanInterrupted.
		endScanDevices();
		if (m_deviceDiscoveryListener != null)
			m_deviceDiscoveryListener.onScanInterrupted();
	}

	/**
	 * Indicate if scanning is in progress
	 */
	public boolean isScanning()
	{
		// Returns false whenever the adapter has no LE scanner, even if m_state still says
		// scanning.
		return m_bleAdptr.getBluetoothLeScanner() != null && m_state == SCAN_STATE_SCANNING;
	}

	/**
	 * Return a list of discovered devices
	 */
	public ArrayList<BluetoothDevice> getBleDevices()
	{
		return m_bleDevices;
	}

	///Set device discovery listener
	public void setDeviceDiscoveryListener(DeviceDiscoveryListener deviceDiscoveryListener)
	{
		m_deviceDiscoveryListener = deviceDiscoveryListener;
	}

	/**
	 * Class used for the client Binder.
	 */
	public class BLEScanBinder extends Binder
	{
		public ScanService getService()
		{
			// Return this instance so clients can call public methods
			return ScanService.this;
		}
	}

	/**
	 * In milliseconds, matching the period that scanDevices passes to postDelayed.
	 */
	public static final int SCAN_PERIOD = 10000;		
	public static final int SCAN_STATE_IDLE = 0;
	public static final int SCAN_STATE_SCANNING = 1;
}

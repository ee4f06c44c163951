/*
 * Runs repeated Bluetooth LE scans for one listener and builds the list of discovered devices.
 * startScan() resets the list, makes a new ScanService, sets both flags and starts the first scan.
 * From then on, ScanService drives the object through onScanStarted(), onDeviceDiscovered() and
 * onScanStopped() or onScanInterrupted(). m_restartScan decides whether a finished scan chains
 * into a new one, and m_scanJustStarted limits onStarted() to the first scan of a session.
 */
package com.elnotra.cordova.ble.sdk;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.elnotra.cordova.ble.sdk.GATTattributes.DeviceGATTAttributes;
import com.brirerex.ble2.SDWDevice;
import com.brirerex.ble2.ScanService;
import com.brirerex.ble2.Tracer;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Scans for devices that advertise DEVICESERVICE and keeps one ThermoConnDevice per Bluetooth
 * address. Until stopScan() is called, each finished scan is started again with the same filter
 * and the same 5000 ms scan period.
 */
public class ThermoConnScanner implements ScanService.DeviceDiscoveryListener {

    public interface ThermoConnScannerListener {
        void onStarted();

        void onStopped();

        void onDiscovered(ThermoConnDevice _appliance);

        /** Called whenever m_lDeviceItems has changed.
         * Not allowed to be called within the onDiscovered() context.
         */
        void onListContentChanged();
    }

    private ThermoConnScannerListener m_listener = null;
    private ScanService m_scanner = null;

    private Activity m_parentActivity = null;

    private ArrayList<ThermoConnDevice> m_lDeviceItems = new ArrayList<ThermoConnDevice>();

    /**
     * Both flags are set in startScan() before scanDevices(), so the very first callbacks already
     * see them.
     */
    private boolean m_restartScan = false;
    private boolean m_scanJustStarted = false;

    /**
     * * Scanner Management
     * *
     */
    public void startScan(final Activity _parentActivity,final ThermoConnScannerListener _listener) {
        m_parentActivity = _parentActivity;
        // The list is emptied first, so devices from an earlier session are reported and wrapped
        // again as new.
        m_lDeviceItems.clear();
        m_listener = _listener;

        if (_listener != null) {
            _listener.onListContentChanged(); // updates list content: the list has been cleared
        }

        BluetoothManager btManager = (BluetoothManager) m_parentActivity.getSystemService(Context.BLUETOOTH_SERVICE);

        // Each call makes a new ScanService and drops the reference to the old one, so stopScan()
        // reaches only the latest.
        m_scanner = new ScanService();
        m_scanner.setDeviceDiscoveryListener(this);

        m_scanner.init(btManager.getAdapter());

        m_restartScan = true;
        m_scanJustStarted = true;

        UUID[] filters = DeviceGATTAttributes.getDeviceUUIDFilters();
        m_scanner.scanDevices(filters, 5000);
    }

    public void stopScan() {
        m_restartScan = false;
        // The flag is cleared before interrupting, so the stop or interrupt callback reports
        // onStopped() instead of restarting. Before the first startScan() there is nothing to stop.
        if (m_scanner != null) {
            m_scanner.interruptScanDevices();
        }
    }

    public boolean isScanning() {
        if (m_scanner == null) {
            return false;
        }

        return m_scanner.isScanning();
    }

    /**
     * * On Device Discovered
     * *
     */
    @Override
    public void onDeviceDiscovered(BluetoothDevice _device, int _rssi, byte[] _scanRecord) {

        Boolean foundDevice = false;
        // Devices are matched by Bluetooth address with a linear search. A repeat only refreshes
        // RSSI and scan data in place and reports a list change, never onDiscovered().
        for(int i=0; i<m_lDeviceItems.size(); i++) {
            SDWDevice scannedDevice = m_lDeviceItems.get(i).getScannedDevice();
            if (scannedDevice.getDevice().getAddress().equals(_device.getAddress())) {
                foundDevice = true;
                scannedDevice.setRSSI(_rssi);
                scannedDevice.setScanData(_scanRecord);
                if (m_listener != null) {
                    m_listener.onListContentChanged();
                }
                break;
            }
        }
        if(!foundDevice) {
            // A new address gets a wrapper initialized with the activity saved in startScan().
            // onDiscovered() runs before the add, so the listener sees the list without the
            // device, and no onListContentChanged() follows.
            SDWDevice scannedDevice = new SDWDevice(_device, _rssi, _scanRecord);

            ThermoConnDevice device = new ThermoConnDevice(scannedDevice);
            device.initialize(m_parentActivity);

            if (m_listener != null) {
                m_listener.onDiscovered(device);
            }

            m_lDeviceItems.add(device);
        }
    }

    @Override
    public void onScanStarted() {
        Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "Scan started...");
        if (m_listener != null) {
            // The flag is cleared only here and only when a listener is set, so chained scans do
            // not repeat onStarted().
            if (m_scanJustStarted) {
                m_scanJustStarted = false;

                m_listener.onStarted();
            }
        }
    }

    @Override
    public void onScanStopped() {
        Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "Scan stopped...");
        if (m_listener != null) {
            if (!m_restartScan) {
                m_listener.onStopped();
            }
        }

        // Restarting from the stop callback keeps scans running back to back until stopScan()
        // clears the flag.
        if (m_restartScan) {
            UUID[] filters = DeviceGATTAttributes.getDeviceUUIDFilters();
            m_scanner.scanDevices(filters, 5000);
        }
    }

    @Override
    public void onScanInterrupted() {
        Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "Scan interrupted...");
        // An interruption never restarts a scan.
        if (m_listener != null) {
            if (!m_restartScan) {
                m_listener.onStopped();
            }
        }
    }

    /**
     * * Get Appliances
     * *
     */
    public ArrayList<ThermoConnDevice> getAppliances() {
        // Returns the live list rather than a copy, and the next startScan() empties it.
        return m_lDeviceItems;
    }
}

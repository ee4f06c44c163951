/*
 * Runs a repeating BLE scan filtered by the CMDWearable service UUIDs and turns each result into
 * the shared m_lDeviceItems list. startScan resets the list and creates a new ScanService with
 * this object as its listener. From then on, control comes back through the ScanService callbacks.
 * A result for a known address refreshes that entry's RSSI and scan data. A new address creates
 * and initializes a CMDWearableDevice. Two flags shape what the listener sees: onStarted fires
 * once per startScan, and onStopped fires only after stopScan.
 */
package com.gartaro.plugins.wearable.sdk;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.brirerex.ble2.SDWDevice;
import com.brirerex.ble2.ScanService;
import com.brirerex.ble2.Tracer;
import com.gartaro.plugins.wearable.sdk.GATTattributes.CMDWearableGATTAttributes;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Scans for wearables that advertise CMDSERVICE and keeps one CMDWearableDevice per Bluetooth
 * address. Until stopScan() is called, each finished scan is started again with the same filter
 * and period.
 */
public class CMDWearableScanner implements ScanService.DeviceDiscoveryListener {

    public interface CMDWearableScannerListener {
        void onStarted();

        void onStopped();

        void onDiscovered(CMDWearableDevice _appliance);

        /** Called whenever m_lDeviceItems has changed. */
        void onListContentChanged();
    }

    /**
     * Period of each scan in milliseconds. A scan that ends on its own after 5000 ms is started
     * again from onScanStopped.
     */
    private static final int SCAN_PERIOD = 5000;

    private CMDWearableScannerListener m_listener = null;
    private ScanService m_scanner = null;

    private Activity m_parentActivity = null;

    private ArrayList<CMDWearableDevice> m_lDeviceItems = new ArrayList<CMDWearableDevice>();

    /**
     * True from startScan until stopScan. It decides whether a finished scan is restarted and
     * whether the listener hears onStopped.
     */
    private boolean m_restartScan = false;
    /**
     * Set by startScan and cleared by the first onScanStarted, so the periodic restarts never
     * repeat onStarted.
     */
    private boolean m_scanJustStarted = false;

    public void startScan(final Activity _parentActivity, final CMDWearableScannerListener _listener) {
        m_parentActivity = _parentActivity;
        // The list is cleared before the listener is told, so its first onListContentChanged sees
        // an empty list.
        m_lDeviceItems.clear();
        m_listener = _listener;

        if (_listener != null) {
            _listener.onListContentChanged();
        }

        BluetoothManager btManager = (BluetoothManager) m_parentActivity.getSystemService(Context.BLUETOOTH_SERVICE);

        m_scanner = new ScanService();
        m_scanner.setDeviceDiscoveryListener(this);
        m_scanner.init(btManager.getAdapter());

        m_restartScan = true;
        m_scanJustStarted = true;

        UUID[] filters = CMDWearableGATTAttributes.getCMDWearableUUIDFilters();
        m_scanner.scanDevices(filters, SCAN_PERIOD);
    }

    public void stopScan() {
        m_restartScan = false;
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

    @Override
    public void onDeviceDiscovered(BluetoothDevice _device, int _rssi, byte[] _scanRecord) {
        // Linear search by Bluetooth address. A match is updated in place and reported only as a
        // list change, never through onDiscovered.
        for (int i = 0; i < m_lDeviceItems.size(); i++) {
            SDWDevice scannedDevice = m_lDeviceItems.get(i).getScannedDevice();
            if (scannedDevice.getDevice().getAddress().equals(_device.getAddress())) {
                scannedDevice.setRSSI(_rssi);
                scannedDevice.setScanData(_scanRecord);
                if (m_listener != null) {
                    m_listener.onListContentChanged();
                }
                return;
            }
        }

        // The device is initialized before the listener hears of it. It is added to the list only
        // after onDiscovered returns, so getAppliances does not yet contain it during that
        // callback. A new device triggers onDiscovered but not onListContentChanged.
        CMDWearableDevice device = new CMDWearableDevice(new SDWDevice(_device, _rssi, _scanRecord));
        device.initialize(m_parentActivity);

        if (m_listener != null) {
            m_listener.onDiscovered(device);
        }

        m_lDeviceItems.add(device);
    }

    @Override
    public void onScanStarted() {
        Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "CMDWearableScanner: scan started");
        if (m_listener != null && m_scanJustStarted) {
            m_scanJustStarted = false;
            m_listener.onStarted();
        }
    }

    @Override
    public void onScanStopped() {
        Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "CMDWearableScanner: scan stopped");
        // When the scan ends by its period while m_restartScan holds, the listener hears nothing
        // and the next 5000 ms scan starts at once.
        if (m_listener != null && !m_restartScan) {
            m_listener.onStopped();
        }

        if (m_restartScan) {
            m_scanner.scanDevices(CMDWearableGATTAttributes.getCMDWearableUUIDFilters(), SCAN_PERIOD);
        }
    }

    @Override
    public void onScanInterrupted() {
        Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "CMDWearableScanner: scan interrupted");
        // An interruption never restarts the scan. After stopScan, m_restartScan is already false,
        // so the listener gets onStopped here.
        if (m_listener != null && !m_restartScan) {
            m_listener.onStopped();
        }
    }

    /**
     * Returns the list field itself, so the caller sees later updates, and its own changes affect
     * the duplicate check in onDeviceDiscovered.
     */
    public ArrayList<CMDWearableDevice> getAppliances() {
        return m_lDeviceItems;
    }
}

/*
 * Checks ScanService and L21BLEScanService the same way. Two simulated devices advertise: one
 * offers the scanned service and one offers another service. Every listener callback appends a
 * text entry to the shared events list. A "period" marker is added 1 ms before the 2000 ms period
 * runs out. The exact list order then shows that the scan starts, reports only the matching
 * device, and stops no earlier and no later than its period. Each test also checks that the device
 * list and the shadow scanner are empty of running scans afterwards.
 */
package com.brirerex.ble2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.brirerex.ble2.devices.FakeBleDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** BLE-SCAN: both scan services report an advertising device of the scanned service and stop after their period. */
@RunWith(RobolectricTestRunner.class)
public class ScanServiceTest {
    private static final String SERVICE = "5D160100-C6A0-4B91-BE6E-33893B251C59";
    /**
     * Filled by the listener callbacks and by advertiseAndWaitOutThePeriod. Asserting the whole
     * list also checks that no extra callback happened.
     */
    private final List<String> events = new ArrayList<>();
    private BluetoothAdapter adapter;
    private FakeBleDevice wanted;
    private FakeBleDevice other;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        adapter = FakeBleDevice.adapter();
        shadowOf(adapter).setEnabled(true);
        wanted = new FakeBleDevice("AA:BB:CC:DD:EE:01", "T3", SERVICE);
        other = new FakeBleDevice("AA:BB:CC:DD:EE:02", "Other", "0000180D-0000-1000-8000-00805F9B34FB");
    }

    @After
    public void tearDown() {
        wanted.powerOff();
        other.powerOff();
    }

    private void found(BluetoothDevice device, int rssi, byte[] record) {
        // Only whether the scan record has bytes is recorded, so the event text does not depend on
        // the advertised bytes.
        events.add("found " + device.getAddress() + " " + rssi + " " + (record.length > 0));
    }

    private void advertiseAndWaitOutThePeriod() {
        wanted.advertise();
        other.advertise();
        // The main looper runs 1999 ms, then 1 ms more. "stopped" must land after "period", so the
        // scan stops neither before nor after the 2000 ms passed to scanDevices.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        events.add("period");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    }

    @Test
    public void scanServiceReportsTheDeviceAndStopsAfterItsPeriod() {
        ScanService scan = new ScanService();
        scan.init(adapter);
        scan.setDeviceDiscoveryListener(new ScanService.DeviceDiscoveryListener() {
            public void onScanStarted() { events.add("started"); }
            public void onDeviceDiscovered(BluetoothDevice device, int rssi, byte[] record) { found(device, rssi, record); }
            public void onScanStopped() { events.add("stopped"); }
            public void onScanInterrupted() { events.add("interrupted"); }
        });
        // The only filter is SERVICE, so the device advertising the other service must not show
        // up.
        assertTrue(scan.scanDevices(new UUID[] {UUID.fromString(SERVICE)}, 2000));
        assertTrue(scan.isScanning());
        advertiseAndWaitOutThePeriod();

        // Exactly one "found" entry appears, for the ...:01 address. The other advertiser is
        // filtered out, and a repeated advertisement is not reported twice.
        assertEquals(List.of("started", "found AA:BB:CC:DD:EE:01 -60 true", "period", "stopped"), events);
        assertEquals(List.of(wanted.device), scan.getBleDevices());
        assertFalse(scan.isScanning());
        // After stopping, the service must also have ended its scan on the platform scanner, not
        // only stopped reporting.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void l21ScanServiceReportsTheDeviceAndStopsAfterItsPeriod() {
        L21BLEScanService scan = new L21BLEScanService();
        scan.init(adapter);
        scan.setDeviceDiscoveryListener(new L21BLEScanService.DeviceDiscoveryListener() {
            public void onScanStarted() { events.add("started"); }
            public void onDeviceDiscovered(BluetoothDevice device, int rssi, byte[] record) { found(device, rssi, record); }
            public void onScanStopped() { events.add("stopped"); }
            public void onScanInterrupted() { events.add("interrupted"); }
        });
        assertTrue(scan.scanDevices(new UUID[] {UUID.fromString(SERVICE)}, 2000));
        // A second scanDevices call, here with null filters, returns false while the first scan
        // runs. The events list shows it neither adds a "started" nor interrupts the running scan.
        assertFalse(scan.scanDevices(null, 2000));
        advertiseAndWaitOutThePeriod();

        assertEquals(List.of("started", "found AA:BB:CC:DD:EE:01 -60 true", "period", "stopped"), events);
        assertEquals(List.of(wanted.device), scan.getBleDevices());
        assertFalse(scan.isScanning());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
    }
}

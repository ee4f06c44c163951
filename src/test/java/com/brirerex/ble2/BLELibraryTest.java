/*
 * Two checks run against BLEInterface and BSTBuffer without real hardware. The first connects to a
 * simulated peer with one service and runs service discovery twice. Only the peer's reported
 * discovery status changes between the two runs, and the second must fail. The second check splits
 * a 60-byte buffer into a batch with a given size limit. It then feeds that batch's packets one by
 * one to a receiving buffer to see when the batch counts as complete.
 */
package com.brirerex.ble2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothGatt;

import com.brirerex.ble2.devices.FakeBleDevice;
import com.brirerex.ble2.devices.FakeGattShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

/** The rules of the BLE library that the SDKs' connect, FOTA and log jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakeGattShadow.class)
public class BLELibraryTest {

    @Test
    public void serviceDiscoveryFailsWhenThePeerReportsAFailure() {
        // The scan and connect permissions and an enabled adapter are set up first, so initialize,
        // connect and discovery run against the simulated device.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(FakeBleDevice.adapter()).setEnabled(true);
        FakeBleDevice device = new FakeBleDevice("AA:BB:CC:DD:EE:03", "T3");
        device.addCharacteristic(device.addService("5D160100-C6A0-4B91-BE6E-33893B251C59"), "5D160101-C6A0-4B91-BE6E-33893B251C59", 0x02, new byte[1]);
        BLEInterface ble = new BLEInterface();
        try {
            assertTrue(ble.initialize(RuntimeEnvironment.getApplication(), new ArrayList<>()));
            assertTrue(ble.connectToDeviceOnly(device.device.getAddress(), false));
            assertTrue(ble.discoverServicesOnly(false));
            // Connection and the first discovery have already succeeded. The false result must
            // therefore come from the peer's failure status alone.
            device.discoveryStatus = BluetoothGatt.GATT_FAILURE;
            assertFalse(ble.discoverServicesOnly(false));
        } finally {
            // Teardown sits in finally, so a failed assertion still disconnects, disposes the
            // interface and powers the simulated device off.
            ble.disconnectDevice();
            ble.dispose();
            device.powerOff();
        }
    }

    @Test
    public void sendBatchesPackOnlyTheGivenSizeAndEndWithAnEndPacket() {
        // Bytes 1 to 60 differ by position, so the content comparison shows exactly which bytes
        // were taken.
        byte[] message = new byte[60];
        for (int i = 0; i < message.length; i++) {
            message[i] = (byte) (i + 1);
        }
        // Batches of three payload ids (0 to 2): 54 bytes fill them exactly, and the 6 bytes after
        // them are stale and stay unsent.
        BSTBuffer buffer = new BSTBuffer();
        buffer.setMaxBatchLengthInBytes(18 * 3);
        // A length of 54 is passed with the 60-byte array, so only its first 54 bytes become
        // content.
        assertTrue(buffer.initFromSendBuffer(message, 54));
        BSTBatch batch = buffer.getCurrentBatch();
        assertTrue(buffer.isLastBatch(batch));
        // 54 bytes at 18 per payload packet give 3 payload packets, ids 0 to 2. An end packet with
        // empty data follows at index 3, for a count of 4.
        assertEquals(4, batch.getSnDataCount());
        assertTrue(batch.getSnData(3).hasEndFlag());
        assertEquals(0, batch.getSnData(3).getData().length);
        assertArrayEquals(Arrays.copyOf(message, 54), buffer.getContent());

        // A batch is complete only once its last id has come in as well.
        BSTBuffer received = new BSTBuffer();
        received.getCurrentBatch().setLastIndexToComplete(2);
        // The receiver gets the same raw buffers the sending batch produces, in id order.
        received.receiveSnData(batch.getSnData(0).getRawBuffer(false, false));
        received.receiveSnData(batch.getSnData(1).getRawBuffer(false, false));
        assertFalse(received.getCurrentBatch().hasEnoughSNs());
        received.receiveSnData(batch.getSnData(2).getRawBuffer(false, false));
        assertTrue(received.getCurrentBatch().hasEnoughSNs());
    }
}

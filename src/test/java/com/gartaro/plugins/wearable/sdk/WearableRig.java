/*
 * Test helper that gives the Robolectric app Bluetooth scan and connect permissions, turns the
 * shadow adapter on, and swaps four static BLE timeouts for short values. tearDown then clears
 * private fields of the CMDWearableInterface singleton by reflection and writes the saved timeouts
 * back. Call setUp first: without it, the restore writes back the array's initial zeros.
 */
package com.gartaro.plugins.wearable.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.BLEInterface;
import com.brirerex.ble2.devices.FakeBleDevice;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Readies the host for a stand-in wearable, with short SDK timeouts, and resets the SDK singleton. */
public final class WearableRig {
    /**
     * Slots hold, in order, the callback, GATT connection, read and write timeouts.
     */
    private static final int[] saved = new int[4];

    private WearableRig() {}

    public static void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(FakeBleDevice.adapter()).setEnabled(true);
        saved[0] = BLEInterface.CALLBACK_TIMEOUT;
        saved[1] = BLEInterface.GATT_CONNECTION_TIMEOUT;
        saved[2] = AbstractCharacteristicHelper.READ_TIMEOUT;
        saved[3] = AbstractCharacteristicHelper.WRITE_TIMEOUT;
        BLEInterface.CALLBACK_TIMEOUT = BLEInterface.GATT_CONNECTION_TIMEOUT = 2000;
        AbstractCharacteristicHelper.READ_TIMEOUT = AbstractCharacteristicHelper.WRITE_TIMEOUT = 2000;
    }

    /** Stops the scan, drops the link (which ends any BST worker) and gives the singleton fresh state. */
    public static void tearDown() throws Exception {
        CMDWearableInterface sdk = CMDWearableInterface.getInstance();
        ((CMDWearableScanner) field("m_scanner").get(sdk)).stopScan();
        // No connected device means no link to drop.
        if (sdk.getDevice() != null) {
            sdk.getDevice().getBLEInterface().disconnectDevice();
        }
        // The old scanner was stopped above before being replaced, so its scan does not keep
        // running.
        field("m_scanner").set(sdk, new CMDWearableScanner());
        field("m_connectedDevice").set(sdk, null);
        field("m_getLogIndexListener").set(sdk, null);
        field("m_getLogFileListener").set(sdk, null);
        // The timeouts are restored only after the disconnect, so the disconnect still uses the
        // short values.
        BLEInterface.CALLBACK_TIMEOUT = saved[0];
        BLEInterface.GATT_CONNECTION_TIMEOUT = saved[1];
        AbstractCharacteristicHelper.READ_TIMEOUT = saved[2];
        AbstractCharacteristicHelper.WRITE_TIMEOUT = saved[3];
    }

    private static Field field(String name) throws NoSuchFieldException {
        // getDeclaredField sees only fields declared on this class, not inherited ones.
        Field f = CMDWearableInterface.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}

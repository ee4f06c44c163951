/*
 * Stands in for the phone's GATT client link to a Bluetooth LE peripheral (Android's BluetoothGatt
 * talking over the air). A Robolectric shadow of BluetoothGatt that forwards every request to the
 * FakeBleDevice it is linked to, reading and writing that device's attribute table, and answers
 * through the app's BluetoothGattCallback as Android does. Callbacks run on the caller's thread or
 * on the device's own thread, never through the main looper. Register it with
 * @Config(shadows = FakeGattShadow.class).
 */
package com.brirerex.ble2.devices;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@Implements(BluetoothGatt.class)
public class FakeGattShadow extends ShadowBluetoothGatt {

    @RealObject private BluetoothGatt realGatt;
    private volatile FakeBleDevice peer;
    private volatile boolean linked;

    void attach(FakeBleDevice device) {
        peer = device;
    }

    /** Called by the device once the link is up (or down), before it tells the app. */
    void setLinked(boolean value) {
        linked = value;
    }

    public boolean isLinked() {
        return linked;
    }

    BluetoothGatt gatt() {
        return realGatt;
    }

    BluetoothGattCallback callback() {
        return getGattCallback();
    }

    /** Phone side disconnect: the link state is cleared first, then the app is told once. */
    @Implementation
    @Override
    protected void disconnect() {
        if (!linked) {
            return;
        }
        linked = false;
        peer.linkDropped();
        callback().onConnectionStateChange(realGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    @Implementation
    @Override
    protected void close() {
        if (linked) {
            linked = false;
            peer.linkDropped();
        }
        super.close();
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        if (!linked) {
            return false;
        }
        callback().onServicesDiscovered(realGatt, peer.discoveryStatus);
        return true;
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        return peer == null ? new ArrayList<>() : new ArrayList<>(peer.services);
    }

    @Implementation
    @Override
    protected BluetoothGattService getService(UUID uuid) {
        for (BluetoothGattService service : getServices()) {
            if (service.getUuid().equals(uuid)) {
                return service;
            }
        }
        return null;
    }

    @Implementation
    @Override
    protected boolean requestMtu(int mtu) {
        if (!linked) {
            return false;
        }
        callback().onMtuChanged(realGatt, Math.min(mtu, peer.maxMtu), BluetoothGatt.GATT_SUCCESS);
        return true;
    }

    @Implementation
    @Override
    protected boolean requestConnectionPriority(int priority) {
        return linked;
    }

    /** The answer comes from the device's thread once the caller waits, as over the air. */
    @Implementation
    @Override
    protected boolean readRemoteRssi() {
        if (!linked) {
            return false;
        }
        final Thread caller = Thread.currentThread();
        peer.runOnDevice(() -> {
            FakeBleDevice.awaitWaiting(caller);
            if (linked) {
                callback().onReadRemoteRssi(realGatt, peer.rssi, BluetoothGatt.GATT_SUCCESS);
            }
        });
        return true;
    }

    /** Android only registers locally here; it fails without a link. */
    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        return linked && characteristic != null;
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        if (!linked || descriptor.getCharacteristic() == null) {
            return false;
        }
        peer.descriptorWritten(descriptor, descriptor.getValue());
        callback().onDescriptorWrite(realGatt, descriptor, BluetoothGatt.GATT_SUCCESS);
        return true;
    }

    @Implementation
    @Override
    protected int writeDescriptor(BluetoothGattDescriptor descriptor, byte[] value) {
        descriptor.setValue(value);
        return writeDescriptor(descriptor) ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE;
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (!linked || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            return false;
        }
        byte[] value = peer.read(characteristic.getUuid());
        characteristic.setValue(value);
        // Android calls the newer callback, whose default calls the older one.
        callback().onCharacteristicRead(realGatt, characteristic, value, BluetoothGatt.GATT_SUCCESS);
        return true;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        int writable = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        if (!linked || characteristic.getValue() == null || (characteristic.getProperties() & writable) == 0) {
            return false;
        }
        peer.write(characteristic.getUuid(), characteristic.getValue().clone());
        callback().onCharacteristicWrite(realGatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        return true;
    }

    @Implementation
    @Override
    protected int writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
        characteristic.setValue(value);
        characteristic.setWriteType(writeType);
        return writeCharacteristic(characteristic) ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE;
    }

    /** The device notifies: the value goes on the same characteristic object the app holds. */
    void notifyChanged(BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        callback().onCharacteristicChanged(realGatt, characteristic, value);
    }
}

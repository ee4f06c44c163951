package com.brirerex.ble2;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Receives the end of a GATT read that BLEInterface started.
 */
public interface OnReadListener
{
	void onReadCompleted(BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor, int status);
}

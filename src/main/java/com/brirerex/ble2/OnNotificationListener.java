package com.brirerex.ble2;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Receives the notifications BLEInterface gets for a characteristic.
 */
public interface OnNotificationListener
{
	void onNotificationReceived(BluetoothGattCharacteristic characteristic);
}

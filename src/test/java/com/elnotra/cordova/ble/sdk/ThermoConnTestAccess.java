package com.elnotra.cordova.ble.sdk;

import com.brirerex.ble2.devices.FakeBleDevice;
import com.getcapacitor.JSArray;

/** Lets the plugin tests share the SDK test's Bluetooth set-up and read the SDK's progress and measurement buffer. */
public final class ThermoConnTestAccess {
    private ThermoConnTestAccess() {}

    public static void setUpBluetooth() throws Exception {
        ThermoConnTest.setUpBluetooth();
    }

    public static void tearDownBluetooth(FakeBleDevice device) {
        ThermoConnTest.tearDownBluetooth(device);
    }

    public static Object progress() throws InterruptedException {
        return ThermoConnTest.await(ThermoConnInterface.getInstance()::getProgress)[1];
    }

    public static JSArray measurementBuffer() throws InterruptedException {
        return (JSArray) ThermoConnTest.await(ThermoConnInterface.getInstance()::getMeasurementStatusBuffer)[1];
    }
}

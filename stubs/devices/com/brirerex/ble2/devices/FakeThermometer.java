/*
 * Stands in for the thermometer (a BLE peripheral outside this machine) that the ThermoConn SDK
 * and the T3 plugin talk to. It advertises DEVICESERVICE and serves its GATT table: device service
 * 5D16 (serial, status, error, commands, measurement, logs, RSSI, machine name, diagnostics), user
 * config 5D17 (UI config, username, brightness), Device Information 180A and the BST service for
 * firmware updates. A start command begins a measurement (status and measurement notifications),
 * a log request is answered by notifying the requested log row, and a finished firmware transfer
 * (CMD_DONE) sets the status state to fotaSucceed (9) and notifies it.
 */
package com.brirerex.ble2.devices;

import android.bluetooth.BluetoothGattService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;

public class FakeThermometer extends FakeBleDevice {

    public static final String DEVICESERVICE = "5D160100-C6A0-4B91-BE6E-33893B251C59";
    public static final String SERIAL = "5D160101-C6A0-4B91-BE6E-33893B251C59";
    public static final String STATUS = "5D160102-C6A0-4B91-BE6E-33893B251C59";
    public static final String ERROR = "5D160103-C6A0-4B91-BE6E-33893B251C59";
    public static final String COMMANDS = "5D160104-C6A0-4B91-BE6E-33893B251C59";
    public static final String MEASUREMENT = "5D160105-C6A0-4B91-BE6E-33893B251C59";
    public static final String LOGS = "5D160106-C6A0-4B91-BE6E-33893B251C59";
    public static final String RSSI = "5D160107-C6A0-4B91-BE6E-33893B251C59";
    public static final String MACHINE_NAME = "5D160108-C6A0-4B91-BE6E-33893B251C59";
    public static final String DIAGNOSTICS = "5D160109-C6A0-4B91-BE6E-33893B251C59";
    public static final String USERCONFIG = "5D170100-C6A0-4B91-BE6E-33893B251C59";
    public static final String UI_CONFIG = "5D170101-C6A0-4B91-BE6E-33893B251C59";
    public static final String USERNAME = "5D170102-C6A0-4B91-BE6E-33893B251C59";
    public static final String BRIGHTNESS = "5D170103-C6A0-4B91-BE6E-33893B251C59";
    public static final String DEVICE_INFO = "0000180A-0000-1000-8000-00805F9B34FB";
    public static final String MANUFACTURER = "00002A29-0000-1000-8000-00805F9B34FB";
    public static final String MODEL = "00002A24-0000-1000-8000-00805F9B34FB";
    public static final String FIRMWARE_REV = "00002A26-0000-1000-8000-00805F9B34FB";
    public static final String SOFTWARE_REV = "00002A28-0000-1000-8000-00805F9B34FB";
    public static final String HARDWARE_REV = "00002A27-0000-1000-8000-00805F9B34FB";

    public static final int STATE_MEASURING = 4;
    public static final int STATE_DONE = 5;
    public static final int STATE_FOTA_SUCCEED = 9;

    public final BstPeer bst;
    /** Log rows (17 bytes each), answered by index. */
    public final List<byte[]> logRows = new ArrayList<>();
    /** Temperatures (x1000) the device reports during a measurement, the last one final. */
    public int[] measurement = {36100, 36500, 36800};

    public FakeThermometer(String address) {
        super(address, "T3", DEVICESERVICE);
        BluetoothGattService device = addService(DEVICESERVICE);
        addCharacteristic(device, SERIAL, PROPERTY_READ, padded("T3SN000000000042", 16));
        addCharacteristic(device, STATUS, PROPERTY_READ | PROPERTY_NOTIFY, status(1700000000L, 2, 3900, 0b001, 0, 5));
        addCharacteristic(device, ERROR, PROPERTY_READ | PROPERTY_NOTIFY, new byte[] {0});
        addCharacteristic(device, COMMANDS, PROPERTY_WRITE, new byte[5]);
        addCharacteristic(device, MEASUREMENT, PROPERTY_READ | PROPERTY_NOTIFY, new byte[] {0, 0, 0});
        addCharacteristic(device, LOGS, PROPERTY_READ | PROPERTY_WRITE | PROPERTY_NOTIFY, new byte[17]);
        addCharacteristic(device, RSSI, PROPERTY_READ, new byte[] {(byte) 200});
        addCharacteristic(device, MACHINE_NAME, PROPERTY_READ | PROPERTY_WRITE, padded("Thermo", 20));
        addCharacteristic(device, DIAGNOSTICS, PROPERTY_READ | PROPERTY_NOTIFY, new byte[24]);
        BluetoothGattService user = addService(USERCONFIG);
        addCharacteristic(user, UI_CONFIG, PROPERTY_READ | PROPERTY_WRITE, new byte[] {0, 0});
        addCharacteristic(user, USERNAME, PROPERTY_READ | PROPERTY_WRITE, new byte[13]);
        addCharacteristic(user, BRIGHTNESS, PROPERTY_READ | PROPERTY_WRITE, new byte[] {50, 50, 50, 50});
        BluetoothGattService info = addService(DEVICE_INFO);
        addCharacteristic(info, MANUFACTURER, PROPERTY_READ, "Elnotra".getBytes(StandardCharsets.US_ASCII));
        addCharacteristic(info, MODEL, PROPERTY_READ, "T3-100".getBytes(StandardCharsets.US_ASCII));
        addCharacteristic(info, FIRMWARE_REV, PROPERTY_READ, "1.0.3".getBytes(StandardCharsets.US_ASCII));
        addCharacteristic(info, SOFTWARE_REV, PROPERTY_READ, "2.4.1".getBytes(StandardCharsets.US_ASCII));
        addCharacteristic(info, HARDWARE_REV, PROPERTY_READ, "B".getBytes(StandardCharsets.US_ASCII));
        bst = new BstPeer(this, 18 * 16, 18 * 16);
        bst.setOnDone(firmware -> setState(STATE_FOTA_SUCCEED, 0));
    }

    /** The 10 status bytes: timestamp u32, state, battery u16, flags, battery status, device mode. */
    public static byte[] status(long timestamp, int state, int battery, int flags, int batteryStatus, int mode) {
        return ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN).putInt((int) timestamp).put((byte) state)
                .putShort((short) battery).put((byte) flags).put((byte) batteryStatus).put((byte) mode).array();
    }

    /** Changes state and the measure-in-progress flag, and notifies the status. */
    public void setState(int state, int measureInProgress) {
        byte[] s = value(STATUS);
        s[4] = (byte) state;
        s[7] = (byte) ((s[7] & ~0b100) | (measureInProgress << 2));
        notify(STATUS, s);
    }

    @Override
    protected void onWrite(UUID uuid, byte[] value) {
        super.onWrite(uuid, value);
        String key = uuid.toString().toUpperCase();
        if (key.equals(COMMANDS) && value.length > 0 && value[0] == 1) {
            // start: measuring, one notification per temperature, then done.
            runOnDevice(() -> {
                setState(STATE_MEASURING, 1);
                for (int i = 0; i < measurement.length; i++) {
                    int state = i == measurement.length - 1 ? 3 : 2; // measurement success, in progress
                    notify(MEASUREMENT, new byte[] {(byte) state, (byte) measurement[i], (byte) (measurement[i] >> 8)});
                }
                setState(STATE_DONE, 0);
            });
        } else if (key.equals(LOGS)) {
            // The request's first byte names the row; an unknown row is all zeros.
            int index = value.length > 0 ? value[0] & 0xFF : 0;
            byte[] row = index < logRows.size() ? logRows.get(index) : new byte[17];
            runOnDeviceAfterCaller(() -> notify(LOGS, row));
        }
    }

    private static byte[] padded(String text, int length) {
        byte[] out = new byte[length];
        byte[] b = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, out, 0, Math.min(length, b.length));
        return out;
    }
}

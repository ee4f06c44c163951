/*
 * Stands in for the wearable (the Bluetooth LE band the CMDWearable SDK and the Wearable plugin talk
 * to; hardware outside this machine). Its GATT table is the one the SDK's characteristic helpers
 * bind: the D890 service (serial number, device config, status, error status, commands, RSSI,
 * machine name, measure-transfer command/response, diagnostics A and B), the D891 user service
 * (username), Device Information (180A) and the BST service. It encodes its status, diagnostics and
 * log records in the byte layouts the SDK decodes, answers the measure-transfer commands the SDK
 * writes ("I", "R<index>", "N", "A", "D", "K") and sends the selected bytes over BST; the firmware
 * the phone sends for FOTA arrives over BST too (bst.received()).
 */
package com.gartaro.plugins.wearable.devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.brirerex.ble2.devices.BstPeer;
import com.brirerex.ble2.devices.FakeBleDevice;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FakeWearable extends FakeBleDevice {

    public static final String SERVICE = "D8900100-CDB5-4F32-A5CC-FCCA4A109486";
    public static final String SERIAL = "D8900101-CDB5-4F32-A5CC-FCCA4A109486";
    public static final String CONFIG = "D8900102-CDB5-4F32-A5CC-FCCA4A109486";
    public static final String STATUS = "D8900103-CDB5-4F32-A5CC-FCCA4A109486";
    public static final String ERROR = "D8900104-CDB5-4F32-A5CC-FCCA4A109486";
    public static final String COMMANDS = "D8900105-CDB5-4F32-A5CC-FCCA4A109486";
    public static final String RSSI = "D8900106-CDB5-4F32-A5CC-FCCA4A109486";
    public static final String MACHINE_NAME = "D8900107-CDB5-4F32-A5CC-FCCA4A109486";
    public static final String TRANSFER = "D8900108-CDB5-4F32-A5CC-FCCA4A109486";
    public static final String DIAG_A = "D8900109-CDB5-4F32-A5CC-FCCA4A109486";
    public static final String DIAG_B = "D890010A-CDB5-4F32-A5CC-FCCA4A109486";
    public static final String USER_SERVICE = "D8910100-CDB5-4F32-A5CC-FCCA4A109486";
    public static final String USERNAME = "D8910101-CDB5-4F32-A5CC-FCCA4A109486";
    public static final String DEVICE_INFO = "0000180A-0000-1000-8000-00805F9B34FB";
    public static final String MANUFACTURER = "00002A29-0000-1000-8000-00805F9B34FB";
    public static final String MODEL = "00002A24-0000-1000-8000-00805F9B34FB";
    public static final String FIRMWARE = "00002A26-0000-1000-8000-00805F9B34FB";
    public static final String SOFTWARE = "00002A28-0000-1000-8000-00805F9B34FB";
    public static final String HARDWARE = "00002A27-0000-1000-8000-00805F9B34FB";

    /** Byte widths of diagnostics A's counters (little-endian), in the order of the SDK's keys 00-14. */
    private static final int[] WIDTHS_A = {4, 2, 4, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 2, 2};
    /** Offsets of those counters in the 62 bytes (reserved bytes at 14-23, 36-45, 52-61). */
    private static final int[] OFFSETS_A = {0, 4, 6, 10, 12, 24, 26, 28, 30, 32, 34, 46, 47, 48, 50};
    /** Byte widths of diagnostics B's counters (keys 15-27), packed from byte 0 of its 64 bytes. */
    private static final int[] WIDTHS_B = {4, 4, 4, 4, 2, 2, 2, 2, 2, 2, 2, 2, 2};

    /** Log files by index, oldest first, each a list of hour blocks. */
    public final Map<String, List<LogBlock>> logs = new LinkedHashMap<>();
    /** Indexes of the log files not acknowledged yet ("N" sends these, "K" clears them). */
    public final Set<String> unread = new LinkedHashSet<>();
    /** Whether the records carry the 2-byte battery voltage (351 bytes) or not (349 bytes). */
    public volatile boolean voltageInLogs = true;
    public volatile byte[] debugLog = new byte[0];
    /** Every command frame written to the commands characteristic, oldest first. */
    public final List<byte[]> commands = new ArrayList<>();
    /** The device side of BST: takes 5 SNs (90 bytes) per batch from the phone, sends 20 per batch. */
    public final BstPeer bst;

    public FakeWearable(String address, String name) {
        super(address, name, SERVICE);
        int read = BluetoothGattCharacteristic.PROPERTY_READ;
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;

        BluetoothGattService service = addService(SERVICE);
        addCharacteristic(service, SERIAL, read, text("WB2-000123", 16));
        addCharacteristic(service, CONFIG, read, new byte[4]);
        addCharacteristic(service, STATUS, read | notify, new byte[19]);
        addCharacteristic(service, ERROR, read | notify, new byte[4]);
        addCharacteristic(service, COMMANDS, write, new byte[5]);
        addCharacteristic(service, RSSI, read, new byte[1]);
        addCharacteristic(service, MACHINE_NAME, read | write, text(name == null ? "" : name, 20));
        addCharacteristic(service, TRANSFER, read | write | notify, new byte[15]);
        addCharacteristic(service, DIAG_A, read, new byte[62]);
        addCharacteristic(service, DIAG_B, read, new byte[64]);
        addCharacteristic(addService(USER_SERVICE), USERNAME, read | write, new byte[13]);
        BluetoothGattService info = addService(DEVICE_INFO);
        addCharacteristic(info, MANUFACTURER, read, text("Maker", 20));
        addCharacteristic(info, MODEL, read, text("Band", 20));
        addCharacteristic(info, FIRMWARE, read, text("0.9.0", 20));
        addCharacteristic(info, SOFTWARE, read, text("1.0.0", 20));
        addCharacteristic(info, HARDWARE, read, text("A", 20));
        bst = new BstPeer(this, 5 * 18, 20 * 18);

        onWriteTo(COMMANDS, frame -> {
            synchronized (commands) {
                commands.add(frame);
            }
            setValue(COMMANDS, frame);
        });
        onWriteTo(TRANSFER, this::transferCommand);
    }

    /** ASCII text zero-padded to size bytes. */
    public static byte[] text(String s, int size) {
        return Arrays.copyOf(s.getBytes(StandardCharsets.US_ASCII), size);
    }

    /** Status (19 bytes, little-endian) as the device notifies it. */
    public void status(int mode, long time, boolean logsToRead, int state, int batteryVoltage, int psuTsFault,
                       int batteryHealth, int batteryPercent, int measurementMode, int tempSen, int tempMBO, int heartRate) {
        ByteBuffer b = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) mode).putInt((int) time).put((byte) ((logsToRead ? 0x80 : 0) | state)).putShort((short) batteryVoltage);
        b.put((byte) 0).put((byte) psuTsFault).put((byte) batteryHealth).put((byte) batteryPercent).put((byte) measurementMode);
        b.putShort((short) tempSen).putShort((short) tempMBO).putShort((short) heartRate);
        notify(STATUS, b.array());
    }

    /** Error flags (u32): bit 0 PMIC config, bit 1 temperature sensor link, bit 2 PPG sensor link. */
    public void errors(int flags) {
        notify(ERROR, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(flags).array());
    }

    /** Diagnostics counters A (15 values) and B (13 values), in the SDK's key order. */
    public void diagnostics(long[] a, long[] b) {
        byte[] bytesA = new byte[62];
        for (int i = 0; i < a.length; i++) {
            putLittleEndian(bytesA, OFFSETS_A[i], WIDTHS_A[i], a[i]);
        }
        byte[] bytesB = new byte[64];
        for (int i = 0, offset = 0; i < b.length; offset += WIDTHS_B[i], i++) {
            putLittleEndian(bytesB, offset, WIDTHS_B[i], b[i]);
        }
        setValue(DIAG_A, bytesA);
        setValue(DIAG_B, bytesB);
    }

    private static void putLittleEndian(byte[] bytes, int offset, int width, long value) {
        for (int i = 0; i < width; i++) {
            bytes[offset + i] = (byte) (value >> (8 * i));
        }
    }

    /** Stores a new log file; it counts as unread until the phone acknowledges. */
    public void addLog(String index, LogBlock... blocks) {
        synchronized (logs) {
            logs.put(index, new ArrayList<>(Arrays.asList(blocks)));
            unread.add(index);
        }
    }

    /** A command written to the measure-transfer characteristic; the answer replaces the value. */
    private void transferCommand(byte[] frame) {
        String command = new String(frame, StandardCharsets.US_ASCII).replace("\0", "");
        byte[] data;
        synchronized (logs) {
            if (command.equals("K")) {
                unread.clear();
                setValue(TRANSFER, frame);
                return;
            } else if (command.equals("I")) {
                data = String.join(",", logs.keySet()).getBytes(StandardCharsets.US_ASCII);
            } else if (command.equals("A")) {
                data = records(logs.keySet());
            } else if (command.equals("N")) {
                data = records(unread);
            } else if (command.equals("D")) {
                data = debugLog;
            } else if (command.startsWith("R") && logs.containsKey(command.substring(1))) {
                data = records(Arrays.asList(command.substring(1)));
            } else {
                setValue(TRANSFER, text("Error", 15));
                return;
            }
        }
        if (data.length == 0) {
            setValue(TRANSFER, text("Empty", 15));
            return;
        }
        bst.offer(data);
        setValue(TRANSFER, text("Success:" + data.length, 15));
    }

    private byte[] records(Iterable<String> indexes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String index : indexes) {
            for (LogBlock block : logs.get(index)) {
                byte[] record = block.bytes(voltageInLogs);
                out.write(record, 0, record.length);
            }
        }
        return out.toByteArray();
    }

    /**
     * One hour block of a log (big-endian): 4 header bytes, the block index, the hour's timestamp
     * (u32), the battery voltage (u16, when the device stores it), 12 heart rates, the hour's
     * heart-rate max and min, 60 skin/ambient temperature pairs (s16) and 12 arm movement, tap and
     * rotation triples. Missing values are sent as 0xFFFF.
     */
    public static class LogBlock {
        public int index;
        public long timestamp;
        public int voltage;
        public int heartRateMax;
        public int heartRateMin;
        public int[] heartRates = filled(12, 0xFFFF);
        public int[] skinTemps = filled(60, 0xFFFF);
        public int[] ambientTemps = filled(60, 0xFFFF);
        public int[] armMovements = filled(12, 0xFFFF);
        public int[] armTaps = filled(12, 0xFFFF);
        public int[] armRotations = filled(12, 0xFFFF);

        public LogBlock(int index, long timestamp) {
            this.index = index;
            this.timestamp = timestamp;
        }

        private static int[] filled(int size, int value) {
            int[] a = new int[size];
            Arrays.fill(a, value);
            return a;
        }

        public byte[] bytes(boolean withVoltage) {
            ByteBuffer b = ByteBuffer.allocate(withVoltage ? 351 : 349);
            b.putInt(0).put((byte) index).putInt((int) timestamp);
            if (withVoltage) {
                b.putShort((short) voltage);
            }
            for (int heartRate : heartRates) {
                b.putShort((short) heartRate);
            }
            b.putShort((short) heartRateMax).putShort((short) heartRateMin);
            for (int i = 0; i < 60; i++) {
                b.putShort((short) skinTemps[i]).putShort((short) ambientTemps[i]);
            }
            for (int i = 0; i < 12; i++) {
                b.putShort((short) armMovements[i]).putShort((short) armTaps[i]).putShort((short) armRotations[i]);
            }
            return b.array();
        }
    }
}

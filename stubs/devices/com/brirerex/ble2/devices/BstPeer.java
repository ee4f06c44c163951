/*
 * Stands in for the device side of the ByteSequenceTransfer (BST) protocol in a peripheral's
 * firmware: the BST service 0E4EB570 with CMD (571, write), RSP (572, read), RCV (573, notify),
 * SND (574, write without response), DSS send status (575, notify) and RANDOM (576, notify).
 * It receives what the phone sends (firmware for FOTA: SN frames on SND, DSS_GET for missing ids,
 * DSS_NEXT per complete batch, CMD_DONE at the end) and sends what the device offers (logs:
 * RSP_NEXT then SN frames on RCV, CMD_GET answered by resending, RSP_NONE when nothing is left).
 * Every frame is 20 bytes; SN frames are [id, flags, 18 data], flags bit0 END, bit1 alternate,
 * bit2 PADDING (the last n data bytes equal n).
 */
package com.brirerex.ble2.devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.function.Consumer;

public class BstPeer {

    public static final String SERVICE = "0E4EB570-F786-11E6-BC64-92361F002671";
    public static final String CMD = "0E4EB571-F786-11E6-BC64-92361F002671";
    public static final String RSP = "0E4EB572-F786-11E6-BC64-92361F002671";
    public static final String RCV = "0E4EB573-F786-11E6-BC64-92361F002671";
    public static final String SND = "0E4EB574-F786-11E6-BC64-92361F002671";
    public static final String DSS = "0E4EB575-F786-11E6-BC64-92361F002671";
    public static final String RANDOM = "0E4EB576-F786-11E6-BC64-92361F002671";

    private static final int FLAG_END = 0x01;
    private static final int FLAG_PADDING = 0x04;

    private final FakeBleDevice device;
    private final int receiveBatchBytes;
    private final int sendBatchBytes;

    // receiving
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final TreeMap<Integer, byte[]> batch = new TreeMap<>();
    private int lastId = -1;
    private int batchCount = 0;
    private volatile boolean paused = false;
    private volatile boolean done = false;
    private volatile Consumer<byte[]> onDone;

    // sending
    private final List<byte[]> outgoing = new ArrayList<>();
    private final List<byte[]> sendFrames = new ArrayList<>();

    /**
     * Adds the BST service to the device. receiveBatchBytes is how much the device takes from the
     * phone per batch, sendBatchBytes how much it sends per batch (both multiples of 18, at most
     * 18 * 255).
     */
    public BstPeer(FakeBleDevice device, int receiveBatchBytes, int sendBatchBytes) {
        this.device = device;
        this.receiveBatchBytes = receiveBatchBytes;
        this.sendBatchBytes = sendBatchBytes;
        BluetoothGattService service = device.addService(SERVICE);
        device.addCharacteristic(service, CMD, BluetoothGattCharacteristic.PROPERTY_WRITE, null);
        device.addCharacteristic(service, RSP, BluetoothGattCharacteristic.PROPERTY_READ, null);
        device.addCharacteristic(service, RCV, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        device.addCharacteristic(service, SND, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_WRITE, null);
        device.addCharacteristic(service, DSS, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        device.addCharacteristic(service, RANDOM, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        device.onWriteTo(CMD, this::command);
        device.onWriteTo(SND, this::snFrame);
    }

    /** Called with everything received when the phone writes CMD_DONE. */
    public void setOnDone(Consumer<byte[]> listener) {
        onDone = listener;
    }

    /** While paused the device takes SN frames but answers none, and has no batch ready for NEXT (busy writing flash). */
    public void setPaused(boolean value) {
        paused = value;
    }

    /** The bytes the phone has sent in complete batches so far. */
    public synchronized byte[] received() {
        return received.toByteArray();
    }

    /** True once CMD_DONE came after a transfer from the phone. */
    public boolean isDone() {
        return done;
    }

    /** Queues data the device offers; the phone fetches it batch by batch with CMD_NEXT. */
    public synchronized void offer(byte[] data) {
        outgoing.add(data.clone());
    }

    /* ---------------- commands on CMD ---------------- */

    /** Handles a write to CMD; public so that a test can wrap it. */
    public synchronized void command(byte[] frame) {
        if (frame.length == 0) {
            return;
        }
        switch (frame[0]) {
            case 0x01: // INIT
                received.reset();
                batch.clear();
                lastId = -1;
                batchCount = 0;
                done = false;
                sendFrames.clear();
                // [RSP_INIT, phone receive batch (what the device sends), phone send batch]
                device.setValue(RSP, new byte[] {0x11, (byte) (sendBatchBytes >> 8), (byte) sendBatchBytes,
                        (byte) (receiveBatchBytes >> 8), (byte) receiveBatchBytes, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
                break;
            case 0x02: // NEXT
                nextBatch();
                break;
            case 0x04: // GET missing SNs of the batch being sent
                List<byte[]> again = new ArrayList<>();
                for (int i = 1; i + 1 < frame.length; i += 2) {
                    int start = frame[i] & 0xFF;
                    int end = frame[i + 1] & 0xFF;
                    if (start == 0xFF && end == 0) {
                        break;
                    }
                    for (int id = start; id <= end && id < sendFrames.size(); id++) {
                        again.add(sendFrames.get(id));
                    }
                }
                notifyFrames(again);
                break;
            case 0x05: // DONE
                done = true;
                Consumer<byte[]> listener = onDone;
                if (listener != null) {
                    listener.accept(received.toByteArray());
                }
                break;
            default:
                break;
        }
    }

    /** RSP_NEXT [12, 0] (not ready) while paused, RSP_NONE when nothing is left, else RSP_NEXT [12, maxSN] and the batch's SNs on RCV. */
    private void nextBatch() {
        if (paused) {
            device.setValue(RSP, frame(0x12));
            return;
        }
        sendFrames.clear();
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        while (!outgoing.isEmpty() && chunk.size() < sendBatchBytes) {
            byte[] head = outgoing.remove(0);
            int take = Math.min(head.length, sendBatchBytes - chunk.size());
            chunk.write(head, 0, take);
            if (take < head.length) {
                outgoing.add(0, Arrays.copyOfRange(head, take, head.length));
            }
        }
        byte[] data = chunk.toByteArray();
        if (data.length == 0) {
            device.setValue(RSP, frame(0x13));
            return;
        }
        int pos = 0;
        while (pos < data.length) {
            int n = Math.min(18, data.length - pos);
            byte[] sn = new byte[20];
            sn[0] = (byte) sendFrames.size();
            System.arraycopy(data, pos, sn, 2, n);
            if (n < 18) {
                sn[1] = FLAG_END | FLAG_PADDING;
                Arrays.fill(sn, 2 + n, 20, (byte) (18 - n));
            }
            sendFrames.add(sn);
            pos += n;
        }
        // A batch ends with an END frame and has at least two (maxSN 0 means "not ready"): a full
        // last frame or a single frame gets an end frame of pure padding.
        if (sendFrames.size() == 1 || (sendFrames.get(sendFrames.size() - 1)[1] & FLAG_END) == 0) {
            byte[] eot = new byte[20];
            eot[0] = (byte) sendFrames.size();
            eot[1] = FLAG_END | FLAG_PADDING;
            Arrays.fill(eot, 2, 20, (byte) 18);
            sendFrames.add(eot);
        }
        byte[] rsp = frame(0x12);
        rsp[1] = (byte) (sendFrames.size() - 1);
        device.setValue(RSP, rsp);
        notifyFrames(new ArrayList<>(sendFrames));
    }

    private void notifyFrames(List<byte[]> frames) {
        device.runOnDevice(() -> {
            for (byte[] sn : frames) {
                device.notify(RCV, sn);
            }
        });
    }

    /* ---------------- SN frames on SND ---------------- */

    private synchronized void snFrame(byte[] sn) {
        if (sn.length < 2 || paused) {
            return;
        }
        int id = sn[0] & 0xFF;
        batch.putIfAbsent(id, sn.clone());
        if ((sn[1] & FLAG_END) == 0) {
            return;
        }
        // END marks the last frame of a burst; the highest END id is the batch's last frame.
        lastId = Math.max(lastId, id);
        List<int[]> missing = new ArrayList<>();
        for (int i = 0; i <= lastId; i++) {
            if (!batch.containsKey(i)) {
                int start = i;
                while (i + 1 <= lastId && !batch.containsKey(i + 1)) {
                    i++;
                }
                missing.add(new int[] {start, i});
            }
        }
        byte[] dss = new byte[20];
        dss[1] = (byte) batchCount;
        if (missing.isEmpty()) {
            for (byte[] frame : batch.values()) {
                int length = 18;
                if ((frame[1] & FLAG_PADDING) != 0) {
                    length -= frame[19] & 0xFF;
                }
                received.write(frame, 2, Math.max(0, length));
            }
            batch.clear();
            lastId = -1;
            batchCount++;
            dss[0] = 0x01; // DSS_NEXT
        } else {
            dss[0] = 0x02; // DSS_GET [02, x, s0, e0, ..., FF, 00]
            int at = 2;
            for (int k = 0; k < missing.size() && k < 9; k++) {
                dss[at++] = (byte) missing.get(k)[0];
                dss[at++] = (byte) missing.get(k)[1];
            }
            if (at < 20) {
                dss[at] = (byte) 0xFF;
                dss[at + 1] = 0;
            }
        }
        device.notify(DSS, dss);
    }

    private static byte[] frame(int type) {
        byte[] f = new byte[20];
        f[0] = (byte) type;
        return f;
    }
}

/*
 * Stands in for a Bluetooth LE peripheral (the thermometer or the wearable, hardware outside this
 * machine). It holds the device's GATT attribute table (services, characteristics, their values
 * and which ones the phone enabled notifications on), advertises its service UUIDs to the scans
 * running on Robolectric's shadow scanner, accepts the phone's connectGatt and answers it through
 * FakeGattShadow. Subclasses give the device its own behaviour in onRead/onWrite or with
 * per-characteristic write handlers. The device has its own thread for what it does by itself.
 */
package com.brirerex.ble2.devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

public class FakeBleDevice {

    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    public final String name;
    /** RSSI reported in advertisements and to readRemoteRssi. */
    public volatile int rssi = -60;
    /** Largest MTU the device accepts. */
    public volatile int maxMtu = 247;
    /** While false the device ignores connection attempts (out of range). */
    public volatile boolean connectable = true;
    /** GATT status that the phone's service discovery ends with. */
    public volatile int discoveryStatus = BluetoothGatt.GATT_SUCCESS;

    final List<BluetoothGattService> services = new CopyOnWriteArrayList<>();
    private final List<UUID> advertised;
    private final Map<UUID, byte[]> values = new ConcurrentHashMap<>();
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new ConcurrentHashMap<>();
    private final Map<UUID, Consumer<byte[]>> writeHandlers = new ConcurrentHashMap<>();
    private final Set<UUID> notifying = ConcurrentHashMap.newKeySet();
    private final ExecutorService thread;
    private volatile FakeGattShadow link;

    /** A device at this address (upper case), advertising these service UUIDs. */
    public FakeBleDevice(String address, String name, String... advertisedServices) {
        this.name = name;
        this.advertised = Arrays.stream(advertisedServices).map(UUID::fromString).collect(java.util.stream.Collectors.toList());
        device = adapter().getRemoteDevice(address);
        if (name != null) {
            shadowOf(device).setName(name);
        }
        thread = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "FakeBleDevice " + address);
            t.setDaemon(true);
            return t;
        });
        shadowOf(device).setGattConnectionInterceptor(this::connectionRequested);
    }

    public static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    /* ---------------- attribute table ---------------- */

    public BluetoothGattService addService(String uuid) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(service);
        return service;
    }

    /** Adds a characteristic; one that notifies or indicates gets its 0x2902 descriptor. */
    public BluetoothGattCharacteristic addCharacteristic(BluetoothGattService service, String uuid, int properties, byte[] value) {
        int permissions = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, permissions);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
        characteristics.put(characteristic.getUuid(), characteristic);
        values.put(characteristic.getUuid(), value == null ? new byte[0] : value.clone());
        return characteristic;
    }

    /** The value the device holds for this characteristic. */
    public byte[] value(String uuid) {
        return values.get(UUID.fromString(uuid)).clone();
    }

    public void setValue(String uuid, byte[] value) {
        values.put(UUID.fromString(uuid), value.clone());
    }

    /** Stores the value and notifies it when the phone is linked and enabled notifications. */
    public void notify(String uuid, byte[] value) {
        UUID key = UUID.fromString(uuid);
        values.put(key, value.clone());
        FakeGattShadow l = link;
        if (l != null && l.isLinked() && notifying.contains(key)) {
            l.notifyChanged(characteristics.get(key), value.clone());
        }
    }

    public boolean isNotifying(String uuid) {
        return notifying.contains(UUID.fromString(uuid));
    }

    /** Writes to this characteristic go to the handler instead of onWrite. */
    public void onWriteTo(String uuid, Consumer<byte[]> handler) {
        writeHandlers.put(UUID.fromString(uuid), handler);
    }

    /** What the phone reads; the stored value unless a subclass computes it. */
    protected byte[] onRead(UUID uuid) {
        return values.get(uuid).clone();
    }

    /** What the device does with a write; stores the value unless a subclass does more. */
    protected void onWrite(UUID uuid, byte[] value) {
        values.put(uuid, value);
    }

    protected void onConnected() {
    }

    protected void onDisconnected() {
    }

    byte[] read(UUID uuid) {
        return onRead(uuid);
    }

    void write(UUID uuid, byte[] value) {
        Consumer<byte[]> handler = writeHandlers.get(uuid);
        if (handler != null) {
            handler.accept(value);
        } else {
            onWrite(uuid, value);
        }
    }

    void descriptorWritten(BluetoothGattDescriptor descriptor, byte[] value) {
        if (!CCCD.equals(descriptor.getUuid())) {
            return;
        }
        UUID key = descriptor.getCharacteristic().getUuid();
        if (value != null && value.length > 0 && value[0] != 0) {
            notifying.add(key);
        } else {
            notifying.remove(key);
        }
    }

    /* ---------------- advertising ---------------- */

    /** Sends one advertisement to every running scan whose filters let it through. */
    public void advertise() {
        ScanResult result = new ScanResult(device, scanRecord(), rssi, System.nanoTime());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter().getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            if (scan.scanCallback() == null) {
                continue;
            }
            boolean pass = scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters()) {
                pass |= filter.matches(result);
            }
            if (pass) {
                scan.scanCallback().onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** Flags, the complete list of 128-bit service UUIDs and the complete local name. */
    ScanRecord scanRecord() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        if (!advertised.isEmpty()) {
            out.write(1 + 16 * advertised.size());
            out.write(0x07);
            for (UUID uuid : advertised) {
                ByteBuffer b = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
                b.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
                out.write(b.array(), 0, 16);
            }
        }
        if (name != null) {
            byte[] n = name.getBytes(StandardCharsets.UTF_8);
            out.write(1 + n.length);
            out.write(0x09);
            out.write(n, 0, n.length);
        }
        try {
            // ScanRecord.parseFromBytes is hidden API.
            return (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class).invoke(null, (Object) out.toByteArray());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /* ---------------- link ---------------- */

    public boolean isConnected() {
        FakeGattShadow l = link;
        return l != null && l.isLinked();
    }

    /** The phone's current connection object, or null. */
    public BluetoothGatt gatt() {
        FakeGattShadow l = link;
        return l == null ? null : l.gatt();
    }

    /** connectGatt ran on the caller's thread; the link comes up once connectGatt has returned. */
    private void connectionRequested(BluetoothGatt gatt) {
        FakeGattShadow shadow = Shadow.extract(gatt);
        shadow.attach(this);
        if (!connectable) {
            return;
        }
        final Thread caller = Thread.currentThread();
        runOnDevice(() -> {
            awaitWaiting(caller);
            link = shadow;
            notifying.clear();
            shadow.setLinked(true);
            onConnected();
            shadow.callback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        });
    }

    /** The device ends the link itself (reset, out of range): the app hears it from the device's thread. */
    public void dropConnection() {
        runOnDevice(() -> {
            FakeGattShadow l = link;
            if (l != null && l.isLinked()) {
                l.setLinked(false);
                linkDropped();
                l.callback().onConnectionStateChange(l.gatt(), BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
    }

    void linkDropped() {
        notifying.clear();
        onDisconnected();
    }

    /* ---------------- the device's own thread ---------------- */

    public void runOnDevice(Runnable task) {
        thread.execute(task);
    }

    public void runOnDeviceLater(long millis, Runnable task) {
        thread.execute(() -> {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            task.run();
        });
    }

    /** Runs on the device's thread once the calling thread has returned and waits (an answer over the air). */
    public void runOnDeviceAfterCaller(Runnable task) {
        final Thread caller = Thread.currentThread();
        runOnDevice(() -> {
            awaitWaiting(caller);
            task.run();
        });
    }

    /** Waits until the device has done everything queued on its thread so far. */
    public void sync() {
        try {
            thread.submit(() -> { }).get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends the device's thread (test cleanup). */
    public void powerOff() {
        thread.shutdownNow();
    }

    /** Waits (at most 2 s) until the thread has left the call that asked the device, i.e. it polls or sleeps. */
    static void awaitWaiting(Thread caller) {
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            Thread.State state = caller.getState();
            if (state == Thread.State.TIMED_WAITING || state == Thread.State.WAITING || state == Thread.State.TERMINATED) {
                return;
            }
            Thread.yield();
        }
    }
}

/*
 * Drives the T3 plugin the way the web app does. Each method is posted with its JSON options
 * through App, and the bridge messages that come back are read, with a FakeThermometer answering
 * over Bluetooth. Every message collected in a test is kept in one list, so await can find a
 * call's answer whenever it arrives, and events can later pick out each message sent to one
 * listener. Each test first resets the SDK and Bluetooth through ThermoConnTestAccess, then makes
 * the thermometer, then starts the app. Device tests scan before they connect, because connect
 * accepts only an address the scan has seen.
 */
package com.elnotra.cordova;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.view.WindowManager;

import com.brirerex.ble2.devices.FakeBleDevice;
import com.brirerex.ble2.devices.FakeGattShadow;
import com.brirerex.ble2.devices.FakeThermometer;
import com.elnotra.cordova.ble.sdk.ThermoConnInterface;
import com.elnotra.cordova.ble.sdk.ThermoConnTestAccess;
import com.getcapacitor.JSArray;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** The T3 plugin's jobs, called from the web app through the bridge, against the stand-in thermometer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakeGattShadow.class)
public class T3Test {
    /**
     * Used both as the thermometer's address and as the toDevice option, so connect names the
     * device that advertises.
     */
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";

    private FakeThermometer thermo;
    private MainActivity activity;
    /**
     * Holds every bridge message returned by App.post or App.collect during the test, in arrival
     * order. Nothing is removed, so answers and listener events stay available to later lookups.
     */
    private final List<JSONObject> messages = new ArrayList<>();
    /**
     * Maps an event name to the callback id of its addListener call, which is the id each message
     * for that event carries.
     */
    private final Map<String, String> listeners = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        // Runs first so that the plugin started below talks to a freshly made SDK, with lowered
        // timeouts and granted permissions.
        ThermoConnTestAccess.setUpBluetooth();
        thermo = new FakeThermometer(ADDRESS);
        activity = App.start();
    }

    @After
    public void tearDown() {
        // Drops the thermometer's link and restores the SDK timeouts that setUp lowered.
        ThermoConnTestAccess.tearDownBluetooth(thermo);
    }

    /**
     * Posts one plugin call, keeps any messages the post already produced, and returns the call's
     * callback id as a string.
     */
    private String post(String method, String options) throws Exception {
        messages.addAll(App.post(activity, "T3", method, options));
        // App's static int field callbackId is read by reflection after App.post, so it gives the
        // id of the call just made.
        Field id = App.class.getDeclaredField("callbackId");
        id.setAccessible(true);
        return String.valueOf(id.getInt(null));
    }

    /** The first message for this callback, collecting until it comes. */
    private JSONObject await(String callbackId) throws Exception {
        // Gives the answer up to 40 collection rounds. Each round first checks every message
        // already held, so an answer that came back with the post itself is found without
        // collecting.
        for (int round = 0; round < 40; round++) {
            for (JSONObject message : messages) {
                if (callbackId.equals(message.optString("callbackId"))) {
                    return message;
                }
            }
            messages.addAll(App.collect(activity));
        }
        // Reached only when 40 collections brought nothing with this id.
        throw new AssertionError("nothing for callback " + callbackId);
    }

    private JSONObject call(String method, String options) throws Exception {
        return await(post(method, options));
    }

    /**
     * Each addListener is posted and not awaited; its id is kept so that events can find the
     * messages arriving later.
     */
    private void listen(String... events) throws Exception {
        for (String event : events) {
            listeners.put(event, post("addListener", "{\"eventName\":\"" + event + "\"}"));
        }
    }

    /**
     * Returns the event's messages among those collected so far. For an event never listened for,
     * the id is null; no message id equals null, so the list is empty.
     */
    private List<JSONObject> events(String event) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject message : messages) {
            if (message.optString("callbackId").equals(listeners.get(event))) {
                found.add(message);
            }
        }
        return found;
    }

    /**
     * Starts a scan, has the thermometer advertise and connects to ADDRESS, asserting that each
     * step succeeds.
     */
    private void connect() throws Exception {
        assertTrue(call("scan", "{}").getBoolean("success"));
        thermo.advertise();
        assertTrue(call("connect", "{\"toDevice\":\"" + ADDRESS + "\"}").getBoolean("success"));
    }

    @Test
    public void initializes() throws Exception {
        JSONObject answer = call("initialize", "{}");
        assertEquals("1.0.1", answer.getJSONObject("data").getString("value"));
    }

    @Test
    public void scansListsTheDeviceAndStops() throws Exception {
        assertTrue(call("scan", "{}").getBoolean("success"));
        thermo.advertise();
        JSONObject devices = call("getDevices", "{}").getJSONObject("data");
        assertEquals("[\"" + ADDRESS + "\"]", devices.getJSONArray("devices").toString());

        assertTrue(call("stopScan", "{}").getBoolean("success"));
        // The scanner's shadow must list no active scans once stopScan has answered.
        assertTrue(shadowOf(FakeBleDevice.adapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void connectsToAScannedAddressOnly() throws Exception {
        call("scan", "{}");
        thermo.advertise();
        // An address that was never advertised must be refused without any connection, before the
        // scanned one is accepted.
        JSONObject unknown = call("connect", "{\"toDevice\":\"AA:BB:CC:DD:EE:99\"}");
        assertFalse(unknown.getBoolean("success"));
        assertEquals("Corresponding peripheral not found", unknown.getJSONObject("error").getString("message"));
        assertFalse(thermo.isConnected());

        assertTrue(call("connect", "{\"toDevice\":\"" + ADDRESS + "\"}").getBoolean("success"));
        assertTrue(thermo.isConnected());
        // A successful connect leaves the thermometer linked and notifying on its MEASUREMENT
        // characteristic.
        assertTrue(thermo.isNotifying(FakeThermometer.MEASUREMENT));
    }

    @Test
    public void readsTheDeviceStatus() throws Exception {
        connect();
        // The status notification arrives before getDeviceStatus, so the call must return these
        // values, each field alongside its string form.
        thermo.notify(FakeThermometer.STATUS, FakeThermometer.status(1700000456L, 3, 4100, 0b110, 1, 4));
        JSONObject status = call("getDeviceStatus", "{}").getJSONObject("data");
        assertEquals(1700000456L, status.getLong("timestamp"));
        assertEquals(3, status.getInt("state"));
        assertEquals("home", status.getString("stateString"));
        assertEquals(4, status.getInt("deviceMode"));
        assertEquals("validation", status.getString("deviceModeString"));
        assertEquals(4100, status.getInt("batteryLevel"));
        assertEquals(1, status.getInt("batteryState"));
        assertEquals("low", status.getString("batteryStateString"));
        assertFalse(status.getBoolean("unSyncedLogs"));
        assertTrue(status.getBoolean("PSUEnable"));
        assertTrue(status.getBoolean("measureInProgress"));
    }

    @Test
    public void sendsCommandsAndClearsTheMeasurementBufferOnStart() throws Exception {
        connect();
        // The command byte comes first, then the data bytes, padded with zeros to five bytes. 255
        // becomes the signed byte -1, giving {3, 1, 2, -1, 0}.
        assertTrue(call("sendCommand", "{\"command\":3,\"data\":[1,2,255]}").getBoolean("success"));
        assertArrayEquals(new byte[] {3, 1, 2, -1, 0}, thermo.value(FakeThermometer.COMMANDS));

        // A measurement notified before the start command, which the buffer must not still hold
        // afterwards.
        thermo.notify(FakeThermometer.MEASUREMENT, new byte[] {1, 0, 0});
        // Command 1 with no data is written as {1, 0, 0, 0, 0}.
        assertTrue(call("sendCommand", "{\"command\":1}").getBoolean("success"));
        assertArrayEquals(new byte[] {1, 0, 0, 0, 0}, thermo.value(FakeThermometer.COMMANDS));
        // Lets the thermometer deliver what follows the start command. The buffer then holds three
        // entries, the first at 36100, and not the earlier notification.
        thermo.sync();
        JSArray buffer = ThermoConnTestAccess.measurementBuffer();
        assertEquals(3, buffer.length());
        assertEquals(36100, buffer.getJSONObject(0).getInt("Temperature"));
    }

    /**
     * Writes size random bytes to fw/<name>.bin as an ASCII base64 data URL. It returns the raw
     * bytes, which the device must later receive unchanged.
     */
    private byte[] firmwareFile(String name, int size) throws Exception {
        byte[] firmware = new byte[size];
        // The fixed seed 7 makes the firmware the same in every run.
        new Random(7).nextBytes(firmware);
        File file = new File(activity.getFilesDir(), "fw/" + name + ".bin");
        // Creates the fw directory first, since Files.write does not create parent directories.
        file.getParentFile().mkdirs();
        String text = "data:application/octet-stream;base64," + Base64.encodeToString(firmware, Base64.NO_WRAP);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.US_ASCII));
        return firmware;
    }

    @Test
    public void updatesTheFirmwareFromAFile() throws Exception {
        connect();
        byte[] firmware = firmwareFile("t3-2.5.0", 1000);
        listen("fotaDidProgress", "fotaDidSucceed", "fotaDidFail");
        // A filename with no file under fw is refused with success false.
        JSONObject missing = call("performFOTA", "{\"filename\":\"none\"}");
        assertFalse(missing.getBoolean("success"));

        // Posted and not awaited, because the outcome comes as a listener event; the test waits on
        // fotaDidSucceed instead.
        post("performFOTA", "{\"filename\":\"t3-2.5.0\"}");
        await(listeners.get("fotaDidSucceed"));
        // The plugin must decode the data URL back to exactly the bytes written, in order, on the
        // thermometer's BST link.
        assertArrayEquals(firmware, thermo.bst.received());
        assertEquals(FakeThermometer.STATE_FOTA_SUCCEED, thermo.value(FakeThermometer.STATUS)[4]);
        List<JSONObject> progress = events("fotaDidProgress");
        assertFalse(progress.isEmpty());
        // The last progress event must carry the same value the SDK reports from getProgress.
        assertEquals(progress.get(progress.size() - 1).getJSONObject("data").getInt("progress"), ThermoConnTestAccess.progress());
        assertTrue(events("fotaDidFail").isEmpty());
    }

    @Test
    public void abortsTheFirmwareUpdate() throws Exception {
        connect();
        firmwareFile("t3-2.5.0", 1000);
        listen("fotaDidSucceed", "fotaDidFail");
        // Pausing the BST transfer keeps the update from finishing before abortFOTA arrives.
        thermo.bst.setPaused(true);
        post("performFOTA", "{\"filename\":\"t3-2.5.0\"}");
        assertTrue(call("abortFOTA", "{}").getBoolean("success"));
        // An aborted update is reported through fotaDidFail, and fotaDidSucceed must never fire.
        await(listeners.get("fotaDidFail"));
        assertTrue(events("fotaDidSucceed").isEmpty());
    }

    @Test
    public void keepsTheScreenOnWhileAsked() throws Exception {
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertTrue(call("enableWakeLock", "{}").getBoolean("success"));
        // The window flag is checked only after App.idle has run the queued work.
        App.idle();
        // Masking with the flag checks that bit alone, whatever other window flags are set.
        assertEquals(keepOn, activity.getWindow().getAttributes().flags & keepOn);
        assertTrue(call("disableWakeLock", "{}").getBoolean("success"));
        App.idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & keepOn);
    }
}

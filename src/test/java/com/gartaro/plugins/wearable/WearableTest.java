/*
 * Drives the Wearable Cordova plugin end to end under Robolectric, against simulated bands whose
 * BLE traffic goes through FakeGattShadow. Each test posts plugin calls with App.post. It then
 * keeps collecting bridge messages from the main looper until the message with that call's
 * callback id arrives. Every collected message is kept in messages, so later helpers can count a
 * call's answers or read events back in order. FOTA tests first register listeners and map their
 * callback ids to event names, so the ordered event stream can be rebuilt from messages.
 */
package com.gartaro.plugins.wearable;

import static com.gartaro.plugins.wearable.devices.FakeWearable.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brirerex.ble2.devices.BstPeer;
import com.brirerex.ble2.devices.FakeGattShadow;
import com.elnotra.cordova.App;
import com.elnotra.cordova.MainActivity;
import com.gartaro.plugins.wearable.devices.FakeWearable;
import com.gartaro.plugins.wearable.devices.FakeWearable.LogBlock;
import com.gartaro.plugins.wearable.sdk.CMDWearableInterface;
import com.gartaro.plugins.wearable.sdk.WearableRig;
import com.gartaro.plugins.wearable.sdk.models.SDKError;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakeGattShadow.class)
public class WearableTest {
    private MainActivity activity;
    private FakeWearable band;
    /**
     * Every bridge message collected so far, across calls; answers() and fotaEvents() read it, and
     * startFota clears it.
     */
    private final List<JSONObject> messages = new ArrayList<>();
    /**
     * Callback id of each FOTA addListener call, mapped to the event name it listens for.
     */
    private final Map<String, String> listeners = new HashMap<>();

    @Before
    public void setUp() {
        WearableRig.setUp();
        activity = App.start();
        band = new FakeWearable("AA:BB:CC:DD:EE:01", "Band-01");
    }

    @After
    public void tearDown() throws Exception {
        WearableRig.tearDown();
        band.powerOff();
    }

    /** Posts a Wearable call and runs the main looper until its answer arrives. */
    private JSONObject call(String method, String options) throws Exception {
        // App.post returns the messages produced at once, so the answer may already be among them
        // before any looping.
        List<JSONObject> got = App.post(activity, "Wearable", method, options);
        // Read right after the post, so this is the id the call was given; another post in between
        // would replace it.
        String callbackId = lastCallbackId();
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            messages.addAll(got);
            for (JSONObject message : got) {
                if (callbackId.equals(message.optString("callbackId"))) {
                    return message;
                }
            }
            // Fails the test after 30 s of wall-clock time without a matching answer, instead of
            // looping forever.
            assertTrue("no answer to " + method, System.currentTimeMillis() < end);
            got = App.collect(activity);
        }
    }

    private static String lastCallbackId() throws Exception {
        // App keeps the last issued callback id in a private static int field, read here by
        // reflection.
        Field id = App.class.getDeclaredField("callbackId");
        id.setAccessible(true);
        return String.valueOf(id.getInt(null));
    }

    private JSONObject data(JSONObject answer) throws Exception {
        assertTrue(answer.toString(), answer.getBoolean("success"));
        // optJSONObject gives null when data is absent or not an object, so callers get an empty
        // object for calls that resolve without data.
        return answer.optJSONObject("data") == null ? new JSONObject() : answer.getJSONObject("data");
    }

    private String error(JSONObject answer) throws Exception {
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    /** How many answers the call posted last has got, once the looper has run a while longer. */
    private int answers() throws Exception {
        String callbackId = lastCallbackId();
        // Real sleep so that late or repeated answers to the same call have time to appear before
        // counting; 1 means the call answered exactly once.
        Thread.sleep(500);
        messages.addAll(App.collect(activity));
        return (int) messages.stream().filter(m -> callbackId.equals(m.optString("callbackId"))).count();
    }

    /** What the SDK's getProgress answers. */
    private static int progress() {
        AtomicInteger progress = new AtomicInteger();
        // The value is read right after the call returns, so this relies on the listener running
        // before getProgress returns; otherwise it reads 0.
        CMDWearableInterface.getInstance().getProgress(new CMDWearableInterface.FunctionCallbackListener() {
            public void onResult(SDKError error, Object appliance, int value) {}
            public void onResult(SDKError error, int value, Object object) {}
            public void onResult(SDKError error, Object object) {
                // A null result counts as 0, which the stalling thread in the log test treats as
                // no progress yet.
                progress.set(object == null ? 0 : (Integer) object);
            }
        });
        return progress.get();
    }

    private void connect() throws Exception {
        // The scan has to be running before the band advertises, or connecting by name would find
        // nothing.
        data(call("scan", "{}"));
        band.advertise();
        data(call("connect", "{\"toDevice\":\"Band-01\"}"));
    }

    @Test
    public void initializeAnswersTheSdkConfiguration() throws Exception {
        // The whole data object is compared as text, so an extra field would fail the test.
        assertEquals("{\"value\":\"\"}", data(call("initialize", "{}")).toString());
    }

    @Test
    public void scanListsTheAdvertisedWearablesByName() throws Exception {
        // Created before the first scan but advertises only after the scan period rolls over,
        // showing that a later round still adds devices.
        FakeWearable other = new FakeWearable("AA:BB:CC:DD:EE:02", "Band-00");
        data(call("scan", "{}"));
        // A second scan while one is running is rejected.
        assertEquals("Scanning Error", error(call("scan", "{}")));
        band.advertise();
        band.advertise();
        // Two advertisements from the same band give a single entry.
        assertEquals("[\"Band-01\"]", data(call("getDevices", "{}")).getJSONArray("devices").toString());
        ShadowSystemClock.advanceBy(Duration.ofMillis(5000)); // the scan period ends: the scanner starts the next round
        data(call("getDevices", "{}"));
        other.advertise();
        // Both names are now listed, Band-00 first.
        assertEquals("[\"Band-00\",\"Band-01\"]", data(call("getDevices", "{}")).getJSONArray("devices").toString());
        data(call("stopScan", "{}"));
        // Stopping a scan that no longer runs is rejected.
        assertEquals("Stop Scanning Error", error(call("stopScan", "{}")));
        other.powerOff();
    }

    @Test
    public void connectsByNameAndDisconnects() throws Exception {
        connect();
        assertTrue(band.isConnected());
        assertTrue(data(call("getIsConnected", "{}")).getBoolean("connected"));
        data(call("disconnect", "{}"));
        assertFalse(band.isConnected());
        assertFalse(data(call("getIsConnected", "{}")).getBoolean("connected"));
        // With no link the RSSI cannot be read, so the call rejects.
        assertEquals("getRSSI Error", error(call("getRSSI", "{}")));
        // The name must match a discovered device; an unknown name and a missing toDevice reject
        // with different messages.
        assertEquals("Corresponding peripheral not found", error(call("connect", "{\"toDevice\":\"Band-02\"}")));
        assertEquals("No peripheral name given", error(call("connect", "{}")));
    }

    @Test
    public void deviceStatusHasEveryStatusFieldAndFollowsNotifications() throws Exception {
        // Status is set before connecting so the first getDeviceStatus reads it; raw 365, 305 and
        // 725 come back as 36.5, 30.5 and 72.5, and each code also gets its String name.
        band.status(3, 1700000000L, true, 4, 3900, 2, 1, 87, 2, 365, 305, 725);
        // 0b101 sets bits 0 and 2, which getErrorStatus below reports as pmicConfigError and
        // ppgCommError true, with tempCommError false.
        band.errors(0b101);
        connect();
        // Compared as a string, so field order must match as well as values.
        assertEquals("{\"timestamp\":1700000000,\"state\":4,\"stateString\":\"Measuring\",\"deviceMode\":3,"
                + "\"deviceModeString\":\"User\",\"logsToRead\":true,\"batteryVoltage\":3900,\"batteryPercent\":87,"
                + "\"psuTsFault\":2,\"psuTsFaultString\":\"Cold\",\"batteryStatus\":1,\"batteryStatusString\":\"Warning\","
                + "\"measurementMode\":2,\"measurementModeString\":\"TemperatureMotionPPG\",\"tempSen\":36.5,"
                + "\"tempMBO\":30.5,\"heartRate\":72.5}", data(call("getDeviceStatus", "{}")).toString());
        // Changed after connecting: the next getDeviceStatus must show the new state and
        // logsToRead flag.
        band.status(3, 1700000060L, false, 7, 3800, 0, 0, 80, 1, 360, 300, 700);
        JSONObject status = data(call("getDeviceStatus", "{}"));
        assertEquals("FotaSucceed", status.getString("stateString"));
        assertFalse(status.getBoolean("logsToRead"));
        assertEquals("{\"pmicConfigError\":true,\"tempCommError\":false,\"ppgCommError\":true}",
                data(call("getErrorStatus", "{}")).toString());
    }

    @Test
    public void sendCommandWritesTheCommandAndFourDataBytes() throws Exception {
        connect();
        data(call("sendCommand", "{\"command\":4,\"data\":[1,-2,300]}"));
        // The command byte comes first, then exactly four data bytes: each value keeps only its
        // low byte (-2 becomes 0xFE, 300 becomes 0x2C), and the missing fourth value is 0.
        assertArrayEquals(new byte[] {4, 1, (byte) 0xFE, 0x2C, 0}, band.commands.get(band.commands.size() - 1));
    }

    @Test
    public void deviceInformationIsReadFromTheDevice() throws Exception {
        // All values are set before connecting, and each getter below reads its own one back.
        band.setValue(FakeWearable.SERIAL, text("SN-7734", 16));
        // RSSI is a single byte, read back as 58.
        band.setValue(FakeWearable.RSSI, new byte[] {58});
        band.setValue(FakeWearable.MACHINE_NAME, text("Night band", 20));
        band.setValue(FakeWearable.MANUFACTURER, text("Maker Co", 20));
        band.setValue(FakeWearable.MODEL, text("WB-2", 20));
        band.setValue(FakeWearable.HARDWARE, text("rev C", 20));
        band.setValue(FakeWearable.SOFTWARE, text("2.4.1", 20));
        band.setValue(FakeWearable.FIRMWARE, text("7.0.3", 20));
        connect();
        assertEquals("SN-7734", data(call("getSerialNumber", "{}")).getString("serialNumber"));
        assertEquals(58, data(call("getRSSI", "{}")).getInt("rssi"));
        assertEquals("Night band", data(call("getDeviceName", "{}")).getString("deviceName"));
        assertEquals("Maker Co", data(call("getManufacturerName", "{}")).getString("manufacturerName"));
        assertEquals("WB-2", data(call("getModelNumber", "{}")).getString("modelNumber"));
        assertEquals("rev C", data(call("getHardwareRevision", "{}")).getString("hardwareRevision"));
        assertEquals("2.4.1", data(call("getSoftwareRevision", "{}")).getString("softwareRevision"));
    }

    @Test
    public void diagnosticsMergeCountersAAndB() throws Exception {
        long[] a = {1700000000L, 3600, 1700003600L, 12, 3, 4, 5, 6, 7, 8, 9, 250, 251, 300, 2};
        long[] b = {86400, 7200, 3600, 1800, 40, 41, 42, 43, 44, 45, 1125, 47, 1375};
        band.diagnostics(a, b);
        connect();
        JSONObject diagnostics = data(call("getDiagnostics", "{}"));
        // 15 counters from A plus 13 from B give 28 keys.
        assertEquals(28, diagnostics.length());
        for (Iterator<String> keys = diagnostics.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Each key starts with a two-digit position: 00 to 14 index a, and 15 to 27 index b at
            // k - 15.
            int k = Integer.parseInt(key.substring(0, 2));
            // Keys 25 and 27 (b[10] = 1125, b[12] = 1375) are expected divided by 1000, as 1.125
            // and 1.375; all other keys as given.
            double expected = k < 15 ? a[k] : k == 25 || k == 27 ? b[k - 15] / 1000.0 : b[k - 15];
            assertEquals(key, expected, diagnostics.getDouble(key), 0);
        }
    }

    @Test
    public void logsComeOverBstWithAndWithoutVoltage() throws Exception {
        // Log 1700000000 holds two blocks, index 0 filled and index 1 empty; log 1700003600 holds
        // one empty block.
        LogBlock first = new LogBlock(0, 1700000000L);
        first.voltage = 3850;
        first.heartRates[0] = 72;
        first.heartRates[1] = 75;
        first.heartRateMax = 80;
        first.heartRateMin = 60;
        first.skinTemps[0] = 3412;
        first.ambientTemps[0] = -150;
        first.armMovements[0] = 5;
        first.armTaps[0] = 1;
        first.armRotations[0] = 2;
        band.addLog("1700000000", first, new LogBlock(1, 1700000000L));
        band.addLog("1700003600", new LogBlock(0, 1700003600L));
        band.debugLog = "boot ok".getBytes(StandardCharsets.US_ASCII);
        connect();

        // Both indexes come back in the order they were added.
        assertEquals("[\"1700000000\",\"1700003600\"]", data(call("getLogsIndexes", "{}")).getJSONArray("indexes").toString());
        // The band stalls after the log's first batch of 360 bytes until the SDK's progress shows it.
        AtomicInteger stalledAt = new AtomicInteger();
        AtomicInteger nexts = new AtomicInteger();
        // Every CMD frame still reaches the BST peer; only the second frame starting with 0x02
        // also pauses the peer first.
        band.onWriteTo(BstPeer.CMD, frame -> {
            if (frame[0] == 0x02 && nexts.incrementAndGet() == 2) {
                band.bst.setPaused(true);
                // The helper thread polls the SDK's progress every 50 ms for up to 20 s and keeps
                // the first nonzero value. It then resumes the peer, so the transfer can only
                // finish after progress was seen.
                new Thread(() -> {
                    for (long end = System.currentTimeMillis() + 20000; stalledAt.get() == 0 && System.currentTimeMillis() < end; ) {
                        LockSupport.parkNanos(50_000_000L);
                        stalledAt.set(progress());
                    }
                    band.bst.setPaused(false);
                }).start();
            }
            band.bst.command(frame);
        });
        JSONObject log = data(call("getLog", "{\"index\":\"1700000000\"}"));
        // 360 of 702 bytes as an integer percentage: 36000 / 702 = 51.
        assertEquals(360 * 100 / 702, stalledAt.get());
        assertEquals(702, log.getInt("size"));
        assertEquals("[{\"timestamp\":1700000000,\"hours\":[{\"index\":0,\"voltage\":3850,\"heartRates\":[72,75],"
                + "\"heartRateMin\":60,\"heartRateMax\":80,\"skinTemps\":[3412],\"ambientTemps\":[-150],\"armTaps\":[1],"
                + "\"armRotations\":[2],\"armMovements\":[5]},{\"index\":1,\"voltage\":0,\"heartRates\":[],"
                + "\"heartRateMin\":0,\"heartRateMax\":0,\"skinTemps\":[],\"ambientTemps\":[],\"armTaps\":[],"
                + "\"armRotations\":[],\"armMovements\":[]}]}]", log.getJSONArray("logs").toString());

        // The band now sends blocks without voltage, matching the voltage:false request.
        band.voltageInLogs = false;
        JSONObject fresh = data(call("getNewLogs", "{\"voltage\":false,\"asJson\":true}"));
        // 702 covered the first log's two blocks with voltage (351 each); without voltage, all
        // three blocks of both logs come at 349 bytes each, 1047 in total.
        assertEquals(3 * 349, fresh.getInt("size"));
        // With asJson the logs arrive as JSON text that has to be parsed, unlike getLog's array.
        JSONArray hours = new JSONArray(fresh.getString("logs"));
        assertEquals(2, hours.length());
        JSONObject block = hours.getJSONObject(0).getJSONArray("hours").getJSONObject(0);
        // Voltage reads 0 when the band does not send it.
        assertEquals(0, block.getInt("voltage"));
        assertEquals("[72,75]", block.getJSONArray("heartRates").toString());
        assertEquals(1700003600L, hours.getJSONObject(1).getLong("timestamp"));
        // getAllLogs still returns both logs.
        assertEquals(2, data(call("getAllLogs", "{\"voltage\":false}")).getJSONArray("logs").length());

        JSONObject debug = data(call("getRawDebugLog", "{}"));
        // The raw debug bytes come back Base64-encoded, with their byte count of 7 for "boot ok".
        assertEquals(Base64.getEncoder().encodeToString("boot ok".getBytes(StandardCharsets.US_ASCII)), debug.getString("b64LogData"));
        assertEquals(7, debug.getInt("size"));

        assertTrue(data(call("ackLogs", "{}")).getBoolean("success"));
        // Acknowledging empties the band's unread set.
        assertTrue(band.unread.isEmpty());
    }

    @Test
    public void anEmptyAnswerGivesEmptyLogsAndAnErrorAnswerRejects() throws Exception {
        connect();
        // With no logs on the band, these calls resolve with empty values; only getLog for an
        // index that does not exist rejects.
        assertEquals(0, data(call("getLogsIndexes", "{}")).getJSONArray("indexes").length());
        assertEquals("{\"logs\":[],\"size\":0}", data(call("getNewLogs", "{}")).toString());
        assertEquals("{\"b64LogData\":\"\",\"size\":0}", data(call("getRawDebugLog", "{}")).toString());
        assertEquals("BST transaction failed to complete properly", error(call("getLog", "{\"index\":\"1700000000\"}")));
    }

    @Test
    public void aBandThatNeverAnswersFailsEachLogRequestOnce() throws Exception {
        connect();
        // Every write to TRANSFER is answered with Busy, so no log transfer can start.
        band.onWriteTo(FakeWearable.TRANSFER, frame -> band.setValue(FakeWearable.TRANSFER, text("Busy", 15)));
        for (String method : new String[] {"getLog", "getRawDebugLog"}) {
            // The call rejects with code 20, and answers() then checks that it answered once and
            // not again later.
            assertEquals("20", call(method, "{\"index\":\"1700000000\"}").getJSONObject("error").getString("code"));
            assertEquals(1, answers());
        }
    }

    @Test
    public void anIndexRequestFailsWhenTheLinkIsLostAfterTheAnswer() throws Exception {
        band.powerOff();
        // Replaces the band with one that drops the link right after any TRANSFER read whose value
        // starts with 'S'.
        band = new FakeWearable("AA:BB:CC:DD:EE:01", "Band-01") {
            @Override
            protected byte[] onRead(UUID uuid) {
                byte[] value = super.onRead(uuid);
                if (uuid.equals(UUID.fromString(TRANSFER)) && value[0] == 'S') {
                    dropConnection(); // the band goes out of range right after its Success answer
                    sync();
                }
                return value;
            }
        };
        band.addLog("1700000000", new LogBlock(0, 1700000000L));
        connect();
        // The index request gets its answer from the band but still fails, because the link is
        // gone.
        assertEquals("Error setting value BST transaction failed to complete properly", error(call("getLogsIndexes", "{}")));
    }

    /** Writes the firmware file as the web app does and starts FOTA listening to its events. */
    private File startFota(byte[] firmware) throws Exception {
        File file = new File(activity.getFilesDir(), "fw/band-2.bin");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("data:application/octet-stream;base64," + Base64.getEncoder().encodeToString(firmware))
                .getBytes(StandardCharsets.US_ASCII));
        // Each listener's id is recorded right after its own post, before the next post replaces
        // it.
        for (String event : new String[] {"fotaDidProgress", "fotaDidSucceed", "fotaDidFail"}) {
            App.post(activity, "Wearable", "addListener", "{\"eventName\":\"" + event + "\"}");
            listeners.put(lastCallbackId(), event);
        }
        // Clears earlier messages so fotaEvents starts from performFOTA's first output.
        messages.clear();
        messages.addAll(App.post(activity, "Wearable", "performFOTA", "{\"filename\":\"file://" + file.getPath() + "\"}"));
        return file;
    }

    /** Runs the main looper until an event ending FOTA has come; returns the events' names in order. */
    private String fotaEvents() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        String events = "";
        // Walks messages in arrival order and collects more when all have been read; messages
        // whose callback id is not a listener's map to null and are skipped. Stops once the last
        // name ends in Succeed or Fail.
        for (int seen = 0; !events.endsWith("Succeed") && !events.endsWith("Fail"); seen++) {
            while (seen == messages.size()) {
                assertTrue("FOTA did not end: " + events, System.currentTimeMillis() < end);
                messages.addAll(App.collect(activity));
            }
            String event = listeners.get(messages.get(seen).optString("callbackId"));
            events += event == null ? "" : (events.isEmpty() ? "" : " ") + event;
        }
        return events;
    }

    @Test
    public void fotaSendsTheFileOverBstWithProgress() throws Exception {
        byte[] firmware = new byte[200];
        // A fixed seed keeps the firmware bytes the same on every run.
        new Random(7).nextBytes(firmware);
        connect();
        File file = startFota(firmware);
        String events = fotaEvents();
        // At least one progress event, then success.
        assertTrue(events, events.matches("(fotaDidProgress )+fotaDidSucceed"));
        // The peer receives exactly the file's bytes as stored.
        assertArrayEquals(Files.readAllBytes(file.toPath()), band.bst.received());
    }

    @Test
    public void fotaFailsWhenTheLinkDropsDuringTheTransfer() throws Exception {
        connect();
        // Every write to SND drops the link, so the transfer breaks at its first SND write.
        band.onWriteTo(BstPeer.SND, frame -> band.dropConnection());
        startFota(new byte[200]);
        // It fails without any progress event.
        assertEquals("fotaDidFail", fotaEvents());
        startFota(new byte[200]); // the link is still down: BST cannot start
        assertTrue(fotaEvents().endsWith("fotaDidFail"));
    }

    @Test
    public void aLogRequestStopsARunningFotaWhichFailsAndCanStartAgain() throws Exception {
        connect();
        // With the BST peer paused, FOTA cannot finish before the log request arrives.
        band.bst.setPaused(true);
        startFota(new byte[200]);
        // The log request is still answered, with an empty list, while FOTA runs, and the running
        // FOTA then fails.
        assertEquals(0, data(call("getLogsIndexes", "{}")).getJSONArray("indexes").length());
        String events = fotaEvents();
        assertTrue(events, events.endsWith("fotaDidFail"));
        band.bst.setPaused(false);
        startFota(new byte[200]);
        events = fotaEvents();
        // Progress events are optional here; only the final success is required.
        assertTrue(events, events.matches("(fotaDidProgress )*fotaDidSucceed"));
    }
}

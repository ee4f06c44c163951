/*
 * Calls the ThermoConn SDK directly, with a FakeThermometer answering over Bluetooth, and checks
 * what each callback returns. Most calls go through await, which hands the SDK a callback, blocks
 * on a latch until it fires, and returns the error and the data; get also asserts that there was
 * no error. setUpBluetooth swaps in a new SDK singleton and lowers the SDK timeouts, and
 * tearDownBluetooth drops the link and puts the timeouts back. These two and await are static and
 * package-visible, so ThermoConnTestAccess can lend them to the plugin tests. Device tests connect
 * first: they scan with an Activity, let the thermometer advertise, and connect to the first
 * device found.
 */
package com.elnotra.cordova.ble.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.BLEInterface;
import com.brirerex.ble2.devices.FakeBleDevice;
import com.brirerex.ble2.devices.FakeGattShadow;
import com.brirerex.ble2.devices.FakeThermometer;
import com.elnotra.cordova.ble.sdk.models.CBrightnessConfig;
import com.elnotra.cordova.ble.sdk.models.CCommands;
import com.elnotra.cordova.ble.sdk.models.CDeviceStatus;
import com.elnotra.cordova.ble.sdk.models.CLogs;
import com.elnotra.cordova.ble.sdk.models.CMachineName;
import com.elnotra.cordova.ble.sdk.models.CMeasurementStatus;
import com.elnotra.cordova.ble.sdk.models.CUIConfig;
import com.elnotra.cordova.ble.sdk.models.CUsername;
import com.elnotra.cordova.ble.sdk.models.SDKError;
import com.getcapacitor.JSArray;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The ThermoConn SDK calls the T3 plugin does not use, against the stand-in thermometer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakeGattShadow.class)
public class ThermoConnTest {
    static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    /**
     * Captured once, when the class loads and before any setUpBluetooth lowers the timeouts, so
     * tearDownBluetooth can restore the originals. The four entries are kept in the order
     * tearDownBluetooth reads them back.
     */
    private static final int[] TIMEOUTS = {AbstractCharacteristicHelper.READ_TIMEOUT, AbstractCharacteristicHelper.WRITE_TIMEOUT,
            BLEInterface.CALLBACK_TIMEOUT, BLEInterface.GATT_CONNECTION_TIMEOUT};

    private FakeThermometer thermo;
    private ThermoConnInterface sdk;

    @Before
    public void setUp() throws Exception {
        setUpBluetooth();
        thermo = new FakeThermometer(ADDRESS);
        // getInstance returns the instance that setUpBluetooth has just put in place.
        sdk = ThermoConnInterface.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        tearDownBluetooth(thermo);
    }

    /** Grants Bluetooth, lowers the SDK's timeouts and gives the SDK singleton a fresh state. */
    static void setUpBluetooth() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(FakeBleDevice.adapter()).setEnabled(true);
        // Lowered to 1000 so that a read, write, callback or connection that never comes ends
        // quickly instead of holding the test up.
        AbstractCharacteristicHelper.READ_TIMEOUT = 1000;
        AbstractCharacteristicHelper.WRITE_TIMEOUT = 1000;
        BLEInterface.CALLBACK_TIMEOUT = 1000;
        BLEInterface.GATT_CONNECTION_TIMEOUT = 1000;
        // The private constructor builds a new SDK object that replaces m_instance, so no
        // connection, device list or buffer from an earlier test carries over into getInstance's
        // result.
        Constructor<ThermoConnInterface> fresh = ThermoConnInterface.class.getDeclaredConstructor();
        fresh.setAccessible(true);
        Field instance = ThermoConnInterface.class.getDeclaredField("m_instance");
        instance.setAccessible(true);
        instance.set(null, fresh.newInstance());
    }

    /** Ends the link (which stops a BST worker) and restores the timeouts. */
    static void tearDownBluetooth(FakeBleDevice device) {
        device.dropConnection();
        device.sync();
        device.powerOff();
        // Restored from the values captured at class load, so later tests see the SDK's own
        // timeouts again.
        AbstractCharacteristicHelper.READ_TIMEOUT = TIMEOUTS[0];
        AbstractCharacteristicHelper.WRITE_TIMEOUT = TIMEOUTS[1];
        BLEInterface.CALLBACK_TIMEOUT = TIMEOUTS[2];
        BLEInterface.GATT_CONNECTION_TIMEOUT = TIMEOUTS[3];
    }

    /** Runs an SDK call and waits for its callback: {error, data}. */
    static Object[] await(java.util.function.Consumer<ThermoConnInterface.FunctionCallbackListener> call) throws InterruptedException {
        // Slot 0 receives the error and slot 1 the data.
        Object[] result = new Object[2];
        CountDownLatch done = new CountDownLatch(1);
        // The callback may fire on another thread. The latch's countDown happens before done.await
        // returns, so both writes are visible to the caller.
        call.accept((error, data) -> {
            result[0] = error;
            result[1] = data;
            done.countDown();
        });
        // A callback still missing after 10 seconds fails the test with "no answer" instead of
        // blocking it.
        assertTrue("no answer", done.await(10, TimeUnit.SECONDS));
        return result;
    }

    private ThermoConnDevice connect() throws Exception {
        // scan takes an Activity, so a fully set-up one is built just for it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        await(cb -> sdk.scan(cb, activity));
        thermo.advertise();
        // The first device the scan recorded is used; the thermometer is the only device
        // advertising.
        ThermoConnDevice found = sdk.getDevices().get(0);
        Object[] answer = await(cb -> sdk.connect(cb, found));
        assertNull(answer[0]);
        // A successful connect answers with a null error and the data true.
        assertEquals(true, answer[1]);
        return found;
    }

    /** Records a firmware update's log lines and its final result (100 or -1). */
    private static class Fota implements ThermoConnInterface.FOTACallbackListener {
        /**
         * StringBuffer synchronizes each append, so the waiting test can read the log while
         * callbacks add to it.
         */
        final StringBuffer log = new StringBuffer();
        /**
         * Completed by the first result marked finished. CompletableFuture ignores any later
         * completion, so a later result cannot change it.
         */
        final CompletableFuture<Integer> result = new CompletableFuture<>();
        public void onLog(String data) { log.append(data); }
        public void onFOTAResult(int progress, Boolean isFinished, Boolean isSuccess) {
            // Progress reports that are not finished are ignored.
            if (isFinished) result.complete(progress);
        }
    }

    /**
     * Works like await, but fails the test on any error and returns only the data.
     */
    private Object get(java.util.function.Consumer<ThermoConnInterface.FunctionCallbackListener> call) throws InterruptedException {
        Object[] answer = await(call);
        assertNull(answer[0]);
        return answer[1];
    }

    @Test
    public void connectsAndDisconnects() throws Exception {
        // Before any connect, the SDK reports not connected, with no error.
        assertEquals(false, get(sdk::getIsConnected));
        connect();
        assertTrue(thermo.isConnected());
        // A connect also turns on STATUS notifications.
        assertTrue(thermo.isNotifying(FakeThermometer.STATUS));
        assertEquals(true, get(sdk::getIsConnected));

        assertEquals(true, get(sdk::disconnect));
        assertFalse(thermo.isConnected());
        assertEquals(false, get(sdk::getIsConnected));
        // A second disconnect, with no device left, answers DeviceNotConnected.
        assertEquals(SDKError.SDKErrorType.DeviceNotConnected, ((SDKError) await(sdk::disconnect)[0]).getErrorCode());
    }

    @Test
    public void callsWithoutADeviceAnswerNotConnected() throws Exception {
        // Each of these eight calls, made before any connect, must answer DeviceNotConnected with
        // null data.
        for (java.util.function.Consumer<ThermoConnInterface.FunctionCallbackListener> call : java.util.List.<java.util.function.Consumer<ThermoConnInterface.FunctionCallbackListener>>of(
                sdk::getSerialNumber, sdk::getDeviceStatus, sdk::getDiagnostics, sdk::getLogs, sdk::getUIConfig,
                cb -> sdk.setMachineName(cb, new CMachineName("x")), sdk::getProgress, sdk::getMeasurementStatusBuffer)) {
            Object[] answer = await(call);
            assertEquals(SDKError.SDKErrorType.DeviceNotConnected, ((SDKError) answer[0]).getErrorCode());
            assertNull(answer[1]);
        }
        // abortFOTA reports the same error. resetMeasurementStatusBuffer takes no callback and
        // only must not throw.
        assertEquals(SDKError.SDKErrorType.DeviceNotConnected, ((SDKError) await(sdk::abortFOTA)[0]).getErrorCode());
        sdk.resetMeasurementStatusBuffer();
        Fota fota = new Fota();
        // An update started with no device must still finish, with progress -1, instead of
        // hanging.
        sdk.startFOTA(fota, new ByteArrayInputStream(new byte[100]));
        assertEquals(-1, (int) fota.result.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void stoppingAScanThatNeverStartedDoesNothing() {
        // Passes as long as stopScan returns without throwing on a scanner that never scanned.
        new ThermoConnScanner().stopScan();
    }

    @Test
    public void aGetterCalledOnConnectSuccessSeesTheDevice() throws Exception {
        await(cb -> sdk.scan(cb, Robolectric.buildActivity(Activity.class).setup().get()));
        thermo.advertise();
        Object[] seen = new Object[1];
        // The getter runs inside the connect callback, before the result is passed on, and seen[0]
        // is read only after await returns. It is therefore true only if the SDK already holds the
        // connected device when it reports success, and the getter has answered by then.
        await(cb -> sdk.connect((error, data) -> {
            sdk.getIsConnected((e, connected) -> seen[0] = connected);
            cb.onResult(error, data);
        }, sdk.getDevices().get(0)));
        assertEquals(true, seen[0]);
    }

    @Test
    public void readsTheDeviceInformation() throws Exception {
        connect();
        assertEquals("T3SN000000000042", ((com.elnotra.cordova.ble.sdk.models.CSerialNumber) get(sdk::getSerialNumber)).serial);
        // An error notification byte of 2 must read back through getErrorStatus as
        // highBatteryVoltage. The other values come straight from the thermometer's
        // characteristics.
        thermo.notify(FakeThermometer.ERROR, new byte[] {2});
        assertEquals("highBatteryVoltage", String.valueOf(((com.elnotra.cordova.ble.sdk.models.CErrorStatus) get(sdk::getErrorStatus)).error));
        assertEquals(200, ((com.elnotra.cordova.ble.sdk.models.CRSSI) get(sdk::getRSSI)).rSSIValue);
        assertEquals("Thermo", ((CMachineName) get(sdk::getMachineName)).name);
        assertEquals("Elnotra", ((com.elnotra.cordova.ble.sdk.models.CManufacturerName) get(sdk::getManufacturerName)).name);
        assertEquals("T3-100", ((com.elnotra.cordova.ble.sdk.models.CModelNumber) get(sdk::getModelNumber)).number);
        assertEquals("B", ((com.elnotra.cordova.ble.sdk.models.CHardwareRevision) get(sdk::getHardwareRevision)).version);
        assertEquals("2.4.1", ((com.elnotra.cordova.ble.sdk.models.CSoftwareRevision) get(sdk::getSoftwareRevision)).version);
    }

    @Test
    public void readsTheDiagnostics() throws Exception {
        connect();
        // The buffer holds 24 little-endian bytes. Nine shorts from 100 to 900 fill the first 18,
        // then the offset short, the gain short and two single bytes fill the last six.
        ByteBuffer diags = ByteBuffer.allocate(24).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        for (int i = 1; i <= 9; i++) {
            diags.putShort((short) (i * 100));
        }
        diags.putShort((short) -25).putShort((short) 15000).put((byte) 3).put((byte) 2);
        thermo.notify(FakeThermometer.DIAGNOSTICS, diags.array());

        // Answered as a JSON array whose first entry holds the parsed fields. PowerOnCounter is
        // the first short (100), MaxHoldMesSuccessCounter the fifth (500) and HWErrorCounter the
        // ninth (900).
        JSONObject d = ((JSArray) get(sdk::getDiagnostics)).getJSONObject(0);
        assertEquals(100, d.getInt("PowerOnCounter"));
        assertEquals(500, d.getInt("MaxHoldMesSuccessCounter"));
        assertEquals(900, d.getInt("HWErrorCounter"));
        assertEquals(-25, d.getInt("CalibrationOffset"));
        // The gain short 15000 must parse to 0.5, the byte 3 to NTCGroup, and the final byte 2 to
        // the algorithm name quickTest.
        assertEquals(0.5, d.getDouble("CalibrationGain"), 1e-6);
        assertEquals(3, d.getInt("NTCGroup"));
        assertEquals("quickTest", d.getString("AlgorithmIDString"));
    }

    @Test
    public void writesSettingsAndReadsThemBack() throws Exception {
        connect();
        get(cb -> sdk.setMachineName(cb, new CMachineName("Kitchen")));
        CUIConfig ui = new CUIConfig();
        ui.config.uIConfigFlags_TempFahrenheit = true;
        ui.language = CUIConfig.LanguageEnum.spanish;
        get(cb -> sdk.setUIConfig(cb, ui));
        get(cb -> sdk.setUsername(cb, new CUsername("Ada")));
        get(cb -> sdk.setBrightnessConfig(cb, new CBrightnessConfig((short) 80, (short) 10, (short) 20, (short) 30)));

        // With only the Fahrenheit flag set and Spanish chosen, the characteristic must hold
        // exactly these two bytes: 0b1000, then 2.
        assertArrayEquals(new byte[] {0b1000, 2}, thermo.value(FakeThermometer.UI_CONFIG));
        // Each setting is read back through its getter and must match what was written, while a
        // flag that was not set stays false.
        assertEquals("Kitchen", ((CMachineName) get(sdk::getMachineName)).name);
        CUIConfig readUi = (CUIConfig) get(sdk::getUIConfig);
        assertTrue(readUi.config.uIConfigFlags_TempFahrenheit);
        assertFalse(readUi.config.uIConfigFlags_LightFeedback);
        assertEquals(CUIConfig.LanguageEnum.spanish, readUi.language);
        assertEquals("Ada", ((CUsername) get(sdk::getUsername)).name);
        CBrightnessConfig brightness = (CBrightnessConfig) get(sdk::getBrightnessConfig);
        // The first brightness value written comes back as screen, and the fourth as logsButton.
        assertEquals(80, brightness.screen);
        assertEquals(30, brightness.logsButton);
    }

    @Test
    public void settingsWritesThatFailAnswerAnError() throws Exception {
        connect();
        // Each of the five characteristics that the setters below write is made to throw on write.
        for (String uuid : new String[] {FakeThermometer.UI_CONFIG, FakeThermometer.MACHINE_NAME, FakeThermometer.USERNAME, FakeThermometer.BRIGHTNESS, FakeThermometer.LOGS}) {
            // The write fails as Android's does (it throws) once the Bluetooth permission is withdrawn.
            thermo.onWriteTo(uuid, value -> { throw new SecurityException("refused"); });
        }
        for (java.util.function.Consumer<ThermoConnInterface.FunctionCallbackListener> call : java.util.List.<java.util.function.Consumer<ThermoConnInterface.FunctionCallbackListener>>of(
                cb -> sdk.setUIConfig(cb, new CUIConfig()), cb -> sdk.setMachineName(cb, new CMachineName("Kitchen")),
                cb -> sdk.setUsername(cb, new CUsername("Ada")), cb -> sdk.setBrightnessConfig(cb, new CBrightnessConfig((short) 1, (short) 1, (short) 1, (short) 1)),
                cb -> sdk.setLogs(cb, new CLogs(new byte[] {1})))) {
            // Each of the five setters must turn the thrown SecurityException into a
            // BLETagWriteError answer.
            assertEquals(SDKError.SDKErrorType.BLETagWriteError, ((SDKError) await(call)[0]).getErrorCode());
        }
    }

    @Test
    public void requestsALogRowAndGetsTheNotifiedRow() throws Exception {
        connect();
        // A zero-filled row at index 0 makes sure that requesting row 1 really selects the second
        // row.
        thermo.logRows.add(new byte[17]);
        // The 17 bytes run as follows: an int timestamp, a temperature short, one byte, three
        // shorts, a starting-temperature short, and two bytes. 36650 does not fit a signed short
        // and is stored as 0x8F2A, so the parser must read it unsigned; the JSON then gives 36.65,
        // and likewise 34000 gives 34.0.
        thermo.logRows.add(ByteBuffer.allocate(17).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(1700000123).putShort((short) 36650)
                .put((byte) 1).putShort((short) 12).putShort((short) 30).putShort((short) 45).putShort((short) 34000).put((byte) 2).put((byte) 1).array());
        get(cb -> sdk.setLogs(cb, new CLogs(new byte[] {1})));
        // Lets the thermometer notify the requested row before getLogs reads it.
        thermo.sync();

        // ThermoConnLog is an inner class, so it is created through the connected device.
        ThermoConnDevice.ThermoConnLog row = sdk.getDevice().new ThermoConnLog();
        assertTrue(row.parseFromRawData((CLogs) get(sdk::getLogs)));
        JSONObject json = row.toJSON();
        assertEquals(1700000123, json.getLong("TimeStamp"));
        assertEquals(36.65, json.getDouble("Temperature"), 1e-9);
        assertEquals(45, json.getInt("PredictionDuration"));
        assertEquals(34.0, json.getDouble("StartingTemperature"), 1e-9);
        // The prediction duration is the third of the three shorts after the single byte, and the
        // algorithm path is the first of the last two bytes.
        assertEquals(2, json.getInt("AlgorithmPath"));
    }

    @Test
    public void buffersTheMeasurementAfterAStartCommand() throws Exception {
        connect();
        get(cb -> sdk.setCommands(cb, new CCommands(CCommands.CommandEnum.start, new byte[4])));
        // Runs the measurement that the start command sets off, so that status, latest measurement
        // and buffer are filled before they are read.
        thermo.sync();

        // After the run the state is done, and the latest measurement is a success at 36800. The
        // buffer holds three entries, with 36100 as the first temperature and 2 as the second
        // status.
        assertEquals(CDeviceStatus.StateEnum.done, ((CDeviceStatus) get(sdk::getDeviceStatus)).state);
        CMeasurementStatus last = (CMeasurementStatus) get(sdk::getMeasurementStatus);
        assertEquals(CMeasurementStatus.StateEnum.success, last.state);
        assertEquals(36800, last.latestTemperature);
        JSArray buffer = (JSArray) get(sdk::getMeasurementStatusBuffer);
        assertEquals(3, buffer.length());
        assertEquals(36100, buffer.getJSONObject(0).getInt("Temperature"));
        assertEquals(2, buffer.getJSONObject(1).getInt("Status"));
    }

    @Test
    public void startFotaReportsATransferThatCouldNotStart() throws Exception {
        ThermoConnDevice device = connect();
        // With the link dropped and the drop processed, startFota cannot begin the transfer and
        // must return false.
        thermo.dropConnection();
        thermo.sync();
        assertFalse(device.startFota(ByteBuffer.wrap(new byte[100])));
    }

    @Test
    public void abortingWithProgressStillQueuedFailsTheUpdate() throws Exception {
        connect();
        Fota fota = new Fota();
        // 18 × 16 × 20 = 5760 bytes, enough that the abort below lands in the middle of the
        // transfer.
        sdk.startFOTA(fota, new ByteArrayInputStream(new byte[18 * 16 * 20]));
        // One ten-second deadline bounds both waits together.
        long end = System.currentTimeMillis() + 10000;
        // Waits for the log to report the BST connection, idling the main looper on each round so
        // that queued main-thread work can run.
        while (fota.log.indexOf("onBSTConnection") < 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle(); // the BST link comes up and sending begins
            Thread.sleep(10);
        }
        // Waits until at least 2 × 18 × 16 = 576 bytes have arrived, without idling the main
        // looper, so their progress reports stay queued.
        while (thermo.bst.received().length < 2 * 18 * 16 && System.currentTimeMillis() < end) {
            Thread.sleep(10); // batches go on; their progress waits on the main looper
        }
        // The abort must answer with no error while that progress is still queued.
        assertNull(await(sdk::abortFOTA)[0]);
        // Running the queued progress now must not turn the update into a success, so the final
        // result must still be -1.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, (int) fota.result.get(10, TimeUnit.SECONDS));
    }
}

package com.elnotra.cordova.ble.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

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

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The ThermoConn SDK calls the T3 plugin does not use, against the stand-in thermometer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakeGattShadow.class)
public class ThermoConnTest {
    static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    private static final int[] TIMEOUTS = {AbstractCharacteristicHelper.READ_TIMEOUT, AbstractCharacteristicHelper.WRITE_TIMEOUT,
            BLEInterface.CALLBACK_TIMEOUT, BLEInterface.GATT_CONNECTION_TIMEOUT};

    private FakeThermometer thermo;
    private ThermoConnInterface sdk;

    @Before
    public void setUp() throws Exception {
        setUpBluetooth();
        thermo = new FakeThermometer(ADDRESS);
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
        AbstractCharacteristicHelper.READ_TIMEOUT = 1000;
        AbstractCharacteristicHelper.WRITE_TIMEOUT = 1000;
        BLEInterface.CALLBACK_TIMEOUT = 1000;
        BLEInterface.GATT_CONNECTION_TIMEOUT = 1000;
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
        AbstractCharacteristicHelper.READ_TIMEOUT = TIMEOUTS[0];
        AbstractCharacteristicHelper.WRITE_TIMEOUT = TIMEOUTS[1];
        BLEInterface.CALLBACK_TIMEOUT = TIMEOUTS[2];
        BLEInterface.GATT_CONNECTION_TIMEOUT = TIMEOUTS[3];
    }

    /** Runs an SDK call and waits for its callback: {error, data}. */
    static Object[] await(java.util.function.Consumer<ThermoConnInterface.FunctionCallbackListener> call) throws InterruptedException {
        Object[] result = new Object[2];
        CountDownLatch done = new CountDownLatch(1);
        call.accept((error, data) -> {
            result[0] = error;
            result[1] = data;
            done.countDown();
        });
        assertTrue("no answer", done.await(10, TimeUnit.SECONDS));
        return result;
    }

    private ThermoConnDevice connect() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        await(cb -> sdk.scan(cb, activity));
        thermo.advertise();
        ThermoConnDevice found = sdk.getDevices().get(0);
        Object[] answer = await(cb -> sdk.connect(cb, found));
        assertNull(answer[0]);
        assertEquals(true, answer[1]);
        return found;
    }

    private Object get(java.util.function.Consumer<ThermoConnInterface.FunctionCallbackListener> call) throws InterruptedException {
        Object[] answer = await(call);
        assertNull(answer[0]);
        return answer[1];
    }

    @Test
    public void connectsAndDisconnects() throws Exception {
        assertEquals(false, get(sdk::getIsConnected));
        connect();
        assertTrue(thermo.isConnected());
        assertTrue(thermo.isNotifying(FakeThermometer.STATUS));
        assertEquals(true, get(sdk::getIsConnected));

        assertEquals(true, get(sdk::disconnect));
        assertFalse(thermo.isConnected());
        assertEquals(false, get(sdk::getIsConnected));
        assertEquals(SDKError.SDKErrorType.DeviceNotConnected, ((SDKError) await(sdk::disconnect)[0]).getErrorCode());
    }

    @Test
    public void callsWithoutADeviceAnswerNotConnected() throws Exception {
        for (java.util.function.Consumer<ThermoConnInterface.FunctionCallbackListener> call : java.util.List.<java.util.function.Consumer<ThermoConnInterface.FunctionCallbackListener>>of(
                sdk::getSerialNumber, sdk::getDeviceStatus, sdk::getDiagnostics, sdk::getLogs, sdk::getUIConfig,
                cb -> sdk.setMachineName(cb, new CMachineName("x")), sdk::getProgress)) {
            Object[] answer = await(call);
            assertEquals(SDKError.SDKErrorType.DeviceNotConnected, ((SDKError) answer[0]).getErrorCode());
            assertNull(answer[1]);
        }
    }

    @Test
    public void readsTheDeviceInformation() throws Exception {
        connect();
        assertEquals("T3SN000000000042", ((com.elnotra.cordova.ble.sdk.models.CSerialNumber) get(sdk::getSerialNumber)).serial);
        thermo.notify(FakeThermometer.ERROR, new byte[] {2});
        assertEquals("highBatteryVoltage", String.valueOf(((com.elnotra.cordova.ble.sdk.models.CErrorStatus) get(sdk::getErrorStatus)).error));
        assertEquals(200, ((com.elnotra.cordova.ble.sdk.models.CRSSI) get(sdk::getRSSI)).rSSIValue);
        assertEquals("Thermo", ((CMachineName) get(sdk::getMachineName)).name);
        assertEquals("Elnotra", ((com.elnotra.cordova.ble.sdk.models.CManufacturerName) get(sdk::getManufacturerName)).name);
        assertEquals("T3-100", ((com.elnotra.cordova.ble.sdk.models.CModelNumber) get(sdk::getModelNumber)).number);
        assertEquals("B", ((com.elnotra.cordova.ble.sdk.models.CHardwareRevision) get(sdk::getHardwareRevision)).version);
        assertEquals("2.4.1", ((com.elnotra.cordova.ble.sdk.models.CSoftwareRevision) get(sdk::getSoftwareRevision)).version);
    }
}

/*
 * Calls the CMDWearableInterface SDK directly, without the Cordova plugin, against a simulated
 * band. result() turns the SDK's listener callbacks into a blocking call: it waits up to 10 s for
 * an answer, requires no error and returns the answer object. The main test scans, connects to the
 * first device found, then reads and writes config, machine name, diagnostics and username. It
 * checks both what the SDK returns and what the band stores.
 */
package com.gartaro.plugins.wearable.sdk;

import static com.gartaro.plugins.wearable.devices.FakeWearable.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.brirerex.ble2.devices.FakeGattShadow;
import com.gartaro.plugins.wearable.devices.FakeWearable;
import com.gartaro.plugins.wearable.sdk.models.CDeviceConfig;
import com.gartaro.plugins.wearable.sdk.models.CDeviceStatus.BatteryStatusEnum;
import com.gartaro.plugins.wearable.sdk.models.CDiagnosticsCountersA;
import com.gartaro.plugins.wearable.sdk.models.CDiagnosticsCountersB;
import com.gartaro.plugins.wearable.sdk.models.CMachineName;
import com.gartaro.plugins.wearable.sdk.models.CUsername;
import com.gartaro.plugins.wearable.sdk.models.SDKError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakeGattShadow.class)
public class CMDWearableInterfaceTest {
    private final CMDWearableInterface sdk = CMDWearableInterface.getInstance();
    private FakeWearable band;
    /**
     * Volatile because the callback may run on an SDK thread while the test thread reads it
     * afterwards.
     */
    private volatile boolean connectedWhenAnswered;

    @Before
    public void setUp() {
        WearableRig.setUp();
        band = new FakeWearable("AA:BB:CC:DD:EE:01", "Band-01");
    }

    @After
    public void tearDown() throws Exception {
        WearableRig.tearDown();
        band.powerOff();
    }

    /** Calls the SDK and waits (the SDK may answer from its own thread) for the listener's result. */
    private Object result(Consumer<CMDWearableInterface.FunctionCallbackListener> sdkCall) throws Exception {
        // answer[0] holds the error and answer[1] the result, both guarded by the array's monitor.
        Object[] answer = new Object[2];
        sdkCall.accept(new CMDWearableInterface.FunctionCallbackListener() {
            // Both progress overloads forward to the two-argument one and drop the progress value.
            public void onResult(SDKError error, Object appliance, int progress) { onResult(error, appliance); }
            public void onResult(SDKError error, int progress, Object object) { onResult(error, object); }
            public void onResult(SDKError error, Object object) {
                // Recorded inside the callback, so it shows the link state that code running there
                // would see.
                connectedWhenAnswered = sdk.getIsConnected();
                synchronized (answer) {
                    answer[0] = error;
                    answer[1] = object;
                    answer.notifyAll();
                }
            }
        });
        synchronized (answer) {
            long end = System.currentTimeMillis() + 10000;
            // Ends once either slot is set or after 10 s; an answer with both null keeps it
            // waiting until the deadline, and null is then returned.
            while (answer[0] == null && answer[1] == null && System.currentTimeMillis() < end) {
                answer.wait(50);
            }
        }
        // Any SDK error fails the test.
        assertEquals(null, answer[0]);
        return answer[1];
    }

    @Test
    public void configMachineNameCountersAndUsernameGoThroughTheSdk() throws Exception {
        band.setValue(FakeWearable.CONFIG, new byte[] {2, 3, 0, 0});
        band.setValue(FakeWearable.USERNAME, text("alice", 13));
        band.diagnostics(new long[] {1700000000L, 3600, 1700003600L, 12, 3, 4, 5, 6, 7, 8, 9, 250, 251, 300, 2},
                new long[] {86400, 7200, 3600, 1800, 40, 41, 42, 43, 44, 45, 1125, 47, 1375});
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        result(listener -> sdk.scan(listener, activity));
        band.advertise();
        // Connects to the first discovered device, and the answer is Boolean true.
        assertEquals(true, result(listener -> sdk.connect(listener, sdk.getDevices().get(0))));
        assertTrue(connectedWhenAnswered); // the app may use the device from inside the callback

        CDeviceConfig config = (CDeviceConfig) result(sdk::getDeviceConfig);
        // The config bytes set before connecting come back as this HR sensor plus both temperature
        // sensors.
        assertEquals(CDeviceConfig.HRSensorTypeEnum.mAXIM_32664, config.hRSensor);
        assertTrue(config.temperatureSensor.tI_TMP117 && config.temperatureSensor.mAXIM_30208);

        result(listener -> sdk.setMachineName(listener, new CMachineName("Desk band")));
        // The band stores the name as 20-byte text, and reading it back gives the plain name.
        assertArrayEquals(text("Desk band", 20), band.value(FakeWearable.MACHINE_NAME));
        assertEquals("Desk band", ((CMachineName) result(sdk::getMachineName)).name);

        CDiagnosticsCountersA a = (CDiagnosticsCountersA) result(sdk::getDiagnosticsCountersA);
        // Fields follow the array positions: a[2] is lastFullChargeDate, a[10] pPGSensorErrors,
        // a[12] supervisionWDGResets, a[14] shipmodeEntry.
        assertEquals(1700003600L, a.lastFullChargeDate);
        assertEquals(9, a.pPGSensorErrors);
        assertEquals(251, a.supervisionWDGResets);
        assertEquals(2, a.shipmodeEntry);
        CDiagnosticsCountersB b = (CDiagnosticsCountersB) result(sdk::getDiagnosticsCountersB);
        assertEquals(1800, b.measStableTotalTime);
        // The SDK keeps 1375 raw; only the plugin's getDiagnostics divides it by 1000.
        assertEquals(1375, b.irRatioAvgUnstable);

        assertEquals("alice", ((CUsername) result(sdk::getUsername)).name);
        // setUsername answers with a non-null object, and the band then holds the name as 13-byte
        // text.
        assertNotNull(result(listener -> sdk.setUsername(listener, new CUsername("bob"))));
        assertArrayEquals(text("bob", 13), band.value(FakeWearable.USERNAME));
        assertEquals("bob", ((CUsername) result(sdk::getUsername)).name);
    }

    @Test
    public void batteryStatusCodesOutsideTheListAreUnknown() {
        // Code 4 is still a listed status, while 5 and 0xFF map to Unknown instead of failing.
        assertEquals(BatteryStatusEnum.Empty, BatteryStatusEnum.valueOf(4));
        assertEquals(BatteryStatusEnum.Unknown, BatteryStatusEnum.valueOf(5));
        assertEquals(BatteryStatusEnum.Unknown, BatteryStatusEnum.valueOf(0xFF));
    }
}

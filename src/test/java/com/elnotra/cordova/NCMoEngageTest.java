/*
 * Checks that starting MainActivity builds the MoEngage default instance from the NCMoEngage
 * config, with its app id, data centre, notification icons and live environment. It also checks
 * that no instance is built when the config has no appId. Each test clears the static instance
 * before it starts the app.
 */
package com.elnotra.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.moengage.capacitor.MoEInitializer;
import com.moengage.core.DataCenter;
import com.moengage.core.MoEngage;
import com.moengage.core.model.environment.MoEngageEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class NCMoEngageTest {

    /**
     * Sets the private static defaultInstance to null by reflection. Without this, an instance
     * left by an earlier test in the same run would still be returned and would defeat the null
     * check.
     */
    private static void reset() throws Exception {
        Field defaultInstance = MoEInitializer.class.getDeclaredField("defaultInstance");
        defaultInstance.setAccessible(true);
        defaultInstance.set(null, null);
    }

    @Test
    public void startInitialisesMoEngageFromTheConfiguredAppId() throws Exception {
        reset();
        App.start();
        MoEngage moEngage = MoEInitializer.getDefaultInstance();
        assertEquals("LOCALDEVAPPID", moEngage.getAppId());
        assertEquals(DataCenter.DATA_CENTER_2, moEngage.getDataCenter());
        assertEquals(R.drawable.logo_negative, moEngage.getNotificationConfig().getSmallIcon());
        assertEquals(R.drawable.logo_negative, moEngage.getNotificationConfig().getLargeIcon());
        assertEquals(MoEngageEnvironment.LIVE, moEngage.getEnvironmentConfig().getEnvironment());
    }

    @Test
    public void withoutAnAppIdMoEngageIsNotInitialised() throws Exception {
        reset();
        ConfiguredApp.start("NCMoEngage", "appId", null);
        assertNull(MoEInitializer.getDefaultInstance());
    }
}

package com.elnotra.cordova;

import static org.junit.Assert.assertEquals;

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

    @Test
    public void startInitialisesMoEngageFromTheConfiguredAppId() throws Exception {
        Field defaultInstance = MoEInitializer.class.getDeclaredField("defaultInstance");
        defaultInstance.setAccessible(true);
        defaultInstance.set(null, null);

        App.start();
        MoEngage moEngage = MoEInitializer.getDefaultInstance();
        assertEquals("LOCALDEVAPPID", moEngage.getAppId());
        assertEquals(DataCenter.DATA_CENTER_2, moEngage.getDataCenter());
        assertEquals(R.drawable.logo_negative, moEngage.getNotificationConfig().getSmallIcon());
        assertEquals(R.drawable.logo_negative, moEngage.getNotificationConfig().getLargeIcon());
        assertEquals(MoEngageEnvironment.LIVE, moEngage.getEnvironmentConfig().getEnvironment());
    }
}

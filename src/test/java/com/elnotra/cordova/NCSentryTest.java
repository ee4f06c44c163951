/*
 * Checks how starting MainActivity sets up Sentry from the NCSentry config: DSN, environment and a
 * sample rate of 1.0 by default, 0.2 when the environment is prod, and Sentry left disabled
 * without a DSN. It also checks that the app's beforeSend callback fingerprints an error by the
 * cause of its cause.
 */
package com.elnotra.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.sentry.Hint;
import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryOptions;
import io.sentry.protocol.SentryException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class NCSentryTest {

    @Test
    public void startInitialisesSentryFromTheConfig() {
        App.start();
        assertTrue(Sentry.isEnabled());
        SentryOptions options = Sentry.getCurrentScopes().getOptions();
        assertEquals("http://publickey@127.0.0.1:9/1", options.getDsn());
        assertEquals("dev", options.getEnvironment());
        assertEquals(1.0, options.getSampleRate(), 0);
    }

    @Test
    public void aMockErrorIsSentGroupedByTheCauseOfItsCause() throws Exception {
        MainActivity activity = App.start();
        SentryOptions options = Sentry.getCurrentScopes().getOptions();
        // Wraps the app's beforeSend so that every event it returns is also recorded. The list is
        // copy-on-write because events may be sent on another thread while the test polls it.
        SentryOptions.BeforeSendCallback beforeSend = options.getBeforeSend();
        List<SentryEvent> sent = new CopyOnWriteArrayList<>();
        options.setBeforeSend((event, hint) -> {
            SentryEvent result = beforeSend.execute(event, hint);
            sent.add(result);
            return result;
        });

        // mockError sends no answer to JS, so the post returns no messages. The event is awaited
        // below for up to 300 polls of 10 ms each, about three seconds.
        assertTrue(App.post(activity, "NCSentry", "mockError", "{}").isEmpty());
        for (int i = 0; i < 300 && sent.isEmpty(); i++) {
            Thread.sleep(10);
        }
        SentryEvent event = sent.get(0);
        // The fingerprint is the toString of the innermost exception of the three-level chain.
        assertEquals(Collections.singletonList("java.lang.IllegalStateException: oh la la"), event.getFingerprints());
        List<SentryException> exceptions = event.getExceptions();
        // Reversed: the thrown exception first, its cause's cause last.
        assertEquals("RuntimeException", exceptions.get(0).getType());
        assertEquals("IllegalStateException", exceptions.get(2).getType());

        // A cause chain shorter than two levels keeps the default grouping.
        assertNull(beforeSend.execute(new SentryEvent(new IllegalStateException("x", new Exception())), new Hint()).getFingerprints());
    }

    @Test
    public void prodSamplesAFifth() throws Exception {
        ConfiguredApp.start("NCSentry", "envName", "prod");
        // With envName set to prod, the rate drops from 1.0 to 0.2.
        assertEquals(0.2, Sentry.getCurrentScopes().getOptions().getSampleRate(), 0);
    }

    @Test
    public void withoutADsnSentryStaysOff() throws Exception {
        // Sentry is closed first because an earlier test in the same run may have left it enabled,
        // which would make isEnabled true whatever this start does.
        Sentry.close();
        ConfiguredApp.start("NCSentry", "sentryDsn", null);
        assertFalse(Sentry.isEnabled());
    }
}

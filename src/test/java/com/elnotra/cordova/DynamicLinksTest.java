/*
 * Checks that a dynamic link reaches JS as a dynamicLinkOpen event whose url is the inner deep
 * link, both when the link launches MainActivity and when it arrives later through onNewIntent. It
 * also checks that an intent without a link emits nothing.
 */
package com.elnotra.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DynamicLinksTest {

    /**
     * Puts the deep link, URI-encoded, in the link query parameter of a short-link URL, so the
     * assertions show that JS gets the decoded inner link rather than the outer URL.
     */
    private static Intent link(String deepLink) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://elnotra.page.link/?apn=com.elnotra.cordova&link=" + Uri.encode(deepLink)));
    }

    @Test
    public void aDynamicLinkThatOpensTheAppReachesJsAsDynamicLinkOpen() throws Exception {
        MainActivity activity = App.start(link("https://elnotra.com/offer?id=7"));
        // The event for the launching link is sent as soon as the listener is added, so it is
        // among the messages this post returns.
        List<JSONObject> events = App.post(activity, "DynamicLinks", "addListener", "{\"eventName\":\"dynamicLinkOpen\"}");
        assertEquals("https://elnotra.com/offer?id=7", events.get(0).getJSONObject("data").getString("url"));

        activity.onNewIntent(link("https://elnotra.com/cycle"));
        assertEquals("https://elnotra.com/cycle", App.collect(activity).get(0).getJSONObject("data").getString("url"));

        // An ACTION_MAIN intent carries no data, so collecting afterwards must find no event.
        activity.onNewIntent(new Intent(Intent.ACTION_MAIN));
        assertTrue(App.collect(activity).isEmpty());
    }
}

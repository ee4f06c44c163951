/*
 * Checks that requestReview, called through the bridge on a started MainActivity, answers JS with
 * success once the review flow ends.
 */
package com.elnotra.cordova;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NCInAppReviewTest {

    @Test
    public void requestReviewResolvesAfterTheReviewFlow() throws Exception {
        MainActivity activity = App.start();
        assertTrue(App.call(activity, "NCInAppReview", "requestReview", "{}").getBoolean("success"));
    }
}

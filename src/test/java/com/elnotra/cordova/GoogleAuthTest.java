/*
 * Drives the GoogleAuth plugin through the bridge. signIn must start an activity for a result
 * whose extras carry the configured server client id, the email request and the scopes. The result
 * of that activity must then resolve the JS call with the account's fields, or reject it when no
 * account comes back. The tests also check that a config without scopes still yields a client id,
 * that signOut leaves no last signed-in account, and that refresh answers with an error.
 */
package com.elnotra.cordova;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleAuthTest {

    @Test
    public void signInAsksForTheConfiguredClientAndResolvesTheAccount() throws Exception {
        MainActivity activity = App.start();
        App.post(activity, "GoogleAuth", "signIn", "{}");
        // The sign-in request is read back from the intent the activity started for a result,
        // since its extras are what the plugin configured.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("000000000000-local.apps.googleusercontent.com", signIn.getStringExtra("serverClientId"));
        assertTrue(signIn.getBooleanExtra("requestEmail", false));
        assertArrayEquals(new String[] {"profile", "email"}, signIn.getStringArrayExtra("scopes"));

        // Each account field gets a distinct value, so a field copied under the wrong key fails
        // the checks below.
        Intent account = new Intent().putExtra("id", "42").putExtra("idToken", "id-token").putExtra("serverAuthCode", "code")
                .putExtra("email", "ann@example.com").putExtra("displayName", "Ann Lee").putExtra("givenName", "Ann")
                .putExtra("familyName", "Lee").putExtra("photoUrl", "https://example.com/ann.png");
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, account);
        JSONObject data = App.collect(activity).get(0).getJSONObject("data");
        // Six fields are joined into one string so that one assertion covers them all. idToken
        // must appear both at the top level and under authentication, and photoUrl must come back
        // under the key imageUrl.
        assertEquals("42 code ann@example.com Ann Lee Ann Lee", data.getString("id") + " " + data.getString("serverAuthCode") + " "
                + data.getString("email") + " " + data.getString("displayName") + " " + data.getString("givenName") + " "
                + data.getString("familyName"));
        assertEquals("id-token", data.getString("idToken"));
        assertEquals("id-token", data.getJSONObject("authentication").getString("idToken"));
        assertEquals("https://example.com/ann.png", data.getString("imageUrl"));
    }

    @Test
    public void withoutConfiguredScopesSignInStillAsksForTheClient() throws Exception {
        MainActivity activity = ConfiguredApp.start("GoogleAuth", "scopes", null);
        App.post(activity, "GoogleAuth", "signIn", "{}");
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("000000000000-local.apps.googleusercontent.com", signIn.getStringExtra("serverClientId"));
    }

    @Test
    public void signInRejectsAResultWithoutAnAccount() throws Exception {
        MainActivity activity = App.start();
        App.post(activity, "GoogleAuth", "signIn", "{}");
        // A cancelled result with no data intent must reject the call, and the error message must
        // include 12501, Google Sign-In's status code for a cancelled sign-in.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        JSONObject answer = App.collect(activity).get(0);
        assertFalse(answer.getBoolean("success"));
        // The message doubles as the assertion's failure text, so a failing run shows what was
        // actually answered.
        assertTrue(answer.getJSONObject("error").getString("message"), answer.getJSONObject("error").getString("message").contains("12501"));
    }

    @Test
    public void signOutSignsOutAndRefreshIsNotImplemented() throws Exception {
        MainActivity activity = App.start();
        // Hands GoogleSignIn an account from an intent before signOut, so the null check
        // afterwards shows that signOut cleared an account rather than that none was ever there.
        GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra("id", "42"));
        assertTrue(App.call(activity, "GoogleAuth", "signOut", "{}").getBoolean("success"));
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));

        // refresh does not succeed; it answers with an error object.
        JSONObject answer = App.call(activity, "GoogleAuth", "refresh", "{}");
        assertEquals("Not implemented on Android.", answer.getJSONObject("error").getString("message"));
    }
}

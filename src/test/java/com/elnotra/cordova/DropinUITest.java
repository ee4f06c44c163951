/*
 * Drives the DropinUI plugin through the activity it starts for a result. renderUI starts
 * DropinUIActivity. Each test takes the started intent, passes it through a Parcel as the platform
 * would, and builds the activity from the copy. It drives that activity directly: no callback,
 * onDropInSuccess, or onDropInFailure. answer then hands the finished activity's result back to
 * MainActivity and reads the first message. One test instead reads the DropInRequest the activity
 * built, to check where each option ends up.
 */
package com.elnotra.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;

import com.braintreepayments.api.DropInRequest;
import com.braintreepayments.api.DropInResult;
import com.braintreepayments.api.PaymentMethodNonce;
import com.braintreepayments.api.ThreeDSecurePostalAddress;
import com.braintreepayments.api.ThreeDSecureRequest;
import com.google.android.gms.wallet.TransactionInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class DropinUITest {

    /**
     * The options cover the token, the 3-D Secure details with shipping data, and the Google Pay
     * price and currency. Each value is distinct, so theOptionsArriveInTheDropInRequest can tell
     * the fields apart. The amount 12.50 appears both as the 3-D Secure amount and as the Google
     * Pay total.
     */
    private static final String OPTIONS = "{\"token\":\"client-token\","
            + "\"threeDSecure\":{\"amount\":\"12.50\",\"email\":\"a@b.c\",\"mobilePhoneNumber\":\"5551234\","
            + "\"additionalInformation\":{\"shippingGivenName\":\"Ann\",\"shippingSurname\":\"Lee\",\"shippingPhone\":\"5550000\","
            + "\"shippingAddress\":{\"streetAddress\":\"1 Main St\",\"locality\":\"Town\",\"postalCode\":\"12345\",\"countryCodeAlpha2\":\"US\"}}},"
            + "\"googlePayOptions\":{\"totalPrice\":\"12.50\",\"currencyCode\":\"USD\"}}";

    @Test
    public void renderUIAnswersCancelledWhenDropInIsClosedUnpaid() throws Exception {
        MainActivity activity = App.start();
        App.post(activity, "DropinUI", "renderUI", OPTIONS);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // setup takes the activity through its full start-up with no drop-in callback. The
        // activity must then be finishing, with a result the plugin reports as cancelled.
        DropinUIActivity dropin = Robolectric.buildActivity(DropinUIActivity.class, delivered(started.intent)).setup().get();

        JSONObject answer = answer(activity, started, dropin);
        assertTrue(answer.getBoolean("success"));
        assertTrue(answer.getJSONObject("data").getBoolean("cancelled"));
    }

    @Test
    public void renderUIAnswersTheNonceOfAPaidDropIn() throws Exception {
        MainActivity activity = App.start();
        App.post(activity, "DropinUI", "renderUI", OPTIONS);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        DropinUIActivity dropin = Robolectric.buildActivity(DropinUIActivity.class, delivered(started.intent)).create().get();
        // Calling onDropInSuccess directly stands for a completed payment. Its nonce, device data
        // and type "VISA" must come back in the answer with cancelled false.
        dropin.onDropInSuccess(new DropInResult(new PaymentMethodNonce("nonce"), "deviceData", "VISA"));

        JSONObject data = answer(activity, started, dropin).getJSONObject("data");
        assertFalse(data.getBoolean("cancelled"));
        assertEquals("nonce", data.getString("nonce"));
        assertEquals("VISA", data.getString("type"));
        assertEquals("deviceData", data.getString("deviceData"));
    }

    @Test
    public void theOptionsArriveInTheDropInRequest() throws Exception {
        MainActivity activity = App.start();
        DropInRequest request = request(activity, OPTIONS);
        ThreeDSecureRequest threeDSecure = request.getThreeDSecureRequest();
        assertEquals("12.50", threeDSecure.getAmount());
        assertEquals("a@b.c", threeDSecure.getEmail());
        assertEquals("5551234", threeDSecure.getMobilePhoneNumber());
        ThreeDSecurePostalAddress address = threeDSecure.getAdditionalInformation().getShippingAddress();
        assertEquals("Ann Lee 5550000", address.getGivenName() + " " + address.getSurname() + " " + address.getPhoneNumber());
        assertEquals("1 Main St Town 12345 US", address.getStreetAddress() + " " + address.getLocality() + " "
                + address.getPostalCode() + " " + address.getCountryCodeAlpha2());
        TransactionInfo transaction = request.getGooglePayRequest().getTransactionInfo();
        assertEquals("12.50 USD 3", transaction.getTotalPrice() + " " + transaction.getCurrencyCode() + " " + transaction.getTotalPriceStatus());
        assertFalse(request.isGooglePayDisabled());

        // Google Pay needs both the price and the currency.
        request = request(activity, OPTIONS.replace(",\"currencyCode\":\"USD\"", ""));
        assertNull(request.getGooglePayRequest());
        assertTrue(request.isGooglePayDisabled());
    }

    @Test
    public void renderUIRejectsAFailureAndAMissingToken() throws Exception {
        MainActivity activity = App.start();
        App.post(activity, "DropinUI", "renderUI", OPTIONS);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        DropinUIActivity dropin = Robolectric.buildActivity(DropinUIActivity.class, delivered(started.intent)).create().get();
        // The exception's message becomes the rejected call's error message.
        dropin.onDropInFailure(new Exception("Card declined"));
        JSONObject answer = answer(activity, started, dropin);
        assertFalse(answer.getBoolean("success"));
        assertEquals("Card declined", answer.getJSONObject("error").getString("message"));

        // Empty options carry no token. The call is rejected at once, and no activity is started
        // for a result.
        answer = App.call(activity, "DropinUI", "renderUI", "{}");
        assertEquals("A token is required.", answer.getJSONObject("error").getString("message"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    private static DropInRequest request(MainActivity activity, String options) throws Exception {
        App.post(activity, "DropinUI", "renderUI", options);
        Intent intent = delivered(shadowOf(activity).getNextStartedActivityForResult().intent);
        DropinUIActivity dropin = Robolectric.buildActivity(DropinUIActivity.class, intent).create().get();
        // The request is private to DropinUIActivity, so reflection reads what the activity built
        // from the delivered intent. create alone is enough for that.
        Field field = DropinUIActivity.class.getDeclaredField("dropInRequest");
        field.setAccessible(true);
        return (DropInRequest) field.get(dropin);
    }

    /** The intent as the started activity gets it: Android carries it across processes in a Parcel. */
    private static Intent delivered(Intent intent) {
        // The data position is reset to 0 after writing so the read starts at the beginning. The
        // extras class loader lets the Parcelable extras be rebuilt with the app's classes.
        // recycle runs in finally even if unparceling throws.
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            copy.setExtrasClassLoader(DropinUIActivity.class.getClassLoader());
            return copy;
        } finally {
            parcel.recycle();
        }
    }

    /** Hands DropinUIActivity's result back to MainActivity, as Android does when it finishes. */
    private static JSONObject answer(MainActivity activity, ShadowActivity.IntentForResult started, DropinUIActivity dropin) throws Exception {
        // A result is only handed back once the drop-in activity is finishing, as after finish().
        assertTrue(dropin.isFinishing());
        // The recorded request intent is passed back so MainActivity matches the result to the
        // request it started.
        shadowOf(activity).receiveResult(started.intent, shadowOf(dropin).getResultCode(), shadowOf(dropin).getResultIntent());
        return App.collect(activity).get(0);
    }
}

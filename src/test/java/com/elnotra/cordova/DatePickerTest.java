/*
 * Drives the AndroidDatePicker plugin the way a user would. Each test posts a call without
 * waiting, since its answer only comes after the dialog is closed. It then polls until the dialog
 * shows, checks how the options shaped it, acts on it on its own thread, and reads the first
 * message that follows. The date test shows that months are numbered from 1 in options and answers
 * but from 0 in DatePicker. The last test shows that closing either picker without a button
 * resolves successfully with no data.
 */
package com.elnotra.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DatePickerTest {

    /** The picker opens on the plugin thread: waits for it to show. */
    private static <T extends Dialog> T shown(Class<T> type) throws InterruptedException {
        // Polls up to 3000 times at 10 ms, about 30 s. After that it casts the latest dialog
        // anyway: no dialog gives null, and a dialog of another type throws ClassCastException.
        for (int i = 0; i < 3000 && !(type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing()); i++) {
            Thread.sleep(10);
        }
        return type.cast(ShadowDialog.getLatestDialog());
    }

    /** Presses the dialog's button on the thread that shows the dialog, as the user's tap comes. */
    private static void press(Dialog dialog, int button) throws InterruptedException {
        CountDownLatch pressed = new CountDownLatch(1);
        // getButton needs an AlertDialog; both DatePickerDialog and TimePickerDialog are
        // AlertDialogs.
        View view = ((AlertDialog) dialog).getButton(button);
        // The click runs on the button's own thread, and the latch makes the test wait up to 30 s
        // for it to finish.
        view.post(() -> {
            view.performClick();
            pressed.countDown();
        });
        assertTrue(pressed.await(30, TimeUnit.SECONDS));
    }

    /** The answer to the call posted last: the first message after the user's action. */
    private static JSONObject answer(MainActivity activity) throws Exception {
        List<JSONObject> messages = App.collect(activity);
        // The answer is sent from the plugin after the click, so collect is repeated up to 20 more
        // times until a message arrives.
        for (int i = 0; i < 20 && messages.isEmpty(); i++) {
            messages = App.collect(activity);
        }
        assertTrue(messages.size() > 0);
        return messages.get(0);
    }

    @Test
    public void showDatePickerAnswersThePickedDateWithMonthsFrom1() throws Exception {
        MainActivity activity = App.start();
        long max = 1735603200000L; // 2024-12-31, given without a minDate
        App.post(activity, "AndroidDatePicker", "showDatePicker", "{\"year\":2024,\"month\":3,\"day\":15,\"spinner\":true,"
                + "\"title\":\"Period start\",\"description\":\"First day of bleeding\",\"maxDate\":" + max + "}");
        DatePickerDialog dialog = shown(DatePickerDialog.class);
        DatePicker picker = dialog.getDatePicker();
        assertEquals(DatePicker.MODE_SPINNER, picker.getMode());
        // Month 3 in the options shows as DatePicker month 2, because the plugin counts months
        // from 1 and the picker from 0.
        assertEquals(2, picker.getMonth());
        assertEquals(max, picker.getMaxDate());
        // The custom title view holds the title at child 0 and the description at child 1.
        ViewGroup title = (ViewGroup) shadowOf(dialog).getCustomTitleView();
        assertEquals("Period start", ((TextView) title.getChildAt(0)).getText().toString());
        assertEquals("First day of bleeding", ((TextView) title.getChildAt(1)).getText().toString());

        // The user picks Christmas Eve on the picker's own thread.
        picker.post(() -> picker.updateDate(2024, 11, 24));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        JSONObject date = answer(activity).getJSONObject("data");
        assertEquals(2024, date.getInt("year"));
        // Picker month 11 comes back as month 12, converted the other way.
        assertEquals(12, date.getInt("month"));
        assertEquals(24, date.getInt("day"));
    }

    @Test
    public void showTimePickerAnswersThePickedTime() throws Exception {
        MainActivity activity = App.start();
        App.post(activity, "AndroidDatePicker", "showTimePicker", "{\"hour\":7,\"minute\":30}");
        press(shown(TimePickerDialog.class), DialogInterface.BUTTON_POSITIVE);
        JSONObject time = answer(activity).getJSONObject("data");
        // Hour and minute from the options come back unchanged when the user confirms without
        // changing them.
        assertEquals(7, time.getInt("hour"));
        assertEquals(30, time.getInt("minute"));
    }

    @Test
    public void aDismissedPickerResolvesEmpty() throws Exception {
        MainActivity activity = App.start();
        long min = 1704067200000L; // 2024-01-01, given without a maxDate
        App.post(activity, "AndroidDatePicker", "showDatePicker", "{\"minDate\":" + min + "}");
        DatePickerDialog dialog = shown(DatePickerDialog.class);
        // Without "spinner": true the picker uses calendar mode, and a minDate alone still reaches
        // the picker.
        assertEquals(DatePicker.MODE_CALENDAR, dialog.getDatePicker().getMode());
        assertEquals(min, dialog.getDatePicker().getMinDate());
        // The dialog is dismissed rather than closed with a button. The call still succeeds, only
        // without a data field.
        dialog.dismiss();
        JSONObject answer = answer(activity);
        assertTrue(answer.getBoolean("success"));
        assertFalse(answer.has("data"));

        App.post(activity, "AndroidDatePicker", "showTimePicker", "{}");
        shown(TimePickerDialog.class).dismiss();
        answer = answer(activity);
        assertTrue(answer.getBoolean("success"));
        assertFalse(answer.has("data"));
    }
}

/*
 * Checks the NCWidget plugin together with its small and medium widget providers. Plugin calls go
 * through App, provider updates and alarms arrive as broadcasts, and each placed widget's views
 * are read from the AppWidgetManager shadow after App.idle has run the queued work. OvalCanvas
 * records each oval drawn into a widget bitmap as a style and an ARGB colour in the bitmap's
 * description, which oval reads back. A widget must be placed with place before the update that
 * should draw it. Tests that move the clock change the default time zone, and restoreTimeZone puts
 * it back after each test.
 */
package com.elnotra.cordova.nc_widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnotra.cordova.App;
import com.elnotra.cordova.MainActivity;
import com.elnotra.cordova.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBitmap;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NCWidgetTest.OvalCanvas.class)
public class NCWidgetTest {
    /**
     * Two predictions, the second with an icon, plus a today entry with an icon and a button
     * label. The medium widget's later prediction slots get no data.
     */
    private static final String UPDATE = "{\"input\":{\"predictions\":[{\"color\":\"#00ff00\",\"label\":\"Mo\"},"
            + "{\"color\":\"#0000ff\",\"label\":\"Tu\",\"iconName\":\"period\"}],\"today\":{\"label\":\"Today\","
            + "\"color\":\"#ff0000\",\"status\":\"Fertile\",\"iconName\":\"lh_positive\",\"buttonLabel\":\"Log\"}}}";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    /**
     * The zone in force when the test object is made. It is put back after the test, because
     * localTimeNow replaces the default.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Widget ids handed out by place, counting up from 1, each bound once.
     */
    private int nextId = 1;

    @Before
    public void deliverExplicitBroadcastsAsAndroid() {
        // Android hands an explicit broadcast to the named receiver alone; Robolectric also hands it to
        // every manifest receiver whose filter has the action, so each provider would draw the other's widgets.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            // Only NCWidgetProvider receivers are re-registered; every other receiver keeps its
            // filter.
            if (wrapper.broadcastReceiver instanceof NCWidgetProvider) {
                app.unregisterReceiver(wrapper.broadcastReceiver);
                // An empty IntentFilter matches no action, so the provider now receives only
                // broadcasts addressed to its class.
                app.registerReceiver(wrapper.broadcastReceiver, new IntentFilter(), Context.RECEIVER_NOT_EXPORTED);
            }
        }
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void initWidgetStoresTheOutdatedValues() throws Exception {
        MainActivity activity = App.start();
        JSONObject answer = App.call(activity, "NCWidget", "initWidget",
                "{\"input\":{\"outdated\":{\"label\":\"Stale\",\"color\":\"#123456\",\"status\":\"Open the app\"}}}");

        // initWidget must answer success and store the three outdated values under their keys in
        // the widget preferences.
        assertTrue(answer.getBoolean("success"));
        SharedPreferences preferences = app.getSharedPreferences(NCWidgetKt.NC_WIDGET_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        assertEquals("Stale", preferences.getString(NCWidgetKt.NC_WIDGET_OUTDATED_LABEL, null));
        assertEquals("#123456", preferences.getString(NCWidgetKt.NC_WIDGET_OUTDATED_COLOR, null));
        assertEquals("Open the app", preferences.getString(NCWidgetKt.NC_WIDGET_OUTDATED_STATUS, null));
    }

    @Test
    public void updateDrawsEachPlacedWidget() throws Exception {
        // Both sizes are placed before the app starts, so the update finds a widget of each.
        int small = place(NCWidgetSmallProviderV2.class);
        int medium = place(NCWidgetMediumProviderV2.class);
        MainActivity activity = App.start();

        assertTrue(App.call(activity, "NCWidget", "update", UPDATE).getBoolean("success"));
        // The update reaches the providers as broadcasts, which are handled only when App.idle
        // drains the queue.
        App.idle();

        for (int id : new int[] {small, medium}) {
            assertEquals("Today", text(id, R.id.todayLabel));
            assertEquals("Fertile", text(id, R.id.fertilityStatus));
            // The today colour #ff0000 must be drawn as a stroked oval, whose ARGB hex is
            // ffff0000.
            assertEquals("STROKE ffff0000", oval(id, R.id.todayFertilityCircle));
            assertEquals("Log", text(id, R.id.buttonLabel));
            assertEquals(View.VISIBLE, view(id, R.id.buttonLabel).getVisibility());
        }
        assertEquals(R.drawable.icon_lh_positive, icon(small, R.id.todayFertilityCircleIcon));
        assertEquals(R.drawable.icon_lh_positive, icon(medium, R.id.todayFertilityCircleIconImageView));
        // The two predictions fill the first two medium circles with their colours. The third
        // circle and border circle five, which get no data, fill with e0e0e0.
        assertEquals("FILL ff00ff00", oval(medium, R.id.predictionCircleImageView));
        assertEquals("FILL ff0000ff", oval(medium, R.id.predictionCircleImageView2));
        assertEquals("FILL ffe0e0e0", oval(medium, R.id.predictionCircleImageView3));
        assertEquals("FILL ffe0e0e0", oval(medium, R.id.borderCircleView5));
        assertEquals("Mo", text(medium, R.id.predictionCircleTextView));
        // The second prediction shows its icon and an empty text, while the first shows its label
        // and a transparent icon drawable.
        assertEquals("", text(medium, R.id.predictionCircleTextView2));
        assertEquals(0, transparent(medium, R.id.predictionCircleIconImageView));
        assertEquals(R.drawable.icon_period, icon(medium, R.id.predictionCircleIconImageView2));

        // Each click must open MainActivity with ACTION_VIEW. The data string tells which widget
        // size and which part was clicked.
        assertEquals("WIDGET_SMALL", click(small, R.id.widgetLayout));
        assertEquals("MENS_CALENDAR_SMALL_WIDGET", click(small, R.id.buttonLabel));
        assertEquals("WIDGET_MEDIUM", click(medium, R.id.widgetLayout));
        assertEquals("MENS_CALENDAR_MEDIUM_WIDGET", click(medium, R.id.buttonLabel));
    }

    @Test
    public void updateHidesWhatIsNotGivenAndSkipsSizesNotPlaced() throws Exception {
        int small = place(NCWidgetSmallProviderV2.class);
        MainActivity activity = App.start();

        // No predictions, no button label, and an icon name with no matching drawable.
        App.call(activity, "NCWidget", "update", "{\"input\":{\"predictions\":[],\"today\":{\"label\":\"Today\","
                + "\"color\":\"#ff0000\",\"status\":\"Fertile\",\"iconName\":\"unknown\"}}}");
        App.idle();

        // Without a buttonLabel the button view is hidden, and the unknown icon leaves a
        // transparent drawable.
        assertEquals(View.GONE, view(small, R.id.buttonLabel).getVisibility());
        assertEquals(0, transparent(small, R.id.todayFertilityCircleIcon));
        // No broadcast may be addressed to the medium provider, because no medium widget is
        // placed.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertFalse(sent.toString(), NCWidgetMediumProviderV2.class.getName().equals(sent.getComponent().getClassName()));
        }
    }

    @Test
    public void aProviderUpdateWithoutInputRedrawsOutdatedAndTheDailyAlarmRedrawsAgain() {
        // Noon local time, so that today's 23:59 still lies ahead.
        localTimeNow(12, 0);
        int small = place(NCWidgetSmallProviderV2.class);
        int medium = place(NCWidgetMediumProviderV2.class);

        // Only the small provider gets the placement update, yet both widgets below must be
        // redrawn.
        placedUpdate(small);

        for (int id : new int[] {small, medium}) {
            // With no input and no stored outdated values, each widget must show an empty label
            // and a grey a3a3a3 circle.
            assertEquals("", text(id, R.id.todayLabel));
            assertEquals("STROKE ffa3a3a3", oval(id, R.id.todayFertilityCircle));
        }
        assertEquals("FILL ffa3a3a3", oval(medium, R.id.predictionCircleImageView5));
        int redraws = 0;
        // Counts the redraw broadcasts, meaning those that carry input. There must be two, and
        // each must be flagged outdated.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (sent.hasExtra(NCWidgetKt.NC_WIDGET_INPUT)) {
                assertTrue(sent.getBooleanExtra(NCWidgetKt.NC_WIDGET_INPUT_OUTDATED, false));
                redraws++;
            }
        }
        assertEquals(2, redraws);

        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Exactly one alarm must be scheduled, of type RTC_WAKEUP and repeating daily.
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
        ScheduledAlarm alarm = shadowOf(alarmManager).getScheduledAlarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // Today at 23:59:00 in the local zone. Both times are compared in whole seconds, which
        // drops the milliseconds.
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, 23);
        at.set(Calendar.MINUTE, 59);
        at.set(Calendar.SECOND, 0);
        assertEquals(at.getTimeInMillis() / 1000, alarm.getTriggerAtMs() / 1000);

        // The outdated values are stored only now, so the redraw the alarm causes must read them
        // at that time.
        app.getSharedPreferences(NCWidgetKt.NC_WIDGET_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(NCWidgetKt.NC_WIDGET_OUTDATED_LABEL, "Stale")
                .putString(NCWidgetKt.NC_WIDGET_OUTDATED_COLOR, "#123456")
                .putString(NCWidgetKt.NC_WIDGET_OUTDATED_STATUS, "Open the app")
                .commit();
        // Firing the alarm must redraw both widgets with the stored outdated label, status and
        // colour.
        shadowOf(alarmManager).fireAlarm(alarm);
        App.idle();

        for (int id : new int[] {small, medium}) {
            assertEquals("Stale", text(id, R.id.todayLabel));
            assertEquals("Open the app", text(id, R.id.fertilityStatus));
            assertEquals("STROKE ff123456", oval(id, R.id.todayFertilityCircle));
        }
    }

    @Test
    public void noAlarmIsSetAfter2359() {
        // 23:59:30 local time is already past today's 23:59:00, so no alarm may be scheduled,
        // though the widget still draws outdated.
        localTimeNow(23, 59);
        int small = place(NCWidgetSmallProviderV2.class);

        placedUpdate(small);

        assertEquals("STROKE ffa3a3a3", oval(small, R.id.todayFertilityCircle));
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
    }

    /** The update the system sends a provider when its widget is placed: the ids, no input. */
    private void placedUpdate(int widgetId) {
        // Addressed to the small provider by class, since after deliverExplicitBroadcastsAsAndroid
        // the provider takes only broadcasts named for it.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClass(app, NCWidgetSmallProviderV2.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
        App.idle();
    }

    /** Sets the default time zone, in whole seconds, so that the local time is now hour:minute:30. */
    private static void localTimeNow(int hour, int minute) {
        long day = AlarmManager.INTERVAL_DAY;
        // Computes the milliseconds to add to now to reach hour:minute:30 of the day, taken modulo
        // one day and cut to whole seconds. For example, at 20:00:00.250 UTC with a target of
        // 12:00:30, the difference of −7:59:29.75 wraps to 16:00:30.25, which is cut to 16:00:30.
        long offset = Math.floorMod((hour * 60L + minute) * 60_000 + 30_000 - System.currentTimeMillis(), day) / 1000 * 1000;
        // Offsets over half a day are moved back one day, which keeps the same local time. In the
        // example, 16:00:30 becomes −7:59:30, and the local clock reads 12:00:30.250.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "local"));
    }

    private int place(Class<? extends NCWidgetProvider> provider) {
        int id = nextId++;
        // Binds the new id to the provider, as a placed widget would be bound.
        shadowOf(widgets).bindAppWidgetId(id, new ComponentName(app, provider));
        return id;
    }

    private View view(int widgetId, int viewId) {
        // Returns the view that the shadow has built for this widget.
        return shadowOf(widgets).getViewFor(widgetId).findViewById(viewId);
    }

    private String text(int widgetId, int viewId) {
        return ((TextView) view(widgetId, viewId)).getText().toString();
    }

    private String oval(int widgetId, int viewId) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) view(widgetId, viewId)).getDrawable();
        ShadowBitmap bitmap = shadowOf(drawable.getBitmap());
        // Index 1 is the text after the first line break, which is the first style and colour that
        // drawOval appended.
        return bitmap.getDescription().split("\n")[1];
    }

    private int icon(int widgetId, int viewId) {
        // The resource id the drawable was created from, for comparison with R.drawable ids.
        return shadowOf(((ImageView) view(widgetId, viewId)).getDrawable()).getCreatedFromResId();
    }

    private int transparent(int widgetId, int viewId) {
        // Works only for views holding a ColorDrawable; a colour of 0 means fully transparent.
        return ((ColorDrawable) ((ImageView) view(widgetId, viewId)).getDrawable()).getColor();
    }

    private String click(int widgetId, int viewId) {
        view(widgetId, viewId).performClick();
        // The click must start MainActivity with ACTION_VIEW, and its data string is returned for
        // the caller to check.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        return started.getDataString();
    }

    /** Legacy graphics draw nothing: notes each oval's style and colour in its bitmap's description. */
    @Implements(Canvas.class)
    public static class OvalCanvas extends ShadowLegacyCanvas {
        @Implementation
        protected void drawOval(float left, float top, float right, float bottom, Paint paint) {
            // Integer.toHexString of an opaque colour gives eight digits with alpha first, so
            // #ff0000 becomes ffff0000.
            appendDescription("\n" + paint.getStyle() + " " + Integer.toHexString(paint.getColor()));
        }
    }
}

/*
 * Checks measuring with the background setting on, where leaving the main screen pauses the
 * activity while SPLService is still present. With an armed alarm the engine keeps reading and
 * vibrating while paused, and resuming restores the reading, toggle, bound text and stop image.
 * Without an alarm, leaving stops the engine and resuming starts it again. Setup writes the
 * preference before the activity opens, starts measuring a 70.5 dB sine and waits for that
 * reading. Each test then drives pause and resume through the activity controller and lets Phone
 * run the service side.
 */
package com.velnotec.sound.meter;

import static com.velnotec.sound.meter.MeasureTest.image;
import static com.velnotec.sound.meter.MeasureTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.ToggleButton;

import com.velnotec.sound.meter.service.SPLService;
import com.velnotec.sound.meter.spl.SPLEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    private final Phone phone = new Phone();
    private final Phone.Microphone microphone = new Phone.Microphone(Phone.sine(3000), true, 10);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void measureInBackground() throws Exception {
        // commit writes the value synchronously, ahead of opening the activity.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("setting_background", true).commit();
        controller = phone.open();
        activity = controller.get();
        activity.findViewById(R.id.actionImage).performClick();
        phone.await(() -> text(activity, R.id.dbText).equals("70.5"));
    }

    @After
    public void shutDown() {
        phone.shutDown();
    }

    @Test
    public void alarmKeepsMeasuringAfterLeavingAndStateReturns() throws Exception {
        AlarmTest.checkAlarm(activity, 80, AlertDialog.BUTTON_POSITIVE);
        controller.pause();
        phone.idle();
        // Resetting the dialog record makes the later null check prove that resuming shows no new
        // alarm dialog.
        ShadowAlertDialog.reset();
        // This reads about 90.5 dB, over the 80 threshold, so only a reading taken while paused
        // can set the vibration pattern awaited next.
        microphone.sound = Phone.sine(30000);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        phone.await(() -> shadowOf(vibrator).getPattern() != null);

        controller.resume();
        phone.await(() -> text(activity, R.id.dbText).equals("90.5"));
        assertTrue(((ToggleButton) activity.findViewById(R.id.alarmButton)).isChecked());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Alarm: 80.0", text(activity, R.id.alarmBound));
        assertEquals(R.drawable.stop_audio_large, image(activity));

        activity.findViewById(R.id.alarmButton).performClick();
        assertFalse(phone.service(SPLService.class).isAlarmEnabled());
    }

    @Test
    public void leavingWithoutAlarmStopsEngineAndComingBackRestartsIt() throws Exception {
        controller.pause();
        phone.idle();
        // Without an alarm, the paused service reports that its engine no longer runs, though
        // Phone still holds the service.
        assertFalse(phone.service(SPLService.class).isRunning());

        // Amplitude 10000 reads 81.0 instead of 70.5, so the awaited reading can only come from an
        // engine started after resuming.
        microphone.sound = Phone.sine(10000);
        controller.resume();
        phone.await(() -> text(activity, R.id.dbText).equals("81.0"));
        activity.findViewById(R.id.alarmButton).performClick();
        // The toggle tap shows the threshold dialog again, as when no alarm is set.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void tapBeforeRebindingReplacesTheEngineAndKeepsOneAlarm() throws Exception {
        AlarmTest.checkAlarm(activity, 80, AlertDialog.BUTTON_POSITIVE);
        // Kept so the test can check below that this engine thread ends once the tap replaces it.
        SPLEngine engine = phone.service(SPLService.class).getEngine();
        controller.pause();
        phone.idle();
        controller.resume();
        // The tap comes right after resume, before phone.idle lets the activity bind the service
        // again.
        activity.findViewById(R.id.actionImage).performClick();
        phone.await(() -> !engine.isAlive());

        // One toggle tap turns the alarm off. The service not running after leaving shows that no
        // second alarm was left armed.
        activity.findViewById(R.id.alarmButton).performClick();
        controller.pause();
        phone.idle();
        assertFalse(phone.service(SPLService.class).isRunning());
    }

    @Test
    public void foregroundNotificationOpensMainActivity() {
        Notification notification = shadowOf(phone.service(SPLService.class)).getLastForegroundNotification();
        assertEquals(activity.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals(activity.getString(R.string.msg_spl_service_running), notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_launcher, notification.icon);
        int flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        // Masking checks that both flags are set and ignores any others.
        assertEquals(flags, notification.flags & flags);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}

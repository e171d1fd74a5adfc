/*
 * Drives the measuring alarm end to end on a simulated phone. A looped 1 kHz sine of amplitude
 * 3000 reads 70.5 dB, a threshold is picked in the alarm dialog, and the tests watch the service's
 * bound and the vibrator as the sound changes. The static checkAlarm helper opens the dialog
 * through the toggle, sets the picker and presses a button, and BackgroundTest reuses it. Each
 * test starts measuring by tapping the action image and waits for the first reading before judging
 * the alarm. The Phone's services are destroyed after each test.
 */
package com.velnotec.sound.meter;

import static com.velnotec.sound.meter.MeasureTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;

import com.michaelnovakjr.numberpicker.NumberPicker;
import com.velnotec.sound.meter.service.SPLService;
import com.velnotec.sound.meter.shared.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVibrator;


@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private final Phone phone = new Phone();
    /**
     * An rms of 3000/√2 ≈ 2121 gives 20*log10(2121/0.00002) ≈ 160.5 dB, which with the -90 offset
     * used in SPLCalculatorTest matches the 70.5 awaited below. Speed 10 plays the audio ten times
     * faster than real time.
     */
    private final Phone.Microphone microphone = new Phone.Microphone(Phone.sine(3000), true, 10);

    @After
    public void shutDown() {
        phone.shutDown();
    }

    /** Checks the alarm toggle and answers its dialog with the given threshold; returns the one it showed. */
    static int checkAlarm(Activity activity, int threshold, int button) {
        activity.findViewById(R.id.alarmButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        NumberPicker picker = (NumberPicker) shadowOf(dialog).getView();
        int shown = picker.getCurrent();
        picker.setCurrent(threshold);
        dialog.getButton(button).performClick();
        // Idles the main looper so the dialog's result reaches the screen before the caller reads
        // alarmBound.
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }

    private long[] vibrationAfterReadings(Activity activity) throws Exception {
        // 3 * RATE / 4 is 33075 samples, three quarters of a second of sound and about 75 ms of
        // real time at speed 10, so several readings pass. The result is the last vibration
        // pattern, or null if none happened since the vibrator shadow was reset.
        long until = microphone.position + 3 * Phone.RATE / 4;
        phone.await(() -> microphone.position > until);
        return shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getPattern();
    }

    @Test
    public void alarmVibratesAboveThresholdAtMostEveryThreeSeconds() throws Exception {
        Activity activity = phone.open().get();
        activity.findViewById(R.id.actionImage).performClick();
        phone.await(() -> text(activity, R.id.dbText).equals("70.5"));
        activity.findViewById(R.id.alarmButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_alarm_title), shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.dialog_alarm_desc), shadowOf(dialog).getMessage());
        NumberPicker picker = (NumberPicker) shadowOf(dialog).getView();
        // The picker opens at 70 while the reading is 70.5, within a range of 20 to 120.
        assertEquals(70, picker.getCurrent());
        assertEquals(20, picker.getMinValue());
        assertEquals(120, picker.getMaxValue());
        picker.setCurrent(80);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.idle();
        assertEquals("Alarm: 80.0", text(activity, R.id.alarmBound));
        assertEquals(80, phone.service(SPLService.class).getAlarmLowerBound(), 0);
        // 70.5 is under the 80 threshold, so no vibration is expected.
        assertNull(vibrationAfterReadings(activity));

        // Amplitude 30000 reads about 90.5 dB, which is above 80.
        microphone.sound = Phone.sine(30000);
        assertArrayEquals(new long[] {10, 200, 10, 200, 10, 200}, vibrationAfterReadings(activity));
        ShadowVibrator.reset();
        // A second vibration within the notifying span is held back; only after sleeping that span
        // does the next reading vibrate again.
        assertNull(vibrationAfterReadings(activity));
        Thread.sleep(Constants.NOTIFYING_TIME_SPAN);
        assertArrayEquals(new long[] {10, 200, 10, 200, 10, 200}, vibrationAfterReadings(activity));

        // Unchecking the toggle clears the bound text and disables the alarm in the service, so no
        // vibration follows even after a full span.
        activity.findViewById(R.id.alarmButton).performClick();
        assertEquals("", text(activity, R.id.alarmBound));
        assertFalse(phone.service(SPLService.class).isAlarmEnabled());
        ShadowVibrator.reset();
        Thread.sleep(Constants.NOTIFYING_TIME_SPAN);
        assertNull(vibrationAfterReadings(activity));
    }

    @Test
    public void thresholdSetBeforeMeasuringIsSentAtStart() throws Exception {
        Activity activity = phone.open().get();
        checkAlarm(activity, 90, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Alarm: 90.0", text(activity, R.id.alarmBound));
        // This tap unchecks the toggle and the one in checkAlarm checks it again. The dialog then
        // opens at the 90 chosen before, and cancelling keeps it.
        activity.findViewById(R.id.alarmButton).performClick();
        assertEquals(90, checkAlarm(activity, 50, AlertDialog.BUTTON_NEGATIVE));

        activity.findViewById(R.id.actionImage).performClick();
        phone.await(() -> text(activity, R.id.dbText).equals("70.5"));
        // Measuring started only after the threshold was chosen, and the service still reports 90
        // as its bound.
        assertEquals(90, phone.service(SPLService.class).getAlarmLowerBound(), 0);
    }
}

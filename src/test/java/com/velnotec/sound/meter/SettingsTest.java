/*
 * Tests the settings screen reached from the main menu. The update-rate preference sets how many
 * samples the engine reads per block, the calibration dialog shows a live reading and stores its
 * offset only on OK, and the licences page opens each credit link. Settings open by clicking the
 * menu item and building the activity from the intent it started, and preferences are tapped by
 * list position. The simulated microphone plays a looped 81.0 dB sine, and its lastRead shows the
 * block size.
 */
package com.velnotec.sound.meter;

import static com.velnotec.sound.meter.MeasureTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.velnotec.sound.meter.spl.SPLEngine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Phone phone = new Phone();
    private final Phone.Microphone microphone = new Phone.Microphone(Phone.sine(10000), true, 10);

    @After
    public void shutDown() {
        phone.shutDown();
    }

    private SettingsActivity openSettings() {
        MainActivity main = phone.open().get();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Robolectric records started activities instead of launching them, so the test builds
        // SettingsActivity from the captured intent.
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    @SuppressWarnings("deprecation")
    private static void tap(SettingsActivity settings, int position) {
        PreferenceScreen screen = settings.getPreferenceScreen();
        // Simulates a tap on the preference at that list position; in the tests below, 2 is
        // calibration and 3 the licences.
        screen.onItemClick(null, null, position, 0);
    }

    private void measure(String rate) throws Exception {
        // commit stores the rate synchronously, before the activity is opened and measuring
        // starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("setting_update_interval", rate).commit();
        Activity activity = phone.open().get();
        activity.findViewById(R.id.actionImage).performClick();
        phone.await(() -> text(activity, R.id.dbText).equals("81.0"));
    }

    @SuppressWarnings("deprecation")
    @Test
    public void menuOpensSettingsAndRateSetsBlockSize() throws Exception {
        SettingsActivity settings = openSettings();
        assertEquals(4, settings.getPreferenceScreen().getPreferenceCount());
        measure("2");
        // A rate of 2 gives blocks of RATE / 2 = 22050 samples.
        assertEquals(Phone.RATE / 2, microphone.lastRead);
    }

    @Test
    public void nonNumericRateFallsBackToFour() throws Exception {
        measure("fast");
        // A non-numeric value gives RATE / 4 = 11025 samples, as for a rate of 4.
        assertEquals(Phone.RATE / 4, microphone.lastRead);
    }

    private static boolean engineAlive() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // SPLEngine is a Thread, so scanning every live thread finds an engine even when no
            // service holds it.
            if (thread instanceof SPLEngine) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void calibrationDialogSavesOffsetOnOk() throws Exception {
        SettingsActivity settings = openSettings();
        tap(settings, 2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView dbText = (TextView) dialog.findViewById(R.id.dbText);
        // The dialog measures on its own, showing 81.0 with no offset yet.
        phone.await(() -> dbText.getText().toString().equals("81.0db (+0db = 81.0db)"));
        for (int i = 0; i < 3; i++) {
            dialog.findViewById(R.id.calc_up_button).performClick();
        }
        // Three up taps add 3 dB: 81.0 + 3 = 84.0.
        assertEquals("81.0db (+3db = 84.0db)", dbText.getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Closing the dialog ends its engine thread.
        phone.await(() -> !engineAlive());
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(settings).getInt("setting_calibration", 0));
        assertEquals("Calibration: 3", settings.findPreference("setting_calibration").getSummary().toString());

        tap(settings, 2);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.calc_down_button).performClick();
        // Dismissing without OK stores nothing, so the saved offset stays 3.
        dialog.dismiss();
        phone.await(() -> !engineAlive());
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(settings).getInt("setting_calibration", 0));

        Activity activity = phone.open().get();
        activity.findViewById(R.id.actionImage).performClick();
        // The saved offset carries over into measuring: 84.0 instead of 81.0.
        phone.await(() -> text(activity, R.id.dbText).equals("84.0"));
    }

    @Test
    public void licencesPageLinksRespond() {
        SettingsActivity settings = openSettings();
        tap(settings, 3);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        LicenseActivity licences = Robolectric.buildActivity(LicenseActivity.class, intent).setup().get();
        for (int id : new int[] {R.id.mysitesmyways, R.id.sherlockactionbar, R.id.quietlycoding}) {
            TextView credit = (TextView) licences.findViewById(id);
            assertTrue(credit.getMovementMethod() instanceof LinkMovementMethod);
            URLSpan[] links = ((Spanned) credit.getText()).getSpans(0, credit.length(), URLSpan.class);
            // Clicking the first link of each credit must start a view intent.
            links[0].onClick(credit);
            assertEquals(Intent.ACTION_VIEW, shadowOf(licences).getNextStartedActivity().getAction());
        }
    }
}

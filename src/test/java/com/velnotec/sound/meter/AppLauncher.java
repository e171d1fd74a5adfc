package com.velnotec.sound.meter;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: runs the app under Robolectric as a phone would, its microphone playing
 * the WAV file named by -Dwav, and prints the screen as the readings come.
 * mvn -q test -Dtest=AppLauncher -Dwav=sound.wav
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        String path = System.getProperty("wav");
        Phone.Microphone microphone;
        try {
            microphone = new Phone.Microphone(Phone.readWav(path), false, 1);
        } catch (Exception e) {
            System.out.println("Cannot play " + path + ": " + e);
            return;
        }
        Phone phone = new Phone();
        Activity activity = phone.open().get();
        System.out.println("started:  " + screen(activity));
        activity.findViewById(R.id.actionImage).performClick();
        String shown = screen(activity);
        while (!microphone.played()) {
            phone.idle();
            Thread.sleep(5);
            if (!screen(activity).equals(shown)) {
                shown = screen(activity);
                System.out.println("reading:  " + shown);
            }
        }
        activity.findViewById(R.id.actionImage).performClick();
        phone.idle();
        System.out.println("stopped:  " + screen(activity));
    }

    private static String screen(Activity activity) {
        return text(activity, R.id.dbText) + " dB | " + text(activity, R.id.splText) + " | " + text(activity, R.id.maxText);
    }

    private static CharSequence text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}

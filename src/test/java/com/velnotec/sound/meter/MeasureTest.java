/*
 * Tests the measuring screen with a simulated microphone playing a looped 1 kHz sine of amplitude
 * 10000 at ten times real time, which reads 81.0 dB. It covers starting and stopping by tapping,
 * the engine ending when the microphone is lost, resetting the maximum by long press, and
 * SPLAsyncTask fed raw byte buffers directly. The static text and image helpers read a TextView's
 * text and the resource id the action image's drawable came from; AlarmTest, BackgroundTest and
 * SettingsTest import them.
 */
package com.velnotec.sound.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnotec.sound.meter.service.SPLService;
import com.velnotec.sound.meter.spl.SPLAsyncTask;
import com.velnotec.sound.meter.spl.SPLEngine;
import com.velnotec.sound.meter.widget.AudioViz;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class MeasureTest {
    private final Phone phone = new Phone();
    /**
     * An rms of 10000/√2 gives about 170.97 dB; with -90 that is 80.97, shown as 81.0.
     */
    private final Phone.Microphone microphone = new Phone.Microphone(Phone.sine(10000), true, 10);

    @After
    public void shutDown() {
        phone.shutDown();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int image(Activity activity) {
        // Robolectric records the resource each drawable was created from, so the tests can tell
        // the start and stop icons apart.
        return shadowOf(((ImageView) activity.findViewById(R.id.actionImage)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tapStartsMeasuringAndSecondTapStops() throws Exception {
        Activity activity = phone.open().get();
        activity.findViewById(R.id.actionImage).performClick();
        phone.await(() -> text(activity, R.id.dbText).equals("81.0"));
        assertEquals(activity.getString(R.string.sound_text_90), text(activity, R.id.splText));
        assertEquals("Max: 81.0", text(activity, R.id.maxText));
        assertEquals(80, ((AudioViz) activity.findViewById(R.id.audioViz)).getDbValue(), 0);
        assertEquals(R.drawable.stop_audio_large, image(activity));
        // Kept so that its thread can still be checked after the service is gone.
        SPLEngine engine = phone.service(SPLService.class).getEngine();

        activity.findViewById(R.id.actionImage).performClick();
        phone.idle();
        assertFalse(engine.isAlive());
        // After the second tap Phone destroys the stopped service, so the lookup yields null.
        assertNull(phone.service(SPLService.class));
        assertEquals("0.0", text(activity, R.id.dbText));
        assertEquals(activity.getString(R.string.sound_text_0), text(activity, R.id.splText));
        assertEquals(R.drawable.record_audio_large, image(activity));
    }

    @Test
    public void lostMicrophoneEndsTheEngine() throws Exception {
        Activity activity = phone.open().get();
        activity.findViewById(R.id.actionImage).performClick();
        phone.await(() -> text(activity, R.id.dbText).equals("81.0"));
        SPLEngine engine = phone.service(SPLService.class).getEngine();

        // From now on every read returns ERROR_DEAD_OBJECT.
        microphone.lost = true;
        phone.await(() -> !engine.isAlive());
        // Lets the main looper show the reset reading after the engine thread has ended.
        phone.idle();
        assertEquals("0.0", text(activity, R.id.dbText));
    }

    @Test
    public void longPressResetsMaxWhileMeasuring() throws Exception {
        Activity activity = phone.open().get();
        AudioViz viz = (AudioViz) activity.findViewById(R.id.audioViz);
        activity.findViewById(R.id.actionImage).performClick();
        phone.await(() -> text(activity, R.id.maxText).equals("Max: 81.0"));

        activity.findViewById(R.id.actionImage).performLongClick();
        // The reset shows at once, before the next reading arrives.
        assertEquals("Max: 0.0", text(activity, R.id.maxText));
        assertEquals(0, viz.getMaxValue(), 0);
        phone.await(() -> text(activity, R.id.maxText).equals("Max: 81.0"));
        // The test expects 80 in the visualiser while the text shows 81.0.
        assertEquals(80, viz.getMaxValue(), 0);
        assertEquals(R.drawable.stop_audio_large, image(activity));
    }

    @Test
    public void asyncTaskShowsLevelOfByteBuffers() throws Exception {
        AudioViz viz = (AudioViz) phone.open().get().findViewById(R.id.audioViz);
        SPLAsyncTask task = new SPLAsyncTask();
        task.setViz(viz);
        task.setUsingNoiseMeter(true);
        task.setChannels(1);
        task.setCaliberation(-90);
        task.start();
        ByteBuffer pcm = ByteBuffer.allocate(2 * Phone.RATE).order(ByteOrder.LITTLE_ENDIAN);
        pcm.asShortBuffer().put(Phone.sine(10000));
        // Bytes 0 and 0x40 form one little-endian sample of 16384, which alone would read about
        // 88.3 dB with -90. The wait below ends only when the sine's 81.0 is shown.
        for (int i = 0; i < SPLAsyncTask.MAX_DROP_COUNT; i++) {
            task.setBuffer(new byte[] {0, 0x40});
        }
        task.setBuffer(pcm.array());
        // 80.97 times ten rounds to 810.
        phone.await(() -> Math.round(viz.getDbValue() * 10) == 810);

        task.dispose();
        // Runs the main looper so the visualiser's reset after dispose is applied.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, viz.getDbValue(), 0);
    }
}

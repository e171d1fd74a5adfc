/*
 * Robolectric tests of the sound level widget: a shadow widget host creates the widget, a
 * simulated phone's microphone feeds it a sine signal, and each test checks the widget's reading
 * and icon visibility as measuring starts, an alarm is enabled and measuring stops.
 */
package com.velnotec.sound.meter;

import static com.velnotec.sound.meter.MeasureTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import com.velnotec.sound.meter.service.SPLService;
import com.velnotec.sound.meter.widget.SPLWidgetProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Phone phone = new Phone();
    private final Phone.Microphone microphone = new Phone.Microphone(Phone.sine(160), true, 10);
    private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));

    /**
     * Runs after each test so the simulated phone does not carry state into the next test.
     */
    @After
    public void shutDown() {
        phone.shutDown();
    }

    private static String shown(View widget) {
        return ((TextView) widget.findViewById(R.id.splText)).getText().toString();
    }

    private static int visibility(View widget, int id) {
        return widget.findViewById(id).getVisibility();
    }

    @Test
    public void tapMeasuresAndSecondTapStops() throws Exception {
        int id = host.createWidget(SPLWidgetProvider.class, R.layout.spl_widget);
        phone.idle();
        // Before any tap the widget shows a zero reading and hides the alarm icon.
        assertEquals("000 dB", shown(host.getViewFor(id)));
        assertEquals(View.GONE, visibility(host.getViewFor(id), R.id.alarmIcon));

        // Tapping this mark starts measuring, and the await lets the simulated signal reach a
        // steady 045 dB reading.
        host.getViewFor(id).findViewById(R.id.dbMark3).performClick();
        phone.await(() -> shown(host.getViewFor(id)).equals("045 dB"));
        View widget = host.getViewFor(id);
        // At 045 dB the second mark is shown while the third and fourth stay invisible.
        assertEquals(View.VISIBLE, visibility(widget, R.id.dbMark2));
        assertEquals(View.INVISIBLE, visibility(widget, R.id.dbMark3));
        assertEquals(View.INVISIBLE, visibility(widget, R.id.dbMark4));
        // The alarm is switched on through the running service, not the widget, so the icon change
        // shows the widget follows service state.
        phone.service(SPLService.class).setAlarmEnabled(true, 80);
        phone.await(() -> visibility(host.getViewFor(id), R.id.alarmIcon) == View.VISIBLE);

        host.getViewFor(id).findViewById(R.id.speaker_icon).performClick();
        phone.idle();
        assertEquals("000 dB", shown(host.getViewFor(id)));
        assertEquals(View.GONE, visibility(host.getViewFor(id), R.id.alarmIcon));
    }

    @Test
    public void widgetAttachesToMeasuringStartedInApp() throws Exception {
        int id = host.createWidget(SPLWidgetProvider.class, R.layout.spl_widget);
        Activity activity = phone.open().get();
        activity.findViewById(R.id.actionImage).performClick();
        phone.await(() -> text(activity, R.id.dbText).equals("45.1"));
        // The app's 45.1 reading appears on the widget as the zero-padded whole number 045 dB.
        phone.await(() -> shown(host.getViewFor(id)).equals("045 dB"));
    }
}

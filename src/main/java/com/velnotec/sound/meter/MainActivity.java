/*
 * Runs the screen of a sound level meter whose measuring is done in SPLService, which the activity
 * starts, binds and stops through ServiceUtils and mConnection. Work that needs the bound service
 * goes into serviceCallback and runs once in onServiceConnected, or at once when already bound.
 * SPLMessageHandler gets the service's messages through getHandler and writes readings into the
 * views set in initHandler. The action image starts and stops the meter, and the toggle sets or
 * clears an alarm threshold. onResume reattaches to a service left running, and onPause either
 * only detaches or stops everything, depending on a stored preference.
 */
package com.velnotec.sound.meter;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;
import com.michaelnovakjr.numberpicker.NumberPicker;
import com.velnotec.sound.meter.service.SPLService;
import com.velnotec.sound.meter.service.SPLServiceConsumer;
import com.velnotec.sound.meter.shared.Constants;
import com.velnotec.sound.meter.spl.SPLMessageHandler;
import com.velnotec.sound.meter.widget.AudioViz;
import com.velnotec.utils.ServiceUtils;

/**
 * As an SPLServiceConsumer it gives the service its message handler through getHandler and is told
 * through setRunning when measuring ends.
 */
public class MainActivity extends SherlockActivity implements Constants, SPLServiceConsumer {
    private static final String ADMOB_ID = "YOUR_ADMOB_PUBLISHER_ID";
    private static final int MARKER_COLOR = 0xAF3FFF3F;

    /**
     * One per instance, so no destroyed activity's views are kept; initHandler points it at this
     * activity's views.
     */
    private SPLMessageHandler messageHandler;
    /**
     * Pending work that needs splService. It is set by hookServiceBack or createSoundMeter, and
     * run and cleared by onServiceConnected so it runs once. A second assignment made before the
     * connection arrives replaces the first.
     */
    private Runnable serviceCallback = null;

    private AudioViz audioViz;
    private ImageView actionImage;
    private TextView dbText;
    private TextView maxText;
    private ToggleButton alarmButton;
    private TextView splText;

    /**
     * True from onServiceConnected until detachService or onServiceDisconnected. Checks such as
     * the click handler test it before touching splService, which is null before the first
     * connection.
     */
    private boolean serviceBound = false;
    private SPLService splService = null;
    private static final String ALARM_FORMAT = "%s: %.1f";
    /**
     * Alarm threshold, starting at 70. It seeds the dialog's picker, is shown in alarmBound and is
     * passed to setAlarmEnabled when a new meter is created with the toggle on.
     */
    private double alarmValue = 70;
    private TextView alarmBound;
    /**
     * Set just before the reattach code calls alarmButton.setChecked, so that setAlarm ignores the
     * listener call this causes instead of opening the threshold dialog.
     */
    private boolean firstServiceBound = false;

    private AdView adView;
    private LinearLayout adContainer;

    private ServiceConnection mConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {

            // Because we have bound to an explicit
            // service that is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            splService = ((SPLService.SPLServiceBinder) service).getService();
            serviceBound = true;
            // Runs the queued work now that splService is set, then drops it so a later
            // reconnection does not repeat it.
            if (serviceCallback != null) {
                serviceCallback.run();
                serviceCallback = null;
            }
        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName className) {
            splService = null;
            serviceBound = false;
            // Without a service there are no more readings, so the views go back to their idle
            // state.
            resetSPLUI();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // initialize member
        audioViz = (AudioViz) findViewById(R.id.audioViz);
        actionImage = (ImageView) findViewById(R.id.actionImage);
        dbText = (TextView) findViewById(R.id.dbText);
        maxText = (TextView) findViewById(R.id.maxText);
        splText = (TextView) findViewById(R.id.splText);
        alarmButton = (ToggleButton) findViewById(R.id.alarmButton);

        adContainer = (LinearLayout) findViewById(R.id.adContainer);

        alarmBound = (TextView) findViewById(R.id.alarmBound);

        // Idle display until the first reading arrives from the service.
        dbText.setText("0.0");
        maxText.setText("");
        splText.setText(R.string.sound_text_0);
        alarmBound.setText("");

        // Must come before onResume: hookServiceBack may call resetSPLUI, which uses
        // messageHandler.
        initHandler();

        initEventListeners();

        createAd(adContainer, ADMOB_ID);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to the foreground, so a meter left running in the background is
        // reattached and its alarm state is shown again.
        hookServiceBack();
    }

    private void createAd(LinearLayout container, String adId) {
        adView = new AdView(this, AdSize.BANNER, adId);
        // Clears the container so that it only ever holds this one banner.
        container.removeAllViews();
        container.addView(adView);
        AdRequest adReq = new AdRequest();
        adReq.addTestDevice(AdRequest.TEST_EMULATOR);
        adReq.addTestDevice("HT9AVLG03790");
        adReq.addTestDevice("4E402F6FB1E310516CB85892684BB024");

        adView.loadAd(adReq);
    }

    private void initHandler() {
        // A new handler for each activity instance, pointed at this instance's views so readings
        // land on the current screen.
        messageHandler = new SPLMessageHandler();
        messageHandler.setContext(this);
        messageHandler.setAudioViz(audioViz);
        messageHandler.setActionImage(actionImage);
        messageHandler.setDbText(dbText);
        messageHandler.setMaxText(maxText);
        messageHandler.setSplText(splText);
    }

    private void hookServiceBack() {
        // With no running service there is nothing to reattach, so only the idle UI is shown.
        // Otherwise the service is bound and the callback syncs the UI with its state.
        if (!ServiceUtils.isRunning(this, SPLService.class)) {
            resetSPLUI();
        } else {
            serviceCallback = new Runnable() {

                @Override
                public void run() {
                    firstServiceBound = true;
                    // Added first: when the last consumer left, the engine thread ended, and
                    // addConsumer builds the new one that start() then starts.
                    splService.addConsumer(MainActivity.this);
                    splService.start();
                    // Lets the handler reach the engine behind the service, such as for
                    // resetMaxValue on a long press.
                    messageHandler.setEngine(splService.getEngine());

                    // View changes are posted to the UI thread, since the toggle, text and marker
                    // changes must happen there.
                    MainActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (splService.isAlarmEnabled()) {
                                // Example: with the alarm bound at 70, ALARM_FORMAT gives the
                                // label text, a colon and "70.0", with the decimal separator of
                                // the default locale.
                                alarmBound.setText(String.format(ALARM_FORMAT, getString(R.string.label_alarm), splService.getAlarmLowerBound()));

                                audioViz.addMarker(splService.getAlarmLowerBound(), MARKER_COLOR);
                                alarmButton.setChecked(true);
                            } else {
                                audioViz.clearMarkers();
                                alarmBound.setText("");
                                alarmButton.setChecked(false);
                            }
                            actionImage.setImageResource(R.drawable.stop_audio_large);
                            // setChecked calls the listener only when the state changes, so the
                            // skip is cleared here either way.
                            firstServiceBound = false;
                        }
                    });
                }
            };
            ServiceUtils.startAndBindService(this, mConnection, SPLService.class);
        }
    }

    private void createSoundMeter() {

        // Calibration offset from settings, 0 when none has been saved.
        final int nCali = PreferenceManager.getDefaultSharedPreferences(this).getInt(CALIBRATION_KEY, 0);

        // The update rate is stored as a string. "2" parses to 2, while a value that fails to
        // parse leaves the default of 4, since every Throwable from parseInt is caught.
        String strUpdateRate = PreferenceManager.getDefaultSharedPreferences(this).getString(UPDATE_FREQ_KEY, "4");
        int nUpdateRate = 4;
        try {
            nUpdateRate = Integer.parseInt(strUpdateRate);
        } catch (Throwable e) {
        }
        final int nFinalRate = nUpdateRate;

        serviceCallback = new Runnable() {

            @Override
            public void run() {
                //register alarm
                if (alarmButton.isChecked())
                    splService.setAlarmEnabled(true, alarmValue);
                // Asks for 44100 Hz, mono, 16-bit PCM input. On false the device cannot record
                // this way: a toast is shown, the service is stopped and the activity closes.
                boolean result = splService.prepare(nCali, nFinalRate, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

                if (result) {
                    splService.start();
                    messageHandler.setEngine(splService.getEngine());
                    splService.addConsumer(MainActivity.this);
                } else {
                    Toast.makeText(MainActivity.this, R.string.warning_device_error, Toast.LENGTH_LONG).show();
                    stopSPLMeter();
                    MainActivity.this.finish();
                }
            }
        };

        // Binding a connection that is already connected calls no onServiceConnected, so then
        // the work runs at once.
        if (serviceBound) {
            // Cleared after running, as onServiceConnected does, so the same work is not run again
            // on a later connection.
            serviceCallback.run();
            serviceCallback = null;
        } else {
            ServiceUtils.startAndBindService(this, mConnection, SPLService.class);
        }
    }

    private void initEventListeners() {
        actionImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The && keeps splService.isRunning from being called while unbound, when
                // splService may be null.
                if (serviceBound && splService.isRunning()) {
                    stopSPLMeter();
                } else {
                    startSPLMeter();
                }
            }
        });

        actionImage.setLongClickable(true);
        actionImage.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // A long press clears the stored maximum reading, and returning true keeps the
                // press from also counting as a click.
                messageHandler.resetMaxValue();
                return true;
            }
        });

        alarmButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setAlarm(isChecked);
            }
        });

        // The action image has no width until layout, so this waits for the first layout pass,
        // removes itself so it runs once, and shifts the visualizer by that width.
        ViewTreeObserver viewTreeObserver = actionImage.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    actionImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    audioViz.setOffset(actionImage.getWidth());
                }
            });
        }
    }

    private void enableAlarm() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // With no vibrator service, only a toast is shown and no threshold dialog opens.
        if (vibrator == null) {
            Toast.makeText(this, "your device doesn't support vibration", Toast.LENGTH_SHORT).show();
        } else {
            // set threshold
            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setTitle(getString(R.string.dialog_alarm_title));
            alert.setMessage(getString(R.string.dialog_alarm_desc));

            // Set a number picker to get user input
            final NumberPicker input = new NumberPicker(this);
            // The user picks a whole-number threshold between 20 and 120, starting from the
            // current alarmValue truncated to an int.
            input.setRange(20, 120);
            input.setCurrent((int) alarmValue);
            alert.setView(input);

            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    int value = input.getCurrent();
                    if (value <= 0) {
                        Toast.makeText(MainActivity.this, "please type a positive value", Toast.LENGTH_SHORT).show();
                    } else {
                        audioViz.addMarker(value, MARKER_COLOR);
                        alarmValue = value;
                        alarmBound.setText(String.format(ALARM_FORMAT, getString(R.string.label_alarm), alarmValue));

                        // While unbound, the value is only kept in alarmValue; createSoundMeter
                        // applies it when the meter is next created with the toggle on.
                        if (splService != null) {
                            splService.setAlarmEnabled(true, alarmValue);
                        }
                    }
                }
            });

            alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Do nothing.
                }
            });

            alert.show();
        }
    }

    private void setAlarm(boolean isChecked) {
        // Consumes the one listener call caused by the reattach code's setChecked and clears the
        // flag, so later user toggles act normally.
        if (firstServiceBound) {
            firstServiceBound = false;
            return;
        }
        if (isChecked) {
            // if enabled, set the threshold value
            enableAlarm();
        } else {
            audioViz.clearMarkers();
            alarmBound.setText("");
            // The service is only told to disable an alarm it reports as enabled.
            if (splService != null && splService.isAlarmEnabled()) {
                splService.setAlarmEnabled(false, 0);
            }
        }
    }

    /**
     * Leaves the service as it is but stops this activity from being its consumer and unbinds.
     * splService is kept, so stopSPLMeter can still call stop after detaching.
     */
    private void detachService() {
        if (splService != null && splService.isRunning()) {
            splService.removeConsumer(this);
        }
        if (serviceBound) {
            unbindService(mConnection);
            serviceBound = false;
        }
    }

    /*
     * send stop command to the service and stop the service itself
     */
    private void stopSPLMeter() {

        detachService();

        if (splService != null) {
            splService.stop();
        }
        // After stop, the service itself is stopped, so it does not keep running unbound.
        ServiceUtils.stopService(this, SPLService.class);

        resetSPLUI();
    }

    private void resetSPLUI() {
        // The handler stops referring to the engine before the idle UI is drawn.
        messageHandler.setEngine(null);
        actionImage.setImageResource(R.drawable.record_audio_large);
        audioViz.setDbValue(0);
        dbText.setText("0.0");
        splText.setText(R.string.sound_text_0);
    }

    /*
     * step 1: create a sound spl meter instance
     * step 2: switch the action button drawable to the stop image
     */
    private void startSPLMeter() {
        // The short-circuit means splService is only read when bound. A meter that is already
        // running is left alone.
        if (!serviceBound || !splService.isRunning()) {
            createSoundMeter();

            // The stop image is shown at once, before binding finishes; a failed prepare or a
            // disconnect sets the record image back through resetSPLUI.
            actionImage.setImageResource(R.drawable.stop_audio_large);
        }
    }

    private void showSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        // This flag makes the settings screen start as a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.activity_main, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        // Only the settings item is handled here; any other item goes to the superclass and its
        // result is returned.
        if (R.id.menu_settings == id) {
            showSettings();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();

        //detach services
        boolean isBack = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(BACKGROUND_SERVICE_KEY, false);
        if (isBack) {
            detachService();
        } else {
            stopSPLMeter();
        }

        //stop loading ad
        try {
            // Every Throwable from stopLoading is caught, so onPause always finishes.
            adView.stopLoading();
        } catch (Throwable e) {
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics session tracking follows the visible lifetime: started in onStart and stopped
        // in onStop.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    @Override
    public Handler getHandler() {
        // The service posts its reading messages to this handler, which updates the views.
        return messageHandler;
    }

    @Override
    public void setRunning(boolean running) {
        // Only the end of measuring needs action here: the UI is reset to idle. A true value
        // changes nothing.
        if (!running) {
            resetSPLUI();
        }
    }
}

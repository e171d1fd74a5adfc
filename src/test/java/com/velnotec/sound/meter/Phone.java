/*
 * Simulates the phone around the app under Robolectric. The idle method handles started and
 * stopped services, alternating between the service requests queued in the application shadow and
 * the main looper until a round finds nothing to do. The services map, the pending stops and the
 * prepared next SPLService are the state those steps share. Tests create a Phone, open the
 * launcher activity, drive it and wait in await, while the Microphone feeds samples on the
 * engine's thread at its own pace. Tests call shutDown at the end.
 */
package com.velnotec.sound.meter;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.Looper;

import com.velnotec.sound.meter.service.SPLService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays the phone's part that Robolectric leaves out: it creates, starts and destroys the app's
 * services as the system would, hands SPLService's binder to bindService, answers
 * ActivityManager.getRunningServices, and feeds the microphone.
 */
public class Phone {
    public static final int RATE = 44100;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication system = shadowOf(app);
    /**
     * Keyed by class name; insertion order sets the order of the running-services list and of
     * destruction in shutDown.
     */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * A stop waits here while SPLService is still bound, and is dropped if the service is started
     * again first.
     */
    private final Set<String> stopRequested = new HashSet<>();
    /** bindService hands over the binder known when it is called, so the next SPLService is built ahead. */
    private ServiceController<SPLService> nextSplService;

    public Phone() {
        // Prepared at once so that a bindService before any start still gets a binder.
        prepareSplService();
    }

    private void prepareSplService() {
        nextSplService = Robolectric.buildService(SPLService.class);
        // onBind(null) runs on the service before create. Later bind calls receive the binder it
        // returns, and a start uses the same controller.
        system.setComponentNameAndServiceForBindService(new ComponentName(app, SPLService.class),
                nextSplService.get().onBind(null));
    }

    /** Runs the main looper and the system's part for services until nothing is left to do. */
    public void idle() {
        boolean busy = true;
        while (busy) {
            busy = false;
            Intent intent;
            // Each started intent runs through start, and a start may queue more work, so another
            // round follows.
            while ((intent = system.getNextStartedService()) != null) {
                start(intent);
                busy = true;
            }
            while ((intent = system.getNextStoppedService()) != null) {
                stopRequested.add(intent.getComponent().getClassName());
            }
            for (Map.Entry<String, ServiceController<? extends Service>> entry : services.entrySet()) {
                // A service that stopped itself joins the pending stops here.
                if (shadowOf(entry.getValue().get()).isStoppedBySelf()) {
                    stopRequested.add(entry.getKey());
                }
            }
            // Iterates over a copy because entries are removed inside the loop.
            for (String name : new ArrayList<>(stopRequested)) {
                // A stopped service lives on while a connection still binds it.
                boolean bound = name.equals(SPLService.class.getName()) && !system.getBoundServiceConnections().isEmpty();
                if (services.containsKey(name) && !bound) {
                    services.remove(name).destroy();
                    if (name.equals(SPLService.class.getName())) {
                        // A destroyed SPLService cannot be bound again, so a fresh one and its
                        // binder replace it for the next bind or start.
                        prepareSplService();
                    }
                    stopRequested.remove(name);
                    // Keeps getRunningServices in step after each removal.
                    publishRunning();
                    busy = true;
                }
            }
            // Looper work may queue service starts or stops, so it counts as activity that needs
            // another round.
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
        }
    }

    /** Idles the main looper until the condition holds; fails after about ten seconds. */
    public void await(BooleanSupplier condition) throws InterruptedException {
        // Sleeps are counted: the clock that Robolectric shows the app only moves with the looper.
        for (int slept = 0; !condition.getAsBoolean(); slept += 5) {
            if (slept > 10000) {
                throw new AssertionError("timed out");
            }
            idle();
            Thread.sleep(5);
        }
    }

    /** Destroys the services still running, so that no engine outlives its test. */
    public void shutDown() {
        // Destroys every service without checking bindings, unlike idle.
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }

    /** Starts the launcher activity as the home screen does. */
    public ActivityController<MainActivity> open() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup takes the activity through create, start and resume; idle then handles any service
        // it started.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        idle();
        return controller;
    }

    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        // Null once the service was destroyed or if it was never started.
        return controller == null ? null : type.cast(controller.get());
    }

    private void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        // A start cancels a pending stop.
        stopRequested.remove(name);
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                // SPLService uses the controller whose binder bindService already hands out, so
                // bound and started clients share one instance.
                controller = name.equals(SPLService.class.getName()) ? nextSplService
                        : Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, controller);
            // Published before create, so getRunningServices already lists the service while its
            // onCreate runs.
            publishRunning();
            controller.create();
        }
        // Every start, first or repeated, delivers onStartCommand with start id 1.
        controller.withIntent(intent).startCommand(0, 1);
    }

    private void publishRunning() {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (String name : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, name);
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setServices(running);
    }

    /** The microphone: plays the sound, looped or once and then silence, at speed times real time. */
    public static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * volatile because tests swap the sound on their thread while the engine thread reads it.
         */
        public volatile short[] sound;
        private final boolean loop;
        private final double speed;
        /**
         * Counts the samples delivered since creation and keeps rising past the end of a
         * non-looped sound.
         */
        public volatile long position;
        /**
         * Size of the latest read, which shows the block size the engine asks for.
         */
        public volatile int lastRead;
        /** Set when the microphone is lost: reads then fail. */
        public volatile boolean lost;

        public Microphone(short[] sound, boolean loop, double speed) {
            this.sound = sound;
            this.loop = loop;
            this.speed = speed;
            // Registers this object as the source for AudioRecord reads; the microphone created
            // last is the one used.
            ShadowAudioRecord.setSource(this);
        }

        public boolean played() {
            return !loop && position >= sound.length;
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            try {
                // Sleeps for as long as the block lasts: 11025 samples at speed 10 take
                // 11025*1000/44100/10 = 25 ms.
                Thread.sleep((long) (size * 1000.0 / RATE / speed));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (lost) {
                return AudioRecord.ERROR_DEAD_OBJECT;
            }
            lastRead = size;
            // Reads the array once so that a sound swapped mid-block does not mix arrays.
            short[] played = sound;
            for (int i = 0; i < size; i++, position++) {
                // A looped sound wraps by modulo, so position 44105 reads sample 5. A finished
                // non-looped sound yields zeros.
                data[offset + i] = loop ? played[(int) (position % played.length)]
                        : position < played.length ? played[(int) position] : 0;
            }
            return size;
        }
    }

    /** One second of a sine of the given amplitude at 1 kHz. */
    public static short[] sine(double amplitude) {
        short[] samples = new short[RATE];
        for (int i = 0; i < samples.length; i++) {
            // One cycle every 44.1 samples. Amplitudes up to 32767 fit a short.
            samples[i] = (short) Math.round(amplitude * Math.sin(2 * Math.PI * 1000 * i / RATE));
        }
        return samples;
    }

    /** The first channel of a 16-bit PCM WAV file. */
    public static short[] readWav(String path) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            byte[] header = new byte[12];
            in.readFully(header);
            // Checks for RIFF in bytes 0–3 and WAVE in bytes 8–11; bytes 4–7 are not used.
            if (!new String(header, 0, 4, "US-ASCII").equals("RIFF") || !new String(header, 8, 4, "US-ASCII").equals("WAVE")) {
                throw new IOException("not a WAV file");
            }
            int channels = 0;
            // Only a data chunk ends the loop; a file without one ends in an exception from
            // readFully at end of file.
            while (true) {
                byte[] chunkHeader = new byte[8];
                in.readFully(chunkHeader);
                ByteBuffer head = ByteBuffer.wrap(chunkHeader).order(ByteOrder.LITTLE_ENDIAN);
                String id = new String(chunkHeader, 0, 4, "US-ASCII");
                int size = head.getInt(4);
                // Chunks other than data are padded to even length, so an odd size reads one extra
                // byte. Data is read exactly, since parsing ends there.
                byte[] body = new byte[id.equals("data") ? size : size + (size & 1)];
                in.readFully(body);
                ByteBuffer chunk = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
                if (id.equals("fmt ")) {
                    // Format code 1 is PCM. Offset 14 holds bits per sample and offset 2 the
                    // channel count.
                    if (chunk.getShort(0) != 1 || chunk.getShort(14) != 16) {
                        throw new IOException("not 16-bit PCM");
                    }
                    channels = chunk.getShort(2);
                } else if (id.equals("data")) {
                    if (channels == 0) {
                        throw new IOException("no fmt chunk before the data");
                    }
                    // Each frame is 2*channels bytes, so 8 bytes of stereo give 2 samples, and a
                    // trailing partial frame is dropped.
                    short[] samples = new short[body.length / (2 * channels)];
                    for (int i = 0; i < samples.length; i++) {
                        // Takes the first channel's sample at the start of each frame.
                        samples[i] = chunk.getShort(i * 2 * channels);
                    }
                    return samples;
                }
            }
        }
    }
}

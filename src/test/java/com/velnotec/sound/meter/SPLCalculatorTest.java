/*
 * Checks SPLCalculator's level against a one-second 1 kHz sine of amplitude 10000 and its floor at
 * 0. It also checks that mono and stereo byte buffers give the same result as the short array.
 */
package com.velnotec.sound.meter;

import static org.junit.Assert.assertEquals;

import com.velnotec.sound.meter.spl.SPLCalculator;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SPLCalculatorTest {

    @Test
    public void levelRules() {
        short[] sine = new short[44100];
        for (int i = 0; i < sine.length; i++) {
            sine[i] = (short) Math.round(10000 * Math.sin(2 * Math.PI * 1000 * i / 44100));
        }
        // rms 10000 / sqrt(2) against 20 uPa: 170.97 dB.
        assertEquals(80.97, SPLCalculator.calcSPL(sine, -90), 0.01);
        // Five dB more offset gives five dB more level.
        assertEquals(85.97, SPLCalculator.calcSPL(sine, -85), 0.01);
        // All-zero samples make the log -Infinity, which is floored to 0.
        assertEquals(0, SPLCalculator.calcSPL(new short[100], -90), 0);
        // An rms of 1 is about 94 dB, so -150 leaves a negative level that is floored to 0.
        assertEquals(0, SPLCalculator.calcSPL(new short[] {1, -1}, -150), 0);

        // The one spare byte makes a trailing partial frame that must be ignored.
        ByteBuffer mono = ByteBuffer.allocate(2 * sine.length + 1).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer stereo = ByteBuffer.allocate(4 * sine.length).order(ByteOrder.LITTLE_ENDIAN);
        for (short sample : sine) {
            mono.putShort(sample);
            // The second channel is negated, and equal squares keep the level the same.
            stereo.putShort(sample).putShort((short) -sample);
        }
        assertEquals(SPLCalculator.calcSPL(sine, -90), SPLCalculator.calcSPL(mono.array(), 1, -90), 1e-9);
        assertEquals(SPLCalculator.calcSPL(sine, -90), SPLCalculator.calcSPL(stereo.array(), 2, -90), 1e-9);
    }
}

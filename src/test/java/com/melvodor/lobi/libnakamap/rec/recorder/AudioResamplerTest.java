/*
 * Checks AudioResampler.convert against the mixer's 44100 Hz mono format for half-rate and
 * same-rate input, mono and stereo, and checks isAvailable against the API level.
 */
package com.melvodor.lobi.libnakamap.rec.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The mixer's format is 44100 Hz mono.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioResamplerTest {

    @Test
    public void halfRateIsInterpolatedToTwiceTheMonoFrames() {
        short[] mono = AudioResampler.convert(new short[] {0, 100, 200, -200}, 22050, 1);
        // Each input sample is followed by its midpoint to the next one, so 200 then -200 gives 0;
        // the last sample has no next one and is repeated.
        assertArrayEquals(new short[] {0, 50, 100, 150, 200, 0, -200, -200}, mono);

        // of stereo, the first channel is kept
        short[] stereo = AudioResampler.convert(new short[] {0, 9, 100, 9, 200, 9}, 22050, 2);
        assertArrayEquals(new short[] {0, 50, 100, 150, 200, 200}, stereo);

        // three seconds: the output length passes what an int product holds on the way
        assertEquals(132300, AudioResampler.convert(new short[66150], 22050, 1).length);
    }

    @Test
    public void mixerRateIsCopiedOrFoldedToMono() {
        short[] mono = {1, -2, 3};
        short[] copy = AudioResampler.convert(mono, 44100, 1);
        assertArrayEquals(mono, copy);
        // The result is a new array even when no sample changes.
        assertNotSame(mono, copy);

        short[] folded = AudioResampler.convert(new short[] {100, 300, -100, -301, 5, 7}, 44100, 2);
        // Each stereo pair is averaged: (100 + 300) / 2 = 200, and -401 / 2 = -200.5 is expected
        // as -200, toward zero.
        assertArrayEquals(new short[] {200, -200, 6}, folded);
    }

    @Test
    public void isAvailableFromApiLevel18() {
        assertTrue(AudioResampler.isAvailable());
        int sdk = Build.VERSION.SDK_INT;
        try {
            // SDK_INT is faked at 17 and restored in finally, since the static field outlives this
            // test.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 17);
            assertFalse(AudioResampler.isAvailable());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}

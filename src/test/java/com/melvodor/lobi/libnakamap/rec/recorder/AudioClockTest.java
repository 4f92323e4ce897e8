/*
 * Checks that a failed sync keeps the earlier base running and that a good sync restarts the
 * sample count.
 */
package com.melvodor.lobi.libnakamap.rec.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AudioClockTest {

    @Test
    public void noTimestampKeepsTheLastSyncRunning() {
        AudioClock clock = new AudioClock();
        assertTrue(clock.syncAlt(2000000));
        assertEquals(2000000, clock.stamp(441));

        assertFalse(clock.sync(0));
        assertFalse(clock.syncAlt(-1));
        // 441 samples at 44100 Hz mono last 10 ms
        assertEquals(2010000, clock.stamp(882));
        // Stamps count every sample since the sync: 441 + 882 = 1323 samples last 30000 us at
        // 44100 Hz mono.
        assertEquals(2030000, clock.stamp(441));

        assertTrue(clock.sync(7000000));
        assertEquals(7000000, clock.stamp(441));
    }
}

/*
 * Drives the singleton AudioMixer with synthetic tracks and checks what reaches its output
 * listener: tracks are summed and clamped to 16 bits, an ended track is dropped after its last
 * chunk, and playback stops on a bad chunk or a failed AudioTrack write and resumes on
 * startPlayback. Each test queues every output chunk and waits for one that matches a predicate,
 * then ends its tracks and waits for silence.
 */
package com.melvodor.lobi.libnakamap.rec.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The mixer plays on its own thread from the moment it exists, so everything is observed through
 * its output listener.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioMixerTest {

    static final long TIMEOUT_MS = 10000;

    /**
     * getInstance gives every test the same mixer, so tracks and listeners outlive a test unless
     * endTracks clears them.
     */
    private final AudioMixer mixer = AudioMixer.getInstance();
    private final BlockingQueue<short[]> mixed = new LinkedBlockingQueue<short[]>();
    private final List<PatternTrack> tracks = new ArrayList<PatternTrack>();

    /** Repeats a pattern of samples in every chunk until it is ended. */
    static class PatternTrack implements AudioMixer.MixerTrack {
        final short[] pattern;
        /**
         * Counted atomically because getNextData runs on the mixer's playback thread while
         * assertions read the count from the test thread.
         */
        final AtomicInteger calls = new AtomicInteger();
        volatile boolean end = false;

        PatternTrack(int... pattern) {
            this.pattern = new short[pattern.length];
            for (int i = 0; i < pattern.length; i++) {
                this.pattern[i] = (short) pattern[i];
            }
        }

        short[] chunk(int samples) {
            short[] data = new short[samples];
            for (int i = 0; i < samples; i++) {
                // Cycles the pattern: {30000, -30000, 5} over six samples gives 30000, -30000, 5,
                // 30000, -30000, 5.
                data[i] = pattern[i % pattern.length];
            }
            return data;
        }

        @Override
        public short[] getNextData(int maxSamples) {
            calls.incrementAndGet();
            return chunk(maxSamples);
        }

        @Override
        public boolean isEnd() {
            return end;
        }

        @Override
        public int getBufferSizeInByte() {
            return 0;
        }
    }

    @Before
    public void listen() {
        // Copies only length samples, so a queued chunk stays as it was even if the mixer later
        // writes into its array again.
        mixer.setAudioOutputTrack((data, length, sampleRate, channelCount) ->
                mixed.add(Arrays.copyOf(data, length)));
    }

    @After
    public void endTracks() throws InterruptedException {
        for (PatternTrack track : tracks) {
            track.end = true;
        }
        // A silent chunk shows that no ended track is still being mixed, so nothing carries into
        // the next test.
        awaitChunk(AudioMixerTest::isSilent);
        mixer.setAudioOutputTrack(null);
    }

    private PatternTrack add(PatternTrack track) {
        tracks.add(track);
        mixer.addTrack(track);
        return track;
    }

    private short[] awaitChunk(Predicate<short[]> wanted) throws InterruptedException {
        return await(mixed, wanted);
    }

    /** The first item that the queue receives within the timeout and that is wanted. */
    static <T> T await(BlockingQueue<T> queue, Predicate<T> wanted) throws InterruptedException {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        // Polls in 100 ms steps so the deadline is checked even when no chunk arrives; unwanted
        // items are taken off the queue and dropped.
        while (System.currentTimeMillis() < deadline) {
            T item = queue.poll(100, TimeUnit.MILLISECONDS);
            if (item != null && wanted.test(item)) {
                return item;
            }
        }
        fail("nothing wanted arrived");
        return null;
    }

    static boolean isSilent(short[] chunk) {
        return allEqual(chunk, 0);
    }

    static boolean allEqual(short[] chunk, int value) {
        for (short s : chunk) {
            if (s != value) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void twoTracksReachTheListenerSummed() throws InterruptedException {
        add(new PatternTrack(1000));
        add(new PatternTrack(2000));

        short[] chunk = awaitChunk(c -> allEqual(c, 3000));
        // Each mixed chunk is expected to hold a quarter of the mixer's buffer size in bytes.
        assertEquals(mixer.getBufferSizeInByte() / 4, chunk.length);
    }

    @Test
    public void sumsClampAtSixteenBitBounds() throws InterruptedException {
        add(new PatternTrack(30000, -30000, 5));
        add(new PatternTrack(30000, -30000, 6));

        // Waits for a chunk holding both tracks: either track alone gives 5 or 6 at index 2, and
        // only their sum gives 11; 60000 is expected as 32767 and -60000 as -32768.
        short[] chunk = awaitChunk(c -> c[2] == 11);
        assertArrayEquals(new short[] {32767, -32768, 11}, Arrays.copyOf(chunk, 3));
    }

    @Test
    public void endedTrackIsMixedForItsLastChunkOnly() throws InterruptedException {
        // Returns chunks filled with 100, 200 and 300 on its first three calls, the third only
        // half as long, and reports its end from the third call on.
        PatternTrack track = add(new PatternTrack(0) {
            @Override
            public short[] getNextData(int maxSamples) {
                int call = calls.incrementAndGet();
                // the last chunk is a short one
                short[] data = chunk(call == 3 ? maxSamples / 2 : maxSamples);
                Arrays.fill(data, (short) (100 * call));
                return data;
            }

            @Override
            public boolean isEnd() {
                return calls.get() >= 3;
            }
        });

        List<short[]> heard = new ArrayList<short[]>();
        // Skips silence until the track is first heard, then collects chunks up to the first
        // silent one.
        for (short[] chunk = awaitChunk(c -> !isSilent(c)); !isSilent(chunk);
                chunk = awaitChunk(c -> true)) {
            heard.add(chunk);
        }
        // Twenty more silent chunks show that the ended track gives nothing further.
        for (int i = 0; i < 20; i++) {
            assertTrue(isSilent(awaitChunk(c -> true)));
        }
        assertEquals(3, heard.size());
        assertTrue(allEqual(heard.get(0), 100));
        assertTrue(allEqual(heard.get(1), 200));
        // past its short last chunk the track is silent, not what its buffer held before
        int half = heard.get(2).length / 2;
        assertTrue(allEqual(Arrays.copyOf(heard.get(2), half), 300));
        assertTrue(isSilent(Arrays.copyOfRange(heard.get(2), half, heard.get(2).length)));
        // Asserts that the mixer asks the track for no chunk after it has reported its end.
        assertEquals(3, track.calls.get());
    }

    /** Polls until done holds or the timeout passes. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        // Unlike await, this does not fail at the deadline; callers assert the condition
        // afterwards.
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
    }

    private void awaitPlaybackEnd(String error) throws InterruptedException {
        waitFor(() -> mixer.playbackExecutor == null);
        assertNull(mixer.playbackExecutor);
        assertTrue(ShadowLog.getLogsForTag(AudioMixer.TAG).stream().anyMatch(item ->
                item.type == Log.ERROR && item.msg.equals(error)));
    }

    @Test
    public void overlongChunkEndsPlaybackUntilRestarted() throws InterruptedException {
        add(new PatternTrack(700) {
            @Override
            public short[] getNextData(int maxSamples) {
                // Only the first chunk is one sample longer than asked for; later chunks are
                // normal, so the track can still be mixed after the restart.
                return chunk(calls.incrementAndGet() == 1 ? maxSamples + 1 : maxSamples);
            }
        });

        awaitPlaybackEnd("playBackgroundMusic: error state");
        // Drops chunks queued before playback ended, so the check below sees only the 200 ms after
        // it.
        mixed.clear();
        Thread.sleep(200);
        assertFalse(mixed.stream().anyMatch(c -> allEqual(c, 700)));

        mixer.startPlayback();
        assertNotNull(awaitChunk(c -> allEqual(c, 700)));
    }

    @Test
    public void deadAudioTrackEndsPlaybackUntilRestarted() throws InterruptedException {
        AudioTrack live = mixer.audioTrack;
        mixer.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                mixer.getBufferSizeInByte(), AudioTrack.MODE_STREAM) {
            @Override
            public int write(short[] audioData, int offsetInShorts, int sizeInShorts) {
                return AudioTrack.ERROR_DEAD_OBJECT;
            }
        };
        try {
            awaitPlaybackEnd("write fail : AudioTrack error " + AudioTrack.ERROR_DEAD_OBJECT);
        } finally {
            // Restored in finally so the singleton mixer has a working track for the restart and
            // for later tests.
            mixer.audioTrack = live;
        }

        // Added after playback ended; the restarted playback is expected to mix it.
        add(new PatternTrack(800));
        mixer.startPlayback();
        assertNotNull(awaitChunk(c -> allEqual(c, 800)));
    }
}

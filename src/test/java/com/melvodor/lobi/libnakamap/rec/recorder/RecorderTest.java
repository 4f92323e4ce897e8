/*
 * Runs Recorder's audio path against the shared AudioMixer: a constant track is mixed, handed to
 * the loop that startAudio spawns, and captured by an encoder lambda that also records the loop's
 * thread. The tests check stamps against setTimestamp or setAltTimestamp, that stopAudio ends the
 * loop even from inside encode, and that initGL sets a capture target.
 */
package com.melvodor.lobi.libnakamap.rec.recorder;

import static com.melvodor.lobi.libnakamap.rec.recorder.AudioMixerTest.TIMEOUT_MS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melvodor.lobi.libnakamap.rec.recorder.audio.AudioConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * Shares its sandbox, and with it the native mixer, with the mixer's tests.
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderTest {

    private final Recorder recorder = new Recorder();
    private final BlockingQueue<Encoded> encoded = new LinkedBlockingQueue<Encoded>();
    private final AudioMixerTest.PatternTrack track = new AudioMixerTest.PatternTrack(1234);
    /**
     * Written from the encoder callback on the audio loop's thread and read by the test thread.
     */
    private volatile Thread loopThread;

    static class Encoded {
        final short[] data;
        final long presentationTimeUs;

        Encoded(short[] data, int length, long presentationTimeUs) {
            this.data = Arrays.copyOf(data, length);
            this.presentationTimeUs = presentationTimeUs;
        }
    }

    private void start(boolean useAltClock) {
        recorder.startAudio((data, length, presentationTimeUs) -> {
            loopThread = Thread.currentThread();
            encoded.add(new Encoded(data, length, presentationTimeUs));
        }, useAltClock);
        AudioMixer.getInstance().addTrack(track);
    }

    @After
    public void stop() {
        // Ending the track lets the shared mixer drop it before the next test.
        track.end = true;
        recorder.stopAudio();
    }

    private Encoded await(Predicate<Encoded> wanted) throws InterruptedException {
        return AudioMixerTest.await(encoded, wanted);
    }

    private static long duration(Encoded chunk) {
        // Mono, so samples equal frames: 441 samples last 441 x 1000000 / 44100 = 10000 us.
        return chunk.data.length * 1000000L / AudioConfig.sampleRate;
    }

    @Test
    public void gameAudioIsEncodedInStepWithTheVideoUntilStopped() throws InterruptedException {
        start(false);
        await(chunk -> AudioMixerTest.allEqual(chunk.data, 1234));

        // Far beyond any stamp counted from 0 before the sync, so the predicate below picks the
        // first chunk stamped after it.
        long t = 1000000000000L;
        recorder.setTimestamp(t);
        Encoded first = await(chunk -> chunk.presentationTimeUs >= t);
        // The sync resets the sample count, so the first synced chunk carries t exactly and the
        // next one is later by this chunk's length.
        assertEquals(t, first.presentationTimeUs);
        assertEquals(t + duration(first), encoded.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .presentationTimeUs);

        recorder.stopAudio();
        loopThread.join(TIMEOUT_MS);
        assertFalse(loopThread.isAlive());
        encoded.clear();
        Thread.sleep(200);
        // No chunk reaches the encoder once the loop has ended.
        assertTrue(encoded.isEmpty());
    }

    @Test
    public void encoderMayStopTheRecordingFromItsCallback() throws InterruptedException {
        BlockingQueue<Throwable> uncaught = new LinkedBlockingQueue<Throwable>();
        recorder.startAudio((data, length, presentationTimeUs) -> {
            loopThread = Thread.currentThread();
            // Catches anything the loop thread throws after stopAudio runs inside its own encode
            // call.
            loopThread.setUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
            recorder.stopAudio();
        }, false);

        // No track is added here; the mixer's silent chunks are enough to reach the encoder.
        AudioMixerTest.waitFor(() -> loopThread != null);
        loopThread.join(TIMEOUT_MS);
        assertFalse(loopThread.isAlive());
        assertTrue(uncaught.isEmpty());
    }

    @Test
    public void altClockStampsFollowTheAltTimestamp() throws InterruptedException {
        start(true);
        long t = 1000000000000L;
        // alt is below t, so a stamp taken from the main timestamp would be matched first and fail
        // the equality below.
        long alt = 5000000000L;
        recorder.setTimestamp(t);
        recorder.setAltTimestamp(alt);

        Encoded first = await(chunk -> chunk.presentationTimeUs >= alt);
        assertEquals(alt, first.presentationTimeUs);
        Encoded next = encoded.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        assertEquals(alt + duration(first), next.presentationTimeUs);
    }

    @Test
    public void initGLSetsUpTheCaptureTarget() {
        recorder.initGL(640, 480, false, 2);

        assertNotNull(recorder.glManager);
    }
}

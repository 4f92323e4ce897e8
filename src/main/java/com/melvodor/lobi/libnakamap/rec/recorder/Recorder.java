package com.melvodor.lobi.libnakamap.rec.recorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Joins the game to the capture: sets up the GL capture target and feeds the mixed game audio to
 * the recording's encoder, stamped in step with the video.
 */
public class Recorder {

    static final Logger log = LoggerFactory.getLogger(Recorder.class);

    /**
     * Guards audioSource against the audio loop.
     */
    final Object lock = new Object();

    MixerAudioSource audioSource = null;

    volatile boolean useAltClock = false;

    /**
     * Presentation times in microseconds of the latest video frame, 0 once the audio loop has
     * synced to them.
     */
    volatile long timestamp = 0;

    volatile long altTimestamp = 0;

    volatile OffScreenManager glManager = null;

    /**
     * Implemented by the recording's encoder.
     */
    public interface AudioEncoder {

        void encode(short[] data, int length, long presentationTimeUs);
    }

    /**
     * Called on the game's GL thread, whose context the capture target is made in.
     */
    public void initGL(int width, int height, boolean isViewFlipped, int fpsInterval) {
        new GlInitRunnable(this, width, height, isViewFlipped, fpsInterval).run();
    }

    public void startAudio(AudioEncoder encoder, boolean useAltClock) {
        MixerAudioSource source = new MixerAudioSource(encoder);
        synchronized (this.lock) {
            this.useAltClock = useAltClock;
            this.audioSource = source;
        }
        AudioMixer.getInstance().setAudioOutputTrack(source);
        new Thread(new AudioLoopRunnable(this), "AudioLoop").start();
    }

    /**
     * Ends the audio loop: it stops once it sees audioSource null.
     */
    public void stopAudio() {
        AudioMixer.getInstance().setAudioOutputTrack(null);
        synchronized (this.lock) {
            this.audioSource = null;
        }
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setAltTimestamp(long altTimestamp) {
        this.altTimestamp = altTimestamp;
    }
}

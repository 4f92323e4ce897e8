package com.melvodor.lobi.libnakamap.rec.recorder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Takes the mixer's output and hands it to the encoder from the audio loop, stamped by the clock.
 */
class MixerAudioSource implements AudioOutput.AudioDataListener {

    private final Recorder.AudioEncoder encoder;

    private final AudioClock clock = new AudioClock();

    /**
     * Chunks kept since the last update, guarded by itself.
     */
    private final List<short[]> chunks = new ArrayList<short[]>();

    MixerAudioSource(Recorder.AudioEncoder encoder) {
        this.encoder = encoder;
    }

    @Override
    public void onAudioData(short[] data, int length, int sampleRate, int channelCount) {
        // The mixer reuses its array, so a copy is kept.
        final short[] chunk = Arrays.copyOf(data, length);
        synchronized (this.chunks) {
            this.chunks.add(chunk);
        }
    }

    void update() {
        final List<short[]> pending;
        synchronized (this.chunks) {
            pending = new ArrayList<short[]>(this.chunks);
            this.chunks.clear();
        }
        for (final short[] chunk : pending) {
            this.encoder.encode(chunk, chunk.length, this.clock.stamp(chunk.length));
        }
    }

    AudioClock getClock() {
        return this.clock;
    }
}

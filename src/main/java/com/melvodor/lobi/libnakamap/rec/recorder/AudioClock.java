package com.melvodor.lobi.libnakamap.rec.recorder;

import com.melvodor.lobi.libnakamap.rec.recorder.audio.AudioConfig;

/**
 * Stamps audio chunks in microseconds: the last synced video time plus the duration of the
 * samples handed on since. Used from the audio loop's thread only.
 */
class AudioClock {

    private long syncedTime = 0;

    private long samplesSinceSync = 0;

    /**
     * @return false for no timestamp (0 or less); otherwise the next chunk is stamped with it.
     */
    boolean sync(long timestamp) {
        if (timestamp <= 0) {
            return false;
        }
        this.syncedTime = timestamp;
        this.samplesSinceSync = 0;
        return true;
    }

    /**
     * The same for a timestamp on the alternate clock.
     */
    boolean syncAlt(long altTimestamp) {
        return sync(altTimestamp);
    }

    long stamp(int samples) {
        final long time = this.syncedTime + this.samplesSinceSync * 1000000L
                / (AudioConfig.sampleRate * AudioConfig.channelCount);
        this.samplesSinceSync += samples;
        return time;
    }
}

package com.melvodor.lobi.libnakamap.rec.recorder.audio;

/**
 * The format of the mixed stream: 44100 Hz mono, 16-bit PCM.
 */
public class AudioConfig {

    public static final int sampleRate = 44100;

    public static final int channelCount = 1;
}

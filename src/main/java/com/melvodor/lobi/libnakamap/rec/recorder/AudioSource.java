package com.melvodor.lobi.libnakamap.rec.recorder;

/**
 * A source of 16-bit PCM that is pulled chunk by chunk.
 */
public interface AudioSource {

    int getBufferSizeInByte();

    short[] getNextData(int maxSamples);
}

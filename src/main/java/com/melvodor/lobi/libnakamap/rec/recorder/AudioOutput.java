package com.melvodor.lobi.libnakamap.rec.recorder;

public interface AudioOutput {

    /**
     * Something whose output stream can be handed to one listener.
     */
    interface AudioOutputHolder {

        void setAudioOutputTrack(AudioDataListener audioDataListener);
    }

    interface AudioDataListener {

        void onAudioData(short[] data, int length, int sampleRate, int channelCount);
    }
}

package com.melvodor.lobi.libnakamap.rec.recorder;

import java.util.concurrent.ThreadFactory;

/**
 * Makes the mixer's playback thread, named after the mixer.
 */
class MixerThreadFactory implements ThreadFactory {

    final AudioMixer mixer;

    MixerThreadFactory(AudioMixer mixer) {
        this.mixer = mixer;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, AudioMixer.TAG);
    }
}

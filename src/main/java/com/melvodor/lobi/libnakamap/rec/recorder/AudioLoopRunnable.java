/*
 * Pumps the recorder's mixer audio source on a background thread until the recorder's audio source
 * is cleared. Each pass updates the source under the recorder's lock, syncs its clock against the
 * timestamp the recorder selects, then pauses briefly.
 */
package com.melvodor.lobi.libnakamap.rec.recorder;

class AudioLoopRunnable implements Runnable {

    final Recorder recorder;

    AudioLoopRunnable(Recorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void run() {
        Recorder.log.debug("audio loop start");
        while (true) {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            final MixerAudioSource source;
            // The source is read and updated under the lock, so clearing it elsewhere ends the
            // loop instead of racing the update.
            synchronized (this.recorder.lock) {
                source = this.recorder.audioSource;
                if (source == null) {
                    return;
                }
                source.update();
            }
            if (this.recorder.useAltClock) {
                // A successful sync consumes the timestamp by zeroing it.
                if (source.getClock()
                        .syncAlt(this.recorder.altTimestamp)) {
                    this.recorder.altTimestamp = 0;
                }
            } else {
                if (source.getClock()
                        .sync(this.recorder.timestamp)) {
                    this.recorder.timestamp = 0;
                }
            }
            // An interrupt is only printed and does not stop the loop.
            try {
                Thread.sleep(0, 300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}

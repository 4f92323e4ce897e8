/*
 * Feeds the mixer's output to its AudioTrack in a loop until a write fails or an exception occurs.
 * It then clears the mixer's executor field so startPlayback can launch a new thread.
 */
package com.melvodor.lobi.libnakamap.rec.recorder;

import android.util.Log;

class PlaybackRunnable implements Runnable {

    final AudioMixer mixer;

    PlaybackRunnable(AudioMixer mixer) {
        this.mixer = mixer;
    }

    @Override
    public void run() {
        try {
            while (true) {
                short[] buffer = this.mixer
                        .getNextData(this.mixer.bufferSizeInByte / 4);
                if (buffer == null) {
                    buffer = new short[this.mixer.bufferSizeInByte / 4];
                }
                int offset = 0;
                while (offset < buffer.length) {
                    final int wroteSample = this.mixer.audioTrack.write(
                            buffer,
                            offset,
                            buffer.length - offset);
                    if (wroteSample < 0) {
                        Log.e(AudioMixer.TAG,
                                "write fail : AudioTrack error " + wroteSample);
                        return;
                    }
                    // A zero-length write drops the rest of this chunk, and the loop fetches the
                    // next one.
                    if (wroteSample == 0) {
                        break;
                    }
                    offset += wroteSample;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(AudioMixer.TAG, "playBackgroundMusic: error state");
        } finally {
            this.mixer.playbackExecutor = null;
        }
    }
}

/*
 * Mixes audio tracks through a native mixer and plays the result on a streaming AudioTrack. The
 * singleton is built when the class loads and starts the AudioTrack and a single playback thread,
 * which repeatedly calls getNextData. Each call pulls one chunk from every track into a direct
 * buffer for its index and hands those buffers to the native side with setTrack. It then reads the
 * mix with getMix and passes it to any registered output listener before returning it. Tracks that
 * report isEnd are dropped after their last chunk is pulled.
 */
package com.melvodor.lobi.libnakamap.rec.recorder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.melvodor.lobi.libnakamap.rec.recorder.audio.AudioConfig;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AudioMixer implements AudioSource, AudioOutput.AudioOutputHolder {

    static final String TAG;
    private static final AudioMixer INSTANCE;

    // The native mixer has to be loaded before the singleton starts playback.
    static {
        System.loadLibrary("lobimixer");
        TAG = AudioMixer.class.getSimpleName();
        INSTANCE = new AudioMixer();
    }

    AudioTrack audioTrack = null;
    private List<MixerTrack> tracks = new ArrayList<MixerTrack>();
    /**
     * This zero-length array is used only as a monitor guarding outputListener.
     */
    private final Object[] callbackLock = new Object[0];
    private AudioOutput.AudioDataListener outputListener = null;

    Executor playbackExecutor = null;

    /**
     * Buffers are reused by track index across calls and are never removed, so a buffer outlives
     * its track and serves whichever track later holds that index.
     */
    private List<ShortBuffer> trackBuffers = new ArrayList<ShortBuffer>();
    private ShortBuffer mixBuffer = null;
    private short[] mixData = null;
    /**
     * Holds the minimum AudioTrack buffer size for the configured rate, channels and 16-bit PCM;
     * the playback thread derives its chunk length from it.
     */
    int bufferSizeInByte = 0;

    private native static void setTrack(ShortBuffer buffer);

    private native static void getMix(ShortBuffer buffer, int nSamples);

    public interface MixerTrack extends AudioSource {

        boolean isEnd();
    }

    private AudioMixer() {
        bufferSizeInByte = AudioTrack.getMinBufferSize(AudioConfig.sampleRate,
                (AudioConfig.channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO
                        : AudioFormat.CHANNEL_OUT_STEREO), AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, AudioConfig.sampleRate,
                (AudioConfig.channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO
                        : AudioFormat.CHANNEL_OUT_STEREO)
                , AudioFormat.ENCODING_PCM_16BIT, bufferSizeInByte,
                AudioTrack.MODE_STREAM);
        // The track is playing before the playback thread starts writing to it.
        audioTrack.play();
        startPlayback();
    }

    public static final AudioMixer getInstance() {
        return INSTANCE;
    }

    public void addTrack(final MixerTrack track) {
        synchronized (this.tracks) {
            // A 32nd track, and any after it, is ignored without notice.
            if (this.tracks.size() < 31) {
                this.tracks.add(track);
            }
        }
    }

    public void startPlayback() {
        // PlaybackRunnable clears this field when its loop ends, which lets a later call start a
        // fresh thread.
        if (this.playbackExecutor == null) {
            this.playbackExecutor = Executors.newSingleThreadExecutor(new MixerThreadFactory(
                    this));
            this.playbackExecutor.execute(new PlaybackRunnable(this));
        }
    }

    @Override
    public int getBufferSizeInByte() {
        return bufferSizeInByte;
    }

    @Override
    public short[] getNextData(int maxSamples) {
        int trackCount = 0;
        synchronized (this.tracks) {
            for (int i = 0; i < this.tracks.size(); i++) {
                // The count is taken inside the lock so the native side receives exactly the
                // buffers filled in this pass, even if the track list changes afterwards.
                trackCount++;
                ShortBuffer buf;
                if (this.trackBuffers.size() <= i) {
                    // The buffers are direct and in native order for the native mixer; a track
                    // returning more than maxSamples shorts overflows its buffer and throws.
                    ByteBuffer bb = ByteBuffer.allocateDirect(maxSamples * 2);
                    bb.order(ByteOrder.nativeOrder());
                    buf = bb.asShortBuffer();
                    this.trackBuffers.add(buf);
                } else {
                    buf = this.trackBuffers.get(i);
                    buf.clear();
                }
                buf.put(this.tracks.get(i).getNextData(maxSamples));
            }
            final List<MixerTrack> endTracks = new ArrayList<MixerTrack>();
            for (final MixerTrack track : this.tracks) {
                if (track.isEnd()) {
                    endTracks.add(track);
                }
            }
            if (!endTracks.isEmpty()) {
                // Ended tracks are removed only after their final chunk has been copied, so that
                // chunk is still mixed.
                this.tracks.removeAll(endTracks);
            }
        }

        for (int i = 0; i < trackCount; i++) {
            setTrack(this.trackBuffers.get(i));
        }
        // mixBuffer and mixData are sized by the first call's maxSamples and then reused, so later
        // calls are expected to ask for the same count.
        if (this.mixBuffer == null) {
            ByteBuffer bb = ByteBuffer.allocateDirect(maxSamples * 2);
            bb.order(ByteOrder.nativeOrder());
            this.mixBuffer = bb.asShortBuffer();
        }
        getMix(this.mixBuffer, maxSamples);
        if (this.mixData == null) {
            this.mixData = new short[maxSamples];
        }
        // Reads mixData.length shorts from the start of the buffer; the clear below resets it for
        // the next getMix.
        this.mixBuffer.get(this.mixData);

        this.mixBuffer.clear();

        synchronized (this.callbackLock) {
            if (this.outputListener != null) {
                this.outputListener.onAudioData(this.mixData,
                        this.mixData.length, AudioConfig.sampleRate, AudioConfig.channelCount);
            }
        }

        // The same array is returned and overwritten on every call, so a caller that needs the
        // data later must copy it.
        return this.mixData;
    }

    @Override
    public void setAudioOutputTrack(AudioOutput.AudioDataListener audioDataListener) {
        synchronized (this.callbackLock) {
            outputListener = audioDataListener;
        }
    }
}

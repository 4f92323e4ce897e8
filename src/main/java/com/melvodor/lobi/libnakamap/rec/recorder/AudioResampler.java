/*
 * Converts 16-bit PCM of any rate and channel count to the format in AudioConfig, using a native
 * library whose load result is recorded once at class load. Input that already matches is cloned.
 * Otherwise stereo input is reduced to mono and then converted natively to the target rate and
 * channel count.
 */
package com.melvodor.lobi.libnakamap.rec.recorder;

import com.melvodor.lobi.libnakamap.rec.device.DeviceSupport;
import com.melvodor.lobi.libnakamap.rec.recorder.audio.AudioConfig;

public class AudioResampler {

    private static boolean nativeLoaded;

    static {
        // isAvailable checks this flag first, so a failed load yields false instead of calling a
        // missing native method.
        nativeLoaded = false;
        try {
            System.loadLibrary("lobiresampler");
            nativeLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    private static native void resample(short[] dst, int dstSize,
            short[] src, int srcSize, int srcSampleRate, int dstChannels);

    private static native void toMono(short[] out, int outSize,
            short[] in, int inSize);

    private static native boolean isNativeSupported();

    public static final boolean isAvailable() {
        if (nativeLoaded && isNativeSupported()) {
            return DeviceSupport.isSupported();
        }
        return false;
    }

    public static short[] convert(final short[] data, final int dataRate,
            final int dataCh) {
        if (AudioConfig.sampleRate == dataRate && AudioConfig.channelCount == dataCh) {
            // The input is cloned so the caller gets a separate array even when no conversion is
            // needed.
            return data.clone();
        } else {
            final short[] newData;
            if (AudioConfig.sampleRate == dataRate && AudioConfig.channelCount == 1) {
                // Same rate, stereo into mono: the output is half the input length, folding two
                // interleaved channels into one. Mono into stereo is widened by resample below.
                newData = new short[data.length / 2];
                toMono(newData, newData.length, data, data.length);
            } else {
                final short[] monoData;
                if (dataCh != 1) {
                    monoData = new short[data.length / 2];
                    // Keeps only the even-index samples, which is the first channel of each
                    // interleaved pair.
                    for (int i = 0; i < monoData.length; i++) {
                        monoData[i] = data[i * 2];
                    }
                } else {
                    monoData = data;
                }

                // The product is computed in long so length times rate times channels cannot
                // overflow int. For example, 441 mono samples at 44100 Hz with a 48000 Hz stereo
                // target give 441*48000*2/44100 = 960 shorts.
                final int newLength = (int) ((long) monoData.length * AudioConfig.sampleRate
                        * AudioConfig.channelCount / dataRate);
                newData = new short[newLength];
                resample(newData, newData.length * 2, monoData,
                        monoData.length * 2, dataRate, AudioConfig.channelCount);
            }
            return newData;
        }
    }

}

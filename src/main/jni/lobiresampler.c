/*
 * Native half of AudioResampler: linear-interpolation resampling of mono PCM and stereo-to-mono
 * folding. Plain C with no platform code, so it runs wherever it compiles.
 */
#include <jni.h>

/* Sizes in bytes. src is mono; every output frame is written to each of dstChannels channels. */
JNIEXPORT void JNICALL
Java_com_melvodor_lobi_libnakamap_rec_recorder_AudioResampler_resample(JNIEnv *env, jclass cls,
        jshortArray dst, jint dstSize, jshortArray src, jint srcSize, jint srcSampleRate,
        jint dstChannels)
{
    jlong dstFrames = dstSize / 2 / dstChannels;
    jlong srcFrames = srcSize / 2;
    if (dstFrames <= 0 || srcFrames <= 0) {
        return;
    }
    jshort *out = (*env)->GetPrimitiveArrayCritical(env, dst, NULL);
    jshort *in = (*env)->GetPrimitiveArrayCritical(env, src, NULL);
    for (jlong j = 0; j < dstFrames; j++) {
        /* source position j * srcFrames / dstFrames, as a whole index and a remainder */
        jlong pos = j * srcFrames;
        jlong i0 = pos / dstFrames;
        jlong frac = pos % dstFrames;
        jlong i1 = i0 + 1 < srcFrames ? i0 + 1 : srcFrames - 1;
        jshort value = (jshort) (in[i0] + (in[i1] - in[i0]) * frac / dstFrames);
        for (jint c = 0; c < dstChannels; c++) {
            out[j * dstChannels + c] = value;
        }
    }
    (*env)->ReleasePrimitiveArrayCritical(env, src, in, JNI_ABORT);
    (*env)->ReleasePrimitiveArrayCritical(env, dst, out, 0);
}

/* Sizes in shorts: each output sample is the average of one interleaved pair. */
JNIEXPORT void JNICALL
Java_com_melvodor_lobi_libnakamap_rec_recorder_AudioResampler_toMono(JNIEnv *env, jclass cls,
        jshortArray dst, jint outSize, jshortArray src, jint inSize)
{
    jshort *out = (*env)->GetPrimitiveArrayCritical(env, dst, NULL);
    jshort *in = (*env)->GetPrimitiveArrayCritical(env, src, NULL);
    for (jint i = 0; i < outSize && 2 * i + 1 < inSize; i++) {
        out[i] = (jshort) ((in[2 * i] + in[2 * i + 1]) / 2);
    }
    (*env)->ReleasePrimitiveArrayCritical(env, src, in, JNI_ABORT);
    (*env)->ReleasePrimitiveArrayCritical(env, dst, out, 0);
}

JNIEXPORT jboolean JNICALL
Java_com_melvodor_lobi_libnakamap_rec_recorder_AudioResampler_isNativeSupported(JNIEnv *env,
        jclass cls)
{
    return JNI_TRUE;
}

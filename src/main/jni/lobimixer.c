/*
 * Native half of AudioMixer: sums the track buffers set for one round into the mix buffer.
 * All buffers are direct ShortBuffers in native byte order. A track holds the samples put before
 * its position; past them it is silent, as its buffer is reused and keeps older samples there.
 */
#include <jni.h>

#define MAX_TRACKS 31

static const jshort *tracks[MAX_TRACKS];
static jlong trackSizes[MAX_TRACKS];
static int trackCount = 0;
/* Buffer.position(), looked up once: Buffer is a system class and is never unloaded */
static jmethodID position = NULL;

JNIEXPORT void JNICALL
Java_com_melvodor_lobi_libnakamap_rec_recorder_AudioMixer_setTrack(JNIEnv *env, jclass cls,
        jobject buffer)
{
    if (trackCount < MAX_TRACKS) {
        tracks[trackCount] = (*env)->GetDirectBufferAddress(env, buffer);
        if (position == NULL) {
            position = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/nio/Buffer"),
                    "position", "()I");
        }
        trackSizes[trackCount] = (*env)->CallIntMethod(env, buffer, position);
        trackCount++;
    }
}

JNIEXPORT void JNICALL
Java_com_melvodor_lobi_libnakamap_rec_recorder_AudioMixer_getMix(JNIEnv *env, jclass cls,
        jobject buffer, jint nSamples)
{
    jshort *out = (*env)->GetDirectBufferAddress(env, buffer);
    jlong size = (*env)->GetDirectBufferCapacity(env, buffer);
    if (nSamples < size) {
        size = nSamples;
    }
    for (jlong i = 0; i < size; i++) {
        jint sum = 0;
        for (int t = 0; t < trackCount; t++) {
            if (i < trackSizes[t]) {
                sum += tracks[t][i];
            }
        }
        out[i] = (jshort) (sum > 32767 ? 32767 : (sum < -32768 ? -32768 : sum));
    }
    /* each round mixes only the tracks set for it */
    trackCount = 0;
}

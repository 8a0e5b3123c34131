/*
 * Stand-in for the native audio library "SuperpoweredExample", which no registry serves: the
 * mixer and the tempo changer that AudioMixer and TimeStretch call. Built by tools/build.sh.
 *
 * AudioMixer.process: sums the 16-bit PCM of up to four tracks whose bit is set in the mask
 * (track 0 is bit 0), mono tracks on both channels, into 16-bit stereo with clipping, and sets
 * the output buffer's limit to the bytes written. Tracks outside the mask add silence of their
 * length, so time goes on while they are muted.
 *
 * TimeStretch: changes the duration of 16-bit stereo audio by the rate (rate 1.25 gives 80 % of
 * the frames) by linear interpolation, carrying the position between blocks.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

/* The bytes of a ByteBuffer from its position on: direct, or through its array. */
typedef struct {
    jbyteArray array;
    jbyte *bytes;
} Pinned;

static int16_t *pin(JNIEnv *env, jobject buffer, Pinned *p) {
    p->array = NULL;
    p->bytes = NULL;
    if (buffer == NULL)
        return NULL;
    jclass bufferClass = (*env)->FindClass(env, "java/nio/Buffer");
    jint position = (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, bufferClass, "position", "()I"));
    jbyte *base = (jbyte *) (*env)->GetDirectBufferAddress(env, buffer);
    if (base != NULL)
        return (int16_t *) (base + position);
    jclass byteBufferClass = (*env)->FindClass(env, "java/nio/ByteBuffer");
    jint offset = (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, byteBufferClass, "arrayOffset", "()I"));
    p->array = (jbyteArray) (*env)->CallObjectMethod(env, buffer, (*env)->GetMethodID(env, byteBufferClass, "array", "()[B"));
    if (p->array == NULL || (*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        p->array = NULL;
        return NULL;
    }
    p->bytes = (*env)->GetByteArrayElements(env, p->array, NULL);
    return (int16_t *) (p->bytes + offset + position);
}

static void unpin(JNIEnv *env, Pinned *p, jint mode) {
    if (p->array != NULL)
        (*env)->ReleaseByteArrayElements(env, p->array, p->bytes, mode);
}

static void set_limit(JNIEnv *env, jobject buffer, jint limit) {
    jclass bufferClass = (*env)->FindClass(env, "java/nio/Buffer");
    (*env)->CallObjectMethod(env, buffer, (*env)->GetMethodID(env, bufferClass, "limit", "(I)Ljava/nio/Buffer;"), limit);
}

JNIEXPORT jint JNICALL Java_com_almelio_saxophonesongmaster_AudioMixer_process(JNIEnv *env, jclass cls,
        jobject in1, jint channels1, jint size1, jobject in2, jint channels2, jint size2,
        jobject in3, jint channels3, jint size3, jobject in4, jint channels4, jint size4,
        jobject out, jint mask) {
    jobject inputs[4] = { in1, in2, in3, in4 };
    jint channels[4] = { channels1, channels2, channels3, channels4 };
    jint sizes[4] = { size1, size2, size3, size4 };
    Pinned pinnedOut;
    int16_t *dst = pin(env, out, &pinnedOut);
    if (dst == NULL)
        return 0;
    jlong capacity = (*env)->GetDirectBufferCapacity(env, out);
    int maxFrames = (int) ((capacity > 0 ? capacity : 65536) / 4);
    int frames = 0;
    for (int t = 0; t < 4; t++) {
        if (inputs[t] != NULL && sizes[t] > 0 && channels[t] > 0) {
            int n = sizes[t] / (2 * channels[t]);
            if (n > frames)
                frames = n;
        }
    }
    if (frames > maxFrames)
        frames = maxFrames;
    int32_t *sum = calloc((size_t) frames * 2 + 2, sizeof(int32_t));
    for (int t = 0; t < 4; t++) {
        if (!(mask & (1 << t)) || inputs[t] == NULL || sizes[t] <= 0 || channels[t] <= 0)
            continue;
        Pinned pinned;
        int16_t *src = pin(env, inputs[t], &pinned);
        if (src == NULL)
            continue;
        int c = channels[t];
        int n = sizes[t] / (2 * c);
        if (n > frames)
            n = frames;
        for (int f = 0; f < n; f++) {
            int left = src[f * c];
            int right = c > 1 ? src[f * c + 1] : left;
            sum[2 * f] += left;
            sum[2 * f + 1] += right;
        }
        unpin(env, &pinned, JNI_ABORT);
    }
    for (int i = 0; i < frames * 2; i++)
        dst[i] = (int16_t) (sum[i] > 32767 ? 32767 : sum[i] < -32768 ? -32768 : sum[i]);
    free(sum);
    unpin(env, &pinnedOut, 0);
    set_limit(env, out, frames * 4);
    return frames * 4;
}

typedef struct {
    int sampleRate;
    float rate;
    double position;   /* read position in the frames of the current block, may be negative */
    int16_t last[2];   /* the last frame of the previous block, at position -1 */
} Stretch;

JNIEXPORT jlong JNICALL Java_com_almelio_saxophonesongmaster_TimeStretch_prepare(JNIEnv *env, jobject obj, jint sampleRate) {
    Stretch *s = calloc(1, sizeof(Stretch));
    s->sampleRate = sampleRate;
    s->rate = 1.0f;
    return (jlong) (intptr_t) s;
}

JNIEXPORT void JNICALL Java_com_almelio_saxophonesongmaster_TimeStretch_dispose(JNIEnv *env, jobject obj, jlong handle) {
    free((Stretch *) (intptr_t) handle);
}

JNIEXPORT jboolean JNICALL Java_com_almelio_saxophonesongmaster_TimeStretch_setRateAndPitchShift(JNIEnv *env, jobject obj,
        jlong handle, jfloat rate, jint semitones) {
    Stretch *s = (Stretch *) (intptr_t) handle;
    if (s == NULL || rate <= 0.0f)
        return JNI_FALSE;
    s->rate = rate;
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_almelio_saxophonesongmaster_TimeStretch_process(JNIEnv *env, jobject obj, jlong handle,
        jobject input, jint inputFrames, jobject output, jint outputBytes) {
    Stretch *s = (Stretch *) (intptr_t) handle;
    Pinned pinnedIn, pinnedOut;
    int16_t *src = pin(env, input, &pinnedIn);
    int16_t *dst = pin(env, output, &pinnedOut);
    int written = 0;
    if (s != NULL && src != NULL && dst != NULL && inputFrames > 0) {
        int maxFrames = outputBytes / 4;
        while (s->position < inputFrames - 1 && written < maxFrames) {
            int i = s->position < 0 ? -1 : (int) s->position;
            double frac = s->position - i;
            for (int ch = 0; ch < 2; ch++) {
                int a = i < 0 ? s->last[ch] : src[2 * i + ch];
                int b = src[2 * (i + 1) + ch];
                dst[2 * written + ch] = (int16_t) (a + (b - a) * frac);
            }
            written++;
            s->position += s->rate;
        }
        s->position -= inputFrames;
        s->last[0] = src[2 * (inputFrames - 1)];
        s->last[1] = src[2 * (inputFrames - 1) + 1];
    }
    unpin(env, &pinnedIn, JNI_ABORT);
    unpin(env, &pinnedOut, 0);
    return written;
}

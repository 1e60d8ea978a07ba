/*
 * JNI glue for protocol/OpusCodec (a Kotlin object, so the natives are instance methods): one
 * shared encoder (VoIP) and one shared decoder for the handle-less calls, plus per-connection
 * decoders passed as handles. PCM is 16-bit little-endian; an empty packet asks the decoder for
 * packet-loss concealment. Errors give null (or a 0 handle).
 */
#include <jni.h>
#include <stdint.h>
#include <pthread.h>
#include <opus.h>

#define FN(name) Java_com_norritec_dvs_protocol_OpusCodec_##name
#define MAX_PCM (5760 * 2)

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static OpusEncoder *enc;
static OpusDecoder *gdec;
static int unstable;

/* Unstable network: in-band FEC plus an expected loss of 20%; stable network: both off. */
static void apply_unstable(void) {
    opus_encoder_ctl(enc, OPUS_SET_INBAND_FEC(unstable ? 1 : 0));
    opus_encoder_ctl(enc, OPUS_SET_PACKET_LOSS_PERC(unstable ? 20 : 0));
}

static jbyteArray decode_with(JNIEnv *env, OpusDecoder *dec, jbyteArray opus, jint channels, jint frameSize) {
    opus_int16 pcm[MAX_PCM];
    unsigned char data[1500];
    jsize len = (*env)->GetArrayLength(env, opus);
    if (frameSize * channels > MAX_PCM || len > (jsize)sizeof data) return NULL;
    (*env)->GetByteArrayRegion(env, opus, 0, len, (jbyte *)data);
    int n = opus_decode(dec, len ? data : NULL, len, pcm, frameSize, 0);
    if (n <= 0) return NULL;
    unsigned char out[MAX_PCM * 2];
    for (int i = 0; i < n * channels; i++) { out[2 * i] = pcm[i] & 0xff; out[2 * i + 1] = (pcm[i] >> 8) & 0xff; }
    jbyteArray r = (*env)->NewByteArray(env, n * channels * 2);
    if (r) (*env)->SetByteArrayRegion(env, r, 0, n * channels * 2, (jbyte *)out);
    return r;
}

JNIEXPORT jbyteArray JNICALL FN(nativeEncode)(JNIEnv *env, jobject self, jbyteArray pcm16, jint rate, jint channels) {
    unsigned char in[MAX_PCM * 2], out[1500];
    opus_int16 pcm[MAX_PCM];
    jsize len = (*env)->GetArrayLength(env, pcm16);
    if (len > (jsize)sizeof in) return NULL;
    int frame = len / 2 / channels, err, n;
    (*env)->GetByteArrayRegion(env, pcm16, 0, len, (jbyte *)in);
    for (int i = 0; i < frame * channels; i++) pcm[i] = (opus_int16)(in[2 * i] | (in[2 * i + 1] << 8));
    pthread_mutex_lock(&lock);
    if (!enc) {
        enc = opus_encoder_create(rate, channels, OPUS_APPLICATION_VOIP, &err);
        if (enc) apply_unstable();
    }
    n = enc ? opus_encode(enc, pcm, frame, out, sizeof out) : -1;
    pthread_mutex_unlock(&lock);
    if (n <= 0) return NULL;
    jbyteArray r = (*env)->NewByteArray(env, n);
    if (r) (*env)->SetByteArrayRegion(env, r, 0, n, (jbyte *)out);
    return r;
}

JNIEXPORT jbyteArray JNICALL FN(nativeDecode)(JNIEnv *env, jobject self, jbyteArray opus, jint rate, jint channels, jint frameSize) {
    int err;
    jbyteArray r = NULL;
    pthread_mutex_lock(&lock);
    if (!gdec) gdec = opus_decoder_create(rate, channels, &err);
    if (gdec) r = decode_with(env, gdec, opus, channels, frameSize);
    pthread_mutex_unlock(&lock);
    return r;
}

JNIEXPORT jlong JNICALL FN(nativeDecoderCreate)(JNIEnv *env, jobject self, jint rate, jint channels) {
    int err;
    return (jlong)(intptr_t)opus_decoder_create(rate, channels, &err);
}

JNIEXPORT jbyteArray JNICALL FN(nativeDecoderDecode)(JNIEnv *env, jobject self, jlong handle, jbyteArray opus, jint channels, jint frameSize) {
    return handle ? decode_with(env, (OpusDecoder *)(intptr_t)handle, opus, channels, frameSize) : NULL;
}

JNIEXPORT void JNICALL FN(nativeDecoderDestroy)(JNIEnv *env, jobject self, jlong handle) {
    if (handle) opus_decoder_destroy((OpusDecoder *)(intptr_t)handle);
}

JNIEXPORT void JNICALL FN(nativeSetUnstable)(JNIEnv *env, jobject self, jboolean on) {
    pthread_mutex_lock(&lock);
    unstable = on ? 1 : 0;
    if (enc) apply_unstable();
    pthread_mutex_unlock(&lock);
}

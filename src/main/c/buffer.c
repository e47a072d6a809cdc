/*
 * Native side of com.weather.pangea.cache.Buffer (library pangea_cache): a byte buffer on the C heap whose
 * address the Kotlin object keeps in its AtomicLong field `ptr`.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    jint size;
    uint8_t *data;
} Peer;

static Peer *newPeer(JNIEnv *env, jint size) {
    Peer *peer = malloc(sizeof(Peer));
    if (peer == NULL || size < 0) {
        free(peer);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"), "buffer");
        return NULL;
    }
    peer->size = size;
    peer->data = calloc(size > 0 ? size : 1, 1);
    return peer;
}

static Peer *peerOf(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jobject ptr = (*env)->GetObjectField(env, self,
            (*env)->GetFieldID(env, cls, "ptr", "Ljava/util/concurrent/atomic/AtomicLong;"));
    jclass atomic = (*env)->GetObjectClass(env, ptr);
    jlong address = (*env)->CallLongMethod(env, ptr, (*env)->GetMethodID(env, atomic, "get", "()J"));
    if (address == 0) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "buffer released");
    }
    return (Peer *) (intptr_t) address;
}

/* Throws and answers 0 unless [start, end) lies within a range of the given size. */
static int inRange(JNIEnv *env, jint start, jint end, jint size) {
    if (start < 0 || end < start || end > size) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IndexOutOfBoundsException"), "buffer range");
        return 0;
    }
    return 1;
}

static void storeWord(uint8_t *at, uint32_t word, jboolean little) {
    for (int i = 0; i < 4; i++) {
        at[little ? i : 3 - i] = (uint8_t) (word >> (8 * i));
    }
}

static uint32_t loadWord(const uint8_t *at, jboolean little) {
    uint32_t word = 0;
    for (int i = 0; i < 4; i++) {
        word |= (uint32_t) at[little ? i : 3 - i] << (8 * i);
    }
    return word;
}

static uint32_t floatBits(jfloat value) {
    uint32_t bits;
    memcpy(&bits, &value, 4);
    return bits;
}

JNIEXPORT jlong JNICALL Java_com_weather_pangea_cache_Buffer_newNativePeerFromByteArray(JNIEnv *env, jclass cls,
        jbyteArray data) {
    Peer *peer = newPeer(env, (*env)->GetArrayLength(env, data));
    if (peer == NULL) return 0;
    (*env)->GetByteArrayRegion(env, data, 0, peer->size, (jbyte *) peer->data);
    return (jlong) (intptr_t) peer;
}

JNIEXPORT jlong JNICALL Java_com_weather_pangea_cache_Buffer_newNativePeerFromFloatArray(JNIEnv *env, jclass cls,
        jfloatArray data, jboolean little) {
    jint count = (*env)->GetArrayLength(env, data);
    Peer *peer = newPeer(env, count * 4);
    if (peer == NULL) return 0;
    jfloat *floats = (*env)->GetFloatArrayElements(env, data, NULL);
    for (jint i = 0; i < count; i++) {
        storeWord(peer->data + 4 * i, floatBits(floats[i]), little);
    }
    (*env)->ReleaseFloatArrayElements(env, data, floats, JNI_ABORT);
    return (jlong) (intptr_t) peer;
}

JNIEXPORT jlong JNICALL Java_com_weather_pangea_cache_Buffer_newNativePeerWithSize(JNIEnv *env, jclass cls, jint size) {
    return (jlong) (intptr_t) newPeer(env, size);
}

JNIEXPORT void JNICALL Java_com_weather_pangea_cache_Buffer_destroyNativePeer(JNIEnv *env, jclass cls, jlong ptr) {
    Peer *peer = (Peer *) (intptr_t) ptr;
    free(peer->data);
    free(peer);
}

JNIEXPORT jbyte JNICALL Java_com_weather_pangea_cache_Buffer_get__I(JNIEnv *env, jobject self, jint index) {
    Peer *peer = peerOf(env, self);
    if (peer == NULL || !inRange(env, index, index + 1, peer->size)) return 0;
    return (jbyte) peer->data[index];
}

/* The float at a float index, read in little-endian order. */
JNIEXPORT jfloat JNICALL Java_com_weather_pangea_cache_Buffer_getFloat(JNIEnv *env, jobject self, jint index) {
    Peer *peer = peerOf(env, self);
    if (peer == NULL || !inRange(env, 4 * index, 4 * index + 4, peer->size)) return 0;
    uint32_t word = loadWord(peer->data + 4 * index, JNI_TRUE);
    jfloat value;
    memcpy(&value, &word, 4);
    return value;
}

/* Copies bytes[start, end) into the buffer from its start. */
JNIEXPORT void JNICALL Java_com_weather_pangea_cache_Buffer_put(JNIEnv *env, jobject self, jbyteArray bytes,
        jint start, jint end) {
    Peer *peer = peerOf(env, self);
    if (peer == NULL || !inRange(env, start, end, (*env)->GetArrayLength(env, bytes))
            || !inRange(env, 0, end - start, peer->size)) return;
    (*env)->GetByteArrayRegion(env, bytes, start, end - start, (jbyte *) peer->data);
}

JNIEXPORT void JNICALL Java_com_weather_pangea_cache_Buffer_putByte(JNIEnv *env, jobject self, jbyte value,
        jint offset) {
    Peer *peer = peerOf(env, self);
    if (peer == NULL || !inRange(env, offset, offset + 1, peer->size)) return;
    peer->data[offset] = (uint8_t) value;
}

JNIEXPORT void JNICALL Java_com_weather_pangea_cache_Buffer_putInt(JNIEnv *env, jobject self, jint value,
        jint offset, jboolean little) {
    Peer *peer = peerOf(env, self);
    if (peer == NULL || !inRange(env, offset, offset + 4, peer->size)) return;
    storeWord(peer->data + offset, (uint32_t) value, little);
}

JNIEXPORT void JNICALL Java_com_weather_pangea_cache_Buffer_putFloat(JNIEnv *env, jobject self, jfloat value,
        jint offset, jboolean little) {
    Peer *peer = peerOf(env, self);
    if (peer == NULL || !inRange(env, offset, offset + 4, peer->size)) return;
    storeWord(peer->data + offset, floatBits(value), little);
}

JNIEXPORT void JNICALL Java_com_weather_pangea_cache_Buffer_putBuffer(JNIEnv *env, jobject self, jobject other,
        jint offset) {
    Peer *peer = peerOf(env, self);
    Peer *source = peer == NULL ? NULL : peerOf(env, other);
    if (source == NULL || !inRange(env, offset, offset + source->size, peer->size)) return;
    memmove(peer->data + offset, source->data, source->size);
}

/* Copies buffer[start, end) into dest from destOffset, as much as fits; answers the count copied. */
static jint copyOut(JNIEnv *env, jobject self, jbyteArray dest, jint destOffset, jint start, jint end) {
    Peer *peer = peerOf(env, self);
    if (peer == NULL) return 0;
    jint room = (*env)->GetArrayLength(env, dest) - destOffset;
    if (end > peer->size) end = peer->size;
    if (end - start > room) end = start + room;
    if (!inRange(env, start, end, peer->size) || destOffset < 0) return 0;
    (*env)->SetByteArrayRegion(env, dest, destOffset, end - start, (jbyte *) peer->data + start);
    return end - start;
}

JNIEXPORT jint JNICALL Java_com_weather_pangea_cache_Buffer_get___3BI(JNIEnv *env, jobject self, jbyteArray dest,
        jint destOffset) {
    return copyOut(env, self, dest, destOffset, 0, 0x7fffffff);
}

JNIEXPORT jint JNICALL Java_com_weather_pangea_cache_Buffer_get___3BIII(JNIEnv *env, jobject self, jbyteArray dest,
        jint destOffset, jint start, jint end) {
    return copyOut(env, self, dest, destOffset, start, end);
}

JNIEXPORT jfloatArray JNICALL Java_com_weather_pangea_cache_Buffer_toFloatArray(JNIEnv *env, jobject self,
        jboolean little) {
    Peer *peer = peerOf(env, self);
    if (peer == NULL) return NULL;
    jint count = peer->size / 4;
    jfloatArray result = (*env)->NewFloatArray(env, count);
    for (jint i = 0; i < count; i++) {
        uint32_t word = loadWord(peer->data + 4 * i, little);
        jfloat value;
        memcpy(&value, &word, 4);
        (*env)->SetFloatArrayRegion(env, result, i, 1, &value);
    }
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_weather_pangea_cache_Buffer_getBytes(JNIEnv *env, jobject self) {
    Peer *peer = peerOf(env, self);
    if (peer == NULL) return NULL;
    jbyteArray result = (*env)->NewByteArray(env, peer->size);
    (*env)->SetByteArrayRegion(env, result, 0, peer->size, (jbyte *) peer->data);
    return result;
}

/* Reverses the order of the buffer's bytes. */
JNIEXPORT void JNICALL Java_com_weather_pangea_cache_Buffer_flipBytes(JNIEnv *env, jobject self) {
    Peer *peer = peerOf(env, self);
    if (peer == NULL) return;
    for (jint i = 0, j = peer->size - 1; i < j; i++, j--) {
        uint8_t byte = peer->data[i];
        peer->data[i] = peer->data[j];
        peer->data[j] = byte;
    }
}

JNIEXPORT jint JNICALL Java_com_weather_pangea_cache_Buffer_getSize(JNIEnv *env, jobject self) {
    Peer *peer = peerOf(env, self);
    return peer == NULL ? 0 : peer->size;
}

JNIEXPORT jboolean JNICALL Java_com_weather_pangea_cache_Buffer_bytesEqual(JNIEnv *env, jobject self, jobject other) {
    Peer *peer = peerOf(env, self);
    Peer *that = peer == NULL ? NULL : peerOf(env, other);
    if (that == NULL) return JNI_FALSE;
    return peer->size == that->size && memcmp(peer->data, that->data, peer->size) == 0;
}

/* Stand-in: the renderer's GL context is not part of this build, so there is no texture to upload to. */
JNIEXPORT void JNICALL Java_com_weather_pangea_cache_Buffer_glTexImage2D(JNIEnv *env, jobject self, jint target,
        jint level, jint internalFormat, jint w, jint h, jint border, jint format, jint type, jint offset) {
}

/*
 * Stand-in for the reader maker's native library imageapi, which is not to be had: the image size
 * and unpack natives of ImageCompressApi.
 *
 * A packed image: a 24-byte header ("BCRI", width, height, raw size as 32-bit little-endian
 * numbers, then zeros), then runs of (count, grey value) byte pairs.
 */
#include <jni.h>
#include <string.h>

static int read_le(const unsigned char *p) {
    return p[0] | (p[1] << 8) | (p[2] << 16) | (p[3] << 24);
}

static int header_size(JNIEnv *env, jbyteArray buff, jint buffSize, unsigned char *header) {
    if (buffSize < 24 || (*env)->GetArrayLength(env, buff) < buffSize)
        return -1;
    (*env)->GetByteArrayRegion(env, buff, 0, 24, (jbyte *) header);
    if (memcmp(header, "BCRI", 4) != 0 || read_le(header + 4) * read_le(header + 8) != read_le(header + 12))
        return -1;
    return read_le(header + 12);
}

JNIEXPORT jint JNICALL Java_com_lansarix_image_ImageCompressApi_JNIGETRAWIMAGESIZE(JNIEnv *env, jobject self,
        jbyteArray buff, jint buffSize) {
    unsigned char header[24];
    return header_size(env, buff, buffSize, header);
}

JNIEXPORT jint JNICALL Java_com_lansarix_image_ImageCompressApi_JNIGETUNCOMPRESSIMAGE(JNIEnv *env, jobject self,
        jbyteArray buff, jint buffSize, jbyteArray data, jint dataSize) {
    unsigned char header[24];
    int size = header_size(env, buff, buffSize, header);
    if (size < 0 || dataSize < size || (*env)->GetArrayLength(env, data) < size)
        return -1;
    jbyte *in = (*env)->GetByteArrayElements(env, buff, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, data, NULL);
    int written = 0;
    for (int i = 24; i + 1 < buffSize && written < size; i += 2) {
        int count = (unsigned char) in[i];
        if (count > size - written)
            count = size - written;
        memset(out + written, in[i + 1], count);
        written += count;
    }
    (*env)->ReleaseByteArrayElements(env, buff, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, data, out, 0);
    return written == size ? size : -1;
}

/*
 * Stand-in for the reader maker's native library lansarix_bt_api, which is not to be had: the
 * natives of BCRBT_API that reachable code calls, building and checking the reader's frames.
 *
 * Request:  55 AA len(2) class cmd-low cmd-high seq data... crc(2)
 * Answer:   55 AA len(2) class cmd-low cmd-high seq status rlen(2) data... sw1 sw2 crc(2)
 * len counts the bytes after itself (the whole frame is len + 2 bytes); crc is CRC-16/ARC over all
 * bytes before it, high byte first. The answer echoes bytes 4-7 of its request.
 * Channel: the reader's 8-byte challenge is answered with each byte xor a key and rotated; the
 * reader proves itself with its challenge reversed, xor a second key.
 */
#include <jni.h>
#include <string.h>

static const unsigned char HOST_KEY[8] = { 0x4C, 0x61, 0x6E, 0x73, 0x42, 0x43, 0x52, 0x31 };
static const unsigned char READER_KEY[8] = { 0x52, 0x65, 0x61, 0x64, 0x65, 0x72, 0x4B, 0x79 };

static unsigned char seq;
static int card_slot;
static unsigned char challenge[8];

static unsigned int crc16(const unsigned char *buf, int len) {
    unsigned int crc = 0;
    for (int i = 0; i < len; i++) {
        crc ^= buf[i];
        for (int b = 0; b < 8; b++)
            crc = (crc & 1) ? (crc >> 1) ^ 0xA001 : crc >> 1;
    }
    return crc;
}

static int frame(int cmd, int cls, const unsigned char *data, int len, unsigned char *out) {
    int total = len + 10;
    out[0] = 0x55;
    out[1] = 0xAA;
    out[2] = (unsigned char) ((total - 2) >> 8);
    out[3] = (unsigned char) (total - 2);
    out[4] = (unsigned char) (cls == 0x00 ? card_slot : cls);
    out[5] = (unsigned char) cmd;
    out[6] = (unsigned char) (cmd >> 8);
    out[7] = ++seq;
    if (len > 0)
        memcpy(out + 8, data, len);
    unsigned int crc = crc16(out, total - 2);
    out[total - 2] = (unsigned char) (crc >> 8);
    out[total - 1] = (unsigned char) crc;
    return total;
}

JNIEXPORT jint JNICALL Java_com_lansarix_sdk_bcrbtlib_BCRBT_1API_JNIBCRBTGENERATEFRAME(JNIEnv *env, jobject self,
        jint operation, jint prefix, jbyteArray buff, jint buffSize, jbyteArray out) {
    jsize room = (*env)->GetArrayLength(env, out);
    if (buffSize < 0 || buffSize + 10 > room || (buffSize > 0 && (buff == NULL || (*env)->GetArrayLength(env, buff) < buffSize)))
        return -1;
    unsigned char data[65536], result[65546];
    if (buffSize > 0)
        (*env)->GetByteArrayRegion(env, buff, 0, buffSize, (jbyte *) data);
    int total = frame(operation, prefix, data, buffSize, result);
    (*env)->SetByteArrayRegion(env, out, 0, total, (jbyte *) result);
    return total;
}

JNIEXPORT void JNICALL Java_com_lansarix_sdk_bcrbtlib_BCRBT_1API_JNIBCRBTSWITCH(JNIEnv *env, jobject self,
        jint option, jbyteArray out) {
    unsigned char data = (unsigned char) option, result[11];
    frame(option, 0x30, &data, 1, result);
    if ((*env)->GetArrayLength(env, out) >= 11)
        (*env)->SetByteArrayRegion(env, out, 0, 11, (jbyte *) result);
}

JNIEXPORT void JNICALL Java_com_lansarix_sdk_bcrbtlib_BCRBT_1API_JNIBCRBTSETSMARTCARDSLOT(JNIEnv *env, jobject self, jint slot) {
    card_slot = slot & 0x0F;
}

/* Gives status, rlen and data (its last two bytes the status word): frame length - 10; 0 or less
 * for an answer that is cut, damaged or belongs to another request. */
JNIEXPORT jint JNICALL Java_com_lansarix_sdk_bcrbtlib_BCRBT_1API_JNIBCRBTCHECKRESP(JNIEnv *env, jobject self,
        jbyteArray resp, jint bytesRead, jbyte op1, jbyte op2, jbyte idx1, jbyte idx2, jbyteArray out) {
    if (bytesRead < 13 || bytesRead > (*env)->GetArrayLength(env, resp))
        return -1;
    unsigned char buf[65546];
    if (bytesRead > (int) sizeof(buf))
        return -1;
    (*env)->GetByteArrayRegion(env, resp, 0, bytesRead, (jbyte *) buf);
    if (buf[0] != 0x55 || buf[1] != 0xAA || ((buf[2] << 8) | buf[3]) + 2 != bytesRead)
        return -2;
    if (crc16(buf, bytesRead - 2) != (unsigned int) ((buf[bytesRead - 2] << 8) | buf[bytesRead - 1]))
        return -3;
    if (buf[4] != (unsigned char) op1 || buf[5] != (unsigned char) op2 || buf[6] != (unsigned char) idx1 || buf[7] != (unsigned char) idx2)
        return -4;
    int len = bytesRead - 10;
    if (((buf[9] << 8) | buf[10]) + 3 != len || len > (*env)->GetArrayLength(env, out))
        return -5;
    (*env)->SetByteArrayRegion(env, out, 0, len, (jbyte *) buf + 8);
    return len;
}

JNIEXPORT jint JNICALL Java_com_lansarix_sdk_bcrbtlib_BCRBT_1API_JNIBCRBTASSIGNCHALLRESP(JNIEnv *env, jobject self,
        jbyteArray chall, jint challLen, jbyteArray answer) {
    if (challLen != 8 || (*env)->GetArrayLength(env, chall) < 8 || (*env)->GetArrayLength(env, answer) < 8)
        return -1;
    unsigned char result[8];
    (*env)->GetByteArrayRegion(env, chall, 0, 8, (jbyte *) challenge);
    for (int i = 0; i < 8; i++) {
        unsigned char b = challenge[i] ^ HOST_KEY[i];
        result[i] = (unsigned char) ((b << 3) | (b >> 5));
    }
    (*env)->SetByteArrayRegion(env, answer, 0, 8, (jbyte *) result);
    return 8;
}

/* 0 when the reader's reply proves it holds the channel key. */
JNIEXPORT jint JNICALL Java_com_lansarix_sdk_bcrbtlib_BCRBT_1API_JNIBCRBTASSIGNMARESP(JNIEnv *env, jobject self,
        jbyteArray reply, jint readLen) {
    if (readLen != 8 || (*env)->GetArrayLength(env, reply) < 8)
        return -1;
    unsigned char buf[8];
    (*env)->GetByteArrayRegion(env, reply, 0, 8, (jbyte *) buf);
    for (int i = 0; i < 8; i++)
        if (buf[i] != (challenge[7 - i] ^ READER_KEY[i]))
            return -1;
    return 0;
}

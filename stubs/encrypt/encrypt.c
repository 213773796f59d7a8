/*
 * Stand-in for the native library "encrypt" (libencrypt.so) that com.lanmenix.util.Encrypt loads.
 * The real library is not to be had; this one implements every native method Encrypt declares and
 * hands the ciphers on to the JDK's javax.crypto through JNI. Its keys are the stand-in's own:
 *   getReqSign        HMAC-MD5 (key SIGN_KEY) over the pairs sorted by key, "k1=v1&k2=v2...",
 *                     UTF-8, as 32 lower-case hex digits. The card-server stand-in checks it.
 *   des3EncodeCBC/    DESede/CBC/PKCS5Padding; key = the given key's UTF-8 bytes cut or padded with
 *   des3DecodeCBC     zeros to 24 bytes, IV = the given IV's bytes to 8; the text is Base64.
 *   des3EncodeEBC/    DESede/ECB/PKCS5Padding; key = MD5(QR_KEY ":" length ":" bit) stretched to
 *   des3DecodeEBC     24 bytes (K1 K2 K1); the text is upper-case hex. Decoding anything else
 *                     gives null.
 *   aesEncode/        AES/ECB/PKCS5Padding; key = MD5(AES_KEY); the text is Base64.
 *   aesDecode
 * The Context argument is not used.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define SIGN_KEY "card-stand-in-sign-key"
#define QR_KEY "card-stand-in-qr-key"
#define AES_KEY "card-stand-in-aes-key"

static int failed(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return 1;
    }
    return 0;
}

static jbyteArray bytes_of(JNIEnv *env, const void *data, int len) {
    jbyteArray array = (*env)->NewByteArray(env, len);
    if (array != NULL) (*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *) data);
    return array;
}

/* The UTF-8 bytes of a Java string (null counts as ""). */
static jbyteArray utf8(JNIEnv *env, jstring s) {
    if (s == NULL) return (*env)->NewByteArray(env, 0);
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID getBytes = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray out = (jbyteArray) (*env)->CallObjectMethod(env, s, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
    return failed(env) ? NULL : out;
}

static jstring from_utf8(JNIEnv *env, jbyteArray bytes) {
    if (bytes == NULL) return NULL;
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    jstring out = (jstring) (*env)->NewObject(env, cls, init, bytes, (*env)->NewStringUTF(env, "UTF-8"));
    return failed(env) ? NULL : out;
}

/* Copies a byte array into a malloc'd buffer; *len gets its length. */
static unsigned char *copy_bytes(JNIEnv *env, jbyteArray array, int *len) {
    *len = array == NULL ? 0 : (*env)->GetArrayLength(env, array);
    unsigned char *buf = malloc(*len + 1);
    if (*len > 0) (*env)->GetByteArrayRegion(env, array, 0, *len, (jbyte *) buf);
    buf[*len] = 0;
    return buf;
}

/* Fits a Java string's bytes to n bytes: cut, or padded with zeros. */
static void fit(JNIEnv *env, jstring s, unsigned char *out, int n) {
    int len;
    unsigned char *buf = copy_bytes(env, utf8(env, s), &len);
    memset(out, 0, n);
    memcpy(out, buf, len < n ? len : n);
    free(buf);
}

static jobject secret_key(JNIEnv *env, const unsigned char *key, int len, const char *alg) {
    jclass cls = (*env)->FindClass(env, "javax/crypto/spec/SecretKeySpec");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    return (*env)->NewObject(env, cls, init, bytes_of(env, key, len), (*env)->NewStringUTF(env, alg));
}

/* Runs javax.crypto.Cipher; iv may be NULL. Returns null on any failure (such as bad padding). */
static jbyteArray cipher(JNIEnv *env, const char *transformation, const char *alg, int encrypt,
                         const unsigned char *key, int keyLen, const unsigned char *iv, jbyteArray input) {
    if (input == NULL) return NULL;
    jclass cls = (*env)->FindClass(env, "javax/crypto/Cipher");
    jmethodID getInstance = (*env)->GetStaticMethodID(env, cls, "getInstance", "(Ljava/lang/String;)Ljavax/crypto/Cipher;");
    jobject c = (*env)->CallStaticObjectMethod(env, cls, getInstance, (*env)->NewStringUTF(env, transformation));
    if (failed(env)) return NULL;
    jint mode = encrypt ? 1 : 2; /* Cipher.ENCRYPT_MODE, Cipher.DECRYPT_MODE */
    jobject k = secret_key(env, key, keyLen, alg);
    if (iv != NULL) {
        jclass ivCls = (*env)->FindClass(env, "javax/crypto/spec/IvParameterSpec");
        jobject spec = (*env)->NewObject(env, ivCls, (*env)->GetMethodID(env, ivCls, "<init>", "([B)V"),
                                         bytes_of(env, iv, 8));
        jmethodID initM = (*env)->GetMethodID(env, cls, "init",
                                              "(ILjava/security/Key;Ljava/security/spec/AlgorithmParameterSpec;)V");
        (*env)->CallVoidMethod(env, c, initM, mode, k, spec);
    } else {
        jmethodID initM = (*env)->GetMethodID(env, cls, "init", "(ILjava/security/Key;)V");
        (*env)->CallVoidMethod(env, c, initM, mode, k);
    }
    if (failed(env)) return NULL;
    jmethodID doFinal = (*env)->GetMethodID(env, cls, "doFinal", "([B)[B");
    jbyteArray out = (jbyteArray) (*env)->CallObjectMethod(env, c, doFinal, input);
    return failed(env) ? NULL : out;
}

static jstring base64_encode(JNIEnv *env, jbyteArray data) {
    if (data == NULL) return NULL;
    jclass cls = (*env)->FindClass(env, "java/util/Base64");
    jobject enc = (*env)->CallStaticObjectMethod(env, cls,
            (*env)->GetStaticMethodID(env, cls, "getEncoder", "()Ljava/util/Base64$Encoder;"));
    if (failed(env)) return NULL;
    jclass encCls = (*env)->GetObjectClass(env, enc);
    jstring out = (jstring) (*env)->CallObjectMethod(env, enc,
            (*env)->GetMethodID(env, encCls, "encodeToString", "([B)Ljava/lang/String;"), data);
    return failed(env) ? NULL : out;
}

static jbyteArray base64_decode(JNIEnv *env, jstring text) {
    if (text == NULL) return NULL;
    jclass cls = (*env)->FindClass(env, "java/util/Base64");
    jobject dec = (*env)->CallStaticObjectMethod(env, cls,
            (*env)->GetStaticMethodID(env, cls, "getMimeDecoder", "()Ljava/util/Base64$Decoder;"));
    if (failed(env)) return NULL;
    jclass decCls = (*env)->GetObjectClass(env, dec);
    jbyteArray out = (jbyteArray) (*env)->CallObjectMethod(env, dec,
            (*env)->GetMethodID(env, decCls, "decode", "(Ljava/lang/String;)[B"), text);
    return failed(env) ? NULL : out;
}

/* MD5 of a C buffer through java.security.MessageDigest; out gets 16 bytes. */
static int md5(JNIEnv *env, const char *data, unsigned char *out) {
    jclass cls = (*env)->FindClass(env, "java/security/MessageDigest");
    jobject md = (*env)->CallStaticObjectMethod(env, cls,
            (*env)->GetStaticMethodID(env, cls, "getInstance", "(Ljava/lang/String;)Ljava/security/MessageDigest;"),
            (*env)->NewStringUTF(env, "MD5"));
    if (failed(env)) return 0;
    jbyteArray digest = (jbyteArray) (*env)->CallObjectMethod(env, md,
            (*env)->GetMethodID(env, cls, "digest", "([B)[B"), bytes_of(env, data, (int) strlen(data)));
    if (failed(env)) return 0;
    (*env)->GetByteArrayRegion(env, digest, 0, 16, (jbyte *) out);
    return 1;
}

static void to_hex(const unsigned char *data, int len, char *out, const char *digits) {
    for (int i = 0; i < len; i++) {
        out[2 * i] = digits[data[i] >> 4];
        out[2 * i + 1] = digits[data[i] & 15];
    }
    out[2 * len] = 0;
}

struct pair {
    unsigned char *key, *value;
    int keyLen, valueLen;
};

static int by_key(const void *a, const void *b) {
    return strcmp((const char *) ((const struct pair *) a)->key, (const char *) ((const struct pair *) b)->key);
}

JNIEXPORT jstring JNICALL Java_com_lanmenix_util_Encrypt_getReqSign(JNIEnv *env, jclass clazz, jobject context,
                                                                     jobjectArray keys, jobjectArray values) {
    int n = keys == NULL ? 0 : (*env)->GetArrayLength(env, keys);
    int nv = values == NULL ? 0 : (*env)->GetArrayLength(env, values);
    struct pair *pairs = calloc(n + 1, sizeof(struct pair));
    int total = 0;
    for (int i = 0; i < n; i++) {
        jstring k = (jstring) (*env)->GetObjectArrayElement(env, keys, i);
        jstring v = i < nv ? (jstring) (*env)->GetObjectArrayElement(env, values, i) : NULL;
        jbyteArray kb = utf8(env, k), vb = utf8(env, v);
        pairs[i].key = copy_bytes(env, kb, &pairs[i].keyLen);
        pairs[i].value = copy_bytes(env, vb, &pairs[i].valueLen);
        (*env)->DeleteLocalRef(env, k);
        (*env)->DeleteLocalRef(env, v);
        (*env)->DeleteLocalRef(env, kb);
        (*env)->DeleteLocalRef(env, vb);
        total += pairs[i].keyLen + pairs[i].valueLen + 2;
    }
    qsort(pairs, n, sizeof(struct pair), by_key);
    unsigned char *msg = malloc(total + 1);
    int at = 0;
    for (int i = 0; i < n; i++) {
        if (i > 0) msg[at++] = '&';
        memcpy(msg + at, pairs[i].key, pairs[i].keyLen);
        at += pairs[i].keyLen;
        msg[at++] = '=';
        memcpy(msg + at, pairs[i].value, pairs[i].valueLen);
        at += pairs[i].valueLen;
        free(pairs[i].key);
        free(pairs[i].value);
    }
    free(pairs);

    jstring result = NULL;
    jclass cls = (*env)->FindClass(env, "javax/crypto/Mac");
    jobject mac = (*env)->CallStaticObjectMethod(env, cls,
            (*env)->GetStaticMethodID(env, cls, "getInstance", "(Ljava/lang/String;)Ljavax/crypto/Mac;"),
            (*env)->NewStringUTF(env, "HmacMD5"));
    if (!failed(env)) {
        (*env)->CallVoidMethod(env, mac, (*env)->GetMethodID(env, cls, "init", "(Ljava/security/Key;)V"),
                               secret_key(env, (const unsigned char *) SIGN_KEY, (int) strlen(SIGN_KEY), "HmacMD5"));
        jbyteArray digest = failed(env) ? NULL : (jbyteArray) (*env)->CallObjectMethod(env, mac,
                (*env)->GetMethodID(env, cls, "doFinal", "([B)[B"), bytes_of(env, msg, at));
        if (!failed(env) && digest != NULL) {
            unsigned char d[16];
            char hex[33];
            (*env)->GetByteArrayRegion(env, digest, 0, 16, (jbyte *) d);
            to_hex(d, 16, hex, "0123456789abcdef");
            result = (*env)->NewStringUTF(env, hex);
        }
    }
    free(msg);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_lanmenix_util_Encrypt_des3EncodeCBC(JNIEnv *env, jclass clazz, jobject context,
                                                                       jstring msg, jstring strKey, jstring strIv) {
    unsigned char key[24], iv[8];
    fit(env, strKey, key, 24);
    fit(env, strIv, iv, 8);
    return base64_encode(env, cipher(env, "DESede/CBC/PKCS5Padding", "DESede", 1, key, 24, iv, utf8(env, msg)));
}

JNIEXPORT jstring JNICALL Java_com_lanmenix_util_Encrypt_des3DecodeCBC(JNIEnv *env, jclass clazz, jobject context,
                                                                       jstring msg, jstring strKey, jstring strIv) {
    unsigned char key[24], iv[8];
    fit(env, strKey, key, 24);
    fit(env, strIv, iv, 8);
    return from_utf8(env, cipher(env, "DESede/CBC/PKCS5Padding", "DESede", 0, key, 24, iv, base64_decode(env, msg)));
}

static void qr_key(JNIEnv *env, jint length, jint bit, unsigned char *key) {
    char seed[96];
    snprintf(seed, sizeof seed, "%s:%d:%d", QR_KEY, (int) length, (int) bit);
    md5(env, seed, key);
    memcpy(key + 16, key, 8);
}

JNIEXPORT jstring JNICALL Java_com_lanmenix_util_Encrypt_des3EncodeEBC(JNIEnv *env, jclass clazz, jobject context,
                                                                       jbyteArray code, jint length, jint bit) {
    unsigned char key[24];
    qr_key(env, length, bit, key);
    jbyteArray enc = cipher(env, "DESede/ECB/PKCS5Padding", "DESede", 1, key, 24, NULL, code);
    if (enc == NULL) return NULL;
    int len;
    unsigned char *buf = copy_bytes(env, enc, &len);
    char *hex = malloc(2 * len + 1);
    to_hex(buf, len, hex, "0123456789ABCDEF");
    jstring out = (*env)->NewStringUTF(env, hex);
    free(buf);
    free(hex);
    return out;
}

static int hex_digit(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    return -1;
}

JNIEXPORT jbyteArray JNICALL Java_com_lanmenix_util_Encrypt_des3DecodeEBC(JNIEnv *env, jclass clazz, jobject context,
                                                                          jstring data, jint length, jint bit) {
    if (data == NULL) return NULL;
    const char *text = (*env)->GetStringUTFChars(env, data, NULL);
    int len = (int) strlen(text);
    jbyteArray input = NULL;
    if (len > 0 && len % 16 == 0) {
        unsigned char *buf = malloc(len / 2);
        int ok = 1;
        for (int i = 0; i < len / 2 && ok; i++) {
            int hi = hex_digit(text[2 * i]), lo = hex_digit(text[2 * i + 1]);
            ok = hi >= 0 && lo >= 0;
            buf[i] = (unsigned char) (hi << 4 | lo);
        }
        if (ok) input = bytes_of(env, buf, len / 2);
        free(buf);
    }
    (*env)->ReleaseStringUTFChars(env, data, text);
    if (input == NULL) return NULL;
    unsigned char key[24];
    qr_key(env, length, bit, key);
    return cipher(env, "DESede/ECB/PKCS5Padding", "DESede", 0, key, 24, NULL, input);
}

JNIEXPORT jstring JNICALL Java_com_lanmenix_util_Encrypt_aesEncode(JNIEnv *env, jclass clazz, jobject context,
                                                                   jstring msg) {
    unsigned char key[16];
    if (!md5(env, AES_KEY, key)) return NULL;
    return base64_encode(env, cipher(env, "AES/ECB/PKCS5Padding", "AES", 1, key, 16, NULL, utf8(env, msg)));
}

JNIEXPORT jstring JNICALL Java_com_lanmenix_util_Encrypt_aesDecode(JNIEnv *env, jclass clazz, jobject context,
                                                                   jstring msg) {
    unsigned char key[16];
    if (!md5(env, AES_KEY, key)) return NULL;
    return from_utf8(env, cipher(env, "AES/ECB/PKCS5Padding", "AES", 0, key, 16, NULL, base64_decode(env, msg)));
}

/* crypto.c: the native library "Crypto" behind com.jaltarix.passwear.common.Crypto. */

#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/rand.h>
#include <openssl/sha.h>

/*
 * A 64-byte secret K gives the hash chain c(0) = K, c(n) = SHA-512(c(n-1)); use counts run
 * downward, so revealing c(n) gives away only the values above it.  From a chain value c:
 *   signature  HMAC-SHA512(c, "PassWear sig" || len(guid) || guid || type || len(payload) || payload)
 *              cut to 16 bytes, lengths and type as 32-bit big-endian;
 *   encryption AES-256-CTR with key || IV = HMAC-SHA512(c, "PassWear enc"), then a tag
 *              HMAC-SHA512(HMAC-SHA512(c, "PassWear mac"), ciphertext) cut to 16 bytes.
 * Encryption is deterministic, so one secret and count must not encrypt two different values.
 */

#define HLEN 64  /* secret, chain value and hashbytes length */
#define TLEN 16  /* signature and tag length */
#define SKEY_PROV_ITERATIONS 32
#define SKEY_ITERATIONS 1000

typedef unsigned char u8;

/* c <- SHA-512(c): one step up the chain */
static void step(u8 c[HLEN])
{
    u8 t[HLEN];

    SHA512(c, HLEN, t);
    memcpy(c, t, HLEN);
    OPENSSL_cleanse(t, HLEN);
}

/* c <- c(n) of secret k */
static void chain(const u8 k[HLEN], jint n, u8 c[HLEN])
{
    memcpy(c, k, HLEN);
    while (n-- > 0)
        step(c);
}

/* out <- HMAC-SHA512(key, m); 0 on failure */
static int hmac(const u8 key[HLEN], const void *m, size_t len, u8 out[HLEN])
{
    return HMAC(EVP_sha512(), key, HLEN, m, len, out, NULL) != NULL;
}

/* The first len bytes of a Java array; 0 when it is null or shorter */
static int get(JNIEnv *env, jbyteArray a, u8 *out, jint len)
{
    if (!a || (*env)->GetArrayLength(env, a) < len)
        return 0;
    (*env)->GetByteArrayRegion(env, a, 0, len, (jbyte *)out);
    return 1;
}

/* A new Java array of len bytes from buf, zeros when buf is NULL */
static jbyteArray bytes(JNIEnv *env, const u8 *buf, jint len)
{
    jbyteArray a = (*env)->NewByteArray(env, len);

    if (a && buf)
        (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *)buf);
    return a;
}

/* new Crypto.Result(a, next) */
static jobject result(JNIEnv *env, jbyteArray a, jint next)
{
    jclass cls;
    jmethodID init;

    if (!a || !(cls = (*env)->FindClass(env, "com/jaltarix/passwear/common/Crypto$Result"))
        || !(init = (*env)->GetMethodID(env, cls, "<init>", "([BI)V")))
        return NULL;
    return (*env)->NewObject(env, cls, init, a, next);
}

static void put32(u8 *p, jint v)
{
    p[0] = (u8)((unsigned)v >> 24);
    p[1] = (u8)((unsigned)v >> 16);
    p[2] = (u8)((unsigned)v >> 8);
    p[3] = (u8)v;
}

/* The signed message (see the top); NULL on failure, else a buffer for free() */
static u8 *message(JNIEnv *env, jbyteArray guid, jint type, jbyteArray payload, size_t *len)
{
    static const char label[] = "PassWear sig";
    size_t l = sizeof label - 1;
    jint g, p;
    u8 *m;

    if (!guid || !payload)
        return NULL;
    g = (*env)->GetArrayLength(env, guid);
    p = (*env)->GetArrayLength(env, payload);
    *len = l + 12 + (size_t)g + (size_t)p;
    if (!(m = malloc(*len)))
        return NULL;
    memcpy(m, label, l);
    put32(m + l, g);
    (*env)->GetByteArrayRegion(env, guid, 0, g, (jbyte *)m + l + 4);
    put32(m + l + 4 + g, type);
    put32(m + l + 8 + g, p);
    (*env)->GetByteArrayRegion(env, payload, 0, p, (jbyte *)m + l + 12 + g);
    return m;
}

/* The highest k from n down to max(n - drift, 1) whose signature matches sig, else -1 */
static jint validate(JNIEnv *env, jbyteArray sig, jbyteArray guid, jint type, jbyteArray payload,
                     jbyteArray hash, jint n, jint drift)
{
    u8 k[HLEN], c[HLEN], t[HLEN], s[TLEN], *m = NULL;
    size_t len;
    jint i, lo, found = -1;

    if (n >= 1 && get(env, hash, k, HLEN) && get(env, sig, s, TLEN)
        && (m = message(env, guid, type, payload, &len))) {
        lo = drift <= 0 ? n : n - drift < 1 ? 1 : n - drift;
        chain(k, lo, c);
        for (i = lo;; i++) {
            if (hmac(c, m, len, t) && CRYPTO_memcmp(t, s, TLEN) == 0)
                found = i;
            if (i == n)
                break;
            step(c);
        }
    }
    free(m);
    OPENSSL_cleanse(k, HLEN);
    OPENSSL_cleanse(c, HLEN);
    return found;
}

/* out <- the 64 bytes in under AES-256-CTR keyed from chain value c; 0 on failure */
static int ctr(const u8 c[HLEN], const u8 in[HLEN], u8 out[HLEN])
{
    EVP_CIPHER_CTX *x = EVP_CIPHER_CTX_new();
    u8 ek[HLEN];
    int len = 0, ok;

    ok = x && hmac(c, "PassWear enc", 12, ek)
         && EVP_EncryptInit_ex(x, EVP_aes_256_ctr(), NULL, ek, ek + 32)
         && EVP_EncryptUpdate(x, out, &len, in, HLEN) && len == HLEN;
    EVP_CIPHER_CTX_free(x);
    OPENSSL_cleanse(ek, HLEN);
    return ok;
}

/* t <- the tag of the 64-byte ciphertext under chain value c; 0 on failure */
static int tag(const u8 c[HLEN], const u8 ct[HLEN], u8 t[HLEN])
{
    u8 mk[HLEN];
    int ok = hmac(c, "PassWear mac", 12, mk) && hmac(mk, ct, HLEN, t);

    OPENSSL_cleanse(mk, HLEN);
    return ok;
}

/* The 64 bytes of enc checked and decrypted at the highest k from n down to max(n - drift, 0) */
static jobject decrypt(JNIEnv *env, jbyteArray enc, jbyteArray hash, jint n, jint drift)
{
    u8 k[HLEN], c[HLEN], t[HLEN], e[HLEN + TLEN], out[HLEN];
    jint i, lo, found = -1;
    jobject r;

    if (n >= 0 && get(env, hash, k, HLEN) && get(env, enc, e, HLEN + TLEN)) {
        lo = drift <= 0 ? n : n - drift < 0 ? 0 : n - drift;
        chain(k, lo, c);
        for (i = lo;; i++) {
            if (tag(c, e, t) && CRYPTO_memcmp(t, e + HLEN, TLEN) == 0 && ctr(c, e, out))
                found = i;
            if (i == n)
                break;
            step(c);
        }
    }
    r = result(env, bytes(env, found < 0 ? NULL : out, HLEN), found);
    OPENSSL_cleanse(k, HLEN);
    OPENSSL_cleanse(c, HLEN);
    OPENSSL_cleanse(out, HLEN);
    return r;
}

JNIEXPORT jbyteArray JNICALL
Java_com_jaltarix_passwear_common_Crypto_generateSecureRandomBytesC(JNIEnv *env, jobject self, jint len)
{
    u8 buf[256];
    jint off, m;
    jbyteArray a;

    if (len < 0) {
        jclass cls = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
        if (cls)
            (*env)->ThrowNew(env, cls, "negative length");
        return NULL;
    }
    if (!(a = (*env)->NewByteArray(env, len)))
        return NULL;
    for (off = 0; off < len; off += m) {
        m = len - off < (jint)sizeof buf ? len - off : (jint)sizeof buf;
        if (RAND_bytes(buf, m) != 1) {
            jclass cls = (*env)->FindClass(env, "java/lang/IllegalStateException");
            if (cls)
                (*env)->ThrowNew(env, cls, "RAND_bytes failed");
            a = NULL;
            break;
        }
        (*env)->SetByteArrayRegion(env, a, off, m, (const jbyte *)buf);
    }
    OPENSSL_cleanse(buf, sizeof buf);
    return a;
}

JNIEXPORT jobject JNICALL
Java_com_jaltarix_passwear_common_Crypto_createSignature(JNIEnv *env, jobject self, jbyteArray guid,
        jint type, jbyteArray payload, jbyteArray hash, jint n)
{
    u8 k[HLEN], c[HLEN], t[HLEN], *m = NULL;
    size_t len;
    int ok = n >= 1 && get(env, hash, k, HLEN) && (m = message(env, guid, type, payload, &len));
    jobject r;

    if (ok) {
        chain(k, n, c);
        ok = hmac(c, m, len, t);
    }
    free(m);
    r = result(env, bytes(env, ok ? t : NULL, TLEN), ok ? n - 1 : -1);
    OPENSSL_cleanse(k, HLEN);
    OPENSSL_cleanse(c, HLEN);
    return r;
}

JNIEXPORT jint JNICALL
Java_com_jaltarix_passwear_common_Crypto_validateSignature(JNIEnv *env, jobject self, jbyteArray sig,
        jbyteArray guid, jint type, jbyteArray payload, jbyteArray hash, jint n)
{
    return validate(env, sig, guid, type, payload, hash, n, 0);
}

JNIEXPORT jint JNICALL
Java_com_jaltarix_passwear_common_Crypto_validateSignatureWithDrift(JNIEnv *env, jobject self,
        jbyteArray sig, jbyteArray guid, jint type, jbyteArray payload, jbyteArray hash, jint n,
        jint drift)
{
    return validate(env, sig, guid, type, payload, hash, n, drift);
}

/* The k with 1 <= k <= n at which c(k) equals msgKey, else -1 */
JNIEXPORT jint JNICALL
Java_com_jaltarix_passwear_common_Crypto_validateSkey(JNIEnv *env, jobject self, jbyteArray secret,
        jbyteArray msgKey, jint n)
{
    u8 c[HLEN], mk[HLEN];
    jint i, found = -1;

    if (n >= 1 && get(env, secret, c, HLEN) && get(env, msgKey, mk, HLEN)) {
        for (i = 1;; i++) {
            step(c);
            if (CRYPTO_memcmp(c, mk, HLEN) == 0)
                found = i;
            if (i == n)
                break;
        }
    }
    OPENSSL_cleanse(c, HLEN);
    return found;
}

/* Fills skey with c(n) and returns it with n - 1 */
JNIEXPORT jobject JNICALL
Java_com_jaltarix_passwear_common_Crypto_createSkey(JNIEnv *env, jobject self, jbyteArray skey,
        jbyteArray secret, jint n)
{
    u8 k[HLEN], c[HLEN];
    int ok = n >= 1 && get(env, secret, k, HLEN);

    if (!skey || (*env)->GetArrayLength(env, skey) < HLEN)
        skey = bytes(env, NULL, HLEN);
    if (ok && skey) {
        chain(k, n, c);
        (*env)->SetByteArrayRegion(env, skey, 0, HLEN, (const jbyte *)c);
    }
    OPENSSL_cleanse(k, HLEN);
    OPENSSL_cleanse(c, HLEN);
    return result(env, skey, ok ? n - 1 : -1);
}

/* 80 bytes: the 64 bytes of hash encrypted under c(n), then their 16-byte tag */
JNIEXPORT jobject JNICALL
Java_com_jaltarix_passwear_common_Crypto_encryptHashbytes(JNIEnv *env, jobject self, jbyteArray hash,
        jbyteArray secret, jint n)
{
    u8 k[HLEN], c[HLEN], p[HLEN], t[HLEN], e[HLEN + TLEN];
    int ok = n >= 0 && get(env, secret, k, HLEN) && get(env, hash, p, HLEN);
    jobject r;

    if (ok) {
        chain(k, n, c);
        if ((ok = ctr(c, p, e) && tag(c, e, t)))
            memcpy(e + HLEN, t, TLEN);
    }
    r = result(env, bytes(env, ok ? e : NULL, HLEN + TLEN), ok ? n : -1);
    OPENSSL_cleanse(k, HLEN);
    OPENSSL_cleanse(c, HLEN);
    OPENSSL_cleanse(p, HLEN);
    return r;
}

JNIEXPORT jobject JNICALL
Java_com_jaltarix_passwear_common_Crypto_decryptHashbytes(JNIEnv *env, jobject self, jbyteArray enc,
        jbyteArray secret, jint n)
{
    return decrypt(env, enc, secret, n, 0);
}

JNIEXPORT jobject JNICALL
Java_com_jaltarix_passwear_common_Crypto_decryptHashbytesWithDrift(JNIEnv *env, jobject self,
        jbyteArray enc, jbyteArray secret, jint n, jint drift)
{
    return decrypt(env, enc, secret, n, drift);
}

JNIEXPORT jint JNICALL
Java_com_jaltarix_passwear_common_Crypto_getDefinition(JNIEnv *env, jobject self, jstring name)
{
    const char *s = name ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
    jint v = -1;

    if (!s)
        return -1;
    if (strcmp(s, "SKEY_PROV_ITERATIONS") == 0)
        v = SKEY_PROV_ITERATIONS;
    else if (strcmp(s, "SKEY_ITERATIONS") == 0)
        v = SKEY_ITERATIONS;
    (*env)->ReleaseStringUTFChars(env, name, s);
    return v;
}

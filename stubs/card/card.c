/*
 * Stand-in for the crypto card behind the JNI libraries MachineCryption and P11MachineCryption.
 * It is not the card's driver: it keeps one RSA key pair per key number in memory, made with
 * OpenSSL's libcrypto on first use and dropped by releaseEnvironment, and does the card's RSA work
 * in software. Built once per class: -DCARD_CLASS=MachineCryption or -DCARD_CLASS=P11MachineCryption.
 * Each native returns 0 on success, 1 on failure, and hands its result back through the class's
 * static Set* method.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/rsa.h>
#include <openssl/x509.h>

#ifndef CARD_CLASS
#define CARD_CLASS MachineCryption
#endif
#define JNAME3(c, m) Java_ccit_security_##c##_##m
#define JNAME2(c, m) JNAME3(c, m)
#define JNAME(m) JNAME2(CARD_CLASS, m)

#define RTN_OK 0
#define RTN_ERR 1
#define ENCRY 1
#define SEAL 0

struct cardkey {
    int number;
    EVP_PKEY *pkey;
    struct cardkey *next;
};

static struct cardkey *keys = NULL;

/* The key pair of a key number, made on first use; NULL for a number below 0. */
static EVP_PKEY *card_key(int number)
{
    struct cardkey *k;
    if (number < 0)
        return NULL;
    for (k = keys; k != NULL; k = k->next)
        if (k->number == number)
            return k->pkey;
    k = malloc(sizeof(*k));
    if (k == NULL)
        return NULL;
    k->pkey = EVP_RSA_gen(1024);
    if (k->pkey == NULL) {
        free(k);
        return NULL;
    }
    k->number = number;
    k->next = keys;
    keys = k;
    return k->pkey;
}

/* Calls the static setter of cls with data as a byte array. */
static int hand_back(JNIEnv *env, jclass cls, const char *setter, const unsigned char *data, size_t len)
{
    jmethodID mid = (*env)->GetStaticMethodID(env, cls, setter, "([B)V");
    jbyteArray arr;
    if (mid == NULL)
        return RTN_ERR;
    arr = (*env)->NewByteArray(env, (jsize) len);
    if (arr == NULL)
        return RTN_ERR;
    (*env)->SetByteArrayRegion(env, arr, 0, (jsize) len, (const jbyte *) data);
    (*env)->CallStaticVoidMethod(env, cls, mid, arr);
    (*env)->DeleteLocalRef(env, arr);
    return (*env)->ExceptionCheck(env) ? RTN_ERR : RTN_OK;
}

/* A copy of a Java byte array; *len gets its length. */
static unsigned char *bytes_of(JNIEnv *env, jbyteArray arr, size_t *len)
{
    unsigned char *buf;
    if (arr == NULL)
        return NULL;
    *len = (size_t) (*env)->GetArrayLength(env, arr);
    buf = malloc(*len + 1);
    if (buf != NULL)
        (*env)->GetByteArrayRegion(env, arr, 0, (jsize) *len, (jbyte *) buf);
    return buf;
}

static const EVP_MD *sign_md(int alg)
{
    if (alg == 258)
        return EVP_md5();
    if (alg == 259)
        return EVP_sha1();
    return NULL;
}

JNIEXPORT jint JNICALL JNAME(initEnvironment)(JNIEnv *env, jclass cls)
{
    return RTN_OK;
}

JNIEXPORT jint JNICALL JNAME(releaseEnvironment)(JNIEnv *env, jclass cls)
{
    while (keys != NULL) {
        struct cardkey *next = keys->next;
        EVP_PKEY_free(keys->pkey);
        free(keys);
        keys = next;
    }
    return RTN_OK;
}

/* alg 17 the public key, 18 the private key; mode 1 encrypts, 0 decrypts; RSA PKCS#1 v1.5. */
JNIEXPORT jint JNICALL JNAME(CryptionProc)(JNIEnv *env, jobject obj, jint alg, jint keynum, jint mode, jbyteArray data)
{
    EVP_PKEY *pkey = card_key(keynum);
    EVP_PKEY_CTX *ctx = NULL;
    unsigned char *in = NULL, *out = NULL;
    size_t inlen = 0, outlen = 0;
    int ok = 0, rc = RTN_ERR;

    if (pkey == NULL || (alg != 17 && alg != 18) || (in = bytes_of(env, data, &inlen)) == NULL)
        goto done;
    ctx = EVP_PKEY_CTX_new(pkey, NULL);
    if (ctx == NULL)
        goto done;
    if (alg == 17 && mode == ENCRY)
        ok = EVP_PKEY_encrypt_init(ctx) > 0;
    else if (alg == 17)
        ok = EVP_PKEY_verify_recover_init(ctx) > 0;
    else if (mode == ENCRY)
        ok = EVP_PKEY_sign_init(ctx) > 0;
    else
        ok = EVP_PKEY_decrypt_init(ctx) > 0;
    if (!ok || EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_PADDING) <= 0)
        goto done;
    outlen = (size_t) EVP_PKEY_get_size(pkey);
    out = malloc(outlen);
    if (out == NULL)
        goto done;
    if (alg == 17 && mode == ENCRY)
        ok = EVP_PKEY_encrypt(ctx, out, &outlen, in, inlen) > 0;
    else if (alg == 17)
        ok = EVP_PKEY_verify_recover(ctx, out, &outlen, in, inlen) > 0;
    else if (mode == ENCRY)
        ok = EVP_PKEY_sign(ctx, out, &outlen, in, inlen) > 0;
    else
        ok = EVP_PKEY_decrypt(ctx, out, &outlen, in, inlen) > 0;
    if (ok)
        rc = hand_back(env, (*env)->GetObjectClass(env, obj), mode == ENCRY ? "Setcrydata" : "Setdecrydata", out, outlen);
done:
    EVP_PKEY_CTX_free(ctx);
    free(in);
    free(out);
    return rc;
}

/* alg 258 MD5, 259 SHA-1: a PKCS#1 v1.5 signature. */
JNIEXPORT jint JNICALL JNAME(SignProc)(JNIEnv *env, jobject obj, jint alg, jint keynum, jbyteArray data)
{
    EVP_PKEY *pkey = card_key(keynum);
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    unsigned char *in = NULL, *out = NULL;
    size_t inlen = 0, outlen = 0;
    int rc = RTN_ERR;

    if (pkey == NULL || ctx == NULL || sign_md(alg) == NULL || (in = bytes_of(env, data, &inlen)) == NULL)
        goto done;
    outlen = (size_t) EVP_PKEY_get_size(pkey);
    out = malloc(outlen);
    if (out != NULL && EVP_DigestSignInit(ctx, NULL, sign_md(alg), NULL, pkey) > 0
            && EVP_DigestSign(ctx, out, &outlen, in, inlen) > 0)
        rc = hand_back(env, (*env)->GetObjectClass(env, obj), "Setsigneddata", out, outlen);
done:
    EVP_MD_CTX_free(ctx);
    free(in);
    free(out);
    return rc;
}

/* 0 only when the signature verifies. */
JNIEXPORT jint JNICALL JNAME(VerifyProc)(JNIEnv *env, jobject obj, jint alg, jint keynum, jbyteArray data, jbyteArray signeddata)
{
    EVP_PKEY *pkey = card_key(keynum);
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    unsigned char *in = NULL, *sig = NULL;
    size_t inlen = 0, siglen = 0;
    int rc = RTN_ERR;

    if (pkey == NULL || ctx == NULL || sign_md(alg) == NULL || (in = bytes_of(env, data, &inlen)) == NULL
            || (sig = bytes_of(env, signeddata, &siglen)) == NULL)
        goto done;
    if (EVP_DigestVerifyInit(ctx, NULL, sign_md(alg), NULL, pkey) > 0
            && EVP_DigestVerify(ctx, sig, siglen, in, inlen) == 1)
        rc = RTN_OK;
done:
    EVP_MD_CTX_free(ctx);
    free(in);
    free(sig);
    return rc;
}

/*
 * alg 513; mode 0 seals data for the key, mode 1 opens. The envelope is OpenSSL's EVP_Seal:
 * 2 bytes length of the encrypted session key, the key, the IV, then AES-128-CBC of the data.
 */
JNIEXPORT jint JNICALL JNAME(EnvelopProc)(JNIEnv *env, jobject obj, jint alg, jint keynum, jint mode, jbyteArray data)
{
    EVP_PKEY *pkey = card_key(keynum);
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    const EVP_CIPHER *cipher = EVP_aes_128_cbc();
    int ivlen = EVP_CIPHER_get_iv_length(cipher);
    unsigned char *in = NULL, *out = NULL, *ek;
    size_t inlen = 0, pos;
    int eklen = 0, len = 0, rc = RTN_ERR;

    if (pkey == NULL || ctx == NULL || alg != 513 || (in = bytes_of(env, data, &inlen)) == NULL)
        goto done;
    out = malloc(2 + EVP_PKEY_get_size(pkey) + ivlen + inlen + 2 * EVP_CIPHER_get_block_size(cipher));
    if (out == NULL)
        goto done;
    if (mode == SEAL) {
        ek = out + 2;
        if (EVP_SealInit(ctx, cipher, &ek, &eklen, out + 2 + EVP_PKEY_get_size(pkey), &pkey, 1) != 1)
            goto done;
        out[0] = (unsigned char) (eklen >> 8);
        out[1] = (unsigned char) eklen;
        memmove(out + 2 + eklen, out + 2 + EVP_PKEY_get_size(pkey), ivlen);
        pos = 2 + eklen + ivlen;
        if (EVP_SealUpdate(ctx, out + pos, &len, in, (int) inlen) != 1)
            goto done;
        pos += len;
        if (EVP_SealFinal(ctx, out + pos, &len) != 1)
            goto done;
        rc = hand_back(env, (*env)->GetObjectClass(env, obj), "Setenvelopdata", out, pos + len);
    } else {
        if (inlen < 2)
            goto done;
        eklen = (in[0] << 8) | in[1];
        pos = 2 + eklen + ivlen;
        if (pos > inlen || EVP_OpenInit(ctx, cipher, in + 2, eklen, in + 2 + eklen, pkey) != 1
                || EVP_OpenUpdate(ctx, out, &len, in + pos, (int) (inlen - pos)) != 1)
            goto done;
        pos = len;
        if (EVP_OpenFinal(ctx, out + pos, &len) != 1)
            goto done;
        rc = hand_back(env, (*env)->GetObjectClass(env, obj), "Setopendata", out, pos + len);
    }
done:
    EVP_CIPHER_CTX_free(ctx);
    free(in);
    free(out);
    return rc;
}

/* A new 1024-bit pair: DER PKCS#1 RSAPublicKey and RSAPrivateKey. */
JNIEXPORT jint JNICALL JNAME(CreatePariKey)(JNIEnv *env, jobject obj)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    EVP_PKEY *pkey = EVP_RSA_gen(1024);
    unsigned char *pub = NULL, *pri = NULL;
    int publen, prilen, rc = RTN_ERR;

    if (pkey == NULL)
        return RTN_ERR;
    publen = i2d_PublicKey(pkey, &pub);
    prilen = i2d_PrivateKey(pkey, &pri);
    if (publen > 0 && prilen > 0 && hand_back(env, cls, "Setpublickey", pub, publen) == RTN_OK)
        rc = hand_back(env, cls, "Setprivatekey", pri, prilen);
    OPENSSL_free(pub);
    OPENSSL_free(pri);
    EVP_PKEY_free(pkey);
    return rc;
}

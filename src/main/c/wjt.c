/*
 * libwjt: the native helpers declared by com.ixrozo.jni.wjtJNI.
 *   md5(text)   lowercase hex MD5 of the UTF-8 text
 *   sign(uid)   lowercase hex HMAC-MD5 of the uid under the app's signing key
 *   crypt(pwd)  the password's bytes XORed with the key stream, as lowercase hex (reversible)
 * All outputs are hex, so they are safe to append to a URL unencoded.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>
#include <stdlib.h>

static const char SIGN_KEY[] = "wjt-sign-key";

typedef struct { uint32_t s[4]; uint64_t len; unsigned char buf[64]; size_t n; } md5_ctx;

static const uint32_t K[64] = {
  0xd76aa478,0xe8c7b756,0x242070db,0xc1bdceee,0xf57c0faf,0x4787c62a,0xa8304613,0xfd469501,
  0x698098d8,0x8b44f7af,0xffff5bb1,0x895cd7be,0x6b901122,0xfd987193,0xa679438e,0x49b40821,
  0xf61e2562,0xc040b340,0x265e5a51,0xe9b6c7aa,0xd62f105d,0x02441453,0xd8a1e681,0xe7d3fbc8,
  0x21e1cde6,0xc33707d6,0xf4d50d87,0x455a14ed,0xa9e3e905,0xfcefa3f8,0x676f02d9,0x8d2a4c8a,
  0xfffa3942,0x8771f681,0x6d9d6122,0xfde5380c,0xa4beea44,0x4bdecfa9,0xf6bb4b60,0xbebfbc70,
  0x289b7ec6,0xeaa127fa,0xd4ef3085,0x04881d05,0xd9d4d039,0xe6db99e5,0x1fa27cf8,0xc4ac5665,
  0xf4292244,0x432aff97,0xab9423a7,0xfc93a039,0x655b59c3,0x8f0ccc92,0xffeff47d,0x85845dd1,
  0x6fa87e4f,0xfe2ce6e0,0xa3014314,0x4e0811a1,0xf7537e82,0xbd3af235,0x2ad7d2bb,0xeb86d391};
static const int R[64] = {7,12,17,22,7,12,17,22,7,12,17,22,7,12,17,22,5,9,14,20,5,9,14,20,5,9,14,20,5,9,14,20,
  4,11,16,23,4,11,16,23,4,11,16,23,4,11,16,23,6,10,15,21,6,10,15,21,6,10,15,21,6,10,15,21};

static void md5_block(md5_ctx *c, const unsigned char *p) {
  uint32_t m[16], a = c->s[0], b = c->s[1], cc = c->s[2], d = c->s[3];
  for (int i = 0; i < 16; i++)
    m[i] = p[i*4] | (p[i*4+1] << 8) | (p[i*4+2] << 16) | ((uint32_t)p[i*4+3] << 24);
  for (int i = 0; i < 64; i++) {
    uint32_t f; int g;
    if (i < 16) { f = (b & cc) | (~b & d); g = i; }
    else if (i < 32) { f = (d & b) | (~d & cc); g = (5*i + 1) % 16; }
    else if (i < 48) { f = b ^ cc ^ d; g = (3*i + 5) % 16; }
    else { f = cc ^ (b | ~d); g = (7*i) % 16; }
    uint32_t t = d; d = cc; cc = b;
    uint32_t x = a + f + K[i] + m[g];
    b = b + ((x << R[i]) | (x >> (32 - R[i])));
    a = t;
  }
  c->s[0] += a; c->s[1] += b; c->s[2] += cc; c->s[3] += d;
}

static void md5_init(md5_ctx *c) {
  c->s[0] = 0x67452301; c->s[1] = 0xefcdab89; c->s[2] = 0x98badcfe; c->s[3] = 0x10325476;
  c->len = 0; c->n = 0;
}

static void md5_update(md5_ctx *c, const unsigned char *p, size_t len) {
  c->len += len;
  while (len--) {
    c->buf[c->n++] = *p++;
    if (c->n == 64) { md5_block(c, c->buf); c->n = 0; }
  }
}

static void md5_final(md5_ctx *c, unsigned char out[16]) {
  uint64_t bits = c->len * 8;
  unsigned char pad = 0x80, zero = 0, lenb[8];
  md5_update(c, &pad, 1);
  while (c->n != 56) md5_update(c, &zero, 1);
  for (int i = 0; i < 8; i++) lenb[i] = (unsigned char)(bits >> (8*i));
  md5_update(c, lenb, 8);
  for (int i = 0; i < 4; i++)
    for (int j = 0; j < 4; j++) out[i*4+j] = (unsigned char)(c->s[i] >> (8*j));
}

static void to_hex(const unsigned char *in, size_t len, char *out) {
  static const char H[] = "0123456789abcdef";
  for (size_t i = 0; i < len; i++) { out[2*i] = H[in[i] >> 4]; out[2*i+1] = H[in[i] & 15]; }
  out[2*len] = 0;
}

/* HMAC-MD5 of the text under SIGN_KEY */
static void hmac_md5(const unsigned char *text, size_t len, unsigned char out[16]) {
  unsigned char ipad[64], opad[64], inner[16];
  size_t klen = strlen(SIGN_KEY);
  memset(ipad, 0x36, 64); memset(opad, 0x5c, 64);
  for (size_t i = 0; i < klen; i++) { ipad[i] ^= SIGN_KEY[i]; opad[i] ^= SIGN_KEY[i]; }
  md5_ctx c;
  md5_init(&c); md5_update(&c, ipad, 64); md5_update(&c, text, len); md5_final(&c, inner);
  md5_init(&c); md5_update(&c, opad, 64); md5_update(&c, inner, 16); md5_final(&c, out);
}

static jstring hex_result(JNIEnv *env, const unsigned char *bytes, size_t len) {
  char *hex = malloc(2*len + 1);
  to_hex(bytes, len, hex);
  jstring r = (*env)->NewStringUTF(env, hex);
  free(hex);
  return r;
}

/* the UTF-8 bytes of a Java string (null becomes empty) */
static unsigned char *utf8(JNIEnv *env, jstring s, size_t *len) {
  unsigned char *out;
  if (s == NULL) { *len = 0; out = malloc(1); out[0] = 0; return out; }
  jclass cls = (*env)->GetObjectClass(env, s);
  jmethodID getBytes = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
  jbyteArray arr = (*env)->CallObjectMethod(env, s, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
  *len = (size_t)(*env)->GetArrayLength(env, arr);
  out = malloc(*len + 1);
  (*env)->GetByteArrayRegion(env, arr, 0, (jsize)*len, (jbyte *)out);
  out[*len] = 0;
  return out;
}

JNIEXPORT jstring JNICALL Java_com_ixrozo_jni_wjtJNI_md5(JNIEnv *env, jclass cls, jstring s) {
  size_t len; unsigned char *b = utf8(env, s, &len), d[16];
  md5_ctx c; md5_init(&c); md5_update(&c, b, len); md5_final(&c, d);
  free(b);
  return hex_result(env, d, 16);
}

JNIEXPORT jstring JNICALL Java_com_ixrozo_jni_wjtJNI_sign(JNIEnv *env, jclass cls, jstring s) {
  size_t len; unsigned char *b = utf8(env, s, &len), d[16];
  hmac_md5(b, len, d);
  free(b);
  return hex_result(env, d, 16);
}

JNIEXPORT jstring JNICALL Java_com_ixrozo_jni_wjtJNI_crypt(JNIEnv *env, jclass cls, jstring s) {
  size_t len, klen = strlen(SIGN_KEY); unsigned char *b = utf8(env, s, &len);
  for (size_t i = 0; i < len; i++) b[i] ^= (unsigned char)SIGN_KEY[i % klen];
  jstring r = hex_result(env, b, len);
  free(b);
  return r;
}

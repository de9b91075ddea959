/*
 * Stand-in for Garronex's native engine, libgarronex.so (ai.garronex.Native), which is not available here: a plain
 * JNI library that the build compiles with gcc for this machine. It holds only what the app's paths reach before
 * the model check: the library's info with its model manifest (Native.info) and the JSON parser that the SDK reads
 * the manifest with (Native.jsonParse), both answering in the SDK's tagged value codec (ai/garronex/Values.kt:
 * 0 null, 1 false, 2 true, 3 f64, 4 string, 5 list, 6 map; little-endian u32 counts). It runs no model: every
 * other native function is absent, so a call past the model check fails to link.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* The models this library knows: the files GarronexStore pins (name, file, sha256, bytes, revision). */
static const char MANIFEST[] =
    "{\"org\": \"garronex-ai\", \"models\": {"
    "\"focus\": {\"name\": \"garronex-focus-1\", \"file\": \"garronex-focus-1.alk\", \"bytes\": 2320032,"
    " \"sha256\": \"25028c1f9faf765ccab4076716b5e8a8e756cd7662babd2bc078951982df5ce4\","
    " \"revision\": \"69075e56ca39f9bc09bcf41c3f79288a2d753989\"},"
    "\"cue\": {\"name\": \"garronex-cue-1-preview\", \"file\": \"garronex-cue-1-preview.alk\", \"bytes\": 1199892,"
    " \"sha256\": \"19e8b6c66ee9ce23bba3b8011f03827c5ba4bb2fe8bec25fe07558a78950190a\","
    " \"revision\": \"0e1f30380bdfb3201b5d4fd7d9e4197f71f11a60\"},"
    "\"timbre\": {\"name\": \"garronex-timbre-1\", \"file\": \"garronex-timbre-1.alk\", \"bytes\": 970064,"
    " \"sha256\": \"fc94dfff533f1a4fb2abea172c1f5ff7a92cc00c6331275ea1a26e38f877b0e8\","
    " \"revision\": \"cb87ad720218e582f114d89b5a6936b9fd3f811a\"}}}";

typedef struct { unsigned char *p; size_t n, cap; } Buf;

static void put(Buf *b, const void *d, size_t n) {
    if (b->n + n > b->cap) {
        b->cap = (b->n + n) * 2 + 64;
        b->p = realloc(b->p, b->cap);
    }
    memcpy(b->p + b->n, d, n);
    b->n += n;
}

static void tag(Buf *b, unsigned char t) { put(b, &t, 1); }

static void u32at(Buf *b, size_t at, uint32_t v) {
    for (int i = 0; i < 4; i++) b->p[at + i] = (unsigned char) (v >> (8 * i));
}

static void u32(Buf *b, uint32_t v) {
    unsigned char z[4] = {0};
    put(b, z, 4);
    u32at(b, b->n - 4, v);
}

static void text(Buf *b, const char *s, size_t n) { u32(b, (uint32_t) n); put(b, s, n); }

static void f64(Buf *b, double d) {
    uint64_t v;
    unsigned char o[8];
    memcpy(&v, &d, 8);
    for (int i = 0; i < 8; i++) o[i] = (unsigned char) (v >> (8 * i));
    tag(b, 3);
    put(b, o, 8);
}

/* ---- JSON → values ---------------------------------------------------------------------------------------- */

typedef struct { const char *s, *end; const char *err; } In;

static void ws(In *in) {
    while (in->s < in->end && (*in->s == ' ' || *in->s == '\t' || *in->s == '\n' || *in->s == '\r')) in->s++;
}

static int hex4(In *in, unsigned *u) {
    *u = 0;
    if (in->end - in->s < 4) return 0;
    for (int i = 0; i < 4; i++) {
        char c = *in->s++;
        *u <<= 4;
        if (c >= '0' && c <= '9') *u |= c - '0';
        else if (c >= 'a' && c <= 'f') *u |= c - 'a' + 10;
        else if (c >= 'A' && c <= 'F') *u |= c - 'A' + 10;
        else return 0;
    }
    return 1;
}

static void utf8(Buf *b, unsigned c) {
    unsigned char o[4];
    size_t n;
    if (c < 0x80) { o[0] = c; n = 1; }
    else if (c < 0x800) { o[0] = 0xC0 | (c >> 6); o[1] = 0x80 | (c & 0x3F); n = 2; }
    else if (c < 0x10000) { o[0] = 0xE0 | (c >> 12); o[1] = 0x80 | ((c >> 6) & 0x3F); o[2] = 0x80 | (c & 0x3F); n = 3; }
    else { o[0] = 0xF0 | (c >> 18); o[1] = 0x80 | ((c >> 12) & 0x3F); o[2] = 0x80 | ((c >> 6) & 0x3F); o[3] = 0x80 | (c & 0x3F); n = 4; }
    put(b, o, n);
}

/* A string literal (the opening quote already read) as text: u32 length, then UTF-8. */
static int string(In *in, Buf *out) {
    Buf s = {0};
    int ok = 0;
    while (in->s < in->end) {
        char c = *in->s++;
        if (c == '"') { ok = 1; break; }
        if ((unsigned char) c < 0x20) { in->err = "control character in string"; break; }
        if (c != '\\') { put(&s, &c, 1); continue; }
        if (in->s >= in->end) break;
        c = *in->s++;
        const char *simple = strchr("\"\\/bfnrt", c);
        if (simple && c) { put(&s, &"\"\\/\b\f\n\r\t"[simple - "\"\\/bfnrt"], 1); continue; }
        unsigned u, lo;
        if (c != 'u' || !hex4(in, &u)) { in->err = "bad escape"; break; }
        if (u >= 0xD800 && u < 0xDC00) {
            if (in->end - in->s < 6 || in->s[0] != '\\' || in->s[1] != 'u') { in->err = "lone surrogate"; break; }
            in->s += 2;
            if (!hex4(in, &lo) || lo < 0xDC00 || lo > 0xDFFF) { in->err = "lone surrogate"; break; }
            u = 0x10000 + ((u - 0xD800) << 10) + (lo - 0xDC00);
        }
        utf8(&s, u);
    }
    if (ok) text(out, (const char *) s.p, s.n);
    else if (!in->err) in->err = "unterminated string";
    free(s.p);
    return ok;
}

static int value(In *in, Buf *out, int depth);

/* A list or a map: its tag, a count patched in at the end, the items. */
static int items(In *in, Buf *out, int depth, char close) {
    tag(out, close == ']' ? 5 : 6);
    size_t at = out->n;
    u32(out, 0);
    uint32_t n = 0;
    ws(in);
    if (in->s < in->end && *in->s == close) { in->s++; return 1; }
    for (;;) {
        ws(in);
        if (close == '}') {
            if (in->s >= in->end || *in->s++ != '"') { in->err = "expected a key"; return 0; }
            if (!string(in, out)) return 0;
            ws(in);
            if (in->s >= in->end || *in->s++ != ':') { in->err = "expected ':'"; return 0; }
        }
        if (!value(in, out, depth + 1)) return 0;
        n++;
        ws(in);
        if (in->s < in->end && *in->s == ',') { in->s++; continue; }
        if (in->s < in->end && *in->s == close) { in->s++; break; }
        in->err = close == ']' ? "expected ',' or ']'" : "expected ',' or '}'";
        return 0;
    }
    u32at(out, at, n);
    return 1;
}

static int word(In *in, const char *w) {
    size_t n = strlen(w);
    if ((size_t) (in->end - in->s) < n || memcmp(in->s, w, n) != 0) return 0;
    in->s += n;
    return 1;
}

static int value(In *in, Buf *out, int depth) {
    ws(in);
    if (depth > 512) { in->err = "nested too deep"; return 0; }
    if (in->s >= in->end) { in->err = "unexpected end"; return 0; }
    char c = *in->s;
    if (c == '{' || c == '[') { in->s++; return items(in, out, depth, c == '{' ? '}' : ']'); }
    if (c == '"') { in->s++; tag(out, 4); return string(in, out); }
    if (word(in, "null")) { tag(out, 0); return 1; }
    if (word(in, "false")) { tag(out, 1); return 1; }
    if (word(in, "true")) { tag(out, 2); return 1; }
    if (c == '-' || (c >= '0' && c <= '9')) {
        char num[64];
        size_t n = 0;
        while (in->s + n < in->end && n < sizeof num - 1 && strchr("+-0123456789.eE", in->s[n]) && in->s[n]) n++;
        memcpy(num, in->s, n);
        num[n] = 0;
        char *stop;
        double d = strtod(num, &stop);
        if (stop != num + n) { in->err = "bad number"; return 0; }
        in->s += n;
        f64(out, d);
        return 1;
    }
    in->err = "unexpected character";
    return 0;
}

static jbyteArray bytes(JNIEnv *env, Buf *b) {
    jbyteArray a = (*env)->NewByteArray(env, (jsize) b->n);
    if (a) (*env)->SetByteArrayRegion(env, a, 0, (jsize) b->n, (const jbyte *) b->p);
    free(b->p);
    return a;
}

JNIEXPORT jbyteArray JNICALL Java_ai_garronex_Native_jsonParse(JNIEnv *env, jclass cls, jbyteArray text) {
    (void) cls;
    jsize n = (*env)->GetArrayLength(env, text);
    jbyte *t = (*env)->GetByteArrayElements(env, text, NULL);
    In in = {(const char *) t, (const char *) t + n, NULL};
    Buf out = {0};
    int ok = value(&in, &out, 0);
    ws(&in);
    if (ok && in.s != in.end) { ok = 0; in.err = "trailing characters"; }
    size_t at = (size_t) (in.s - (const char *) t);
    (*env)->ReleaseByteArrayElements(env, text, t, JNI_ABORT);
    if (!ok) {
        char msg[96];
        snprintf(msg, sizeof msg, "json.parse\n%s at %zu", in.err ? in.err : "bad JSON", at);
        free(out.p);
        jclass ex = (*env)->FindClass(env, "ai/garronex/GarronexException");
        if (!ex) return NULL;
        jmethodID make = (*env)->GetMethodID(env, ex, "<init>", "(Ljava/lang/String;)V");
        jstring s = (*env)->NewStringUTF(env, msg);
        (*env)->Throw(env, (jthrowable) (*env)->NewObject(env, ex, make, s));
        return NULL;
    }
    return bytes(env, &out);
}

/* The library's info: its version and the model manifest (JSON text, read with jsonParse). */
JNIEXPORT jbyteArray JNICALL Java_ai_garronex_Native_info(JNIEnv *env, jclass cls) {
    (void) cls;
    Buf out = {0};
    static const char *version = "0.5.0-stand-in";
    tag(&out, 6);
    u32(&out, 2);
    text(&out, "version", 7);
    tag(&out, 4);
    text(&out, version, strlen(version));
    text(&out, "manifest", 8);
    tag(&out, 4);
    text(&out, MANIFEST, sizeof MANIFEST - 1);
    return bytes(env, &out);
}

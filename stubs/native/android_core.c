/*
 * Stand-in for the app's native core `android_core` (a crypto and steganography engine that is not
 * here and that no served package provides). A plain JNI library for RustBindings: it hides
 * nothing and encrypts nothing. A container is the carrier file's bytes, then the drive's record
 * (fs type, density, capacity, and each partition's key and tree), then a 16-byte trailer. Keys are
 * Argon2id encoded hashes from Debian's libargon2; each carries its salt.
 */
#include <jni.h>
#include <argon2.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* ───────────────────────── carrier formats ───────────────────────── */

typedef struct {
    const char *fs, *magic;
    int magicLen;
    const char *magic8; /* more magic at offset 8, or NULL */
    int header, configurable, maxDensity;
} Format;

static const Format FORMATS[] = {
    {"pngfs", "\x89PNG\r\n\x1a\n", 8, NULL, 64, 0, 4},
    {"bmpfs", "BM", 2, NULL, 54, 0, 4},
    {"tifffs", "II*\0", 4, NULL, 16, 0, 4},
    {"wavfs", "RIFF", 4, "WAVE", 44, 0, 4},
    {"aifffs", "FORM", 4, "AIFF", 54, 0, 4},
    {"flacfs", "fLaC", 4, NULL, 42, 0, 4},
    {"pdffs", "%PDF-1.4\n", 9, NULL, 16, 1, 1},
    {"txtfs", "", 0, NULL, 0, 1, 1},
};
#define MIN_CAPACITY 64 /* bytes a carrier must hold at density 1 */
#define TRAILER "CYDVKREC"

static const Format *format(const char *fs) {
    for (size_t i = 0; i < sizeof FORMATS / sizeof *FORMATS; i++)
        if (!strcmp(FORMATS[i].fs, fs)) return &FORMATS[i];
    return NULL;
}

static int64_t capacity_of(const Format *f, int64_t carrierLen) {
    return carrierLen > f->header ? (carrierLen - f->header) / 8 : 0;
}

static const char *validate(const Format *f, const uint8_t *b, int64_t len) {
    if (len == 0) return "empty";
    if (f->magicLen == 0) { /* text: no NUL bytes */
        if (memchr(b, 0, len)) return "incompatible";
    } else if (len < f->magicLen || memcmp(b, f->magic, f->configurable ? 5 : f->magicLen) /* PDF: any version */
               || (f->magic8 && (len < 12 || memcmp(b + 8, f->magic8, 4)))) {
        return "incompatible";
    }
    return capacity_of(f, len) < MIN_CAPACITY ? "too_small" : "ok";
}

/* ───────────────────────── drive model ───────────────────────── */

typedef struct Node {
    char *name;
    int dir;
    uint8_t *data;
    int64_t size, created, modified;
    struct Node **kids;
    int n;
} Node;

typedef struct {
    char *key; /* NULL: no such partition */
    Node *root;
} Part;

typedef struct {
    char fs[16];
    int density, active;
    int64_t capacity;
    Part part[2]; /* main, bait */
    uint8_t *carrier;
    int64_t carrierLen;
} Drive;

static int64_t now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    return (int64_t)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static Node *node_new(const char *name, int dir) {
    Node *n = calloc(1, sizeof *n);
    n->name = strdup(name);
    n->dir = dir;
    n->created = n->modified = now_ms();
    return n;
}

static void node_free(Node *n) {
    if (!n) return;
    for (int i = 0; i < n->n; i++) node_free(n->kids[i]);
    free(n->kids);
    free(n->data);
    free(n->name);
    free(n);
}

static int child_index(Node *dir, const char *name) {
    for (int i = 0; i < dir->n; i++)
        if (!strcmp(dir->kids[i]->name, name)) return i;
    return -1;
}

static void child_add(Node *dir, Node *kid) {
    dir->kids = realloc(dir->kids, sizeof(Node *) * (dir->n + 1));
    dir->kids[dir->n++] = kid;
}

static Node *child_take(Node *dir, int i) {
    Node *kid = dir->kids[i];
    memmove(dir->kids + i, dir->kids + i + 1, sizeof(Node *) * (dir->n - i - 1));
    dir->n--;
    return kid;
}

static int64_t used_of(const Node *n) {
    int64_t sum = n->dir ? 0 : n->size;
    for (int i = 0; i < n->n; i++) sum += used_of(n->kids[i]);
    return sum;
}

static int contains(const Node *n, const Node *x) {
    if (n == x) return 1;
    for (int i = 0; i < n->n; i++)
        if (contains(n->kids[i], x)) return 1;
    return 0;
}

static void set_part(Drive *d, int which, const char *key) {
    free(d->part[which].key);
    node_free(d->part[which].root);
    d->part[which].key = strdup(key);
    d->part[which].root = node_new("", 1);
}

static void drive_free(Drive *d) {
    for (int i = 0; i < 2; i++) {
        free(d->part[i].key);
        node_free(d->part[i].root);
    }
    free(d->carrier);
    free(d);
}

/* ───────────────────────── record (de)serialisation ───────────────────────── */

typedef struct {
    uint8_t *b;
    size_t len, cap;
} Buf;

static void put(Buf *o, const void *p, size_t n) {
    if (o->len + n > o->cap) {
        o->cap = (o->len + n) * 2 + 64;
        o->b = realloc(o->b, o->cap);
    }
    memcpy(o->b + o->len, p, n);
    o->len += n;
}
static void put64(Buf *o, int64_t v) { put(o, &v, 8); }
static void put_str(Buf *o, const char *s) { put64(o, (int64_t)strlen(s)); put(o, s, strlen(s)); }

static void put_node(Buf *o, const Node *n) {
    uint8_t dir = (uint8_t)n->dir;
    put(o, &dir, 1);
    put_str(o, n->name);
    put64(o, n->created);
    put64(o, n->modified);
    if (n->dir) {
        put64(o, n->n);
        for (int i = 0; i < n->n; i++) put_node(o, n->kids[i]);
    } else {
        put64(o, n->size);
        put(o, n->data, (size_t)n->size);
    }
}

/* The whole container: carrier, record, trailer (record length + magic). */
static Buf container_of(const Drive *d) {
    Buf o = {0};
    put(&o, d->carrier, (size_t)d->carrierLen);
    put(&o, "CYDR", 4);
    put_str(&o, d->fs);
    put64(&o, d->density);
    put64(&o, d->capacity);
    for (int i = 0; i < 2; i++) {
        uint8_t present = d->part[i].key != NULL;
        put(&o, &present, 1);
        if (present) {
            put_str(&o, d->part[i].key);
            put_node(&o, d->part[i].root);
        }
    }
    put64(&o, (int64_t)(o.len - d->carrierLen));
    put(&o, TRAILER, 8);
    return o;
}

typedef struct {
    const uint8_t *b;
    size_t len, off;
    int err;
} Reader;

static int take(Reader *r, void *p, size_t n) {
    if (r->err || n > r->len - r->off) return r->err = 1, 0;
    memcpy(p, r->b + r->off, n);
    r->off += n;
    return 1;
}
static int64_t take64(Reader *r) { int64_t v = 0; take(r, &v, 8); return v; }
static char *take_str(Reader *r) {
    int64_t n = take64(r);
    if (r->err || n < 0 || (size_t)n > r->len - r->off) { r->err = 1; return strdup(""); }
    char *s = malloc((size_t)n + 1);
    take(r, s, (size_t)n);
    s[n] = 0;
    return s;
}

static Node *take_node(Reader *r, int depth) {
    uint8_t dir = 0;
    take(r, &dir, 1);
    Node *n = calloc(1, sizeof *n);
    n->dir = dir;
    n->name = take_str(r);
    n->created = take64(r);
    n->modified = take64(r);
    int64_t count = take64(r);
    if (r->err || count < 0 || (size_t)count > r->len - r->off || depth > 256) { r->err = 1; return n; }
    if (dir) {
        for (int64_t i = 0; i < count && !r->err; i++) child_add(n, take_node(r, depth + 1));
    } else {
        n->size = count;
        n->data = malloc((size_t)count + 1);
        take(r, n->data, (size_t)count);
    }
    return n;
}

/* Length of the carrier part: the whole input when it holds no record. */
static int64_t carrier_len(const uint8_t *b, int64_t len, int64_t *recordLen) {
    int64_t rec = 0;
    if (len >= 16 && !memcmp(b + len - 8, TRAILER, 8)) {
        memcpy(&rec, b + len - 16, 8);
        if (rec < 4 || rec > len - 16) rec = 0;
    }
    if (recordLen) *recordLen = rec;
    return rec ? len - 16 - rec : len;
}

static Drive *parse(const uint8_t *b, int64_t len) {
    int64_t rec;
    int64_t clen = carrier_len(b, len, &rec);
    if (!rec) return NULL;
    Reader r = {b + clen, (size_t)rec, 0, 0};
    char magic[4];
    take(&r, magic, 4);
    if (r.err || memcmp(magic, "CYDR", 4)) return NULL;
    Drive *d = calloc(1, sizeof *d);
    char *fs = take_str(&r);
    snprintf(d->fs, sizeof d->fs, "%s", fs);
    free(fs);
    d->density = (int)take64(&r);
    d->capacity = take64(&r);
    for (int i = 0; i < 2 && !r.err; i++) {
        uint8_t present = 0;
        take(&r, &present, 1);
        if (present) {
            d->part[i].key = take_str(&r);
            d->part[i].root = take_node(&r, 0);
        }
    }
    if (r.err || !d->part[0].key) { drive_free(d); return NULL; }
    d->carrier = malloc((size_t)clen + 1);
    memcpy(d->carrier, b, (size_t)clen);
    d->carrierLen = clen;
    return d;
}

/* ───────────────────────── Base64 and keys ───────────────────────── */

static const char B64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

static void b64_encode(const uint8_t *in, size_t n, char *out) {
    size_t o = 0;
    for (size_t i = 0; i < n; i += 3) {
        uint32_t v = in[i] << 16 | (i + 1 < n ? in[i + 1] << 8 : 0) | (i + 2 < n ? in[i + 2] : 0);
        out[o++] = B64[v >> 18 & 63];
        out[o++] = B64[v >> 12 & 63];
        out[o++] = i + 1 < n ? B64[v >> 6 & 63] : '=';
        out[o++] = i + 2 < n ? B64[v & 63] : '=';
    }
    out[o] = 0;
}

/* Returns the decoded length, or -1 on a character outside the alphabet. */
static int b64_decode(const char *in, uint8_t *out, size_t cap) {
    uint32_t acc = 0;
    int bits = 0, n = 0;
    for (; *in && *in != '='; in++) {
        const char *p = strchr(B64, *in);
        if (!p) return -1;
        acc = acc << 6 | (uint32_t)(p - B64);
        if ((bits += 6) >= 8) {
            bits -= 8;
            if ((size_t)n >= cap) return -1;
            out[n++] = (uint8_t)(acc >> bits);
        }
    }
    return n;
}

/* A password opens a partition when it is the key itself or derives it with the key's salt. */
static int key_matches(const char *key, const char *password) {
    return key && (!strcmp(key, password) || argon2id_verify(key, password, strlen(password)) == ARGON2_OK);
}

/* ───────────────────────── JNI helpers ───────────────────────── */

static void fail(JNIEnv *env, const char *msg) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), msg);
}

typedef struct {
    uint8_t *b;
    int64_t len;
} Bytes;

static Bytes bytes_in(JNIEnv *env, jbyteArray a) {
    Bytes r = {NULL, (*env)->GetArrayLength(env, a)};
    r.b = malloc((size_t)r.len + 1);
    (*env)->GetByteArrayRegion(env, a, 0, (jsize)r.len, (jbyte *)r.b);
    return r;
}

static jbyteArray bytes_out(JNIEnv *env, const uint8_t *b, int64_t len) {
    jbyteArray a = (*env)->NewByteArray(env, (jsize)len);
    (*env)->SetByteArrayRegion(env, a, 0, (jsize)len, (const jbyte *)b);
    return a;
}

static char *str_in(JNIEnv *env, jstring s) {
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

static const Format *format_or_fail(JNIEnv *env, jstring fsType) {
    char *fs = str_in(env, fsType);
    const Format *f = format(fs);
    if (!f) {
        char msg[64];
        snprintf(msg, sizeof msg, "unknown fs type: %.40s", fs);
        fail(env, msg);
    }
    free(fs);
    return f;
}

/* Paths cross as a JSON array of names; \u escapes come back as modified UTF-8, as JNI strings do. */
static int parse_path(const char *s, char ***out) {
    int n = 0;
    *out = NULL;
    while (*s == ' ') s++;
    if (*s++ != '[') return -1;
    for (;;) {
        while (*s == ' ' || *s == ',') s++;
        if (*s == ']') return n;
        if (*s++ != '"') return -1;
        char *name = malloc(strlen(s) * 3 + 1), *o = name;
        while (*s && *s != '"') {
            if (*s != '\\') { *o++ = *s++; continue; }
            s++;
            char c = *s++;
            if (c == 'u') {
                unsigned u = 0;
                if (sscanf(s, "%4x", &u) != 1) { free(name); return -1; }
                s += 4;
                if (u && u < 0x80) *o++ = (char)u;
                else if (u < 0x800) { *o++ = (char)(0xC0 | u >> 6); *o++ = (char)(0x80 | (u & 63)); }
                else { *o++ = (char)(0xE0 | u >> 12); *o++ = (char)(0x80 | (u >> 6 & 63)); *o++ = (char)(0x80 | (u & 63)); }
            } else {
                *o++ = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
            }
        }
        if (*s++ != '"') { free(name); return -1; }
        *o = 0;
        *out = realloc(*out, sizeof(char *) * (n + 1));
        (*out)[n++] = name;
    }
}

static Drive *drive_of(jlong ptr) { return (Drive *)(intptr_t)ptr; }
static Part *active(Drive *d) { return &d->part[d->active]; }

/* The folder at pathJson in the active partition, or NULL with an exception thrown. */
static Node *folder_at(JNIEnv *env, Drive *d, jstring pathJson) {
    char *json = str_in(env, pathJson), **names;
    int n = parse_path(json, &names);
    free(json);
    Node *cur = n < 0 ? NULL : active(d)->root;
    for (int i = 0; i < n; i++) {
        int k = cur ? child_index(cur, names[i]) : -1;
        cur = k >= 0 && cur->kids[k]->dir ? cur->kids[k] : NULL;
        free(names[i]);
    }
    free(names);
    if (!cur) fail(env, "no such folder");
    return cur;
}

static void json_str(Buf *o, const char *s) {
    put(o, "\"", 1);
    for (; *s; s++) {
        char esc[8];
        if (*s == '"' || *s == '\\') { put(o, "\\", 1); put(o, s, 1); }
        else if ((unsigned char)*s < 0x20) { snprintf(esc, sizeof esc, "\\u%04x", *s); put(o, esc, 6); }
        else put(o, s, 1);
    }
    put(o, "\"", 1);
}

/* The drive's whole container as a Java byte array. */
static jbyteArray container_out(JNIEnv *env, const Drive *d) {
    Buf o = container_of(d);
    jbyteArray a = bytes_out(env, o.b, (int64_t)o.len);
    free(o.b);
    return a;
}

static jstring buf_string(JNIEnv *env, Buf *o) {
    put(o, "", 1);
    jstring s = (*env)->NewStringUTF(env, (const char *)o->b);
    free(o->b);
    return s;
}

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_cydevik_app_core_RustBindings_##name

/* ───────────────────────── static helpers ───────────────────────── */

JNI(void, start)(JNIEnv *env, jobject self) { srand((unsigned)now_ms()); }

JNI(jstring, capacityMode)(JNIEnv *env, jobject self, jstring fsType) {
    const Format *f = format_or_fail(env, fsType);
    return f ? (*env)->NewStringUTF(env, f->configurable ? "configurable" : "fixed") : NULL;
}

JNI(jint, maxDensity)(JNIEnv *env, jobject self, jstring fsType) {
    const Format *f = format_or_fail(env, fsType);
    return f ? f->maxDensity : 0;
}

JNI(jlong, containerCapacity)(JNIEnv *env, jobject self, jbyteArray bytes, jstring fsType) {
    const Format *f = format_or_fail(env, fsType);
    Bytes b = bytes_in(env, bytes);
    jlong cap = f ? capacity_of(f, carrier_len(b.b, b.len, NULL)) : 0;
    free(b.b);
    return cap;
}

JNI(jstring, validateCarrier)(JNIEnv *env, jobject self, jbyteArray bytes, jstring fsType) {
    const Format *f = format_or_fail(env, fsType);
    if (!f) return NULL;
    Bytes b = bytes_in(env, bytes);
    const char *answer = validate(f, b.b, carrier_len(b.b, b.len, NULL));
    free(b.b);
    return (*env)->NewStringUTF(env, answer);
}

JNI(jstring, argon2GenerateSalt)(JNIEnv *env, jobject self) {
    uint8_t salt[16];
    FILE *r = fopen("/dev/urandom", "rb");
    if (!r || fread(salt, 1, sizeof salt, r) != sizeof salt) {
        if (r) fclose(r);
        fail(env, "no random source");
        return NULL;
    }
    fclose(r);
    char out[32];
    b64_encode(salt, sizeof salt, out);
    return (*env)->NewStringUTF(env, out);
}

JNI(jstring, argon2HashPasswordWithSalt)(JNIEnv *env, jobject self, jstring password, jstring saltB64) {
    char *pw = str_in(env, password), *s = str_in(env, saltB64), encoded[256];
    uint8_t salt[64];
    int n = b64_decode(s, salt, sizeof salt);
    int rc = n < ARGON2_MIN_SALT_LENGTH ? ARGON2_SALT_TOO_SHORT
        : argon2id_hash_encoded(2, 1 << 12, 1, pw, strlen(pw), salt, (size_t)n, 32, encoded, sizeof encoded);
    free(pw);
    free(s);
    if (rc != ARGON2_OK) {
        fail(env, argon2_error_message(rc));
        return NULL;
    }
    return (*env)->NewStringUTF(env, encoded);
}

JNI(jstring, getSalt)(JNIEnv *env, jobject self, jbyteArray container, jstring fsType) {
    Bytes b = bytes_in(env, container);
    Drive *d = parse(b.b, b.len);
    free(b.b);
    if (!d) {
        fail(env, "no drive in this container");
        return NULL;
    }
    /* $argon2id$v=19$m=..,t=..,p=..$SALT$HASH: the salt is unpadded Base64. */
    char salt[128] = "", *p = d->part[0].key;
    for (int i = 0; i < 3 && p; i++) p = strchr(p + 1, '$');
    if (p) sscanf(p + 1, "%100[^$]", salt);
    drive_free(d);
    while (strlen(salt) % 4) strcat(salt, "=");
    return (*env)->NewStringUTF(env, salt);
}

/* ───────────────────────── lifecycle ───────────────────────── */

JNI(jlong, createDrive)(JNIEnv *env, jobject self, jlong capacity) {
    if (capacity <= 0) {
        fail(env, "capacity must be positive");
        return 0;
    }
    Drive *d = calloc(1, sizeof *d);
    d->capacity = capacity;
    d->density = 1;
    d->carrier = malloc(1);
    return (jlong)(intptr_t)d;
}

JNI(jlong, createInContainer)(JNIEnv *env, jobject self, jbyteArray carrier, jstring mainKey, jstring fsType,
                              jlong targetCapacity, jint density) {
    const Format *f = format_or_fail(env, fsType);
    if (!f) return 0;
    Bytes b = bytes_in(env, carrier);
    int64_t clen = carrier_len(b.b, b.len, NULL);
    const char *issue = validate(f, b.b, clen);
    if (strcmp(issue, "ok") || density < 1 || density > f->maxDensity) {
        free(b.b);
        fail(env, strcmp(issue, "ok") ? issue : "density out of range");
        return 0;
    }
    /* Fixed formats hold what the carrier's size allows; the others grow to the requested size. */
    int64_t holds = capacity_of(f, clen) * density;
    Drive *d = calloc(1, sizeof *d);
    snprintf(d->fs, sizeof d->fs, "%s", f->fs);
    d->density = density;
    d->capacity = targetCapacity < 0 || !f->configurable ? holds : targetCapacity;
    d->carrier = b.b;
    d->carrierLen = clen;
    char *key = str_in(env, mainKey);
    set_part(d, 0, key);
    free(key);
    return (jlong)(intptr_t)d;
}

JNI(jlong, openDrive)(JNIEnv *env, jobject self, jbyteArray containerData, jstring password, jstring fileHint) {
    Bytes b = bytes_in(env, containerData);
    Drive *d = parse(b.b, b.len);
    free(b.b);
    if (!d) return 0;
    char *pw = str_in(env, password);
    int which = key_matches(d->part[0].key, pw) ? 0 : key_matches(d->part[1].key, pw) ? 1 : -1;
    free(pw);
    if (which < 0) {
        drive_free(d);
        return 0;
    }
    d->active = which;
    return (jlong)(intptr_t)d;
}

JNI(void, driveRelease)(JNIEnv *env, jobject self, jlong ptr) { drive_free(drive_of(ptr)); }

/* ───────────────────────── partition + io ───────────────────────── */

JNI(jbyteArray, driveGetBuffer)(JNIEnv *env, jobject self, jlong ptr) {
    Drive *d = drive_of(ptr);
    if (!d->part[0].key) {
        fail(env, "the drive has no container yet");
        return NULL;
    }
    return container_out(env, d);
}

JNI(jboolean, driveIsBaitActive)(JNIEnv *env, jobject self, jlong ptr) { return drive_of(ptr)->active == 1; }

JNI(jbyteArray, driveCreateContainer)(JNIEnv *env, jobject self, jlong ptr, jstring key, jstring fsType) {
    Drive *d = drive_of(ptr);
    const Format *f = format_or_fail(env, fsType);
    if (!f) return NULL;
    if (d->density < 1 || d->density > f->maxDensity) {
        fail(env, "density out of range");
        return NULL;
    }
    /* A carrier of that format, just large enough for the capacity at this density. */
    int64_t len = f->header + (d->capacity * 8 + d->density - 1) / d->density;
    free(d->carrier);
    d->carrier = malloc((size_t)len);
    d->carrierLen = len;
    static const char text[] = "The quick brown fox jumps over the lazy dog.\n";
    uint32_t seed = (uint32_t)rand();
    for (int64_t i = 0; i < len; i++) {
        seed = seed * 1103515245u + 12345u;
        d->carrier[i] = f->configurable ? (uint8_t)text[i % (sizeof text - 1)] : (uint8_t)(seed >> 16);
    }
    memcpy(d->carrier, f->magic, (size_t)f->magicLen);
    if (f->magic8) memcpy(d->carrier + 8, f->magic8, 4);
    snprintf(d->fs, sizeof d->fs, "%s", f->fs);
    char *k = str_in(env, key);
    set_part(d, 0, k);
    free(k);
    d->active = 0;
    return container_out(env, d);
}

JNI(jstring, driveList)(JNIEnv *env, jobject self, jlong ptr, jstring pathJson) {
    Node *dir = folder_at(env, drive_of(ptr), pathJson);
    if (!dir) return NULL;
    Buf o = {0};
    put(&o, "[", 1);
    for (int i = 0; i < dir->n; i++) {
        Node *k = dir->kids[i];
        char meta[128];
        if (i) put(&o, ",", 1);
        put(&o, "[", 1);
        json_str(&o, k->name);
        snprintf(meta, sizeof meta, ",[\"%s\",[0,%d,%lld,%lld,%lld]]]", k->dir ? "d" : "f", k->n,
                 (long long)(k->dir ? 0 : k->size), (long long)k->created, (long long)k->modified);
        put(&o, meta, strlen(meta));
    }
    put(&o, "]", 1);
    return buf_string(env, &o);
}

/* The entry [name] in the folder at pathJson, or -1 with an exception thrown. */
static int entry_at(JNIEnv *env, Node *dir, jstring name, char **nameOut) {
    char *n = str_in(env, name);
    int i = child_index(dir, n);
    if (i < 0) fail(env, "no such file or folder");
    if (nameOut) *nameOut = n; else free(n);
    return i;
}

JNI(jbyteArray, driveReadFile)(JNIEnv *env, jobject self, jlong ptr, jstring pathJson, jstring name) {
    Node *dir = folder_at(env, drive_of(ptr), pathJson);
    int i = dir ? entry_at(env, dir, name, NULL) : -1;
    if (i < 0) return NULL;
    Node *f = dir->kids[i];
    if (f->dir) {
        fail(env, "that is a folder");
        return NULL;
    }
    return bytes_out(env, f->data, f->size);
}

static int name_ok(JNIEnv *env, const char *name) {
    if (*name && !strchr(name, '/')) return 1;
    fail(env, "invalid name");
    return 0;
}

JNI(void, driveWriteFile)(JNIEnv *env, jobject self, jlong ptr, jstring pathJson, jstring name, jbyteArray content) {
    Drive *d = drive_of(ptr);
    Node *dir = folder_at(env, d, pathJson);
    if (!dir) return;
    char *n = str_in(env, name);
    int i = child_index(dir, n);
    Bytes b = bytes_in(env, content);
    int64_t old = i >= 0 ? dir->kids[i]->size : 0;
    if (!name_ok(env, n)) {
        free(b.b);
    } else if (i >= 0 && dir->kids[i]->dir) {
        fail(env, "a folder has that name");
        free(b.b);
    } else if (used_of(active(d)->root) - old + b.len > d->capacity) {
        fail(env, "not enough free space on the drive");
        free(b.b);
    } else {
        Node *f = i >= 0 ? dir->kids[i] : node_new(n, 0);
        if (i < 0) child_add(dir, f);
        free(f->data);
        f->data = b.b;
        f->size = b.len;
        f->modified = now_ms();
    }
    free(n);
}

JNI(void, driveCreateFolder)(JNIEnv *env, jobject self, jlong ptr, jstring pathJson, jstring name) {
    Node *dir = folder_at(env, drive_of(ptr), pathJson);
    if (!dir) return;
    char *n = str_in(env, name);
    if (name_ok(env, n)) {
        if (child_index(dir, n) >= 0) fail(env, "that name is taken");
        else child_add(dir, node_new(n, 1));
    }
    free(n);
}

JNI(void, driveDeleteEntry)(JNIEnv *env, jobject self, jlong ptr, jstring pathJson, jstring name) {
    Node *dir = folder_at(env, drive_of(ptr), pathJson);
    int i = dir ? entry_at(env, dir, name, NULL) : -1;
    if (i >= 0) node_free(child_take(dir, i));
}

JNI(void, driveMoveEntry)(JNIEnv *env, jobject self, jlong ptr, jstring fromPathJson, jstring toPathJson,
                          jstring name, jstring newName) {
    Drive *d = drive_of(ptr);
    Node *from = folder_at(env, d, fromPathJson);
    Node *to = from ? folder_at(env, d, toPathJson) : NULL;
    int i = to ? entry_at(env, from, name, NULL) : -1;
    if (i < 0) return;
    char *n = str_in(env, newName);
    Node *e = from->kids[i];
    int taken = child_index(to, n);
    if (!name_ok(env, n)) {
    } else if (e->dir && contains(e, to)) {
        fail(env, "a folder can't move into itself");
    } else if (taken >= 0 && !(to == from && taken == i)) {
        fail(env, "that name is taken");
    } else {
        child_take(from, i);
        free(e->name);
        e->name = strdup(n);
        e->modified = now_ms();
        child_add(to, e);
    }
    free(n);
}

JNI(jstring, driveGetStatus)(JNIEnv *env, jobject self, jlong ptr) {
    Drive *d = drive_of(ptr);
    int64_t used = used_of(active(d)->root);
    char json[128];
    snprintf(json, sizeof json, "{\"capacity\":%lld,\"used\":%lld,\"free\":%lld}", (long long)d->capacity,
             (long long)used, (long long)(d->capacity > used ? d->capacity - used : 0));
    return (*env)->NewStringUTF(env, json);
}

/* ───────────────────────── density ───────────────────────── */

JNI(void, driveSetDensity)(JNIEnv *env, jobject self, jlong ptr, jint k) {
    if (k < 1) fail(env, "density must be at least 1");
    else drive_of(ptr)->density = k;
}

JNI(jint, driveDensity)(JNIEnv *env, jobject self, jlong ptr) { return drive_of(ptr)->density; }

/* ───────────────────────── bait partition ───────────────────────── */

JNI(void, driveInitializeBait)(JNIEnv *env, jobject self, jlong ptr, jstring key) {
    char *k = str_in(env, key);
    set_part(drive_of(ptr), 1, k);
    free(k);
}

JNI(void, driveSwitchPartition)(JNIEnv *env, jobject self, jlong ptr, jboolean isBait) {
    Drive *d = drive_of(ptr);
    if (isBait && !d->part[1].key) fail(env, "the drive has no decoy partition");
    else d->active = isBait ? 1 : 0;
}

JNI(jboolean, driveHasBait)(JNIEnv *env, jobject self, jlong ptr) { return drive_of(ptr)->part[1].key != NULL; }

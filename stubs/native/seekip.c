/*
 * Stand-in for libseekip.so, the camera SDK's native image-processing engine, which cannot be had.
 * It backs the natives of com.elbenex.seekware.SeekImageProcessing and does the work for real:
 * - init/deinit create and free an engine context; its address is the 64-bit handle. Calls with
 *   a handle that is 0 or not live return INVALID_CONTEXT.
 * - setfeature/getfeature keep every value written, per feature id (little-endian, as the Java
 *   side's buffers are), with defaults for the frame sizes, emissivity, LUT, AGC mode and output
 *   format; COLORIZE_LUT_DATA, PROCESSED_DATA and AGC_HISTEQ_OUT_COLORS_USED are computed.
 * - process turns a raw frame (320 x 241 LE u16 words: row 0 a header whose word 10 is the frame
 *   type, 1 shutter or 3 image; pixel = (T + 40) * 64) into the thermography frame (u16 on that
 *   scale, or float degrees C), a min/max/centre metadata block, a filtered u16 copy and an RGBA
 *   colour image (AGC linear or histogram-equalised, then a palette lookup), after optional 3x3
 *   smoothing and an emissivity correction against a 20 C reflected background.
 * The twelve palettes are this file's own ramps; five user slots take 1024-byte RGBA tables.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

/* Status codes, as SeekPipelineException.ErrorCode maps them. */
enum {
    SUCCESS = 0, INVALID_CONTEXT = 1103, INVALID_PARAMETER = 1104, INVALID_BUFFER_SIZE = 1105,
    UNKNOWN_FEATURE = 1107, READ_ONLY_FEATURE = 1108, OUT_OF_MEMORY = 1200,
    UNKNOWN_FRAME_TYPE = 1401, DO_NOT_PROCESS = 1402, DATA_NOT_YET_RECEIVED = 1406
};

/* Feature ids, as SeekImageProcessing.Feature numbers them. */
enum {
    F_COLOR_LUT = 7, F_RAW_W = 500, F_RAW_H = 501, F_RAW_ELEM = 502, F_W = 503, F_H = 504,
    F_ELEM = 505, F_PROCESSED_DATA = 604, F_IMAGE_SMOOTHING = 900, F_AGC_MODE = 20007,
    F_COLORS_USED = 20615, F_USER_LUT0 = 40000, F_LUT_DATA = 40101, F_EMISSIVITY = 50010,
    F_OUTPUT_FORMAT = 50028
};
static const int known_ids[] = {
    7, 50030, 50010, 900, 901, 500, 501, 502, 503, 504, 505, 400, 401, 402, 403, 404, 604, 10000,
    10004, 10009, 103, 104, 106, 132, 200, 201, 210, 232, 30012, 30016, 30100, 30101, 30104, 30600,
    30601, 30602, 30801, 30802, 20615, 20007, 20601, 20602, 20626, 40000, 40001, 40002, 40003,
    40004, 40100, 40101, 50028, 51010, 60000, 60001, 60002
};

enum { AGC_LEGACY_HISTEQ = 0, AGC_LINEAR = 1, AGC_HISTEQ = 2 };
enum { FMT_FLOAT = 0, FMT_U16 = 1 };
enum { FRAME_SHUTTER = 1, FRAME_IMAGE = 3, TYPE_WORD = 10 };
#define MAX_DIM 4096

typedef struct feat { int id, len; unsigned char *data; struct feat *next; } feat;
typedef struct ctx {
    struct ctx *next;
    feat *feats;
    int shutter_seen, colors_used;
    uint16_t *processed;  /* last thermography frame, u16 scale */
    long processed_n;
} ctx;
typedef struct { unsigned char *p; long cap; } buf;  /* p NULL: buffer not given */

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static ctx *live;

static uint32_t rd32(const unsigned char *p) {
    return p[0] | (uint32_t)p[1] << 8 | (uint32_t)p[2] << 16 | (uint32_t)p[3] << 24;
}
static void wr32(unsigned char *p, uint32_t v) {
    p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24;
}
static float rdf(const unsigned char *p) { uint32_t u = rd32(p); float f; memcpy(&f, &u, 4); return f; }
static void wrf(unsigned char *p, float f) { uint32_t u; memcpy(&u, &f, 4); wr32(p, u); }

/* ---- feature store ---- */

static feat *feat_find(ctx *c, int id) {
    for (feat *f = c->feats; f; f = f->next)
        if (f->id == id) return f;
    return NULL;
}

static int feat_put(ctx *c, int id, const unsigned char *data, int len) {
    feat *f = feat_find(c, id);
    unsigned char *copy = malloc(len > 0 ? len : 1);
    if (!copy) return OUT_OF_MEMORY;
    memcpy(copy, data, len);
    if (!f) {
        if (!(f = calloc(1, sizeof *f))) { free(copy); return OUT_OF_MEMORY; }
        f->id = id; f->next = c->feats; c->feats = f;
    }
    free(f->data);
    f->data = copy; f->len = len;
    return SUCCESS;
}

static int put_int(ctx *c, int id, int v) { unsigned char b[4]; wr32(b, v); return feat_put(c, id, b, 4); }

static int get_int(ctx *c, int id) {
    feat *f = feat_find(c, id);
    return f && f->len >= 4 ? (int)rd32(f->data) : 0;
}

static int is_known(int id) {
    for (size_t i = 0; i < sizeof known_ids / sizeof *known_ids; i++)
        if (known_ids[i] == id) return 1;
    return 0;
}

/* ---- palettes: control points (index, R, G, B), linearly interpolated ---- */

typedef struct { unsigned char at, r, g, b; } stop;
static const stop p_whitehot[] = {{0, 0, 0, 0}, {255, 255, 255, 255}};
static const stop p_blackhot[] = {{0, 255, 255, 255}, {255, 0, 0, 0}};
static const stop p_spectra[] = {{0, 48, 0, 96}, {50, 0, 0, 255}, {100, 0, 255, 255}, {150, 0, 255, 0},
                                 {200, 255, 255, 0}, {255, 255, 0, 0}};
static const stop p_prism[] = {{0, 0, 64, 64}, {64, 0, 128, 255}, {128, 160, 0, 255}, {192, 255, 64, 128},
                               {255, 255, 255, 160}};
static const stop p_tyrian[] = {{0, 0, 0, 0}, {64, 64, 0, 96}, {128, 160, 0, 128}, {192, 255, 80, 64},
                                {255, 255, 220, 160}};
static const stop p_iron[] = {{0, 0, 0, 0}, {64, 40, 0, 140}, {128, 180, 0, 150}, {192, 255, 110, 0},
                              {240, 255, 230, 0}, {255, 255, 255, 255}};
static const stop p_amber[] = {{0, 0, 0, 0}, {128, 140, 70, 0}, {220, 255, 170, 0}, {255, 255, 230, 140}};
static const stop p_hi[] = {{0, 0, 0, 0}, {229, 229, 229, 229}, {230, 255, 0, 0}, {255, 255, 0, 0}};
static const stop p_hilo[] = {{0, 0, 0, 255}, {25, 0, 0, 255}, {26, 26, 26, 26}, {229, 229, 229, 229},
                              {230, 255, 0, 0}, {255, 255, 0, 0}};
static const stop p_iron2[] = {{0, 0, 0, 40}, {80, 70, 0, 170}, {150, 210, 30, 90}, {210, 255, 140, 0},
                               {255, 255, 255, 180}};
static const stop p_green[] = {{0, 0, 0, 0}, {128, 0, 140, 0}, {220, 120, 255, 120}, {255, 220, 255, 220}};
static const stop p_recon[] = {{0, 0, 0, 0}, {96, 0, 70, 140}, {160, 150, 150, 150}, {220, 255, 255, 0},
                               {255, 255, 60, 0}};
#define PAL(id, s) {id, sizeof s / sizeof *s, s}
static const struct { int id, n; const stop *s; } palettes[] = {
    PAL(100, p_whitehot), PAL(101, p_blackhot), PAL(102, p_spectra), PAL(103, p_prism),
    PAL(104, p_tyrian), PAL(105, p_iron), PAL(106, p_amber), PAL(107, p_hi), PAL(108, p_hilo),
    PAL(109, p_iron2), PAL(110, p_green), PAL(111, p_recon)
};

static int lut_valid(int id) {
    if (id >= 10000 && id <= 10004) return 1;
    for (size_t i = 0; i < sizeof palettes / sizeof *palettes; i++)
        if (palettes[i].id == id) return 1;
    return 0;
}

/* Fills lut (256 x R,G,B,A) with the active palette; user slots are grey until loaded. */
static void build_lut(ctx *c, unsigned char *lut) {
    int id = get_int(c, F_COLOR_LUT);
    for (int i = 0; i < 256; i++) { lut[4 * i] = lut[4 * i + 1] = lut[4 * i + 2] = i; lut[4 * i + 3] = 255; }
    if (id >= 10000 && id <= 10004) {
        feat *f = feat_find(c, F_USER_LUT0 + id - 10000);
        if (f && f->len >= 1024) memcpy(lut, f->data, 1024);
        return;
    }
    for (size_t k = 0; k < sizeof palettes / sizeof *palettes; k++) {
        if (palettes[k].id != id) continue;
        for (int j = 0; j + 1 < palettes[k].n; j++) {
            const stop *a = &palettes[k].s[j], *b = a + 1;
            int span = b->at - a->at;
            for (int i = a->at; i <= b->at; i++) {
                int u = span ? b->at - i : 1, v = span ? i - a->at : 0, d = span ? span : 1;
                lut[4 * i] = (a->r * u + b->r * v + d / 2) / d;
                lut[4 * i + 1] = (a->g * u + b->g * v + d / 2) / d;
                lut[4 * i + 2] = (a->b * u + b->b * v + d / 2) / d;
            }
        }
    }
}

/* ---- frame processing ---- */

static int process_frame(ctx *c, buf raw, buf filt, buf therm, buf color, buf meta) {
    int rw = get_int(c, F_RAW_W), rh = get_int(c, F_RAW_H), w = get_int(c, F_W), h = get_int(c, F_H);
    int fmt = get_int(c, F_OUTPUT_FORMAT), agc = get_int(c, F_AGC_MODE);
    int all_null = !filt.p && !therm.p && !color.p && !meta.p;
    long n = (long)w * h;
    if (!raw.p) return INVALID_PARAMETER;
    if (w <= 0 || h <= 0 || rw < w || rw <= TYPE_WORD || rh <= h) return INVALID_PARAMETER;
    if (raw.cap < 2L * rw * rh) return INVALID_BUFFER_SIZE;

    int type = raw.p[2 * TYPE_WORD] | raw.p[2 * TYPE_WORD + 1] << 8;
    if (type == FRAME_SHUTTER) {
        c->shutter_seen = 1;
        return all_null ? SUCCESS : DO_NOT_PROCESS;
    }
    if (type != FRAME_IMAGE) return UNKNOWN_FRAME_TYPE;
    if (all_null && !c->shutter_seen) return DATA_NOT_YET_RECEIVED;
    if ((filt.p && filt.cap < 2 * n) || (therm.p && therm.cap < (fmt == FMT_FLOAT ? 4 : 2) * n)
        || (color.p && color.cap < 4 * n) || (meta.p && meta.cap < 28))
        return INVALID_BUFFER_SIZE;

    double *t = malloc(n * sizeof *t), *s = malloc(n * sizeof *s);
    uint16_t *q = malloc(n * sizeof *q);
    int *hist = calloc(65536, sizeof *hist);
    if (!t || !s || !q || !hist) { free(t); free(s); free(q); free(hist); return OUT_OF_MEMORY; }

    /* Sensor temperatures from the pixel rows below the header. */
    const unsigned char *px = raw.p + 2L * rw * (rh - h);
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            const unsigned char *p = px + 2L * ((long)y * rw + x);
            t[(long)y * w + x] = (p[0] | p[1] << 8) / 64.0 - 40.0;
        }
    if (get_int(c, F_IMAGE_SMOOTHING)) {  /* 3x3 mean over the neighbours inside the frame */
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                double sum = 0; int cnt = 0;
                for (int dy = -1; dy <= 1; dy++)
                    for (int dx = -1; dx <= 1; dx++)
                        if (y + dy >= 0 && y + dy < h && x + dx >= 0 && x + dx < w) {
                            sum += t[(long)(y + dy) * w + x + dx]; cnt++;
                        }
                s[(long)y * w + x] = sum / cnt;
            }
        memcpy(t, s, n * sizeof *t);
    }
    /* Emissivity: T_obj^4 = (T^4 - (1 - e) T_refl^4) / e, in kelvin, T_refl = 20 C. */
    feat *ef = feat_find(c, F_EMISSIVITY);
    double e = ef && ef->len >= 4 ? rdf(ef->data) : 1.0;
    if (e != 1.0) {
        double refl = pow(20.0 + 273.15, 4) * (1.0 - e);
        for (long i = 0; i < n; i++) {
            double num = pow(t[i] + 273.15, 4) - refl;
            t[i] = (num > 0 ? pow(num / e, 0.25) : 0.0) - 273.15;
        }
    }
    /* 16-bit thermography values; min, max and centre as the output buffer states them. */
    long imin = 0, imax = 0, ic = (long)(h / 2) * w + w / 2;
    for (long i = 0; i < n; i++) {
        double v = floor((t[i] + 40.0) * 64.0 + 0.5);
        q[i] = v < 0 ? 0 : v > 65535 ? 65535 : (uint16_t)v;
        if (fmt == FMT_FLOAT) s[i] = (float)t[i];
        else s[i] = q[i] / 64.0f - 40.0f;
        if (s[i] < s[imin]) imin = i;
        if (s[i] > s[imax]) imax = i;
        hist[q[i]]++;
    }

    /* AGC to colour indexes 0..255 (kept in hist's place as a q -> index table). */
    int qmin = q[0], qmax = q[0];
    for (long i = 0; i < n; i++) { if (q[i] < qmin) qmin = q[i]; if (q[i] > qmax) qmax = q[i]; }
    if (agc == AGC_LINEAR) {
        for (int v = qmin; v <= qmax; v++)
            hist[v] = qmax == qmin ? 128 : (int)(((long)(v - qmin) * 255 + (qmax - qmin) / 2) / (qmax - qmin));
    } else {  /* HISTEQ and LEGACY_HISTEQ: index = scaled cumulative histogram */
        long below = hist[qmin], cum = 0, span = n - below;
        for (int v = qmin; v <= qmax; v++) {
            cum += hist[v];
            hist[v] = span ? (int)(((cum - below) * 255 + span / 2) / span) : 128;
        }
    }
    unsigned char used[256] = {0}, lut[1024];
    build_lut(c, lut);
    c->colors_used = 0;
    for (long i = 0; i < n; i++) {
        int k = hist[q[i]];
        if (!used[k]) { used[k] = 1; c->colors_used++; }
        if (color.p) memcpy(color.p + 4 * i, lut + 4 * k, 4);
        if (filt.p) { filt.p[2 * i] = q[i]; filt.p[2 * i + 1] = q[i] >> 8; }
        if (therm.p && fmt == FMT_FLOAT) wrf(therm.p + 4 * i, (float)s[i]);
        else if (therm.p) { therm.p[2 * i] = q[i]; therm.p[2 * i + 1] = q[i] >> 8; }
    }
    if (meta.p) {
        wr32(meta.p, imin % w); wr32(meta.p + 4, imin / w);
        wr32(meta.p + 8, imax % w); wr32(meta.p + 12, imax / w);
        wrf(meta.p + 16, s[imin]); wrf(meta.p + 20, s[imax]); wrf(meta.p + 24, s[ic]);
    }
    free(c->processed);
    c->processed = q; c->processed_n = n;
    free(t); free(s); free(hist);
    return SUCCESS;
}

/* ---- feature get/set ---- */

static int set_feature(ctx *c, int id, const unsigned char *v, int bytes) {
    if (!is_known(id)) return UNKNOWN_FEATURE;
    if (id == F_LUT_DATA || id == F_PROCESSED_DATA || id == F_COLORS_USED) return READ_ONLY_FEATURE;
    if (id >= F_USER_LUT0 && id <= F_USER_LUT0 + 4) {
        if (bytes < 1024) return INVALID_BUFFER_SIZE;
        return feat_put(c, id, v, 1024);
    }
    int checked = id == F_COLOR_LUT || id == F_AGC_MODE || id == F_OUTPUT_FORMAT || id == F_EMISSIVITY
                  || id == F_RAW_W || id == F_RAW_H || id == F_W || id == F_H;
    if (checked) {
        int i = bytes >= 4 ? (int)rd32(v) : 0;
        float f = bytes >= 4 ? rdf(v) : 0;
        if (bytes < 4) return INVALID_BUFFER_SIZE;
        if ((id == F_COLOR_LUT && !lut_valid(i)) || (id == F_AGC_MODE && (i < 0 || i > 2))
            || (id == F_OUTPUT_FORMAT && (i < 0 || i > 1)) || (id == F_EMISSIVITY && !(f > 0 && f <= 1))
            || ((id == F_RAW_W || id == F_RAW_H || id == F_W || id == F_H) && (i <= 0 || i > MAX_DIM)))
            return INVALID_PARAMETER;
    }
    return feat_put(c, id, v, bytes);
}

static int get_feature(ctx *c, int id, unsigned char *out, int bytes) {
    if (!is_known(id)) return UNKNOWN_FEATURE;
    memset(out, 0, bytes);
    if (id == F_LUT_DATA) {
        if (bytes < 1024) return INVALID_BUFFER_SIZE;
        build_lut(c, out);
    } else if (id == F_PROCESSED_DATA) {
        long n = c->processed ? c->processed_n : (long)get_int(c, F_W) * get_int(c, F_H);
        if (bytes < 2 * n) return INVALID_BUFFER_SIZE;
        for (long i = 0; c->processed && i < n; i++) {
            out[2 * i] = c->processed[i]; out[2 * i + 1] = c->processed[i] >> 8;
        }
    } else if (id == F_COLORS_USED) {
        if (bytes < 4) return INVALID_BUFFER_SIZE;
        wr32(out, c->colors_used);
    } else {
        feat *f = feat_find(c, id);
        if (f) memcpy(out, f->data, f->len < bytes ? f->len : bytes);
    }
    return SUCCESS;
}

/* ---- JNI ---- */

static ctx *find_ctx(jlong handle) {
    for (ctx *c = live; c; c = c->next)
        if ((jlong)(intptr_t)c == handle) return c;
    return NULL;
}

/* Takes the lock (the caller releases it) and returns handle's live context, or NULL. */
static ctx *lock_ctx(jlong handle) {
    pthread_mutex_lock(&lock);
    return find_ctx(handle);
}

/* Direct buffer address and capacity in bytes (elements for a non-byte view); -1 if not direct. */
static int get_buf(JNIEnv *env, jobject o, buf *b) {
    b->p = NULL; b->cap = 0;
    if (!o) return 0;
    b->p = (*env)->GetDirectBufferAddress(env, o);
    b->cap = (*env)->GetDirectBufferCapacity(env, o);
    return b->p && b->cap >= 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_elbenex_seekware_SeekImageProcessing_init(
    JNIEnv *env, jclass cls, jobject factory, jobject opchars, jobject handle_out) {
    buf h;
    (void)cls; (void)factory; (void)opchars;
    if (!handle_out || get_buf(env, handle_out, &h)) return INVALID_PARAMETER;
    if (h.cap < 8) return INVALID_BUFFER_SIZE;
    ctx *c = calloc(1, sizeof *c);
    if (!c) return OUT_OF_MEMORY;
    const int defaults[][2] = {{F_RAW_W, 320}, {F_RAW_H, 241}, {F_RAW_ELEM, 2}, {F_W, 320}, {F_H, 240},
                               {F_ELEM, 2}, {F_COLOR_LUT, 104}, {F_AGC_MODE, AGC_HISTEQ},
                               {F_OUTPUT_FORMAT, FMT_U16}, {F_IMAGE_SMOOTHING, 0}};
    for (size_t i = 0; i < sizeof defaults / sizeof *defaults; i++) put_int(c, defaults[i][0], defaults[i][1]);
    unsigned char one[4];
    wrf(one, 1.0f);
    feat_put(c, F_EMISSIVITY, one, 4);
    pthread_mutex_lock(&lock);
    c->next = live; live = c;
    pthread_mutex_unlock(&lock);
    uint64_t v = (uint64_t)(intptr_t)c;
    wr32(h.p, (uint32_t)v); wr32(h.p + 4, (uint32_t)(v >> 32));
    return SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_elbenex_seekware_SeekImageProcessing_deinit(JNIEnv *env, jclass cls, jlong handle) {
    (void)env; (void)cls;
    pthread_mutex_lock(&lock);
    ctx **pp = &live;
    while (*pp && (jlong)(intptr_t)*pp != handle) pp = &(*pp)->next;
    ctx *c = *pp;
    if (c) *pp = c->next;
    pthread_mutex_unlock(&lock);
    if (!c) return INVALID_CONTEXT;
    while (c->feats) { feat *f = c->feats; c->feats = f->next; free(f->data); free(f); }
    free(c->processed);
    free(c);
    return SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_elbenex_seekware_SeekImageProcessing_seekLoadCalData(
    JNIEnv *env, jclass cls, jlong handle, jstring path) {
    (void)env; (void)cls;
    int r = !lock_ctx(handle) ? INVALID_CONTEXT : !path ? INVALID_PARAMETER : SUCCESS;
    pthread_mutex_unlock(&lock);
    return r;  /* no calibration data is needed: the stand-in camera sends calibrated pixels */
}

/* options: bytes per pixel of raw, filtered, thermography, colour (0 or absent: not checked);
 * ids (element counts) are not needed: sizes come from the features and buffer capacities. */
JNIEXPORT jint JNICALL Java_com_elbenex_seekware_SeekImageProcessing_process(
    JNIEnv *env, jclass cls, jlong handle, jobject options, jobject ids, jobject raw, jobject filtered,
    jobject thermography, jobject color, jobject metadata) {
    buf o, r, f, t, c, m;
    (void)cls; (void)ids;
    ctx *x = lock_ctx(handle);
    int status = SUCCESS;
    if (!x) status = INVALID_CONTEXT;
    else if (get_buf(env, options, &o) || get_buf(env, raw, &r) || get_buf(env, filtered, &f)
             || get_buf(env, thermography, &t) || get_buf(env, color, &c) || get_buf(env, metadata, &m))
        status = INVALID_PARAMETER;
    else if (o.p) {
        int want[4] = {2, 2, get_int(x, F_OUTPUT_FORMAT) == FMT_FLOAT ? 4 : 2, 4};
        buf *given[4] = {&r, &f, &t, &c};
        for (int k = 0; k < 4 && k < o.cap; k++) {
            int bpp = (int)rd32(o.p + 4 * k);
            if (given[k]->p && bpp != 0 && bpp != want[k]) status = INVALID_PARAMETER;
        }
    }
    if (status == SUCCESS) status = process_frame(x, r, f, t, c, m);
    pthread_mutex_unlock(&lock);
    return status;
}

/* set (write != 0) or get a feature through a direct buffer of at least bytes bytes. */
static jint feature_call(JNIEnv *env, jlong handle, jint id, jobject value, jint bytes, int write) {
    buf v;
    ctx *c = lock_ctx(handle);
    int status;
    if (!c) status = INVALID_CONTEXT;
    else if (!value || get_buf(env, value, &v) || bytes < 0) status = INVALID_PARAMETER;
    else if (bytes > v.cap) status = INVALID_BUFFER_SIZE;
    else status = write ? set_feature(c, id, v.p, bytes) : get_feature(c, id, v.p, bytes);
    pthread_mutex_unlock(&lock);
    return status;
}

JNIEXPORT jint JNICALL Java_com_elbenex_seekware_SeekImageProcessing_setfeature(
    JNIEnv *env, jclass cls, jlong handle, jint id, jobject value, jint bytes) {
    (void)cls;
    return feature_call(env, handle, id, value, bytes, 1);
}

JNIEXPORT jint JNICALL Java_com_elbenex_seekware_SeekImageProcessing_getfeature(
    JNIEnv *env, jclass cls, jlong handle, jint id, jobject value, jint bytes) {
    (void)cls;
    return feature_call(env, handle, id, value, bytes, 0);
}

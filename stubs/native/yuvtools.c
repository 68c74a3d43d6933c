/*
 * Stand-in for libyuvtools.so, the native colour converter behind com.image.yuvtools.YuvTools,
 * which cannot be had. "ARGB" arrays hold Android bitmap bytes (R, G, B, A per pixel, the order of
 * Bitmap.copyPixelsToBuffer/copyPixelsFromBuffer). Converts with BT.601 limited-range integer
 * maths, chroma from the mean of each 2x2 block:
 *   ARGB2I420: Y plane, U plane, V plane; ARGB2NV21: Y plane, then V,U pairs;
 *   ARGB2NV12: Y plane, then U,V pairs; NV212ARGB: NV21 back to R, G, B, 255.
 * Null arrays throw NullPointerException; bad sizes or arrays too short throw
 * IllegalArgumentException, and nothing is written.
 */
#include <jni.h>

enum { I420, NV21, NV12 };

static unsigned char clamp(int v) { return v < 0 ? 0 : v > 255 ? 255 : v; }

/* Pins both arrays after checking them; returns 0 on success (an exception is pending otherwise). */
static int pin(JNIEnv *env, jbyteArray src, jbyteArray dst, long src_len, long dst_len,
               unsigned char **s, unsigned char **d) {
    if (!src || !dst) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/NullPointerException"), "null array");
        return -1;
    }
    if (src_len <= 0 || (*env)->GetArrayLength(env, src) < src_len || (*env)->GetArrayLength(env, dst) < dst_len) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"),
                         "bad size or array too short for width x height");
        return -1;
    }
    *s = (*env)->GetPrimitiveArrayCritical(env, src, NULL);
    *d = *s ? (*env)->GetPrimitiveArrayCritical(env, dst, NULL) : NULL;
    if (!*d) {
        if (*s) (*env)->ReleasePrimitiveArrayCritical(env, src, *s, JNI_ABORT);
        return -1;
    }
    return 0;
}

static void unpin(JNIEnv *env, jbyteArray src, jbyteArray dst, unsigned char *s, unsigned char *d) {
    (*env)->ReleasePrimitiveArrayCritical(env, dst, d, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, src, s, JNI_ABORT);
}

static long frame_len(int w, int h) {  /* Y plane plus two chroma planes of ceil(w/2) x ceil(h/2) */
    return w > 0 && h > 0 && w <= 65536 && h <= 65536 ? (long)w * h + 2L * ((w + 1) / 2) * ((h + 1) / 2) : -1;
}

static void from_argb(JNIEnv *env, jbyteArray src, jbyteArray dst, int w, int h, int layout) {
    long len = frame_len(w, h), cw = (w + 1) / 2, ch = (h + 1) / 2;
    unsigned char *s, *d;
    if (pin(env, src, dst, len < 0 ? -1 : 4L * w * h, len, &s, &d)) return;
    unsigned char *u = d + (long)w * h, *v = u + cw * ch;
    for (long i = 0; i < (long)w * h; i++) {
        const unsigned char *p = s + 4 * i;
        d[i] = ((66 * p[0] + 129 * p[1] + 25 * p[2] + 128) >> 8) + 16;
    }
    for (int y = 0; y < ch; y++)
        for (int x = 0; x < cw; x++) {
            int r = 0, g = 0, b = 0, n = 0;
            for (int dy = 0; dy < 2 && 2 * y + dy < h; dy++)
                for (int dx = 0; dx < 2 && 2 * x + dx < w; dx++) {
                    const unsigned char *p = s + 4 * ((long)(2 * y + dy) * w + 2 * x + dx);
                    r += p[0]; g += p[1]; b += p[2]; n++;
                }
            r /= n; g /= n; b /= n;
            unsigned char cu = clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
            unsigned char cv = clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
            long k = (long)y * cw + x;
            if (layout == I420) { u[k] = cu; v[k] = cv; }
            else if (layout == NV21) { u[2 * k] = cv; u[2 * k + 1] = cu; }
            else { u[2 * k] = cu; u[2 * k + 1] = cv; }
        }
    unpin(env, src, dst, s, d);
}

JNIEXPORT void JNICALL Java_com_image_yuvtools_YuvTools_ARGB2I420(JNIEnv *env, jobject self, jbyteArray src,
                                                                  jbyteArray dst, jint w, jint h) {
    (void)self;
    from_argb(env, src, dst, w, h, I420);
}

JNIEXPORT void JNICALL Java_com_image_yuvtools_YuvTools_ARGB2NV21(JNIEnv *env, jobject self, jbyteArray src,
                                                                  jbyteArray dst, jint w, jint h) {
    (void)self;
    from_argb(env, src, dst, w, h, NV21);
}

JNIEXPORT void JNICALL Java_com_image_yuvtools_YuvTools_ARGB2NV12(JNIEnv *env, jobject self, jbyteArray src,
                                                                  jbyteArray dst, jint w, jint h) {
    (void)self;
    from_argb(env, src, dst, w, h, NV12);
}

JNIEXPORT void JNICALL Java_com_image_yuvtools_YuvTools_NV212ARGB(JNIEnv *env, jobject self, jbyteArray src,
                                                                  jbyteArray dst, jint w, jint h) {
    long len = frame_len(w, h), cw = (w + 1) / 2;
    unsigned char *s, *d;
    (void)self;
    if (pin(env, src, dst, len, len < 0 ? -1 : 4L * w * h, &s, &d)) return;
    const unsigned char *vu = s + (long)w * h;
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            const unsigned char *c = vu + 2 * ((long)(y / 2) * cw + x / 2);
            int yy = 298 * (s[(long)y * w + x] - 16), e = c[0] - 128, dd = c[1] - 128;
            unsigned char *p = d + 4 * ((long)y * w + x);
            p[0] = clamp((yy + 409 * e + 128) >> 8);
            p[1] = clamp((yy - 100 * dd - 208 * e + 128) >> 8);
            p[2] = clamp((yy + 516 * dd + 128) >> 8);
            p[3] = 255;
        }
    unpin(env, src, dst, s, d);
}

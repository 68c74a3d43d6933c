/*
 * Stand-in for the thermal camera's native USB and SPI libraries (libseekusb.so and
 * libseekspi.so), which cannot be had here. It is a plain simulated device, not a rebuild of
 * those libraries: written from the Java callers (SeekUSB.java, SeekSPI.java) and
 * ../shared/DESIGN.md section 4. One source, compiled once per library name: libseekusb with
 * -DSEEK_USB defines SeekUSB's natives, libseekspi with -DSEEK_SPI SeekSPI's; each has its own
 * device state (one camera).
 *
 * What the device does:
 * - Frames of 320 x 241 little-endian uint16 words: row 0 is a header (word 10 = frame type,
 *   1 shutter/flat-field, 3 image; words 1-2 = frame counter low/high), rows 1..240 the
 *   320x240 pixels, pixel = round((T + 40) * 64) for scene temperature T in C, clamped to
 *   0..65535. A shutter frame is uniform at the scene's background temperature.
 * - The scene is read when the camera opens from the file named by the Java system property
 *   "seek.scene": "background <C>" (the base, whichever line it is on) and
 *   "rect <x> <y> <w> <h> <C>" lines painted in file order, in sensor pixels, '#' starts a
 *   comment, other lines are ignored. Without the property or the file: background 22 C, a
 *   36.5 C rectangle left of centre and a 5 C one lower right.
 * - getFrame waits so that frames are about 100 ms apart (10 per second). USB frames flow
 *   after setOpMode(RUN), SPI frames after open (SPI has no op mode). The first frame after
 *   RUN (SPI: open) is a shutter frame, then one after each TRIGGER (peripheral 255, command
 *   249) and one every 100 frames unless SUSPENDed (253) until RESUMEd (252).
 * - Return codes are SeekIOException codes: 0 success, -1 device communication (closed or
 *   asleep; getFrame then fails after ~100 ms, as a read would time out, so a capture loop
 *   does not spin), -2 invalid parameter (also a frame buffer under 320*241*2 bytes),
 *   -9 unknown request. Info reads return the bytes written.
 * - flashWrite keeps the bytes in memory and reports progress to the MemoryAccessListener.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define W 320
#define H 240
#define FRAME_WORDS (W * (H + 1))
#define FRAME_BYTES (FRAME_WORDS * 2)
#define FRAME_PERIOD_NS 100000000LL
#define SHUTTER_EVERY 100
#define FACTORY_BYTES 5120
#define OPCHAR_BYTES 64
#define CHIP_ID_BYTES 12
#define FLASH_SLOTS 3
#define FLASH_MAX (16 * 1024 * 1024)

enum { SUCCESS = 0, DEVICE_COMMUNICATION = -1, INVALID_PARAMETER = -2, UNKNOWN_REQUEST = -9,
       OTHER = -99 };
enum { FRAME_SHUTTER = 1, FRAME_IMAGE = 3 };
enum { FW_VERSION = 0, FW_OPERATING_CHARACTERISTICS = 21 };
enum { PERIPHERAL_SHUTTER = 255, CMD_TRIGGER = 249, CMD_RESUME = 252, CMD_SUSPEND = 253,
       CMD_CLOSE = 254, CMD_OPEN = 255 };

static const uint8_t FIRMWARE[4] = { 1, 0, 0, 0 };
static const uint8_t CHIP_ID[CHIP_ID_BYTES] = { 0x06, 0xA0, 0x05, 0xA1, 0x04, 0xA2,
                                                0x03, 0xA3, 0x02, 0xA4, 0x01, 0xA5 };
static const char SERIAL[] = "STANDIN00001";  /* 12 bytes at offset 16 */
static const char MODEL[] = "STANDIN-THERMAL"; /* up to 16 bytes at offset 3076; no trailing 0:
                                                 * SeekCamera.open strips trailing zeros */

static struct {
    pthread_mutex_t lock;
    int open, running, suspended, shutter_pending;
    int ip_mode, op_mode;
    int since_shutter;          /* frames since (and including) the last shutter frame */
    uint32_t frame_no;
    long long last_frame_ns;    /* 0: no frame yet since RUN */
    double background;
    uint16_t pixels[W * H];
    uint8_t frame[FRAME_BYTES];
    uint8_t *flash[FLASH_SLOTS];
    int flash_len[FLASH_SLOTS];
} dev = { .lock = PTHREAD_MUTEX_INITIALIZER, .background = 22.0 };

static long long now_ns(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

static uint16_t raw_of(double t)
{
    double v = (t + 40.0) * 64.0;
    if (!(v > 0.0)) return 0;         /* also NaN */
    if (v > 65535.0) return 65535;
    return (uint16_t)lround(v);
}

/* ---- scene ---- */

static void fill_rect(uint16_t *px, long x, long y, long w, long h, double t)
{
    long x0 = x < 0 ? 0 : x, y0 = y < 0 ? 0 : y;
    long x1 = x + w > W ? W : x + w, y1 = y + h > H ? H : y + h;
    uint16_t v = raw_of(t);
    for (long j = y0; j < y1; j++)
        for (long i = x0; i < x1; i++)
            px[j * W + i] = v;
}

/* Parses the scene file into px; returns 0 if it could not be read. */
static int load_scene_file(const char *path, uint16_t *px, double *bg)
{
    FILE *f = fopen(path, "r");
    if (!f) return 0;
    double rects[256][5];
    int n = 0;
    char line[512];
    *bg = 22.0;
    while (fgets(line, sizeof line, f)) {
        char *hash = strchr(line, '#');
        if (hash) *hash = '\0';
        char word[32];
        double a[5];
        if (sscanf(line, "%31s", word) != 1) continue;
        if (strcmp(word, "background") == 0 && sscanf(line, "%*s %lf", &a[0]) == 1) {
            *bg = a[0];
        } else if (strcmp(word, "rect") == 0 && n < 256 &&
                   sscanf(line, "%*s %lf %lf %lf %lf %lf", &a[0], &a[1], &a[2], &a[3], &a[4]) == 5) {
            memcpy(rects[n++], a, sizeof a);
        }
    }
    fclose(f);
    fill_rect(px, 0, 0, W, H, *bg);
    for (int i = 0; i < n; i++)
        fill_rect(px, lround(rects[i][0]), lround(rects[i][1]), lround(rects[i][2]),
                  lround(rects[i][3]), rects[i][4]);
    return 1;
}

static void load_builtin_scene(uint16_t *px, double *bg)
{
    *bg = 22.0;
    fill_rect(px, 0, 0, W, H, 22.0);
    fill_rect(px, 70, 80, 60, 80, 36.5);   /* warm body left of centre */
    fill_rect(px, 230, 170, 50, 40, 5.0);  /* cold object lower right */
}

/* Reads System.getProperty("seek.scene") and (re)builds the scene; caller holds the lock. */
static void load_scene(JNIEnv *env)
{
    char path[4096] = "";
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = sys ? (*env)->GetStaticMethodID(env, sys, "getProperty",
                                                    "(Ljava/lang/String;)Ljava/lang/String;") : NULL;
    jstring key = get ? (*env)->NewStringUTF(env, "seek.scene") : NULL;
    jstring val = key ? (jstring)(*env)->CallStaticObjectMethod(env, sys, get, key) : NULL;
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); val = NULL; }
    if (val) {
        const char *s = (*env)->GetStringUTFChars(env, val, NULL);
        if (s) {
            snprintf(path, sizeof path, "%s", s);
            (*env)->ReleaseStringUTFChars(env, val, s);
        }
    }
    if (path[0] && load_scene_file(path, dev.pixels, &dev.background)) return;
    if (path[0]) fprintf(stderr, "seekcam stand-in: cannot read scene %s, using built-in\n", path);
    load_builtin_scene(dev.pixels, &dev.background);
}

/* ---- device operations (shared by the USB and SPI natives) ---- */

static jint dev_open(JNIEnv *env, int spi)
{
    pthread_mutex_lock(&dev.lock);
    load_scene(env);
    dev.open = 1;
    dev.suspended = 0;
    dev.running = spi;          /* SPI streams once open; USB waits for setOpMode(RUN) */
    dev.shutter_pending = 1;
    dev.since_shutter = 0;
    dev.last_frame_ns = 0;
    pthread_mutex_unlock(&dev.lock);
    return SUCCESS;
}

static jint dev_close(void)
{
    pthread_mutex_lock(&dev.lock);
    dev.open = dev.running = 0;
    pthread_mutex_unlock(&dev.lock);
    return SUCCESS;
}

static void build_frame(int type)
{
    memset(dev.frame, 0, W * 2);
    dev.frame[20] = (uint8_t)type;              /* word 10 */
    dev.frame[2] = dev.frame_no & 0xFF;         /* words 1-2: frame counter */
    dev.frame[3] = (dev.frame_no >> 8) & 0xFF;
    dev.frame[4] = (dev.frame_no >> 16) & 0xFF;
    dev.frame[5] = (dev.frame_no >> 24) & 0xFF;
    uint16_t flat = raw_of(dev.background);
    uint8_t *p = dev.frame + W * 2;
    for (int i = 0; i < W * H; i++, p += 2) {
        uint16_t v = type == FRAME_SHUTTER ? flat : dev.pixels[i];
        p[0] = v & 0xFF;
        p[1] = v >> 8;
    }
}

static jint dev_get_frame(JNIEnv *env, jbyteArray buf)
{
    if (!buf || (*env)->GetArrayLength(env, buf) < FRAME_BYTES) return INVALID_PARAMETER;
    pthread_mutex_lock(&dev.lock);
    if (!dev.open || !dev.running) {   /* no answer: fail after a read's time, not at once */
        pthread_mutex_unlock(&dev.lock);
        struct timespec ts = { 0, FRAME_PERIOD_NS };
        nanosleep(&ts, NULL);
        return DEVICE_COMMUNICATION;
    }
    long long wait = dev.last_frame_ns ? dev.last_frame_ns + FRAME_PERIOD_NS - now_ns() : 0;
    pthread_mutex_unlock(&dev.lock);
    if (wait > 0) {
        struct timespec ts = { (time_t)(wait / 1000000000LL), (long)(wait % 1000000000LL) };
        nanosleep(&ts, NULL);
    }
    pthread_mutex_lock(&dev.lock);
    if (!dev.open || !dev.running) { pthread_mutex_unlock(&dev.lock); return DEVICE_COMMUNICATION; }
    int type = FRAME_IMAGE;
    if (dev.shutter_pending || (!dev.suspended && dev.since_shutter >= SHUTTER_EVERY)) {
        type = FRAME_SHUTTER;
        dev.shutter_pending = 0;
        dev.since_shutter = 0;
    }
    dev.since_shutter++;
    dev.frame_no++;
    build_frame(type);
    (*env)->SetByteArrayRegion(env, buf, 0, FRAME_BYTES, (const jbyte *)dev.frame);
    dev.last_frame_ns = now_ns();
    pthread_mutex_unlock(&dev.lock);
    return SUCCESS;
}

/* Copies n bytes into a Java array of at least n bytes; returns n or an error code. */
static jint put_bytes(JNIEnv *env, jbyteArray buf, const void *src, jint n)
{
    if (!buf || (*env)->GetArrayLength(env, buf) < n) return INVALID_PARAMETER;
    pthread_mutex_lock(&dev.lock);
    int open = dev.open;
    pthread_mutex_unlock(&dev.lock);
    if (!open) return DEVICE_COMMUNICATION;
    (*env)->SetByteArrayRegion(env, buf, 0, n, (const jbyte *)src);
    return n;
}

static jint dev_factory_settings(JNIEnv *env, jbyteArray buf)
{
    static uint8_t fs[FACTORY_BYTES];
    memcpy(fs + 16, SERIAL, 12);
    memcpy(fs + 3076, MODEL, strlen(MODEL));  /* rest stays NUL (trimmed by Java) */
    return put_bytes(env, buf, fs, FACTORY_BYTES);
}

static jint dev_operating_characteristics(JNIEnv *env, jbyteArray buf)
{
    uint8_t oc[OPCHAR_BYTES] = { 0 };
    const uint16_t v[] = { W, H, W, H + 1, 10 /* fps */ };  /* little-endian uint16s */
    for (int i = 0; i < 5; i++) { oc[2 * i] = v[i] & 0xFF; oc[2 * i + 1] = v[i] >> 8; }
    return put_bytes(env, buf, oc, OPCHAR_BYTES);
}

static jint dev_firmware_info(JNIEnv *env, jint request, jbyteArray buf)
{
    if (request == FW_VERSION) return put_bytes(env, buf, FIRMWARE, sizeof FIRMWARE);
    if (request == FW_OPERATING_CHARACTERISTICS) return dev_operating_characteristics(env, buf);
    if (request < 0 || request >= 24) return INVALID_PARAMETER;
    return UNKNOWN_REQUEST;
}

/* Reports percent for SeekCamera.MemoryRegion.values()[region] to the listener; returns 0 if
 * the listener threw (the exception is left pending for Java). */
static int report_progress(JNIEnv *env, jobject listener, int region, int percent)
{
    if (!listener) return 1;
    jobject r = NULL;
    jclass rc = (*env)->FindClass(env, "com/elbenex/seekware/SeekCamera$MemoryRegion");
    jmethodID values = rc ? (*env)->GetStaticMethodID(env, rc, "values",
                                                      "()[Lcom/elbenex/seekware/SeekCamera$MemoryRegion;") : NULL;
    if (values) {
        jobjectArray all = (jobjectArray)(*env)->CallStaticObjectMethod(env, rc, values);
        if (!(*env)->ExceptionCheck(env) && all) {
            r = (*env)->GetObjectArrayElement(env, all, region);
            (*env)->DeleteLocalRef(env, all);
        }
    }
    jclass lc = (*env)->ExceptionCheck(env) ? NULL : (*env)->GetObjectClass(env, listener);
    jmethodID m = lc ? (*env)->GetMethodID(env, lc, "onMemoryAccessUpdate",
                                           "(Lcom/elbenex/seekware/SeekCamera$MemoryRegion;I)V") : NULL;
    int ok = 1;
    if (!m || !r) {
        (*env)->ExceptionClear(env);    /* no such class or method: nothing to report to */
    } else {
        (*env)->CallVoidMethod(env, listener, m, r, percent);
        ok = !(*env)->ExceptionCheck(env);
    }
    if (rc) (*env)->DeleteLocalRef(env, rc);
    if (r) (*env)->DeleteLocalRef(env, r);
    if (lc) (*env)->DeleteLocalRef(env, lc);
    return ok;
}

static jint dev_flash_write(JNIEnv *env, int slot, jint address, jbyteArray data, jobject listener)
{
    if (slot < 0 || slot >= FLASH_SLOTS || address < 0 || !data) return INVALID_PARAMETER;
    jint len = (*env)->GetArrayLength(env, data);
    if ((long long)address + len > FLASH_MAX) return INVALID_PARAMETER;
    pthread_mutex_lock(&dev.lock);
    int ok = dev.open;
    if (ok && address + len > dev.flash_len[slot]) {
        uint8_t *p = realloc(dev.flash[slot], address + len);
        if (p) {
            memset(p + dev.flash_len[slot], 0xFF, address + len - dev.flash_len[slot]);
            dev.flash[slot] = p;
            dev.flash_len[slot] = address + len;
        } else ok = -1;
    }
    pthread_mutex_unlock(&dev.lock);
    if (ok <= 0) return ok < 0 ? OTHER : DEVICE_COMMUNICATION;
    int steps = len < 10 ? 1 : 10;
    jint done = 0;
    for (int s = 1; s <= steps; s++) {
        jint end = (jint)((long long)len * s / steps);
        pthread_mutex_lock(&dev.lock);
        (*env)->GetByteArrayRegion(env, data, done, end - done, (jbyte *)dev.flash[slot] + address + done);
        pthread_mutex_unlock(&dev.lock);
        done = end;
        if (!report_progress(env, listener, slot, s * 100 / steps)) return OTHER;
    }
    return SUCCESS;
}

static jint dev_peripheral(jint peripheral, jint command)
{
    if (peripheral != PERIPHERAL_SHUTTER) return UNKNOWN_REQUEST;
    pthread_mutex_lock(&dev.lock);
    jint rc = dev.open ? SUCCESS : DEVICE_COMMUNICATION;
    if (rc == SUCCESS) {
        switch (command) {
        case CMD_TRIGGER: dev.shutter_pending = 1; break;
        case CMD_SUSPEND: dev.suspended = 1; break;
        case CMD_RESUME: dev.suspended = 0; break;
        case CMD_CLOSE: case CMD_OPEN: break;  /* accepted, no effect on the frames */
        default: rc = UNKNOWN_REQUEST;
        }
    }
    pthread_mutex_unlock(&dev.lock);
    return rc;
}

static jint dev_set_op_mode(jint mode)
{
    jint rc = SUCCESS;
    pthread_mutex_lock(&dev.lock);
    if (mode == 0) {                    /* SLEEP */
        dev.running = 0;
        dev.op_mode = 0;
    } else if (mode != 1) {
        rc = INVALID_PARAMETER;
    } else if (!dev.open) {
        rc = DEVICE_COMMUNICATION;
    } else {                            /* RUN: first frame is a shutter frame */
        dev.running = 1;
        dev.op_mode = 1;
        dev.shutter_pending = 1;
        dev.since_shutter = 0;
        dev.last_frame_ns = 0;
    }
    pthread_mutex_unlock(&dev.lock);
    return rc;
}

static jint dev_set_ip_mode(jint mode)
{
    if (mode < 0 || mode > 9) return INVALID_PARAMETER;
    pthread_mutex_lock(&dev.lock);
    jint rc = dev.open ? SUCCESS : DEVICE_COMMUNICATION;
    if (rc == SUCCESS) dev.ip_mode = mode;
    pthread_mutex_unlock(&dev.lock);
    return rc;
}

#ifdef SEEK_USB
/* ---- com.elbenex.seekware.SeekUSB ---- */

JNIEXPORT jlong JNICALL Java_com_elbenex_seekware_SeekUSB_init(JNIEnv *env, jobject self,
                                                               jobject usbManager, jobject usbDevice)
{
    (void)env; (void)self; (void)usbManager;
    return usbDevice ? (jlong)(intptr_t)&dev : 0;
}

/* Runs from finalize(), possibly after a newer connection opened: leaves the device alone. */
JNIEXPORT void JNICALL Java_com_elbenex_seekware_SeekUSB_deinit(JNIEnv *env, jobject self)
{
    (void)env; (void)self;
}

JNIEXPORT jint JNICALL Java_com_elbenex_seekware_SeekUSB_open(JNIEnv *env, jobject self)
{
    (void)self;
    return dev_open(env, 0);
}

JNIEXPORT jint JNICALL Java_com_elbenex_seekware_SeekUSB_close(JNIEnv *env, jobject self)
{
    (void)env; (void)self;
    return dev_close();
}

JNIEXPORT jint JNICALL Java_com_elbenex_seekware_SeekUSB_reboot(JNIEnv *env, jobject self, jint modeBits)
{
    (void)env; (void)self; (void)modeBits;
    return dev_close();         /* the device drops off and comes back closed */
}

JNIEXPORT jint JNICALL Java_com_elbenex_seekware_SeekUSB_getFrame(JNIEnv *env, jobject self, jbyteArray buf)
{
    (void)self;
    return dev_get_frame(env, buf);
}

JNIEXPORT jint JNICALL Java_com_elbenex_seekware_SeekUSB_getFactorySettings(JNIEnv *env, jobject self,
                                                                            jbyteArray buf)
{
    (void)self;
    return dev_factory_settings(env, buf);
}

JNIEXPORT jint JNICALL Java_com_elbenex_seekware_SeekUSB_getFirmwareInfo(JNIEnv *env, jobject self,
                                                                         jint request, jbyteArray buf)
{
    (void)self;
    return dev_firmware_info(env, request, buf);
}

JNIEXPORT jint JNICALL Java_com_elbenex_seekware_SeekUSB_getChipId(JNIEnv *env, jobject self, jbyteArray buf)
{
    (void)self;
    return put_bytes(env, buf, CHIP_ID, CHIP_ID_BYTES);
}

/* MemoryRegion ordinal: NEW_IMAGE 0, IMAGE0 1, IMAGE1 2. */
JNIEXPORT jint JNICALL Java_com_elbenex_seekware_SeekUSB_flashWrite(JNIEnv *env, jobject self, jint region,
                                                                    jint address, jbyteArray data,
                                                                    jobject listener)
{
    (void)self;
    return dev_flash_write(env, region, address, data, listener);
}

JNIEXPORT jint JNICALL Java_com_elbenex_seekware_SeekUSB_peripheralControl(JNIEnv *env, jobject self,
                                                                           jshort peripheral, jshort command)
{
    (void)env; (void)self;
    return dev_peripheral(peripheral & 0xFFFF, command & 0xFFFF);
}

JNIEXPORT jint JNICALL Java_com_elbenex_seekware_SeekUSB_setIpMode(JNIEnv *env, jobject self, jshort mode)
{
    (void)env; (void)self;
    return dev_set_ip_mode(mode);
}

JNIEXPORT jint JNICALL Java_com_elbenex_seekware_SeekUSB_setOpMode(JNIEnv *env, jobject self, jshort mode)
{
    (void)env; (void)self;
    return dev_set_op_mode(mode);
}

/* The getters return the current mode value (>= 0) and leave the enum constant untouched:
 * writing its value field would change that constant for every later caller. */
JNIEXPORT jint JNICALL Java_com_elbenex_seekware_SeekUSB_getIpMode(JNIEnv *env, jobject self, jobject mode)
{
    (void)env; (void)self; (void)mode;
    pthread_mutex_lock(&dev.lock);
    jint rc = dev.open ? dev.ip_mode : DEVICE_COMMUNICATION;
    pthread_mutex_unlock(&dev.lock);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_elbenex_seekware_SeekUSB_getOpMode(JNIEnv *env, jobject self, jobject mode)
{
    (void)env; (void)self; (void)mode;
    pthread_mutex_lock(&dev.lock);
    jint rc = dev.open ? dev.op_mode : DEVICE_COMMUNICATION;
    pthread_mutex_unlock(&dev.lock);
    return rc;
}

#endif

#ifdef SEEK_SPI
/* ---- com.elbenex.seekware.SeekSPI ---- */

JNIEXPORT jint JNICALL Java_com_elbenex_seekware_SeekSPI_open(JNIEnv *env, jobject self)
{
    (void)self;
    return dev_open(env, 1);
}

JNIEXPORT jint JNICALL Java_com_elbenex_seekware_SeekSPI_close(JNIEnv *env, jobject self)
{
    (void)env; (void)self;
    return dev_close();
}

JNIEXPORT jint JNICALL Java_com_elbenex_seekware_SeekSPI_getFrame(JNIEnv *env, jobject self, jbyteArray buf,
                                                                  jshort timeout)
{
    (void)self; (void)timeout;
    return dev_get_frame(env, buf);
}

JNIEXPORT jint JNICALL Java_com_elbenex_seekware_SeekSPI_getFactorySettings(JNIEnv *env, jobject self,
                                                                            jbyteArray buf)
{
    (void)self;
    return dev_factory_settings(env, buf);
}

JNIEXPORT jint JNICALL Java_com_elbenex_seekware_SeekSPI_getOperatingCharacteristics(JNIEnv *env, jobject self,
                                                                                     jbyteArray buf)
{
    (void)self;
    return dev_operating_characteristics(env, buf);
}

JNIEXPORT jint JNICALL Java_com_elbenex_seekware_SeekSPI_getFirmwareInfo(JNIEnv *env, jobject self,
                                                                         jint request, jbyteArray buf)
{
    (void)self;
    return dev_firmware_info(env, request, buf);
}

/* Same text SeekUSB.getChipId() builds: bytes 10, 8, ..., 0 in hex; placeholder when closed. */
JNIEXPORT jstring JNICALL Java_com_elbenex_seekware_SeekSPI_getChipId(JNIEnv *env, jobject self)
{
    (void)self;
    char s[13] = "????????????";
    pthread_mutex_lock(&dev.lock);
    if (dev.open)
        for (int i = 0; i < 6; i++) snprintf(s + 2 * i, 3, "%02X", CHIP_ID[10 - 2 * i]);
    pthread_mutex_unlock(&dev.lock);
    return (*env)->NewStringUTF(env, s);
}

/* Only the flash address SeekSPI writes (IMAGE1, 0x4000, for MemoryRegion.NEW_IMAGE). */
JNIEXPORT jint JNICALL Java_com_elbenex_seekware_SeekSPI_flashWrite(JNIEnv *env, jobject self, jint region,
                                                                    jint offset, jbyteArray data,
                                                                    jobject listener)
{
    (void)self;
    return dev_flash_write(env, region == 0x4000 ? 0 : -1, offset, data, listener);
}
#endif

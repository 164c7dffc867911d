/* Stand-in for the native stitcher and video engine (libqjxandrjni) behind
 * com.milelin.qjxiuandr.shoot.SticherNative. It records the shots and poses it is given, writes
 * and reads back the stitch-info dump, writes the panorama as a copy of the first shot, reports
 * angles from the poses and reads an MP4 file's sizes and durations from its boxes. It makes a
 * video as an MP4 with one MJPEG frame per second, from the JPEG files that the cfg names, and reads
 * a frame back as a JPEG file. What it cannot do (cube faces) it reports as failure. Returns 0 on
 * success, -1 on failure. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/time.h>

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_milelin_qjxiuandr_shoot_SticherNative_##name
#define MAX_SHOTS 256
#define MAX_STEPS 32

/* rel: 1 for addQjxRelativeMat (h, v, s are its three angles, in degrees, relative to shot sid). */
struct shot { char path[1024]; int rel, sid, sid2, hasG; float h, v, s, g[3]; };

static struct shot shots[MAX_SHOTS];
static int shotCount, uniform;
static float sphereR;
static char stepNames[MAX_STEPS][40];
static long long stepMs[MAX_STEPS];
static int stepCount;

static void str(JNIEnv *env, jstring s, char *buf, size_t n)
{
    buf[0] = 0;
    if (!s) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (!c) return;
    snprintf(buf, n, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static void step(const char *name)
{
    struct timeval tv;
    if (stepCount >= MAX_STEPS) return;
    gettimeofday(&tv, NULL);
    snprintf(stepNames[stepCount], sizeof stepNames[0], "%s", name);
    stepMs[stepCount++] = tv.tv_sec * 1000LL + tv.tv_usec / 1000;
}

static void reset(void)
{
    shotCount = uniform = stepCount = 0;
    sphereR = 0;
}

static int addShot(JNIEnv *env, jstring path, int rel, int sid, float h, float v, float s, int sid2)
{
    if (shotCount >= MAX_SHOTS) return -1;
    struct shot *t = &shots[shotCount++];
    memset(t, 0, sizeof *t);
    str(env, path, t->path, sizeof t->path);
    t->rel = rel; t->sid = sid; t->sid2 = sid2; t->h = h; t->v = v; t->s = s;
    return 0;
}

FN(jint, initPoseEstimate)(JNIEnv *env, jobject o, jstring path, jfloat r, jint needEvaluate,
                           jfloat regionRatio, jint threads)
{
    reset();
    sphereR = r;
    step("initPoseEstimate");
    return 0;
}

FN(jint, resetPoseEstimate)(JNIEnv *env, jobject o)
{
    reset();
    return 0;
}

FN(jint, addQjxMat)(JNIEnv *env, jobject o, jstring path, jint sid)
{
    return addShot(env, path, 0, sid, 0, 0, 0, 0);
}

FN(jint, addQjxRelativeMat)(JNIEnv *env, jobject o, jstring path, jint sid, jfloat h, jfloat v,
                            jfloat s, jint sid2)
{
    return addShot(env, path, 1, sid, h, v, s, sid2);
}

/* The gravity belongs to the shot added last. */
FN(jint, addMatGravity)(JNIEnv *env, jobject o, jfloat gravityX, jfloat gravityY, jfloat gravityZ)
{
    if (shotCount == 0) return -1;
    struct shot *t = &shots[shotCount - 1];
    t->hasG = 1; t->g[0] = gravityX; t->g[1] = gravityY; t->g[2] = gravityZ;
    return 0;
}

/* isRound 1 spreads the poses over a full round, so the output hfov is 360. */
FN(jint, buildUniformPose)(JNIEnv *env, jobject o, jint isRound)
{
    uniform = isRound;
    step("buildUniformPose");
    return shotCount > 0 ? 0 : -1;
}

FN(jint, warpImagePartsFromPoseEstimate)(JNIEnv *env, jobject o, jstring path, jint f)
{
    step("warpImagePartsFromPoseEstimate");
    return shotCount > 0 ? 0 : -1;
}

/* Text dump: "sphereR R", "uniform U", then per shot
 * "shot rel sid sid2 h v s hasG g0 g1 g2 path" (the path runs to the end of the line). */
FN(jint, dumpBuildStitcherInfo)(JNIEnv *env, jobject o, jstring file)
{
    char p[1024];
    str(env, file, p, sizeof p);
    FILE *f = fopen(p, "w");
    if (!f) return -1;
    fprintf(f, "sphereR %g\nuniform %d\n", sphereR, uniform);
    for (int i = 0; i < shotCount; i++) {
        struct shot *t = &shots[i];
        fprintf(f, "shot %d %d %d %g %g %g %d %g %g %g %s\n", t->rel, t->sid, t->sid2, t->h, t->v,
                t->s, t->hasG, t->g[0], t->g[1], t->g[2], t->path);
    }
    return fclose(f) == 0 ? 0 : -1;
}

/* Replaces the recorded state with the dump's shots and poses. */
FN(jint, warpImagePartsFromPoseFile)(JNIEnv *env, jobject o, jstring path, jint f, jstring file)
{
    char p[1024], line[1200];
    str(env, file, p, sizeof p);
    FILE *in = fopen(p, "r");
    if (!in) return -1;
    reset();
    while (fgets(line, sizeof line, in) && shotCount < MAX_SHOTS) {
        struct shot *t = &shots[shotCount];
        memset(t, 0, sizeof *t);
        line[strcspn(line, "\n")] = 0;
        if (sscanf(line, "shot %d %d %d %f %f %f %d %f %f %f %1023[^\n]", &t->rel, &t->sid, &t->sid2,
                   &t->h, &t->v, &t->s, &t->hasG, &t->g[0], &t->g[1], &t->g[2], t->path) == 11)
            shotCount++;
        else if (sscanf(line, "sphereR %f", &sphereR) != 1)
            sscanf(line, "uniform %d", &uniform);
    }
    fclose(in);
    step("warpImagePartsFromPoseFile");
    return shotCount > 0 ? 0 : -1;
}

/* Writes the panorama at the first path (the callers pass the output there and "" second) as a
 * byte copy of the first recorded shot. */
FN(jint, seamFindBlender)(JNIEnv *env, jobject o, jstring outPath, jstring unused)
{
    char p[1024], buf[65536];
    size_t n;
    int ok = 1;
    if (shotCount == 0) return -1;
    str(env, outPath, p, sizeof p);
    FILE *in = fopen(shots[0].path, "rb");
    if (!in) return -1;
    FILE *out = fopen(p, "wb");
    if (!out) { fclose(in); return -1; }
    while ((n = fread(buf, 1, sizeof buf, in)) > 0)
        if (fwrite(buf, 1, n, out) != n) ok = 0;
    fclose(in);
    if (fclose(out) != 0 || !ok) { remove(p); return -1; }
    step("seamFindBlender");
    return 0;
}

FN(jint, convertStitcherPanoToCube)(JNIEnv *env, jobject o, jstring in, jstring out)
{
    return -1;
}

FN(jint, convertPanoToCubeWithHfov)(JNIEnv *env, jobject o, jstring in, jstring out, jfloat size)
{
    return -1;
}

FN(jfloat, getStitcherSphereR)(JNIEnv *env, jobject o)
{
    return sphereR;
}

/* The horizontal turn: the second angle (v) summed over the relative shots of row 0 (sid2 0),
 * which chain each forward shot to the one before; 360 after buildUniformPose(1); capped at 360. */
FN(jfloat, getOutFileDegreeHfov)(JNIEnv *env, jobject o)
{
    float sum = 0;
    if (uniform == 1) return 360;
    for (int i = 0; i < shotCount; i++)
        if (shots[i].rel && shots[i].sid2 == 0) sum += shots[i].v;
    if (sum < 0) sum = -sum;
    return sum > 360 ? 360 : sum;
}

/* The vertical spread: the first angle (h) from lowest to highest, absolute shots at 0, capped at 180. */
FN(jfloat, getOutFileDegreeVfov)(JNIEnv *env, jobject o)
{
    float lo = 0, hi = 0;
    for (int i = 0; i < shotCount; i++)
        if (shots[i].rel) {
            if (shots[i].h < lo) lo = shots[i].h;
            if (shots[i].h > hi) hi = shots[i].h;
        }
    return hi - lo > 180 ? 180 : hi - lo;
}

/* One line per step: "name ms-since-the-first-step". */
FN(jint, dumpUseTime)(JNIEnv *env, jobject o, jstring file)
{
    char p[1024];
    str(env, file, p, sizeof p);
    FILE *f = fopen(p, "w");
    if (!f) return -1;
    for (int i = 0; i < stepCount; i++)
        fprintf(f, "%s %lld\n", stepNames[i], stepMs[i] - stepMs[0]);
    return fclose(f) == 0 ? 0 : -1;
}

static unsigned long long be(const unsigned char *p, int n)
{
    unsigned long long v = 0;
    while (n--) v = v << 8 | *p++;
    return v;
}

/* The payload of the first child box of that type in [p, p + n), or NULL. */
static const unsigned char *child(const unsigned char *p, size_t n, const char *type, size_t *len)
{
    while (n >= 8) {
        size_t s = be(p, 4);
        if (s < 8 || s > n) return NULL;
        if (!memcmp(p + 4, type, 4)) { *len = s - 8; return p + 8; }
        p += s; n -= s;
    }
    return NULL;
}

/* The payload of the MP4 file's moov box (malloc'd, length in *n), or NULL. */
static unsigned char *readMoov(JNIEnv *env, jstring js, size_t *n)
{
    char p[1024];
    unsigned char hd[16], *moov = NULL;
    str(env, js, p, sizeof p);
    FILE *f = fopen(p, "rb");
    if (!f) return NULL;
    while (fread(hd, 1, 8, f) == 8) {
        unsigned long long size = be(hd, 4), hl = 8;
        if (size == 1) {
            if (fread(hd + 8, 1, 8, f) != 8) break;
            size = be(hd + 8, 8); hl = 16;
        }
        if (size < hl) break;
        if (!memcmp(hd + 4, "moov", 4)) {
            *n = size - hl;
            if (*n > (64 << 20) || !(moov = malloc(*n)) || fread(moov, 1, *n, f) != *n) {
                free(moov);
                moov = NULL;
            }
            break;
        }
        if (fseek(f, (long) (size - hl), SEEK_CUR)) break;
    }
    fclose(f);
    return moov;
}

/* The payload of the first trak in moov whose hdlr type is `type` ("vide" or "soun"), or NULL;
 * its mdia payload in *mdia. */
static const unsigned char *track(const unsigned char *moov, size_t n, const char *type, size_t *tl,
                                  const unsigned char **mdia, size_t *ml)
{
    for (size_t i = 0; i + 8 <= n;) {
        size_t s = be(moov + i, 4), hdl;
        const unsigned char *t = moov + i + 8, *hdlr;
        if (s < 8 || i + s > n) break;
        *tl = s - 8;
        if (!memcmp(moov + i + 4, "trak", 4) && (*mdia = child(t, *tl, "mdia", ml))
            && (hdlr = child(*mdia, *ml, "hdlr", &hdl)) && hdl >= 12 && !memcmp(hdlr + 8, type, 4))
            return t;
        i += s;
    }
    return NULL;
}

/* Seconds from mdhd, width and height from tkhd of the track of that type. Returns 1 when that
 * track is found. */
static int probe(JNIEnv *env, jstring js, const char *type, double *sec, int *w, int *h)
{
    size_t n = 0, tl, ml, dl, kl;
    const unsigned char *t, *mdia, *mdhd, *tkhd;
    unsigned char *moov = readMoov(env, js, &n);
    if (!moov) return 0;
    t = track(moov, n, type, &tl, &mdia, &ml);
    if (t) {
        if ((mdhd = child(mdia, ml, "mdhd", &dl)) && dl >= (mdhd[0] == 1 ? 32 : 20)) {
            unsigned long long ts = mdhd[0] == 1 ? be(mdhd + 20, 4) : be(mdhd + 12, 4);
            unsigned long long du = mdhd[0] == 1 ? be(mdhd + 24, 8) : be(mdhd + 16, 4);
            if (ts) *sec = (double) du / ts;
        }
        if ((tkhd = child(t, tl, "tkhd", &kl)) && kl >= 84) {
            *w = (int) (be(tkhd + kl - 8, 4) >> 16);
            *h = (int) (be(tkhd + kl - 4, 4) >> 16);
        }
    }
    free(moov);
    return t != NULL;
}

FN(jint, getVideoWidth)(JNIEnv *env, jobject o, jstring path)
{
    double sec = 0; int w = 0, h = 0;
    probe(env, path, "vide", &sec, &w, &h);
    return w;
}

FN(jint, getVideoHeight)(JNIEnv *env, jobject o, jstring path)
{
    double sec = 0; int w = 0, h = 0;
    probe(env, path, "vide", &sec, &w, &h);
    return h;
}

FN(jfloat, getVideoStreamSecond)(JNIEnv *env, jobject o, jstring path)
{
    double sec = 0; int w = 0, h = 0;
    probe(env, path, "vide", &sec, &w, &h);
    return (jfloat) sec;
}

FN(jfloat, getAudioStreamSecond)(JNIEnv *env, jobject o, jstring path)
{
    double sec = 0; int w = 0, h = 0;
    probe(env, path, "soun", &sec, &w, &h);
    return (jfloat) sec;
}

/* A file's bytes (malloc'd, length in *n), or NULL. */
static unsigned char *readFile(const char *path, size_t *n)
{
    struct stat st;
    unsigned char *d = NULL;
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    if (!fstat(fileno(f), &st) && S_ISREG(st.st_mode) && (d = malloc(st.st_size + 1))
        && fread(d, 1, st.st_size, f) != (size_t) st.st_size) {
        free(d);
        d = NULL;
    }
    *n = d ? (size_t) st.st_size : 0;
    fclose(f);
    return d;
}

/* Writes n bytes to path; removes the file when that fails. Returns 1 on success. */
static int writeFile(const char *path, const void *d, size_t n)
{
    FILE *f = fopen(path, "wb");
    int ok = f && fwrite(d, 1, n, f) == n;
    if (f && fclose(f)) ok = 0;
    if (!ok) remove(path);
    return ok;
}

/* Width and height from a JPEG's SOF marker; 0 when the data is no JPEG or has no SOF. */
static int jpegSize(const unsigned char *d, size_t n, int *w, int *h)
{
    if (n < 4 || d[0] != 0xFF || d[1] != 0xD8) return 0;
    for (size_t i = 2; i + 9 <= n && d[i] == 0xFF;) {
        int m = d[i + 1];
        if (m >= 0xC0 && m <= 0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC) {
            *h = (int) be(d + i + 5, 2);
            *w = (int) be(d + i + 7, 2);
            return *w > 0 && *h > 0;
        }
        if (m == 0xDA) break;
        i += 2 + be(d + i + 2, 2);
    }
    return 0;
}

struct buf { unsigned char *p; size_t n, cap; };

static void put(struct buf *b, const void *d, size_t n)
{
    if (b->n + n > b->cap) {
        b->cap = (b->n + n) * 2;
        b->p = realloc(b->p, b->cap);
    }
    memcpy(b->p + b->n, d, n);
    b->n += n;
}

static void u32(struct buf *b, unsigned long v)
{
    unsigned char c[4] = { v >> 24, v >> 16, v >> 8, v };
    put(b, c, 4);
}

static void zeros(struct buf *b, size_t n)
{
    static const unsigned char z[64];
    put(b, z, n);
}

/* Starts a box; boxEnd writes its size. */
static size_t box(struct buf *b, const char *type)
{
    size_t at = b->n;
    u32(b, 0);
    put(b, type, 4);
    return at;
}

static void boxEnd(struct buf *b, size_t at)
{
    size_t s = b->n - at;
    unsigned char c[4] = { s >> 24, s >> 16, s >> 8, s };
    memcpy(b->p + at, c, 4);
}

#define MAX_FRAMES 256

/* The cfg is JSON: its output is the string value ending in ".mp4"; its frames are the string
 * values naming existing JPEG files, in order. Writes ftyp, mdat with the frames, and moov with one
 * video track (MJPEG "jpeg" sample entry, the first frame's size, one second per frame, one frame
 * per chunk). */
FN(jint, genMultiTrackerVideo)(JNIEnv *env, jobject o, jstring cfg)
{
    char p[1024], out[1024] = "", v[1024];
    unsigned char *frames[MAX_FRAMES];
    size_t sizes[MAX_FRAMES], n, total = 0;
    int count = 0, w = 0, h = 0, ok = 0;
    str(env, cfg, p, sizeof p);
    unsigned char *json = readFile(p, &n);
    if (!json) return -1;
    for (size_t i = 0; i < n; i++) {
        size_t k = 0;
        if (json[i] != '"') continue;
        for (i++; i < n && json[i] != '"'; i++) {
            if (json[i] == '\\' && i + 1 < n) i++;
            if (k + 1 < sizeof v) v[k++] = json[i];
        }
        v[k] = 0;
        size_t j = i + 1;
        while (j < n && strchr(" \t\r\n", json[j])) j++;
        if (j < n && json[j] == ':') continue; /* a key */
        if (k > 4 && !strcmp(v + k - 4, ".mp4")) {
            if (!out[0]) snprintf(out, sizeof out, "%s", v);
        } else if (count < MAX_FRAMES && (frames[count] = readFile(v, &sizes[count]))) {
            int fw, fh;
            if (jpegSize(frames[count], sizes[count], &fw, &fh)) {
                if (!count) { w = fw; h = fh; }
                total += sizes[count++];
            } else {
                free(frames[count]);
            }
        }
    }
    free(json);
    if (out[0] && count) {
        struct buf b = { 0 };
        size_t at[7], mdat;
        at[0] = box(&b, "ftyp"); put(&b, "isom", 4); u32(&b, 0x200); put(&b, "isommp41", 8); boxEnd(&b, at[0]);
        u32(&b, 8 + total); put(&b, "mdat", 4);
        mdat = b.n;
        for (int i = 0; i < count; i++) put(&b, frames[i], sizes[i]);
        at[0] = box(&b, "moov");
        at[1] = box(&b, "mvhd"); zeros(&b, 12); u32(&b, 1); u32(&b, count); u32(&b, 0x10000);
        put(&b, "\1\0", 2); zeros(&b, 10); u32(&b, 0x10000); zeros(&b, 12); u32(&b, 0x10000);
        zeros(&b, 12); u32(&b, 0x40000000); zeros(&b, 24); u32(&b, 2); boxEnd(&b, at[1]);
        at[1] = box(&b, "trak");
        at[2] = box(&b, "tkhd"); u32(&b, 3); zeros(&b, 8); u32(&b, 1); zeros(&b, 4); u32(&b, count);
        zeros(&b, 16); u32(&b, 0x10000); zeros(&b, 12); u32(&b, 0x10000); zeros(&b, 12);
        u32(&b, 0x40000000); u32(&b, (unsigned long) w << 16); u32(&b, (unsigned long) h << 16); boxEnd(&b, at[2]);
        at[2] = box(&b, "mdia");
        at[3] = box(&b, "mdhd"); zeros(&b, 12); u32(&b, 1); u32(&b, count); u32(&b, 0x55C40000); boxEnd(&b, at[3]);
        at[3] = box(&b, "hdlr"); zeros(&b, 8); put(&b, "vide", 4); zeros(&b, 12); put(&b, "video", 6); boxEnd(&b, at[3]);
        at[3] = box(&b, "minf");
        at[4] = box(&b, "vmhd"); u32(&b, 1); zeros(&b, 8); boxEnd(&b, at[4]);
        at[4] = box(&b, "dinf"); at[5] = box(&b, "dref"); zeros(&b, 4); u32(&b, 1);
        at[6] = box(&b, "url "); u32(&b, 1); boxEnd(&b, at[6]); boxEnd(&b, at[5]); boxEnd(&b, at[4]);
        at[4] = box(&b, "stbl");
        at[5] = box(&b, "stsd"); zeros(&b, 4); u32(&b, 1);
        at[6] = box(&b, "jpeg"); zeros(&b, 6); put(&b, "\0\1", 2); zeros(&b, 16);
        put(&b, (unsigned char[]) { w >> 8, w, h >> 8, h }, 4); u32(&b, 0x480000); u32(&b, 0x480000);
        zeros(&b, 4); put(&b, "\0\1", 2); zeros(&b, 32); put(&b, "\0\x18\xff\xff", 4); boxEnd(&b, at[6]); boxEnd(&b, at[5]);
        at[5] = box(&b, "stts"); zeros(&b, 4); u32(&b, 1); u32(&b, count); u32(&b, 1); boxEnd(&b, at[5]);
        at[5] = box(&b, "stsc"); zeros(&b, 4); u32(&b, 1); u32(&b, 1); u32(&b, 1); u32(&b, 1); boxEnd(&b, at[5]);
        at[5] = box(&b, "stsz"); zeros(&b, 8); u32(&b, count);
        for (int i = 0; i < count; i++) u32(&b, sizes[i]);
        boxEnd(&b, at[5]);
        at[5] = box(&b, "stco"); zeros(&b, 4); u32(&b, count);
        for (size_t i = 0, off = mdat; i < (size_t) count; off += sizes[i++]) u32(&b, off);
        boxEnd(&b, at[5]);
        for (int i = 4; i >= 0; i--) boxEnd(&b, at[i]);
        ok = writeFile(out, b.p, b.n);
        free(b.p);
    }
    for (int i = 0; i < count; i++) free(frames[i]);
    return ok ? 0 : -1;
}

/* Writes frame idx of the video track (its bytes, a JPEG for the videos made above) to jpg;
 * quality is ignored. Each chunk holds one frame, as written above. */
FN(jint, saveVideoFrame2Jpg)(JNIEnv *env, jobject o, jstring video, jstring jpg, jint idx, jint q)
{
    char vp[1024], jp[1024];
    size_t n = 0, tl, ml, l, zl, cl;
    const unsigned char *mdia, *minf, *stbl, *stsz, *stco;
    int ok = 0;
    unsigned char *moov = readMoov(env, video, &n);
    if (!moov) return -1;
    if (track(moov, n, "vide", &tl, &mdia, &ml) && (minf = child(mdia, ml, "minf", &l))
        && (stbl = child(minf, l, "stbl", &l)) && (stsz = child(stbl, l, "stsz", &zl)) && zl >= 12
        && (stco = child(stbl, l, "stco", &cl)) && cl >= 8 && idx >= 0
        && (unsigned long long) idx < be(stsz + 8, 4) && (unsigned long long) idx < be(stco + 4, 4)
        && 8 + 4 * (size_t) idx + 4 <= cl && (be(stsz + 4, 4) || 12 + 4 * (size_t) idx + 4 <= zl)) {
        size_t size = be(stsz + 4, 4) ? be(stsz + 4, 4) : be(stsz + 12 + 4 * idx, 4);
        long off = (long) be(stco + 8 + 4 * idx, 4);
        unsigned char *d = malloc(size);
        str(env, video, vp, sizeof vp);
        str(env, jpg, jp, sizeof jp);
        FILE *in = fopen(vp, "rb");
        if (d && in && !fseek(in, off, SEEK_SET) && fread(d, 1, size, in) == size)
            ok = writeFile(jp, d, size);
        if (in) fclose(in);
        free(d);
    }
    free(moov);
    return ok ? 0 : -1;
}

/* Stand-in for the native stitcher and video engine (libqjxandrjni) behind
 * com.milelin.qjxiuandr.shoot.SticherNative. It records the shots and poses it is given, writes
 * and reads back the stitch-info dump, writes the panorama as a copy of the first shot, reports
 * angles from the poses and reads an MP4 file's sizes and durations from its boxes. What it cannot
 * do (cube faces, video encoding, frame grabs) it reports as failure. Returns 0 on success, -1 on
 * failure. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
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
FN(jint, addMatGravity)(JNIEnv *env, jobject o, jfloat p, jfloat c, jfloat l)
{
    if (shotCount == 0) return -1;
    struct shot *t = &shots[shotCount - 1];
    t->hasG = 1; t->g[0] = p; t->g[1] = c; t->g[2] = l;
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

FN(jint, genMultiTrackerVideo)(JNIEnv *env, jobject o, jstring cfg)
{
    return -1;
}

FN(jint, saveVideoFrame2Jpg)(JNIEnv *env, jobject o, jstring video, jstring jpg, jint idx, jint q)
{
    return -1;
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

/* Reads moov of the MP4 file and the first track whose hdlr type is `type` ("vide" or "soun"):
 * seconds from mdhd, width and height from tkhd. Returns 1 when that track is found. */
static int probe(JNIEnv *env, jstring js, const char *type, double *sec, int *w, int *h)
{
    char p[1024];
    unsigned char hd[16], *moov = NULL;
    size_t n = 0;
    int found = 0;
    str(env, js, p, sizeof p);
    FILE *f = fopen(p, "rb");
    if (!f) return 0;
    while (fread(hd, 1, 8, f) == 8) {
        unsigned long long size = be(hd, 4), hl = 8;
        if (size == 1) {
            if (fread(hd + 8, 1, 8, f) != 8) break;
            size = be(hd + 8, 8); hl = 16;
        }
        if (size < hl) break;
        if (!memcmp(hd + 4, "moov", 4)) {
            n = size - hl;
            if (n > (64 << 20) || !(moov = malloc(n)) || fread(moov, 1, n, f) != n) n = 0;
            break;
        }
        if (fseek(f, (long) (size - hl), SEEK_CUR)) break;
    }
    fclose(f);
    for (size_t i = 0; i + 8 <= n;) {
        size_t s = be(moov + i, 4), tl = s - 8, ml, hdl, dl, kl;
        const unsigned char *t = moov + i + 8, *mdia, *hdlr, *mdhd, *tkhd;
        if (s < 8 || i + s > n) break;
        if (!memcmp(moov + i + 4, "trak", 4) && (mdia = child(t, tl, "mdia", &ml))
            && (hdlr = child(mdia, ml, "hdlr", &hdl)) && hdl >= 12 && !memcmp(hdlr + 8, type, 4)) {
            if ((mdhd = child(mdia, ml, "mdhd", &dl)) && dl >= (mdhd[0] == 1 ? 32 : 20)) {
                unsigned long long ts = mdhd[0] == 1 ? be(mdhd + 20, 4) : be(mdhd + 12, 4);
                unsigned long long du = mdhd[0] == 1 ? be(mdhd + 24, 8) : be(mdhd + 16, 4);
                if (ts) *sec = (double) du / ts;
            }
            if ((tkhd = child(t, tl, "tkhd", &kl)) && kl >= 84) {
                *w = (int) (be(tkhd + kl - 8, 4) >> 16);
                *h = (int) (be(tkhd + kl - 4, 4) >> 16);
            }
            found = 1;
            break;
        }
        i += s;
    }
    free(moov);
    return found;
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

/*
 * Stand-in for the vendor's native face detector library isscore_fdr, which can't be had here.
 * It holds only the natives that gorilla.iod.IntelligentObjectDetector calls. The "detector" is a
 * plain stand-in: it finds bright regions (connected pixels of high luma) in the frame's Y plane and
 * tracks them across frames by overlap. The colour conversions are real (NV21 to RGBA, BT.601).
 *
 * Direction codes 1 to 8 are those of IntelligentObjectDetector: 1 to 4 turn the camera frame by 0,
 * 90, 180 and 270 degrees clockwise, 5 to 8 make the same turns and then flip left to right.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define MAX_CONTEXTS 16
#define BRIGHT_LUMA 128

typedef struct { int x, y, width, height, id; } Box;

typedef struct {
    int id, width, height, maxObjects, direction, minObjWidth, maxObjWidth, nextObjId;
    int trackCount;
    Box tracks[64];
} Context;

static Context *contexts[MAX_CONTEXTS];
static int nextContextId = 1;
static int cameraDirection = 1;

static Context *findContext(int id)
{
    for (int i = 0; i < MAX_CONTEXTS; i++)
        if (contexts[i] && contexts[i]->id == id)
            return contexts[i];
    return NULL;
}

/* Width and height of the frame after the turn of the given direction. */
static void rotatedSize(int width, int height, int direction, int *rw, int *rh)
{
    int quarter = (direction - 1) % 4 == 1 || (direction - 1) % 4 == 3;
    *rw = quarter ? height : width;
    *rh = quarter ? width : height;
}

/* Camera point (x, y) to its place in the turned (and mirrored) frame. */
static void toRotated(int x, int y, int width, int height, int direction, int *u, int *v)
{
    int rw, rh;
    rotatedSize(width, height, direction, &rw, &rh);
    switch ((direction - 1) % 4) {
    case 1: *u = height - 1 - y; *v = x; break;
    case 2: *u = width - 1 - x; *v = height - 1 - y; break;
    case 3: *u = y; *v = width - 1 - x; break;
    default: *u = x; *v = y; break;
    }
    if (direction >= 5)
        *u = rw - 1 - *u;
}

/* The inverse of toRotated. */
static void toCamera(int u, int v, int width, int height, int direction, int *x, int *y)
{
    int rw, rh;
    rotatedSize(width, height, direction, &rw, &rh);
    if (direction >= 5)
        u = rw - 1 - u;
    switch ((direction - 1) % 4) {
    case 1: *x = v; *y = height - 1 - u; break;
    case 2: *x = width - 1 - u; *y = height - 1 - v; break;
    case 3: *x = width - 1 - v; *y = u; break;
    default: *x = u; *y = v; break;
    }
}

static int validDirection(int direction)
{
    return direction >= 1 && direction <= 8;
}

JNIEXPORT jint JNICALL Java_gorilla_iod_IntelligentObjectDetector_init_1library
        (JNIEnv *env, jobject self, jstring binFilePath)
{
    if (binFilePath == NULL)
        return -1;
    const char *path = (*env)->GetStringUTFChars(env, binFilePath, NULL);
    int ok = access(path, R_OK) == 0;
    (*env)->ReleaseStringUTFChars(env, binFilePath, path);
    return ok ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_gorilla_iod_IntelligentObjectDetector_set_1camera_1direction
        (JNIEnv *env, jobject self, jint direction)
{
    if (!validDirection(direction))
        return -1;
    cameraDirection = direction;
    return 0;
}

JNIEXPORT jint JNICALL Java_gorilla_iod_IntelligentObjectDetector_vdo_1init
        (JNIEnv *env, jobject self, jint type, jint maxObjectNum, jint width, jint height, jint extra1, jint extra2)
{
    if (width <= 0 || height <= 0 || maxObjectNum <= 0)
        return -1;
    for (int i = 0; i < MAX_CONTEXTS; i++) {
        if (contexts[i] == NULL) {
            Context *c = calloc(1, sizeof(Context));
            if (c == NULL)
                return -1;
            c->id = nextContextId++;
            c->width = width;
            c->height = height;
            c->maxObjects = maxObjectNum < 64 ? maxObjectNum : 64;
            c->direction = cameraDirection;
            c->maxObjWidth = width > height ? width : height;
            c->nextObjId = 1;
            contexts[i] = c;
            return c->id;
        }
    }
    return -1;
}

JNIEXPORT jint JNICALL Java_gorilla_iod_IntelligentObjectDetector_vdo_1set_1param
        (JNIEnv *env, jobject self, jint contextId, jint minObjWidth, jint maxObjWidth, jint detectionLevel, jint scanningLevel)
{
    Context *c = findContext(contextId);
    if (c == NULL || minObjWidth > maxObjWidth)
        return -1;
    c->minObjWidth = minObjWidth;
    c->maxObjWidth = maxObjWidth;
    return 0;
}

JNIEXPORT jint JNICALL Java_gorilla_iod_IntelligentObjectDetector_vdo_1free
        (JNIEnv *env, jobject self, jint contextId)
{
    for (int i = 0; i < MAX_CONTEXTS; i++) {
        if (contexts[i] && contexts[i]->id == contextId) {
            free(contexts[i]);
            contexts[i] = NULL;
            return 0;
        }
    }
    return -1;
}

typedef struct { Box box; float quality, pose; int track; } Region;

static int overlap(const Box *a, const Box *b)
{
    int w = (a->x + a->width < b->x + b->width ? a->x + a->width : b->x + b->width) - (a->x > b->x ? a->x : b->x);
    int h = (a->y + a->height < b->y + b->height ? a->y + a->height : b->y + b->height) - (a->y > b->y ? a->y : b->y);
    return w > 0 && h > 0 ? w * h : 0;
}

/* Finds the bright regions of the Y plane whose turned width lies between the context's bounds. */
static int findRegions(Context *c, const unsigned char *y, Region **out)
{
    int w = c->width, h = c->height, n = 0, cap = 8;
    unsigned char *seen = calloc((size_t) w * h, 1);
    int *stack = malloc(sizeof(int) * (size_t) w * h);
    Region *regions = malloc(sizeof(Region) * cap);
    if (!seen || !stack || !regions) {
        free(seen); free(stack); free(regions);
        return -1;
    }
    for (int start = 0; start < w * h; start++) {
        if (seen[start] || y[start] < BRIGHT_LUMA)
            continue;
        int top = 0, count = 0, x0 = w, y0 = h, x1 = -1, y1 = -1;
        stack[top++] = start;
        seen[start] = 1;
        while (top > 0) {
            int p = stack[--top], px = p % w, py = p / w;
            count++;
            if (px < x0) x0 = px;
            if (px > x1) x1 = px;
            if (py < y0) y0 = py;
            if (py > y1) y1 = py;
            int next[4] = { px > 0 ? p - 1 : -1, px < w - 1 ? p + 1 : -1, py > 0 ? p - w : -1, py < h - 1 ? p + w : -1 };
            for (int k = 0; k < 4; k++) {
                if (next[k] >= 0 && !seen[next[k]] && y[next[k]] >= BRIGHT_LUMA) {
                    seen[next[k]] = 1;
                    stack[top++] = next[k];
                }
            }
        }
        int ua, va, ub, vb;
        toRotated(x0, y0, w, h, c->direction, &ua, &va);
        toRotated(x1, y1, w, h, c->direction, &ub, &vb);
        Box box = { ua < ub ? ua : ub, va < vb ? va : vb, abs(ub - ua) + 1, abs(vb - va) + 1, 0 };
        if (box.width < c->minObjWidth || box.width > c->maxObjWidth)
            continue;
        if (n == cap) {
            Region *grown = realloc(regions, sizeof(Region) * (cap *= 2));
            if (!grown)
                break;
            regions = grown;
        }
        regions[n].box = box;
        regions[n].quality = (float) count / ((float) box.width * box.height);
        regions[n].pose = (float) (box.width < box.height ? box.width : box.height) / (box.width > box.height ? box.width : box.height);
        regions[n].track = -1;
        n++;
    }
    free(seen);
    free(stack);
    *out = regions;
    return n;
}

static void putInfo(JNIEnv *env, jobjectArray infos, int index, const Box *box, int state, float quality, float pose)
{
    jobject info = (*env)->GetObjectArrayElement(env, infos, index);
    if (info == NULL)
        return;
    jclass cls = (*env)->GetObjectClass(env, info);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "x", "I"), box->x);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "y", "I"), box->y);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "width", "I"), box->width);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "height", "I"), box->height);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "objId", "I"), box->id);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "triggerState", "I"), state);
    (*env)->SetFloatField(env, info, (*env)->GetFieldID(env, cls, "qualityScore", "F"), quality);
    (*env)->SetFloatField(env, info, (*env)->GetFieldID(env, cls, "poseScore", "F"), pose);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "objectType", "I"), 1);
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, info);
}

/*
 * Reports tracks that are gone first (state 2, once, with their last box), then regions that go on
 * (state 0, id kept), then new regions (state 1, next id) while room is left.
 */
JNIEXPORT jint JNICALL Java_gorilla_iod_IntelligentObjectDetector_vdo_1exec
        (JNIEnv *env, jobject self, jint contextId, jbyteArray srcImage, jobjectArray infos)
{
    Context *c = findContext(contextId);
    if (c == NULL || srcImage == NULL || infos == NULL
            || (*env)->GetArrayLength(env, srcImage) < c->width * c->height)
        return -1;
    int room = (*env)->GetArrayLength(env, infos);
    if (room > c->maxObjects)
        room = c->maxObjects;

    jbyte *src = (*env)->GetByteArrayElements(env, srcImage, NULL);
    Region *regions;
    int n = findRegions(c, (const unsigned char *) src, &regions);
    (*env)->ReleaseByteArrayElements(env, srcImage, src, JNI_ABORT);
    if (n < 0)
        return -1;

    int matched[64] = { 0 };
    for (int r = 0; r < n; r++) {
        int best = -1, bestArea = 0;
        for (int t = 0; t < c->trackCount; t++) {
            int area = matched[t] ? 0 : overlap(&regions[r].box, &c->tracks[t]);
            if (area > bestArea) {
                bestArea = area;
                best = t;
            }
        }
        if (best >= 0) {
            matched[best] = 1;
            regions[r].track = best;
        }
    }

    int count = 0, kept = 0;
    Box tracks[64];
    for (int t = 0; t < c->trackCount && count < room; t++)
        if (!matched[t])
            putInfo(env, infos, count++, &c->tracks[t], 2, 0.f, 0.f);
    for (int pass = 0; pass < 2; pass++) {
        for (int r = 0; r < n && count < room; r++) {
            Region *g = &regions[r];
            if ((g->track >= 0) != (pass == 0))
                continue;
            g->box.id = pass == 0 ? c->tracks[g->track].id : c->nextObjId++;
            putInfo(env, infos, count++, &g->box, pass, g->quality, g->pose);
            tracks[kept++] = g->box;
        }
    }
    memcpy(c->tracks, tracks, sizeof(Box) * kept);
    c->trackCount = kept;
    free(regions);
    return count;
}

static unsigned char clip(int v)
{
    return (unsigned char) (v < 0 ? 0 : v > 255 ? 255 : v);
}

/* Converts the ROI of the turned NV21 frame into R, G, B(, A = 255) pixels. */
JNIEXPORT jint JNICALL Java_gorilla_iod_IntelligentObjectDetector_cvtYUVtoRGB
        (JNIEnv *env, jclass cls, jbyteArray yuvImg, jint width, jint height, jint direction,
         jint rectX, jint rectY, jint rectWidth, jint rectHeight, jbyteArray rgbImg, jint rgbImgStep, jint rgbImgNchannel)
{
    int rw, rh;
    if (!validDirection(direction) || yuvImg == NULL || rgbImg == NULL || rgbImgNchannel < 3)
        return -1;
    rotatedSize(width, height, direction, &rw, &rh);
    if (rectX < 0 || rectY < 0 || rectWidth <= 0 || rectHeight <= 0 || rectX + rectWidth > rw || rectY + rectHeight > rh
            || (*env)->GetArrayLength(env, yuvImg) < width * height * 3 / 2
            || (*env)->GetArrayLength(env, rgbImg) < (rectHeight - 1) * rgbImgStep + rectWidth * rgbImgNchannel)
        return -1;

    jbyte *yuvBytes = (*env)->GetByteArrayElements(env, yuvImg, NULL);
    jbyte *rgbBytes = (*env)->GetByteArrayElements(env, rgbImg, NULL);
    const unsigned char *yuv = (const unsigned char *) yuvBytes;
    unsigned char *rgb = (unsigned char *) rgbBytes;
    for (int v = 0; v < rectHeight; v++) {
        unsigned char *out = rgb + v * rgbImgStep;
        for (int u = 0; u < rectWidth; u++, out += rgbImgNchannel) {
            int x, y;
            toCamera(rectX + u, rectY + v, width, height, direction, &x, &y);
            const unsigned char *vu = yuv + width * height + (y / 2) * width + (x / 2) * 2;
            int luma = 298 * (yuv[y * width + x] - 16), d = vu[1] - 128, e = vu[0] - 128;
            out[0] = clip((luma + 409 * e + 128) >> 8);
            out[1] = clip((luma - 100 * d - 208 * e + 128) >> 8);
            out[2] = clip((luma + 516 * d + 128) >> 8);
            if (rgbImgNchannel > 3)
                out[3] = 255;
        }
    }
    (*env)->ReleaseByteArrayElements(env, yuvImg, yuvBytes, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, rgbImg, rgbBytes, 0);
    return 0;
}

/* Swaps the first and third byte of every 4-byte pixel, in place. */
JNIEXPORT jint JNICALL Java_gorilla_iod_IntelligentObjectDetector_cvtRGBAtoBGRA
        (JNIEnv *env, jclass cls, jbyteArray img, jint imgWidth, jint imgHeight, jint imgStep)
{
    if (img == NULL || imgWidth <= 0 || imgHeight <= 0
            || (*env)->GetArrayLength(env, img) < (imgHeight - 1) * imgStep + imgWidth * 4)
        return -1;
    jbyte *bytes = (*env)->GetByteArrayElements(env, img, NULL);
    for (int y = 0; y < imgHeight; y++) {
        jbyte *p = bytes + y * imgStep;
        for (int x = 0; x < imgWidth; x++, p += 4) {
            jbyte t = p[0];
            p[0] = p[2];
            p[2] = t;
        }
    }
    (*env)->ReleaseByteArrayElements(env, img, bytes, 0);
    return 0;
}

/*
 * Stand-in for the app's own scoring library lkbl-native, which is missing and which no package
 * can replace. See README.md. It scores from the pixels alone: the score is the left-right
 * symmetry of the region's brightness, the weight a warmth measure of its colours (red against
 * blue), both in 0..1, and a dark region is scored inverted. The same picture always gives the
 * same score.
 */
#include <jni.h>
#include <math.h>

#define SAMPLES 48

static jobject score_region(JNIEnv *env, jobject bitmap, float left, float top, float right, float bottom)
{
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    jmethodID getPixel = (*env)->GetMethodID(env, bitmapClass, "getPixel", "(II)I");
    int width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
    int height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
    double asymmetry = 0, warmth = 0, brightness = 0;
    int count = 0;

    left = fmaxf(left, 0);
    top = fmaxf(top, 0);
    right = fminf(right, width - 1);
    bottom = fminf(bottom, height - 1);

    for (int j = 0; j < SAMPLES && right > left && bottom > top; j++) {
        int y = (int) (top + (bottom - top) * j / (SAMPLES - 1));
        for (int i = 0; i < SAMPLES / 2; i++) {
            float dx = (right - left) / 2 * i / (SAMPLES / 2);
            int l = (*env)->CallIntMethod(env, bitmap, getPixel, (int) ((left + right) / 2 - dx), y);
            int r = (*env)->CallIntMethod(env, bitmap, getPixel, (int) ((left + right) / 2 + dx), y);
            int pixels[2] = {l, r};
            double luma[2];
            for (int p = 0; p < 2; p++) {
                int red = (pixels[p] >> 16) & 0xFF, green = (pixels[p] >> 8) & 0xFF, blue = pixels[p] & 0xFF;
                luma[p] = 0.299 * red + 0.587 * green + 0.114 * blue;
                warmth += (red - blue + 255) / 510.0;
                brightness += luma[p];
            }
            asymmetry += fabs(luma[0] - luma[1]) / 255.0;
            count++;
        }
    }

    float score = count ? (float) (1.0 - 4.0 * asymmetry / count) : 0;
    float weight = count ? (float) (warmth / (2 * count)) : 0;
    jboolean inverted = count && brightness / (2 * count) < 96;
    jclass scoreClass = (*env)->FindClass(env, "one/lkbl/camera/EmScore");
    jmethodID init = (*env)->GetMethodID(env, scoreClass, "<init>", "(FFZ)V");
    return (*env)->NewObject(env, scoreClass, init, fmaxf(score, 0), weight, inverted);
}

/* The face region that two eye points give: twice their distance wide, reaching further down. */
JNIEXPORT jobject JNICALL Java_one_lkbl_camera_ScoreThread_a(JNIEnv *env, jobject thread, jobject bitmap,
        jfloat x1, jfloat y1, jfloat x2, jfloat y2)
{
    float cx = (x1 + x2) / 2, cy = (y1 + y2) / 2;
    float d = hypotf(x2 - x1, y2 - y1);
    return score_region(env, bitmap, cx - d, cy - d, cx + d, cy + 1.6f * d);
}

/* The whole picture. */
JNIEXPORT jobject JNICALL Java_one_lkbl_camera_ScoreThread_b(JNIEnv *env, jobject thread, jobject bitmap)
{
    return score_region(env, bitmap, 0, 0, 1e9f, 1e9f);
}

/*
 * The app's real public key for purchases is hidden in the missing library and is not made
 * here: this placeholder is no key, so no purchase ever verifies.
 */
JNIEXPORT jcharArray JNICALL Java_one_lkbl_camera_ScoreThread_c(JNIEnv *env, jclass cls)
{
    static const jchar placeholder[] = {'n', 'o', '-', 'k', 'e', 'y'};
    jcharArray result = (*env)->NewCharArray(env, 6);
    (*env)->SetCharArrayRegion(env, result, 0, 6, placeholder);
    return result;
}

/* Native logic of ColorTrack: converts camera frames, finds the pixels in the colour range and keeps the record. */
#include <jni.h>

static int min_red, max_red, min_green, max_green, min_blue, max_blue;
static int game_mode;
static int record;

static int clamp(double value)
{
    if (value < 0)
        return 0;
    if (value > 255)
        return 255;
    return (int)value;
}

static int in_range(int value, int min, int max)
{
    return value >= min && value <= max;
}

JNIEXPORT void JNICALL Java_org_drarifen_color_track_ActivityView_FindFeatures(JNIEnv *env, jobject thiz,
        jint width, jint height, jbyteArray yuv, jintArray rgba)
{
    unsigned char *frame = (unsigned char *)(*env)->GetByteArrayElements(env, yuv, 0);
    jint *rgba_data = (*env)->GetIntArrayElements(env, rgba, 0);
    unsigned char *vu = frame + width * height;
    int score = 0;

    for (int i = 0; i < height; i++) {
        for (int j = 0; j < width; j++) {
            /* NV21: one V byte and one U byte for each 2x2 block, after the luma plane. */
            unsigned char *block = vu + (i / 2) * width + (j & ~1);
            double y = frame[i * width + j];
            double v = block[0] - 128;
            double u = block[1] - 128;
            int r = clamp(y + 1.402 * v);
            int g = clamp(y - 0.344 * u - 0.714 * v);
            int b = clamp(y + 1.772 * u);
            jint pixel = (jint)(0xFF000000u | (r << 16) | (g << 8) | b);

            if (in_range(r, min_red, max_red) && in_range(g, min_green, max_green)
                    && in_range(b, min_blue, max_blue)) {
                pixel = (jint)0xFF00FF00u;
                score++;
            }
            rgba_data[i * width + j] = pixel;
        }
    }

    if (game_mode == 1 && score > record)
        record = score;

    (*env)->ReleaseIntArrayElements(env, rgba, rgba_data, 0);
    (*env)->ReleaseByteArrayElements(env, yuv, (jbyte *)frame, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_org_drarifen_color_track_ActivityView_ChangeColor(JNIEnv *env, jobject thiz,
        jint _min_red, jint _max_red, jint _min_green, jint _max_green, jint _min_blue, jint _max_blue)
{
    min_red = _min_red;
    max_red = _max_red;
    min_green = _min_green;
    max_green = _max_green;
    min_blue = _min_blue;
    max_blue = _max_blue;
}

JNIEXPORT jint JNICALL Java_org_drarifen_color_track_ActivityView_GetRecord(JNIEnv *env, jobject thiz)
{
    return record;
}

JNIEXPORT void JNICALL Java_org_drarifen_color_track_ActivityView_SetRecord(JNIEnv *env, jobject thiz, jint _score)
{
    record = _score;
}

JNIEXPORT void JNICALL Java_org_drarifen_color_track_ActivityView_ChangeMode(JNIEnv *env, jobject thiz, jint _game_mode)
{
    game_mode = _game_mode;
}

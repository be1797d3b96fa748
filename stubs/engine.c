/* Stand-in for the game's native engine, which is not rebuilt: only the JNI functions of the
 * app's native methods. It keeps whether the surface is ready and the last FPS cap, and reports
 * that cap as the frame rate while the surface is ready. */
#include <jni.h>
#include <stdio.h>
#include <unistd.h>

static int ready;
static int fps_limit;

JNIEXPORT void JNICALL Java_com_fennezo_game_ProtoSurface_nativeSurfaceReady(JNIEnv *env, jclass c) {
    ready = 1;
}

JNIEXPORT void JNICALL Java_com_fennezo_game_ProtoSurface_nativeSurfaceGone(JNIEnv *env, jclass c) {
    ready = 0;
}

JNIEXPORT void JNICALL Java_com_fennezo_game_TouchControls_nativeSetFpsLimit(JNIEnv *env, jclass c, jint fps) {
    fps_limit = fps;
}

static float current_fps(void) {
    return ready ? (float) fps_limit : 0.0f;
}

JNIEXPORT jfloat JNICALL Java_com_fennezo_game_TouchControls_nativeFps(JNIEnv *env, jclass c) {
    return current_fps();
}

JNIEXPORT jfloat JNICALL Java_com_fennezo_game_TouchControls_nativeFrameMs(JNIEnv *env, jclass c) {
    float fps = current_fps();
    return fps > 0 ? 1000.0f / fps : 0.0f;
}

/* Resident size of this process, from the second field of /proc/self/statm (in pages). */
JNIEXPORT jint JNICALL Java_com_fennezo_game_TouchControls_nativeMemoryMiB(JNIEnv *env, jclass c) {
    long size = 0, resident = 0;
    FILE *f = fopen("/proc/self/statm", "r");
    if (f == NULL) return 0;
    if (fscanf(f, "%ld %ld", &size, &resident) != 2) resident = 0;
    fclose(f);
    return (jint) (resident * sysconf(_SC_PAGESIZE) / (1024 * 1024));
}

/*
 * Stand-in for the native "game" library (the cocos2d-x MyLand scene) that CCMyLandActivity loads
 * with System.loadLibrary("game"). The game engine can't be had here: these are its four entry points,
 * which only log that the Java side called them.
 */
#include <jni.h>
#include <stdio.h>

static void note(const char *what) {
    fprintf(stderr, "game stand-in: %s\n", what);
}

JNIEXPORT void JNICALL Java_com_briratec_app_android_CCMyLandActivity_activityUpdated(JNIEnv *env, jclass cls) {
    note("activityUpdated");
}

JNIEXPORT void JNICALL Java_com_briratec_app_android_CCMyLandActivity_writeMyLand(JNIEnv *env, jclass cls) {
    note("writeMyLand");
}

JNIEXPORT void JNICALL Java_com_briratec_app_android_CCMyLandActivity_dataSynced(JNIEnv *env, jclass cls, jboolean success) {
    note(success ? "dataSynced(true)" : "dataSynced(false)");
}

JNIEXPORT void JNICALL Java_com_briratec_app_android_CCMyLandActivity_gemsReceived(JNIEnv *env, jclass cls, jboolean success) {
    note(success ? "gemsReceived(true)" : "gemsReceived(false)");
}

/*
 * Stand-in for the native renderer "box-lib" that jp.dradania.box3dtool.GLBox3DTool loads with
 * System.loadLibrary. The real library draws the motion tracker's 3D box with OpenGL; this one only
 * provides the JNI functions GLBox3DTool declares, so the class loads, and draws nothing.
 */
#include <jni.h>

#define FN(name) Java_jp_dradania_box3dtool_GLBox3DTool_##name

JNIEXPORT void JNICALL FN(Initialize)(JNIEnv *env, jobject self, jstring hash) {}
JNIEXPORT void JNICALL FN(Render)(JNIEnv *env, jobject self, jstring hash) {}
JNIEXPORT void JNICALL FN(SetFullMode)(JNIEnv *env, jobject self, jboolean full, jstring hash) {}
JNIEXPORT void JNICALL FN(ChangeBoxType)(JNIEnv *env, jobject self, jint type, jstring hash) {}
JNIEXPORT void JNICALL FN(ChangeViewType)(JNIEnv *env, jobject self, jint type, jstring hash) {}
JNIEXPORT void JNICALL FN(RemoveGL)(JNIEnv *env, jobject self, jstring hash) {}
JNIEXPORT void JNICALL FN(SetWinsize)(JNIEnv *env, jobject self, jint w, jint h, jstring hash) {}
JNIEXPORT void JNICALL FN(ClearGLView)(JNIEnv *env, jobject self, jstring hash) {}
JNIEXPORT void JNICALL FN(EulerRotationWithTranslation)(JNIEnv *env, jobject self, jfloat rx, jfloat ry,
        jfloat rz, jfloat x, jfloat y, jfloat z, jstring hash) {}
JNIEXPORT void JNICALL FN(RodriguesRotationWithTranslation)(JNIEnv *env, jobject self, jfloat rx, jfloat ry,
        jfloat rz, jfloat x, jfloat y, jfloat z, jstring hash) {}

/*
 * Stand-in for the app's native library "clipglider3". The real one decodes the app's hidden
 * payloads, which is not rebuilt here: both native methods of MainActivity exist so the class
 * loads and links, and each throws a Java exception that says it is a stand-in.
 */
#include <jni.h>

static jstring refuse(JNIEnv *env) {
    jclass cls = (*env)->FindClass(env, "java/lang/UnsupportedOperationException");
    (*env)->ThrowNew(env, cls, "clipglider3 stand-in: payload decoding is not available");
    return NULL;
}

JNIEXPORT jstring JNICALL
Java_com_obnenia_clipglider3_MainActivity_decryptPayloadJNI(JNIEnv *env, jobject self, jstring text, jbyteArray file) {
    return refuse(env);
}

JNIEXPORT jstring JNICALL
Java_com_obnenia_clipglider3_MainActivity_JNIdecryptPayloadPC(JNIEnv *env, jobject self, jstring worker, jbyteArray message) {
    return refuse(env);
}

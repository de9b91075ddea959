/*
 * The app's own native library, libcalredor_vocoder: the :ts process's working-directory primitives (TsProc).
 * The NEON vocoder's functions (NeonVocoder's n*) are not built here: its calls fail with a LinkageError and the
 * callers fall back to ONNX Runtime and Kotlin, as when the library is missing.
 */
#include <jni.h>
#include <errno.h>
#include <limits.h>
#include <unistd.h>

/* chdir(2): 0, or the errno negated. */
JNIEXPORT jint JNICALL Java_com_ixvirel_calredor_link_TsProc_chdir(JNIEnv *env, jclass cls, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (p == NULL) return -ENOMEM;
    int rc = chdir(p) == 0 ? 0 : -errno;
    (*env)->ReleaseStringUTFChars(env, path, p);
    return rc;
}

/* getcwd(3); empty when it can't be read. */
JNIEXPORT jstring JNICALL Java_com_ixvirel_calredor_link_TsProc_getcwd(JNIEnv *env, jclass cls) {
    char buf[PATH_MAX];
    return (*env)->NewStringUTF(env, getcwd(buf, sizeof buf) != NULL ? buf : "");
}

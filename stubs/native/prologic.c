/* Stand-in for the game engine, libprologic.so. Each native method that the Java side declares
   prints one line naming the call and its arguments: to the file that PROLOGIC_ENGINE_LOG names
   when that is set, else to stderr. nativeSetTestEnv also sets the variable in the environment. */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void say(const char *format, ...) {
    const char *path = getenv("PROLOGIC_ENGINE_LOG");
    FILE *out = path != NULL ? fopen(path, "a") : NULL;
    va_list args;
    va_start(args, format);
    vfprintf(out != NULL ? out : stderr, format, args);
    va_end(args);
    fputc('\n', out != NULL ? out : stderr);
    if (out != NULL) fclose(out);
}

/* A Java string as modified UTF-8, "(null)" for null; release with done(). */
static const char *chars(JNIEnv *env, jstring s) {
    return s != NULL ? (*env)->GetStringUTFChars(env, s, NULL) : "(null)";
}

static void done(JNIEnv *env, jstring s, const char *c) {
    if (s != NULL) (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT void JNICALL Java_com_lorrimex_game_PrologicActivity_nativeSetTestEnv(
        JNIEnv *env, jclass cls, jstring name, jstring value) {
    const char *n = chars(env, name), *v = chars(env, value);
    setenv(n, v, 1);
    say("nativeSetTestEnv %s %s", n, v);
    done(env, name, n);
    done(env, value, v);
}

JNIEXPORT void JNICALL Java_com_lorrimex_game_PrologicActivity_nativeOnBack(JNIEnv *env, jclass cls) {
    say("nativeOnBack");
}

JNIEXPORT void JNICALL Java_com_lorrimex_game_NativeBridge_nativeInstallStatus(
        JNIEnv *env, jclass cls, jint status, jstring message) {
    const char *m = chars(env, message);
    say("nativeInstallStatus %d %s", (int) status, m);
    done(env, message, m);
}

JNIEXPORT void JNICALL Java_com_lorrimex_game_NativeBridge_nativeTextInputChanged(
        JNIEnv *env, jclass cls, jint id, jstring text) {
    const char *t = chars(env, text);
    say("nativeTextInputChanged %d %s", (int) id, t);
    done(env, text, t);
}

JNIEXPORT void JNICALL Java_com_lorrimex_game_NativeBridge_nativeTextInputDone(
        JNIEnv *env, jclass cls, jint id, jstring text, jboolean confirmed) {
    const char *t = chars(env, text);
    say("nativeTextInputDone %d %s %s", (int) id, t, confirmed ? "true" : "false");
    done(env, text, t);
}

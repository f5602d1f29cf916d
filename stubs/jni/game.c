/*
 * Stand-in for the game's native library libgame.so (outside code that can't be had), loaded by the
 * Cocos2dxActivity stand-in. Implements every native method of PaymentNativeExports, SocialNativeExports and
 * ClientBaseNativeLib: each reports its call as "<name>(<arg>, ...)" through android.util.Log.i("engine", ...),
 * with android.util.Log loaded by the calling class's loader (so Robolectric's ShadowLog records it).
 * nativeGetAccountId returns the uid of the last successful onPaymentLoginFinished, "" before any.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t uid_lock = PTHREAD_MUTEX_INITIALIZER;
static char *account_uid = NULL;

/* Appends s to the heap string *buf. */
static void append(char **buf, const char *s) {
    size_t old = *buf ? strlen(*buf) : 0;
    *buf = realloc(*buf, old + strlen(s) + 1);
    strcpy(*buf + old, s);
}

/* Appends the separator (unless first) and String.valueOf(obj), or Arrays.toString(obj) for an Object[]. */
static void append_obj(JNIEnv *env, char **buf, jobject obj, int array, int first) {
    if (!first) {
        append(buf, ", ");
    }
    jstring str;
    if (array) {
        jclass arrays = (*env)->FindClass(env, "java/util/Arrays");
        jmethodID toString = (*env)->GetStaticMethodID(env, arrays, "toString", "([Ljava/lang/Object;)Ljava/lang/String;");
        str = (*env)->CallStaticObjectMethod(env, arrays, toString, obj);
    } else {
        jclass string = (*env)->FindClass(env, "java/lang/String");
        jmethodID valueOf = (*env)->GetStaticMethodID(env, string, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
        str = (*env)->CallStaticObjectMethod(env, string, valueOf, obj);
    }
    const char *chars = (*env)->GetStringUTFChars(env, str, NULL);
    append(buf, chars);
    (*env)->ReleaseStringUTFChars(env, str, chars);
}

static void append_int(char **buf, jint value, int first) {
    char num[16];
    snprintf(num, sizeof num, "%s%d", first ? "" : ", ", (int) value);
    append(buf, num);
}

static void append_bool(char **buf, jboolean value, int first) {
    if (!first) {
        append(buf, ", ");
    }
    append(buf, value ? "true" : "false");
}

/* Closes the call text, logs it through the android.util.Log of cls's class loader, frees it. */
static void log_call(JNIEnv *env, jclass cls, char *buf) {
    append(&buf, ")");
    jclass classClass = (*env)->GetObjectClass(env, cls);
    jmethodID getClassLoader = (*env)->GetMethodID(env, classClass, "getClassLoader", "()Ljava/lang/ClassLoader;");
    jobject loader = (*env)->CallObjectMethod(env, cls, getClassLoader);
    jclass loaderClass = (*env)->FindClass(env, "java/lang/ClassLoader");
    jmethodID loadClass = (*env)->GetMethodID(env, loaderClass, "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;");
    jclass log = (*env)->CallObjectMethod(env, loader, loadClass, (*env)->NewStringUTF(env, "android.util.Log"));
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "engine"), (*env)->NewStringUTF(env, buf));
    free(buf);
}

static char *call(const char *name) {
    char *buf = NULL;
    append(&buf, name);
    append(&buf, "(");
    return buf;
}

JNIEXPORT void JNICALL Java_com_cybelix_game_client_payment_PaymentNativeExports_onPayFinished(
        JNIEnv *env, jclass cls, jint provider, jint result, jobject bundle) {
    char *buf = call("onPayFinished");
    append_int(&buf, provider, 1);
    append_int(&buf, result, 0);
    append_obj(env, &buf, bundle, 0, 0);
    log_call(env, cls, buf);
}

JNIEXPORT void JNICALL Java_com_cybelix_game_client_payment_PaymentNativeExports_onPaymentProviderSelected(
        JNIEnv *env, jclass cls, jint provider) {
    char *buf = call("onPaymentProviderSelected");
    append_int(&buf, provider, 1);
    log_call(env, cls, buf);
}

JNIEXPORT void JNICALL Java_com_cybelix_game_client_payment_PaymentNativeExports_onPaymentLoginFinished(
        JNIEnv *env, jclass cls, jboolean success, jint provider, jstring uid, jstring msg) {
    char *buf = call("onPaymentLoginFinished");
    append_bool(&buf, success, 1);
    append_int(&buf, provider, 0);
    append_obj(env, &buf, uid, 0, 0);
    append_obj(env, &buf, msg, 0, 0);
    log_call(env, cls, buf);
    if (success && uid != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, uid, NULL);
        pthread_mutex_lock(&uid_lock);
        free(account_uid);
        account_uid = strdup(chars);
        pthread_mutex_unlock(&uid_lock);
        (*env)->ReleaseStringUTFChars(env, uid, chars);
    }
}

JNIEXPORT void JNICALL Java_com_cybelix_game_client_payment_PaymentNativeExports_thirdPartyLoginFinished(
        JNIEnv *env, jclass cls, jboolean success, jint type, jobject account) {
    char *buf = call("thirdPartyLoginFinished");
    append_bool(&buf, success, 1);
    append_int(&buf, type, 0);
    append_obj(env, &buf, account, 0, 0);
    log_call(env, cls, buf);
}

JNIEXPORT void JNICALL Java_com_cybelix_game_client_payment_PaymentNativeExports_thirdPartyLogoutFinished(
        JNIEnv *env, jclass cls, jboolean success, jint type) {
    char *buf = call("thirdPartyLogoutFinished");
    append_bool(&buf, success, 1);
    append_int(&buf, type, 0);
    log_call(env, cls, buf);
}

JNIEXPORT void JNICALL Java_com_cybelix_game_client_payment_PaymentNativeExports_onRequestInvitableFacebookFriendsListFinished(
        JNIEnv *env, jclass cls, jboolean result, jobjectArray friends) {
    char *buf = call("onRequestInvitableFacebookFriendsListFinished");
    append_bool(&buf, result, 1);
    append_obj(env, &buf, friends, 1, 0);
    log_call(env, cls, buf);
}

JNIEXPORT void JNICALL Java_com_cybelix_game_client_payment_PaymentNativeExports_onInviteFriendsFinished(
        JNIEnv *env, jclass cls, jint result, jobject uids) {
    char *buf = call("onInviteFriendsFinished");
    append_int(&buf, result, 1);
    append_obj(env, &buf, uids, 0, 0);
    log_call(env, cls, buf);
}

JNIEXPORT jstring JNICALL Java_com_cybelix_game_client_payment_PaymentNativeExports_nativeGetAccountId(
        JNIEnv *env, jclass cls) {
    log_call(env, cls, call("nativeGetAccountId"));
    pthread_mutex_lock(&uid_lock);
    jstring uid = (*env)->NewStringUTF(env, account_uid ? account_uid : "");
    pthread_mutex_unlock(&uid_lock);
    return uid;
}

static void log_uin_result(JNIEnv *env, jclass cls, const char *name, jstring uin, jint result) {
    char *buf = call(name);
    append_obj(env, &buf, uin, 0, 1);
    append_int(&buf, result, 0);
    log_call(env, cls, buf);
}

JNIEXPORT void JNICALL Java_com_cybelix_game_client_social_SocialNativeExports_onStartWPAGroupFinished(
        JNIEnv *env, jclass cls, jstring uin, jint result) {
    log_uin_result(env, cls, "onStartWPAGroupFinished", uin, result);
}

JNIEXPORT void JNICALL Java_com_cybelix_game_client_social_SocialNativeExports_onStartWPAFinished(
        JNIEnv *env, jclass cls, jstring uin, jint result) {
    log_uin_result(env, cls, "onStartWPAFinished", uin, result);
}

JNIEXPORT void JNICALL Java_com_cybelix_game_client_social_SocialNativeExports_onGetWPAUserOnlineStateFinished(
        JNIEnv *env, jclass cls, jstring uin, jint result) {
    log_uin_result(env, cls, "onGetWPAUserOnlineStateFinished", uin, result);
}

static void log_string(JNIEnv *env, jclass cls, const char *name, jstring text) {
    char *buf = call(name);
    append_obj(env, &buf, text, 0, 1);
    log_call(env, cls, buf);
}

JNIEXPORT void JNICALL Java_com_cybelix_game_android_app_ClientBaseNativeLib_callbackSelectImageResult(
        JNIEnv *env, jclass cls, jstring path) {
    log_string(env, cls, "callbackSelectImageResult", path);
}

JNIEXPORT void JNICALL Java_com_cybelix_game_android_app_ClientBaseNativeLib_onPush(
        JNIEnv *env, jclass cls, jstring params) {
    log_string(env, cls, "onPush", params);
}

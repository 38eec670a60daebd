/*
 * Stand-in for the native library "mdglib-java" (libmdglib-java.so) that
 * com.obnefen.mdglib.MdgLibNative loads; the real one is not to be had. This shim only passes
 * calls on: each native method of MdgLibNative goes to the static method of the same name in
 * com.obnefen.mdglib.standin.MdgNativeStandIn (Java, under stubs/java), with the MdgLibNative
 * object first; and MdgNativeStandIn's native methods deliver the library's callbacks (the
 * private c_* methods of MdgLibNative) back to that object.
 * Built by the build with gcc into ${build.dir}/native, which is on java.library.path.
 */
#include <jni.h>

#define STANDIN "com/obnefen/mdglib/standin/MdgNativeStandIn"

static jclass standin;

static jmethodID method(JNIEnv *env, const char *name, const char *sig) {
    if (standin == NULL) {
        jclass local = (*env)->FindClass(env, STANDIN);
        if (local == NULL) return NULL;
        standin = (jclass) (*env)->NewGlobalRef(env, local);
    }
    return (*env)->GetStaticMethodID(env, standin, name, sig);
}

#define TO_JAVA(ret, call, name, sig, ...) \
    jmethodID m = method(env, name, sig); \
    if (m == NULL) return ret; \
    return (*env)->call(env, standin, m, thiz, ##__VA_ARGS__);

#define NATIVE(name) Java_com_obnefen_mdglib_MdgLibNative_##name

/* MdgLibNative -> MdgNativeStandIn */

JNIEXPORT jint JNICALL NATIVE(init)(JNIEnv *env, jobject thiz, jint max) {
    TO_JAVA(-1, CallStaticIntMethod, "init", "(Ljava/lang/Object;I)I", max)
}

JNIEXPORT jint JNICALL NATIVE(mdgSetConfiguration)(JNIEnv *env, jobject thiz, jbyteArray settings, jbyteArray keys, jbyteArray name, jint bufferSize, jint windowSize) {
    TO_JAVA(-1, CallStaticIntMethod, "mdgSetConfiguration", "(Ljava/lang/Object;[B[B[BII)I", settings, keys, name, bufferSize, windowSize)
}

JNIEXPORT jint JNICALL NATIVE(mdg_1enable_1pairing_1mode)(JNIEnv *env, jobject thiz, jint seconds) {
    TO_JAVA(-1, CallStaticIntMethod, "mdg_enable_pairing_mode", "(Ljava/lang/Object;I)I", seconds)
}

JNIEXPORT void JNICALL NATIVE(mdg_1disable_1pairing_1mode)(JNIEnv *env, jobject thiz) {
    TO_JAVA(, CallStaticVoidMethod, "mdg_disable_pairing_mode", "(Ljava/lang/Object;)V")
}

JNIEXPORT jint JNICALL NATIVE(mdg_1connect)(JNIEnv *env, jobject thiz, jbyteArray props, jint count) {
    TO_JAVA(-1, CallStaticIntMethod, "mdg_connect", "(Ljava/lang/Object;[BI)I", props, count)
}

JNIEXPORT jint JNICALL NATIVE(mdg_1disconnect)(JNIEnv *env, jobject thiz) {
    TO_JAVA(-1, CallStaticIntMethod, "mdg_disconnect", "(Ljava/lang/Object;)I")
}

JNIEXPORT jint JNICALL NATIVE(mdgSendToPeer)(JNIEnv *env, jobject thiz, jint id, jbyteArray data, jint length, jint category) {
    TO_JAVA(-1, CallStaticIntMethod, "mdgSendToPeer", "(Ljava/lang/Object;I[BII)I", id, data, length, category)
}

JNIEXPORT void JNICALL NATIVE(mdgNotifyPairingsChanged)(JNIEnv *env, jobject thiz) {
    TO_JAVA(, CallStaticVoidMethod, "mdgNotifyPairingsChanged", "(Ljava/lang/Object;)V")
}

JNIEXPORT jint JNICALL NATIVE(mdgPlaceCallRemote)(JNIEnv *env, jobject thiz, jbyteArray peerId, jbyteArray protocol, jintArray outId, jint idle) {
    TO_JAVA(-1, CallStaticIntMethod, "mdgPlaceCallRemote", "(Ljava/lang/Object;[B[B[II)I", peerId, protocol, outId, idle)
}

JNIEXPORT jint JNICALL NATIVE(mdgPlaceCallLocal)(JNIEnv *env, jobject thiz, jbyteArray peerId, jbyteArray protocol, jbyteArray address, jint port, jintArray outId, jint idle) {
    TO_JAVA(-1, CallStaticIntMethod, "mdgPlaceCallLocal", "(Ljava/lang/Object;[B[B[BI[II)I", peerId, protocol, address, port, outId, idle)
}

JNIEXPORT jint JNICALL NATIVE(pairRemote)(JNIEnv *env, jobject thiz, jbyteArray otp) {
    TO_JAVA(-1, CallStaticIntMethod, "pairRemote", "(Ljava/lang/Object;[B)I", otp)
}

JNIEXPORT jint JNICALL NATIVE(whoAmI)(JNIEnv *env, jobject thiz, jbyteArray out) {
    TO_JAVA(-1, CallStaticIntMethod, "whoAmI", "(Ljava/lang/Object;[B)I", out)
}

JNIEXPORT jint JNICALL NATIVE(closeRoutingConnection)(JNIEnv *env, jobject thiz, jint id) {
    TO_JAVA(-1, CallStaticIntMethod, "closeRoutingConnection", "(Ljava/lang/Object;I)I", id)
}

JNIEXPORT jint JNICALL NATIVE(mdgMakePrivateKey)(JNIEnv *env, jobject thiz, jbyteArray out) {
    TO_JAVA(-1, CallStaticIntMethod, "mdgMakePrivateKey", "(Ljava/lang/Object;[B)I", out)
}

/* MdgNativeStandIn -> the private c_* callbacks of MdgLibNative */

static jmethodID callback(JNIEnv *env, jobject lib, const char *name, const char *sig) {
    jclass cls = (*env)->GetObjectClass(env, lib);
    return (*env)->GetMethodID(env, cls, name, sig);
}

#define TO_LIB(ret, call, name, sig, ...) \
    jmethodID m = callback(env, lib, name, sig); \
    if (m == NULL) return ret; \
    return (*env)->call(env, lib, m, ##__VA_ARGS__);

#define CALLBACK(name) Java_com_obnefen_mdglib_standin_MdgNativeStandIn_##name

JNIEXPORT void JNICALL CALLBACK(routingStateCallback)(JNIEnv *env, jclass cls, jobject lib, jint id, jint state, jbyteArray peerId, jbyteArray protocol, jbyteArray address) {
    TO_LIB(, CallVoidMethod, "c_routingStateCallback", "(II[B[B[B)V", id, state, peerId, protocol, address)
}

JNIEXPORT void JNICALL CALLBACK(controlStateCallback)(JNIEnv *env, jclass cls, jobject lib, jint state) {
    TO_LIB(, CallVoidMethod, "c_controlStateCallback", "(I)V", state)
}

JNIEXPORT jint JNICALL CALLBACK(incomingCallFromPeer)(JNIEnv *env, jclass cls, jobject lib, jbyteArray address) {
    TO_LIB(1, CallIntMethod, "c_incomingCallFromPeer", "([B)I", address)
}

JNIEXPORT void JNICALL CALLBACK(incomingDataCallback)(JNIEnv *env, jclass cls, jobject lib, jint id, jbyteArray data) {
    TO_LIB(, CallVoidMethod, "c_incomingDataCallback", "(I[B)V", id, data)
}

JNIEXPORT void JNICALL CALLBACK(pairingStateCallback)(JNIEnv *env, jclass cls, jobject lib, jint status, jint role, jint notBefore, jint notAfter, jbyteArray text, jbyteArray remote) {
    TO_LIB(, CallVoidMethod, "c_pairingStateCallback", "(IIII[B[B)V", status, role, notBefore, notAfter, text, remote)
}

JNIEXPORT jbyteArray JNICALL CALLBACK(loadPairingByIndex)(JNIEnv *env, jclass cls, jobject lib, jint index) {
    TO_LIB(NULL, CallObjectMethod, "c_loadPairingByIndex", "(I)[B", index)
}

JNIEXPORT jbyteArray JNICALL CALLBACK(loadPrivateKey)(JNIEnv *env, jclass cls, jobject lib) {
    TO_LIB(NULL, CallObjectMethod, "c_loadPrivateKey", "()[B")
}

JNIEXPORT jint JNICALL CALLBACK(peerVerifying)(JNIEnv *env, jclass cls, jobject lib, jbyteArray publicKey) {
    TO_LIB(1, CallIntMethod, "c_peer_verifying_cb", "([B)I", publicKey)
}

JNIEXPORT jint JNICALL CALLBACK(storageAddPairing)(JNIEnv *env, jclass cls, jobject lib, jbyteArray publicKey) {
    TO_LIB(1, CallIntMethod, "c_storage_add_pairing", "([B)I", publicKey)
}

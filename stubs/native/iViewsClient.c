/*
 * Stand-in for the camera maker's native P2P client library (libiViewsClient), which cannot be had.
 * initLib keeps the callback; sendData has the camera echo the bytes back; searchDevices reports
 * the camera UIDs listed in IVIEWS_LAN_DEVICES (comma-separated).
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define MY_UID_SIZE 64
#define SMARTCONFIG_CALLBAK 901

static jobject g_callback;

static void callback(JNIEnv *env, jstring uid, jint type, jint cmd, jbyteArray data, jint size)
{
    jclass cls = (*env)->GetObjectClass(env, g_callback);
    jmethodID mid = (*env)->GetMethodID(env, cls, "callback", "(Ljava/lang/String;II[BI)V");
    (*env)->CallVoidMethod(env, g_callback, mid, uid, type, cmd, data, size);
}

JNIEXPORT jint JNICALL Java_com_renvovio_iviewlib_iViewsClient_initLib(JNIEnv *env, jclass cls, jstring myUID, jstring uuid, jobject cb)
{
    if (myUID == NULL || cb == NULL || (*env)->GetStringUTFLength(env, myUID) != MY_UID_SIZE)
        return -1;
    if (g_callback != NULL)
        (*env)->DeleteGlobalRef(env, g_callback);
    g_callback = (*env)->NewGlobalRef(env, cb);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_renvovio_iviewlib_iViewsClient_sendData(JNIEnv *env, jclass cls, jstring uid, jbyteArray buffer, jint size)
{
    if (g_callback == NULL)
        return -1;
    callback(env, uid, 0, 0, buffer, size);
    return size;
}

JNIEXPORT jint JNICALL Java_com_renvovio_iviewlib_iViewsClient_searchDevices(JNIEnv *env, jclass cls)
{
    const char *list = getenv("IVIEWS_LAN_DEVICES");
    int count = 0;
    if (g_callback == NULL || list == NULL)
        return 0;
    char *devices = strdup(list);
    for (char *uid = strtok(devices, ","); uid != NULL; uid = strtok(NULL, ",")) {
        jstring juid = (*env)->NewStringUTF(env, uid);
        callback(env, juid, SMARTCONFIG_CALLBAK, 0, NULL, 0);
        (*env)->DeleteLocalRef(env, juid);
        count++;
    }
    free(devices);
    return count;
}

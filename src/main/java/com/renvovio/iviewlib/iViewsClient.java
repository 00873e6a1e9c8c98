/*
 * Declares JNI entry points into the iViewsClient native library, which is loaded when the class
 * initializes; initLib registers the callback through which native code reports data.
 */
package com.renvovio.iviewlib;

public class iViewsClient {

    public static final int SMARTCONFIG_CALLBAK = 901;

    static {
        System.loadLibrary("iViewsClient");
    }

    public static native int initLib(String myUID, String uuid, iViewsClientCallback callback);

    public static native int sendData(String uid, byte[] buffer, int size);

    public static native int searchDevices();


    public interface iViewsClientCallback{
        void callback(String uid, int type, int cmd, byte[] data, int size);
    }
}

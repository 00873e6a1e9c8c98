/*
 * Wraps the native client for a caller that wants plain callbacks: the constructor makes a padded
 * UUID, Start runs initLib with it on a new thread, and each native callback is trimmed to its
 * reported size and forwarded to the AddDeviceCallback.
 */
package com.renvovio.iviewlib;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

public class iViewsClientRN {
    Context m_context;
    String m_myUUID = "";

    private Runnable clientRunnable = new Runnable() {
        @Override
        public void run() {
            iViewsClient.initLib(m_myUUID, "LSI001", callback);
        }
    };

    private iViewsClient.iViewsClientCallback callback = new iViewsClient.iViewsClientCallback() {
        @Override
        public void callback(String uid, int type, int cmd, byte[] data, int size) {
            byte[] data1;
            // Copies only the first size bytes; a size of zero or less forwards null data.
            if (size > 0) {
                data1 = Arrays.copyOf(data, size);
            } else {
                data1 = null;
            }
            Log.d("HYUN", String.valueOf(data1));
            addDeviceCallback.AddDevice(uid, type, cmd, data1);
        }
    };

    AddDeviceCallback addDeviceCallback;

    public iViewsClientRN(AddDeviceCallback addDeviceCallback) {
        this.addDeviceCallback = addDeviceCallback;
        SetUuid();
    }

    public void Start() {
        new Thread(clientRunnable).start();
    }

    // Random UUID padded with '0' to the 64 characters the native library expects
    private void SetUuid() {
        if(TextUtils.isEmpty(m_myUUID)) {
            m_myUUID = UUID.randomUUID().toString();
            // UUID strings are 36 characters, so this appends 28 zeros.
            while(m_myUUID.length() != 64)
                m_myUUID = m_myUUID + "0";
        }
    }

    protected void finalize() {

    }

    public interface AddDeviceCallback {
        void AddDevice(String uid, int type, int cmd, byte[] data);
    }
}

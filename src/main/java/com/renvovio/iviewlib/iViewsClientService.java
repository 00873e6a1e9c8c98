/*
 * Bound service that starts the native client on a background thread when created and rebroadcasts
 * every native callback as an intent for this app. The client id comes from getUuid, which keeps a
 * padded random UUID in the private "config" preferences so the same id is reused across launches.
 * Payloads are trimmed to their reported size and wrapped in a CallbackVo extra.
 */
package com.renvovio.iviewlib;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.UUID;

public class iViewsClientService extends Service {
    public static final String ACTION_ON_CLIENT_CALLBACK = "com.seltevan.petkeeper.api.ACTION_ON_CLIENT_CALLBACK";

    private MyBind myBind;

    @Override
    public void onCreate() {
        super.onCreate();
        myBind = new MyBind(this);

        new Thread(clientRunnable).start();
    }

    private Runnable clientRunnable = new Runnable() {
        @Override
        public void run() {
            iViewsClient.initLib(getUuid(), "LSI001", callback);
        }
    };

    /**
     * The first call pads a fresh 36-character UUID with 28 zeros to 64 and saves it with apply,
     * which writes asynchronously; later calls return the stored value.
     */
    private String getUuid() {
        SharedPreferences preferences = getSharedPreferences("config", Context.MODE_PRIVATE);
        String uuid = preferences.getString("uuid", null);
        if(TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            while(uuid.length() != 64)
                uuid = uuid + "0";
            System.out.println(uuid);
            System.out.println(uuid.length());
            SharedPreferences.Editor edit = preferences.edit();
            edit.putString("uuid", uuid);
            edit.apply();
        }
        System.out.println(uuid);
        return uuid;
    }

    private iViewsClient.iViewsClientCallback callback = new iViewsClient.iViewsClientCallback() {
        @Override
        public void callback(String uid, int type, int cmd, byte[] data, int size) {
            Intent broadCast = new Intent(ACTION_ON_CLIENT_CALLBACK);
            // setPackage limits delivery to receivers in this app.
            broadCast.setPackage(getPackageName());
            byte[] data1;
            if(size > 0) {
                data1 = Arrays.copyOf(data, size);
            }else {
                data1 = null;
            }
            broadCast.putExtra("CallbackVo", new CallbackVo(uid, type, cmd, data1));
            sendBroadcast(broadCast);
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return myBind;
    }



    /**
     * Handed to binding clients and gives them the service instance directly.
     */
    private class MyBind extends Binder {
        private iViewsClientService service;

        public MyBind(iViewsClientService service) {
            this.service = service;
        }

        public iViewsClientService getService() {
            return service;
        }
    }
}

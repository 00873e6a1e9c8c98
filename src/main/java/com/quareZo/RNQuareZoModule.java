/*
 * Lets React Native JavaScript scan for Bluetooth LE devices and send Wi-Fi credentials to one of
 * them. Init creates the scan service and registers a broadcast receiver. startScan fills devs,
 * SelectDevice connects to one entry by index, requestWifiList and SelectWifi browse the networks
 * that device reports, and requestConfigWifi sends credentials. Results arrive as broadcasts that
 * the receiver turns into JS events such as eBleDeviceList, eWifiList, eBleStatus and eConfigWifi.
 * The "key" emitted for each entry is its index in devs or wifis, and the Select methods take that
 * index back.
 */
package com.quareZo;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.quareZo.BLE.BleDeviceClient;
import com.quareZo.BLE.BleScanService;
import com.quareZo.BLE.ConfigRespVo;
import com.quareZo.BLE.WiFiVo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class RNQuareZoModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

    /**
     * Total config window in milliseconds (120 s); the timer counts up to it in 1000 ms steps.
     */
    private final static int configTimeout = 120 * 1000;

    private final ReactApplicationContext reactContext;

    /**
     * Static, so the selected device and the Wi-Fi entries below are shared by every instance of
     * this module; requestConfigWifi, stopConfigWifi and the status handler do nothing while it is
     * null.
     */
    private static BleDeviceClient mSelectDevice;
    /**
     * Credentials last sent by requestConfigWifi; the timer resends these and skips its tick while
     * this is null.
     */
    private static WiFiVo mConnectWifi;
    private static WiFiVo mSelectWifi;

    /**
     * Set true by the first scan result and reported with deviceNum by GetAll; deviceNum counts
     * every scan broadcast, including repeats of an address already listed.
     */
    boolean isScan ;
    int deviceNum;
    private BleScanService mBleScanService;

    /**
     * Devices found in the current scan, in discovery order; an entry's index is the key sent to
     * JS and accepted by SelectDevice, and startScan replacing the list makes earlier keys refer
     * to the new one.
     */
    private ArrayList<BleDeviceClient> devs = new ArrayList<BleDeviceClient>();
    /**
     * Networks reported by the selected device, deduplicated by name; indexes match the keys
     * SelectWifi takes.
     */
    private ArrayList<WiFiVo> wifis = new ArrayList<>();

    public RNQuareZoModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        this.reactContext.addLifecycleEventListener(this);
        isScan = false;
        deviceNum = 0;
    }

    /**
     * Emits a named event to JavaScript through the device event emitter; params may be null, as
     * for the scan-stop and Wi-Fi-end events.
     */
    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           @Nullable WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    /**
     * Registers the broadcast receiver without creating the scan service that Init also sets up.
     */
    @ReactMethod
    public void initWifiConfig() {
        registerAppReceiver();
    }

    private void registerAppReceiver() {
        // From API 33 the registration passes RECEIVER_NOT_EXPORTED, so broadcasts from other apps
        // are not delivered; older versions take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            reactContext.registerReceiver(receiver, getFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            reactContext.registerReceiver(receiver, getFilter());
        }
    }

    /**
     * Sends the SSID and password to the selected device and starts the countdown; does nothing if
     * no device has been selected.
     */
    @ReactMethod
    public void requestConfigWifi(String wifi, String pwd) {
        if (mSelectDevice == null) {
            return;
        }
        mConnectWifi = new WiFiVo(wifi, pwd);
        mSelectDevice.requestConfigWiFi(mConnectWifi);
        startTimer(wifi, pwd);
    }

    /**
     * Cancels the countdown and tells the device to stop; also called when a successful uid
     * arrives.
     */
    @ReactMethod
    public void stopConfigWifi() {
        cancelTimer();
        if (mSelectDevice != null) {
            mSelectDevice.requestStopConfig();
        }
    }

    @ReactMethod
    public void closeDevice() {
        if (mSelectDevice != null)
            mSelectDevice.close();
    }

    /**
     * Clears the previous list before asking the device, so incoming Wi-Fi broadcasts build a
     * fresh list.
     */
    @ReactMethod
    public void requestWifiList() {
        wifis = new ArrayList<>();
        if (mSelectDevice != null)
            mSelectDevice.requestWiFiList();
    }

    @ReactMethod
    public void SelectWifi(int index) {
        if (index >= wifis.size())
            return;
        mSelectWifi = wifis.get(index);
    }

    /**
     * Stops scanning first, even when the index is out of range, then connects to the device with
     * that key from eBleDeviceList; connection changes come back as eBleStatus.
     */
    @ReactMethod
    public void SelectDevice(int index) {
        stopScan();
        if (index >= devs.size())
            return;
        mSelectDevice = devs.get(index);
        mSelectDevice.connect();
    }

    @ReactMethod
    public void GetAll(Callback callback) {
        callback.invoke(isScan, deviceNum);
    }

    /**
     * Must run before startScan, stopScan or SelectDevice, which use the scan service created
     * here; resolves with no value once the receiver is registered.
     */
    @ReactMethod
    public void Init(Promise promise) {
        mBleScanService = new BleScanService(reactContext);

        registerAppReceiver();
        promise.resolve(null);
    }

    @ReactMethod
    public void startScan() {
        // Empties the list and emits it at once, so JS clears its view before new results arrive.
        devs = new ArrayList<BleDeviceClient>();
        sendEvent(reactContext, "eBleDeviceList", getBleDeviceList());
        mBleScanService.startScan();
    }

    @ReactMethod
    public void stopScan() {
        mBleScanService.stopScan();
    }

    private Timer timer;
    /**
     * Elapsed milliseconds in the current countdown, advanced on the Timer's own background
     * thread.
     */
    private int time;

    // Ticks every second: resends the Wi-Fi config every 20 s and emits the remaining seconds until timeout
    private void startTimer(final String wifi, final String pwd) {
        // Replacing an earlier timer restarts the countdown from zero instead of running two at
        // once.
        if (timer != null) timer.cancel();
        timer = new Timer();
        time = 0;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Example: ticks run at time 0, 1000, ..., 119000 and emit counts 120 down to 1;
                // the tick at 120000 cancels the timer and emits nothing.
                if (time >= configTimeout) {
                    cancelTimer();
                    return;
                }
                // Returning here skips the increment, so the countdown holds while credentials are
                // missing.
                if (null == mConnectWifi) {
                    return;
                }

                // Resends at 20, 40, 60, 80 and 100 s; the zero check skips the first tick because
                // requestConfigWifi has just sent once.
                if (time != 0 && time % (1000 * 20) == 0) {
                    mSelectDevice.requestConfigWiFi(mConnectWifi);
                }
                WritableMap param = Arguments.createMap();
                param.putString("count", String.valueOf((configTimeout - time) / 1000));
                sendEvent(reactContext, "eCountDown", param);
                time += 1000;
            }
        }, 0, 1000);
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            // Clearing the field lets startTimer and later cancels see that no timer is running.
            timer = null;
        }
    }

    @ReactMethod
    public void GetCountryFromSim(Callback callback) {
        TelephonyManager telephonyManager = (TelephonyManager) reactContext.getSystemService(Context.TELEPHONY_SERVICE);
        final String country = telephonyManager.getSimCountryIso();
        // Upper-cases the SIM's ISO country code, so "us" becomes "US".
        callback.invoke(country.toUpperCase());
    }

    @Override
    public String getName() {
        return "RNQuareZo";
    }

    /**
     * Builds {devices: [...]} with each index as the key; the whole list is resent on every
     * change.
     */
    private WritableMap getBleDeviceList() {
        if (devs == null) {
            return null;
        }
        WritableArray array = Arguments.createArray();
        for (int i = 0; i < devs.size(); i++) {
            array.pushMap(deviceToWritableMap(devs.get(i),i));
        }
        WritableMap param = Arguments.createMap();
        param.putArray("devices", array);
        return param;
    }

    private WritableMap getWifiList() {
        if (wifis == null) {
            return null;
        }
        WritableArray array = Arguments.createArray();
        for (int i = 0; i < wifis.size(); i++) {
            array.pushMap(wifiToWritableMap(wifis.get(i),i));
        }
        WritableMap param = Arguments.createMap();
        param.putArray("wifiList", array);
        return param;
    }

    /**
     * A null entry yields an empty map instead of being skipped, so positions stay aligned with
     * keys.
     */
    private WritableMap wifiToWritableMap(WiFiVo wiFiVo,int index) {
        WritableMap param = Arguments.createMap();
        if(wiFiVo != null){
            param.putString("name", wiFiVo.getName());
            param.putString("key", String.valueOf(index));
        }
        return param;
    }

    /**
     * id and address both carry the device address.
     */
    private WritableMap deviceToWritableMap(BleDeviceClient bleDeviceClient,int index){
        WritableMap param = Arguments.createMap();
        if(bleDeviceClient != null){
            param.putString("name",bleDeviceClient.getName());
            param.putString("address",bleDeviceClient.getAddress());
            param.putString("id",bleDeviceClient.getAddress());
            param.putString("key",String.valueOf(index));
        }
        return param;
    }

    /**
     * Same fields as the overload above, read directly from a platform BluetoothDevice.
     */
    private WritableMap deviceToWritableMap(BluetoothDevice device,int index) {
        WritableMap param = Arguments.createMap();
        if (device != null) {
            param.putString("name", device.getName());
            param.putString("address", device.getAddress());
            param.putString("id", device.getAddress());
            param.putString("key", String.valueOf(index));
        }
        return param;
    }

    private IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.quareZo.BLE.ACTION_ON_LE_SCANED");
        filter.addAction("com.quareZo.BLE.ACTION_ON_SCAN_STOP");
        filter.addAction("com.renvovio.hdsmartcam.bleconfig.BleDeviceClient.ACTION_ON_CONNECTION_STATUS_CHANGED");
        filter.addAction("com.renvovio.hdsmartcam.bleconfig.ACTION_CONFIG_WIFI_RESULT_RESP");
        filter.addAction("com.renvovio.hdsmartcam.bleconfig.ACTION_CONFIG_WIFI_RESP");
        filter.addAction("com.renvovio.hdsmartcam.bleconfig.ACTION_ON_RECEIVED_WIFI_END");
        filter.addAction("com.renvovio.hdsmartcam.bleconfig.ACTION_ON_RECEIVED_WIFI");
        return filter;
    }

    /**
     * Runs on the main thread for each registered action and routes it to a handler; actions not
     * listed in the switch are ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case "com.quareZo.BLE.ACTION_ON_LE_SCANED":
                    handlerBleScaned(intent);
                    break;
                case "com.quareZo.BLE.ACTION_ON_SCAN_STOP":
                    // The same event name carries a null payload at scan end.
                    sendEvent(reactContext, "eBleDeviceList", null);
                    break;
                case "com.renvovio.hdsmartcam.bleconfig.BleDeviceClient.ACTION_ON_CONNECTION_STATUS_CHANGED":
                    handlerBleStatusChanged(intent);
                    break;
                // The immediate config response produces no event; only the result response below
                // is reported.
                case "com.renvovio.hdsmartcam.bleconfig.ACTION_CONFIG_WIFI_RESP":
                    break;
                case "com.renvovio.hdsmartcam.bleconfig.ACTION_CONFIG_WIFI_RESULT_RESP":
                    handlerConfigResp(intent);
                    break;
                case "com.renvovio.hdsmartcam.bleconfig.ACTION_ON_RECEIVED_WIFI":
                    onReceiveWiFi(intent);
                    break;
                case "com.renvovio.hdsmartcam.bleconfig.ACTION_ON_RECEIVED_WIFI_END":
                    // The end broadcast may carry one last network, so it is processed before
                    // eWifiEnd is sent.
                    onReceiveWiFi(intent);
                    sendEvent(reactContext, "eWifiEnd", null);
                    break;
            }

        }
    };

    /**
     * Counts every result, then either updates the RSSI of a device already listed at that address
     * without emitting, or appends a new client and emits the full list.
     */
    private void handlerBleScaned(Intent intent) {
        deviceNum++;
        isScan = true;
        final Parcelable obj = intent.getParcelableExtra("EXTRA_DEVICE");
        // Defaults to -100 when the broadcast carries no RSSI.
        int rssi = intent.getIntExtra("EXTRA_RSSI", -100);
        if (obj instanceof BluetoothDevice) {
            BluetoothDevice dev = (BluetoothDevice) obj;
            for (int i = 0; i < devs.size(); i++) {
                BleDeviceClient bleDeviceClient = devs.get(i);
                if (bleDeviceClient.getAddress().equals(dev.getAddress())) {
                    bleDeviceClient.setRssi(rssi);
                    return;
                }
            }
            BleDeviceClient client = new BleDeviceClient(dev, reactContext);
            client.setRssi(rssi);
            devs.add(client);

            sendEvent(reactContext, "eBleDeviceList", getBleDeviceList());
        }
    }

    /**
     * Reports only changes for the selected device's address and reads the status from the client,
     * not the intent; any status other than connected is sent as disconnect.
     */
    private void handlerBleStatusChanged(Intent intent) {
        if (mSelectDevice == null) {
            return;
        }
        final String address = intent.getStringExtra("address");
        if (mSelectDevice != null && mSelectDevice.getAddress().equals(address)) {
            WritableMap param = Arguments.createMap();
            if (mSelectDevice.getStatus() == BleDeviceClient.STATUS_CONNECTED) {
                param.putString("status", "connect");
            } else {
                param.putString("status", "disconnect");
            }
            sendEvent(reactContext, "eBleStatus", param);
        }
    }



    /**
     * Status 0 with a non-empty uid ends the config and sends the uid, status 0 with an empty uid
     * sends nothing, 1 and 0xf0 send "fail", and other values are ignored.
     */
    private void handlerConfigResp(Intent intent){
        Serializable obj = intent.getSerializableExtra("ConfigRespVo");
        if (obj instanceof ConfigRespVo) {
            ConfigRespVo configRespVo = (ConfigRespVo) obj;
            final String uid = configRespVo.getUidString();
            final byte status = configRespVo.getStatus();

            WritableMap param = Arguments.createMap();
            switch (status) {
                case 0:
                    if (!TextUtils.isEmpty(uid)) {
                        stopConfigWifi();
                        param.putString("uid", uid);
                        sendEvent(reactContext, "eConfigWifi", param);
                    }
                    break;
                case 1:
                    param.putString("uid", "fail");
                    sendEvent(reactContext, "eConfigWifi", param);
                    break;
                // The cast is needed because status is a byte: 0xf0 as an int is 240, out of byte
                // range, while (byte) 0xf0 is -16.
                case (byte) 0xf0:
                    param.putString("uid", "fail");
                    sendEvent(reactContext, "eConfigWifi", param);
                    break;
            }
        }
    }

    /**
     * Adds a reported network unless one with the same name is listed, and emits the whole list
     * only when something was added.
     */
    private void onReceiveWiFi(Intent intent) {
        Serializable obj = intent.getSerializableExtra("WiFiVo");
        if (!(obj instanceof WiFiVo)) {
            return;
        }
        WiFiVo vo = (WiFiVo) obj;
        for (int i = 0; i < wifis.size(); i++) {
            if (wifis.get(i).getName().equals(vo.getName())) {
                return;
            }
        }
        wifis.add(vo);
        sendEvent(reactContext, "eWifiList", getWifiList());
    }

    @Override
    public void onHostResume() {
        // Activity `onResume`
    }

    @Override
    public void onHostPause() {
        // Activity `onPause`
    }

    @Override
    public void onHostDestroy() {
        // Activity `onDestroy`
    }

    @Override
    public void onCatalystInstanceDestroy() {
    }
}

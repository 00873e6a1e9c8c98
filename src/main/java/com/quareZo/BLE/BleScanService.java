/*
 * Wraps the device's Bluetooth LE scanner and turns its events into app-wide broadcasts. Each scan
 * result becomes an ACTION_ON_LE_SCANED intent carrying the device and its RSSI. stopScan sends
 * ACTION_ON_SCAN_STOP even when no scanner could be reached. startScan and stopScan share one
 * callback field, so a stop ends the scan that the earlier start began.
 */
package com.quareZo.BLE;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BleScanService {
    public static final String ACTION_ON_LE_SCANED = "com.quareZo.BLE.ACTION_ON_LE_SCANED";
    public static final String ACTION_ON_SCAN_STOP = "com.quareZo.BLE.ACTION_ON_SCAN_STOP";

    private String TAG = "BleScanService>>";
    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;

    public BleScanService(Context c) {
        this.mContext = c;
        BluetoothManager bluetoothManager = (BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
    }

    public void startScan() {
        BluetoothLeScanner scanner = getScanner();
        // getScanner gives null when there is no adapter, and Android's getBluetoothLeScanner also
        // gives null while Bluetooth is off.
        if (scanner != null) {
            scanner.startScan(scanCallback);
        }
    }

    public void stopScan() {
        BluetoothLeScanner scanner = getScanner();
        if (scanner != null) {
            // The platform matches a stop to its scan by callback instance, so this must be the
            // same object that startScan passed.
            scanner.stopScan(scanCallback);
        }
        // Sent whether or not a scanner was found, so listeners always learn the scan has ended.
        mContext.sendBroadcast(new Intent(ACTION_ON_SCAN_STOP));
    }

    private BluetoothLeScanner getScanner() {
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "getScanner: no adapter");
            return null;
        }
        return mBluetoothAdapter.getBluetoothLeScanner();
    }

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Intent intent = new Intent(ACTION_ON_LE_SCANED);
            // Receivers read these by the keys "EXTRA_DEVICE", which holds a parcelable device,
            // and "EXTRA_RSSI", which holds an int.
            intent.putExtra("EXTRA_DEVICE", result.getDevice());
            intent.putExtra("EXTRA_RSSI", result.getRssi());
            mContext.sendBroadcast(intent);
        }
    };
}

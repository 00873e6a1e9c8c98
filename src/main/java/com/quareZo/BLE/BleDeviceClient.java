/*
 * Wraps one BLE peripheral. It connects over GATT, finds a control service, turns on notifications
 * for the service's notify characteristic, and swaps framed byte packets with the device to scan
 * for and configure Wi-Fi. Writes and notification setup are queued as BleRequest objects. A
 * worker runnable, started when the link comes up, runs them one at a time; it waits on its own
 * monitor while the queue is empty and exits once connectionStatus is no longer connected.
 * Incoming notifications are joined into frames that begin 0xAB 0xCD and end 0x0A 0x0D, then sent
 * out as broadcast intents chosen by the command byte at offset 5. Configuration payloads go out
 * in 18-byte chunks, and each chunk after the first waits for a confirm frame.
 */
package com.quareZo.BLE;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class BleDeviceClient {
    /**
     * Values for status, this client's own connection state. It is kept apart from
     * connectionStatus, which holds BluetoothProfile state values.
     */
    public static final int STATUS_DISCONNECTED = -1;
    public static final int STATUS_CONNECTING = 0;
    public static final int STATUS_CONNECTED = 1;

    /**
     * Broadcast through mContext by handlerGroupData. The config-result action carries a
     * ConfigRespVo extra, and the two received-Wi-Fi actions carry a WiFiVo extra.
     */
    public static final String ACTION_CONFIG_WIFI_RESP = "com.renvovio.hdsmartcam.bleconfig.ACTION_CONFIG_WIFI_RESP";
    public static final String ACTION_CONFIG_WIFI_RESULT_RESP = "com.renvovio.hdsmartcam.bleconfig.ACTION_CONFIG_WIFI_RESULT_RESP";
    public static final String ACTION_ON_RECEIVED_WIFI = "com.renvovio.hdsmartcam.bleconfig.ACTION_ON_RECEIVED_WIFI";
    public static final String ACTION_ON_RECEIVED_WIFI_END = "com.renvovio.hdsmartcam.bleconfig.ACTION_ON_RECEIVED_WIFI_END";
    /**
     * Sent when a split frame is not completed within groupTimeoutMs, or when its pieces overrun
     * the declared length.
     */
    public static final String ACTION_GROUP_TIMEOUT = "com.renvovio.hdsmartcam.bleconfig.ACTION_GROUP_TIMEOUT";
    public static final String ACTION_GROUP_FAILED = "com.renvovio.hdsmartcam.bleconfig.ACTION_GROUP_FAILED";

    /**
     * Always sent with an "address" extra. It fires on connect timeout, on a failed or dropped
     * connection, and after the notification descriptor write completes.
     */
    public static final String ACTION_ON_CONNECTION_STATUS_CHANGED="com.renvovio.hdsmartcam.bleconfig.BleDeviceClient.ACTION_ON_CONNECTION_STATUS_CHANGED";


    private static final String OAD_SERVICE_UUID="f000ffc0-0451-4000-b000-000000000000";
    private static final String OAD_IDENTIFY_UUID="f000ffc1-0451-4000-b000-000000000000";
    private static final String OAD_BLOCK_UUID="f000ffc2-0451-4000-b000-000000000000";

    private static final String INFO_SERVICE_UUID="0000180a-0000-1000-8000-00805f9b34fb";
    private static final String INFO_SYSTEM_ID_UUID="00002a23-0000-1000-8000-00805f9b34fb";
    private static final String INFO_MODEL_UUID="00002a24-0000-1000-8000-00805f9b34fb";
    private static final String INFO_SERIAL_UUID="00002a25-0000-1000-8000-00805f9b34fb";
    private static final String INFO_FIRMWARE_UUID="00002a26-0000-1000-8000-00805f9b34fb";
    private static final String INFO_HARDWARE_UUID="00002a27-0000-1000-8000-00805f9b34fb";
    private static final String INFO_SOFTWARE_UUID="00002a28-0000-1000-8000-00805f9b34fb";
    private static final String INFO_MANUFACTURER_UUID="00002a29-0000-1000-8000-00805f9b34fb";


    /**
     * Service that carries every packet. controlCharacteristic looks up its write and notify
     * characteristics by these UUIDs on each call.
     */
    public static final String CONTROL_SERVICE_UUID="0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String CONTROL_WRITE_UUID="0000fff1-0000-1000-8000-00805f9b34fb";
    public static final String CONTROL_READ_UUID="0000fff3-0000-1000-8000-00805f9b34fb";
    public static final String CONTROL_NOTIFY_UUID="0000fff4-0000-1000-8000-00805f9b34fb";



    /**
     * Descriptor that setCharacteristicNotification writes to switch notifications on or off at
     * the device.
     */
    public static final String CLIENT_CHARACTERISTIC_CONFIG="00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Largest chunk handed to write() by sendDataPackage. For example, a 40-byte payload goes out
     * as chunks of 18, 18 and 4 bytes.
     */
    private static final int MAX_PCK_SIZE=18;

    private String TAG = "BleDeviceClient>>";
    private BluetoothDevice device;
    private String name = "";
    /**
     * Set to connecting by connect(), to connected or disconnected by the GATT callback, and to
     * disconnected by close(). connect() only proceeds while this is STATUS_DISCONNECTED.
     */
    private int status=STATUS_DISCONNECTED;
    private BluetoothAdapter mBluetoothAdapter;


    private BluetoothGatt bluetoothGatt;
    private BluetoothGattCharacteristic controlWriteCharacteristic;
    private BluetoothGattCharacteristic controlNotifyCharacteristic;


    private int battery;

    /**
     * Time of the last queued write. write() uses it to keep at least minSpaceWriteTime ms between
     * writes.
     */
    private long lastWriteTime=0;

    /**
     * Time the worker last ran a request. requestCharacteristic uses it to keep requests at least
     * minTime ms apart.
     */
    private long requestTime=0;



    private int rssi=-100;





    private boolean isFirst=true;
    /**
     * Holds the BluetoothProfile state from the last successful callback. The request worker loops
     * only while this equals STATE_CONNECTED, and close() sets it to disconnected so the loop
     * ends.
     */
    private int connectionStatus=STATUS_CONNECTING;
    /**
     * Set to writing when a write is queued, to failed when writeCharacteristic returns a negative
     * value, and to success in onCharacteristicRead.
     */
    private int writeResult;

    private Context mContext;

    /**
     * Time allowed for every piece of a split frame to arrive; after that TAG_GROUP_TIMEOUT throws
     * the partial frame away.
     */
    private int groupTimeoutMs=5000;



    private static final int TAG_CONNECT_TIMEOUT=0;
    private static final int TAG_GROUP_TIMEOUT=1;

    /**
     * Bound to the looper of the thread that builds this client, so both timeout cases below run
     * on that thread.
     */
    private Handler handler=new Handler(Looper.myLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                // Posted 10 s ahead by connect() and removed by any connection-state callback. It
                // only fires if the stack never answered.
                case TAG_CONNECT_TIMEOUT:
                    Log.d(TAG, "TAG_CONNECT_TIMEOUT: ");
                    BleDeviceClient.this.close();
                    status = STATUS_DISCONNECTED;
                    Intent intent=new Intent(ACTION_ON_CONNECTION_STATUS_CHANGED);
                    intent.putExtra("address",getAddress());
                    mContext.sendBroadcast(intent);
                    break;
                // Drops the partial frame so that the next notification is read as a new header.
                case TAG_GROUP_TIMEOUT:
                    BleDeviceClient.this.initGroup();
                    mContext.sendBroadcast(new Intent(ACTION_GROUP_TIMEOUT));
                    break;
            }
        }
    };


    /**
     * initBluetooth runs before the name is copied. A null device leaves the name empty and makes
     * getAddress return "".
     */
    public BleDeviceClient(BluetoothDevice device,Context c) {
        this.device = device;
        this.mContext=c;
        initBluetooth();
        if (device!=null)
        this.name=device.getName();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Disconnects and releases the GATT handle, then wakes the worker through the requestThread
     * monitor. The worker sees a non-connected state, leaves its loop and clears the queue. This
     * is called both from callbacks and from the connect timeout.
     */
    public void close() {
        if (bluetoothGatt!=null){
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            Log.e(TAG, "close: " );
        }else{
            Log.d(TAG, "close: null");
        }
        connectionStatus=BluetoothProfile.STATE_DISCONNECTED;
        synchronized (requestThread){
            requestThread.notifyAll();
        }
        this.status=STATUS_DISCONNECTED;


    }
    /**
     * Runs on a new thread because write() may sleep to keep writes apart. The device replies with
     * one 0xAA frame per network, handled in handlerGroupData.
     */
    public void requestWiFiList(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] data= DataController.requestWiFiList();
                BleDeviceClient.this.write(data);
            }
        }).start();
    }
    public void requestStopConfig(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] data=DataController.requestStopConfig();
                BleDeviceClient.this.write(data);
            }
        }).start();
    }
    /**
     * Loads the whole encoded config into mSendDataPackage and sends only the first chunk. Each
     * later chunk is sent when an 0xAF confirm frame arrives. Calling this again replaces any
     * buffer still pending.
     */
    public void requestConfigWiFi(WiFiVo v){
        byte[] data=DataController.configWiFi(v);
        mSendDataPackage.initSendTask(data);
        new Thread(sendDataPackageTask).start();

    }
    /**
     * Cursor over one outgoing payload: sendIndex counts the bytes already handed out, out of
     * sendTotalLen.
     */
    private class sendDataPackage {
        int sendTotalLen=0;
        int sendIndex=0;
        byte[] sendBuffer=new byte[0];

        public void clearSendFlags(){
            sendTotalLen=0;
            sendIndex=0;
            sendBuffer=new byte[0];
        }
        public void initSendTask(byte[] data){
            sendTotalLen=data.length;
            sendIndex=0;
            sendBuffer=data;
        }
        /**
         * Returns the next chunk and moves the cursor. For a 40-byte buffer, successive calls
         * return bytes 0–17, then 18–35, then 36–39. With an empty buffer it returns an empty
         * array.
         */
        public byte[] getSendData(){
            byte[] buff=new byte[0];
            if (sendBuffer.length==0){

                return buff;
            }
            int len=sendTotalLen-sendIndex>MAX_PCK_SIZE?MAX_PCK_SIZE:sendTotalLen-sendIndex;

            sendIndex+=len;
            buff=Arrays.copyOfRange(sendBuffer,sendIndex-len,sendIndex);
            return buff;
        }

        /**
         * False when nothing is loaded or every byte has been handed out. A buffer of exactly 18
         * bytes is finished after one chunk.
         */
        public boolean needSend(){
            if (sendBuffer.length==0)
                return false;
            if (sendTotalLen==0)
                return false;
            return sendTotalLen!=sendIndex;
        }
    }

    private sendDataPackage mSendDataPackage=new sendDataPackage();
    /**
     * Sends at most one chunk per run. It is started once by requestConfigWiFi and again for each
     * confirm frame.
     */
    private Runnable sendDataPackageTask=new Runnable() {
        @Override
        public void run() {
            if (mSendDataPackage.needSend()){
                BleDeviceClient.this.write(mSendDataPackage.getSendData());
            }
        }
    };

    private int minSpaceWriteTime=20;
    private int writeTimeoutMs = 3000;
    /**
     * Does not write directly. It sets the value on the write characteristic and queues a write
     * request for the worker. It returns 1 once queued, or -1 when there is no GATT handle or the
     * control service has not been discovered.
     */
    public int write(byte[] data){
        long nowTime=System.currentTimeMillis();
        // For example, if the last write was 5 ms ago, this sleeps 15 ms so that at least 20 ms
        // pass between writes.
        if (nowTime-lastWriteTime<minSpaceWriteTime){
            try {
                Thread.sleep(minSpaceWriteTime-(nowTime-lastWriteTime));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }


        BluetoothGattCharacteristic c=controlCharacteristic(CONTROL_WRITE_UUID);
        if (c!=null){
            c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            c.setValue(data);
            lastWriteTime=System.currentTimeMillis();
            getOrAddRequest(new BleRequest(c,true,BleRequest.TYPE_WRITE));
            writeResult=BleRequest.REQUEST_STATUS_WRITING;
            return 1;

        }
        return -1;
    }

    private BluetoothGattCallback gattCallback=new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // Any reply from the stack, success or not, cancels the pending connect timeout.
            handler.removeMessages(TAG_CONNECT_TIMEOUT);
            if (status== BluetoothGatt.GATT_SUCCESS){
                Log.d(TAG, "onConnectionStateChange: "+newState);

                connectionStatus=newState;
                switch (newState){
                    case BluetoothProfile.STATE_CONNECTED:
                        BleDeviceClient.this.status=STATUS_CONNECTED;

                        // The worker is started before discovery so that the notification request
                        // queued in onServicesDiscovered is picked up. The worker depends on
                        // connectionStatus having just been set to connected.
                        new Thread(requestThread).start();
                        BleDeviceClient.this.discoverServices();



                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        // The broadcast goes out before close(). The worker then exits because
                        // close() sets connectionStatus to disconnected.
                        BleDeviceClient.this.status=STATUS_DISCONNECTED;
                        Intent intent=new Intent(ACTION_ON_CONNECTION_STATUS_CHANGED);
                        intent.putExtra("address",getAddress());
                        mContext.sendBroadcast(intent);
                        BleDeviceClient.this.close();
                        break;
                    case BluetoothProfile.STATE_CONNECTING:

                        BleDeviceClient.this.status=STATUS_CONNECTING;
                        break;
                    default:
                        break;
                }
            }else{
                // On a non-success status the client closes first and then reports. Receivers see
                // status already set to disconnected.
                Log.e(TAG, "onConnectionStateChange: "+status+">>"+newState);
                BleDeviceClient.this.close();
                Intent intent=new Intent(ACTION_ON_CONNECTION_STATUS_CHANGED);
                intent.putExtra("address",getAddress());
                mContext.sendBroadcast(intent);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Log.e(TAG, "onServicesDiscovered: " );
            BleDeviceClient.this.getServices(gatt);
            BleDeviceClient.this.openNotification();

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            BleDeviceClient.this.signWriteSuccess();
            BleDeviceClient.this.handlerCharacteristicChanged(gatt,characteristic);
            Log.e(TAG, "onCharacteristicRead: " );


        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.d(TAG, "onCharacteristicWrite>>"+ Utils.bytesToHexString(characteristic.getValue()));
            Log.d(TAG, "onCharacteristicWrite>>: "+status);

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            BleDeviceClient.this.handlerCharacteristicChanged(gatt,characteristic);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Log.d(TAG, "onDescriptorWrite: "+descriptor.getUuid().toString());
            BleDeviceClient.this.requestConnectionPriority();
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            Log.e(TAG, "onReliableWriteCompleted: ");
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            Log.e(TAG, "onReadRemoteRssi: " );
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            Log.e(TAG, "onMtuChanged: ");
        }
    };



    /**
     * Holds the object lock, so it cannot overlap frame parsing or queue access. It resolves the
     * device again from the adapter by its address. The 10 s timeout is posted before connectGatt,
     * and autoConnect is false, so the stack makes a single direct attempt.
     */
    public boolean connect(){
        synchronized (this){
            if (status!=STATUS_DISCONNECTED){
                return false;
            }
            // An empty address is not null, so only a missing adapter stops the attempt at this
            // point.
            if (mBluetoothAdapter==null||getAddress()==null){
                return false;
            }
            status=STATUS_CONNECTING;
            device=mBluetoothAdapter.getRemoteDevice(getAddress());
            if (device==null)
                return false;
            handler.sendEmptyMessageDelayed(TAG_CONNECT_TIMEOUT,10*1000);
            bluetoothGatt=device.connectGatt(mContext,false,gattCallback);
            isFirst=true;
            if (bluetoothGatt!=null){
                Log.d(TAG, "connect: true");
                return true;
            }

        }
        return false;
    }
    public  String getAddress(){
        if (device!=null)
            return device.getAddress();
        return "";
    }
    public String getName(){
        return name;
    }
    /**
     * Calls the hidden refresh method on BluetoothGatt through reflection. It returns false when
     * there is no handle, the method is absent, or the call throws.
     */
    private boolean refresh() {
        boolean rs=false;
        try {
            if (bluetoothGatt!=null){
                Method m=bluetoothGatt.getClass().getMethod("refresh");
                if (m!=null){
                    rs=(boolean)(m.invoke(bluetoothGatt));
                }
            }

        }
        catch(Exception e) {
            Log.e("refreshServices()", "An exception occured while refreshing device");
        }
        return rs;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public int getStatus() {
        return status;
    }


    /**
     * When BLE or an adapter is missing, this shows a toast and leaves mBluetoothAdapter null,
     * which later makes connect() return false. An adapter that is turned off is asked to turn on.
     */
    private void initBluetooth() {

        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(mContext, "BLE not support", Toast.LENGTH_SHORT).show();
            return;
        }

        final BluetoothManager bluetoothManager =
                (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        if (mBluetoothAdapter == null) {
            Toast.makeText(mContext, "Bluetooth not support", Toast.LENGTH_SHORT).show();
            return;
        }

        if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
            mBluetoothAdapter.enable();
        }
    }
    /**
     * Returns null until service discovery has filled in the GATT service list, and when the
     * device lacks the control service or the requested characteristic.
     */
    private BluetoothGattCharacteristic controlCharacteristic(String uuid){
        if (bluetoothGatt!=null){
            BluetoothGattService service=bluetoothGatt.getService(UUID.fromString(CONTROL_SERVICE_UUID));
            if (service!=null){
                return service.getCharacteristic(UUID.fromString(uuid));
            }
        }
        return null;
    }


    private void signWriteSuccess(){
        writeResult=BleRequest.REQUEST_STATUS_SUCCESS;
    }

    private void discoverServices(){
        if (bluetoothGatt!=null){
            bluetoothGatt.discoverServices();
        }
    }
    /**
     * Compares UUIDs as strings. UUID.toString gives lowercase hex, which matches the lowercase
     * constants above. Services other than the control service are ignored.
     */
    public void getServices(BluetoothGatt gatt){
        List<BluetoothGattService> services = gatt.getServices();
        for (int i=0;i<services.size();i++){
            BluetoothGattService bluetoothGattService=services.get(i);
            String uuid=bluetoothGattService.getUuid().toString();
            switch (uuid){
                case CONTROL_SERVICE_UUID:

                    List<BluetoothGattCharacteristic> characteristics=bluetoothGattService.getCharacteristics();
                    for (int ii=0;ii<characteristics.size();ii++){
                        BluetoothGattCharacteristic bluetoothGattCharacteristic=characteristics.get(ii);
                        String cUuid=bluetoothGattCharacteristic.getUuid().toString();
                        switch (cUuid){
                            case CONTROL_WRITE_UUID:
                                controlWriteCharacteristic=bluetoothGattCharacteristic;
                                break;
                            case CONTROL_NOTIFY_UUID:
                                controlNotifyCharacteristic=bluetoothGattCharacteristic;
                                break;
                        }
                    }
                    break;
            }

        }
    }
    /**
     * Broadcasts the connection change first and then asks for a high-priority link. That request
     * exists only from API 21, so older devices just return false.
     */
    private boolean requestConnectionPriority(){
        Intent intent=new Intent(ACTION_ON_CONNECTION_STATUS_CHANGED);
        intent.putExtra("address",getAddress());
        mContext.sendBroadcast(intent);
        if (bluetoothGatt!=null&&Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            boolean result=bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            Log.d(TAG, "requestConnectionPriority: "+result);
            return result;
        }

        return false;
    }
    /**
     * Does nothing if discovery did not find the notify characteristic. In that case no descriptor
     * write happens and onDescriptorWrite never sends its broadcast.
     */
    private void openNotification(){
        BluetoothGattCharacteristic c=controlCharacteristic(CONTROL_NOTIFY_UUID);

        if (c==null)
            return;


        getOrAddRequest(new BleRequest(c,true,BleRequest.TYPE_NOTIFY));
    }
    private boolean isGroup=false;
    private int length=0;
    /**
     * Resets frame reassembly: clears collected bytes, the expected length and the in-progress
     * flag.
     */
    private void initGroup(){
        this.buffer.clear();
        this.length=0;
        this.isGroup=false;
    }


    // Packets start with 0xAB 0xCD and end with 0x0A 0x0D; longer ones arrive split over several notifications
    private void handlerCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic){
        // Holding the object lock keeps reassembly from interleaving with connect and queue
        // operations that use the same lock.
        synchronized (this){
            byte[] buff=characteristic.getValue();
            Log.d(TAG, "handlerCharacteristicChanged: "+Utils.bytesToHexString(buff));
            if (buff==null)
                return;
            // Fast path: a whole frame that arrives in one notification is handled at once and
            // leaves any group in progress untouched.
            if (buff.length>4){
                if (buff[0]==(byte) 0xAB&&buff[1]==(byte) 0xCD){
                    if (buff[buff.length - 2] == (byte) 0x0A && buff[buff.length - 1] == (byte) 0x0D) {
                        handlerGroupData(buff);
                        return;
                    }
                }
            }

            // A new group needs a header of at least 10 bytes starting 0xAB 0xCD. Anything else
            // resets state and is dropped.
            if (!this.isGroup) {
                if (buff.length >= 10) {
                    if (buff[0] == (byte) 0xAB && buff[1] == (byte) 0xCD) {
                        this.buffer.clear();
                        isGroup = true;
                        // Expected total length is bytes 3 and 4 read low byte first, plus 7. For
                        // example, 0x31 0x00 gives 49 + 7 = 56, the size of a Wi-Fi entry frame.
                        length = (buff[3] & 0xFF)
                                + (buff[4] & 0xFF) * 256
                                + 7;
                        buffer.add(buff);

                        handler.sendEmptyMessageDelayed(TAG_GROUP_TIMEOUT,groupTimeoutMs);
                        Log.d(TAG, "WIFI HEAD: "+length);
                    } else {
                        Log.e(TAG, "handlerCharacteristicChanged: head error 1");
                        this.initGroup();
                    }
                } else {
                    Log.e(TAG, "handlerCharacteristicChanged: head error 2");
                    this.initGroup();

                }
            } else {
                // A piece is accepted only if it does not push the collected bytes past the
                // expected length.
                if (length >= buffer.length() + buff.length) {
                    buffer.add(buff);
                    // The frame is complete only when the length is met exactly and the last piece
                    // ends 0x0A 0x0D. Otherwise the group stays open until more pieces arrive or
                    // the timeout fires.
                    if (length == buffer.length()
                            && buff[buff.length - 1] == (byte)0x0D
                            && buff[buff.length - 2] == (byte)0x0A) {
                        this.isGroup=false;
                        handler.removeMessages(TAG_GROUP_TIMEOUT);
                        handlerGroupData(buffer.data());
                    } else {
                        Log.d(TAG, "handlerCharacteristicChanged: error 3");
                    }
                } else {

                    Log.e(TAG, "handlerCharacteristicChanged: ERROR 4 " +
                            buffer.length() + ">>" + buff.length);
                    // An overrun cancels the group timeout, discards the partial frame and tells
                    // listeners that the group failed.
                    handler.removeMessages(TAG_GROUP_TIMEOUT);
                    initGroup();
                    Intent intent=new Intent(ACTION_GROUP_FAILED);
                    mContext.sendBroadcast(intent);
                }
            }

        }
    }



    /**
     * Dispatches a complete frame on its command byte at offset 5. Frames under 10 bytes and
     * unknown commands are ignored.
     */
    private void handlerGroupData(byte[] buff){
        if (buff==null)
            return;
        if (buff.length<10)
            return;
        Log.d(TAG, "handlerGroupData: "+Utils.bytesToHexString(buff));
        switch (buff[5]){

            case (byte)0xA2:
                // A 31-byte reply carries 20 bytes of network data at offsets 6–25 and a status
                // code at 26. A 0xA2 frame of any other length is reported as a plain response
                // with no extras.
                if (buff.length==31){
                    byte[] wifiBuff= Arrays.copyOfRange(buff,6,26);
                    byte statusCode=buff[26];
                    Intent intent=new Intent(ACTION_CONFIG_WIFI_RESULT_RESP);
                    intent.putExtra("ConfigRespVo",new ConfigRespVo(wifiBuff,statusCode));
                    mContext.sendBroadcast(intent);
                }else{
                    Intent intent=new Intent(ACTION_CONFIG_WIFI_RESP);
                    mContext.sendBroadcast(intent);
                }
                break;
            case (byte)0xAA:


                // Each network arrives as a 56-byte frame. Offsets 6 and 7 are its index and the
                // total count. Offsets 8–51 (44 bytes) are parsed, and the last 4 bytes are
                // skipped.
                if (buff.length!=56){
                    Log.e(TAG, "handlerGroupData: wifi error" );

                    return;
                }
                int index=buff[6]&0xFF;
                int total=buff[7]&0xFF;

                WiFiVo vo=parseWiFi(Arrays.copyOfRange(buff,8,buff.length-4));

                Intent intent=new Intent();
                intent.putExtra("WiFiVo",vo);
                // The entry whose index reaches total is sent with the END action. For example,
                // index 3 of 3 ends the list, while 2 of 3 does not.
                if (index<total){
                    intent.setAction(ACTION_ON_RECEIVED_WIFI);
                }else{
                    intent.setAction(ACTION_ON_RECEIVED_WIFI_END);

                }
                mContext.sendBroadcast(intent);

                Log.d(TAG, "WIFI : "+index+">>"+total+">>"+(vo!=null?vo.getName():"null"));
                break;
            case (byte)0xAF:
                // An 11-byte frame with 1 at offset 6 confirms the last chunk and triggers the
                // next one if any bytes remain.
                if (buff.length==11){
                    if (buff[6]==1){
                        Log.d(TAG, "handlerGroupData: confirm");
                        if (mSendDataPackage.needSend()){
                            new Thread(sendDataPackageTask).start();
                        }
                    }
                }
                break;
        }
    }
    /**
     * Splits a 44-byte entry into name (0–31), level (32), subType (33), MAC (34–39), wifiType
     * (40) and the last three bytes (41–43). Any other length, or null, gives null, which
     * handlerGroupData still broadcasts.
     */
    private WiFiVo parseWiFi(byte[] buff){
        if (buff!=null){
            if (buff.length==42+2) {
                byte[] nameBuff=Arrays.copyOfRange(buff,0,32);
                byte level=buff[32];
                byte subType=buff[33];
                byte[] macBuff=Arrays.copyOfRange(buff,34,40);
                byte wifiType=buff[40];
                byte[] subBuff=Arrays.copyOfRange(buff,buff.length-3,buff.length);
                return new WiFiVo(nameBuff,level,subType,macBuff,wifiType,subBuff);
            }
        }
        Log.d(TAG, "parseWiFi: "+(buff!=null?buff.length:"null"));
        return null;
    }


    /**
     * Collects the pieces of a split frame. It is cleared at each new header and by initGroup.
     */
    private ByteBuffer buffer=new ByteBuffer(500);

    /**
     * Returns 1 if the read was started, 0 if the stack refused it, and -1 without a GATT handle.
     */
    private int readCharacteristic(BluetoothGattCharacteristic character) {
        synchronized (this) {
            if (bluetoothGatt != null) {
                return bluetoothGatt.readCharacteristic(character) ? 1 : 0;
            }
            return -1;
        }
    }

    /**
     * Same result codes as readCharacteristic. The written bytes are whatever write() last set on
     * the characteristic.
     */
    private int writeCharacteristic(BluetoothGattCharacteristic character) {
        synchronized (this) {
            if (bluetoothGatt != null) {
                boolean result = bluetoothGatt.writeCharacteristic(character);
                Log.d(TAG, "writeCharacteristic: " + result + ">>" + Utils.bytesToHexString(character.getValue()));
                return result ? 1 : 0;
            }
            return -1;
        }
    }

    /**
     * Turns on local delivery and then writes the config descriptor. Completing that write leads
     * to onDescriptorWrite. It returns -1 without an adapter or handle, and 0 on refusal or an
     * exception.
     */
    private int setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                                     boolean enable) {
        if (mBluetoothAdapter == null || bluetoothGatt == null) {
            return -1;
        }

        // ENABLE_NOTIFICATION_VALUE flag tells Bluetooth to listen to notifying characteristics
        try {
            boolean success = bluetoothGatt.setCharacteristicNotification(characteristic, enable);
            BluetoothGattDescriptor descriptor =
                    characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
            if (descriptor !=null){
                if (enable) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                } else {
                    descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                }
                bluetoothGatt.writeDescriptor(descriptor);

            }
            return success ? 1 : 0;
        }
        catch(Exception ignore) {
            System.out.println(
                    "BluetoothLeService >>>setCharacteristicNotification() characteristic.getDescriptor Exception ");
        }
        return 0;
    }
    /**
     * FIFO of pending GATT operations, filled by write() and openNotification and emptied by the
     * worker.
     */
    private LinkedList<BleRequest> requestQueue=new LinkedList<>();
    private long minTime=20;
    /**
     * Serves two roles: a non-null request is appended and the worker is woken, while null pops
     * and returns the head, or null when the queue is empty.
     */
    public BleRequest getOrAddRequest(BleRequest data){
        synchronized (this){
            if (data!=null){
                requestQueue.add(data);
                synchronized (requestThread){
                    requestThread.notifyAll();
                }

            }else{
                if (requestQueue!=null&&requestQueue.size()>0)
                    data=requestQueue.removeFirst();
            }
            return data ;
        }
    }
    /**
     * Holds the object lock while it sleeps out the 20 ms gap, so parsing and queueing wait
     * meanwhile. It returns -1 for a request with no characteristic. A notify request always
     * returns -1 because its result is not stored.
     */
    private int requestCharacteristic(BleRequest request){
        synchronized (this){
            long nowTime=System.currentTimeMillis();
            if (nowTime-requestTime<minTime){
                try {
                    Thread.sleep(minTime-(nowTime-requestTime));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
            requestTime=System.currentTimeMillis();

            int result=-1;
            if (request.characteristic==null)
                return -1;
            switch (request.type){
                case BleRequest.TYPE_READ:
                    result=BleDeviceClient.this.readCharacteristic(request.characteristic);
                    break;
                case BleRequest.TYPE_WRITE:
                    result= BleDeviceClient.this.writeCharacteristic(request.characteristic);
                    if (result<0){
                        writeResult=BleRequest.REQUEST_STATUS_FAILED;
                    }
                    break;
                case BleRequest.TYPE_NOTIFY:
                    BleDeviceClient.this.setCharacteristicNotification(request.characteristic,request.notifyEnable);
                    break;
            }
            return result;
        }
    }

    /**
     * Worker loop started on each connect. While connected it takes one request at a time, and
     * when the queue is empty it waits on this runnable's monitor until woken.
     */
    private Runnable requestThread=new Runnable() {
        @Override
        public void run() {
            while (BleDeviceClient.this.connectionStatus==BluetoothProfile.STATE_CONNECTED){

                if (requestQueue.size()>0){
                    BleRequest request=getOrAddRequest(null);
                    if (request!=null)
                        BleDeviceClient.this.requestCharacteristic(request);
                }else{
                    synchronized (requestThread){
                        try {
                            // Rechecks the queue and the state while holding the monitor, because
                            // getOrAddRequest and close() call notifyAll on the same monitor. A
                            // wake-up sent between the outer check and the wait is therefore not
                            // lost.
                            if (requestQueue.size()==0&&connectionStatus==BluetoothProfile.STATE_CONNECTED)
                                requestThread.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Clears leftover requests on exit so that a later connection does not run operations
            // queued for the old one.
            requestQueue.clear();
        }
    };

    public int getBattery() {
        return battery;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRssi() {
        return rssi;
    }

    public BleDeviceClient setRssi(int rssi) {
        this.rssi = rssi;
        return this;
    }
    /**
     * Inner class with a private constructor, so requests can only be created by this client.
     * REQUEST_STATUS values are used for writeResult, and TYPE values choose the operation in
     * requestCharacteristic.
     */
    public class BleRequest{
        public static final int REQUEST_STATUS_NULL=-1;
        public static final int REQUEST_STATUS_SUCCESS=1;
        public static final int REQUEST_STATUS_FAILED=0;
        public static final int REQUEST_STATUS_TIMEOUT=-2;
        public static final int REQUEST_STATUS_WRITING=-3;
        public static final int TYPE_READ=0;
        public static final int TYPE_WRITE=1;
        public static final int TYPE_NOTIFY=2;
        private BluetoothGattCharacteristic characteristic;
        private boolean notifyEnable=false;
        private int type;

        private BleRequest(BluetoothGattCharacteristic characteristic, boolean notifyEnable,int type) {
            this.characteristic = characteristic;
            this.notifyEnable = notifyEnable;
            this.type=type;
        }
    }
}

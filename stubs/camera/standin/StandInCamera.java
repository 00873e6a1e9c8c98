// Stand-in for the camera robot, the device side of its Bluetooth LE link, played through Robolectric's Bluetooth:
// found by a scan, it accepts the GATT link, lists the networks it is given and answers a Wi-Fi config with its UID,
// in frames AB CD, version, length (2 bytes, little endian), cmd, payload, check (2 bytes), 0A 0D.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.quareZo.BLE.Utils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

public class StandInCamera implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    private static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY_UUID = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int NOTIFY_SIZE = 20;
    private static final int NAME_SIZE = 32;
    private static final int UID_SIZE = 20;
    private static final byte CMD_CONFIG_WIFI = (byte) 0xA2;
    private static final byte CMD_WIFI = (byte) 0xAA;
    private static final byte CMD_CONFIRM = (byte) 0xAF;
    // The status Android reports when the link's supervision timeout ends it
    private static final int LINK_TIMEOUT = 8;

    private final BluetoothAdapter mAdapter;
    private final BluetoothDevice mDevice;
    private final String mUid;
    private final Map<String, String> mNetworks;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream mFrame = new ByteArrayOutputStream();
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mNotify;

    // networks: name to password, in the order the camera lists them
    public StandInCamera(String name, String address, String uid, Map<String, String> networks) {
        mAdapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        mDevice = mAdapter.getRemoteDevice(address);
        mUid = uid;
        mNetworks = networks;
        shadowOf(mDevice).setName(name);
        shadowOf(mDevice).setGattConnectionInterceptor(this);
    }

    // The phone's next scan sees the camera with this signal strength
    public void advertise(int rssi) {
        shadowOf(mAdapter.getBluetoothLeScanner())
                .addScanResult(new ScanResult(mDevice, null, rssi, SystemClock.elapsedRealtimeNanos()));
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        mHandler.post(() -> accept(gatt));
    }

    private void accept(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        mNotify = new BluetoothGattCharacteristic(NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        mNotify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(mNotify);
        CameraGattShadow link = Shadow.extract(gatt);
        link.addDiscoverableService(service);
        link.allowCharacteristicNotification(mNotify);
        mGatt = gatt;
        link.link(this);
    }

    // The link is lost, as when the camera is switched off
    public void drop() {
        mHandler.post(() -> ((CameraGattShadow) Shadow.extract(mGatt)).lose(LINK_TIMEOUT));
    }

    void receive(byte[] piece) {
        mHandler.post(() -> collect(piece));
    }

    private void collect(byte[] piece) {
        mFrame.write(piece, 0, piece.length);
        byte[] frame = mFrame.toByteArray();
        if (frame[0] != (byte) 0xAB || (frame.length > 1 && frame[1] != (byte) 0xCD)) {
            mFrame.reset();
            return;
        }
        if (frame.length < 5) {
            return;
        }
        int size = (frame[3] & 0xFF) + (frame[4] & 0xFF) * 256 + 7;
        if (frame.length < size) {
            answer(pack(CMD_CONFIRM, new byte[]{1}));
            return;
        }
        mFrame.reset();
        byte[] payload = Arrays.copyOfRange(frame, 6, size - 4);
        if (!Arrays.equals(frame, pack(frame[5], payload))) {
            return;
        }
        switch (frame[5]) {
            case CMD_WIFI:
                listNetworks();
                break;
            case CMD_CONFIG_WIFI:
                configWifi(payload);
                break;
        }
    }

    private void listNetworks() {
        int index = 0;
        for (String name : mNetworks.keySet()) {
            byte[] payload = new byte[46];
            payload[0] = (byte) ++index;
            payload[1] = (byte) mNetworks.size();
            byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(nameBytes, 0, payload, 2, Math.min(nameBytes.length, NAME_SIZE));
            answer(pack(CMD_WIFI, payload));
        }
    }

    // Status 0 when the name and password are those of a network the camera sees, else 1
    private void configWifi(byte[] payload) {
        String name = Utils.trimZero(Arrays.copyOf(payload, NAME_SIZE));
        String pwd = new String(payload, NAME_SIZE, payload.length - NAME_SIZE, StandardCharsets.UTF_8);
        byte[] reply = Arrays.copyOf(mUid.getBytes(StandardCharsets.UTF_8), UID_SIZE + 1);
        reply[UID_SIZE] = (byte) (pwd.equals(mNetworks.get(name)) ? 0 : 1);
        answer(pack(CMD_CONFIG_WIFI, reply));
    }

    private void answer(byte[] frame) {
        for (int i = 0; i < frame.length; i += NOTIFY_SIZE) {
            sendNotification(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + NOTIFY_SIZE)));
        }
    }

    // One notification of the notify characteristic
    public void sendNotification(byte[] value) {
        mHandler.post(() -> {
            mNotify.setValue(value);
            Shadow.<CameraGattShadow>extract(mGatt).getGattCallback().onCharacteristicChanged(mGatt, mNotify);
        });
    }

    private static byte[] pack(byte cmd, byte[] payload) {
        int length = payload.length + 3;
        byte[] frame = new byte[length + 7];
        frame[0] = (byte) 0xAB;
        frame[1] = (byte) 0xCD;
        frame[2] = 0x01;
        frame[3] = (byte) length;
        frame[4] = (byte) (length >> 8);
        frame[5] = cmd;
        System.arraycopy(payload, 0, frame, 6, payload.length);
        int check = 0;
        for (int i = 5; i < length + 3; i++) {
            check += frame[i] & 0xFF;
        }
        frame[length + 3] = (byte) check;
        frame[length + 4] = (byte) (check >> 8);
        frame[length + 5] = 0x0A;
        frame[length + 6] = 0x0D;
        return frame;
    }
}

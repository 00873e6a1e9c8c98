// Part of the stand-in camera: the phone's GATT link to it under Robolectric. Hands each write to the camera,
// and ends the link once, as Android reports a disconnection a single time.
package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class CameraGattShadow extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt mRealGatt;
    private StandInCamera mCamera;
    private boolean mLinked;

    void link(StandInCamera camera) {
        mCamera = camera;
        mLinked = true;
        notifyConnection(mRealGatt.getDevice().getAddress());
    }

    // The camera's side ends the link: Android reports the disconnection with that status
    void lose(int status) {
        if (mLinked) {
            mLinked = false;
            getGattCallback().onConnectionStateChange(mRealGatt, status, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        boolean written = super.writeCharacteristic(characteristic);
        if (written && mCamera != null) {
            mCamera.receive(characteristic.getValue().clone());
        }
        return written;
    }

    @Implementation
    @Override
    protected void disconnect() {
        if (mLinked) {
            mLinked = false;
            notifyDisconnection(mRealGatt.getDevice().getAddress());
        }
    }
}

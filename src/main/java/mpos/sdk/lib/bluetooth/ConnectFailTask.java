/*
 * Runs after a failed connect. For a dual-mode device it tries the alternate connection first, and
 * only if that is not taken does it reset the owner's state and tell the listener.
 */
package mpos.sdk.lib.bluetooth;

import android.bluetooth.BluetoothDevice;

final class ConnectFailTask implements Runnable {

    private BTdevice owner;

    ConnectFailTask(BTdevice owner) {
        this.owner = owner;
    }

    public final void run() {
        int device_type = BluetoothDevice.DEVICE_TYPE_UNKNOWN;
        // Below API 18 the type stays unknown, so no alternate attempt is made.
        if (android.os.Build.VERSION.SDK_INT >= 18)
            device_type = owner.remoteDevice.getType();

        if ((device_type == BluetoothDevice.DEVICE_TYPE_DUAL)
                && (owner.tryAlternateConnect())) {
            return;
        }
        owner.connecting = false;
        owner.connected = false;
        owner.resetConnect();
        if (owner.mListener != null) {
            owner.mListener.onBluetoothDeviceConnectFailed();
        }
    }
}

package mpos.sdk.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reports Bluetooth adapter on and off to the BTLib listener.
 */
final class BluetoothStateReceiver extends BroadcastReceiver {
    private BTLib btLib;

    BluetoothStateReceiver(BTLib lib) {
        super();
        this.btLib = lib;
    }

    public final void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
            // 10 is BluetoothAdapter.STATE_OFF and 12 is STATE_ON. Turning-on, turning-off and a
            // missing extra are ignored.
            switch(intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE)) {
                case 10:
                    if(this.btLib.btListener != null) {
                        this.btLib.btListener.onBluetoothState(false);
                    }
                    break;
                case 12:
                    if(this.btLib.btListener != null) {
                        this.btLib.btListener.onBluetoothState(true);
                    }
                default:
            }
        }

    }
}

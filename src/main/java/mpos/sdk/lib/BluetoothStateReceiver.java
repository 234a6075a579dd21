/*
 * Listens for Bluetooth adapter state broadcasts and reports the settled off and on states to
 * BTLib's btListener as false or true, skipping the call while no listener is set.
 */
package mpos.sdk.lib;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class BluetoothStateReceiver extends BroadcastReceiver {
    private BTLib btLib;

    BluetoothStateReceiver(BTLib lib) {
        super();
        this.btLib = lib;
    }

    public final void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // Turning-on, turning-off and a missing extra are ignored.
            switch(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE)) {
                case BluetoothAdapter.STATE_OFF:
                    if(this.btLib.btListener != null) {
                        this.btLib.btListener.onBluetoothState(false);
                    }
                    // The break keeps the off case from running into the on case.
                    break;
                // Falls through into an empty default, so nothing more happens after the listener
                // call.
                case BluetoothAdapter.STATE_ON:
                    if(this.btLib.btListener != null) {
                        this.btLib.btListener.onBluetoothState(true);
                    }
                default:
            }
        }

    }
}

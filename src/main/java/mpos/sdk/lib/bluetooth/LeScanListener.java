/*
 * Reports each BLE scan result once to the shared scan listener, with name, address, bond state
 * and signal strength.
 */
package mpos.sdk.lib.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import mpos.sdk.lib.model.DevItem;

final class LeScanListener implements BluetoothAdapter.LeScanCallback {

    @Override
    public final void onLeScan(final BluetoothDevice device, int rssi,
            byte[] scanRecord) {
        	DevItem item = new DevItem(
                device.getName(),
                device.getAddress(), device.getBondState() == BluetoothDevice.BOND_BONDED, rssi);
            // The listener is checked before addDevice, so while it is null the device is neither
            // added nor reported. A repeat that DevItem equality matches is dropped.
            if (BLEdevice.mScanListener != null && BLEdevice.addDevice(item)) {
                BLEdevice.mScanListener.onBluetoothDeviceFound(item);
            }
        
    }

}

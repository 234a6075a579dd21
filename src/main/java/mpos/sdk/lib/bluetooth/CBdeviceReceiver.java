/*
 * Handles classic discovery broadcasts. For each found device it builds a DevItem from the
 * device's name, address, bonded state and RSSI. The item goes to CBdevice's static scan listener
 * only when CBdevice.addDevice accepts it.
 */
package mpos.sdk.lib.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import mpos.sdk.lib.model.DevItem;

/**
 * 搜索廣播Receiver: classic discovery below API 23. Each found device is reported once, as
 * LeScanListener does; the end of the scan is left to ScanEndTask.
 */
final class CBdeviceReceiver extends BroadcastReceiver
{
	private CBdevice owner;

	CBdeviceReceiver(CBdevice owner)
	{
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction()))
		{
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// A missing RSSI comes through as Short.MIN_VALUE.
			int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
			DevItem item = new DevItem(device.getName(), device.getAddress(),
					device.getBondState() == BluetoothDevice.BOND_BONDED, rssi);
			if (CBdevice.mScanListener != null && CBdevice.addDevice(item))
			{
				CBdevice.mScanListener.onBluetoothDeviceFound(item);
			}
		}
	}
}

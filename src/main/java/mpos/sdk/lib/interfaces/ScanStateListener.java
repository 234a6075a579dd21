/*
 * Receives each device a scan finds, once per device, from CBdeviceReceiver and LeScanListener.
 */
package mpos.sdk.lib.interfaces;

import mpos.sdk.lib.model.DevItem;

/**
 * 搜索裝置監聽
 */
public interface ScanStateListener
{
	public void onBluetoothDeviceFound( DevItem device );
}

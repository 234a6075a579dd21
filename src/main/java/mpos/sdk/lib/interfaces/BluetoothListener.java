package mpos.sdk.lib.interfaces;

import mpos.sdk.lib.model.DevItem;

/**
 * 蓝牙模块事件监听
 * @Title: BluetoothListener.java
 */
public interface BluetoothListener
{
	
	
	/**
	 * [狀態]  開始搜索裝置 
	 */
	public void onBluetoothDeviceScaning();
	/**
	 * [狀態]  找到裝置
	 * @param device 找到裝置的訊息
	 */
	public void onBluetoothDeviceFound( DevItem device );
	/**
	 * [狀態]  搜尋裝置 結束
	 */
	public void onBluetoothDeviceScanOver();
	
	/**
	 * [狀態] 藍牙配對
	 */
	public void onBluetoothDeviceBounding();
	/**
	 * [狀態] 藍牙配對完成
	 */
	public void onBluetoothDeviceBoundSuccess();
	/**
	 * [狀態] 藍牙配對失敗
	 */
	public void onBluetoothDeviceBoundFailed();
	
	
	/**
	 * [狀態]  連接裝置
	 */
	public void onBluetoothDeviceConnecting();
	/**
	 * [狀態]  連接裝置成功
	 */
	public void onBluetoothDeviceConnected();
	/**
	 * [狀態]  連接裝置失敗
	 */
	public void onBluetoothDeviceConnectFailed();
	
	
	
	/**
	 * [狀態]  藍牙 裝置已斷開連接
	 */
	public void onBluetoothDeviceDisconnected();
	
	
	/**
	 * [狀態]  藍牙 開啟
	 */
	public void onBluetoothState( boolean state );
}

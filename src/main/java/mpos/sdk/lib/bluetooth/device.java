/*
 * Base for the Bluetooth devices. It holds the adapter, the found-device list and the scan
 * listener in static fields, so every instance shares them. It also keeps a hex command buffer and
 * a DeviceHandler bound to the main looper. The connect and read threads post messages to that
 * handler, with a code from the MESSAGE_ constants in arg1.
 */
package mpos.sdk.lib.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import java.util.ArrayList;

import mpos.sdk.lib.interfaces.ConnectStateListener;
import mpos.sdk.lib.interfaces.DataListener;
import mpos.sdk.lib.interfaces.ScanStateListener;
import mpos.sdk.lib.model.DevItem;

public abstract class device {
	static boolean debugLog = false;
	/**
	 * Socket and GATT code put these codes in Message.arg1 before posting to the handler.
	 */
	public static final int MESSAGE_CONNECTED = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_CONNECT_FAIL = 3;
	public static final int MESSAGE_DISCONNECTED = 4;

	public static boolean mIsConnect = false;
	DataListener dataListener = null;
	ConnectStateListener connectStateListener = null;
	public static ScanStateListener mScanListener = null;
	Context context;
	boolean connected;
	private StringBuilder command = null;
	public static ArrayList<DevItem> mLeDevices;

	public static BluetoothAdapter adapter;

	device(Context context,DataListener dl) 
	{
		this.context = context;
		dataListener = dl;
		connected = false;
		adapter = BluetoothAdapter.getDefaultAdapter();// 取得本地藍芽裝置

		this.command = new StringBuilder();
		// The list is static, so each new instance replaces it and drops the devices found before.
		this.mLeDevices = new ArrayList<DevItem>();
		// Messages posted from the socket and GATT threads are handled on the main thread.
		handler = new DeviceHandler(this, context.getMainLooper());
	}

	final void setConnectStateListener(ConnectStateListener connectstateListener)
	{
		connectStateListener = connectstateListener;
	}

	DeviceHandler handler;

	/**
	 * Returns true only for an item that contains does not already match, which is how
	 * LeScanListener avoids reporting one device twice.
	 */
	public static boolean addDevice(DevItem d) {
		boolean retValue = false;
		if (!mLeDevices.contains(d)) {
			retValue = mLeDevices.add(d);
		}
		return retValue;
	}

	public void clear() {
		mLeDevices.clear();
	}

	public int getCount() {
		return mLeDevices.size();
	}

	// HEX指令
	public void putCommand(String hex) {
		this.command.append(hex);
	}

	// 回HEX指令string
	public String getCommand() {
		// Returned in upper case, whatever case putCommand received.
		return this.command.toString().toUpperCase();
	}

	// 清除HEX指令
	public void clearCommand() {
		this.command.delete(0, this.command.length());
	}

	// 抽象數據發送
	abstract public void send(byte[] data);
}

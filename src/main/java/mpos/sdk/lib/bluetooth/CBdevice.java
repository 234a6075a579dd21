/*
 * Connects to a device over a classic Bluetooth RFCOMM socket and handles the scanning that comes
 * before it. On API 23 and higher, scan and stopscan drive an LE scan that uses BLEdevice's static
 * flag and callback. On older versions they drive classic discovery, with a broadcast receiver
 * that reports found devices. connect hands the socket to a SocketThread, which connects, reads,
 * and posts the outcome to the handler. send passes each payload to a WriteTask on a new thread,
 * which writes it through that same SocketThread.
 */
package mpos.sdk.lib.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

import mpos.sdk.lib.interfaces.DataListener;
import mpos.sdk.lib.interfaces.ScanStateListener;

/**
 * 
 * @功能: 啟動藍芽裝置功能
 */
public class CBdevice extends device{

	/**
	 * Static, so one switch covers every instance; SocketThread reads it through isDebugLog.
	 */
	private static boolean socketDebugLog = false;
	
	/**
	 * Largest slice SocketThread.write passes to one stream write; for example, 450 bytes go out
	 * as 200, 200 and 50.
	 */
	public static final int ServerBufferSize = 200;

	private CBdeviceReceiver receiver = null;
	
	private static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private BluetoothSocket socket = null;
	SocketThread connectedThread = null;

	/**
	 * The super constructor already sets the static adapter, so this assignment sets it to the
	 * same default adapter a second time.
	 */
	public CBdevice(Context context, DataListener dataListener)
	{
		super(context, dataListener);
		adapter = BluetoothAdapter.getDefaultAdapter();
	}

	public void scan(ScanStateListener pListener)
	{
		if (android.os.Build.VERSION.SDK_INT >= 23)
		{
			if (adapter == null)
			{
				Log.w("CBdevice", "BluetoothAdapter not initialized");
				return;
			}
			// Stopping first drops any earlier listener and empties the shared device list, so
			// results from the previous scan do not carry over.
			stopscan();
			mScanListener = pListener;
			BLEdevice.mScanning = true;
			adapter.startLeScan(BLEdevice.mLeScanCallback);
		}
		else
		{
			if (adapter != null)
			{
				stopscan();
				mScanListener = pListener;

				// One receiver is registered under two filters, found and discovery-finished; the
				// single unregisterReceiver in stopscan removes both.
				receiver = new CBdeviceReceiver(this);
				IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
				context.registerReceiver(receiver, filter);
				// Register the BroadcastReceiver
				filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
				context.registerReceiver(receiver, filter);

				// Discovery that is already running is cancelled, so that startDiscovery begins a
				// fresh pass.
				if (adapter.isDiscovering())
				{
					adapter.cancelDiscovery();
				}
				adapter.startDiscovery();
			}
		}
	}

	/**
	 * Empties the shared device list on both paths. On API 23 and higher, mScanListener is cleared
	 * only while BLEdevice.mScanning is set.
	 */
	public void stopscan()
	{
		if (android.os.Build.VERSION.SDK_INT >= 23)
		{
			if (adapter == null)
			{
				Log.w("CBdevice", "BluetoothAdapter not initialized");
				return;
			}
			if (BLEdevice.mScanning)
			{
				mScanListener = null;
				BLEdevice.mScanning = false;
				adapter.stopLeScan(BLEdevice.mLeScanCallback);
			}
			clear();
		}
		else
		{
			if (adapter != null && adapter.isDiscovering())
			{
				adapter.cancelDiscovery();
			}
			// The null check and reset keep unregisterReceiver from running twice for one
			// registration, since Android throws IllegalArgumentException for a receiver that is
			// not registered.
			if (receiver != null)
			{
				context.unregisterReceiver(receiver);
				receiver = null;
			}
			mScanListener = null;
			clear();
		}
	}

	/**
	 * True means only that the socket was created and the thread started; the real result comes
	 * later as MESSAGE_CONNECTED or MESSAGE_CONNECT_FAIL on the handler.
	 */
	public boolean connect(final BluetoothDevice device)
	{
		// Cancel discovery because it will slow down the connection
		if (adapter.isDiscovering())
		{
			adapter.cancelDiscovery();
		}

		// disconnect acts only while connected is true, so it closes an earlier link that is fully
		// up.
		disconnect();
		// Get a BluetoothSocket for a connection with the given BluetoothDevice
		try
		{
			socket = device.createRfcommSocketToServiceRecord(sppUuid);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		try
		{
			// The SocketThread constructor throws when the socket streams cannot be obtained, and
			// that ends up here as a false return.
			connectedThread = new SocketThread(this, socket);
			connectedThread.start();
		}
		catch (IOException e)
		{
			return false;
		}
		return true;
	}

	public void disconnect()
	{
		if (connected)
		{
			if (connectedThread != null)
			{
				// closeSocket sets the thread's closed flag and closes the socket, which ends the
				// read loop.
				connectedThread.closeSocket();
				connectedThread = null;
			}
			connected = false;
		}
	}

	public void close()
	{
		stopscan();
		disconnect();
	}

	/**
	 * Each call starts its own thread, and nothing in this class orders one call's write against
	 * another's.
	 */
	@Override
	public void send(byte[] data)
	{
		// Create temporary object
		// Perform the write unsynchronized
		Runnable task = new WriteTask(this, data);
		new Thread(task).start();
	}

	// Debug logging switch used by the socket and write tasks
	static boolean isDebugLog()
	{
		return socketDebugLog;
	}
}

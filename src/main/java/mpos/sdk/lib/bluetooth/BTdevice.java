/*
 * Fronts both transports for the reader: a CBdevice for classic Bluetooth and a BLEdevice, which
 * share one DataListener and one ConnectStateListener. A scan goes one transport at a time, picked
 * from mMode and bleFirst, and a ScanEndTask is posted after each timeout. When a found device
 * matches connectTarget, the scan stops and connect chooses the transport from the device type. A
 * classic transport bonds first when needed. Failures post ConnectFailTask on the main looper, and
 * tryAlternateConnect can then use the transport not yet tried. Once a transport is chosen, send,
 * getCommand and clearCommand go to the device of mCurrentMode.
 */
package mpos.sdk.lib.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import mpos.sdk.lib.interfaces.ConnectStateListener;
import mpos.sdk.lib.interfaces.DataListener;
import mpos.sdk.lib.interfaces.NextListener;
import mpos.sdk.lib.interfaces.ScanStateListener;
import mpos.sdk.lib.model.DevItem;
import mpos.sdk.lib.util.Commands;

/**
 * 
 * <pre>
 * 
 * BTdevice.java
 *  
 * 功能       : 藍芽裝置 (傳統藍芽 CBdevice 與 BLE BLEdevice): 搜尋、連線、配對、指令發送
 * </pre>
 */
public class BTdevice extends CommonBTdevice implements NextListener
{
	boolean scanning = false;
	// Name or address of the device that a running scan connects to
	String connectTarget = null;
	BluetoothDevice remoteDevice = null;

	boolean connecting = false;
	boolean connected = false;
	private boolean bleFirst;
	// Transports tried for the current connect
	private int triedModes = 0;
	/**
	 * Delay in milliseconds given to postDelayed for each transport's scan.
	 */
	private long scanTime = 0;

	private CBdevice cbDevice;
	private BLEdevice bleDevice;
	private Handler handler;
	private ScanEndTask scanEndTask = new ScanEndTask(this);
	private ConnectFailTask connectFailTask = new ConnectFailTask(this);

	public BTdevice(Context context, boolean bleFirst)
	{
		super(context);
		this.bleFirst = bleFirst;
		// The scan-end and connect-fail tasks run on the main looper.
		handler = new Handler(context.getMainLooper());

		DataListener dataListener = new DataListener()
		{
			@Override
			public void onDataReceived()
			{
				// mDataListener is read at call time, so a listener set after construction still
				// gets the notices from both links.
				if (mDataListener != null)
				{
					mDataListener.onDataReceived();
				}
			}
		};
		ConnectStateListener stateListener = new ConnectStateListener()
		{
			@Override
			public void onBluetoothConnectSuccess()
			{
				// The flags are updated before the listener is told, so code it runs sees the link
				// as connected.
				connecting = false;
				connected = true;
				if (mListener != null)
				{
					mListener.onBluetoothDeviceConnected();
				}
			}

			@Override
			public void onBluetoothConnectFailed()
			{
				// The failure is posted rather than handled here, so the fallback always runs on
				// the main looper.
				handler.post(connectFailTask);
			}

			@Override
			public void onBluetoothDisconnected()
			{
				connected = false;
				if (mListener != null)
				{
					mListener.onBluetoothDeviceDisconnected();
				}
			}
		};
		cbDevice = new CBdevice(context, dataListener);
		cbDevice.setConnectStateListener(stateListener);
		bleDevice = new BLEdevice(context, dataListener);
		bleDevice.setConnectStateListener(stateListener);
	}

	private ScanStateListener scanListener = new ScanStateListener()
	{
		@Override
		public void onBluetoothDeviceFound(DevItem item)
		{
			// A plain scan reports every device. A targeted scan ignores other devices, and
			// matches by address (any case) or by exact name.
			if (connectTarget == null)
			{
				if (mListener != null)
				{
					mListener.onBluetoothDeviceFound(item);
				}
			}
			else if (connectTarget.equalsIgnoreCase(item.dev_address) || connectTarget.equals(item.dev_name))
			{
				// The pending scan end is cancelled and the target cleared before connecting, so
				// neither the timeout nor a second match can start another connect.
				handler.removeCallbacks(scanEndTask);
				scanning = false;
				connectTarget = null;
				stopScan();
				connect(mBluetoothAdapter.getRemoteDevice(item.dev_address));
			}
		}
	};

	public void setBLEFirst(boolean bleFirst)
	{
		this.bleFirst = bleFirst;
	}

	/**
	 * Turns the adapter on when it is off.
	 */
	public void start()
	{
		// Only enables an adapter that exists and is off.
		if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled())
		{
			mBluetoothAdapter.enable();
		}
	}

	@Override
	public void close()
	{
		// Pending tasks are removed before the links close, so none fires against a closed device.
		handler.removeCallbacks(scanEndTask);
		handler.removeCallbacks(connectFailTask);
		scanning = false;
		connectTarget = null;
		cbDevice.close();
		bleDevice.close();
		super.close();
	}

	public boolean connectBTdeviceByScan(long timeout)
	{
		return startScan(null, timeout);
	}

	public boolean connectBTdeviceByName(String name, long timeout)
	{
		return startScan(name, timeout);
	}

	public boolean connectBTdeviceByAddress(String address, long timeout)
	{
		return startScan(address, timeout);
	}

	private boolean startScan(String target, long timeout)
	{
		// mMode 0 means no transport is enabled: nothing scans and false is returned.
		if (mMode == 0)
		{
			return false;
		}
		// Removes an earlier pending scan end, so a restarted scan gets its full timeout.
		handler.removeCallbacks(scanEndTask);
		connectTarget = target;
		scanTime = timeout;
		mScanMode = mMode;
		// onBluetoothDeviceScaning is reported only for plain scans, not for connect-by-name or
		// connect-by-address.
		if (target == null && mListener != null)
		{
			mListener.onBluetoothDeviceScaning();
		}
		continueScan();
		return true;
	}

	/**
	 * Scans on one transport of mScanMode (BLE first when asked) and clears its bit.
	 */
	void continueScan()
	{
		// Bit 2 is BLE and bit 1 is classic. Example: with mScanMode 3, bleFirst true picks 2 and
		// leaves 1, while bleFirst false picks 1 and leaves 2. With mScanMode 2, BLE is picked
		// because bit 1 is clear.
		int transport = ((bleFirst && (mScanMode & 2) != 0) || (mScanMode & 1) == 0) ? 2 : 1;
		mScanMode &= ~transport;
		scanning = true;
		if (transport == 2)
		{
			bleDevice.scan(scanListener);
		}
		else
		{
			cbDevice.scan(scanListener);
		}
		handler.postDelayed(scanEndTask, scanTime);
	}

	void stopScan()
	{
		cbDevice.stopscan();
		bleDevice.stopscan();
	}

	private void connect(BluetoothDevice device)
	{
		remoteDevice = device;
		connecting = true;
		// Each connect starts with no transport tried.
		triedModes = 0;
		if (mListener != null)
		{
			mListener.onBluetoothDeviceConnecting();
		}
		int type = device.getType();
		if (type == BluetoothDevice.DEVICE_TYPE_LE)
		{
			connectOn(2);
		}
		else if (type == BluetoothDevice.DEVICE_TYPE_CLASSIC)
		{
			connectOn(1);
		}
		else
		{
			// Dual or unknown devices use mConnectMode with the same BLE-first rule as
			// continueScan.
			connectOn(((bleFirst && (mConnectMode & 2) != 0) || (mConnectMode & 1) == 0) ? 2 : 1);
		}
	}

	private void connectOn(int transport)
	{
		// The transport is marked as tried so tryAlternateConnect skips it. mCurrentMode is set
		// before connecting, so send and getCommand already route to this link.
		triedModes |= transport;
		mCurrentMode = transport;
		if (transport == 2)
		{
			if (!bleDevice.connect(remoteDevice))
			{
				handler.post(connectFailTask);
			}
		}
		else if (remoteDevice.getBondState() != BluetoothDevice.BOND_BONDED)
		{
			// An unbonded classic device is bonded first; the connect then happens in
			// onBoundStateChange on BOND_BONDED.
			boundBtdevice(remoteDevice);
		}
		else if (!cbDevice.connect(remoteDevice))
		{
			handler.post(connectFailTask);
		}
	}

	/**
	 * Tries the transport of mConnectMode not tried yet; false when none is left.
	 */
	boolean tryAlternateConnect()
	{
		// The mask & 3 keeps only the two transport bits. Example: mConnectMode 3 with triedModes
		// 2 gives 1, so classic is tried; when both are left, BLE is preferred.
		int other = mConnectMode & ~triedModes & 3;
		if (other == 0)
		{
			return false;
		}
		connectOn((other & 2) != 0 ? 2 : 1);
		return true;
	}

	@Override
	public void onBoundStateChange(int state)
	{
		// Without a listener the method returns at once, so the BOND_BONDED connect below also
		// runs only when a listener is set.
		if (mListener == null)
		{
			return;
		}
		switch (state)
		{
		case BluetoothDevice.BOND_BONDING:
			mListener.onBluetoothDeviceBounding();
			break;
		case BluetoothDevice.BOND_BONDED:
			mListener.onBluetoothDeviceBoundSuccess();
			if (!cbDevice.connect(bondDevice))
			{
				handler.post(connectFailTask);
			}
			break;
		case BluetoothDevice.BOND_NONE:
			// A bond that ends in BOND_NONE stops the connect attempt.
			connecting = false;
			mListener.onBluetoothDeviceBoundFailed();
			break;
		default:
			break;
		}
	}

	public void disconnectBTdevice()
	{
		cbDevice.disconnect();
		bleDevice.disconnect();
	}

	private device currentDevice()
	{
		// mCurrentMode 2 selects BLE; any other value, including 0 after resetConnect, selects
		// classic.
		return (mCurrentMode == 2) ? bleDevice : cbDevice;
	}

	@Override
	public void send(byte[] data)
	{
		currentDevice().send(data);
	}

	@Override
	public String getCommand()
	{
		return currentDevice().getCommand();
	}

	@Override
	public void clearCommand()
	{
		currentDevice().clearCommand();
	}

	/**
	 * The reader answered 0A: send the next command of the list.
	 */
	@Override
	public void onBoardReadyReceiveNext()
	{
		// Without a command list there is nothing to send.
		if (commands == null)
		{
			return;
		}
		// The current package is sent, then the index moves on and wraps to 0 after the last one.
		// Example: with 3 commands, the sends go 0, 1, 2, and the index returns to 0.
		send(commands[commandIndex], true);
		commandIndex++;
		if (commandIndex >= commands.length)
		{
			commandIndex = 0;
		}
	}

	@Override
	public void onSDKReadyReceiveNext()
	{
		send(Commands.COMMAND_PLEASE_SEND_NEXT, true);
	}

	/**
	 * Reset after a failed connect.
	 */
	void resetConnect()
	{
		// Clears the transport state, so the next connect starts fresh and currentDevice falls
		// back to classic.
		triedModes = 0;
		mCurrentMode = 0;
		remoteDevice = null;
	}
}

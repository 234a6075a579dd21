/*
 * Holds Bluetooth state shared by its subclasses: a mode bit mask, the listeners, and a list of
 * commands for sending several in turn. Pairing goes through RequestBondThread. Its constructor
 * cancels discovery and swaps in a new PairingReceiver on the caller's thread, and run then starts
 * bonding. send(String, boolean) turns a hex command, with a CRC if asked, into bytes, and passes
 * them to the subclass's send(byte[]).
 */
package mpos.sdk.lib.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import mpos.sdk.lib.interfaces.BluetoothListener;
import mpos.sdk.lib.interfaces.DataListener;
import mpos.sdk.lib.util.BTUtil;
import mpos.sdk.lib.util.Util;

/**
 * 
 * <pre>
 * 
 * CommonBTdevice.java
 *  
 * 功能       : 藍芽裝置共用功能(模式設定、配對、指令發送)
 * </pre>
 */

public abstract class CommonBTdevice
{
	static boolean debugLog = false;

	public static final String ACTION_PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";

	public BluetoothAdapter mBluetoothAdapter;
	// 記錄Context
	public Context mContext = null;

	// 記錄模式
	public int mMode = 0;

	// 記錄Device List模式
	public int mScanMode = 0;
	// 記錄Connect or Send模式
	public int mConnectMode = 0;

	// 記錄目前模式
	public int mCurrentMode = 0;

	public BluetoothListener mListener;
	public DataListener mDataListener = null;

	/**
	 * Any earlier bond thread is cancelled first, which unregisters its receiver and cancels its
	 * bond process; then the new thread's constructor registers a fresh receiver before start.
	 */
	public void boundBtdevice(BluetoothDevice device)
	{
		bondDevice = device;
		if (bondThread != null)
		{
			bondThread.cancel();
			bondThread = null;
		}
		bondThread = new RequestBondThread(this, bondDevice);
		bondThread.start();
	}

	abstract public void onBoundStateChange(int state);

	BluetoothDevice bondDevice = null;

	int commandIndex = 0;
	String[] commands = null;

	public CommonBTdevice(Context context)
	{
		mContext = context;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * The same value goes to all three mode fields, and mCurrentMode is reset to 0.
	 */
	public void setBTMode(int mode)
	{
		mCurrentMode = 0;

		mMode = mode;
		mScanMode = mode;
		mConnectMode = mode;
	}

	public int getBTMode()
	{
		return mMode;
	}

	/**
	 * Bit value 2 marks BLE support and bit value 1 marks classic support; for example, mode 3
	 * gives true for both.
	 */
	public boolean isSupportBLE()
	{
		if ((mMode & 2) != 0)
		{
			return true;
		}
		return false;
	}

	public boolean isSupportCB()
	{
		if ((mMode & 1) != 0)
		{
			return true;
		}
		return false;
	}

	public void setBTListener(BluetoothListener listener)
	{
		mListener = listener;
	}

	public void setDataListener(DataListener listener)
	{
		mDataListener = listener;
	}

	private RequestBondThread bondThread = null;

	// 配對用的Thread
	public static class RequestBondThread extends Thread
	{
		private CommonBTdevice owner;
		private BluetoothDevice bondDevice = null;

		/**
		 * Every side effect happens here, on the thread that builds the object: discovery is
		 * stopped and the owner's receiver is replaced.
		 */
		public RequestBondThread(CommonBTdevice owner, BluetoothDevice device)
		{
			this.owner = owner;
			bondDevice = device;
			if (this.owner.mBluetoothAdapter.isDiscovering()) // 先終止搜尋
			{
				this.owner.mBluetoothAdapter.cancelDiscovery();
			}

			if (this.owner.receiver != null) // 避免receiver(配對廣播)重複註冊
			{
				this.owner.mContext.unregisterReceiver(this.owner.receiver);
				this.owner.receiver = null;
			}

			this.owner.receiver = new PairingReceiver(this.owner);
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			filter.addAction(CommonBTdevice.ACTION_PAIRING_REQUEST);
			// 設定此廣播優先執行
			filter.setPriority(100);
			this.owner.mContext.registerReceiver(this.owner.receiver, filter);

			if (debugLog)
			{
				Log.d("CommonBTdevice", "開始配對...");
			}
		}

		/**
		 * Failures are only logged. The bond result reaches the owner through the registered
		 * PairingReceiver, not through this method.
		 */
		public void run()
		{
			super.run();
			if (debugLog)
			{
				Log.d("CommonBTdevice", "開始配對...");
			}
			try
			{
				// 0. 設定預設配對碼
				BTUtil.autoBond(bondDevice.getClass(), bondDevice, "0000");

				// 1. 執行配對
				BTUtil.createBond(bondDevice.getClass(), bondDevice);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				if (debugLog)
				{
					Log.e("CommonBTdevice", "配對出錯！");
				}
			}

		}

		/**
		 * Acts only while the owner still has a receiver, so a second call does nothing, and
		 * cancelBondProcess runs only on the first.
		 */
		public void cancel()
		{
			if (this.owner.receiver != null)
			{
				owner.mContext.unregisterReceiver(this.owner.receiver);
				this.owner.receiver = null;

				try
				{
					if (debugLog)
					{
						Log.d("CommonBTdevice", "手工取消配對...");
					}

					BTUtil.cancelBondProcess(bondDevice.getClass(), bondDevice);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					if (debugLog)
					{
						Log.e("CommonBTdevice", "取消配對出錯！");
					}
				}
			}

		}
	}

	// 配對的廣播
	PairingReceiver receiver = null;

	public void close()
	{
		if (bondThread != null)
		{
			bondThread.cancel();
			bondThread = null;
		}

	}

	abstract public void send(byte[] data);

	abstract public String getCommand();

	abstract public void clearCommand();

	// 發送封包( HEX指令、是否要加CRC).///////////////////////////////////////////
	public void send(String command, boolean withCrc)
	{
		if (withCrc)
		{
			// 發送指令1次
			// "指令轉CRC" 之後，要在存成ASCII，以便傳送資料
			send(Util.hexStringToByteArray(Util.getCommandCRC(command)));
		}
		else
		// 指令不需要加CRC, 則直接發出完整指令
		{
			// 發送byte[] HEX
			send(Util.hexStringToByteArray(command));
		}
	}

	// 發送封包(多指令).////////////////////////////////////////////////////////////
	public void send(String[] commandList)
	{
		commands = commandList;

		commandIndex = 0;

		send(commands[commandIndex], true);

		commandIndex++;
		if (commandIndex >= commands.length)
		{
			commandIndex = 0;
		}
	}
}

/*
 * Connects to a serial reader over BLE GATT. scan registers the shared LeScanListener, and connect
 * closes any old link before it opens a GATT connection with a GattCallback. When service i is
 * found, enableNotifications turns on notification for that service's notify characteristics. It
 * then writes their configuration descriptors one at a time through writeNextDescriptor, and each
 * later call passes the number of writes already done. After the last write, writeNextDescriptor
 * posts MESSAGE_CONNECTED on the inherited handler. send hands the bytes to a ChunkWriter thread.
 */
package mpos.sdk.lib.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.UUID;

import mpos.sdk.lib.interfaces.DataListener;
import mpos.sdk.lib.interfaces.ScanStateListener;

/**
 * 
 * @功能: BLE裝置 (GATT): scan, connect, notifications on, 20-byte writes
 */
public class BLEdevice extends device
{
	/**
	 * Other classes of the package read this flag through isDebugLog.
	 */
	private static boolean debugLog = false;

	/**
	 * Static and public, so it is shared by every instance; scan and stopscan set it together with
	 * startLeScan and stopLeScan.
	 */
	public static boolean mScanning = false;
	/**
	 * A single static callback object, so stopLeScan gets the same instance that startLeScan
	 * registered; Android matches the scan to stop by that instance.
	 */
	static final LeScanListener mLeScanCallback = new LeScanListener();

	/**
	 * Descriptor that writeNextDescriptor sets to ENABLE_NOTIFICATION_VALUE on each notify
	 * characteristic.
	 */
	private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

	/**
	 * Serial services of common BLE modules: Nordic UART, HM-10 (FFE0), Microchip transparent
	 * UART, FFF0 modules, Bluno (DFB0).
	 */
	final UUID[] serviceUuids = {
			UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E"),
			UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB"),
			UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455"),
			UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB"),
			UUID.fromString("0000DFB0-0000-1000-8000-00805F9B34FB") };

	/**
	 * Characteristics of each service: the last one is written to, the others notify.
	 */
	final UUID[][] characteristicUuids = {
			{ UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E"), UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E") },
			{ UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB"), UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB") },
			{ UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616"), UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3") },
			{ UUID.fromString("0000FFF1-0000-1000-8000-00805F9B34FB"), UUID.fromString("0000FFF2-0000-1000-8000-00805F9B34FB") },
			{ UUID.fromString("0000DFB1-0000-1000-8000-00805F9B34FB"), UUID.fromString("0000DFB1-0000-1000-8000-00805F9B34FB") } };

	BluetoothGatt bluetoothGatt = null;
	/**
	 * Must be set to the found service before enableNotifications, which looks up its
	 * characteristics in it.
	 */
	BluetoothGattService gattService = null;
	/**
	 * Index into serviceUuids and characteristicUuids of the service in use.
	 */
	int serviceIndex = 0;
	int descriptorWriteCount = 0;
	/**
	 * Notify characteristics of the current service that have the configuration descriptor, in
	 * write order; writeNextDescriptor uses its count argument as the index.
	 */
	private ArrayList<BluetoothGattCharacteristic> notifyCharacteristics = new ArrayList<BluetoothGattCharacteristic>();

	public BLEdevice(Context context, DataListener dataListener)
	{
		super(context, dataListener);
	}

	public void scan(ScanStateListener pListener)
	{
		// Without an adapter, scanning does nothing and the listener is never called.
		if (adapter == null)
		{
			Log.w("BLEdevice", "BluetoothAdapter not initialized");
			return;
		}
		// stopscan nulls mScanListener when a scan is running, so it must run before the new
		// listener is stored, not after.
		stopscan();
		mScanListener = pListener;
		mScanning = true;
		adapter.startLeScan(mLeScanCallback);
	}

	public void stopscan()
	{
		if (adapter == null)
		{
			return;
		}
		if (mScanning)
		{
			mScanListener = null;
			mScanning = false;
			adapter.stopLeScan(mLeScanCallback);
		}
		// clear runs even when no scan was running.
		clear();
	}

	public boolean connect(BluetoothDevice device)
	{
		// close drops any earlier scan and GATT link first, so only one connection is open.
		close();
		// autoConnect false makes a direct connection attempt; a null result makes connect return
		// false, and BTdevice then posts its connect-fail task.
		bluetoothGatt = device.connectGatt(context, false, new GattCallback(this));
		return bluetoothGatt != null;
	}

	public void disconnect()
	{
		if (bluetoothGatt != null)
		{
			// disconnect keeps the BluetoothGatt object; only close releases it.
			bluetoothGatt.disconnect();
		}
	}

	public void close()
	{
		stopscan();
		if (bluetoothGatt != null)
		{
			// Disconnect, release and null the link, in that order; connected is cleared even when
			// there was no link.
			disconnect();
			bluetoothGatt.close();
			bluetoothGatt = null;
		}
		connected = false;
	}

	@Override
	public void send(byte[] data)
	{
		// ChunkWriter pauses 40 ms between chunks, so it runs on its own thread.
		new Thread(new ChunkWriter(this, data)).start();
	}

	static boolean isDebugLog()
	{
		return debugLog;
	}

	/**
	 * Service i was found: notifications are turned on for its notify characteristics, one
	 * client configuration descriptor write at a time.
	 */
	void enableNotifications(int i)
	{
		serviceIndex = i;
		descriptorWriteCount = 0;
		notifyCharacteristics.clear();
		UUID[] uuids = characteristicUuids[i];
		// Every UUID except the last one of the row is a notify candidate. For the two-entry rows
		// only index 0 is checked, even where it is the same UUID as the write characteristic.
		for (int n = 0; n < uuids.length - 1; n++)
		{
			BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(uuids[n]);
			// Characteristics that are missing, or that lack the configuration descriptor, are
			// skipped rather than failing the connect.
			if (characteristic != null && characteristic.getDescriptor(CLIENT_CONFIG) != null)
			{
				bluetoothGatt.setCharacteristicNotification(characteristic, true);
				notifyCharacteristics.add(characteristic);
			}
		}
		// With no qualifying characteristic, this call posts the connected message at once.
		writeNextDescriptor(0);
	}

	/**
	 * count descriptors are written: write the next one, or report the link up once all are.
	 */
	void writeNextDescriptor(int count)
	{
		// Only one descriptor write is started per call, because a GATT client handles one
		// outstanding operation at a time. Example: two notify characteristics give writes at
		// count 0 and 1, and the connected message at count 2.
		if (count < notifyCharacteristics.size())
		{
			BluetoothGattDescriptor descriptor = notifyCharacteristics.get(count).getDescriptor(CLIENT_CONFIG);
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			bluetoothGatt.writeDescriptor(descriptor);
			return;
		}
		Message msg = handler.obtainMessage();
		msg.arg1 = MESSAGE_CONNECTED;
		handler.sendMessage(msg);
	}
}

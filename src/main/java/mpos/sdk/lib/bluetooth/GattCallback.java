/*
 * Receives GATT events for a BLEdevice and turns them into handler messages or the next step of
 * setup. After the connection comes up it starts service discovery. The first known service found
 * triggers enableNotifications, and each finished descriptor write moves on to the next one. A
 * notification's bytes are posted as MESSAGE_READ, and a drop after a working link is posted as
 * MESSAGE_DISCONNECTED.
 */
package mpos.sdk.lib.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Message;
import android.util.Log;

/**
 * <pre>
 * GattCallback.java
 * 功能: Implements callback methods for GATT events, such as connection changes, service discovery and
 * characteristic notifications.
 * </pre>
 */
final class GattCallback extends BluetoothGattCallback{
	private BLEdevice owner;

	GattCallback(BLEdevice owner) {
	    this.owner = owner;
	}

	@Override
	public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
	    // The status argument is not checked; only newState decides the branch.
	    if (newState == android.bluetooth.BluetoothProfile.STATE_CONNECTED) {
	    	owner.connected = true;
	        if (BLEdevice.isDebugLog())
	            Log.d("BLEdevice", "Connected from GATT server.");
	        gatt.discoverServices();
	        return;
	    }
	    if (newState == android.bluetooth.BluetoothProfile.STATE_DISCONNECTED) {
	      // Disconnect is reported only if the link had been up. A failed attempt does not post
	      // it.
	      boolean gattConnected = owner.connected;
	      owner.connected = false;
	      // The gatt passed in is closed only when the owner still holds a non-null bluetoothGatt.
	      if (owner.bluetoothGatt != null)
	    	  gatt.close();
	      if (BLEdevice.isDebugLog())
	            Log.d("BLEdevice", "Disconnected from GATT server.");
	        if (gattConnected) {
	            Message msg1 = owner.handler.obtainMessage();
	            msg1.arg1 = BLEdevice.MESSAGE_DISCONNECTED;
	            owner.handler.sendMessage(msg1);
	        }
	    }
	}

	@Override
	public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
	    Message msg = null;
	    if (status == BluetoothGatt.GATT_SUCCESS) {
	        if (BLEdevice.isDebugLog())
	        	Log.d("BLEdevice", "Discovered from GATT server.");
	
	        // serviceUuids must have at least five entries. The first index whose service is
	        // present wins; for example, if only index 2 exists, gattService is set at i = 2 and
	        // enableNotifications(2) runs.
	        for (int i = 0; i < 5; i++) {
	            owner.gattService = gatt.getService(owner.serviceUuids[i]);
	            if(owner.gattService != null){
	            	owner.enableNotifications(i);
	                return;
	            }
	        }
	        if (BLEdevice.isDebugLog())
	        	Log.d("BLEdevice", "Can't find valid service uuid-----");
	        owner.disconnect();
	
	        Log.d("BLEdevice", "onServicesDiscovered received: " + status);		
	        // No known service was found, so this is reported as a connect failure, the same as a
	        // failed discovery.
	        msg = owner.handler.obtainMessage();
	        msg.arg1 = BLEdevice.MESSAGE_CONNECT_FAIL;
	        owner.handler.sendMessage(msg);
	        return;
	    }
	    if (BLEdevice.isDebugLog())
	    	Log.d("BLEdevice", "onServicesDiscovered received: " + status);		
	    msg = owner.handler.obtainMessage();
	    msg.arg1 = BLEdevice.MESSAGE_CONNECT_FAIL;
	    owner.handler.sendMessage(msg);
	}

	@Override
	public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
	    String data = characteristic.getUuid().toString();
	    if (BLEdevice.isDebugLog())
	    	Log.i("BLEdevice", " strUUIDForNotifyChar " + data);
	    byte[] buffer = characteristic.getValue();
	    if (BLEdevice.isDebugLog())
	    	Log.i("BLEdevice", "----------character read buffer_len=" + buffer.length + "-----------");
	    Message msg = owner.handler.obtainMessage();
	    msg.arg1 = BLEdevice.MESSAGE_READ;
	    // arg2 holds the byte count.
	    msg.obj = buffer;
	    msg.arg2 = buffer.length;
	    owner.handler.sendMessage(msg);
	}

	@Override
	public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status){
		// The count is increased before the call, so the value passed is the number of descriptor
		// writes finished so far; status is ignored.
		owner.descriptorWriteCount++;
  		owner.writeNextDescriptor(owner.descriptorWriteCount);
	}

	@Override
	public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
	    // A failed write is only logged, and nothing retries it here.
	    if (status != BluetoothGatt.GATT_SUCCESS)
	        if (BLEdevice.isDebugLog())
	        Log.e("BLEdevice", "Send failed!!!!");
	}

}

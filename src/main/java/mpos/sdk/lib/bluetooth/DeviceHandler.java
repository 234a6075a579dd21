/*
 * Runs on the looper passed in and turns messages about a Bluetooth link into state changes and
 * callbacks on the owning device object, whose fields it reads and writes directly. Connect,
 * disconnect and connect-failure messages set device.mIsConnect and then notify
 * connectStateListener if one is set. Read messages become a hex string, which is queued with
 * device.putCommand and then announced to dataListener.
 */
package mpos.sdk.lib.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import static mpos.sdk.lib.bluetooth.device.MESSAGE_CONNECTED;
import static mpos.sdk.lib.bluetooth.device.MESSAGE_CONNECT_FAIL;
import static mpos.sdk.lib.bluetooth.device.MESSAGE_DISCONNECTED;
import static mpos.sdk.lib.bluetooth.device.MESSAGE_READ;

import mpos.sdk.lib.util.Util;

final class DeviceHandler extends Handler
{
    private static final String TAG = "device";

    private device device = null;
    /**
     * Allocate a new DeviceHandler object
     * @param device
     * @param looper
     */
    public DeviceHandler(device device, Looper looper)
    {
    	super( looper );
        this.device = device;
    }
    
    @Override
    public void handleMessage(Message msg)
    {
    	super.handleMessage(msg);
    	// The message kind comes from arg1, not from what. Values other than the four imported
    	// constants are ignored.
    	switch (msg.arg1)
    	{
    	case MESSAGE_CONNECTED:
    		device.mIsConnect = true;
        	if( device.connectStateListener != null ){
        		this.device.connectStateListener.onBluetoothConnectSuccess();
        	}
            break;
        case MESSAGE_DISCONNECTED:
            device.mIsConnect = false;
            if( device.connectStateListener != null ){
            	if(device.debugLog) Log.d(TAG,"Disconnected!!!");
            	this.device.connectStateListener.onBluetoothDisconnected();
            }
            break;
        case MESSAGE_CONNECT_FAIL:
            device.mIsConnect = false;
            if( device.connectStateListener != null ){
            	if(device.debugLog) Log.d(TAG,"Connecting Fail!!!");
            	this.device.connectStateListener.onBluetoothConnectFailed();
            }
            break;
        case MESSAGE_READ:
            // obj must be the byte array and arg2 the number of valid bytes in it. The command is
            // queued before dataListener is called, so the listener finds it waiting.
            String strCommand = Util.bytes2HexString((byte[]) msg.obj, msg.arg2);
            if(device.debugLog) Log.i(TAG," :" + strCommand );
            
            device.putCommand( strCommand );
            
            // notify main class to parser data
            if( device.dataListener != null ){
            	this.device.dataListener.onDataReceived();
            }
            break;
        }
    }
}

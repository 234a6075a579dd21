/*
 * Handles bond-state and pairing-request broadcasts for the device that the owning CommonBTdevice
 * is bonding with, reading and writing that object's fields directly. Broadcasts about any other
 * device are ignored. A finished or dropped bond makes the receiver unregister itself and clear
 * btDevice.receiver, and every bond state is then passed on through onBoundStateChange. A pairing
 * request sets the PIN, starts the bond and cancels the user prompt through BTUtil, then aborts
 * the broadcast.
 */
package mpos.sdk.lib.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import mpos.sdk.lib.util.BTUtil;

/**
 * 配對廣播Receiver
 */
final class PairingReceiver extends BroadcastReceiver
{
	private static final String TAG = "CommonBTdevice";

	/**
	 * 和CommonBTdevice是相互依賴
	 */
    private CommonBTdevice btDevice = null;
	
	
	// 私有化 因爲要這個Receiver是要用在CommonBTdevice 不公開
    PairingReceiver( CommonBTdevice btDevice ){
    	 
    	this.btDevice = btDevice;
    
    }
        
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)){
			
			BluetoothDevice devicePaired = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			
			// This check runs before anything else, so only state changes of the device being
			// bonded reach onBoundStateChange.
			if( !btDevice.bondDevice.equals(devicePaired) ) return;
			
			int mode = devicePaired.getBondState();
			
			switch(mode)
			{
			case BluetoothDevice.BOND_BONDED:
				
				if(btDevice.debugLog) Log.d(TAG, "完成配對");
				
				// The null check keeps the receiver from being unregistered a second time, which
				// would make unregisterReceiver throw IllegalArgumentException.
				if(btDevice.receiver != null)
				{
					btDevice.mContext.unregisterReceiver(this);
					btDevice.receiver = null;
				}
				
				break;
			case BluetoothDevice.BOND_BONDING:
				
				if(btDevice.debugLog) Log.d(TAG, "正在配對......");
				
				break;
			case BluetoothDevice.BOND_NONE:
				
				if(btDevice.debugLog) Log.d(TAG, "取消配對");
				
				if(btDevice.receiver != null)
				{
					btDevice.mContext.unregisterReceiver(this);
					btDevice.receiver = null;
				}
				
				break;
			default:
				break;
			}
			// Runs for every state, including BOND_BONDING and unknown values, and after any
			// unregister step above.
			btDevice.onBoundStateChange(mode);
			
		}else if(BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)){
			
			if(btDevice.debugLog) Log.d(TAG, "輸入配對Pin......");
			
			BluetoothDevice blueToothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            try
            {
                if(this.btDevice.bondDevice!=null)
                {

                    if(blueToothDevice.equals(this.btDevice.bondDevice))
                    {
                        // The order is setPin, then createBond, then cancelPairingUserInput. Each
                        // step is reached only if the one before did not throw.
                        BTUtil.autoBond(btDevice.bondDevice.getClass(), btDevice.bondDevice, "0000");
                        BTUtil.createBond( btDevice.bondDevice.getClass(), btDevice.bondDevice);
                        BTUtil.cancelPairingUserInput( btDevice.bondDevice.getClass(), btDevice.bondDevice);
                        Log.d(TAG,"取消broadcast");
                        abortBroadcast();
                    }
                    else
                    {
                        return;
                    }
                } else
                {
                    return ;
                }

            } catch (Exception e)
            {
            	e.printStackTrace();
            	if(btDevice.debugLog) Log.e(TAG, "輸入配對Pin出錯！");
                return;
            }
			
		}
	}

}

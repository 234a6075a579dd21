/*
 * These are the callbacks that DeviceHandler invokes after connected, disconnected or
 * connect-failure messages.
 */
package mpos.sdk.lib.interfaces;

/**
* @Title: ConnectStateListener.java
* @Package mpos.sdk.lib.interfaces 
*/
public interface ConnectStateListener
{
    public void onBluetoothConnectSuccess( );
    public void onBluetoothConnectFailed( );
	public void onBluetoothDisconnected();
}

/*
 * BTdevice implements this to forward data notices from both links to its own listener.
 */
package mpos.sdk.lib.interfaces;

/**
 * 数据接收监听: the link has put new reader data in its command buffer.
 */
public interface DataListener
{
	public void onDataReceived();
}

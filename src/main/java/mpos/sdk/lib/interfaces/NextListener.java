package mpos.sdk.lib.interfaces;

/**
 * 多封包发送监听 (multi-package commands)
 */
public interface NextListener
{
	/**
	 * The reader answered 0A: send the next package.
	 */
	public void onBoardReadyReceiveNext();

	/**
	 * The SDK is ready for the reader's next package.
	 */
	public void onSDKReadyReceiveNext();
}

package mpos.sdk.lib.interfaces;

/**
 *  音源裝置監聽 (Audio lib used)
* @Title: AudioListener.java 
* @Package mpos.sdk.lib.interfaces 
*/
public interface AudioListener{
	
	/**
	 * 開始V10的預初始化
	 */
	public void onAudioDeviceInitializing();
	
	/**
	 * V10初始化完成
	 */
	public void onAudioDeviceInitialSuccess();
	/**
	 * 初始化失敗
	 */
	public void onAudioDeviceInitialFail();

	/**
	 * 返回V10的模式
	 * @param mode
	 */
	public void onAudioDeviceMode(int mode);

	/**
	 * Audio heaset connect state.
	 * @param state
	 */
	public void onAudioHeadsetState(boolean state);	
}

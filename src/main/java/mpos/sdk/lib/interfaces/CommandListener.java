package mpos.sdk.lib.interfaces;

/**
 * 指令回调函数
 * @Title: CommandListener.java
 */
public interface CommandListener 
{
	/**
	 * 得到PABX版本。<br>
	 * 121001
	 * @param version PABX软件版本。
	 */
	public void onGetTerminalVersion( String version );
	
	/**
	 * 得到刷卡数据。<br>
	 * 121002 刷卡讯息
	 * @param AppData App端需要的刷卡讯息。
	 * @param Track1 明文的第一轨。
	 * @param Track2 明文的第二轨。
	 * @param Track3 明文的第三轨。
	 */
	public void onGetMagCardData(String AppData, String Track1, String Track2, String Track3);
	/**
	 * 得到当前IC卡状态。<br>
	 * 121003 IC卡状态
	 * @param ErrCode Status code
	 * @param AppData App端需要的IC卡讯息。
	 */
	public void onICCardStatus(int ErrCode,String AppData);
	/**
	 * 回传PABX目前IC卡上电状态。<br>
	 * 121004 上电讯息
	 * @param ATR IC卡上电后的回传的资料。
	 */
	public void onICCardPowerOn(String ATR);
	/**
	 * 通用ICC指令。<br>
	 * 121006， 121007 IC卡回传讯息
	 * @param ReturnData IC卡回传的讯息
	 */
	public void onICCardAccess(String ReturnData);
	/**
	 * 回传PABX目前加密secure PIN的状态。<br>
	 * 121008 pin值讯息
	 * @param PINKey 加密的PIN key
	 */
	public void onGetPIN(String  PINKey);
	/**
	 * 得到Device的序号。<br>
	 * 122001 得到装置序号
	 * @param SerialNumber 终端机的序号
	 */
	public void onGetDeviceSN(String  SerialNumber);
	/**
	 * 得到Device的电量。<br>
	 * 122002
	 * @param ErrCode 错误码
	 * @param  DeviceBattery 得到Device的电量
	 */
	public void onGetDeviceBattery(int  ErrCode, String DeviceBattery);
	/**
	 * 得到Device的休眠时间。<br>
	 * 122004
	 * @param  SleepTime  休眠时间
	 */
	public void onGetDeviceSleepTime(int  SleepTime);
	/**
	 * 161001, 161005, 161009 装置状态。<br>
	 * @param ErrCode 错误码
	 * @param Description 错误讯息
	 */
	public void onTerminalStatus(int  ErrCode, String Description);
	/**
	 * 212030 得到卡片资讯。<br>
	 * 例如 = 持卡人姓名 , PAN 卡号, 过期日
	 * @param Track2 track2
	 * @param HolderName track2 解析的持卡人姓名
	  * @param Pan track2 解析的卡号PAN
	  * @param ExpiredDate track2 解析的过期日
	 */
	public void onGetCardInfo(String Track2, String HolderName, String Pan, String ExpiredDate);
	/**
	 * 211306 交易时 请求显示讯息.
	 * @param displayCode 根据此Code 显示 错误讯息
	 * @param errorMessage 显示讯息
	 */
	public void onTransactionRequestDisplay(int displayCode, String errorMessage);
	/**
	 * 211301 交易时 须选填卡 送AID参数.
	 */
	public void onTransactionAid(String[] Aids);
	/**
	 * 211302 交易时 送请求PIN.
	 */
	public void onTransactionRequestPin();
	/**
	 * 211303 交易时 等待输入PIN.
	 */
	public void onTransactionPinEnter();
	/**
	 * 211304 交易时 通知App 确认网路.
	 */
	public void onTransactionRequestCheckServerConnectivity();
	/**
	 * 211305 交易时 线上process请求 
	 * @param EMVData EMV data
	 */
	public void onTransactionRequestOnlineProcess(String EMVData);
	/**
	 * 211306 交易结果 
	 * @param status 根据此status 判断 交易结果
	 * @param errorMessage 显示交易结果讯息
	 */
	public void onTransactionResult(int status, String errorMessage );
	/**
	 * 211306 交易批次讯息
	 * @param BatchData 交易讯息
	 */
	public void onTransactionBatchData(String BatchData);
	
	/**
	 * 100001
	 * @param LogCount Log笔数
	 */
	public void onTransactionLogGetCount(int LogCount);
	/**
	 * 100002 取得交易Log
	 * @param TranLog 交易Log
	 */
	public void onTransactionLogGet(String TranLog);
	
}

package mpos.sdk.lib;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.audiofx.AudioEffect;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import mpos.sdk.lib.audio.MainPlayer;
import mpos.sdk.lib.audio.MainRecorder;
import mpos.sdk.lib.interfaces.AudioListener;
import mpos.sdk.lib.interfaces.DataListener;
import mpos.sdk.lib.model.AudioParam;
import mpos.sdk.lib.util.Commands;
import mpos.sdk.lib.util.Util;

/**
 * 音频库：用于实现音频功能,功能是：初始化音频器件(发送音频的器件)、发送音频命令、初始化音频器件(接收音频的器件)、接收和处理音频返回、基本命令的解析、控制音量.
 */
public class AudioLib extends CommonLib implements OnAudioFocusChangeListener, DataListener {

	
	private static boolean fileLog = false;
	private static boolean debugLog = false;
	public static final String Audio_TAG = "AudioLib";
	public static int MSG_SYNC_MODE = 0;
	public static final int MSG_MODE_HIGH_RATE = 1;
	public static final int MSG_MODE_MEDIUM_RATE = 2;
	public static final int MSG_MODE_LOW_RATE = 3;
	public static final int MSG_START_INIT = 4;
	public static final int MSG_FAIL_INIT = 5;
	public static final String SYNC_MODE_HIGH_RATE = "01";
	public static final String SYNC_MODE_MEDIUM_RATE = "02";
	public static final String SYNC_MODE_LOW_RATE = "03";
	public static final String DATA_CRC_ERROR = "CRC_ERROR";

	/**
	 * Payload chunk size passed to splitCommandInLength. The default 54 is what
	 * setCommandLength(32) yields.
	 */
	private int commandSize = 54;

	AudioHandler eventHandler;
	boolean initSuccess = false;
	boolean initing = false;
	AudioListener audioListener = null;
	private HeadsetPlugReceiver headsetReceiver = null;
	private boolean headsetListening = false;

	MainPlayer player = null;
	MainRecorder recorder = null;
	private AudioManager audioManager;

	String currentAction = "";


	public static File fpath;
	public Object acQ;
	public Object dbS;
	public Method acR;
	public Method dbGet;
	public Method dbBind;
	public Method dbUnBind;
	public Method dbListener;
	public Method acSet;
	public Method dbSet;
	public Method acGet;

	/**
	 * Order matters. The player must exist before disableAudioEffects reads its session id. The
	 * current volume is saved before it is raised to the maximum, so audioStop can restore it. If
	 * the recorder fails to init, audioStop undoes the set-up and a checked Exception escapes.
	 */
	public AudioLib(Context context, boolean isListenHeadset) {
		
		player = new MainPlayer();
		setNextListener(player);
		
		//提高音量
		originalVolume = getCurrentVolume(context);
		adjustVolume(context, true);
		
		this.context = context;
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Handler messages are delivered on the main thread.
		eventHandler = new AudioHandler(this, this.context.getMainLooper());
		headsetListening = isListenHeadset;

		if (headsetListening) {
			resumeListenHeadset();
		}
		 

		disableAudioEffects();

		
		initRecorder(null);

	}
	/**
	 * Same sequence as the two-argument constructor, but the player and recorder take their rates
	 * from audioParam. A null audioParam throws a checked Exception rather than falling back to
	 * defaults.
	 */
	public AudioLib(Context context, boolean isListenHeadset, AudioParam audioParam) {
		
		if (audioParam == null) {
			throw sneakyThrow(new Exception("null AudioParam"));
		}
		
		player = new MainPlayer(audioParam.sample_rate, audioParam.issound_effect);		
		setNextListener(player);
		
		//提高音量
		originalVolume = getCurrentVolume(context);
		adjustVolume(context, true);
		
		this.context = context;
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		eventHandler = new AudioHandler(this, this.context.getMainLooper());
		headsetListening = isListenHeadset;

		if (headsetListening) {
			resumeListenHeadset();
		}
		 

		disableAudioEffects();

		
		initRecorder(audioParam);
		
	}
	//关闭音频效果项
	private void disableAudioEffects() {
		String mProp;
		mProp = audioManager.getParameters("srs_cfg:trumedia_enable");
		if ((mProp != null) && (!mProp.isEmpty()))
		{
			if(mProp.startsWith("srs_cfg:trumedia_enable=1"))
				audioManager.setParameters("srs_cfg:trumedia_enable=0");
		}
		mProp = audioManager.getParameters("dirac_enabled");
		if ((mProp != null) && (!mProp.isEmpty()))
		{
			if(mProp.startsWith("dirac_enabled=1"))
				audioManager.setParameters("dirac_enabled=0");
		}
		mProp = audioManager.getParameters("dirac");
		if ((mProp != null) && (!mProp.isEmpty()))
		{
			if(mProp.startsWith("dirac=1"))
				audioManager.setParameters("dirac=0");
		}


		//Close dirac audio effects
		if (initDiracSound()) {
			if (getMusicMode() == 1) { //Music mode switch
				resetMusicMode(0);// Music mode 0 is off
			}
		}
		
		/* Close the audio effect control session and disable global effects */
		Intent intent = new Intent(
				AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
		intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION,
				player.getAudioSessionId());
		intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, context.getPackageName());
		context.sendBroadcast(intent);
		intent = new Intent("AudioEffect.ACTION_SET_PARAM");
		intent.putExtra("AudioEffect.EXTRA_PARAM", "GLOBAL_ENABLED");
		intent.putExtra("AudioEffect.EXTRA_VALUE", false);
		context.sendBroadcast(intent);

		/* 关闭hifi音频效果项*/
		mProp = audioManager.getParameters("hifi_mode");
		if ((mProp != null) && (!mProp.isEmpty()))
		{
			if(mProp.startsWith("hifi_mode=1"))
				audioManager.setParameters("hifi_mode=0");
		}

	}

	@SuppressWarnings("static-access")
	private boolean initDiracSound() {
		try {
			Class<?> diracClass = Class.forName("android.media.audiofx.DiracSound");
			Constructor<?> diracConstructor = diracClass.getConstructor(int.class, int.class);
			acQ = diracConstructor.newInstance(0, 0);

			acR = diracClass.getMethod("release");

			/* Set audio effects when playing music */
			acSet = diracClass.getMethod("setMusic", int.class);
			/* Get dirac audio effect settings when playing music */
			acGet = diracClass.getMethod("getMusic");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	private int getMusicMode() {
		try {
			return (Integer) acGet.invoke(acQ);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	private void resetMusicMode(int mode) {
		try {
			acSet.invoke(acQ, mode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void setAudioListener(AudioListener audioLisenter) {
		audioListener = audioLisenter;
	}

	private int originalVolume;

	/**
	 * Reads the music stream level, which adjustVolume(false) restores later.
	 */
	private static int getCurrentVolume(Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}
	
	/**
	 * true sets the music stream to its maximum. false restores originalVolume. Flag 0 shows no
	 * volume UI.
	 */
	private void adjustVolume(Context context, boolean toMax) {
		AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		if (toMax) {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
		} else {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
		}
	}
	
	/**
	 * 获取音频焦点
	 * @return true成功，false失败
	 */
	public boolean getAudioFocus() {

		// 获取音频管理器
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		// 请求焦点
		int result = audioManager.requestAudioFocus(this,
				// 音频流类型
				AudioManager.STREAM_MUSIC,
				// 获得音频焦点持续时间
				AudioManager.AUDIOFOCUS_GAIN);

		if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
			return false;
		return true;
	}

	/**
	 * Focus changes are ignored, so playback continues after focus loss.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
	}

	/**
	 * 开启监听耳机插拔状态.
	 */
	public void resumeListenHeadset() {
		pauseListenHeadset();
		headsetReceiver = new HeadsetPlugReceiver(this);
		IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		context.registerReceiver(headsetReceiver, filter);
	}
	
	/**
	 * 停止监听耳机状态.
	 */
	public void pauseListenHeadset() {
		try {
			if(headsetReceiver == null ) {
				return;
			}
			context.unregisterReceiver(headsetReceiver);  
			headsetReceiver = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化录音器件
	 */
	private void initRecorder(AudioParam audioParam) {

		if (audioParam == null) {
			recorder = new MainRecorder(this, context);
		} else {
			recorder = new MainRecorder(this, context, audioParam);
		}
		if (!recorder.init(audioParam)) {
			audioStop();
			throw sneakyThrow(new Exception("Init record error！"));
		}

	}

	/**
	 * 音频开始:实现开始输入返回的音频数据
	 */
	public boolean audioStart() {
		if (recorder != null) {
			recorder.startRecord();
		} else {
			return false;
		}
		return true;
	}
	
	/**
	 * Clearing player makes a repeated call skip the stop calls. The recorder is stopped only
	 * while a player still exists.
	 */
	public void audioStop() {
		 	
		try {
			if (player != null) {
				player.stopPlay();
				recorder.stopRecord();
				player = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Only unregisters when listening was enabled in the constructor. A receiver already
		// removed by pauseListenHeadset throws, and the exception is caught.
		if (headsetListening) {
			try {
				context.unregisterReceiver(headsetReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}


		//Restore the original volume
		adjustVolume(context, false);
		
		// Releases the DiracSound instance created while disabling effects.
		if (acQ != null) {
			try {
				acR.invoke(acQ);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		
	}

	/**
	 * Get current sync mode
	 * 
	 * @return sync mode
	 */
	public String getSyncMode() {
		if (null == recorder) {
			throw new IllegalStateException("JsLib recorder is null, you should call initRecord() at first.");
		}
		return recorder.getBitMode();
	}

	/**
	 * Enables tracking on the recorder
	 */
	public void startTracking() {
		if (null == recorder) {
			throw new IllegalStateException("JsLib recorder is null, you should call initRecord() at first.");
		}
		recorder.setTracking(true);
	}

	public void stopTracking() {
		if (null == recorder) {
			throw new IllegalStateException("JsLib recorder is null, you should call initRecord() at first.");
		}
		recorder.setTracking(false);
	}

	/**
	 * Get the reference amplitude of the sound card receiving audio is
	 * currently used for the reception
	 */
	public short getRecorderVRange() {
		if (null == recorder) {
			throw new IllegalStateException("JsLib recorder is null, you should call initRecord() at first.");
		}
		return recorder.getVRange();
	}

	/**
	 * Set the reference amplitude for the sound card used for reception of audio
	 * received
	 */
	public void setRecorderVRange(short vRange) {
		if (null == recorder) {
			throw new IllegalStateException("JsLib recorder is null, you should call initRecord() at first.");
		}
		recorder.setVRange(vRange);
	}

	 
	/**
	 * @return Command length
	 */
	public int getCommandLength() {
		// Inverts setCommandLength: the default commandSize of 54 gives 32.
		return (commandSize + 10) >> 1;
	}

	/**
	 * @param length
	 *            Setting command length
	 */
	public int setCommandLength(int length) {
		// Lengths outside 6..32 fall back to 32. The chunk size is 2*length-10, e.g. 32 gives 54
		// and 6 gives 2.
		if ((length > 32) || (length < 6))
			length = 32;
		commandSize = (length << 1) - 10;
		return length;
	}

	/**
	 * @return The sync number of chip
	 */
	public int getSyncCount() {
		if (null == recorder) {
			throw new IllegalStateException("JsLib recorder is null, you should call initRecord() at first.");
		}
		return recorder.getSyncCount();
	}

	/**
	 * @param count
	 *            The sync number of board
	 */
	public int setSyncCount(int count) {
		if (null == recorder) {
			throw new IllegalStateException("JsLib recorder is null, you should call initRecord() at first.");
		}
		// Counts outside 40..80 fall back to 80.
		if ((count > 80) || (count < 40))
			count = 80;
		recorder.setSyncCount(count);
		return count;
	}

	/**
	 * Request audio focus
	 */
	public boolean requestAudioFocus() {
		try {
			if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Release audio focus
	 */
	public boolean abandonAudioFocus() {
		try {
			if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this)) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean isIniting() {
		return initing;
	}

	/**
	 * Starts the audio device initialization in a background thread
	 */
	public void audioInitial() {
		// A second call while initialization is running does nothing. initing is cleared only in
		// onDataReceived, when the expected init reply arrives.
		if (!initing) {
			eventHandler.obtainMessage(MSG_START_INIT).sendToTarget();
			initing = true;
			// Reset so a stale success from an earlier run is not reported.
			initSuccess = false;
			AudioInitThread audioInitThread = new AudioInitThread(this);
			audioInitThread.start();
		}
	}

	/**
	 * Get terminal version
	 */
	@Override
	public void cmdGetTerminalVersion() {
		
		clearAll();
		currentAction = Commands.BASIC_COPMMANDS[1].split(";")[2];
		setCurrentAction(currentAction);
		player.play(Commands.BASIC_COPMMANDS[1].split(";")[0], true);
	}

	/**
	 * Get Magnetic card data
	 */
	@Override
	public void cmdGetMagCardData() {
		clearAll();
		currentAction = Commands.BASIC_COPMMANDS[2].split(";")[2];
		setCurrentAction(currentAction);
		player.play(Commands.BASIC_COPMMANDS[2].split(";")[0], true);
	}

	/**
	 * Check IC card status
	 */
	@Override
	public void cmdICCardStatus() {
		clearAll();
		currentAction = Commands.BASIC_COPMMANDS[3].split(";")[2];
		setCurrentAction(currentAction);
		
		String command = Commands.BASIC_COPMMANDS[3].split(";")[0];
		player.play(command, true);
	}

	/**
	 *IC card power up
	 */
	@Override
	public void cmdICCardPowerOn() {
		clearAll();
		currentAction = Commands.BASIC_COPMMANDS[4].split(";")[2];
		setCurrentAction(currentAction);
		String command = Commands.BASIC_COPMMANDS[4].split(";")[0];
		player.play(command, true);
	}

	/**
	 *IC card power down
	 */
	@Override
	public void cmdICCardPowerOff() {
		clearAll();
		currentAction = Commands.BASIC_COPMMANDS[5].split(";")[2];
		setCurrentAction(currentAction);
		
		String command = Commands.BASIC_COPMMANDS[5].split(";")[0];
		player.play(command, true);
	}

	/**
	 * Access IC card
	 */
	@Override
	public void cmdICCardAccess(String dataToCard) {
		clearAll();
		currentAction = Commands.BASIC_COPMMANDS[6].split(";")[2];
		setCurrentAction(currentAction);

		String command = Commands.BASIC_COPMMANDS[6].split(";")[0];

		// The payload may exceed one frame, so it is split into commandSize pieces and played in
		// sequence.
		String[] commands = Util.splitCommandInLength(command, dataToCard, commandSize);
		player.play(commands);

	}

	/**
	 * Interact with device, request PIN from device.
	 */
	@Override
	public void cmdGetPIN() {
		clearAll();
		currentAction = Commands.BASIC_COPMMANDS[7].split(";")[2];
		setCurrentAction(currentAction);
		player.play(Commands.BASIC_COPMMANDS[7].split(";")[0], true);
	}

	/**
	 * Request device info of the given type: 0 serial number, 1 battery level,
	 * 2 sleep timer.
	 */

	@Override
	public void cmdGetDeviceInfo(int type) {
		clearAll();

		// A type outside 0..2 leaves currentAction at its previous value.
		if (type == 0) {
			currentAction = "SerialNumber";
		} else if (type == 1) {
			currentAction = "BatteryLevel";
		} else	if (type == 2) {
			currentAction = "SleepTimer";
		}

		setCurrentAction(currentAction);

		String command = Commands.BASIC_COPMMANDS[8].split(";")[0];
		// "II" in the template is replaced by the hex form of type. replaceAll treats it as a
		// regex, but these are plain letters.
		command = command.replaceAll("II", Util.intToHex(type));

		player.play(command, true);
	}
	/**
	 * Send commands to device to set the data. You can set the index and value
	 * of index.
	 * 
	 * @param index
	 * @param value
	 */
	@Override
	public void cmdSetDeviceInfo(int index, String value) {
		clearAll();
		currentAction = Commands.BASIC_COPMMANDS[9].split(";")[2];
		setCurrentAction(currentAction);

		String command = Commands.BASIC_COPMMANDS[9].split(";")[0];
		// The index in hex comes first, then value as given.
		String[] commands = Util.splitCommandInLength(command, Util.intToHex(index) + value, commandSize);
		player.play(commands);
	}

	/**
	 * To obtain the ID number of the IC card.
	 */
	@Override
	public void cmdGetCardInfo() {
		clearAll();
		currentAction = Commands.EMV_COPMMANDS[1].split(";")[1];
		setCurrentAction(currentAction);

		String command = Commands.EMV_COPMMANDS[1].split(";")[0];
		player.play(command, true);
	}

	/**
	 * Transaction cancel and exit transaction process if possible.
	 */
	@Override
	public void cmdTransactionCancel() {
		clearAll();
		currentAction = Commands.EMV_COPMMANDS[2].split(";")[1];
		setCurrentAction(currentAction);

		String command = Commands.EMV_COPMMANDS[2].split(";")[0];
		player.play(command, true);
	}

	/**
	 * Start Transaction.
	 * 
	 * @param type
	 *            Transaction type.
	 * @param droop
	 *            Droop will be enable or disable.
	 * @param cardSlotNum
	 *            Set the target card slot.
	 * @param amount
	 *            Amount to pay.
	 * @param otheramount
	 *            Amount to cash back.
	 * @param currencyCode
	 *            Currency of amount.
	 * @param cashbackcurrency
	 *            Currency Code of cashback.
	 */
	@Override
	public void cmdTransactionStart(int type, boolean droop, int cardSlotNum, long amount, long otheramount, String currencyCode, String cashbackcurrency) {
		clearAll();
		currentAction = Commands.EMV_COPMMANDS[3].split(";")[1];
		setCurrentAction(currentAction);

		String command = Commands.EMV_COPMMANDS[3].split(";")[0];
		// Payload order: type, droop flag (1/0), slot, amount and other amount each via
		// longToHex(..., 8), then both currency codes as given.
		String[] commands = Util
				.splitCommandInLength(
						command,
						Util.intToHex(type) + Util.intToHex(droop ? 1 : 0) + Util.intToHex(cardSlotNum) + Util.longToHex(amount, 8)
								+ Util.longToHex(otheramount, 8) + currencyCode + cashbackcurrency, commandSize);

		player.play(commands);
	}

	/**
	 * Select the AID index that you want to use.
	 * 
	 * @param aidIndex
	 */
	@Override
	public void cmdTransactionSelectAid(int aidIndex) {
		clearAll();
		currentAction = Commands.EMV_COPMMANDS[4].split(";")[1];
		setCurrentAction(currentAction);

		String command = Commands.EMV_COPMMANDS[4].split(";")[0];
		command = command.replaceAll("II", Util.intToHex(aidIndex));
		player.play(command, true);

	}

	/**
	 * Running to input PIN.
	 */
	@Override
	public void cmdTransactionPinEntry() {
		clearAll();
		currentAction = Commands.EMV_COPMMANDS[5].split(";")[1];
		setCurrentAction(currentAction);

		String command = Commands.EMV_COPMMANDS[5].split(";")[0];
		player.play(command, true);

	}

	/**
	 * Tell the device whether the server connection is available.
	 */
	@Override
	public void cmdTransactionServerConnectivity(boolean isConnected) {
		clearAll();
		currentAction = Commands.EMV_COPMMANDS[6].split(";")[1];
		setCurrentAction(currentAction);

		String command = Commands.EMV_COPMMANDS[6].split(";")[0];
		// "CT" becomes the hex of 1 when connected, else 0.
		command = command.replaceAll("CT", Util.intToHex(isConnected ? 1 : 0));
		player.play(command, true);

	}

	/**
	 * Send online process result to device.
	 * 
	 * @param data
	 *            tlv primitive string.
	 */
	@Override
	public void cmdTransactionOnlineProcessResult(String data) {
		clearAll();
		currentAction = Commands.EMV_COPMMANDS[7].split(";")[1];
		setCurrentAction(currentAction);

		String command = Commands.EMV_COPMMANDS[7].split(";")[0];

		String[] commands = Util.splitCommandInLength(command, data, commandSize);
		player.play(commands);

	}

	/**
	 * Reset transaction log.
	 */
	@Override
	public void cmdTransactionLogReset() {
		clearAll();
		currentAction = Commands.EMV_COPMMANDS[8].split(";")[1];
		setCurrentAction(currentAction);

		String command = Commands.EMV_COPMMANDS[8].split(";")[0];
		player.play(command, true);

	}

	/**
	 * Get the count of transactional data, which for correct range of index.<br>
	 */
	@Override
	public void cmdTransactionLogGetCount() {
		clearAll();
		currentAction = Commands.EMV_COPMMANDS[9].split(";")[1];
		setCurrentAction(currentAction);

		String command = Commands.EMV_COPMMANDS[9].split(";")[0];
		player.play(command, true);

	}

	/**
	 * Get the transaction log at the given index.<br>
	 * Count of logs can be obtained from {@link #cmdTransactionLogGetCount}.
	 * 
	 * @param index
	 */
	@Override
	public void cmdTransactionLogGet(int index) {
		clearAll();
		currentAction = Commands.EMV_COPMMANDS[10].split(";")[1];
		setCurrentAction(currentAction);

		String command = Commands.EMV_COPMMANDS[10].split(";")[0];
		command = command.replaceAll("II", Util.intToHex(index));

		player.play(command, true);
	}

	/**
	 * Running to get various tags from ICC card.
	 */
	public void cmdGetTagsFromICCard(String tags) {
		clearAll();
		currentAction = Commands.EMV_COPMMANDS[11].split(";")[1];
		setCurrentAction(currentAction);

		String command = Commands.EMV_COPMMANDS[11].split(";")[0];
		String[] commands = Util.splitCommandInLength(command, tags, commandSize);
		player.play(commands);

	}

	@Override
	public void clearCommand() {
		recorder.clearCommand();
	}

	@Override
	public String getCommand() {
		return recorder.getCommand();
	}

	@Override
	public boolean isStreamMode() {
		return false;
	}

	/**
	 * During init, only the exact expected reply marks success. Any other reply during init is
	 * dropped, not passed to the base handler.
	 */
	@Override
	public void onDataReceived() {
		String result = getCommand();
		if (Commands.BASIC_COPMMANDS[0].split(";")[2].equals(currentAction)) {
			if (Commands.BASIC_COPMMANDS[0].split(";")[1].equals(result)) {
				initSuccess = true;
				if (null != audioListener)
					audioListener.onAudioDeviceInitialSuccess();
				initing = false;
				clearAll();
			}
		} else {
			super.onDataReceived();
		}
	}

	/**
	 * Applies the half-bit timing of the given sync mode to the recorder and player.
	 */
	void setSyncMode(String syncMode) {
		if (player != null) {
			if (null == recorder) {
				throw new IllegalStateException("JsLib recorder is null, you should call initRecord() at first.");
			}
			if (SYNC_MODE_HIGH_RATE.equals(syncMode)) {
				recorder.setHalfBitTimein(5);
				player.setHalfBitTimeOut(10);
				return;
			}
			if (SYNC_MODE_MEDIUM_RATE.equals(syncMode)) {
				recorder.setHalfBitTimein(10);
				player.setHalfBitTimeOut(20);
				return;
			}
			if (SYNC_MODE_LOW_RATE.equals(syncMode)) {
				recorder.setHalfBitTimein(20);
				player.setHalfBitTimeOut(40);
			}
		}
	}

	// Log switches read by AudioInitThread and HeadsetPlugReceiver
	static boolean isFileLog() {
		return fileLog;
	}

	static boolean isDebugLog() {
		return debugLog;
	}

	// Throws the checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	 
}

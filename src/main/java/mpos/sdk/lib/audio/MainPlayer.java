/*
 * Turns hex command strings into a Manchester-coded square wave and plays it as 16-bit stereo PCM
 * through a single AudioTrack. play(String, boolean) can append a CRC first, converts the hex to
 * bytes, and passes them to playSamples. playSamples encodes the bits, adds the sync code, expands
 * them into a short array through Util and hands that array to a PlaybackTask on a new thread.
 * play(String[]) stores a command list, and each onBoardReadyReceiveNext callback plays the next
 * entry, wrapping back to the start. SAMPLE_RATE and HALF_BIT_TIME_OUT are static, so every
 * player, and MainRecorder's buffer sizing, see the last value written.
 */
package mpos.sdk.lib.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.SystemClock;

import mpos.sdk.lib.interfaces.NextListener;
import mpos.sdk.lib.util.Commands;
import mpos.sdk.lib.util.Util;

public class MainPlayer implements NextListener {

	static boolean debugEnabled = false;
	public static final String Player_TAG = "Player";

	/**
	 * Static, and every constructor overwrites it. MainRecorder reads it for its record rate and
	 * buffer size, so the recorder uses whatever value is current when it is built and
	 * initialised.
	 */
	public static int SAMPLE_RATE = 44100;
	/**
	 * Chooses which square-wave builder playSamples uses. It starts at 0, which matches none of
	 * the three constants below, so setHalfBitTimeOut must set 10, 20 or 40 before anything is
	 * played.
	 */
	public static int HALF_BIT_TIME_OUT = 0;
	public static int HALF_BIT_TIME_OUT_10 = 10;
	public static int HALF_BIT_TIME_OUT_20 = 20;
	public static int HALF_BIT_TIME_OUT_40 = 40;
	boolean bassBoostEnabled = false; // 是否需要打开声音增强开关?
	private int playIndex = 0; // 当前播放的命令索引位置
	private String[] commands = null; // 传递进来的命令数组，和播放索引数组配合循环播放命令
	private int bufferSize = 0; // 缓存大小，等下会根据实际情况算出来
	AudioTrack audioTrack = null; // AudioTrack对象

	/**
	 * 构造函数
	 * 
	 * @param freq
	 *            采用频率
	 * @param bassEnabled
	 *            是否开启音量增强
	 */
	public MainPlayer(int freq, boolean bassEnabled) {
		// Writing the static rate here also changes it for every other MainPlayer and for any
		// MainRecorder built afterwards.
		SAMPLE_RATE = freq; // 采用频率
		bassBoostEnabled = bassEnabled; // 音量增强
		initTrack(); // 初始化AudioTrack
	}

	/**
	 * 构造函数，采用机型判断默认的频率和音量增强
	 */
	public MainPlayer() {
		// 确定机型
		if (Build.MODEL.equalsIgnoreCase("SM-G900F")
				|| Build.MODEL.equalsIgnoreCase("SM-G900I")
				|| Build.MODEL.equalsIgnoreCase("SM-G900K")
				|| Build.MODEL.equalsIgnoreCase("SM-G900L")
				|| Build.MODEL.equalsIgnoreCase("SM-G900S")
				|| Build.MODEL.equalsIgnoreCase("SM-G900M")
				|| Build.MODEL.equalsIgnoreCase("SM-G900A")
				|| Build.MODEL.equalsIgnoreCase("SM-G900T")
				|| Build.MODEL.equalsIgnoreCase("SM-G900W8")
				|| Build.MODEL.equalsIgnoreCase("LG-F240L")
				|| Build.MODEL.equalsIgnoreCase("IM-A870L")
				|| Build.MODEL.equalsIgnoreCase("SHV-E230L")
				|| Build.MODEL.equalsIgnoreCase("SM-P605L ")
				|| Build.MODEL.equalsIgnoreCase("HM 1S")
				|| Build.MODEL.equalsIgnoreCase("Redmi Note 2")
				|| Build.MODEL.equalsIgnoreCase("SM-A3009")
				|| Build.MODEL.equalsIgnoreCase("SM-E7000")
				|| Build.MODEL.equalsIgnoreCase("SM-A5009")
				|| Build.MODEL.equalsIgnoreCase("SM-A7000")
				|| Build.MODEL.equalsIgnoreCase("SM-A5000")
				|| Build.MODEL.equalsIgnoreCase("SM-A3000")
				|| Build.MODEL.equalsIgnoreCase("SM-G3609")
				|| Build.MODEL.equalsIgnoreCase("SM-G5309W")
				|| Build.MODEL.equalsIgnoreCase("SM-G5108")
				|| Build.MODEL.equalsIgnoreCase("SM-G5306W")
				|| Build.MODEL.equalsIgnoreCase("SM-G5308W")) {
			// Models in this list get 22050 Hz, one other model gets 11025 Hz, and every other
			// model gets 44100 Hz.
			SAMPLE_RATE = 22050;
		} else if (Build.MODEL.equalsIgnoreCase("NX503A")) {
			SAMPLE_RATE = 11025;
		} else {
			SAMPLE_RATE = 44100;
		}

		if (Build.MODEL.equalsIgnoreCase("GEM-703LT")
				|| Build.MODEL.equalsIgnoreCase("GEM-703L")) {
			// Bass boost is turned on only for the two model names checked above.
			bassBoostEnabled = true;
		} else {
			bassBoostEnabled = false;
		}
		initTrack();

	}

	/**
	 * 初始化AudioTrack
	 */
	private boolean initTrack() {
		bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		// Starts from eight times the platform minimum for stereo 16-bit output at SAMPLE_RATE.
		bufferSize = bufferSize << 3;
		// 向上取整到4的倍数，再多加3个4字节
		int leftBytes = 4 - (bufferSize % 4);
		// leftBytes is exactly 4 when bufferSize is already a multiple of 4. For example, 28226
		// bytes gives 28226 % 4 = 2, so (7056 + 1 + 3) << 2 = 28240; 28224 bytes gives (7056 + 3)
		// << 2 = 28236. In both cases the result is a multiple of 4 plus 12 extra bytes.
		if (leftBytes < 4) {
			bufferSize = ((bufferSize / 4) + 1 + 3) << 2;
		} else {
			bufferSize = ((bufferSize / 4) + 3) << 2;
		}
		// Stream mode: samples are pushed with write(), which PlaybackTask calls from its own
		// thread.
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,
				bufferSize, AudioTrack.MODE_STREAM);
		if (audioTrack != null)
			return true;
		return false;

	}

	/**
	 * 设置最大音量
	 * 
	 * @return
	 */
	public boolean setVolumeMax() {
		if (audioTrack != null)
			try {
				audioTrack.setStereoVolume(1.0f, 1.0f);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		return false;
	}

	/**
	 * 播放命令
	 * 
	 * @param cmdWithoutCRC
	 *            不带CRC的命令
	 * @param crcEnabled
	 *            是否计算并增加CRC?
	 */
	public void play(String cmdWithoutCRC, boolean crcEnabled) {
		if (crcEnabled) {
			byte[] sampleBytes = Util.hexStringToByteArray(Util
					.getCommandCRC(cmdWithoutCRC));
			playSamples(sampleBytes);
		} else {
			byte[] sampleBytes = Util.hexStringToByteArray(cmdWithoutCRC);
			playSamples(sampleBytes);
		}
	}

	/**
	 * 开始循环播放命令集中的所有命令
	 * 
	 * @param playAllCmds
	 *            命令集
	 */
	public void play(String[] playAllCmds) {
		// The array is kept by reference. playIndex restarts at 0 so the first playNext plays
		// commands[0].
		commands = playAllCmds;
		playIndex = 0;
		playNext(); // 初次进入播放第一条命令
	}

	/**
	 * 播放下一条命令
	 */
	private void playNext() {
		// Requires play(String[]) to have set commands. With three commands the index runs 0, 1,
		// 2, 0, … so the list repeats for as long as next-notifications arrive.
		play(commands[playIndex], true); // 播放下一条命令
		playIndex++;
		// 播放完所有命令，就从头开始播放
		if (playIndex >= commands.length)
			playIndex = 0;
	}

	/**
	 * 当收到播放下一条命令的通知
	 */
	@Override
	public void onBoardReadyReceiveNext() {
		// Blocks the calling thread for 250 ms before the next command is sent.
		SystemClock.sleep(250);
		playNext(); // 播放下一条命令
	}

	/**
	 * SDK准备好了，播放软件同步
	 */
	@Override
	public void onSDKReadyReceiveNext() {
		// Plays a fixed command with CRC and leaves playIndex unchanged, so the list position does
		// not advance.
		play(Commands.COMMAND_PLEASE_SEND_NEXT, true);
	}

	/**
	 * 播放命令的字节数组
	 * 
	 * @param samples
	 *            发送的音频数据
	 */
	private void playSamples(byte[] samples) {

		// The bits are Manchester-coded first and Util then adds its sync code; the result is
		// still a string of bit characters, not audio.
		String sampleList = Util.manchesterEncodeToString(samples); // 曼彻斯特编码
		sampleList = Util.addManchesterSyncCode(sampleList);

		short[] shortArray = null;
		// At most one of the three branches matches. bufferSize from initTrack is passed to
		// whichever builder is chosen.
		if (HALF_BIT_TIME_OUT == HALF_BIT_TIME_OUT_10) {
			shortArray = Util.wrapToShortSquareWave10(sampleList, bufferSize);
		}
		if (HALF_BIT_TIME_OUT == HALF_BIT_TIME_OUT_20) {
			shortArray = Util.wrapToShortSquareWave20(sampleList, bufferSize);
		}
		if (HALF_BIT_TIME_OUT == HALF_BIT_TIME_OUT_40) {
			shortArray = Util.wrapToShortSquareWave40(sampleList, bufferSize);
		}
		// Each command gets its own thread. All of these threads share the one audioTrack, and
		// PlaybackTask stops the track before each play.
		Thread t = new Thread(new PlaybackTask(this, shortArray));
		t.start();
	}

	/**
	 * 停止播放，释放资源
	 */
	public void stopPlay() {
		// Releases the track and clears the field. Afterwards PlaybackTask returns without
		// playing, and initTrack runs only from the constructors, so a new MainPlayer is needed to
		// play again.
		try {
			audioTrack.stop();
			audioTrack.release();
			audioTrack = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the static field, so it changes the waveform for every MainPlayer instance.
	 */
	public void setHalfBitTimeOut(int HalfBitTimeOut) {
		MainPlayer.HALF_BIT_TIME_OUT = HalfBitTimeOut;
	}

	/**
	 * Requires a live track, that is, a call made before stopPlay.
	 */
	public int getAudioSessionId() {
		synchronized (this) {
			return audioTrack.getAudioSessionId();
		}
	}
}

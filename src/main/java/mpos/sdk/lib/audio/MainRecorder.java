/*
 * Records microphone audio and recovers hex commands from the Manchester-coded square wave it
 * hears. init picks detection thresholds and builds the AudioRecord and a RecordingTask.
 * startRecord runs that task on a new thread, which turns samples into bit characters and feeds
 * them to pushData. pushData queues bits until a frame looks complete; decodeBits then extracts
 * the framed payload with a regex, converts 20-character segments to hex into the static
 * commandBuffer and posts to RecorderHandler. The handler calls listener.onDataReceived on the
 * main looper, and the listener then uses getCommand and clearCommand. bitMode selects which
 * markers and patterns apply.
 */
package mpos.sdk.lib.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import java.io.DataOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mpos.sdk.lib.CommonLib;
import mpos.sdk.lib.interfaces.DataListener;
import mpos.sdk.lib.model.AudioParam;
import mpos.sdk.lib.util.Commands;
import mpos.sdk.lib.util.Util;

public class MainRecorder {

	static boolean logEnabled = false;
	static boolean fileLogEnabled = false;
	static boolean dumpEnabled = false;
	public static final String Recorder_TAG = "Recorder";

	/**
	 * When true, pushData logs the whole queue on every push and the recording loop logs every raw
	 * sample.
	 */
	boolean tracking = false; // 打印解析后的波形信号
	DataOutputStream rawOut, bitOut;
	public static int SAMPLE_RATE = 44100;

	// 创建5倍最小录音缓存的大小
	final int bufferSize = AudioRecord.getMinBufferSize(MainPlayer.SAMPLE_RATE,
			AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 5;

	// 搜索起始、结束标志辅助变量
	public static final String SYNC_MODE_POSITIVE = "01";
	public static final String SYNC_MODE_NEGATIVE = "10";
	private String bitMode = SYNC_MODE_POSITIVE;
	/**
	 * These markers frame each 20-character segment in decodeBits; setBitMode swaps them for
	 * negative polarity.
	 */
	private String startMarker = "10", endMarker = "01";
	/**
	 * Idle bits after endMarker show that a frame has ended; pushData waits for endMarker followed
	 * by idlePattern.
	 */
	private String idlePattern = "111";
	/**
	 * Group 1 lazily captures everything between "10" and the first "01111" that follows. If the
	 * queue holds two frames, only the first one is returned.
	 */
	private String dataPattern = "10(.*?)01111";
	private int syncCount = 80;
	/**
	 * A run of "01" pairs followed by dataPattern; setBitMode and setSyncCount rebuild it.
	 */
	private String syncPattern = "0101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101"
			+ dataPattern;

	/**
	 * Length of one half-bit, in samples. It stays 0 until setHalfBitTimein is called, and the
	 * recording loop's run-length test depends on it.
	 */
	int halfBitTime = 0;
	/**
	 * Minimum absolute sample value counted as signal; quieter samples are ignored by the
	 * recording loop.
	 */
	short vRange = 1500;
	/**
	 * Decides bit polarity by comparison against ±7000. At 0, positive samples read as 0 and
	 * negative samples as 1.
	 */
	short offsetLevel = 0;
	/**
	 * How far, in samples, a run may differ from halfBitTime and still count as one half-bit.
	 */
	int toleranceTime = 2;
	private StringBuilder queue = new StringBuilder();
	DataListener listener = null;
	/**
	 * Static, so all recorders share one buffer, and each constructor replaces it with an empty
	 * one.
	 */
	private static StringBuilder commandBuffer = null;
	/**
	 * bufferSize is five times the platform's minimum byte count for mono 16-bit input at
	 * MainPlayer.SAMPLE_RATE, read at construction. Here it is used as a count of shorts.
	 */
	short[] readBuffer = new short[bufferSize];
	Context context = null;
	AudioRecord audioRecord = null;
	private RecordingTask recordTask = null;
	private RecorderHandler handler;

	/**
	 * @param listener
	 * @param context
	 */
	public MainRecorder(DataListener listener, Context context) {
		this.listener = listener;
		this.context = context;
		commandBuffer = new StringBuilder();
		// The handler runs on the context's main looper, so listener callbacks arrive on the main
		// thread.
		handler = new RecorderHandler(this);
	}

	/**
	 * @param listener
	 * @param context
	 * @param audioParam
	 */
	public MainRecorder(DataListener listener, Context context,
			AudioParam audioParam) {
		this.listener = listener;
		this.context = context;
		this.vRange = audioParam.v_range;
		this.toleranceTime = audioParam.tolerance_time;
		commandBuffer = new StringBuilder();
		Log.e("rec_dbg", "recode buffer=" + bufferSize);
		handler = new RecorderHandler(this);
	}

	public void setTracking(boolean tracking) {
		this.tracking = tracking;
	}

	public String getBitMode() {
		return bitMode;
	}

	/**
	 * Values other than the two SYNC_MODE constants keep the current markers. setSyncCount then
	 * builds no sync bits, leaving syncPattern equal to dataPattern alone. Either way the sync
	 * count is reset to 80.
	 */
	public void setBitMode(String bitMode) {
		this.bitMode = bitMode;
		// 设置同步码
		if (SYNC_MODE_POSITIVE.equals(bitMode)) {
			startMarker = "10";
			endMarker = "01";
			idlePattern = "111";
			dataPattern = "10(.*?)01111";
			// Cleared here, but setSyncCount rebuilds it below.
			syncPattern = "";
		}
		if (SYNC_MODE_NEGATIVE.equals(bitMode)) {
			startMarker = "01";
			endMarker = "10";
			idlePattern = "000";
			dataPattern = "01(.*?)10000";
		}

		setSyncCount(80);
	}

	public short getVRange() {
		return vRange;
	}

	public void setVRange(short range) {
		this.vRange = range;
	}

	public int getSyncCount() {
		return syncCount;
	}

	/**
	 * 设置命令同步码数量
	 * 
	 * @param syncCount
	 */
	public void setSyncCount(int syncCount) {
		// Example: syncCount 3 in positive mode gives "010101" + "10(.*?)01111".
		this.syncCount = syncCount;
		String syncBits = "";
		if (SYNC_MODE_POSITIVE.equals(bitMode)) {
			for (int i = 0; i < syncCount; i++)
				syncBits = syncBits + SYNC_MODE_POSITIVE;
		}
		if (SYNC_MODE_NEGATIVE.equals(bitMode)) {
			for (int i = 0; i < syncCount; i++)
				syncBits = syncBits + SYNC_MODE_NEGATIVE;
		}
		syncPattern = syncBits + dataPattern;
	}

	/**
	 * 设置半比特时间
	 * 
	 * @param halfBitTime
	 */
	public void setHalfBitTimein(int halfBitTime) {
		this.halfBitTime = halfBitTime;
	}

	public boolean init(AudioParam audioParam) {
		if (audioParam == null) {
			// Without audioParam, thresholds come from the device model. One list gets vRange 800
			// and a second list gets 3000. One model keeps its vRange and only lowers
			// toleranceTime to 1. Every other model gets 1500.
			if(Build.MODEL.equalsIgnoreCase("SHV-E270L")
					|| Build.MODEL.equalsIgnoreCase("SHV-E270K")
					|| Build.MODEL.equalsIgnoreCase("SHV-E270S")
					|| Build.MODEL.equalsIgnoreCase("Hol-T00")
					|| Build.MODEL.equalsIgnoreCase("vivo Y13")
					|| Build.MODEL.equalsIgnoreCase("vivo X3t")
					|| Build.MODEL.equalsIgnoreCase("HUAWEI G630-T00")
					|| Build.MODEL.equalsIgnoreCase("ZTE M901C")
					|| Build.MODEL.equalsIgnoreCase("LNV-Lenovo A380e")
					|| Build.MODEL.equalsIgnoreCase("XM50t")
					|| Build.MODEL.equalsIgnoreCase("IM-A870L")
					||Build.MODEL.equalsIgnoreCase("SM-G900F")
					||Build.MODEL.equalsIgnoreCase("SM-G900I")
					||Build.MODEL.equalsIgnoreCase("SM-G900K")
					||Build.MODEL.equalsIgnoreCase("SM-G900L")
					||Build.MODEL.equalsIgnoreCase("SM-G900S")
					||Build.MODEL.equalsIgnoreCase("SM-G900M")
					||Build.MODEL.equalsIgnoreCase("SM-G900A")
					||Build.MODEL.equalsIgnoreCase("SM-G900T")
					||Build.MODEL.equalsIgnoreCase("SM-G900W8")
					||Build.MODEL.equalsIgnoreCase("LG-F240L")
					||Build.MODEL.equalsIgnoreCase("IM-A870L") 
					||Build.MODEL.equalsIgnoreCase("SM-N916L")) {
				vRange = 800;
			}
			else if(Build.MODEL.equalsIgnoreCase("SM-P605L") || Build.MODEL.equalsIgnoreCase("SHV-E230L")||Build.MODEL.equalsIgnoreCase("SM-P600")) {
				vRange = 3000;
			}
			else if (Build.MODEL.equalsIgnoreCase("Nexus 4")) {
				toleranceTime = 1;
			} else {
				vRange = 1500;
			}
		} else {
			this.vRange = audioParam.v_range;
			this.toleranceTime = audioParam.tolerance_time;
		}
		boolean ret = false;
		try {

			// bufferSize << 1 turns the short count used by readBuffer into a byte count for the
			// record buffer.
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
					MainPlayer.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize << 1);
			// Without the microphone the record stays uninitialized, and it does not throw.
			ret = audioRecord.getState() == AudioRecord.STATE_INITIALIZED;
			// The task is created even when the state check fails, and startRecord would still
			// launch it, so the returned flag is the only sign of a usable record.
			recordTask = new RecordingTask(this);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				// If the constructor threw, audioRecord still holds its previous value, possibly
				// null; any exception from this release is caught as well.
				audioRecord.release();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * 开始录音
	 */
	public void startRecord() {
		if (recordTask != null) {
			// Each call starts a new thread on the same task. running is set true only when the
			// task is built, and the task releases audioRecord on exit, so after stopRecord, init
			// must run again before recording restarts.
			Thread t = new Thread(recordTask);
			t.start();
		}
	}

	/**
	 * 停止录音
	 */
	public void stopRecord() {
		if (recordTask != null) {
			// Only asks the loop to stop; the recording thread exits after its current read, then
			// stops and releases audioRecord.
			recordTask.running = false;
		}
	}

	/**
	 * 是否在录音？
	 */
	public boolean isRecording() {
		if (recordTask != null) {
			// started is set by the recording thread only after startRecording succeeds, so this
			// can still be false just after startRecord.
			if (recordTask.started && recordTask.running) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * 接收到外部发来的数据，入队列，如果还有完整的最后指令，就送去解读
	 * 
	 * @param data
	 *            接收到的数据，可能是一段空白或一些指令数据（由一条或多条命令组成）
	 */
	public synchronized void pushData(String data) {
		// 只要有输入我们就入队列
		if (data.equals(""))
			return;
		// Bits accumulate across reads until a frame is judged complete; this method is called
		// from the recording thread.
		queue.append(data);

		// 是否打印
		if (tracking)
			Log.d(Recorder_TAG, "Data in queue: " + queue.toString());

		// 是命令总集中的第一条命令吗？
		if (Commands.BASIC_COPMMANDS[0].split(";")[2]
				.equals(CommonLib.currentAction)) {

			// During the first basic command the polarity is not yet known, so the queue is
			// searched for either fixed sequence. The two sequences are bitwise complements, and
			// whichever one appears sets bitMode before decoding.
			int indexPNRZ = queue.indexOf("10100110011001100101111");
			int indexNNRZ = queue
					.indexOf("01011001100110011010000");
			if (indexPNRZ != -1) {
				setBitMode(SYNC_MODE_POSITIVE);
			} else if (indexNNRZ != -1) {
				setBitMode(SYNC_MODE_NEGATIVE);
			} else {
				// Neither sequence has appeared yet: the queue is kept so that later bits can
				// complete it.
				return;
			}
			decodeBits(queue.toString());
			// The whole queue is dropped after one decode, including any bits that followed the
			// decoded frame.
			queue.delete(0, queue.length());
		} else {

			// Example in positive mode: this waits for "01" + "111" = "01111", which also ends
			// dataPattern.
			int index = queue.indexOf(endMarker + idlePattern);
			if (index != -1) {
				decodeBits(queue.toString());
				queue.delete(0, queue.length()); // 清空队列，不容易出错
			}

		}
	}

	/**
	 * 解析起始标志和结束标志成功的命令
	 * 
	 * @param data
	 */
	private void decodeBits(String data) {
		// Compiled on each call because setBitMode can change syncPattern between calls.
		Pattern pattern = Pattern.compile(syncPattern);
		Matcher matcher = pattern.matcher(data);
		String cmds = null;
		// With no match, commandBuffer is left as it is and nothing is posted.
		if (matcher.find()) {
			// The markers are put back around group 1 so the payload can be cut into 20-character
			// segments, each expected to start with startMarker and end with endMarker.
			String raw = startMarker + matcher.group(1) + endMarker;

			String seg = "";
			// Example: a 45-character raw string gives segments 0–19 and 20–39 plus a 5-character
			// remainder 40–44. The remainder is used only if it also starts and ends with the
			// markers.
			for (int i = 0; i < raw.length(); i += 20)
			{
				try {
					seg = raw.substring(i, i + 20);
				} catch (IndexOutOfBoundsException e) {
					seg = raw.substring(i, raw.length());
				}

				String startmark = null;
				try {
					// A one-character remainder makes this throw, which returns before the handler
					// is posted even though earlier segments were already appended.
					startmark = seg.substring(0, 2);
				} catch (StringIndexOutOfBoundsException e) {
					e.printStackTrace();
					return;
				}
				String endmark = seg.substring(seg.length() - 2, seg.length());

				// 找到一个有效命令，看详细内容？
				if (startMarker.equals(startmark) && endMarker.equals(endmark)) {
					// The inner characters, 16 for a full segment, hold the Manchester-coded
					// payload. Util.manchesterToBin decodes them according to bitMode, and
					// Util.binaryToHex turns the bits into hex text.
					cmds = seg.substring(2, seg.length() - 2);
					// 字符串，一个一个的比特字符串连起来的Mt,如“1001010101”

					try {
						// 转16进制
						cmds = Util.binaryToHex(Util.manchesterToBin(cmds,
								bitMode));

						commandBuffer.append(cmds);
					} catch (StringIndexOutOfBoundsException e) {
						e.printStackTrace();
					}
				}
			}

			// Posted once per matched frame, after all of its segments are appended;
			// RecorderHandler then calls listener.onDataReceived.
			handler.sendEmptyMessage(0); // 真正处理

		}
	}

	/**
	 * 取走命令并转换大写
	 * 
	 * @return
	 */
	public String getCommand() {
		// Reading does not clear the buffer; later frames are appended after this text until
		// clearCommand runs.
		return commandBuffer.toString().toUpperCase();
	}

	/**
	 * 清空命令
	 */
	public void clearCommand() {
		commandBuffer.delete(0, commandBuffer.length());
	}
}

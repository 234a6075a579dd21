/*
 * Runs the capture loop for one MainRecorder on its own thread. After starting the recorder's
 * AudioRecord it repeatedly reads 16-bit samples into recorder.readBuffer and turns samples at or
 * above vRange into level bits. It converts run lengths, measured against halfBitTime, into bit
 * characters and passes each read's characters to recorder.pushData. When running becomes false
 * the loop ends, and the AudioRecord is stopped and released.
 */
package mpos.sdk.lib.audio;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;

import mpos.sdk.lib.util.FileUtil;

/**
 * Recordingtask starts the AudioRecord and monitors the recording till the task
 * is stopped.
 */
final class RecordingTask implements Runnable {
	boolean started;
	/**
	 * volatile because stopRecord clears it from another thread; the loop checks it once per read.
	 */
	volatile boolean running;
	private MainRecorder recorder = null;

	RecordingTask(MainRecorder recorder) {
		this.recorder = recorder;
		this.started = false;
		this.running = true;
	}

	@Override
	public final void run() {
		if (MainRecorder.logEnabled)
			Log.d(MainRecorder.Recorder_TAG, "Recorder starting...");
		if (MainRecorder.fileLogEnabled)
			FileUtil.appendLog("Recorder starting...");

		// Tries to start the recorder
		try {
			SystemClock.sleep(10);
			recorder.audioRecord.startRecording();
			started = true;
		} catch (Exception e) {
			started = false;
			e.printStackTrace();
			if (MainRecorder.logEnabled)
				Log.d(MainRecorder.Recorder_TAG, "Unable to start recorder !");
		}

		if (started) {
			// Starting the recorder was a success
			if (MainRecorder.logEnabled)
				Log.d(MainRecorder.Recorder_TAG, "Recorder started.");

			// lastBit and duration carry over between reads, so a half-bit split across two
			// buffers is still measured as one run.
			int lastBit = 0, currentBit = 0, readSize = 0;
			int duration = 0;
			StringBuilder samples = new StringBuilder();

			while (running) {
				Arrays.fill(recorder.readBuffer, (short) 0);
				samples.delete(0, samples.length());

				// A negative error code from read makes readSize negative, so the inner loop is
				// skipped for that pass.
				readSize = recorder.audioRecord.read(recorder.readBuffer, 0,
						recorder.bufferSize); // 读进来的大小应该等于缓存
												// buffer_size的大小
				for (int index = 0; index < readSize; index++) {
					// 依次读出数据中的short数出
					short sh = recorder.readBuffer[index];
					if (MainRecorder.dumpEnabled)
						try {
							recorder.rawOut.writeShort(sh);
						} catch (IOException e) {
							e.printStackTrace();
						}

					if (recorder.tracking) {
						Log.d(MainRecorder.Recorder_TAG, "RAW data: " + sh);
					}
					// Samples below vRange are skipped and do not lengthen the current run.
					if (Math.abs(sh) >= recorder.vRange)
					{
						// 正电平为"0"，负电平为"1"
						currentBit = (sh > 0 ? 7000 : -7000) >= recorder.offsetLevel ? 0
								: 1;
						if (MainRecorder.dumpEnabled)
							try {
								recorder.bitOut.writeShort(currentBit);
							} catch (IOException e) {
								e.printStackTrace();
							}

						// Example with halfBitTime 10 and toleranceTime 2: a run of 9 equal levels
						// ends on a change with duration 9, which lies inside 8–12, so lastBit is
						// appended once.
						if (currentBit != lastBit) {
							if (duration >= recorder.halfBitTime
									- recorder.toleranceTime
									&& duration <= recorder.halfBitTime
											+ recorder.toleranceTime) {
								samples.append(String.valueOf(lastBit));
							}
							lastBit = currentBit;
							duration = 1;
						} else {
							duration++;
							// A run of exactly 10 reaches duration 10 here, appends one bit and
							// resets to 0, so the change that follows, at duration 0, adds nothing
							// more. A run of 20 gives two bits.
							if (duration == recorder.halfBitTime) {
								samples.append(String.valueOf(currentBit));
								duration = 0;
							}
						}
					}
				}
				// pushData runs on this recording thread and may decode a frame before the next
				// read.
				if (samples.length() > 0)
					recorder.pushData(samples.toString()); // 塞进队列里，解析出我们需要的指令
			}

			if (recorder.audioRecord != null) {
				recorder.audioRecord.stop();
				recorder.audioRecord.release();
				// Because the field is now null, init must be called again before startRecord can
				// record.
				recorder.audioRecord = null;
			}
		}
	}
}

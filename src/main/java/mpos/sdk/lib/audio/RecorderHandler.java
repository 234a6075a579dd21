package mpos.sdk.lib.audio;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Whenever the audio recorder gets data it pushes that data into a handler
 * object
 */
final class RecorderHandler extends Handler {
	/**
	 * A weak reference, so the handler does not keep the recorder alive.
	 */
	private WeakReference<MainRecorder> recorderRef;

	RecorderHandler(MainRecorder recorder) {
		// Messages run on the context's main looper, so onDataReceived is called on the main
		// thread.
		super(recorder.context.getMainLooper());
		recorderRef = new WeakReference<>(recorder);
	}

	@Override
	public final void handleMessage(Message msg) {
		MainRecorder recorder = recorderRef.get();
		// The message content is ignored. Every message means new hex is in the command buffer.
		if (recorder != null)
			recorder.listener.onDataReceived();
	}
}

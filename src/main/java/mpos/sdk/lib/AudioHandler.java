/*
 * Runs on the given Looper and turns AudioLib's message codes into calls on its audioListener, so
 * the listener is called on that Looper's thread rather than on the thread that posted the
 * message.
 */
package mpos.sdk.lib;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class AudioHandler extends Handler {
    private AudioLib audioLib;

    public AudioHandler(AudioLib lib, Looper looper) {
        super(looper);
        this.audioLib = lib;
    }

    /**
     * Messages that arrive while no listener is set are dropped, not kept for later.
     */
    public final void handleMessage(Message msg) {
        if(this.audioLib.audioListener == null) {
            return;
        }

        // Other codes are ignored.
        switch(msg.what) {
            case AudioLib.MSG_MODE_HIGH_RATE:
                this.audioLib.audioListener.onAudioDeviceMode(1);//High audio rate
                return;
            case AudioLib.MSG_MODE_MEDIUM_RATE:
                this.audioLib.audioListener.onAudioDeviceMode(2);//Medium audio rate
                return;
            case AudioLib.MSG_START_INIT:
                this.audioLib.audioListener.onAudioDeviceInitializing();
                return;
            case AudioLib.MSG_FAIL_INIT:
                this.audioLib.audioListener.onAudioDeviceInitialFail();
            default:
        }
    }
}

package mpos.sdk.lib;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Delivers init progress on the looper given to it.
 */
final class AudioHandler extends Handler {
    private AudioLib audioLib;

    public AudioHandler(AudioLib lib, Looper looper) {
        super(looper);
        this.audioLib = lib;
    }

    public final void handleMessage(Message msg) {
        // Without a listener, messages are dropped, not kept for later.
        if(this.audioLib.audioListener == null) {
            return;
        }

        // 1 means high rate, 2 medium rate, 4 initializing and 5 init failed. Other codes are
        // ignored.
        switch(msg.what) {
            case 1:
                this.audioLib.audioListener.onAudioDeviceMode(1);//High audio rate
                return;
            case 2:
                this.audioLib.audioListener.onAudioDeviceMode(2);//Medium audio rate
                return;
            case 4:
                this.audioLib.audioListener.onAudioDeviceInitializing();
                return;
            case 5:
                this.audioLib.audioListener.onAudioDeviceInitialFail();
            default:
        }
    }
}

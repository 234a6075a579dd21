/*
 * Watches headset plug broadcasts and forwards the plugged and unplugged states to AudioLib's
 * audioListener, also writing each to the file log when file logging is on. On unplug it clears
 * AudioLib.initing as well, which stops AudioInitThread's retries at that thread's next loop
 * check.
 */
package mpos.sdk.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import mpos.sdk.lib.util.FileUtil;

final class HeadsetPlugReceiver extends BroadcastReceiver {
    private AudioLib audioLib;

    HeadsetPlugReceiver(AudioLib lib) {
        super();
        this.audioLib = lib;
    }

    public final void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
            // The platform sends 0 for unplugged and 1 for plugged; -1 stands for a broadcast
            // without the state extra and lands in default.
            switch(intent.getIntExtra("state", -1)) {
                case 0:
                    // With no listener an unplug is ignored entirely, including the reset of
                    // initing and the log line.
                    if(this.audioLib.audioListener != null) {
                        this.audioLib.initing = false;
                        this.audioLib.audioListener.onAudioHeadsetState(false);
                        if(AudioLib.isFileLog()) {
                            FileUtil.appendLog("Headset Unplug ...");
                        }
                    }
                    break;
                case 1:
                    // Plugging in does not touch initing and does not start initialisation here.
                    if(this.audioLib.audioListener != null) {
                        this.audioLib.audioListener.onAudioHeadsetState(true);
                        if(AudioLib.isFileLog()) {
                            FileUtil.appendLog("Headset Plugged ...");
                        }
                    }
                    break;
                default:
                    if(AudioLib.isDebugLog()) {
                        Log.d("AudioLib", "No idea what the headset state is...");
                    }
            }
        }

    }
}

/*
 * Runs the audio reader's start-up handshake on its own thread. After a 1 s power-on wait it plays
 * the first basic command at the high sync rate, then plays it again until AudioLib.initSuccess
 * becomes true; this thread only reads that flag. It makes at most three rounds of three attempts,
 * waiting 2 s after each unanswered one, and rounds after the first use the medium rate. Each rate
 * change and a final failure are posted to AudioLib.eventHandler as the codes AudioHandler
 * handles. The loops also watch AudioLib.initing, which HeadsetPlugReceiver clears on unplug.
 */
package mpos.sdk.lib;

import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.TimeoutException;

import mpos.sdk.lib.util.Commands;

final class AudioInitThread extends Thread {
    private AudioLib audioLib;

    AudioInitThread(AudioLib lib) {
        super();
        this.audioLib = lib;
    }

    public final void run() {
        if(AudioLib.isDebugLog()) {
            Log.d("AudioLib", "sleep 1000ms for power on....");
            Log.d("AudioLib", "now=" + SystemClock.uptimeMillis());
        	Log.d("AudioLib", "High rate  mode...");
        }

        // Gives the reader time to power up before the first command is played.
        SystemClock.sleep(1000L);

        // The handler message reports the same mode to the listener.
        AudioLib.MSG_SYNC_MODE = AudioLib.MSG_MODE_HIGH_RATE;
        audioLib.setSyncMode(AudioLib.SYNC_MODE_HIGH_RATE);

        this.audioLib.eventHandler.obtainMessage(AudioLib.MSG_MODE_HIGH_RATE).sendToTarget();

        if(AudioLib.isDebugLog()) {
            Log.d("AudioLib", "start Init...");
        }

        // Both loops stop as soon as initing turns false, and no further attempts are made.
        for(int round = 1; round < 4 & this.audioLib.initing; ++round) {
            int attempt;
            // attempt is declared outside this loop so that its final value can go with the
            // medium-rate message below.
            for(attempt = 1; attempt < 4 & this.audioLib.initing; ++attempt) {
                try {
                    if(AudioLib.isDebugLog()) {
                        Log.d("AudioLib", "Init" + round + "." + attempt + "...");
                    }

                    // Checked before sending, so a success that arrived during the previous 2 s
                    // wait ends the loop without another play.
                    if(this.audioLib.initSuccess) {
                        if(AudioLib.isDebugLog()) {
                            Log.d("AudioLib", "Init OK!!!");
                        }
                        break;
                    }

                    // Empties AudioLib's buffers and records the third ';' field of the first
                    // basic command as the current action before playing its first field, so the
                    // reply can be matched to this request.
                    this.audioLib.clearAll();
                    this.audioLib.currentAction = Commands.BASIC_COPMMANDS[0].split(";")[2];
                    this.audioLib.setCurrentAction(this.audioLib.currentAction);
                    this.audioLib.player.play(Commands.BASIC_COPMMANDS[0].split(";")[0], false);

                    // Checked again once play returns, so a success already set by then skips the
                    // 2 s wait.
                    if(this.audioLib.initSuccess) {
                        if(AudioLib.isDebugLog()) {
                            Log.d("AudioLib", "Init OK!!!");
                        }
                        break;
                    }

                    sleep(2000L);
                } catch (Exception e) {
                    // Any other exception, including an interrupt during the 2 s sleep, ends the
                    // thread at once, after clearing initing and posting MSG_FAIL_INIT.
                    if(!(e instanceof TimeoutException)) {
                        if(AudioLib.isDebugLog()) {
                            Log.d("AudioLib", "Reader initial fail");
                        }

                        this.audioLib.initing = false;
                        this.audioLib.eventHandler.obtainMessage(AudioLib.MSG_FAIL_INIT).sendToTarget();
                        return;
                    }

                    if(AudioLib.isDebugLog()) {
                        Log.e("AudioLib", "Init timeout" + round + "." + attempt);
                    }

                    // At round 2, attempt 3 a timeout leaves the inner loop without the 50 ms
                    // pause; this is the round's last attempt anyway, so the pause is the only
                    // thing skipped.
                    if(round == 2 && attempt == 3) {
                        break;
                    }

                    try {
                        sleep(50L);
                    } catch (InterruptedException ie) {
                        // Kept, so the next wait ends the thread.
                        interrupt();
                    }
                }
            }

            // A success found inside the inner loop also ends the outer loop, so neither a rate
            // change nor a failure message follows.
            if(this.audioLib.initSuccess) {
                break;
            }

            // after the first round, fall back to the medium rate
            if(round + 1 == 2) {
                AudioLib.MSG_SYNC_MODE = AudioLib.MSG_MODE_MEDIUM_RATE;
                audioLib.setSyncMode(AudioLib.SYNC_MODE_MEDIUM_RATE);
                
                // attempt goes along as the message object: after three unanswered attempts the
                // inner loop leaves it at 4, and it is lower only when initing turned false
                // partway through the round.
                this.audioLib.eventHandler.obtainMessage(AudioLib.MSG_MODE_MEDIUM_RATE, Integer.valueOf(attempt)).sendToTarget();
                if(AudioLib.isDebugLog()) {
                    Log.d("AudioLib", "Medium rate  mode...");
                }
            }
        }

        // initing is cleared on every exit through the loop end, whether the loop ended by
        // success, by running out of rounds, or because initing was already false.
        this.audioLib.initing = false;
        if(!this.audioLib.initSuccess) {
            if(AudioLib.isDebugLog()) {
                Log.d("AudioLib", "Reader initial fail");
            }

            // MSG_FAIL_INIT is posted when every round ended without init, or when initing turned
            // false.
            this.audioLib.eventHandler.obtainMessage(AudioLib.MSG_FAIL_INIT).sendToTarget();
        }
    }
}

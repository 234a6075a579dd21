/*
 * Checks that when the recorder cannot be set up, the AudioLib constructor throws and undoes its
 * set-up. The music volume keeps the value set before the call, and no headset-plug receiver is
 * left registered.
 */
package mpos.sdk.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AudioLibNoMicrophoneTest.NoMicrophone.class })
public class AudioLibNoMicrophoneTest {

    /** A phone whose microphone can't be opened: the record stays uninitialized. */
    @Implements(AudioRecord.class)
    public static class NoMicrophone {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
            // A fixed positive buffer size lets buffer sizing pass, so the failure comes from
            // record setup.
            return 4096;
        }

        @Implementation
        protected int native_setup(Object self, Object attributes, int[] sampleRate, int channelMask, int indexMask,
                int format, int bufferSize, int[] session, Parcel source, long record, int history, int flags) {
            return -1;
        }
    }

    @Test
    public void failedRecorderUndoesTheSetUp() {
        Application app = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // A known volume is set first, so the test can see whether the failed constructor restores
        // it.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        assertThrows(Exception.class, () -> new AudioLib(app, true));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // No receiver for ACTION_HEADSET_PLUG may remain after the failed constructor.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)).isEmpty());
    }
}

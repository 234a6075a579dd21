/*
 * Drives AudioLib end to end against an AudioReader plugged into the shadowed audio track. Before
 * each test the reader is plugged in, the volume is set to 3, and the library is built with the
 * listener proxy of Calls and started; audioStop and unplug run after each test. calls.await
 * returns the printed form of the named callback, which the tests compare with the expected
 * arguments. The tests cover the handshake and its fallback, headset broadcasts, tuning bounds,
 * commands, polarity, multi-package commands and short answers.
 */
package mpos.sdk.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import mpos.sdk.lib.interfaces.AudioListener;
import mpos.sdk.lib.interfaces.CommandListener;
import mpos.sdk.lib.model.AudioParam;
import standin.AudioReader;
import standin.Reader;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AudioReader.TrackShadow.class })
public class AudioLibTest {
    // JUnit builds a new instance per test, so every test gets its own reader, jack and callback
    // log.
    private final Calls calls = new Calls();
    private final Reader reader = new Reader();
    private final AudioReader jack = new AudioReader(reader);
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private AudioLib lib;

    @Before
    public void setUp() {
        reader.version = "V1.2.3";
        // The jack is plugged in and the volume set before AudioLib is built, so the constructor's
        // volume change can be observed.
        jack.plugIn();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        lib = new AudioLib(app, true);
        lib.setAudioListener((AudioListener) calls.listener);
        lib.setCommandListener((CommandListener) calls.listener);
        lib.audioStart();
    }

    @After
    public void tearDown() {
        lib.audioStop();
        jack.unplug();
    }

    // Completes the handshake, then lets pending callbacks settle before a test sends commands.
    private void handshake() throws Exception {
        lib.audioInitial();
        calls.await("onAudioDeviceInitialSuccess");
        calls.settle(0);
    }

    @Test
    public void setUpRaisesTheVolumeAndStopRestoresIt() {
        // The constructor raised the music volume to its maximum, and audioStop puts back the 3
        // set in setUp.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        lib.audioStop();
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A null AudioParam makes this constructor throw; the next one passes its v_range through
        // to the recorder.
        assertThrows(Exception.class, () -> new AudioLib(app, false, null));
        AudioParam param = new AudioParam();
        param.sample_rate = 22050;
        param.v_range = 1200;
        param.tolerance_time = 2;
        assertEquals(1200, new AudioLib(app, false, param).getRecorderVRange());
    }

    @Test
    public void handshakeSucceedsWhenTheReaderAnswers() throws Exception {
        lib.audioInitial();
        assertEquals("onAudioDeviceInitializing()", calls.await("onAudioDeviceInitializing"));
        // Mode 1 is tried first; a normal-polarity reader gives sync mode "01", against "10" in
        // negativePolarityReaderIsDecoded.
        assertEquals("onAudioDeviceMode(1)", calls.await("onAudioDeviceMode"));
        calls.await("onAudioDeviceInitialSuccess");
        assertEquals("01", lib.getSyncMode());
    }

    @Test
    public void handshakeFallsBackThenFailsWhenTheReaderIsSilent() throws Exception {
        // A silent reader never answers, so the handshake moves on to mode 2 and then fails. The
        // loop collects callbacks for up to 25 s until the failure appears.
        jack.silent = true;
        lib.audioInitial();
        assertEquals("onAudioDeviceMode(1)", calls.await("onAudioDeviceMode"));
        long end = System.currentTimeMillis() + 25000;
        while (!calls.list.contains("onAudioDeviceInitialFail()") && System.currentTimeMillis() < end) calls.list.addAll(calls.settle(100));
        assertTrue(calls.list.toString(), calls.list.contains("onAudioDeviceMode(2)"));
        assertTrue(calls.list.contains("onAudioDeviceInitialFail()"));
        assertFalse(lib.isIniting());
    }

    @Test
    public void headsetPlugAndUnplugReachTheListener() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertEquals("onAudioHeadsetState(true)", calls.await("onAudioHeadsetState"));
        jack.silent = true;
        lib.audioInitial();
        assertTrue(lib.isIniting());
        // Unplugging during the handshake must stop it; after pauseListenHeadset a new plug event
        // is no longer reported.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertEquals("onAudioHeadsetState(false)", calls.await("onAudioHeadsetState"));
        assertFalse(lib.isIniting());
        lib.pauseListenHeadset();
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertFalse(calls.settle(50).contains("onAudioHeadsetState(true)"));
    }

    @Test
    public void audioFocusIsRequestedAndAbandoned() {
        assertTrue(lib.requestAudioFocus());
        assertTrue(lib.abandonAudioFocus());
        assertTrue(lib.getAudioFocus());
    }

    @Test
    public void tuningKeepsItsBounds() {
        assertEquals(32, lib.getCommandLength());
        // 40 is rejected and the default 32 is returned unchanged; 6 is accepted. A sync count of
        // 39 is rejected and returns the current 80, while 40 is accepted.
        assertEquals(32, lib.setCommandLength(40));
        assertEquals(32, lib.getCommandLength());
        assertEquals(6, lib.setCommandLength(6));
        assertEquals(6, lib.getCommandLength());
        assertEquals(80, lib.setSyncCount(39));
        assertEquals(40, lib.setSyncCount(40));
        assertEquals(40, lib.getSyncCount());
        lib.setRecorderVRange((short) 900);
        assertEquals(900, lib.getRecorderVRange());
        // Tracking is only checked to start and stop without throwing.
        lib.startTracking();
        lib.stopTracking();
    }

    @Test
    public void commandRoundTripsOverAudio() throws Exception {
        handshake();
        lib.cmdGetTerminalVersion();
        assertEquals("onGetTerminalVersion(V1.2.3)", calls.await("onGetTerminalVersion"));
        // Only track 2 is set, so tracks 1 and 3 are reported as empty.
        reader.swiped = true;
        reader.track2 = "4111111111111111=2612101";
        lib.cmdGetMagCardData();
        assertEquals("onGetMagCardData(A1F5A2343131313131313131313131313131313D32363132313031A3F5, T1 Empty, "
                + reader.track2 + ", T3 Empty)", calls.await("onGetMagCardData"));
    }

    @Test
    public void negativePolarityReaderIsDecoded() throws Exception {
        // An inverted signal must be found in the handshake as sync mode "10" and still decode.
        jack.inverted = true;
        handshake();
        assertEquals("10", lib.getSyncMode());
        lib.cmdGetTerminalVersion();
        assertEquals("onGetTerminalVersion(V1.2.3)", calls.await("onGetTerminalVersion"));
    }

    @Test
    public void longPayloadGoesInSeveralPackages() throws Exception {
        handshake();
        reader.cardInserted = true;
        // A small command length splits the payload into several packages, so the 0A next-package
        // path is used for the access and the tags.
        lib.setCommandLength(10);
        lib.cmdICCardAccess("00A404000E315041592E5359532E4444463031");
        assertEquals("onICCardAccess(9000)", calls.await("onICCardAccess"));
        lib.cmdGetTagsFromICCard("9F029F039F1A");
        assertEquals("onTerminalStatus(0, PASS)", calls.await("onTerminalStatus"));
    }

    @Test
    public void shortAnswerIsReportedAsALengthError() throws Exception {
        handshake();
        // The reader drops the end of its next answer, which the library reports as status -128
        // with a length error.
        jack.dropNextTail = true;
        lib.cmdGetTerminalVersion();
        assertEquals("onTerminalStatus(-128, Receiver length error)", calls.await("onTerminalStatus"));
    }
}

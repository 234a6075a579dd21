/*
 * EXAMPLE, not part of the library: an app that drives the stand-in reader of stubs/ through the
 * library, with Robolectric as the Android host. Run it with the README's example command.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import mpos.sdk.lib.AudioLib;
import mpos.sdk.lib.BTLib;
import mpos.sdk.lib.interfaces.AudioListener;
import mpos.sdk.lib.interfaces.BluetoothListener;
import mpos.sdk.lib.interfaces.CommandListener;
import mpos.sdk.lib.model.DevItem;
import standin.AudioReader;
import standin.BluetoothReader;
import standin.Reader;

/**
 * Runs under Robolectric with the shadow classes declared by BluetoothReader and AudioReader
 * installed, so the library's Bluetooth and audio calls reach the Reader set up in each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { BluetoothReader.AdapterShadow.class, BluetoothReader.DeviceShadow.class, AudioReader.TrackShadow.class })
public class ReaderExample {
    // Name of the latest callback: the proxy writes it and waitFor polls it, possibly from
    // different threads, so volatile makes each write visible to the loop.
    private volatile String last = "";

    /** The app's listeners: each callback is printed. */
    private final Object listener = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { CommandListener.class, BluetoothListener.class, AudioListener.class },
            (proxy, method, args) -> {
                last = method.getName();
                // A DevItem is printed as its name and address; other arguments are printed as
                // they came, and args is null for callbacks without parameters.
                if (args != null && args[0] instanceof DevItem) {
                    args = new Object[] { ((DevItem) args[0]).dev_name, ((DevItem) args[0]).dev_address };
                }
                System.out.println("  " + last + (args == null ? "()" : Arrays.deepToString(args)));
                // Every listener method is treated as void, so nothing is returned to the library.
                return null;
            });

    // Polls at most 500 times, and each round advances the main looper by 10 ms and sleeps 10 ms,
    // so the wait ends after about 5 s (500 × 10 ms) even if the callback never comes. A timeout
    // does not fail the test. It matches only while the named callback is the latest one.
    private void waitFor(String callback) throws InterruptedException {
        for (int i = 0; i < 500 && !last.equals(callback); i++) {
            // The paused main looper runs delayed tasks such as BTdevice's postDelayed scan end
            // only when it is advanced; the sleep gives threads off the looper, such as
            // BLEdevice's chunk writer, real time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    @Test
    public void bluetooth() throws Exception {
        // The host: Bluetooth present, permissions granted
        Application app = RuntimeEnvironment.getApplication();
        // Permissions and features are set on the host before BTLib is created below.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        // The reader: a classic Bluetooth terminal with a card swiped
        Reader reader = new Reader();
        reader.version = "PABX V1.0";
        reader.swiped = true;
        reader.track1 = "B4111111111111111^DOE/JOHN^2612101";
        reader.track2 = "4111111111111111=2612101";
        reader.holder = "JOHN DOE";
        reader.pan = "4111111111111111";
        reader.expiry = "2612";
        BluetoothReader bt = new BluetoothReader(reader);
        bt.name = "PABX-1";
        bt.address = "00:11:22:33:44:55";
        bt.powerOn();

        System.out.println("Bluetooth:");
        BTLib lib = new BTLib(app, true, false);
        lib.setCommandListener((CommandListener) listener);
        lib.setBTListener((BluetoothListener) listener);
        lib.btStart();
        lib.scanBTDevice(1);
        waitFor("onBluetoothDeviceFound");
        // The name must equal bt.name set above for the scan to find this reader.
        lib.connectBTDeviceByName("PABX-1");
        waitFor("onBluetoothDeviceConnected");
        lib.cmdGetTerminalVersion();
        waitFor("onGetTerminalVersion");
        lib.cmdGetMagCardData();
        waitFor("onGetMagCardData");
        lib.cmdGetCardInfo();
        waitFor("onGetCardInfo");
        // The library is stopped before the reader is powered off.
        lib.btStop();
        bt.powerOff();
    }

    @Test
    public void audio() throws Exception {
        // The reader on the audio jack, with a card swiped
        Reader reader = new Reader();
        reader.version = "PABX V1.0";
        reader.swiped = true;
        reader.track2 = "4111111111111111=2612101";
        AudioReader jack = new AudioReader(reader);
        jack.plugIn();

        System.out.println("Audio:");
        AudioLib lib = new AudioLib(RuntimeEnvironment.getApplication(), true);
        lib.setAudioListener((AudioListener) listener);
        lib.setCommandListener((CommandListener) listener);
        // audioStart comes first, then the audioInitial handshake; commands are sent only after
        // onAudioDeviceInitialSuccess, the same order AudioLibTest uses.
        lib.audioStart();
        lib.audioInitial();
        waitFor("onAudioDeviceInitialSuccess");
        lib.cmdGetTerminalVersion();
        waitFor("onGetTerminalVersion");
        lib.cmdGetMagCardData();
        waitFor("onGetMagCardData");
        lib.audioStop();
        jack.unplug();
    }
}

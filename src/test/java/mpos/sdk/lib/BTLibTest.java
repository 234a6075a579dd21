package mpos.sdk.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import mpos.sdk.lib.interfaces.BluetoothListener;
import mpos.sdk.lib.interfaces.CommandListener;
import standin.BluetoothReader;
import standin.Reader;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { BluetoothReader.AdapterShadow.class, BluetoothReader.DeviceShadow.class })
public class BTLibTest {
    private final Calls calls = new Calls();
    private final Reader reader = new Reader();
    private final BluetoothReader bt = new BluetoothReader(reader);
    private BTLib lib;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        bt.name = "PABX-1";
        bt.address = "00:11:22:33:44:55";
        reader.version = "V1.2.3";
        lib = new BTLib(app, true, false);
        lib.setCommandListener((CommandListener) calls.listener);
        lib.setBTListener((BluetoothListener) calls.listener);
    }

    @After
    public void tearDown() throws Exception {
        lib.btStop();
        bt.powerOff();
    }

    private void connect() throws Exception {
        bt.powerOn();
        lib.btStart();
        lib.connectBTDeviceByName(bt.name);
        calls.await("onBluetoothDeviceConnected");
    }

    @Test
    public void classicBondsAndConnectsByName() throws Exception {
        connect();
        assertEquals("[onBluetoothDeviceConnecting(), onBluetoothDeviceBounding(), onBluetoothDeviceBoundSuccess()]",
                calls.settle(0).toString());
        lib.cmdGetTerminalVersion();
        assertEquals("onGetTerminalVersion(V1.2.3)", calls.await("onGetTerminalVersion"));
    }
}

package mpos.sdk.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import mpos.sdk.lib.interfaces.BluetoothListener;
import mpos.sdk.lib.interfaces.CommandListener;
import mpos.sdk.lib.util.DESUtil;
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

    private void connected() throws Exception {
        bt.bonded = true;
        connect();
        calls.settle(0);
    }

    @Test
    public void setUpFollowsThePhonesTransports() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(3, lib.getBTMode());
        assertThrows(Exception.class, () -> lib.setBTMode(0));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, false);
        BTLib leOnly = new BTLib(app, false, false);
        assertEquals(2, leOnly.getBTMode());
        assertThrows(Exception.class, () -> leOnly.setBTMode(1));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertThrows(Exception.class, () -> new BTLib(app, false, true));
    }

    @Test
    public void adapterStateReachesTheListener() throws Exception {
        assertTrue(lib.btStart());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(lib.btStart());
        assertEquals("onBluetoothState(true)", calls.await("onBluetoothState"));
        Intent off = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
        RuntimeEnvironment.getApplication().sendBroadcast(off);
        assertEquals("onBluetoothState(false)", calls.await("onBluetoothState"));
        lib.pauseListenBluetooth();
        RuntimeEnvironment.getApplication().sendBroadcast(off);
        assertEquals("[]", calls.settle(50).toString());
    }

    @Test
    public void scanReportsTheReaderAndEndsAfterEachTransport() throws Exception {
        bt.powerOn();
        lib.btStart();
        lib.scanBTDevice(1);
        assertEquals("onBluetoothDeviceScaning()", calls.await("onBluetoothDeviceScaning"));
        assertTrue(calls.await("onBluetoothDeviceFound").startsWith("onBluetoothDeviceFound(mpos.sdk.lib.model.DevItem"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertFalse(calls.settle(0).contains("onBluetoothDeviceScanOver()"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(calls.settle(0).contains("onBluetoothDeviceScanOver()"));
    }

    @Test
    public void connectFailsWhenTheReaderIsNotFound() throws Exception {
        lib.btStart();
        lib.connectBTDeviceByAddress(bt.address);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals("[onBluetoothDeviceConnectFailed()]", calls.settle(0).toString());
    }

    @Test
    public void bondingWithAnotherPinIsRefused() throws Exception {
        bt.pairingPin = "1234";
        bt.powerOn();
        lib.btStart();
        lib.connectBTDeviceByAddress(bt.address);
        calls.await("onBluetoothDeviceBoundFailed");
        assertFalse(calls.settle(200).contains("onBluetoothDeviceConnected()"));
    }

    @Test
    public void bleConnectsAndRoundTripsACommand() throws Exception {
        bt.type = BluetoothDevice.DEVICE_TYPE_LE;
        connect();
        lib.cmdGetTerminalVersion();
        assertEquals("onGetTerminalVersion(V1.2.3)", calls.await("onGetTerminalVersion"));
        bt.writeBusyMs = 60;
        reader.cardInserted = true;
        lib.cmdICCardAccess("00A404000E315041592E5359532E4444463031");
        assertEquals("onICCardAccess(9000)", calls.await("onICCardAccess"));
        bt.powerOff();
        calls.await("onBluetoothDeviceDisconnected");
    }

    @Test
    public void dualModeReaderFallsBackToBle() throws Exception {
        bt.type = BluetoothDevice.DEVICE_TYPE_DUAL;
        bt.sppRefused = true;
        connected();
        lib.cmdICCardStatus();
        assertEquals("onICCardStatus(0, Card not insert)", calls.await("onICCardStatus"));
    }

    @Test
    public void disconnectEndsTheClassicLink() throws Exception {
        connected();
        lib.cmdGetTerminalVersion();
        calls.await("onGetTerminalVersion");
        lib.disconnectBTDevice();
        calls.await("onBluetoothDeviceDisconnected");
    }

    @Test
    public void magCardSwipeInTwoPackagesOrNoSwipe() throws Exception {
        connected();
        lib.cmdGetMagCardData();
        assertEquals("onTerminalStatus(5, MagCard not swipe)", calls.await("onTerminalStatus"));
        reader.swiped = true;
        reader.track1 = "B4111111111111111^DOE/JOHN^2612101000000000000000";
        reader.track2 = "4111111111111111=26121010000000000000";
        lib.cmdGetMagCardData();
        String swipe = calls.await("onGetMagCardData");
        assertTrue(swipe, swipe.endsWith(", " + reader.track1 + ", " + reader.track2 + ", T3 Empty)"));
    }

    @Test
    public void icCardStatusPowerAccessAndOff() throws Exception {
        connected();
        reader.cardInserted = true;
        reader.atr = "3B6800000073C84013009000";
        lib.cmdICCardStatus();
        assertEquals("onICCardStatus(1, Card inserted)", calls.await("onICCardStatus"));
        lib.cmdICCardPowerOn();
        assertEquals("onICCardPowerOn(3B6800000073C84013009000)", calls.await("onICCardPowerOn"));
        lib.cmdICCardAccess("00A404000E315041592E5359532E4444463031");
        assertEquals("onICCardAccess(9000)", calls.await("onICCardAccess"));
        lib.cmdICCardAccess("00B2010C00");
        assertEquals("onICCardAccess(6D00)", calls.await("onICCardAccess"));
        lib.cmdICCardPowerOff();
        assertEquals("onTerminalStatus(0, PASS)", calls.await("onTerminalStatus"));
        reader.cardInserted = false;
        lib.cmdICCardPowerOn();
        assertEquals("onTerminalStatus(18, Smart card removed)", calls.await("onTerminalStatus"));
    }

    @Test
    public void pinBlockIsEncryptedWithTheReadersKey() throws Exception {
        connected();
        reader.pin = "1234";
        reader.pinKey = "0123456789ABCDEF";
        lib.cmdGetPIN();
        String block = DESUtil.encryptionDes(reader.pinKey, "041234FFFFFFFFFF");
        assertEquals("onGetPIN(" + block + ")", calls.await("onGetPIN"));
    }

    @Test
    public void deviceInfoIsReadAndSet() throws Exception {
        connected();
        reader.serial = "SN01";
        reader.battery = 3;
        lib.cmdGetDeviceInfo(0);
        assertEquals("onGetDeviceSN(534E3031)", calls.await("onGetDeviceSN"));
        lib.cmdGetDeviceInfo(1);
        assertEquals("onGetDeviceBattery(3, Full)", calls.await("onGetDeviceBattery"));
        lib.cmdSetDeviceInfo(2, "003C");
        assertEquals("onTerminalStatus(0, PASS)", calls.await("onTerminalStatus"));
        lib.cmdGetDeviceInfo(2);
        assertEquals("onGetDeviceSleepTime(60)", calls.await("onGetDeviceSleepTime"));
    }

    @Test
    public void cardInfoArrivesAsAnEvent() throws Exception {
        connected();
        reader.holder = "JOHN DOE";
        reader.pan = "4111111111111111";
        reader.expiry = "2612";
        lib.cmdGetCardInfo();
        assertEquals("onGetCardInfo(A14A4F484E20444F45A234313131313131313131313131313131A332363132, JOHN DOE, 4111111111111111, 26/12)",
                calls.await("onGetCardInfo"));
    }

    @Test
    public void emvTransactionOnlineApprovedJoinsTheLog() throws Exception {
        connected();
        reader.pan = "4111111111111111";
        reader.aids.add("A0000000031010");
        reader.aids.add("A0000000041010");
        lib.cmdTransactionLogReset();
        calls.await("onTerminalStatus(0");
        lib.cmdTransactionStart(0, true, 1, 1500, 0, "", "");
        assertEquals("onTransactionRequestDisplay(1, Please insert card or swipe)", calls.await("onTransactionRequestDisplay"));
        assertEquals("onTransactionAid((A0000000031010, A0000000041010))", calls.await("onTransactionAid"));
        lib.cmdTransactionSelectAid(0);
        calls.await("onTransactionRequestPin");
        lib.cmdTransactionPinEntry();
        calls.await("onTransactionPinEnter");
        calls.await("onTransactionRequestCheckServerConnectivity");
        lib.cmdTransactionServerConnectivity(true);
        assertEquals("onTransactionRequestOnlineProcess(5A0841111111111111119F0206000000001500)",
                calls.await("onTransactionRequestOnlineProcess"));
        lib.cmdTransactionOnlineProcessResult("8A023030");
        assertEquals("onTransactionResult(2, Online approved)", calls.await("onTransactionResult"));
        calls.await("onTransactionBatchData");
        lib.cmdTransactionLogGetCount();
        assertEquals("onTransactionLogGetCount(1)", calls.await("onTransactionLogGetCount"));
        lib.cmdTransactionLogGet(0);
        assertEquals("onTransactionLogGet(5A0841111111111111119F02060000000015008A023030)", calls.await("onTransactionLogGet"));
    }

    @Test
    public void emvOfflineDeclineCancelAndOutOfTurn() throws Exception {
        connected();
        reader.floorLimit = 1000;
        reader.aids.add("MAESTRO");
        reader.aids.add("VISA");
        lib.cmdTransactionSelectAid(0);
        assertEquals("onTerminalStatus(2, Not support command)", calls.await("onTerminalStatus"));
        lib.cmdTransactionStart(0, true, 1, 1500, 0, "", "");
        assertEquals("onTransactionAid((MAESTRO, VISA))", calls.await("onTransactionAid"));
        lib.cmdTransactionSelectAid(0);
        calls.await("onTransactionRequestPin");
        lib.cmdTransactionPinEntry();
        calls.await("onTransactionRequestCheckServerConnectivity");
        lib.cmdTransactionServerConnectivity(false);
        assertEquals("onTransactionResult(4, Unable go online decline)", calls.await("onTransactionResult"));
        lib.cmdTransactionCancel();
        assertEquals("onTransactionResult(5, Terminated)", calls.await("onTransactionResult"));
    }

    @Test
    public void repliesWithBadCrcAreIgnoredAndErrorsReported() throws Exception {
        connected();
        reader.corruptNextCrc = true;
        lib.cmdGetTerminalVersion();
        assertFalse(calls.settle(500).toString().contains("onGetTerminalVersion"));
        reader.corruptNextCrc = true;
        lib.cmdGetCardInfo();
        calls.await("onGetCardInfo");
        assertFalse(calls.settle(0).toString().contains("onTerminalStatus"));
        reader.lowBattery = true;
        lib.cmdGetTerminalVersion();
        assertEquals("onTerminalStatus(24, Low Battery)", calls.await("onTerminalStatus"));
        lib.cmdGetCardInfo();
        assertEquals("onTerminalStatus(24, Low Battery)", calls.await("onTerminalStatus"));
        calls.await("onGetCardInfo");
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

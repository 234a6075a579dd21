package mpos.sdk.lib;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import mpos.sdk.lib.bluetooth.BTdevice;
import mpos.sdk.lib.interfaces.BluetoothListener;
import mpos.sdk.lib.interfaces.DataListener;
import mpos.sdk.lib.util.Commands;
import mpos.sdk.lib.util.Util;

/**
 * bluetooth library
 * 
 */
public class BTLib extends CommonLib implements DataListener {

	
	private static boolean initialized = false;
	private static boolean connected = false;
	public static final String BTLIB_TAG = "BTLib";
	public static final int BT_MODE_CB = 1;
	public static final int BT_MODE_BLE = 2;
	private static BTdevice btDevice = null;

	BluetoothListener btListener = null;

	private boolean bleSupported = true;
	private boolean classicSupported = true;
	private String currentAction = "";

	private BluetoothStateReceiver stateReceiver = null;
    private boolean listenBluetoothState = false;
    
    public static final String FEATURE_BLUETOOTH_LE = "android.hardware.bluetooth_le";


    /**
	 * Constructor
	 * 
	 * @param context
	 *            , the application context
	 * @param listenBluetoothState
	 *            , listen bluetooth state when it switch
	 * @param enableBLEFirst
	 *            , communicate with BLE device first
	 */
	public BTLib(Context context, boolean listenBluetoothState, boolean enableBLEFirst) {
		
	    // btDevice is static, so each new BTLib replaces the device object used by every instance.
	    btDevice = new BTdevice(context, enableBLEFirst);
	    setNextListener(btDevice);
	    this.context = context;

		// Bit mask of the transports the device reports: BT_MODE_CB (1), BT_MODE_BLE (2), or both
		// (3). It stays 0 only when both are missing, and that case throws below.
		int btMode = 0;
		if (context.getPackageManager().hasSystemFeature(FEATURE_BLUETOOTH_LE)) {
			btMode |= BT_MODE_BLE;
		} else {
			bleSupported = false;
		}

		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
			btMode |= BT_MODE_CB;
		} else {
			classicSupported = false;
		}

		if (!bleSupported && !classicSupported) {
			throw sneakyThrow(new Exception("no support BlueTooth!"));
		}

		// A device with only one transport overrides the caller's preference: BLE only forces BLE
		// first, and classic only turns it off. With both features (mode 3), the enableBLEFirst
		// argument stands.
		if (btMode == BT_MODE_BLE && !enableBLEFirst) {
			btDevice.setBLEFirst(true);
		} else if (btMode == BT_MODE_CB && enableBLEFirst) {
			btDevice.setBLEFirst(false);
		}

		btDevice.setBTMode(btMode);

        btDevice.setDataListener(this);
		
		this.listenBluetoothState = listenBluetoothState;
		if (listenBluetoothState) {
			resumeListenBluetooth();
		}
	}

	/**
	 * start to detect bluetooth devices
	 * 
	 * @return true or false
	 */
	public boolean btStart() {
		boolean ret = false;
		if (btDevice != null) {
			try {
				// Any exception here, including from the adapter lookup or btDevice.start(), is
				// caught and reported as false.
				BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				if (mBluetoothAdapter.isEnabled()) {
					// The "on" state is reported only when the adapter is already enabled, a
					// listener is set and state listening was requested.
					if (btListener != null && listenBluetoothState) {						
						btListener.onBluetoothState(true);
					}
				}
				btDevice.start();
				ret = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * close the bluetooth device and stop listening for bluetooth state changes
	 */
	public void btStop() {
		if (btDevice != null) {
			btDevice.close();
		}
		// The receiver is unregistered only when listening was requested at construction. A
		// failure, such as the receiver already being unregistered, is printed and ignored.
		if (listenBluetoothState) {
			try {
				context.unregisterReceiver(stateReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * set bluetooth listener
	 * 
	 * @param listener
	 *            , object implements bluetoothListener
	 */
	public void setBTListener(BluetoothListener listener) {
		this.btListener = listener;
		btDevice.setBTListener(listener);
	}

	public void resumeListenBluetooth() {
		// Each call unregisters the earlier receiver, then creates and registers a new one for
		// adapter on/off changes.
		pauseListenBluetooth();
		stateReceiver = new BluetoothStateReceiver(this);
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		context.registerReceiver(stateReceiver, filter);
	}

	public void pauseListenBluetooth() {
		try {
			if (stateReceiver == null)
				return;

			context.unregisterReceiver(stateReceiver);
			stateReceiver = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * set bluetooth mode when connet by bluetooth
	 * 
	 * @param mode
	 * 
	 * @see #BT_MODE_BLE
	 * @see #BT_MODE_CB
	 */
	public void setBTMode(int mode) {
		
		if (!context.getPackageManager().hasSystemFeature(FEATURE_BLUETOOTH_LE)) {
			if(mode == BT_MODE_BLE) {
				throw sneakyThrow(new Exception("no support BLE!"));
			}
		}
		
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
			if(mode == BT_MODE_CB) {
				throw sneakyThrow(new Exception("no support Class BT!"));
			}
		}
		// Zero selects no transport and is rejected.
		if(mode == 0){
			throw sneakyThrow(new Exception("Invalid mode!!!"));
		}
		
		// A mode that asks only for a missing transport was already rejected above. Here a
		// combined mode is reduced to what the device has, e.g. mode 3 on a phone without BLE
		// becomes 1.
		if (!context.getPackageManager().hasSystemFeature(FEATURE_BLUETOOTH_LE)) {
			mode = (mode & ~BT_MODE_BLE);
		}
		
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
			mode = (mode & ~BT_MODE_CB);
		}
		
		btDevice.setBTMode(mode);
	}

	public int getBTMode() {
		return btDevice.getBTMode();
	}
	
	/**
	 * connect bluetooth device by mac address
	 * 
	 * @param devAddr
	 *            , bluetooth mac address
	 * @return true or false
	 */
	public boolean connectBTDeviceByAddress(String devAddr) {
		// Connection attempts wait up to 10000 ms.
		return btDevice.connectBTdeviceByAddress(devAddr, 10000L);
	}

	/**
	 * connect bluetooth device by device name
	 * 
	 * @param devName
	 * @return true or false
	 */
	public boolean connectBTDeviceByName(String devName) {
		return btDevice.connectBTdeviceByName(devName, 10000L);
	}

	/**
	 * connect bluetooth by scan
	 * 
	 * @param devType
	 *            bluetooth device type
	 * @return true or false
	 */
	public boolean scanBTDevice(int devType) {
		// Timeout in milliseconds: 20 s for every type but 3.
		long searchTimeOut = 20000L;

		// device type 3 gets a longer scan time
		if (devType == 3) {
			searchTimeOut = 40000L;
		}

		return btDevice.connectBTdeviceByScan(searchTimeOut);
	}

	/**
	 * disconnect with bluetooth
	 */
	public void disconnectBTDevice() {
		btDevice.disconnectBTdevice();
	}

	/**
	 * get terminal version
	 */
	@Override
	public void cmdGetTerminalVersion() {
		clearAll();
		// Command entries are ";"-separated. Field 0 is the command template and field 2 the
		// action name. EMV entries below keep the action name in field 1.
		currentAction = Commands.BASIC_COPMMANDS[1].split(";")[2];
		setCurrentAction(currentAction);
		btDevice.send(Commands.BASIC_COPMMANDS[1].split(";")[0], true);
	}

	/**
	 * get mag-card data
	 */
	@Override
	public void cmdGetMagCardData() {
		clearAll();
		currentAction = Commands.BASIC_COPMMANDS[2].split(";")[2];
		setCurrentAction(currentAction);
		btDevice.send(Commands.BASIC_COPMMANDS[2].split(";")[0], true);
	}

	/**
	 * get IC Card Status
	 */
	@Override
	public void cmdICCardStatus() {
		clearAll();
		currentAction = Commands.BASIC_COPMMANDS[3].split(";")[2];
		setCurrentAction(currentAction);
		btDevice.send(Commands.BASIC_COPMMANDS[3].split(";")[0], true);
	}

	/**
	 * set IC card power on
	 */
	@Override
	public void cmdICCardPowerOn() {
		clearAll();
		currentAction = Commands.BASIC_COPMMANDS[4].split(";")[2];
		setCurrentAction(currentAction);
		btDevice.send(Commands.BASIC_COPMMANDS[4].split(";")[0], true);
	}

	/**
	 * set IC card power off
	 */
	@Override
	public void cmdICCardPowerOff() {
		clearAll();
		currentAction = Commands.BASIC_COPMMANDS[5].split(";")[2];
		setCurrentAction(currentAction);
		btDevice.send(Commands.BASIC_COPMMANDS[5].split(";")[0], true);
	}

	/**
	 * access IC card
	 * 
	 * @param apduCmd
	 */
	@Override
	public void cmdICCardAccess(String apduCmd) {
		clearAll();
		currentAction = Commands.BASIC_COPMMANDS[6].split(";")[2];
		setCurrentAction(currentAction);

		// NDNN takes the hex length of the APDU and <DATA> the APDU itself.
		String cmd = Commands.BASIC_COPMMANDS[6].split(";")[0].replaceAll("NDNN", Util.intToHexForLen(apduCmd));
		cmd = cmd.replaceAll("<DATA>", apduCmd);
		// An odd number of hex digits is padded at the front with "0" so the string always holds
		// whole bytes.
		if (cmd.length() % 2 == 1) {
			cmd = "0" + cmd;
		}
		btDevice.send(cmd, true);
	}

	/**
	 * get pin block
	 */
	@Override
	public void cmdGetPIN() {
		clearAll();
		currentAction = Commands.BASIC_COPMMANDS[7].split(";")[2];
		setCurrentAction(currentAction);
		btDevice.send(Commands.BASIC_COPMMANDS[7].split(";")[0], true);
	}

	/**
	 * get device info
	 * 
	 * @param infoID
	 *            ID if the info that should be got
	 */
	@Override
	public void cmdGetDeviceInfo(int infoID) {
		clearAll();
		// Any infoID other than 0, 1 or 2 leaves currentAction as set by the previous command.
		if (infoID == 0) {
			currentAction = "SerialNumber";
		} else if (infoID == 1) {
			currentAction = "BatteryLevel";
		} else if (infoID == 2) {
			currentAction = "SleepTimer";
		}

		setCurrentAction(currentAction);

		String cmd = Commands.BASIC_COPMMANDS[8].split(";")[0].replaceAll("II", Util.intToHex(infoID));
		btDevice.send(cmd, true);
	}

	/**
	 * set device info
	 * 
	 * @param infoID
	 *            ID if the info that should be set
	 * @param infoValue
	 *            value for the info that should be set
	 */
	@Override
	public void cmdSetDeviceInfo(int infoID, String infoValue) {
		clearAll();
		currentAction = Commands.BASIC_COPMMANDS[9].split(";")[2];
		setCurrentAction(currentAction);
		// The info ID in hex is prepended to the value before the length is taken, so the length
		// field counts both.
		String cmd = Commands.BASIC_COPMMANDS[9].split(";")[0].replaceAll("NDNN",
				Util.intToHexForLen(Util.intToHex(infoID) + infoValue));
		cmd = cmd.replaceAll("<DATA>", Util.intToHex(infoID) + infoValue);

		if (cmd.length() % 2 == 1) {
			cmd = "0" + cmd;
		}

		btDevice.send(cmd, true);
	}
	
	/**
	 * get card info
	 */
	@Override
	public void cmdGetCardInfo() {
		clearAll();
		currentAction = Commands.EMV_COPMMANDS[1].split(";")[1];
		setCurrentAction(currentAction);
		btDevice.send(Commands.EMV_COPMMANDS[1].split(";")[0], true);
	}

	/**
	 * This command is to cancel transaction
	 */
	@Override
	public void cmdTransactionCancel() {
		clearAll();
		currentAction = Commands.EMV_COPMMANDS[2].split(";")[1];
		setCurrentAction(currentAction);
		btDevice.send(Commands.EMV_COPMMANDS[2].split(";")[0], true);
	}

	/**
	 * This command is to start transaction
	 */
	@Override
	public void cmdTransactionStart(int transType, boolean chunkSupport, int option, long amount, long amountOther, String tags, String subsequent) {
		clearAll();
		currentAction = Commands.EMV_COPMMANDS[3].split(";")[1];
		setCurrentAction(currentAction);
		// Payload order: transaction type, chunk flag (1 or 0), option, amount and other amount
		// each via longToHex with 8, then tags and subsequent as given. The NDNN length covers
		// this whole payload.
		String dataStr = Util.intToHex(transType) + Util.intToHex(chunkSupport ? 1 : 0) + Util.intToHex(option)
				+ Util.longToHex(amount, 8) + Util.longToHex(amountOther, 8) + tags + subsequent;

		String cmd = Commands.EMV_COPMMANDS[3].split(";")[0].replaceAll("NDNN", Util.intToHexForLen(dataStr));
		cmd = cmd.replaceAll("<DATA>", dataStr);
		if (cmd.length() % 2 == 1) {
			cmd = "0" + cmd;
		}
		btDevice.send(cmd, true);
	}

	/**
	 * This command is for selecting AID
	 * 
	 * @param aidIndex
	 *            , index of the AID to select
	 */
	@Override
	public void cmdTransactionSelectAid(int aidIndex) {
		clearAll();
		currentAction = Commands.EMV_COPMMANDS[4].split(";")[1];
		setCurrentAction(currentAction);
		String cmd = Commands.EMV_COPMMANDS[4].split(";")[0].replaceAll("II", Util.intToHex(aidIndex));
		btDevice.send(cmd, true);
	}

	/**
	 * This command is for passing pin_servey_RSP back to terminal
	 */
	@Override
	public void cmdTransactionPinEntry() {
		clearAll();
		currentAction = Commands.EMV_COPMMANDS[5].split(";")[1];
		setCurrentAction(currentAction);
		btDevice.send(Commands.EMV_COPMMANDS[5].split(";")[0], true);
	}

	/**
	 * This command is for terminal passing the transaction result to server
	 * 
	 * @param isOnline
	 *            , 1:online;0:offline
	 */
	@Override
	public void cmdTransactionServerConnectivity(boolean isOnline) {
		clearAll();
		currentAction = Commands.EMV_COPMMANDS[6].split(";")[1];
		setCurrentAction(currentAction);
		// The CT placeholder takes 1 for online and 0 for offline.
		String cmd = Commands.EMV_COPMMANDS[6].split(";")[0].replaceAll("CT", Util.intToHex(isOnline ? 1 : 0));
		btDevice.send(cmd, true);
	}

	/**
	 * This command is for terminal passing the transactin result to SRED
	 * 
	 * @param tags
	 *            The first 2 bytes data of tags is authorization response code
	 */
	@Override
	public void cmdTransactionOnlineProcessResult(String tags) {
		clearAll();
		currentAction = Commands.EMV_COPMMANDS[7].split(";")[1];
		setCurrentAction(currentAction);
		String cmd = Commands.EMV_COPMMANDS[7].split(";")[0].replaceAll("NDNN", Util.intToHexForLen(tags));
		cmd = cmd.replaceAll("<DATA>", tags);

		if (cmd.length() % 2 == 1) {
			cmd = "0" + cmd;
		}

		btDevice.send(cmd, true);
	}

	/**
	 * This command is for clearing all transaction logs
	 */
	@Override
	public void cmdTransactionLogReset() {
		clearAll();
		currentAction = Commands.EMV_COPMMANDS[8].split(";")[1];
		setCurrentAction(currentAction);
		btDevice.send(Commands.EMV_COPMMANDS[8].split(";")[0], true);
	}

	/**
	 * This command is for getting transaction log counts
	 */
	@Override
	public void cmdTransactionLogGetCount() {
		clearAll();
		currentAction = Commands.EMV_COPMMANDS[9].split(";")[1];
		setCurrentAction(currentAction);
		btDevice.send(Commands.EMV_COPMMANDS[9].split(";")[0], true);
	}

	/**
	 * This command is for getting transaction log
	 * 
	 * @param index
	 *            the transaction log index
	 */
	@Override
	public void cmdTransactionLogGet(int index) {
		clearAll();
		currentAction = Commands.EMV_COPMMANDS[10].split(";")[1];
		setCurrentAction(currentAction);
		String cmd = Commands.EMV_COPMMANDS[10].split(";")[0].replaceAll("II", Util.intToHex(index));
		btDevice.send(cmd, true);
	}

	@Override
	public void clearCommand() {
		btDevice.clearCommand();
	}

	@Override
	public String getCommand() {
		return btDevice.getCommand();
	}

	@Override
	public boolean isStreamMode() {
		// Always true for the Bluetooth transport.
		return true;
	}

	@Override
	public void onDataReceived() {
				super.onDataReceived();

	}

	/**
	 * throws a checked exception without declaring it
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast is erased at runtime, so the original checked exception is thrown
		// unchanged without a throws clause. The method never returns. The RuntimeException return
		// type only lets callers write "throw sneakyThrow(...)", so the compiler sees that path as
		// ended.
		throw (T) thrown;
	}
}

/*
 * Ends a scan on the owner and picks what follows from the scan mode, the pending connect target,
 * and whether a scan was running.
 */
package mpos.sdk.lib.bluetooth;

final class ScanEndTask implements Runnable {

    private BTdevice owner;

    ScanEndTask(BTdevice owner) {
        this.owner = owner;
    }

    public final void run() {
        // The flag is read before it is cleared, so the scan-over case can still see that a scan
        // was running.
        boolean scanning = owner.scanning;
        owner.scanning = false;
        owner.stopScan();

        // For example, with mode 0 and no target, a scan that was running reports scan-over; if
        // nothing was running, nothing is reported.
        if ((owner.connectTarget != null) && (owner.mScanMode == 0)) {
            owner.connectTarget = null;

            try {
                if(owner.mListener != null)
                    owner.mListener.onBluetoothDeviceConnectFailed();
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        } else if (scanning && (owner.mScanMode == 0)) {
            owner.connectTarget = null;

            try {
                if(owner.mListener != null)
                    owner.mListener.onBluetoothDeviceScanOver();
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        } else if(owner.mScanMode != 0) {
        	owner.continueScan();
        }
    }
}

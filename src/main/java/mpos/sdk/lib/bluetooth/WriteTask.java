/*
 * Writes one payload through the CBdevice's current SocketThread on the thread that runs it.
 */
package mpos.sdk.lib.bluetooth;

final class WriteTask implements Runnable {
    private byte[] data = null;
    private CBdevice owner;

    WriteTask(CBdevice owner , byte[] d) {
        this.owner = owner;
        data = d;
    }

    public final void run() {
        try {
            // The thread is read when the task runs, so a disconnect that happens before then
            // turns the write into a no-op.
            if(owner.connectedThread == null) {
                return;
            }
            owner.connectedThread.write(data);
        } catch(Exception e) {
            e.printStackTrace();
        }

    }
}

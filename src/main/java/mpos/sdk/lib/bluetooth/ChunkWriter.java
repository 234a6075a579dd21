/*
 * Sends a byte array to the connected BLE device in chunks of at most 20 bytes. Each chunk is
 * written to the last characteristic listed for the selected service, and it waits 40 ms between
 * chunks. When the GATT layer refuses a write, the same chunk is retried every 10 ms while the
 * owner stays connected.
 */
package mpos.sdk.lib.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

final class ChunkWriter implements Runnable {
    private BLEdevice owner;
    private byte[] data = null;
    
    ChunkWriter(BLEdevice owner, byte[] d) {
        this.owner = owner;
        data = d;
    }

    /** Returns true if write is successful. */
    private boolean writeChunks() {
        // Null data is the only case that returns false. A missing GATT or a thrown exception
        // still moves on to the next chunk.
        if (data == null) {
            if (BLEdevice.isDebugLog())
            	Log.e("BLEdevice", "data is empty");
            return false;
        }

        int total_len = data.length;

        // Chunks are at most 20 bytes
        int sent_len = 0;
        while (sent_len < total_len) {
            int buf_len = 20;
            // Example: with 45 bytes, the passes send 20, 20 and then 5, because the last pass is
            // trimmed to the bytes left.
            if ((sent_len + buf_len) > total_len)
                buf_len = total_len - sent_len;
            // clean receive buffer
            byte[] buf = new byte[buf_len];
            System.arraycopy(data, sent_len, buf, 0, buf_len);
            // send receive chunk
            StringBuilder pkt = new StringBuilder(buf.length);
            for (byte b : buf) {
                pkt.append(String.format("%02X ", b));
            }
            if (BLEdevice.isDebugLog())
            	Log.i("BLEdevice", " :" + pkt.toString());
            try {
                // With no GATT connection, the chunk is skipped but still counted as sent.
                if (owner.bluetoothGatt != null) {
            	   
                    // write data	
                    BluetoothGattCharacteristic characteristic = owner.gattService
                            .getCharacteristic(owner.characteristicUuids[owner.serviceIndex][(owner.characteristicUuids[owner.serviceIndex].length - 1)]);
                    // The characteristic is the last UUID in the characteristicUuids row that
                    // serviceIndex selects.
                    characteristic.setValue(buf);
                    // A write is refused while the previous one is pending, so it is tried again
                    // until it is taken or the link drops.
                    while (!owner.bluetoothGatt.writeCharacteristic(characteristic) && owner.connected)
                        Thread.sleep(10);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            sent_len += buf_len;
            // Returning here skips the 40 ms pause after the final chunk.
            if (sent_len >= total_len) {
                return true;
            }
            
            // pause between chunks
            try {
                Thread.sleep(40);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    public final void run() {
        writeChunks();
    }
}

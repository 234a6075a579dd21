/*
 * Owns one Bluetooth socket for a CBdevice. Its run connects, posts MESSAGE_CONNECTED or
 * MESSAGE_CONNECT_FAIL, and then keeps reading, posting each read as MESSAGE_READ. A read error
 * clears connected, posts MESSAGE_DISCONNECTED and closes the socket. write, called from WriteTask
 * threads, sends on the same stream in 200-byte slices. closeSocket sets the closed flag so the
 * loop stops.
 */
package mpos.sdk.lib.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class SocketThread extends Thread {
    private final BluetoothSocket socket;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private boolean closed = false;
    private CBdevice owner;
  
    /**
     * An IOException is rethrown so that CBdevice.connect can return false.
     */
    public SocketThread(CBdevice owner ,BluetoothSocket s) throws IOException {
        this.owner = owner;
        socket = s;
        // Get the BluetoothSocket input and output streams
        try {
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    public void run() {       

        if (socket != null) {
            try {
                if(CBdevice.isDebugLog())
                    Log.d("CBdevice", "try to connection");
                // This call blocks until the link is up or fails.
                socket.connect();

                owner.connected = true;
                Message msg = owner.handler.obtainMessage();
                msg.arg1 = device.MESSAGE_CONNECTED;
                owner.handler.sendMessage(msg);                
            } 
            catch (IOException e) 
            {// Close the socket
                Message msg;
                
                msg = owner.handler.obtainMessage();
                msg.arg1 = device.MESSAGE_CONNECT_FAIL;
                owner.handler.sendMessage(msg);
                
                try {
                    socket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                return;
            }
        }
      	
        while (true) {
            
            // The flag is checked only between reads; a read that is blocked ends when the socket
            // is closed and read throws.
            if (closed) {
                return;
            }
            
            try {
                // A new array is made for each read because the message hands this array to the
                // handler, which runs later on the main looper.
                byte[] buffer = new byte[2048]; 
                int bytes = 0;
                if (inputStream != null) {
                    bytes = inputStream.read(buffer);
                } else {
                    break;
                }
                Message msg = owner.handler.obtainMessage();
                msg.arg1 = device.MESSAGE_READ;
                msg.obj = buffer;
                // arg2 carries the count, because only that many leading bytes of the 2048-byte
                // buffer are valid.
                msg.arg2 = bytes;
                owner.handler.sendMessage(msg);
            } catch (Exception e) {
                owner.connected = false;
                e.printStackTrace();
                Message msg = owner.handler.obtainMessage();
                msg.arg1 = device.MESSAGE_DISCONNECTED;
                owner.handler.sendMessage(msg);
                try {
                    socket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                return;
            }
        }
    }

    /* Sends data to the remote device in chunks */
    public final boolean write(byte[] data) {
        
        if(data == null) {
            if(CBdevice.isDebugLog())
                Log.e("CBdevice", "data is empty");
            return false;
        }
        
        int send_len = 0;
        int len = data.length;
        if(CBdevice.isDebugLog())
        Log.e("CBdevice", "data.length" + data.length);
        while(send_len < len) {
            int buf_len = CBdevice.ServerBufferSize;
            if((len - send_len) < CBdevice.ServerBufferSize) {
                buf_len = len - send_len;
            }
            // clean receive buffer
            byte[] buf = new byte[buf_len];
            //fetch chunk
            System.arraycopy(data,send_len, buf, 0, buf_len);
            //send receive chunk
            
            try {
                // After close, slices are skipped, but the loop and its pauses still run to the
                // end.
                if (!closed && this.outputStream!=null) {
                    this.outputStream.write(buf);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }

            send_len += buf_len;
   
	        try {
	            Thread.sleep(40);
	        }
	        catch (InterruptedException e) {
	           e.printStackTrace();
	        }
         }
           
        return true;        
     }

    public final void closeSocket() {
        if(CBdevice.isDebugLog())
            Log.e("CBdevice", "try to close bt socket.....");
        // The flag is set before close so the read loop sees it once the blocked read ends.
        closed = true;
        owner.connected = false;
        try {
            if (socket == null) {
                return;
            }
            socket.close();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}

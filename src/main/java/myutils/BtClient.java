/*
 * Opens an RFCOMM socket to a device by address, using a fixed service UUID, and keeps its streams
 * so write can send bytes; close releases them. search and hide start and stop discovery, whose
 * results arrive as broadcasts such as those BtUtils.register listens for.
 */
package myutils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BtClient {
    
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothAdapter adapter = null;
    private BluetoothSocket socket = null;
    private BluetoothDevice device = null;
    private InputStream in = null;
    private OutputStream out = null;
    
    public BtClient()
    {
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void search()
    {
        // enable only starts switching the radio on, so discovery started right after it may not
        // begin.
        if (!adapter.isEnabled()) {
            adapter.enable();
        }
        // A running discovery is cancelled so startDiscovery begins a fresh one.
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        adapter.startDiscovery();
    }
    
    public void hide()
    {
        adapter.cancelDiscovery();
    }
    
    public void close()
    {
        try {
            if( in != null ){
                in.close();
                in = null;
            }
            if( out != null ){
                out.close();
                out = null;
            }
            if( socket != null ){
                socket.close();
                socket = null;
            }
        }catch (Exception e) {
        }
    }
    
    public boolean connect(String addr)
    {
        // A socket left open by an earlier connect is closed first, and its streams with it.
        try {
            if( socket != null ) socket.close();
        }catch (Exception e) {
        }
        device = adapter.getRemoteDevice(addr);
        try {
            socket = device.createRfcommSocketToServiceRecord(MY_UUID);
            // connect blocks until the link is up or throws.
            socket.connect();
            out = socket.getOutputStream();
            in = socket.getInputStream();
            return true;
        }catch (Exception e) {
            Log.e("BT", "Failed to build bt socket connetion: " + e.toString());
            // close clears the streams and socket, so write then returns false.
            close();
            return false;
        }
    }
    
    public boolean write(byte[] buf, int offset, int count)
    {
        try {
            // Returns false when not connected and on any I/O error; each call flushes.
            if( out == null ) return false;
            
            out.write(buf, offset, count);
            out.flush();
            return true;
        }catch (Exception e) {
            Log.e("BT", "Failed to write bt stream out: " + e.toString());
            return false;
        }
    }
    
}

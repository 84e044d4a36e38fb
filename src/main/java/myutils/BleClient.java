/*
 * Finds a BLE peripheral by advertised name, opens a GATT link and exchanges bytes through one
 * characteristic picked by UUID. init must run first to store the context and adapter; open then
 * starts a scan that stops itself after ten seconds. The scan callback stops scanning on the first
 * match and calls connect, whose GATT callbacks run service discovery, enable notifications and
 * store the matching characteristic in ch. Only then does connected turn true and write work. A
 * dropped link reconnects to the stored target address.
 */
package myutils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.List;

public class BleClient {
    
    private static final String TAG = BleClient.class.getSimpleName();
    /**
     * Compared as a string with each discovered characteristic's UUID; UUID.toString gives
     * lowercase, so this must stay lowercase to match.
     */
    private static final String UUID = "0000ffe1-0000-1000-8000-00805f9b34fb";
    private static final String CCC = "00002902-0000-1000-8000-00805f9b34fb";
    private BluetoothManager manager;
    private BluetoothAdapter adapter;
    private BluetoothGatt gatt;
    /**
     * Address last passed to connect; used to reuse the gatt and to reconnect after a drop.
     */
    private String target;
    private boolean scanning = false;
    private boolean connected = false;
    /**
     * The no-argument Handler binds to the looper of the thread that builds this object, so that
     * thread must have one; the scan timeout runs there.
     */
    private Handler handler = new Handler();
    private Context context;
    
    /**
     * Where writes go; null until discovery finds the UUID, and again after close.
     */
    private BluetoothGattCharacteristic ch = null;
    
    
    
    /**
     * Returns 0 when the adapter is on or switching on, -100 when the device lacks BLE, and -1
     * when the manager or adapter is missing or enabling is refused.
     */
    public int init(Context c)
    {
        context = c;
        
        if( !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            return -100;
        
        if( manager == null ){
            manager = (BluetoothManager) context.getSystemService( Context.BLUETOOTH_SERVICE);
            if( manager == null )   return -1;
        }
        
        adapter = manager.getAdapter();        
        if( adapter == null )   return -1;
        
        // enable only starts turning the radio on, so 0 can come back before scanning is possible.
        if( !adapter.isEnabled() ){
            if( !adapter.enable() ) return -1;
        }
        
        return 0;
    }
    
    
        
    public int open()
    {
        scan(true);
        return 0;
    }
    
    public int opened()
    {
        // connected is set only once the characteristic is found, while the scan callback has
        // already cleared scanning, so a link still discovering services reports -1.
        if( connected ){
            return 1;
        }else if( scanning )
            return 0;
        else
            return -1;
    }
    
    
    public BluetoothDevice getDevice()
    {
        if(adapter == null || target == null)
            return null;
        
        return adapter.getRemoteDevice(target);
    }
    
    
    /**BLE的SCan的Callback **/
    private BluetoothAdapter.LeScanCallback MyScanCallBack = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            LogToFile.d("onLeScan", device.getName()+"   "+device.getAddress());
            
            if (device == null)
                return;
            
            String name = device.getName();
            if( name == null )
                return;

            // Only an exact, case-sensitive name match is accepted; unnamed devices are skipped.
            if( !name.equals("HC-08") )
                return;

            // Scanning stops before connecting, so the first matching device wins.
            scan(false);
            
            connect(device.getAddress());
        }
    };
    
    
    

    /**Ble服务状态的回调**/
    private final BluetoothGattCallback MyGattCallBack = new BluetoothGattCallback() 
    {
        
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                int newState) {
            // status is not checked; a connected state starts service discovery and a disconnected
            // one runs onDisconnect, which reconnects.
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED: {
                    onConnect(gatt);
                    gatt.discoverServices();
                    LogToFile.d("onConnectionStateChange", "STATE_CONNECTED");
                }
                    break;
                case BluetoothProfile.STATE_DISCONNECTED: {
                    onDisconnect(gatt);
                    LogToFile.d("onConnectionStateChange", "STATE_DISCONNECTED");
                }
                    break;
                default:
                    break;
            }
        }
        
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            LogToFile.d("onServicesDiscovered", status+"---->success="+BluetoothGatt.GATT_SUCCESS);
            // On any other status nothing is stored, so ch stays null and connected stays false.
            switch (status) {
                case BluetoothGatt.GATT_SUCCESS: {
                    onServiceDiscovered(gatt);
                }
                    break;
                default:

                    break;
            }
        }
        
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic) {
            // Values notified by the peripheral are handed to the onWrite hook, which is empty
            // here.
            onWrite(gatt, characteristic);
            Log.e("=================change",  "value="+HexUtil.encode(characteristic.getValue()));
            LogToFile.d("onCharacteristicChanged",  "value="+HexUtil.encode(characteristic.getValue()));

        }
        
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status) {
            onRead(gatt, characteristic, status);
            Log.e("=================read", status+",value="+HexUtil.encode(characteristic.getValue()));
            LogToFile.d("onCharacteristicRead", status+",value="+HexUtil.encode(characteristic.getValue()));
        }
        
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.e("=================write", status+",value="+HexUtil.encode(characteristic.getValue()));
            LogToFile.d("onCharacteristicWrite", status+",value="+HexUtil.encode(characteristic.getValue()));
        }
    };
    
    
    public boolean connect(final String address) 
    {
        // Cleared first so opened stops reporting 1; only onServiceDiscovered sets it again.
        connected = false;
        
        if (adapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            LogToFile.d(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        
        // For the same address with a live gatt, gatt.connect reconnects the existing object and
        // its result is returned directly.
        if (gatt != null && target != null && address.equals(target)) {
            Log.d(TAG,"Trying to use an existing gatt for connection.");
            LogToFile.d(TAG,"Trying to use an existing gatt for connection.");
            return gatt.connect();
        }
        
        final BluetoothDevice device = adapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found. Unable to connect.");
            LogToFile.d(TAG, "Device not found. Unable to connect.");
            return false;
        }
        
        // A gatt for another address is released before the new one replaces it.
        if (gatt != null) {
            gatt.close();
        }
        // From API 23 the LE transport is requested explicitly, as that four-argument connectGatt
        // does not exist below it; autoConnect false asks for a direct connection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
           //在6.0及以上版本
            LogToFile.d(TAG, "6.0（23）以上");
            gatt = device.connectGatt(context, false, MyGattCallBack, BluetoothDevice.TRANSPORT_LE);
        } else {
           //在6.0以下版本
            LogToFile.d(TAG, "6.0以下");
            gatt = device.connectGatt(context, false, MyGattCallBack);
        }
        
        Log.d(TAG, "Trying to create a new connection.");
        LogToFile.d(TAG, "Trying to create a new connection.");
        // true means only that a connection was started; the outcome arrives through
        // MyGattCallBack, and target lets the reuse check and onDisconnect find this address.
        target = address;

        return true;
    }
    
    public void disconnect() 
    {
        // The gatt is kept, and the disconnected callback then runs onDisconnect, which calls
        // connect again for target; close releases the gatt.
        if (gatt != null) {
            gatt.disconnect();
        }
    }
    
    public void close() 
    {
        if (gatt == null) 
            return;
        gatt.close();
        gatt = null;
        
        target = null;
        // With context cleared, init must run again before a later connect can build a gatt.
        context = null;
        scanning = false;
        connected = false;
        ch = null;
    }
    
    private void read(BluetoothGattCharacteristic characteristic) 
    {
        if (gatt == null) {
            return;
        }
        gatt.readCharacteristic(characteristic);
    }
    

    public boolean setNotification(BluetoothGattCharacteristic characteristic, boolean enable) 
    {
        if (gatt == null) 
            return false;
        
        // The device notifies only once its CCC descriptor (0x2902) is written as well.
        boolean r = gatt.setCharacteristicNotification(characteristic, enable);
        BluetoothGattDescriptor d = characteristic.getDescriptor(java.util.UUID.fromString(CCC));
        // Returns the flag result when it failed or no CCC descriptor exists; otherwise whether
        // the descriptor write was started.
        if (!r || d == null)
            return r;
        d.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(d);
    }


    public int write(byte[] buf)
    {
        // -1 until discovery stores ch; 0 means only that a write was requested, its status going
        // to onCharacteristicWrite.
        if( ch==null ) return -1;
        ch.setValue(buf);
        write(ch);
        return 0;
    }
    
    
    private void write(BluetoothGattCharacteristic characteristic) 
    {        
        if (gatt == null) 
            return;

        gatt.writeCharacteristic(characteristic);
    }
    
    
    public void onConnect(BluetoothGatt gatt) { }
    public void onDisconnect(BluetoothGatt gatt) {
        // Reconnects to the last address; if target is null connect returns false without acting.
        connected = false;
        connect(target);
    }
    public void onServiceDiscovered(BluetoothGatt gatt) {
        // Every characteristic of every service is checked; if several carry the UUID, each gets
        // notifications and the last one stays in ch.
        List<BluetoothGattService> s = gatt.getServices();
        for(BluetoothGattService i : s) {
            List<BluetoothGattCharacteristic> c = i.getCharacteristics();
            LogToFile.d("onServiceDiscovered-for",c.size()+"-->size");
            for(BluetoothGattCharacteristic j : c) {
                LogToFile.d("onServiceDiscovered-for",j.getUuid().toString());
                if (j.getUuid().toString().equals(UUID)) {
                    setNotification(j, true);
                    ch = j;
                    connected = true;
                }
            }
        }
    }
        
    public void onRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) { }
    public void onWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) { }

    
    
    public void scan(boolean enable) 
    {
        LogToFile.d("scan(boolean enable)", enable+"");
        if( enable ) {
            // An earlier scan's pending timeout would stop this one early.
            handler.removeCallbacksAndMessages(null);
            // Timeout of 10 * 1000 ms = 10 s; when it fires, scanning turns false and opened
            // reports -1 unless the link has completed.
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    scanning = false;
                    adapter.stopLeScan(MyScanCallBack);
                }
            },10*1000);
            scanning = true;
            adapter.startLeScan(MyScanCallBack);
        }else {
            scanning = false;
            adapter.stopLeScan(MyScanCallBack);
        }
    }

    
    
}

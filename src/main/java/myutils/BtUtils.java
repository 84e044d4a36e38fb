/*
 * Calls BluetoothDevice bonding methods by reflection, looking each up by name and returning the
 * Boolean it gives; lookup or invocation failures are thrown to the caller. pair combines them: it
 * needs the adapter on, stops discovery, sets the PIN and requests a bond. register sets up a
 * receiver for found devices and pairing requests.
 */
package myutils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import java.lang.reflect.Method;

public class BtUtils {

    public static final String ACTION_PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";
    private static final Class<BluetoothDevice> CLASS = BluetoothDevice.class;
 
    public static boolean createBond(BluetoothDevice dev) throws Exception
    {
        // getMethod finds only public methods, including inherited ones.
        Method func = CLASS.getMethod("createBond");
        Boolean r = (Boolean) func.invoke(dev);
        return r.booleanValue();
    }
 
    public static boolean removeBond(BluetoothDevice dev) throws Exception
    {
        Method func = CLASS.getMethod("removeBond");
        Boolean r = (Boolean) func.invoke(dev);
        return r.booleanValue();
    }
     
    public static boolean setPin(BluetoothDevice dev, String value) throws Exception
    {
        // getDeclaredMethod looks only in BluetoothDevice itself, public or not; the PIN goes as
        // value's bytes in the platform default charset.
        Method setPinMethod = CLASS.getDeclaredMethod("setPin", byte[].class);
        Boolean r = (Boolean) setPinMethod.invoke(dev, new Object[]{value.getBytes()});
        return r.booleanValue();
    }
 
    public static boolean cancelPairingUserInput(BluetoothDevice dev) throws Exception
    {
        Method func = CLASS.getMethod("cancelPairingUserInput");
        Boolean r = (Boolean) func.invoke(dev);
        return r.booleanValue();
    }
 
    public static boolean cancelBondProcess(BluetoothDevice dev) throws Exception
    {
        Method func = CLASS.getMethod("cancelBondProcess");
        Boolean r = (Boolean) func.invoke(dev);
        return r.booleanValue();
    }
 
    public static void register(Context activity, BroadcastReceiver listener)
    {
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(ACTION_PAIRING_REQUEST);
        // The receiver stays registered until the caller unregisters it on the same context.
        activity.registerReceiver(listener, filter);
    }
 
    /**
     * Returns null while the adapter is off (it is switched on for a later try) or when bonding
     * throws; returns dev whenever no call threw, even if setPin or createBond reported false.
     */
    public static BluetoothDevice pair(String addr, String pin) // 未考虑一对多的情况
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isEnabled()) {
            // The radio turns on later: nothing can be paired until then.
            adapter.enable();
            return null;
        }
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }

        BluetoothDevice dev = adapter.getRemoteDevice(addr);
        // For a device already bonded createBond is called first; an exception there ends pair
        // with null, while its boolean is ignored.
        if( dev.getBondState() == BluetoothDevice.BOND_BONDED )
        {
            try {
                createBond(dev);
            }catch(Exception e) {
                return null;
            }
        }
 
        try {
            // setPin runs before createBond so the PIN is on the device when bonding starts.
            setPin(dev, pin);
            createBond(dev);
            return dev;
        }catch(Exception e){
        }
        return null;
    }
}

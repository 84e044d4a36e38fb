/*
 * Finds, pairs with and connects to the Bluetooth device whose name equals TARGET, and exposes it
 * through Connect. open() registers the broadcast listener and starts a search. When a matching
 * device turns up, the listener pairs with it and connects. On success the listener keeps the
 * device address in addr, which opened() and connect() read and close() clears. Writes go through
 * the inherited client's write.
 */
package com.solmerex.device;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import myutils.BtClient;
import myutils.BtUtils;

/*
 * HC-06 Bluetooth connection, implements Connect interface
 */

public class BtHC06 extends BtClient implements Connect {

    private static final String TARGET = "DFunBTSlave";
    private static final String PIN_CODE = "1234";
    public String addr = null;
    private Context activity = null;

    // search for BtHC06
    public final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The pairing action registered in open().
            if (action.equals(BtUtils.ACTION_PAIRING_REQUEST)) {
                BluetoothDevice dev = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only pairing requests from the device named TARGET are answered here; requests
                // from other devices are ignored by this receiver.
                if (TARGET.equals(dev.getName())) {
                    try {
                        BtUtils.setPin(dev, PIN_CODE); // pin code of HC-06 is 1234
                        BtUtils.createBond(dev);
                        BtUtils.cancelPairingUserInput(dev);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice dev = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (TARGET.equals(dev.getName())) {

                    // Both pairing and connecting must succeed; a null from pair skips connect,
                    // and either failure leaves addr unchanged.
                    if (BtUtils.pair(dev.getAddress(), PIN_CODE) == null
                            || !connect(dev.getAddress())) {
                        Toast.makeText(activity,
                                "Bluetooth connected failed.", Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        // Storing the address is what makes opened() true and lets connect()
                        // reconnect later without a new search.
                        addr = dev.getAddress();
                        hide();
                        Toast.makeText(activity,
                                "Bluetooth connected successfully.",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };

    @Override
    public int open(Object obj) {
        // obj must be a Context; it is kept so the listener can show toasts and release() can
        // unregister. The method returns 0 at once, since the connection result only arrives later
        // through the listener.
        activity = (Context) obj;
        activity.registerReceiver(listener, new IntentFilter(
                BluetoothDevice.ACTION_FOUND));
        activity.registerReceiver(listener, new IntentFilter(
                BtUtils.ACTION_PAIRING_REQUEST));

        search();
        return 0;
    }

    /**
     * Unregisters the listener that open() registered, using the Context stored there.
     */
    public void release() {
        activity.unregisterReceiver(listener);
    }

    /**
     * Reconnects to the address found by an earlier search; returns false when no address is
     * stored or when pairing or connecting fails.
     */
    public boolean connect() {
        if (addr == null) {
            return false;
        }
        return BtUtils.pair(addr, PIN_CODE) != null && connect(addr);
    }

    @Override
    public boolean opened() {
        return addr != null;
    }

    @Override
    public void close() {
        super.close();
        // Clearing addr makes opened() false and stops connect() from reusing the old device.
        addr = null;
    }

    @Override
    public int write(byte[] buf) {
        // Maps the inherited boolean write to the Connect codes: -1 on failure, 0 on success.
        return (write(buf, 0, buf.length) == false) ? -1 : 0;
    }
}

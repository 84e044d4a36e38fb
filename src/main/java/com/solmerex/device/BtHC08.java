/*
 * Wraps a BLE client behind Connect. open() initialises and opens the client unless it is already
 * open, opened() turns the client's integer state into a boolean, and close and write pass
 * straight through.
 */
package com.solmerex.device;

import android.content.Context;

import com.solmerex.dialog.MsgBox;

import myutils.BleClient;

/*
 * HC-08 BLE connection, implements Connect interface
 */

public class BtHC08 implements Connect {

    private BleClient ble = new BleClient();

    @Override
    public int open(Object obj) {
        if (opened()) {
            return 0;
        }
        close();

        Context activity = (Context) obj;
        // BLE Device Initialize
        int error = ble.init(activity);
        // An init result of -100 shows a message about missing BLE support; any other negative
        // result is returned as -1 without a message.
        if (error == -100) {
            MsgBox.error(activity, "Confirm",
                    "Your device does not support BLE4.0.", true);
            return -1;
        }
        if (error < 0) {
            return -1;
        }

        return ble.open();
    }

    @Override
    public boolean opened() {
        return ble.opened() == 1;
    }

    @Override
    public void close() {
        ble.close();
    }

    @Override
    public int write(byte[] buf) {
        return ble.write(buf);
    }
}

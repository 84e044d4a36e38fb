/*
 * Opens a CH34x USB serial adapter through its driver and sends bytes over it. open() runs the
 * driver's setup steps in order and stops at the first failure. _opened records success for
 * opened() and close(), and write passes data and its length to the driver, returning the driver's
 * result.
 */
package com.solmerex.device;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbManager;

import cn.wch.ch34xuartdriver.CH34xUARTDriver;

/*
 * CH34x USB serial connection, implements Connect interface
 */

public class CH34x extends Application implements Connect {

    private static final String ACTION_USB_PERMISSION = "cn.wch.wchusbdriver.USB_PERMISSION";
    private CH34xUARTDriver sdk = null;
    private boolean _opened = false;

    @Override
    public boolean opened() {
        return _opened;
    }

    @Override
    public int open(Object obj) {
        // Closing first releases any earlier device before a new driver object replaces sdk.
        close();

        Context activity = (Context) obj;
        sdk = new CH34xUARTDriver((UsbManager) activity.getSystemService(Context.USB_SERVICE), activity,
                ACTION_USB_PERMISSION);

        if (!sdk.UsbFeatureSupported()) // check if the device is supported or not
            return -1;

        // From here on, each failure closes the device and returns its own code: -2 for the device
        // list, -3 for UART init, -4 for the serial settings; _opened stays false.
        if (!sdk.ResumeUsbList()) {// ResumeUsbList
            sdk.CloseDevice();
            return -2;
        }

        if (!sdk.UartInit()) {// initialize serial port
            sdk.CloseDevice();
            return -3;
        }

        if (!sdk.SetConfig(9600, (byte) 8, (byte) 1, (byte) 0, (byte) 0)) {// config serial configurations
            sdk.CloseDevice();
            return -4;
        }

        _opened = true;
        return 0;
    }

    @Override
    public void close() {
        if (_opened) {
            sdk.CloseDevice();
            _opened = false;
        }
    }

    @Override
    public int write(byte[] buf) {
        return sdk.WriteData(buf, buf.length);
    }
}

/*
 * Stand-in for WCH's CH34x USB serial driver (not served by a package registry): one attached
 * CH34x device that accepts the calls this app makes and logs its settings and every write in
 * hex with android.util.Log (tag CH34xUARTDriver), so that a run can read what the app sent.
 */
package cn.wch.ch34xuartdriver;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.util.Log;

public class CH34xUARTDriver {

    private static final String TAG = "CH34xUARTDriver";
    private boolean open = false;

    public CH34xUARTDriver(UsbManager manager, Context context, String permission) {
    }

    public boolean UsbFeatureSupported() {
        return true;
    }

    public boolean ResumeUsbList() {
        open = true;
        return true;
    }

    public boolean UartInit() {
        return open;
    }

    public boolean SetConfig(int baud, byte dataBits, byte stopBits, byte parity, byte flowControl) {
        Log.d(TAG, "config " + baud + " " + dataBits + " " + stopBits + " " + parity + " " + flowControl);
        return open;
    }

    public void CloseDevice() {
        open = false;
    }

    public int WriteData(byte[] buf, int length) {
        if (!open) return -1;
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < length; i++) hex.append(String.format("%02X", buf[i] & 0xFF));
        Log.d(TAG, "write " + hex);
        return length;
    }
}

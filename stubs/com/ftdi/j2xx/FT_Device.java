/*
 * Stand-in for FTDI's D2XX device (not served by a package registry): an open FT232RL that
 * accepts what the app configures and writes, and logs each with android.util.Log (tag
 * FT_Device), writes in hex, so that a run can read what the app sent.
 */
package com.ftdi.j2xx;

import android.util.Log;

public class FT_Device {

    private static final String TAG = "FT_Device";
    private boolean open = true;

    public boolean isOpen() {
        return open;
    }

    public void close() {
        open = false;
    }

    public void purge(byte flags) {
    }

    public void restartInTask() {
    }

    public void setBitMode(byte mask, byte mode) {
    }

    public void setBaudRate(int baud) {
        Log.d(TAG, "baud " + baud);
    }

    public void setDataCharacteristics(byte dataBits, byte stopBits, byte parity) {
        Log.d(TAG, "data " + dataBits + " " + stopBits + " " + parity);
    }

    public void setFlowControl(short flowControl, byte xon, byte xoff) {
    }

    public void setLatencyTimer(byte ms) {
    }

    public int write(byte[] buf, int length) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < length; i++) hex.append(String.format("%02X", buf[i] & 0xFF));
        Log.d(TAG, "write " + hex);
        return length;
    }
}

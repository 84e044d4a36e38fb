/*
 * Stand-in for FTDI's D2XX driver (not served by a package registry): one attached FT232RL
 * device, with only the members and constants this app uses. See FT_Device for what it does.
 */
package com.ftdi.j2xx;

import android.content.Context;

public class D2xxManager {

    public static final byte FT_PURGE_RX = 1;
    public static final byte FT_PURGE_TX = 2;
    public static final byte FT_BITMODE_RESET = 0;
    public static final byte FT_DATA_BITS_7 = 7;
    public static final byte FT_DATA_BITS_8 = 8;
    public static final byte FT_STOP_BITS_1 = 1;
    public static final byte FT_STOP_BITS_2 = 2;
    public static final byte FT_PARITY_NONE = 0;
    public static final byte FT_PARITY_ODD = 1;
    public static final byte FT_PARITY_EVEN = 2;
    public static final byte FT_PARITY_MARK = 3;
    public static final byte FT_PARITY_SPACE = 4;
    public static final short FT_FLOW_NONE = 0;
    public static final short FT_FLOW_RTS_CTS = 1;
    public static final short FT_FLOW_DTR_DSR = 2;
    public static final short FT_FLOW_XON_XOFF = 3;

    private static D2xxManager instance;

    public static class D2xxException extends Exception {
    }

    public static class FtDeviceInfoListNode {
    }

    public static synchronized D2xxManager getInstance(Context context) throws D2xxException {
        if (instance == null) instance = new D2xxManager();
        return instance;
    }

    /**
     * The number of attached devices: always the one stand-in device.
     */
    public int createDeviceInfoList(Context context) {
        return 1;
    }

    public int getDeviceInfoList(int count, FtDeviceInfoListNode[] nodes) {
        for (int i = 0; i < count; i++) nodes[i] = new FtDeviceInfoListNode();
        return count;
    }

    public FT_Device openByIndex(Context context, int index) {
        return new FT_Device();
    }
}

/*
 * Opens the first FTDI USB serial device the D2XX driver lists and sends bytes to it. open()
 * either reuses a device that is still open or enumerates devices and opens index 0. It then
 * applies 9600 baud, 8 data bits, 1 stop bit, no parity and no flow control through SetConfig and
 * purges both buffers. _opened holds the outcome for opened() and close(). write() locks on the
 * device object, checks that it is open and writes.
 */
package com.solmerex.device;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

/*
 * FTDI FT232RL USB serial connection, implements Connect interface
 */

public class FT232RL extends Application implements Connect {

    private static D2xxManager ftD2xx = null;
    private FT_Device ftDev;
    private boolean _opened = false;
    /**
     * Gates the reconfigure, purge and restart steps in open(); close() sets it to true.
     */
    boolean mThreadIsStopped = true;
    private static final String TAG = "FT232RL--";

    @Override
    public boolean opened() {
        return _opened;
    }

    @Override
    public int open(Object obj) {
        Context activity = (Context) obj;

        try {
            // If getInstance throws, the error is only logged and ftD2xx keeps its earlier value.
            ftD2xx = D2xxManager.getInstance(activity);
        } catch (D2xxManager.D2xxException ex) {
            Log.e(TAG, ex.toString());
        }

        // A device left open by an earlier call is reconfigured and reused instead of being
        // enumerated again.
        if (ftDev != null) {
            if (ftDev.isOpen()) {
                if (mThreadIsStopped) {
                    // By SetConfig's mapping these arguments mean 9600 baud, 8 data bits, 1 stop
                    // bit, no parity and no flow control.
                    SetConfig(9600, (byte) 8, (byte) 1, (byte) 0, (byte) 0);
                    ftDev.purge((byte) (D2xxManager.FT_PURGE_TX | D2xxManager.FT_PURGE_RX));
                    ftDev.restartInTask();
                }

                _opened = true;
                return 0;
            }
        }

        // createDeviceInfoList returns how many devices the driver sees, and the array below is
        // sized to that count before it is filled.
        int devCount = ftD2xx.createDeviceInfoList(activity);
        Log.d(TAG, "Device number : " + Integer.toString(devCount));

        D2xxManager.FtDeviceInfoListNode[] deviceList = new D2xxManager.FtDeviceInfoListNode[devCount];
        ftD2xx.getDeviceInfoList(devCount, deviceList);

        // With no devices there is nothing to open, so -1 is returned and _opened is left as it
        // was.
        if (devCount <= 0) {
            return -1;
        }

        if (ftDev == null) {
            // Only the first listed device, index 0, is ever opened.
            ftDev = ftD2xx.openByIndex(activity, 0);
        } else {
            synchronized (ftDev) {
                ftDev = ftD2xx.openByIndex(activity, 0);
            }
        }

        if (ftDev != null && ftDev.isOpen()) {
            if (mThreadIsStopped) {
                SetConfig(9600, (byte) 8, (byte) 1, (byte) 0, (byte) 0);
                ftDev.purge((byte) (D2xxManager.FT_PURGE_TX | D2xxManager.FT_PURGE_RX));
                ftDev.restartInTask();

            }
        }

        // Opened only when the driver gave a device that is open.
        _opened = ftDev != null && ftDev.isOpen();
        return _opened ? 0 : -1;
    }

    @Override
    public void close() {
        // Marking the thread as stopped makes the next open() reconfigure and purge the device
        // before use.
        mThreadIsStopped = true;
        // The device is closed only if open() succeeded; ftDev itself is kept, so a later open()
        // checks whether it is still open.
        if (ftDev != null && _opened) {
            ftDev.close();
            _opened = false;
        }
    }

    @Override
    public int write(byte[] buf) {

        if (ftDev == null)
            return -1;
        // Locking on ftDev keeps a write from overlapping open(), which synchronizes on the
        // previous device while it replaces it.
        synchronized (ftDev) {
            if (ftDev.isOpen() == false) {
                Log.e(TAG, "onClickWrite : Device is not open");
                return -1;
            }

            // The latency timer is set to 16 before every write, and the driver's write result is
            // returned unchanged.
            ftDev.setLatencyTimer((byte) 16);
            return ftDev.write(buf, buf.length);
        }

    }

    /**
     * Applies line settings to the open device by mapping small codes to driver constants. Unknown
     * codes fall back to defaults, so dataBits 9 becomes 8 data bits and parity 7 becomes none. If
     * the device is closed it only logs and returns. ftDev must be non-null when this is called.
     */
    public void SetConfig(int baud, byte dataBits, byte stopBits, byte parity, byte flowControl) {
        short sFlowCtrlSetting;
        int iStopBits;
        int iParity;
        int iDataBits;

        if (!ftDev.isOpen()) {
            Log.e(TAG, "SetConfig: device not open");
            return;
        }

        // configure our port
        // reset to UART mode for 232 devices
        ftDev.setBitMode((byte) 0, D2xxManager.FT_BITMODE_RESET);

        // set data characteristics
        ftDev.setBaudRate(baud);

        switch (dataBits) {
            case 7:
                iDataBits = D2xxManager.FT_DATA_BITS_7;
                break;
            case 8:
                iDataBits = D2xxManager.FT_DATA_BITS_8;
                break;
            default:
                iDataBits = D2xxManager.FT_DATA_BITS_8;
                break;
        }

        switch (stopBits) {
            case 1:
                iStopBits = D2xxManager.FT_STOP_BITS_1;
                break;
            case 2:
                iStopBits = D2xxManager.FT_STOP_BITS_2;
                break;
            default:
                iStopBits = D2xxManager.FT_STOP_BITS_1;
                break;
        }

        // Parity codes: 0 none, 1 odd, 2 even, 3 mark, 4 space.
        switch (parity) {
            case 0:
                iParity = D2xxManager.FT_PARITY_NONE;
                break;
            case 1:
                iParity = D2xxManager.FT_PARITY_ODD;
                break;
            case 2:
                iParity = D2xxManager.FT_PARITY_EVEN;
                break;
            case 3:
                iParity = D2xxManager.FT_PARITY_MARK;
                break;
            case 4:
                iParity = D2xxManager.FT_PARITY_SPACE;
                break;
            default:
                iParity = D2xxManager.FT_PARITY_NONE;
                break;
        }

        ftDev.setDataCharacteristics((byte) iDataBits, (byte) iStopBits,
                (byte) iParity);

        // set flow control
        switch (flowControl) {
            // Flow control codes: 0 none, 1 RTS/CTS, 2 DTR/DSR, 3 XON/XOFF; any other value means
            // none.
            case 0:
                sFlowCtrlSetting = D2xxManager.FT_FLOW_NONE;
                break;
            case 1:
                sFlowCtrlSetting = D2xxManager.FT_FLOW_RTS_CTS;
                break;
            case 2:
                sFlowCtrlSetting = D2xxManager.FT_FLOW_DTR_DSR;
                break;
            case 3:
                sFlowCtrlSetting = D2xxManager.FT_FLOW_XON_XOFF;
                break;
            default:
                sFlowCtrlSetting = D2xxManager.FT_FLOW_NONE;
                break;
        }

        // 0x11 and 0x13 are the XON and XOFF characters, used only with XON/XOFF flow control.
        ftDev.setFlowControl(sFlowCtrlSetting, (byte) 0x11, (byte) 0x13);

    }
}

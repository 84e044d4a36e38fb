package com.solmerex.device;

/*
 * A link to the rail's controller: USB serial, Bluetooth or BLE
 */

public interface Connect {

    boolean opened();

    int open(Object obj);

    void close();

    int write(byte[] buf);
}

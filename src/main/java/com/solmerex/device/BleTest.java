/*
 * Stub Connect that always reports itself open, returns 0 from open and write, and does nothing on
 * close.
 */
package com.solmerex.device;

/*
 * Dummy Connect implementation for testing
 */

public class BleTest implements Connect {

    @Override
    public boolean opened() {
        return true;
    }

    @Override
    public int open(Object obj) {
        return 0;
    }

    @Override
    public void close() {
    }

    @Override
    public int write(byte[] buf) {
        return 0;
    }
}

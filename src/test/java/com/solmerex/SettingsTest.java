/*
 * Swaps System.out for a buffer around Settings.main and checks the trimmed output is exactly
 * "300.0". The finally block puts the real stream back even when main throws.
 */
package com.solmerex;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.Assert.assertEquals;

public class SettingsTest {

    @Test
    public void mainPrintsItsFigure() {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf));
        try {
            Settings.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("300.0", buf.toString().trim());
    }
}

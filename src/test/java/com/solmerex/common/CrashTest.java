/*
 * Checks the default uncaught-exception handler that is in place after launch. When called, it
 * must toast the error text, write exactly one log file holding the exception under the wemacro
 * folder of external storage, kill the process and call System.exit(1). A security manager that
 * refuses exit lets the test outlive the handler and record the status it asked for.
 */
package com.solmerex.common;

import android.os.Environment;
import android.os.Process;

import com.solmerex.activity.Launch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.security.Permission;

import myutils.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CrashTest {

    /** Refuses System.exit, so that the handler's end of the process does not end the test JVM. */
    private static class NoExit extends SecurityManager {
        /**
         * Status passed to System.exit; it stays null until checkExit runs.
         */
        Integer status;

        /**
         * Grants every other permission, so only exit is blocked.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            this.status = status;
            // Throwing stops the exit; the test catches this around the handler call.
            throw new SecurityException("exit");
        }
    }

    @Test
    public void uncaughtExceptionIsToastedLoggedAndEndsTheProcess() throws Exception {
        Launch.start();
        NoExit noExit = new NoExit();
        System.setSecurityManager(noExit);
        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("rail lost"));
        } catch (SecurityException expected) {
        } finally {
            // Cleared in finally, so later tests run without the exit block even if the handler
            // fails.
            System.setSecurityManager(null);
        }
        assertEquals("非常抱歉，发生了一个错误，程序即将退出", Launch.toast());
        File[] logs = new File(Environment.getExternalStorageDirectory(), "wemacro").listFiles();
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().matches("[0-9-]+\\.log"));
        assertTrue(file.read(logs[0].getPath()).contains("IllegalStateException: rail lost"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(Integer.valueOf(1), noExit.status);
    }
}

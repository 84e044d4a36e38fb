package com.solmerex.common;

import android.content.Context;
import android.os.Environment;

import com.hjq.toast.ToastUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class is a global exception handler. Log errors and its reason and then
 * save it to the file
 *
 */
public class DroidUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Context context;

    public DroidUncaughtExceptionHandler(Context context) {
        this.context = context;
        // Captures whichever handler is default at construction time, so construct this before
        // installing it as the default.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // handle exception
        if (!handleException(ex)) {
            // deal with the exception to system default processing
            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            try {
                // The two-second pause gives the toast time to show before the process is killed.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // recycle resource and exit terminate
            killOS();
        }
    }

    /**
     * Exception handling
     *
     * @param ex
     * @return true: if the exception is handled successfully and otherwise,false
     */
    private boolean handleException(Throwable ex) {
        // A null throwable still counts as handled, so the process is killed with no toast and no
        // log file.
        if (ex == null) {
            return true;
        }
        // show hinting exception information to user and log error to SD card
        ToastUtils.show("非常抱歉，发生了一个错误，程序即将退出");
        // collect exception information
        Writer result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        ex.printStackTrace(printWriter);
        String errorReport = result.toString();
        save(errorReport);
        // handling successfully
        return true;
    }

    /**
     * save error report
     *
     * @param errorReport
     */
    private void save(String errorReport) {
        File sd = Environment.getExternalStorageDirectory();
        // log directory under the external storage root
        String path = sd.getPath() + "/wemacro/";
        // set directory
        File logPath = new File(path);
        if (!logPath.exists()) {
            logPath.mkdirs();
        }
        // set files
        File file = new File(path, getCreateTime() + ".log");
        // getBytes() encodes with the platform default charset.
        InputStream inputStream = new ByteArrayInputStream(
                errorReport.getBytes());
        FileHelper.writeFile(file, inputStream, false);
    }

    /**
     * recycle resource and exit terminate
     */
    private void killOS() {
        android.os.Process.killProcess(android.os.Process.myPid());
        // killProcess normally does not return; exit(1) runs only if it does.
        System.exit(1);
    }

    /**
     * get the create time
     *
     * @return
     */
    private String getCreateTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        return sdf.format(new Date());
    }
}

package myutils;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogToFile {

    /**
     * Appends "time tag: msg" to log.txt on external storage; a failed write is dropped.
     */
    public static void d(String tag, String msg) {
        File f = new File(Environment.getExternalStorageDirectory(), "log.txt");
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        try (FileWriter w = new FileWriter(f, true)) {
            w.write(time + " " + tag + ": " + msg + "\n");
        } catch (IOException e) {
        }
    }
}

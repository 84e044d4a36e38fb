package com.solmerex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.solmerex.Common;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import myutils.file;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does (the manifest's application, then the launcher intent's
 * activity) and reads what it shows and sends.
 */
public class Launch {

    @SuppressWarnings("unchecked")
    public static MainActivity start() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return (MainActivity) start(cls, intent);
    }

    public static Activity start(Class<? extends Activity> cls, Intent intent) {
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle(200);
        return activity;
    }

    /** Runs the main thread's messages due within the next ms milliseconds. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The frames written to the stand-in FT232RL since the last call, in hex. */
    public static List<String> sent() {
        List<String> frames = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FT_Device")) {
            if (item.msg.startsWith("write ")) frames.add(item.msg.substring(6));
        }
        ShadowLog.clear();
        return frames;
    }

    /** Clicks the view and runs what the click posted, as ButterKnife's re-enabling of clicks. */
    public static void click(View v) {
        v.performClick();
        idle(0);
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast().toString();
    }

    public static File home(String name) {
        return new File(Common.getHomePath(), name);
    }

    /** Leaves settings as the last saved ones, as Save does. */
    public static void saved(String settings) {
        file.write(home("saved.wm").getPath(), settings);
        file.write(home("config.dat").getPath(), home("saved.wm").getPath());
    }

    /** The content of the popup shown last. */
    public static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** What the visible views below v show: texts, the hints of empty fields, spinners' choices. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof Spinner) {
            out.add("[" + ((Spinner) v).getSelectedItem() + "]");
        } else if (v instanceof TextView) {
            TextView t = (TextView) v;
            out.add(t.getText().length() > 0 ? t.getText().toString() : "(" + t.getHint() + ")");
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }
}

/*
 * Static helpers shared by the screens: the app's folder on external storage, numbers read from
 * text fields with -1 for input that does not parse, half-up rounding to one, two or three
 * decimals, and the soft keyboard. None of the methods keep state; isShouldHideKeyboard only
 * decides whether a touch lies outside an EditText, and hiding is left to hideKeyboard.
 */
package com.solmerex;

import android.content.Context;
import android.os.Environment;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;

import myutils.codec;

/**
 * 公共方法
 */

public class Common {

    /**
     * 应用在外部存储上的目录，以"/"结尾，不存在时创建
     */
    public static String getHomePath() {
        File home = new File(Environment.getExternalStorageDirectory(), "macrorail");
        // The result of mkdirs is not checked, so the path is returned even when the folder could
        // not be made.
        if (!home.exists()) home.mkdirs();
        // The trailing slash lets callers append a file name straight away.
        return home.getPath() + "/";
    }

    /**
     * 输入框的整数，无法解析时为-1
     */
    public static int value_of(TextView v) {
        return codec.toInt(v.getText().toString(), -1);
    }

    /**
     * 输入框的小数，无法解析时为-1
     */
    public static double value_of_Double(TextView v) {
        return codec.toDouble(v.getText().toString(), -1);
    }

    public static double formatValue1(double value) {
        return round(value, 1);
    }

    public static double formatValue2(double value) {
        return round(value, 2);
    }

    public static double formatValue3(double value) {
        return round(value, 3);
    }

    //四舍五入
    private static double round(double value, int scale) {
        // BigDecimal.valueOf goes through the double's shortest decimal text, so 2.675 at scale 2
        // becomes 2.68 rather than the 2.67 its binary value would give.
        return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * 触摸点在获得焦点的输入框之外时隐藏键盘
     */
    public static boolean isShouldHideKeyboard(View v, MotionEvent event) {
        if (v instanceof EditText) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            // Edges count as inside: for a view at x 100 and width 200, a touch at x 300 keeps the
            // keyboard and one at 300.5 hides it.
            return event.getX() < l[0] || event.getX() > l[0] + v.getWidth()
                    || event.getY() < l[1] || event.getY() > l[1] + v.getHeight();
        }
        // A view that is not an EditText never asks for the keyboard to be hidden.
        return false;
    }

    public static void hideKeyboard(IBinder token, Context context) {
        InputMethodManager im = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves open a keyboard that was shown with SHOW_FORCED.
        im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
    }
}

package com.solmerex.app;

import android.app.Application;
import android.content.Context;

import com.hjq.toast.ToastUtils;
import com.solmerex.common.DroidUncaughtExceptionHandler;
import com.solmerex.languagelib.MultiLanguageUtil;

/*
 * Customize the Application object to initialize ToastUtils, the crash handler and MultiLanguageUtil
 */
public class MyApp extends Application {

    // global context
    public static Context context;

    @Override
    public void onCreate() {
        // The static context stays null until this runs, so code reading MyApp.context earlier
        // sees null.
        super.onCreate();

        //init global context
        context=this;
        //init ToastUtil
        ToastUtils.init(this);
        //log uncaught exceptions to external storage
        Thread.setDefaultUncaughtExceptionHandler(new DroidUncaughtExceptionHandler(this));
        //init MultiLanguageUtil
        MultiLanguageUtil.init(this);
    }
}

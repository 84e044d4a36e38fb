/*
 * Stores the chosen language as an int code in private preferences; the code indexes LOCALES. init
 * must run first: it keeps the singleton and applies the saved code to the application's
 * resources. updateLanguage saves before posting its event, so an activity recreated in response
 * already finds the new code in attachBaseContext. Code 0 leaves the system locale alone on both
 * paths.
 */
package com.solmerex.languagelib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import org.greenrobot.eventbus.EventBus;

import java.util.Locale;

/**
 * Keeps the language the user chose and gives activities a context in it.
 * Codes: 0 the system's, 1 Chinese, 2 English, 3 German, 4 French, 5 Italian, 6 Spanish,
 * 7 Japanese, 8 Korean.
 */
public class MultiLanguageUtil {

    private static final String PREFS = "language";
    private static final String KEY = "selected";
    /**
     * Index 0 is null and never read, because both methods return early for code 0. Spanish has no
     * Locale constant, so it is built from "es".
     */
    private static final Locale[] LOCALES = {null, Locale.SIMPLIFIED_CHINESE, Locale.ENGLISH,
            Locale.GERMAN, Locale.FRENCH, Locale.ITALIAN, new Locale("es"), Locale.JAPANESE,
            Locale.KOREAN};
    private static MultiLanguageUtil instance;
    private final Context context;

    private MultiLanguageUtil(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        // Only the application context is kept, so the singleton holds no activity alive.
        instance = new MultiLanguageUtil(context.getApplicationContext());
        applyToApp(instance.context, prefs(context).getInt(KEY, 0));
    }

    public static MultiLanguageUtil getInstance() {
        return instance;
    }

    public void updateLanguage(int language) {
        prefs(context).edit().putInt(KEY, language).apply();
        applyToApp(context, language);
        EventBus.getDefault().post(new OnChangeLanguageEvent());
    }

    public static Context attachBaseContext(Context context) {
        int language = prefs(context).getInt(KEY, 0);
        if (language == 0) return context;
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(LOCALES[language]);
        return context.createConfigurationContext(config);
    }

    // The application's resources serve the toasts, so they follow the chosen language too.
    private static void applyToApp(Context context, int language) {
        if (language == 0) return;
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(LOCALES[language]);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}

/*
 * Hosts a four-page swiping screen that edits a Settings object, saves and loads it as .wm text
 * files, and sends it along with motion commands through a Controler bound to an FT232RL
 * connection. The shared config changes only on save(), a successful load, or the end of a
 * start-to-end measurement, and save() then pushes it to the device with ctrl.set_config(). The
 * main page moves the device by single steps, by press-and-hold, or as a full run. During that
 * page's use a Counter tracks manual steps, and a Timer posting to the Handler counts the run time
 * down. The settings page keeps step length, step count and total distance consistent as the user
 * types, while a popup menu and FileChooserActivity handle load, save and save-as. A calculator
 * page derives magnification, depth of field and step size from spinner arrays and input fields,
 * and a language popup restarts the activity in the chosen language.
 */
package com.solmerex.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.hjq.toast.ToastUtils;
import com.solmerex.Common;
import com.solmerex.Controler;
import com.solmerex.Counter;
import com.solmerex.R;
import com.solmerex.Settings;
import com.solmerex.Timer;
import com.solmerex.adapter.Slides;
import com.solmerex.device.Connect;
import com.solmerex.device.FT232RL;
import com.solmerex.languagelib.MultiLanguageUtil;
import com.solmerex.languagelib.OnChangeLanguageEvent;

import java.math.BigDecimal;
import java.math.RoundingMode;

import myutils.file;
import myutils.stopwatch;
import myutils.thread;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements View.OnClickListener so the menu button, the language button and the three popup menu
 * rows all share the switch in onClick(View).
 */
public class MainActivity extends Activity implements View.OnClickListener {
    /**
     * Request codes for startActivityForResult; onActivityResult tells the load and save-as
     * results apart by these values.
     */
    private static final int MENU_LOAD = 1; // constants
    private static final int MENU_SAVE_AS = 2;
    /**
     * Intent extra key under which the file chooser returns the chosen path or directory.
     */
    public static final String EXTRA_FILE_CHOOSER = "file_chooser";

    /**
     * Clock used only by open_conn() to bound its connection poll to 5000 ms; each call restarts
     * it.
     */
    private stopwatch clk = new stopwatch();

    /**
     * File that save(path) writes to; replaced by a successful load, a save-as, or the path stored
     * in config.dat at startup.
     */
    private String path = Common.getHomePath() + "default.wm";
    /**
     * Length of the current run in milliseconds, set from config.getDuration() * 1E3 when Run
     * starts, and compared with watch.elapsed() in the countdown.
     */
    private double duration = 0.0;
    /**
     * Started when a run begins; its elapsed time is subtracted from duration to get the seconds
     * left.
     */
    private stopwatch watch = new stopwatch();
    /**
     * Tracks manual moves: single steps and press-and-hold moves change its count, and the
     * start-to-end measurement reads count and delay from it.
     */
    private Counter counter = new Counter();
    private Settings config = new Settings();
    /**
     * Built in onCreate from config and conn, so it is null until then; all motion, shutter and
     * set_config calls go through it, and a negative return is treated as failure.
     */
    public Controler ctrl = null;
    private Connect conn = null;

    @BindView(R.id.main_vp)
    ViewPager main_vp;

    /**
     * Created in a field initializer, so it binds to the main thread's looper; the timer's message
     * and the connection poll both run their UI work here.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 10001 is the only code handled, the one the countdown timer sends.
            if (msg.what == 10001) {
                // The cast happens before the division, so the difference in ms is truncated and
                // then divided: 60000 - 15500 gives 44500 and shows 44, while -500 still gives 0
                // because integer division truncates toward zero.
                int t = (int) (duration - watch.elapsed()) / 1000;
                // Once the time left goes below zero the timer is stopped and the Run button is
                // returned to its idle text and background, without calling ctrl.stop().
                if (t < 0) {
                    timer.disable();

                    txt_total_time.setText("Done");
                    txt_total_time_unit.setText("");
                    btn_run.setText(R.string.run);
                    btn_run.setBackgroundResource(R.drawable.btn_run_unpressed);
                } else
                    txt_total_time.setText("" + t);
            }
        }
    };

    /**
     * Fires every 100 ms while enabled; on_timer only posts a message, so the text updates happen
     * in handleMessage on the handler's thread.
     */
    private Timer timer = new Timer(100) {
        @Override
        public void on_timer() {
            Message m = new Message();
            m.what = 10001;
            handler.sendMessage(m);
        }
    };

    /**
     * Builds the UI and the device link in a fixed order. conn must exist before open_conn(), and
     * ctrl needs both config and conn. All three pages must be bound before load(), because load()
     * writes into their fields through update_settings_view(). Registration with EventBus comes
     * last and is matched by the unregister in onDestroy.
     */
    @Override
    protected void onCreate(Bundle inst) {
        super.onCreate(inst);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        // Keeps the screen on for as long as this activity's window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 6.0以上请求权限
        getPermission();
        // init device connection and controller
        conn = new FT232RL();
        // Opening is started here, and its result is reported asynchronously by the poll in
        // open_conn().
        open_conn();
        ctrl = new Controler(config, conn);

        // init user interface
        View v0 = (LayoutInflater.from(this)).inflate(R.layout.v_settings, null);
        // Views are inflated with a null parent and handed to the Slides adapter; v3 gets no init
        // call and is shown as inflated.
        View v1 = (LayoutInflater.from(this)).inflate(R.layout.v_main, null);
        View v2 = (LayoutInflater.from(this)).inflate(R.layout.v_calculator, null);
        View v3 = (LayoutInflater.from(this)).inflate(R.layout.v_help, null);

        // init views
        init_settings_view(v0);
        init_main_view(v1);
        initCalculatorView(v2);

        // init slide
        Slides sliding = new Slides();
        // Page order sets the indexes checked in onPageSelected: 0 is settings, 1 is main, 2 is
        // calculator.
        sliding.setViews(v0, v1, v2, v3);
        // set adapter and event
        main_vp.setAdapter(sliding);
        // Swiping to page 0 retries the connection, and swiping to page 1 closes the file menu and
        // enables the measure button only in start-to-end mode (config.mode 1).
        main_vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int which) {
                // open connection by swiping left-right view pager
                if (which == 0)
                    open_conn();

                // destroy the popup window
                if (which == 1) {
                    // popupwindow is set to null after dismissal, so the menu button's next click
                    // builds a fresh menu through initPopupDialog().
                    if (popupwindow != null && popupwindow.isShowing()) {
                        popupwindow.dismiss();
                        popupwindow = null;
                    }
                    // Uses the saved config.mode rather than the radio buttons, so an unsaved mode
                    // change does not affect the measure button.
                    btn_measure.setEnabled(config.mode == 1);
                }
            }
        });

        // Runs after every view field is assigned, since update_settings_view() writes into the
        // settings page fields.
        load();
        EventBus.getDefault().register(this);
    }

    // load configurations
    private void load() {
        // config.dat holds only the path of the last saved .wm file, not the settings themselves.
        String file = myutils.file.read(Common.getHomePath() + "config.dat");
        // Any path without the .wm ending is ignored, and config keeps its defaults.
        if (!file.isEmpty() && file.endsWith(".wm")) {
            String content = myutils.file.read(file);
            Settings cfg = new Settings();
            // The content is first tried on a throwaway Settings, and config is only given content
            // that a fresh Settings accepted; either way the view is refreshed below from whatever
            // config holds.
            if (!content.isEmpty() && cfg.set(content)) {
                config.set(content);
                path = file;
            }
        }
        update_settings_view();
    }

    // update user interface
    private void update_settings_view() {
        // Writes every config field into the settings page fields; the field listeners fire on
        // these setText calls but act only on the focused field.
        txt_shutter_waiting_time.setText("" + config.shutter_waiting_time);
        txt_shutters_per_step.setText("" + config.shutters_per_step);
        txt_shutter_interval.setText("" + config.shutter_interval);
        txt_backlash.setText("" + config.backlash);
        chk_beep.setChecked(config.beep);
        chk_back.setChecked(config.back);
        chk_by_distance.setChecked(config.mode == 0);
        chk_e2e.setChecked(config.mode == 1);
        txt_step_length.setText("" + config.step_length);
        step_unit.setSelection(config.step_unit);
        txt_steps.setText("" + config.steps);
        // getDistance() is scaled by 1000 and rounded up: a value of 1.2345 gives 1234.5 and is
        // shown as 1235.
        txt_distance.setText("" + (int) Math.ceil(config.getDistance() * 1E3));
    }

    // open connection
    public void open_conn() {
        // Each call posts its own poller, and since clk is restarted here, earlier pollers that
        // are still running also get a fresh 5-second window.
        conn.open(this);
        clk.start();
        Runnable r = new Runnable() {
            public void run() {
                // The runnable reposts itself every 100 ms until the connection reports opened,
                // when it shows one toast. After 5000 ms it stops quietly without any message.
                if (clk.elapsed() < 5000) {
                    if (conn.opened())
                        ToastUtils.show(R.string.connected);
                    else
                        handler.postDelayed(this, 100);
                }
            }
        };
        // The first check runs 100 ms after open() so the device has had a chance to respond.
        handler.postDelayed(r, 100);
    }

    // reset user interface status
    @SuppressLint("DefaultLocale")
    private void reset_status() {
        // In distance mode (0) the main page shows the values predicted from config; in
        // start-to-end mode (1) it shows zeros until a measurement fills them in.
        if (config.mode == 0) {

            //distance tips
            txt_total_distance.setText((String.format("%.3f", formatTotalDistance2(config.getDistance(config.getDuration(), config.getSteps()))).replace(",",".")));
            //number tips
            txt_total_steps.setText("" + config.getSteps());
            //time tips
            txt_total_time.setText("" + (int) config.getDuration());
        } else {
            //distance tips
            txt_total_distance.setText("0.000");
            //number tips
            txt_total_steps.setText("0");
            //time tips
            txt_total_time.setText("0");
        }
        // Also restores the time unit label that the countdown replaces with an empty string when
        // it shows Done.
        txt_total_time_unit.setText(R.string.left_time_tip);
    }

    // show real status
    private void show_real_status() {
        //distance
        txt_total_distance.setText((String.format("%.3f", formatTotalDistance2(config.getDistance(0, config.getSteps()))).replace(",",".")));
        //number
        txt_total_steps.setText("" + config.getSteps());
        //time
        txt_total_time.setText("" + (int) config.getDuration());
        // Same as the distance-mode branch of reset_status() except that getDistance gets 0 in
        // place of getDuration(); it is used after a measurement and after stopping a run.
        txt_total_time_unit.setText(R.string.left_time_tip);
    }

    // save configuration
    private Settings saving() {
        // Reads every settings field into a new Settings, so nothing in config changes unless
        // save() goes on to call config.set.
        Settings s = new Settings();
        // basic settings
        s.shutter_waiting_time = Common.value_of(txt_shutter_waiting_time);
        s.shutters_per_step = Common.value_of(txt_shutters_per_step);
        s.shutter_interval = Common.value_of(txt_shutter_interval);
        s.backlash = Common.value_of(txt_backlash);
        s.beep = chk_beep.isChecked();
        s.back = chk_back.isChecked();
        // advanced settings
        s.mode = chk_by_distance.isChecked() ? 0 : 1;
        s.step_length = Common.value_of_Double(txt_step_length);
        s.step_unit = step_unit.getSelectedItemPosition();
        s.steps = Common.value_of(txt_steps);

        // A Settings that fails check() gives null, and save() then returns false without any
        // toast.
        return (s.check()) ? s : null;
    }

    /**
     * Returns true only when the settings pass check() and ctrl.set_config() does not return a
     * negative value. Writing the file is attempted first, but config is updated and sent to the
     * device even if the write fails.
     */
    private boolean save(String filename) {
        Settings s = saving();
        if (s == null)
            return false;

        // On a successful write the path becomes the current file, and config.dat is rewritten to
        // point at it so load() picks it up at the next start.
        if (file.write(filename, s.toString())) {
            if (!path.equals(filename)) path = filename;
            file.write(Common.getHomePath() + "config.dat", filename);
        }

        // config is replaced before set_config(), which reads it through the shared reference
        // passed to Controler.
        config.set(s);
        boolean succ = (ctrl.set_config() >= 0);
        if (!succ) {
            // When the device is not connected a save_error toast is shown. When it is connected,
            // the negative result returns false with no message.
            if (!conn.opened()) ToastUtils.show(R.string.save_error);
            return false;
        }
        ToastUtils.show(R.string.save_success);
        reset_status();
        return true;
    }

    /**
     * Skips the first onItemSelected that the Spinner delivers on layout, so the distance text is
     * not rescaled before the user picks a unit.
     */
    private boolean totalDistanceFlag2 = false;
    TextView txt_total_distance;
    TextView txt_total_time;
    TextView txt_total_time_unit;
    TextView txt_total_steps;
    Button btn_measure;
    Button btn_run;

    /**
     * Binds the main page's readouts and buttons. The buttons act on ctrl and counter, and step
     * sizes come from config, so moves follow the last saved or loaded settings rather than
     * unsaved fields.
     */
    @SuppressLint("ClickableViewAccessibility")
    void init_main_view(View view) {
        // start to end style
        view_start2end = view.findViewById(R.id.start_to_end);

        //distance
        txt_total_distance = view.findViewById(R.id.txt_distance);
        //time
        txt_total_time = view.findViewById(R.id.txt_lefttime);
        //time_unit
        txt_total_time_unit = view.findViewById(R.id.txt_lefttime_unit);
        // moving steps
        txt_total_steps = view.findViewById(R.id.txt_total_steps1);
        // distance unit
        total_distance_unit_sp2 = view.findViewById(R.id.total_distance_unit_sp2);
        total_distance_unit_sp2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // The flag is set once and never cleared, so only that first callback is ignored.
                if (!totalDistanceFlag2) {
                    totalDistanceFlag2 = true;
                    return;
                }
                // Converts the shown number in place: 1234.000 becomes 1.234 at position 0, and
                // 1.234 becomes 1234.0 at any other position, each passed through
                // Common.formatValue3.
                double db = Common.value_of_Double(txt_total_distance);
                if (position == 0) {
                    db = Common.formatValue3(db / 1000f);
                } else {
                    db = Common.formatValue3(db * 1000f);
                }
                txt_total_distance.setText("" + db);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // shutter
        Button btn = view.findViewById(R.id.btn_shutter);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ctrl.shutter();
            }
        });

        // forward 1 step
        btn = view.findViewById(R.id.btn_step_forward);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The false flag is passed for single steps, while the measure, backlash and hold
                // moves pass true.
                ctrl.go(config.getStepLength(), false);
                counter.increment();
            }
        });

        // step backward 1 step button
        btn = view.findViewById(R.id.btn_step_backward);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // counter.reduce() undoes one increment, so the count stays the net number of
                // steps from where counting began.
                ctrl.back(config.getStepLength(), false);
                counter.reduce();
            }
        });

        btn_measure = view.findViewById(R.id.btn_as_start);
        btn_measure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's mode is kept only in its label, compared with the localized asStart
                // string.
                if (btn_measure.getText().equals(
                        getString(R.string.asStart))) {
                    counter.enable();
                    reset_status();
                    btn_measure.setText(R.string.asEnd);
                } else {
                    counter.disable();

                    // Distance covered is computed from the counter's delay and count. When it is
                    // positive, the rig is driven back over that distance and config.steps becomes
                    // the step count for it. A distance of zero or less only shows alert7.
                    double d = config.getDistance(counter.delay, counter.count);
                    if (d > 0) {
                        ctrl.back(d, true);
                        // config.steps is changed here without a save, so the device gets it only
                        // on the next set_config().
                        config.steps = config.getSteps(d);
                        show_real_status();
                    } else
                        ToastUtils.show(R.string.alert7);
                    btn_measure.setText(R.string.asStart);
                }

            }
        });
        //backlash
        btn_backlash = view.findViewById(R.id.btn_calibrate);
        btn_backlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Backlash is divided by 1E3 before moving, so a value of 50 is sent as 0.05. The
                // forward move and set_config() happen only if the backward move did not return a
                // negative value.
                if (ctrl.back(config.backlash / 1E3, true) >= 0) {
                    // thread.sleep runs on the UI thread, so the screen does not respond during
                    // the two 1.5-second pauses between moves.
                    thread.sleep(1500);
                    ctrl.go(config.backlash / 1E3, true);
                    thread.sleep(1500);
                    ctrl.set_config();
                }
            }
        });

        // stepping forward
        btn = view.findViewById(R.id.btn_forward);
        btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // Pressing starts a forward move of Integer.MAX_VALUE, which lasts until release
                // or cancel calls ctrl.stop().
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    counter.start();
                    ctrl.go(Integer.MAX_VALUE, true);
                }
                if (e.getAction() == MotionEvent.ACTION_UP
                        || e.getAction() == MotionEvent.ACTION_CANCEL) {
                    // ACTION_CANCEL is handled too, so the motor is stopped when the gesture is
                    // taken away from the button, not only on a normal release.
                    ctrl.stop();
                    counter.stop();

                    // performClick() is called on release so the button still reports a click,
                    // which the ClickableViewAccessibility suppression relates to.
                    v.performClick();
                }
                // Returns false so the button still receives the events and shows its pressed
                // state.
                return false;
            }
        });

        // stepping backward
        btn = view.findViewById(R.id.btn_backward);
        btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    counter.start();
                    // Mirrors the forward button, except that release calls counter.stopReduce()
                    // in place of counter.stop().
                    ctrl.back(Integer.MAX_VALUE, true);
                }
                if (e.getAction() == MotionEvent.ACTION_UP
                        || e.getAction() == MotionEvent.ACTION_CANCEL) {
                    ctrl.stop();
                    // stopReduce() is the backward counterpart to stop(), matching the reduce()
                    // used by the single backward step.
                    counter.stopReduce();

                    v.performClick();
                }
                return false;
            }
        });

        btn_run = view.findViewById(R.id.btn_run);
        btn_run.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Run and Stop state is held only in the label text, so the countdown resets
                // the label when it reaches Done.
                if (btn_run.getText().equals(getString(R.string.run))) {
                    // The countdown starts only if ctrl.run() does not return a negative value;
                    // otherwise the button keeps its Run label.
                    if (ctrl.run() >= 0) {
                        // getDuration() is scaled by 1E3, so a duration of 60 gives 60000 for the
                        // countdown's millisecond math.
                        duration = config.getDuration() * 1E3;
                        watch.start();
                        timer.enable();
                        btn_run.setText(R.string.stop);
                        btn_run.setBackgroundResource(R.drawable.btn_run_pressed);
                    }
                } else {
                    // If stop() returns a negative value the timer keeps running and the button
                    // keeps its Stop label.
                    if (ctrl.stop() >= 0) {
                        timer.disable();
                        show_real_status();
                        btn_run.setText(R.string.run);
                        btn_run.setBackgroundResource(R.drawable.btn_run_unpressed);
                    }
                }
            }
        });
    }

    /**
     * 格式化总的运动距离
     */
    private double formatTotalDistance2(double value) {
        // Position 0 keeps the value and any other position multiplies by 1000, so 1.5 becomes
        // 1500.0 before formatValue3.
        int pos = total_distance_unit_sp2.getSelectedItemPosition();
        if (pos == 0) {
            //mm为单位
            return Common.formatValue3(value);
        } else {
            //um为单位
            return Common.formatValue3(value * 1000f);
        }
    }

    // update step size
    void on_update_step_length() {
        // -1 is treated as no value for every field read here, and the steps field is read as an
        // int.
        double step_length = Common.value_of_Double(txt_step_length);
        int unit = step_unit.getSelectedItemPosition(); // 0:nm, 1:um;
        int steps = Common.value_of(txt_steps);
        double distance = Common.value_of_Double(txt_distance);

        // Puts the typed distance on the common scale used below: position 0 of
        // total_distance_unit_sp multiplies by 1000, and any other position leaves it as typed.
        distance = formatTotalDistance(distance);

        // Acts only while the step length field has focus, so the setText calls made by the other
        // update methods do not start this one.
        if (txt_step_length.isFocused()) {
            // With no distance yet, the distance is filled from length times steps: length 5 with
            // 100 steps gives 500000 when unit is 0, or 500 otherwise, truncated to int and shown
            // as a double such as 500000.0.
            if ((distance == -1 || distance == 0) && step_length != -1 && steps != -1) {
                distance = (int) ((unit == 0) ? step_length * 1e3 * steps : step_length * steps);

                txt_distance.setText("" + distance);
                return;
            }
            // With a distance present, the step count is recomputed from distance divided by step
            // length, and a length of 0 is excluded to avoid dividing by zero.
            if (distance != -1 && step_length != -1 && step_length != 0) {
                distance /= (unit == 0) ? 1e3f : 1;// nm or um

                //四舍五入
                BigDecimal b1 = BigDecimal.valueOf(distance);
                BigDecimal b2 = BigDecimal.valueOf(step_length);
                // divide with RoundingMode.HALF_UP keeps the dividend's scale, which is
                // at least one decimal because BigDecimal.valueOf goes through Double.toString.
                // intValue then drops the fraction, so 100.0 / 0.3 gives 333.3 and then 333, and
                // 10.0 / 4 gives 2.5 and then 2.
                steps = b1.divide(b2, RoundingMode.HALF_UP).intValue();

                txt_steps.setText("" + steps);
            }
        }
    }

    /**
     * 更新运动步数
     */
    boolean on_updating_total_steps = false;

    /**
     * Handles a step count edit with three rules, tried in order: fill a missing distance, fill a
     * missing step length, or recompute steps from distance and step length.
     */
    void on_update_total_steps() {
        // Set during this method's own txt_steps.setText, so a call arriving while that text is
        // being written returns at once.
        if (on_updating_total_steps) return;
        double step_length = Common.value_of_Double(txt_step_length); // 获取每步的运动距离
        int unit = step_unit.getSelectedItemPosition(); // 0:nm, 1:um;
        int steps = Common.value_of(txt_steps); // 获取总共运动的步数
        double distance = Common.value_of_Double(txt_distance); //获取总共运动的距离

        distance = formatTotalDistance(distance);

        // Runs only while txt_steps has focus. The focus listener on txt_steps repeats the same
        // rules when focus leaves.
        if (txt_steps.isFocused()) {
            //如果运动距离为0 或者-1
            if ((distance == -1 || distance == 0) && step_length != -1 && steps != -1) {
                // Same fill as in on_update_step_length: length 5, steps 100 and unit 0 give
                // 500000.
                distance = (int) ((unit == 0) ? step_length * 1e3 * steps : step_length * steps);
                txt_distance.setText("" + distance);
                return;
            }
            if ((step_length == -1 || step_length == 0) && distance != -1 && steps != -1 && steps != 0) {
                // Distance is divided back through the unit factor and the count: 500000 with unit
                // 0 and 100 steps gives 500000 / 1000 / 100 = 5.0.
                double stepLen_ = distance / ((unit != 0) ? 1f : 1e3f) / steps;
                txt_step_length.setText("" + stepLen_);
                return;
            }
            if (distance != -1 && step_length != -1 && step_length != 0) {
                distance /= (unit == 0) ? 1e3f : 1;// nm or um
                //四舍五入
                BigDecimal b1 = BigDecimal.valueOf(distance);
                BigDecimal b2 = BigDecimal.valueOf(step_length);
                steps = b1.divide(b2, RoundingMode.HALF_UP).intValue();

                // The flag covers only the setText call and is cleared right after it.
                on_updating_total_steps = true;
                txt_steps.setText("" + steps);
                on_updating_total_steps = false;
            }
        }
    }

    /**
     * Handles a distance edit, so it never fills the distance itself; it fills a missing step
     * length, or otherwise recomputes the step count.
     */
    void on_update_total_distance() {
        double step_length = Common.value_of_Double(txt_step_length); // 每步的距离
        int unit = step_unit.getSelectedItemPosition(); // 0:nm, 1:um;
        int steps = Common.value_of(txt_steps); // 总共运动的步数
        double distance = Common.value_of_Double(txt_distance); // 总共运动的距离

        distance = formatTotalDistance(distance);

        // Runs only while the distance field has focus, so the setText calls in the other methods
        // do not loop back here.
        if (txt_distance.isFocused()) {
            if ((step_length == -1 || step_length == 0) && distance != -1 && steps != -1 && steps != 0) {
                // Same result as on_update_total_steps' step-length fill, written with the ternary
                // the other way round: unit 0 divides by 1e3.
                double stepLen_ = distance / ((unit == 0) ? 1e3f : 1) / steps;
                txt_step_length.setText("" + stepLen_);
                return;
            }
            // Example: distance 1500 with unit 0 becomes 1.5, and a step length of 0.3 gives 1.5 /
            // 0.3 = 5.0, truncated by intValue to 5.
            if (distance != -1 && step_length != -1 && step_length != 0) {
                distance /= (unit == 0) ? 1e3f : 1;// nm or um
                //四舍五入
                BigDecimal b1 = BigDecimal.valueOf(distance);
                BigDecimal b2 = BigDecimal.valueOf(step_length);
                steps = b1.divide(b2, RoundingMode.HALF_UP).intValue();

                txt_steps.setText("" + steps);
            }
        }
    }

    /**
     * 格式化总的运动距离
     */
    private double formatTotalDistance(double value) {
        // Reads the first distance unit spinner on the settings page, which is separate from the
        // main page spinner read by formatTotalDistance2.
        int pos = total_distance_unit_sp.getSelectedItemPosition();
        //返回以mm为单位的值
        value = (pos == 0 ? value * 1000f : value * 1);
        // Rounding goes through Common.formatValue3 after the scaling.
        return Common.formatValue3(value);
    }

    EditText txt_shutter_waiting_time;
    EditText txt_shutters_per_step;
    EditText txt_shutter_interval;
    EditText txt_backlash;

    CheckBox chk_beep;
    CheckBox chk_back;

    /**
     * The two radio buttons are kept opposite by their listeners, and saving() reads only
     * chk_by_distance to choose mode 0 or 1.
     */
    RadioButton chk_by_distance;
    RadioButton chk_e2e;

    /**
     * total_distance_unit_sp scales the settings distance field, while total_distance_unit_sp2
     * scales the main page distance readout.
     */
    Spinner total_distance_unit_sp;
    Spinner total_distance_unit_sp2;
    EditText txt_step_length;
    Spinner step_unit;
    EditText txt_steps;
    EditText txt_distance;

    LinearLayout topStepLinearLayout1;
    LinearLayout topStepLinearLayout2;
    /**
     * Skips the first unit callback that the Spinner sends after setSelection(1), in the same way
     * as totalDistanceFlag2.
     */
    private boolean totalDistanceFlag = false;
    // for start and end layout
    LinearLayout view_start2end;

    // language Button
    private Button language_btn;
    // popup window for the file menu
    private Button menu_btn;
    private PopupWindow popupwindow;
    private PopupWindow languageDialog;
    // button for backlash measurements
    Button btn_backlash;

    /**
     * Binds the settings page and wires its listeners. Each setText made later by
     * update_settings_view or the update methods fires these listeners again, so the focus checks
     * in the update methods keep the updates from chaining.
     */
    void init_settings_view(View view) {
        // menu Button
        menu_btn = view.findViewById(R.id.menu_btn);
        menu_btn.setOnClickListener(this);

        // language Button
        language_btn = view.findViewById(R.id.language_btn);
        language_btn.setOnClickListener(this);

        // basic settings
        txt_shutter_waiting_time = view.findViewById(R.id.txt_shutter_waiting_time);
        txt_shutters_per_step = view.findViewById(R.id.txt_shutters_per_step);
        txt_shutter_interval = view.findViewById(R.id.txt_shutter_interval);
        txt_backlash = view.findViewById(R.id.txt_backlash);
        chk_beep = view.findViewById(R.id.chk_beep);
        chk_back = view.findViewById(R.id.chk_return);

        // step unit
        step_unit = view.findViewById(R.id.step_unit);
        // A unit change asks all three update methods to recompute, and each one acts only if its
        // own field holds focus.
        step_unit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                on_update_step_length();
                on_update_total_distance();
                on_update_total_steps();
            }
        });

        total_distance_unit_sp = view.findViewById(R.id.total_distance_unit_sp);
        // starts on µm, the unit every field writer uses; the first callback on layout is skipped
        total_distance_unit_sp.setSelection(1);
        total_distance_unit_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                if (!totalDistanceFlag) {
                    totalDistanceFlag = true;
                    return;
                }
                //0表示mm为单位,1表示um为单位
                // Position 0 reads the field through the integer reader Common.value_of and
                // divides by 1000, so 1234 becomes 1.234, and it allows decimals. Other positions
                // multiply by 1000 and truncate to int, so 1.2345 becomes 1234, and they allow
                // whole numbers only.
                if (position == 0) {
                    double db = Common.formatValue3(Common.value_of(txt_distance) / 1000f);
                    txt_distance.setText("" + db);
                    txt_distance.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                } else {
                    int value = (int) (Common.value_of_Double(txt_distance) * 1000);
                    txt_distance.setText("" + value);
                    txt_distance.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // advanced settings
        txt_step_length = view.findViewById(R.id.txt_step_length);
        // Every keystroke first runs the step length recalculation, and afterTextChanged then lets
        // judge() trim the text.
        txt_step_length.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                on_update_step_length();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // judge() edits the Editable in place, which fires this watcher again, so it
                // removes at most one character per pass until the text passes its rules.
                judge(s);
            }
        });
        txt_steps = view.findViewById(R.id.txt_total_steps);
        // Applies the same three rules as on_update_total_steps when the steps field loses focus,
        // since at that moment the field's isFocused() check would not hold.
        txt_steps.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Only the loss of focus is handled; gaining focus does nothing.
                if (!hasFocus) {
                    double step_length = Common.value_of_Double(txt_step_length);
                    int unit = step_unit.getSelectedItemPosition(); // 0:nm, 1:um;
                    int steps = Common.value_of(txt_steps); // 总的运动步数
                    double distance = Common.value_of_Double(txt_distance); // 总共运动的距离

                    distance = formatTotalDistance(distance);

                    // Example: with distance empty, step length 5, unit 0 and 100 steps, the
                    // distance field becomes 500000.0.
                    if ((distance == -1 || distance == 0) && step_length != -1 && steps != -1) {
                        distance = (int) ((unit == 0) ? step_length * 1e3 * steps : step_length * steps);

                        txt_distance.setText("" + distance);
                        return;
                    }
                    if ((step_length == -1 || step_length == 0) && distance != -1 && steps != -1 && steps != 0) {
                        // Example: distance 500000, unit 0 and 100 steps give a step length of
                        // 5.0.
                        double stepLen_ = distance / ((unit != 0) ? 1f : 1e3f) / steps;
                        txt_step_length.setText("" + stepLen_);
                        return;
                    }
                    if (distance != -1 && step_length != -1 && step_length != 0) {
                        distance /= (unit == 0) ? 1e3f : 1;// nm or um

                        // 四舍五入
                        BigDecimal b1 = BigDecimal.valueOf(distance);
                        BigDecimal b2 = BigDecimal.valueOf(step_length);
                        steps = b1.divide(b2, RoundingMode.HALF_UP).intValue();
                        txt_steps.setText("" + steps);
                    }
                }
            }
        });
        txt_distance = view.findViewById(R.id.txt_total_distance);
        // Only onTextChanged does work; unlike the step length field, no judge() limit is applied
        // to the distance text.
        txt_distance.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                on_update_total_distance();
            }
        });

        // Saves to the current path, the same as the Save row in the file menu.
        view.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save(path);
            }
        });

        // advaned settings - forward, backward parts
        topStepLinearLayout1 = view.findViewById(R.id.linearlayout111);
        topStepLinearLayout2 = view.findViewById(R.id.linearlayout112);
        chk_by_distance = view.findViewById(R.id.chk_distance);
        // Each listener sets the other button, and CompoundButton.setChecked notifies only on a
        // real change, so the pair settles after one round. The two step-setting rows are visible
        // only in distance mode.
        chk_by_distance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean flag) {
                if (flag) {
                    chk_e2e.setChecked(false);
                    topStepLinearLayout1.setVisibility(View.VISIBLE);
                    topStepLinearLayout2.setVisibility(View.VISIBLE);
                } else {
                    chk_e2e.setChecked(true);
                    topStepLinearLayout1.setVisibility(View.GONE);
                    topStepLinearLayout2.setVisibility(View.GONE);
                }
            }
        });
        //settings
        chk_e2e = view.findViewById(R.id.chk_end);
        // Mirror of the chk_by_distance listener, so checking either button hides or shows the
        // rows the same way.
        chk_e2e.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean flag) {
                if (flag) {
                    chk_by_distance.setChecked(false);
                    topStepLinearLayout1.setVisibility(View.GONE);
                    topStepLinearLayout2.setVisibility(View.GONE);
                } else {
                    chk_by_distance.setChecked(true);
                    topStepLinearLayout1.setVisibility(View.VISIBLE);
                    topStepLinearLayout2.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Builds a new menu popup each time it is called, and onClick shows it under the menu button.
     */
    public void initPopupDialog() {
        View customView = getLayoutInflater().inflate(R.layout.popup_menu_layout, null, false);
        popupwindow = new PopupWindow(customView);
        // Width is given in pixels, not dp, so the menu looks narrower on denser screens.
        popupwindow.setWidth(280);
        popupwindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupwindow.setAnimationStyle(R.style.AnimationFade);
        // A touch on the popup content that the row views do not consume closes the popup and
        // clears the reference.
        customView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (popupwindow != null && popupwindow.isShowing()) {
                    popupwindow.dismiss();
                    popupwindow = null;
                }
                return false;
            }
        });
        LinearLayout loadLayout = customView.findViewById(R.id.load_layout);
        // All three rows report to this activity's onClick, where the switch on the view id picks
        // load, save or save-as.
        loadLayout.setOnClickListener(this);
        LinearLayout saveLayout = customView.findViewById(R.id.save_layout);
        saveLayout.setOnClickListener(this);
        LinearLayout saveAsLayout = customView.findViewById(R.id.saveas_layout);
        saveAsLayout.setOnClickListener(this);
    }

    /**
     * Like initPopupDialog, but the language rows are bound to a LanguageViewHolder, whose clicks
     * close this popup and restart the activity.
     */
    public void initLanguageDialog() {
        final View customView = getLayoutInflater().inflate(R.layout.popup_language_layout, null, false);
        // The holder is not stored; ButterKnife's click bindings are what tie it to the views.
        new LanguageViewHolder(customView);

        languageDialog = new PopupWindow(customView);
        languageDialog.setWidth(280);
        languageDialog.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        languageDialog.setAnimationStyle(R.style.AnimationFade);
        // As with the file menu, a touch the rows don't consume closes the popup and clears
        // languageDialog.
        customView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (languageDialog != null && languageDialog.isShowing()) {
                    languageDialog.dismiss();
                    languageDialog = null;
                }
                return false;
            }
        });
    }

    /**
     * Routes clicks from the file menu rows and from the menu and language buttons; the load and
     * save-as rows open FileChooserActivity, and the answer comes back in onActivityResult.
     */
    @Override
    public void onClick(View v) {
        Bundle bundle;
        Intent intent;
        switch (v.getId()) {
            case R.id.load_layout:
                // The chooser opens only when external storage is mounted; otherwise a toast is
                // shown, and the menu is closed in both cases.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    bundle = new Bundle();
                    bundle.putString("type", "load");
                    // The bundle's "type" entry ("load" or "saveas") is passed to
                    // FileChooserActivity along with the request code.
                    intent = new Intent(this,
                            FileChooserActivity.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, MENU_LOAD);
                } else {
                    ToastUtils.show(R.string.sdcard_unmonted_hint);
                }
                // Only dismisses the menu; popupwindow keeps its reference until a touch in
                // dispatchTouchEvent clears it.
                if (popupwindow != null && popupwindow.isShowing()) {
                    popupwindow.dismiss();
                }
                break;
            case R.id.save_layout:
                save(path);
                break;
            case R.id.saveas_layout:
                // Save-as shows a hint toast before opening the chooser, and the chosen location
                // is saved in onActivityResult.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    ToastUtils.show(R.string.save_as);
                    bundle = new Bundle();
                    bundle.putString("type", "saveas");
                    intent = new Intent(this, FileChooserActivity.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, MENU_SAVE_AS);
                } else {
                    ToastUtils.show(R.string.sdcard_unmonted_hint);
                }
                if (popupwindow != null && popupwindow.isShowing()) {
                    popupwindow.dismiss();
                }
                break;
            case R.id.menu_btn:
                // A second click closes an open menu; otherwise a fresh popup is built and shown 8
                // px under the button.
                if (popupwindow != null && popupwindow.isShowing()) {
                    popupwindow.dismiss();
                } else {
                    initPopupDialog();
                    popupwindow.showAsDropDown(v, 0, 8);
                }
                break;
            // Same toggle as the file menu, built by initLanguageDialog().
            case R.id.language_btn:
                if (languageDialog != null && languageDialog.isShowing()) {
                    languageDialog.dismiss();
                } else {
                    initLanguageDialog();
                    languageDialog.showAsDropDown(v, 0, 8);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Cancellation is checked before the request code, so backing out of either chooser shows the
     * same open_file_none toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_CANCELED) {
            ToastUtils.show(R.string.open_file_none);
            return;
        } else if (resultCode == RESULT_OK && requestCode == MENU_LOAD) {
            // A load accepts the path only if it ends with .wm and its content passes a throwaway
            // Settings, the same check load() uses.
            String file = data.getStringExtra(EXTRA_FILE_CHOOSER); // 打开的文件的路径
            if (file != null && file.endsWith(".wm")) {
                String content = myutils.file.read(file);
                Settings cfg = new Settings();
                // Content that fails Settings.set leaves config and path unchanged, and no toast
                // is shown.
                if (!content.isEmpty() && cfg.set(content)) {
                    config.set(content);
                    path = file;
                    update_settings_view();
                }
            } else {
                ToastUtils.show(R.string.open_file_failed);
            }
        } else if (resultCode == RESULT_OK && requestCode == MENU_SAVE_AS) {
            // A save-as returns a directory in EXTRA_FILE_CHOOSER and an optional "fileName"; when
            // both are given they are joined with "/", and save() writes there and makes it the
            // current path.
            String file = data.getStringExtra(EXTRA_FILE_CHOOSER);
            String fileName = data.getStringExtra("fileName");
            if (file != null) {
                if (fileName != null) file += ("/" + fileName);
                save(file);
            } else
                ToastUtils.show(R.string.open_file_failed);
        }
    }

    /**
     * -1 means the whole-number part has no length limit; any other value caps the number of
     * digits before the dot.
     */
    private int beforeDot = -1;
    /**
     * Maximum number of digits after the dot that judge() keeps; -1 would turn the limit off.
     */
    private int afterDot = 2;

    /**
     * Trims the step length text one edit per call, and the edit re-fires the watcher. Examples:
     * ".5" becomes "0.5", "00" becomes "0", "05" and "012.5" lose their leading zero, and "1.234"
     * becomes "1.23".
     */
    private void judge(Editable editable) {
        String temp = editable.toString();

        // 判断小数点的位置
        int posDot = temp.indexOf(".");

        // 如果第一个字符为"."的话，凑成"0."的模式
        if (posDot == 0) {
            // Prepends a 0 so a number is never typed starting with the dot.
            editable.insert(0, "0");
            return;
        }

        //if input 0*, es.:"001, 002.95"
        if (temp.equals("00")) {
            // Leading-zero cases: "00" loses its second 0, and a 0 followed by more digits loses
            // the 0, while "0.5" is kept because the dot is at position 1.
            editable.delete(1, 2);
            return;
        } else if (temp.startsWith("0") && temp.length() > 1 && (posDot == -1 || posDot > 1)) {
            // Deleting index 0 causes one more watcher pass, so "0012" takes two passes to become
            // "12".
            editable.delete(0, 1);
            return;
        }

        // 没有小数点且整数部分无限制就返回
        if (posDot < 0 && beforeDot == -1)
            return;

        if (posDot < 0 && beforeDot != -1) { // 整数部分有限制
            // Removes the character just past the allowed length; with beforeDot at -1 this branch
            // is skipped.
            if (temp.length() > beforeDot)
                editable.delete(beforeDot, beforeDot + 1);
            return;
        }

        // 小数位数有限制
        if (temp.length() - posDot - 1 > afterDot && afterDot != -1) {
            // Removes the first extra decimal: for "1.234" posDot is 1, 5 - 1 - 1 = 3 is more than
            // 2, so index 4 is deleted, giving "1.23".
            editable.delete(posDot + afterDot + 1, posDot + afterDot + 2);
        }
    }

    /**
     * Intercepts Back to ask for confirmation; returning true keeps the default Back action, which
     * would finish the activity straight away, from running.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Yes finishes the activity; No has an empty handler, so the dialog closes and nothing
        // else changes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            new AlertDialog.Builder(this)
                    .setTitle("Confirm")
                    .setMessage(
                            "Exit WeMacro?")
                    .setNegativeButton("No",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                }
                            })
                    .setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    finish();
                                }
                            }).show();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Stops the countdown timer, closes the device link and unregisters from EventBus, matching
     * what onCreate started.
     */
    @Override
    protected void onDestroy() {
        // stop timer
        timer.exit();

        // release connection
        conn.close();
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    /**
     * Every touch anywhere in this activity's window closes both popups and may hide the soft
     * keyboard before the event is passed on as usual.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Clearing the references here is what lets the menu and language buttons build fresh
        // popups on their next click.
        if (popupwindow != null && popupwindow.isShowing()) {
            popupwindow.dismiss();
            popupwindow = null;
        }

        if (languageDialog != null && languageDialog.isShowing()) {
            languageDialog.dismiss();
            languageDialog = null;
        }
        // The Common helpers decide from the focused view and the touch whether to hide the
        // keyboard, using the focused view's window token.
        View v = getCurrentFocus();
        if (Common.isShouldHideKeyboard(v, ev))
            Common.hideKeyboard(v.getWindowToken(), MainActivity.this);
        // The touch always goes on to the normal dispatch, so closing popups never blocks the tap
        // itself.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 在Android 6.0及以上请求粗略定位权限
     */
    private void getPermission() {
        // Runtime permission requests exist from API 23, so older versions skip this. The request
        // is asynchronous, so onCreate goes on to open the connection without waiting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                    ToastUtils.show(R.string.android_6);
                }
                // Request code 1 is passed with the request.
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            }
        }
    }

    /**
     * 语言更新回调事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeLanguageEvent(OnChangeLanguageEvent event) {
        // Logs at error level only; no view is refreshed, because a language change restarts the
        // activity from LanguageViewHolder.
        Log.e("onchange", "ChangeLanguage");
    }

    /**
     * Holds the language popup's click bindings; each row ends the current screen and starts it
     * again in the chosen language.
     */
    class LanguageViewHolder {
        LanguageViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
        /**
         * Every id bound here has a case below, so the initial 0 is never passed on from these
         * clicks.
         */
        @OnClick({R.id.en_ll, R.id.cn_ll, R.id.esp_ll, R.id.lta_ll,
        R.id.rb_ll, R.id.fr_ll, R.id.han_ll, R.id.de_ll})
        public void onClick(View v) {
            // Each row's id is mapped to the number that MultiLanguageUtil.updateLanguage
            // receives.
            int selectedLanguage = 0;
            switch (v.getId()) {
                case R.id.en_ll:
                    selectedLanguage = 2;
                    break;
                case R.id.de_ll:
                    selectedLanguage = 3;
                    break;
                case R.id.cn_ll:
                    selectedLanguage = 1;
                    break;
                case R.id.han_ll:
                    selectedLanguage = 8;
                    break;
                case R.id.esp_ll:
                    selectedLanguage = 6;
                    break;
                case R.id.lta_ll:
                    selectedLanguage = 5;
                    break;
                case R.id.fr_ll:
                    selectedLanguage = 4;
                    break;
                case R.id.rb_ll:
                    selectedLanguage = 7;
                    break;

            }
            if (languageDialog != null && languageDialog.isShowing()) {
                languageDialog.dismiss();
            }
            // The device link is closed before restarting, so the new instance's onCreate can open
            // it again.
            if (conn.opened()) conn.close();
            // The language is set before the restart, so the new activity's attachBaseContext
            // picks it up.
            MultiLanguageUtil.getInstance().updateLanguage(selectedLanguage);
            Intent intent = new Intent(MainActivity.this, MainActivity.class);
            // CLEAR_TASK together with CLEAR_TOP clears the existing task, so this instance is
            // destroyed and a single new MainActivity takes its place.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

        }
    }
    // calculator tabs
    private void initCalculatorView(View v2) {
        // The holder is not stored; ButterKnife's bindings keep its fields and click handler
        // attached to the calculator views.
        new CalculatorViewHolder(v2);
    }

    /**
     * Wraps the base context before any resources load, so strings and layouts come out in the
     * language MultiLanguageUtil holds.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MultiLanguageUtil.attachBaseContext(newBase));
    }
    /**
     * Binds the calculator page. Only mag_ll1 or mag_ll2 is shown at a time, which decides whether
     * magnification comes from the two width fields or from the sel_mag spinner.
     */
    public class CalculatorViewHolder {

        @BindView(R.id.sensor_width_et)
        EditText sensorWidthEt;
        @BindView(R.id.mag_sp)
        Spinner magSp;
        @BindView(R.id.mag_ll1)
        LinearLayout mag_ll1;
        @BindView(R.id.mag_ll2)
        LinearLayout mag_ll2;
        @BindView(R.id.target_width_et)
        EditText targetWidthEt;
        @BindView(R.id.coc_sp)
        Spinner cocSp;
        @BindView(R.id.lensf_sp)
        Spinner lensfSp;
        @BindView(R.id.ratio_sp)
        Spinner ratioSp;
        @BindView(R.id.overlap_sp)
        Spinner overlapSp;
        @BindView(R.id.mag_tv)
        TextView magTv;
        @BindView(R.id.dof_tv)
        TextView dofTv;
        @BindView(R.id.effective_tv)
        TextView effectiveTv;
        @BindView(R.id.step_size_tv)
        TextView stepSizeTv;
        @BindView(R.id.na_et)
        EditText naEt;
        @BindView(R.id.mag2_et)
        EditText mag2Et;
        @BindView(R.id.dof2_tv)
        TextView dof2Tv;
        @BindView(R.id.effective2_tv)
        TextView effective2Tv;
        @BindView(R.id.step_size2_tv)
        TextView stepSize2Tv;

        CalculatorViewHolder(View view) {
            ButterKnife.bind(this, view);
            // The listener does nothing; the spinner is read only when Calculate is pressed.
            magSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }

        /**
         * Calculate computes both result blocks in one pass, Clear restores the default inputs and
         * blanks the outputs, and the cut button switches which magnification row is visible.
         */
        @OnClick({R.id.calculate_btn, R.id.clear_btn, R.id.cut_btn})
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.calculate_btn:
                    double magVal = 0d;

                    // Magnification comes from the width fields when mag_ll1 is visible and from
                    // the sel_mag array entry when mag_ll2 is visible; if the widths are out of
                    // range, the method stops before any output changes.
                    if (mag_ll1.getVisibility() == View.VISIBLE) {
                        magVal = calculateMag();
                        if (magVal == -1) {
                            ToastUtils.show("Abnormal input");
                            return;
                        }
                    } else if (mag_ll2.getVisibility() == View.VISIBLE) {
                        // Spinner positions index into the string arrays, so each array must hold
                        // parsable numbers in the same order as the spinner's entries.
                        magVal = Double.parseDouble(getResources().getStringArray(R.array.sel_mag)[magSp.getSelectedItemPosition()]);
                        magTv.setText("" + magVal);
                    }

                    // Spinner position picks a fixed value through getCocValue; positions other
                    // than 0, 1 and 2 give 0.
                    double cocData = getCocValue(cocSp.getSelectedItemPosition());

                    double lensfData = Double.parseDouble(getResources().getStringArray(R.array.sel_f)[lensfSp.getSelectedItemPosition()]);
                    // Uses 2 * coc * lens * (m + 1) / m²: with coc 0.018, a lens entry of 8 and m
                    // = 1, that is 0.576 before formatValue3.
                    double dofData = Common.formatValue3((2.0 * cocData * lensfData * (magVal + 1)) / (magVal * magVal));
                    dofTv.setText("" + dofData);

                    // Effective value is the lens entry times (m + 1): 8 with m = 1 gives 16.
                    double effectiveData = Common.formatValue1(lensfData * (magVal + 1));
                    effectiveTv.setText("" + effectiveData);

                    double ratioData = Double.parseDouble(getResources().getStringArray(R.array.sel_ratio)[ratioSp.getSelectedItemPosition()]);
                    // Step size is the part of the depth not overlapped: with a ratio entry of 0.2
                    // and depth 0.576, 0.8 * 0.576 = 0.4608 before formatValue3.
                    double stepSize = Common.formatValue3((1 - ratioData) * dofData);
                    stepSizeTv.setText("" + stepSize);

                    // The NA check comes after the first block is written, so a bad NA still
                    // leaves the upper results updated.
                    double naData = Common.formatValue2(Common.value_of_Double(naEt));
                    // NA must be above 0 and below 1.5; anything else shows a toast and leaves the
                    // lower results unchanged.
                    if (naData <= 0 || naData >= 1.5) {
                        ToastUtils.show("na Value Abnormal input");
                        return;
                    }
                    // With the default NA of 0.1 this gives 0.55 / 0.01 = 55.0 before
                    // formatValue1.
                    double dof2Data = Common.formatValue1(0.55 / (naData * naData));
                    dof2Tv.setText("" + dof2Data);

                    double mag2Data =  Common.formatValue2(Common.value_of_Double(mag2Et));
                    // With the defaults, mag 4 and NA 0.1 give 4 / 0.2 = 20.0.
                    double effective2Data= Common.formatValue1(mag2Data / (2 * naData));
                    effective2Tv.setText("" + effective2Data);

                    // Overlap reads the same sel_ratio array as ratioSp, so both spinners must
                    // list their entries in the same order.
                    double overlapData = Double.parseDouble(getResources().getStringArray(R.array.sel_ratio)[overlapSp.getSelectedItemPosition()]);
                    // Same rule as the upper step size, applied to dof2: a ratio entry of 0.2 and
                    // 55.0 give 44.0 before formatValue2.
                    double stepSize2 = Common.formatValue2((1 - overlapData) * dof2Data);
                    stepSize2Tv.setText("" + stepSize2);

                    break;
                case R.id.clear_btn:
                    //clear data

                    sensorWidthEt.setText("22.3");
                    targetWidthEt.setText("4");

                    magTv.setText("");
                    dofTv.setText("");
                    effectiveTv.setText("");
                    stepSizeTv.setText("");

                    // These defaults match the examples above: NA 0.1 and magnification 4.
                    naEt.setText("0.1");
                    mag2Et.setText("4");

                    dof2Tv.setText("");
                    effective2Tv.setText("");
                    stepSize2Tv.setText("");

                    break;
                case R.id.cut_btn:
                    // Switches between the two magnification inputs; the next Calculate reads
                    // whichever row is visible.
                    if (mag_ll1.getVisibility() == View.VISIBLE) {
                        mag_ll1.setVisibility(View.GONE);
                        mag_ll2.setVisibility(View.VISIBLE);
                    } else {
                        mag_ll1.setVisibility(View.VISIBLE);
                        mag_ll2.setVisibility(View.GONE);
                    }

                    break;

            }
        }

        /**
         * Maps spinner positions 0 to 2 to fixed values, and any other position returns 0.
         */
        private double getCocValue(int location) {
            double cocData = 0;
            switch (location) {
                case 0:
                    cocData = 0.018;
                    break;
                case 1:
                    cocData = 0.015;
                    break;
                case 2:
                    cocData = 0.029;
                    break;

            }
            return cocData;
        }

        /**
         * Returns -1 when either width is outside 0.1 to 100, and the caller shows an error toast
         * on that value. Otherwise it writes and returns sensor width divided by target width.
         */
        private double calculateMag() {
            double sensorWidth = Common.value_of_Double(sensorWidthEt);
            double targetWidth = Common.value_of_Double(targetWidthEt);
            // The range check also rejects the -1 that an empty or unreadable field gives, and a
            // target width below 0.1 can never reach the division as zero.
            if (sensorWidth < 0.1 || sensorWidth > 100 ||targetWidth < 0.1 || targetWidth > 100) {
                return -1;
            } else {
                // Using the defaults, 22.3 / 4 = 5.575 before formatValue2.
                double mag = Common.formatValue2(sensorWidth / targetWidth);
                magTv.setText("" + mag);
                return mag;
            }
        }
    }

}

/*
 * Robolectric tests for MainActivity's start-up, language switch and exit prompt. Launch.saved
 * leaves a settings file, plus the config file that points to it, before each start, so the
 * activity restores from them. Toasts, started intents and dialogs are read back from
 * Robolectric's shadows.
 */
package com.solmerex.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CheckBox;

import com.solmerex.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.solmerex.activity.Launch.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsFourPagesRestoresSettingsAndConnects() throws Exception {
        // Ten comma-separated fields. Eight are checked below: waiting time, shutters per step,
        // interval, backlash, beep, return, then after two untouched zeros the step length and
        // total steps.
        Launch.saved("2,3,4,50,true,true,0,0,0.5,10");
        MainActivity a = Launch.start();

        assertEquals(4, a.main_vp.getAdapter().getCount());
        assertEquals("2", text(a, R.id.txt_shutter_waiting_time));
        assertEquals("3", text(a, R.id.txt_shutters_per_step));
        assertEquals("4", text(a, R.id.txt_shutter_interval));
        assertEquals("50", text(a, R.id.txt_backlash));
        assertTrue(((CheckBox) a.findViewById(R.id.chk_beep)).isChecked());
        assertTrue(((CheckBox) a.findViewById(R.id.chk_return)).isChecked());
        assertEquals("0.5", text(a, R.id.txt_step_length));
        assertEquals("10", text(a, R.id.txt_total_steps));
        // Start-up also reports a connection, and that is the latest toast.
        assertEquals(a.getString(R.string.connected), Launch.toast());
    }

    @Test
    public void lastSavedFileThatDoesNotParseLeavesTheDefaults() throws Exception {
        // 500 is refused as a waiting time, and the whole file is dropped, not just that field:
        // backlash stays at its default 180 instead of the file's 50.
        Launch.saved("500,3,4,50,true,true,0,0,0.5,10");
        MainActivity a = Launch.start();
        assertEquals("1", text(a, R.id.txt_shutter_waiting_time));
        assertEquals("180", text(a, R.id.txt_backlash));
    }

    @Test
    public void languageIsKeptAndRestartsTheActivityInIt() throws Exception {
        MainActivity a = Launch.start();
        // Registration on EventBus is how the language event reaches the activity.
        assertTrue(EventBus.getDefault().isRegistered(a));
        a.findViewById(R.id.language_btn).performClick();
        // Launch.click also runs the work the tap posted, which is where the change is applied.
        Launch.click(Launch.popup().findViewById(R.id.de_ll));

        // The change starts MainActivity again by intent. Robolectric only records that intent, so
        // the test launches it itself.
        Intent restart = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        MainActivity german = (MainActivity) Launch.start(MainActivity.class, restart);
        assertEquals("Speichern", text(german, R.id.btn_save));
        german.findViewById(R.id.btn_save).performClick();
        // The toast is in German too, which needs the application's resources switched, not only
        // the activity's context.
        assertEquals("Gespeichert", Launch.toast());
        // A fresh launch without the restart intent is still German, so the choice was stored.
        assertEquals("Speichern", text(Launch.start(), R.id.btn_save));
    }

    @Test
    public void backAsksBeforeExit() throws Exception {
        MainActivity a = Launch.start();
        // Back returns true, which consumes the key, and shows a confirmation dialog instead of
        // finishing.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Exit "));
        // The negative button leaves the activity running; idling lets the dialog's posted
        // handling run first.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Launch.idle(0);
        assertFalse(a.isFinishing());

        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.idle(0);
        assertTrue(a.isFinishing());
    }
}

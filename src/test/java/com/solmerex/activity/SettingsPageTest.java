/*
 * Robolectric tests for the settings page and its file menu. set only writes text; type focuses
 * the field first, for the cases where the page reacts to the focused field. Save is expected to
 * check every field, write default.wm, point config.dat at it, send one settings frame and refresh
 * the totals. The menu is driven through its popup and FileChooserActivity, and answer hands the
 * chooser's result back to MainActivity the way Android would.
 */
package com.solmerex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.solmerex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Arrays;

import myutils.file;

import static com.solmerex.activity.Launch.home;
import static com.solmerex.activity.Launch.sent;
import static com.solmerex.activity.Launch.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsPageTest {

    @Test
    public void saveWritesSendsAndResetsTotals() throws Exception {
        MainActivity a = Launch.start();
        sent();
        set(a, R.id.txt_shutter_waiting_time, "2");
        set(a, R.id.txt_shutters_per_step, "3");
        set(a, R.id.txt_shutter_interval, "4");
        set(a, R.id.txt_backlash, "50");
        ((CheckBox) a.findViewById(R.id.chk_beep)).setChecked(true);
        ((CheckBox) a.findViewById(R.id.chk_return)).setChecked(true);
        set(a, R.id.txt_step_length, "0.5");
        set(a, R.id.txt_total_steps, "10");
        a.findViewById(R.id.btn_save).performClick();

        // Numbers are written as typed, the checkboxes as true or false, and the two untouched
        // fields as 0,0.
        assertEquals("2,3,4,50,true,true,0,0,0.5,10", file.read(home("default.wm").getPath()));
        // config.dat holds only the path of the last file saved, which the next start reads.
        assertEquals(home("default.wm").getPath(), file.read(home("config.dat").getPath()));
        assertEquals(Arrays.asList("A55A8A00000C80FF0032E40D"), sent());
        assertEquals(a.getString(R.string.save_success), Launch.toast());
        // The totals follow the saved values: 0.5 times 10 steps gives 5.000.
        assertEquals("5.000", a.txt_total_distance.getText().toString());
        assertEquals("10", a.txt_total_steps.getText().toString());
        assertEquals("164", a.txt_total_time.getText().toString());
    }

    @Test
    public void badValuesAreRefusedWithTheirAlert() throws Exception {
        // Each row pairs a field with the alert that its bad value raises; bad[i] belongs to
        // cases[i].
        int[][] cases = {{R.id.txt_shutter_waiting_time, R.string.alert1}, {R.id.txt_shutters_per_step, R.string.alert2},
                {R.id.txt_shutter_interval, R.string.alert3}, {R.id.txt_backlash, R.string.alert4},
                {R.id.txt_step_length, R.string.alert5}, {R.id.txt_total_steps, R.string.alert6}};
        // One value that the page refuses for each field, in the same order as cases.
        String[] bad = {"101", "11", "0", "4", "0", "2001"};
        MainActivity a = Launch.start();
        sent();
        for (int i = 0; i < cases.length; i++) {
            // The field's starting value is put back after each check, so each case has exactly
            // one bad field while the others stay valid.
            String good = text(a, cases[i][0]);
            set(a, cases[i][0], bad[i]);
            a.findViewById(R.id.btn_save).performClick();
            assertEquals(a.getString(cases[i][1]), Launch.toast());
            set(a, cases[i][0], good);
        }
        // No refused save writes a file or sends a frame.
        assertFalse(home("default.wm").exists());
        assertTrue(sent().isEmpty());
    }

    @Test
    public void fileMenuLoadsOnlyWmFilesAndToastsCancel() throws Exception {
        // The file menu needs mounted storage, so the state is set before start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A sub-folder holding one .wm file makes the chooser descend a level before the file is
        // picked.
        home("sets").mkdir();
        file.write(home("sets/a.wm").getPath(), "5,2,3,60,false,true,0,0,0.2,7");
        MainActivity a = Launch.start();
        // Tapping Load starts the chooser with type "load". Robolectric only records the intent,
        // so the test launches the chooser itself.
        Intent request = menu(a, R.id.load_layout);
        assertEquals("load", request.getStringExtra("type"));
        Activity chooser = Launch.start(FileChooserActivity.class, request);
        ListView list = chooser.findViewById(R.id.file_list);
        // Rows are found by label, and folders carry a trailing "/".
        tap(list, "sets/");
        tap(list, "a.wm");
        answer(a, request, chooser);
        assertEquals("5", text(a, R.id.txt_shutter_waiting_time));
        assertEquals("60", text(a, R.id.txt_backlash));
        assertEquals("7", text(a, R.id.txt_total_steps));

        // A result naming a file that was never written, and not a .wm either, is reported as a
        // failed open.
        shadowOf(a).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra(MainActivity.EXTRA_FILE_CHOOSER, home("a.txt").getPath()));
        assertEquals(a.getString(R.string.open_file_failed), Launch.toast());

        chooser = Launch.start(FileChooserActivity.class, request);
        // Back finishes the chooser without a choice, and MainActivity reports that nothing was
        // opened.
        chooser.onBackPressed();
        answer(a, request, chooser);
        assertEquals(a.getString(R.string.open_file_none), Launch.toast());
    }

    @Test
    public void fileMenuNeedsMountedStorage() throws Exception {
        MainActivity a = Launch.start();
        // Storage is unmounted only after start, so start is unaffected. Both Load and Save As
        // then start nothing and show the storage hint.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertNull(menu(a, R.id.load_layout));
        assertEquals(a.getString(R.string.sdcard_unmonted_hint), Launch.toast());
        assertNull(menu(a, R.id.saveas_layout));
        assertEquals(a.getString(R.string.sdcard_unmonted_hint), Launch.toast());
    }

    @Test
    public void fileMenuSavesAndSavesAsWhatTheNextStartLoads() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity a = Launch.start();
        sent();
        // Save from the menu saves in place without the chooser: no intent, a success toast and
        // one frame.
        assertNull(menu(a, R.id.save_layout));
        assertEquals(a.getString(R.string.save_success), Launch.toast());
        assertEquals(1, sent().size());

        set(a, R.id.txt_backlash, "77");
        Intent request = menu(a, R.id.saveas_layout);
        assertEquals("saveas", request.getStringExtra("type"));
        Activity chooser = Launch.start(FileChooserActivity.class, request);
        ((EditText) chooser.findViewById(R.id.file_name)).setText("mine");
        chooser.findViewById(R.id.btn_ok).performClick();
        answer(a, request, chooser);
        assertEquals(home("mine.wm").getPath(), file.read(home("config.dat").getPath()));
        // A new start follows config.dat to mine.wm and restores backlash 77.
        assertEquals("77", text(Launch.start(), R.id.txt_backlash));
    }

    @Test
    public void stepLengthStepsAndDistanceFillEachOther() throws Exception {
        MainActivity a = Launch.start();
        // The distance starts as 1000 in µm.
        assertEquals("1000", text(a, R.id.txt_total_distance));
        assertEquals("µm", ((Spinner) a.findViewById(R.id.total_distance_unit_sp)).getSelectedItem());
        type(a, R.id.txt_step_length, "0.25");
        // Typing into the focused step length derives the step count from the distance: 1000 µm is
        // 1 mm, and 1 / 0.25 = 4.
        assertEquals("4", text(a, R.id.txt_total_steps));
        sent();
        a.findViewById(R.id.btn_save).performClick();
        assertEquals(a.getString(R.string.save_success), Launch.toast());
        // The distance itself is not among the ten saved fields.
        assertEquals("1,1,1,180,false,false,0,0,0.25,4", file.read(home("default.wm").getPath()));
        assertEquals(1, sent().size());

        type(a, R.id.txt_total_distance, "3000");
        // A typed distance recomputes the steps: 3 mm / 0.25 = 12.
        assertEquals("12", text(a, R.id.txt_total_steps));
        set(a, R.id.txt_step_length, "0");
        type(a, R.id.txt_total_steps, "4");
        a.findViewById(R.id.txt_total_distance).requestFocus();
        // With step length at 0, typing 4 steps and then moving focus to the distance fills it: 3
        // mm / 4 = 0.75.
        assertEquals("0.75", text(a, R.id.txt_step_length));

        select(a, R.id.total_distance_unit_sp, 0);
        // mm turns 3000 µm into 3.0 and lets the field take decimals; switching back to µm gives
        // the whole 3000.
        assertEquals("3.0", text(a, R.id.txt_total_distance));
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                ((EditText) a.findViewById(R.id.txt_total_distance)).getInputType());
        select(a, R.id.total_distance_unit_sp, 1);
        assertEquals("3000", text(a, R.id.txt_total_distance));
        // With step length focused, switching the step unit to µm recomputes the steps: 3000 µm /
        // 0.75 µm = 4000.
        a.findViewById(R.id.txt_step_length).requestFocus();
        select(a, R.id.step_unit, 1);
        assertEquals("4000", text(a, R.id.txt_total_steps));
    }

    @Test
    public void judgeTrimsTheStepLength() throws Exception {
        MainActivity a = Launch.start();
        type(a, R.id.txt_step_length, ".5");
        // The step length keeps at most two decimals: ".5" reads back as 0.5, and 1.234 as 1.23.
        assertEquals("0.5", text(a, R.id.txt_step_length));
        type(a, R.id.txt_step_length, "1.234");
        assertEquals("1.23", text(a, R.id.txt_step_length));
    }

    @Test
    public void modeButtonsExcludeEachOtherAndShowTheStepRows() throws Exception {
        MainActivity a = Launch.start();
        RadioButton byDistance = a.findViewById(R.id.chk_distance);
        RadioButton startToEnd = a.findViewById(R.id.chk_end);
        // Checking start-to-end unchecks by-distance and hides both step rows.
        startToEnd.setChecked(true);
        assertFalse(byDistance.isChecked());
        assertEquals(View.GONE, a.findViewById(R.id.linearlayout111).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.linearlayout112).getVisibility());
        // The chosen mode reaches page 1's measure button through Save: enabled for start-to-end,
        // disabled for by-distance.
        a.findViewById(R.id.btn_save).performClick();
        a.main_vp.setCurrentItem(1);
        assertTrue(a.btn_measure.isEnabled());

        a.main_vp.setCurrentItem(0);
        byDistance.setChecked(true);
        assertFalse(startToEnd.isChecked());
        assertEquals(View.VISIBLE, a.findViewById(R.id.linearlayout111).getVisibility());
        a.findViewById(R.id.btn_save).performClick();
        a.main_vp.setCurrentItem(1);
        assertFalse(a.btn_measure.isEnabled());
    }

    private static void set(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    private static void type(Activity a, int id, String value) {
        // Focus comes first, so listeners that watch the focused field treat the change as typing.
        a.findViewById(id).requestFocus();
        set(a, id, value);
    }

    /**
     * Does nothing when no row has the label, which leaves the later asserts to fail.
     */
    private static void tap(ListView list, String item) {
        for (int i = 0; i < list.getCount(); i++) {
            if (item.equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
    }

    private static void select(Activity a, int id, int position) {
        ((Spinner) a.findViewById(id)).setSelection(position);
        // Spinner selection callbacks are posted, so idling lets them run.
        Launch.idle(100);
    }

    /** Taps a file menu item; the chooser's request when one is started. */
    private static Intent menu(MainActivity a, int item) {
        while (shadowOf(a).getNextStartedActivity() != null) ;
        a.findViewById(R.id.menu_btn).performClick();
        Launch.popup().findViewById(item).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    private static void answer(MainActivity a, Intent request, Activity chooser) {
        // Only a finished chooser has a result to pass on.
        assertTrue(chooser.isFinishing());
        ShadowActivity result = shadowOf(chooser);
        // Hands the chooser's result code and intent to MainActivity as its activity result for
        // the original request.
        shadowOf(a).receiveResult(request, result.getResultCode(), result.getResultIntent());
    }
}

/*
 * Robolectric tests for the main page's controls, judged by the hex frames the app writes to the
 * controller. Launch.sent returns the frames logged under the FT_Device tag since its last call
 * and clears that log. Each test therefore calls it once after start to drop the start-up traffic,
 * then compares what its own actions produced, in order, against whole frames.
 */
package com.solmerex.activity;

import android.view.MotionEvent;
import android.view.View;

import com.solmerex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.solmerex.activity.Launch.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The main page's jobs, with the frames the stand-in FT232RL received, CRC16 included.
 */
@RunWith(RobolectricTestRunner.class)
public class MainPageTest {
    static final String SHUTTER = "A55A010000000000000025FA";
    static final String STEP_FORWARD = "A55A21000019000000003A20";
    static final String STEP_BACK = "A55A41000019000000003C08";
    static final String HOLD_FORWARD = "A55A207FFFFFFF00000058E6";
    static final String HOLD_BACK = "A55A407FFFFFFF0000005ECE";
    static final String STOP = "A55A0400000000000000E5C5";
    static final String SET_CONFIG = "A55A8000001900FF00B4C1D3";

    @Test
    public void shutterAndOneStepEachWay() throws Exception {
        MainActivity a = Launch.start();
        sent();
        // Plain performClick with no idle is enough, since each press writes its frame at once.
        a.findViewById(R.id.btn_shutter).performClick();
        a.findViewById(R.id.btn_step_forward).performClick();
        a.findViewById(R.id.btn_step_backward).performClick();
        assertEquals(Arrays.asList(SHUTTER, STEP_FORWARD, STEP_BACK), sent());
    }

    @Test
    public void holdMovesUntilRelease() throws Exception {
        MainActivity a = Launch.start();
        sent();
        // A hold is a touch pair: down starts the move and the touch's end, whether up or cancel,
        // sends STOP.
        touch(a.findViewById(R.id.btn_forward), MotionEvent.ACTION_DOWN);
        touch(a.findViewById(R.id.btn_forward), MotionEvent.ACTION_UP);
        touch(a.findViewById(R.id.btn_backward), MotionEvent.ACTION_DOWN);
        touch(a.findViewById(R.id.btn_backward), MotionEvent.ACTION_CANCEL);
        assertEquals(Arrays.asList(HOLD_FORWARD, STOP, HOLD_BACK, STOP), sent());
    }

    @Test
    public void runCountsDownToDoneAndStopShowsTotals() throws Exception {
        // No wait, one shutter, interval 1, backlash 180, no beep, no return, step 0.1 and one
        // step. The timing below relies on the run length in the trailing comment.
        Launch.saved("0,1,1,180,false,false,0,0,0.1,1"); // runs 2.03 s
        MainActivity a = Launch.start();
        sent();
        long started = System.currentTimeMillis();
        a.btn_run.performClick();
        // The run sends one frame and turns the button into a stop button at once.
        assertEquals(Arrays.asList("A55A100001010000000118EB"), sent());
        assertEquals(a.getString(R.string.stop), a.btn_run.getText().toString());
        // The countdown is checked after real time has passed, not just looper time; 400 ms in it
        // shows 1.
        Thread.sleep(400);
        Launch.idle(0);
        assertEquals("1", a.txt_total_time.getText().toString());

        // Sleeps until 3.3 s after the press, well past the 2.03 s run. Measuring from started
        // counts the earlier sleep and work; a negative result would make Thread.sleep throw.
        Thread.sleep(started + 3300 - System.currentTimeMillis());
        Launch.idle(0);
        assertEquals("Done", a.txt_total_time.getText().toString());
        assertEquals(a.getString(R.string.run), a.btn_run.getText().toString());

        a.btn_run.performClick();
        // Pressing twice starts a new run and stops it, giving one run frame and one STOP.
        a.btn_run.performClick();
        assertEquals(Arrays.asList("A55A100001010000000118EB", STOP), sent());
        assertEquals(a.getString(R.string.run), a.btn_run.getText().toString());
        // Totals after stopping: step 0.1 times one step gives 0.100.
        assertEquals("0.100", a.txt_total_distance.getText().toString());
        assertEquals("1", a.txt_total_steps.getText().toString());
        assertEquals("2", a.txt_total_time.getText().toString());
    }

    @Test
    public void backlashCalibrationMovesBackAndForthThenResendsSettings() throws Exception {
        MainActivity a = Launch.start();
        sent();
        a.btn_backlash.performClick();
        // The settings frame comes after both moves, and these three frames are all that is sent.
        assertEquals(Arrays.asList("A55A40000004800000003806", "A533B0ED71F3CF05C6CDCC35", SET_CONFIG), sent());
    }

    @Test
    public void startToEndMeasuresMovesBackAndShowsTotals() throws Exception {
        // The seventh field, 1 here, selects start-to-end mode, which enables btn_measure on page
        // 1; the step length is 1.0.
        Launch.saved("1,1,1,180,false,false,1,0,1.0,1");
        MainActivity a = Launch.start();
        a.main_vp.setCurrentItem(1);
        assertTrue(a.btn_measure.isEnabled());
        sent();
        a.btn_measure.performClick();
        // The first press marks the start and zeroes the distance.
        assertEquals("0.000", a.txt_total_distance.getText().toString());
        a.findViewById(R.id.btn_step_forward).performClick();
        a.findViewById(R.id.btn_step_forward).performClick();
        a.btn_measure.performClick();
        // Ending the measure sends one move back after the two forward steps, and the totals show
        // 2 steps times 1.0 = 2.000.
        assertEquals(Arrays.asList(STEP_FORWARD, STEP_FORWARD, "A55A4000003200000000D9C2"), sent());
        assertEquals("2.000", a.txt_total_distance.getText().toString());
        assertEquals("2", a.txt_total_steps.getText().toString());
        assertEquals(a.getString(R.string.asStart), a.btn_measure.getText().toString());

        a.btn_measure.performClick();
        a.btn_measure.performClick();
        // A start and an end with no steps between them are refused with alert7, and nothing is
        // sent.
        assertEquals(a.getString(R.string.alert7), Launch.toast());
        assertTrue(sent().isEmpty());
    }

    @Test
    public void distanceUnitConvertsTheShownTotal() throws Exception {
        MainActivity a = Launch.start();
        a.findViewById(R.id.btn_save).performClick();
        // Save refreshes the totals from the default settings, whose step length times step count
        // gives 1.000.
        assertEquals("1.000", a.txt_total_distance.getText().toString());
        a.total_distance_unit_sp2.setSelection(1);
        Launch.idle(100);
        // Unit 1 multiplies by 1000 and unit 0 divides back. After a switch the text loses its
        // three-decimal format. Idling lets the spinner's posted selection callback run.
        assertEquals("1000.0", a.txt_total_distance.getText().toString());
        a.total_distance_unit_sp2.setSelection(0);
        Launch.idle(100);
        assertEquals("1.0", a.txt_total_distance.getText().toString());
    }

    private static void touch(View v, int action) {
        // A new event at 0,0 goes through dispatchTouchEvent, so it reaches the view's touch
        // listener as a finger would.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }
}

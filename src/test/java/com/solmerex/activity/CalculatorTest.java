/*
 * Robolectric tests for the pager's pages 2 and 3. page() launches the app the way the launcher
 * does, moves the ViewPager and lets the page settle. Each test then clicks the calculator's
 * buttons and compares the result views with fixed strings. These strings carry the page's
 * rounding, so a change to a formula or to its decimal places fails here.
 */
package com.solmerex.activity;

import android.widget.EditText;
import android.widget.Spinner;

import com.solmerex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.solmerex.activity.Launch.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The calculator and help pages, with the figures they show.
 */
@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {

    @Test
    public void widthsGiveMagnificationDepthOfFieldApertureAndStep() throws Exception {
        MainActivity a = page(2);
        // No field is set, so these figures come from the inputs the page starts with.
        Launch.click(a.findViewById(R.id.calculate_btn));
        assertEquals("5.58", text(a, R.id.mag_tv));
        assertEquals("0.021", text(a, R.id.dof_tv));
        assertEquals("18.4", text(a, R.id.effective_tv));
        assertEquals("0.017", text(a, R.id.step_size_tv));
        assertEquals("55.0", text(a, R.id.dof2_tv));
        assertEquals("20.0", text(a, R.id.effective2_tv));
        assertEquals("44.0", text(a, R.id.step_size2_tv));
    }

    @Test
    public void listPanelGivesTheMagnification() throws Exception {
        MainActivity a = page(2);
        Launch.click(a.findViewById(R.id.cut_btn));
        ((Spinner) a.findViewById(R.id.lensf_sp)).setSelection(3); // f 8
        Launch.click(a.findViewById(R.id.calculate_btn));
        // After the panel switch and the f-number choice, the magnification no longer matches the
        // width-based 5.58 of the default panel.
        assertEquals("1.0", text(a, R.id.mag_tv));
        assertEquals("0.576", text(a, R.id.dof_tv));
        assertEquals("16.0", text(a, R.id.effective_tv));
        assertEquals("0.461", text(a, R.id.step_size_tv));
    }

    @Test
    public void badWidthOrApertureIsToasted() throws Exception {
        MainActivity a = page(2);
        ((EditText) a.findViewById(R.id.target_width_et)).setText("0.05");
        Launch.click(a.findViewById(R.id.calculate_btn));
        assertEquals("Abnormal input", Launch.toast());
        // The activity is fresh, so an empty result field only shows that the refused calculation
        // wrote nothing.
        assertEquals("", text(a, R.id.dof_tv));

        ((EditText) a.findViewById(R.id.target_width_et)).setText("4");
        ((EditText) a.findViewById(R.id.na_et)).setText("1.5");
        Launch.click(a.findViewById(R.id.calculate_btn));
        // The na value is checked apart from the widths. The first group of results is still
        // written (0.021), while the second group stays empty.
        assertEquals("na Value Abnormal input", Launch.toast());
        assertEquals("0.021", text(a, R.id.dof_tv));
        assertEquals("", text(a, R.id.dof2_tv));
    }

    @Test
    public void clearPutsBackTheDefaults() throws Exception {
        MainActivity a = page(2);
        ((EditText) a.findViewById(R.id.sensor_width_et)).setText("36");
        ((EditText) a.findViewById(R.id.mag2_et)).setText("10");
        // Calculating first gives clear some results to wipe as well as inputs to reset.
        Launch.click(a.findViewById(R.id.calculate_btn));
        Launch.click(a.findViewById(R.id.clear_btn));
        assertEquals("22.3", text(a, R.id.sensor_width_et));
        assertEquals("4", text(a, R.id.target_width_et));
        assertEquals("0.1", text(a, R.id.na_et));
        assertEquals("4", text(a, R.id.mag2_et));
        // Joining three result fields checks in one assert that all of them are empty.
        assertEquals("", text(a, R.id.mag_tv) + text(a, R.id.dof_tv) + text(a, R.id.step_size2_tv));
    }

    @Test
    public void helpPageShowsItsText() throws Exception {
        MainActivity a = page(3);
        // texts skips views that are not visible, so the help text must sit on the page actually
        // shown.
        assertTrue(Launch.texts(a.main_vp).contains(a.getString(R.string.help)));
    }

    private static MainActivity page(int i) throws Exception {
        MainActivity a = Launch.start();
        a.main_vp.setCurrentItem(i);
        // Idling 100 ms lets the pager run its posted work and build the page before the tests
        // look up its views.
        Launch.idle(100);
        return a;
    }
}

package com.solmerex.activity;

import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (see README): starts the app as Android does and prints the texts its
 * first page shows, empty fields by their hints in brackets, spinners by their choice.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        MainActivity activity = Launch.start();
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        ViewPager pager = activity.main_vp;
        for (String text : Launch.texts(pager.getChildAt(pager.getCurrentItem()))) System.out.println(text);
    }
}

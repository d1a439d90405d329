/*
 * Walks the five help slides with the Next, Back and Done buttons, checking the pager's page
 * index, that Back is hidden on the first page and Next on the last, and that Done closes the
 * screen.
 */
package com.tallenor.sunlocator.app.HelpActivity;

import android.os.Looper;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.tallenor.sunlocator.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void pagesStepForwardAndBackAndDoneCloses() {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ViewPager2 pager = activity.findViewById(R.id.slidePager);
        assertEquals(5, pager.getAdapter().getItemCount());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.slideBack).getVisibility());

        for (int page = 1; page < 5; page++) {
            activity.findViewById(R.id.slideNext).performClick();
            // Idling lets the pager's page change run before the current item is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page, pager.getCurrentItem());
        }
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.slideNext).getVisibility());
        activity.findViewById(R.id.slideBack).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // From the last page, index 4, one Back press lands on index 3.
        assertEquals(3, pager.getCurrentItem());

        activity.findViewById(R.id.slideDone).performClick();
        // Done finishes the activity rather than moving the pager.
        assertTrue(activity.isFinishing());
    }
}

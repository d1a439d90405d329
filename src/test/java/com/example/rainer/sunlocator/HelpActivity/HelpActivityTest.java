/*
 * Checks the help screen's pager: it holds five pages, the next button advances it by one once the
 * main looper has run the posted change, and every created page fragment has the off-white
 * background from the charting library's colours.
 */
package com.example.rainer.sunlocator.HelpActivity;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import androidx.fragment.app.Fragment;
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
    public void showsTheFiveHelpPagesOnTheirBackground() {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ViewPager2 pager = activity.findViewById(R.id.slidePager);
        assertEquals(5, pager.getAdapter().getItemCount());
        activity.findViewById(R.id.slideNext).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Reading this before idling would still give 0.
        assertEquals(1, pager.getCurrentItem());
        int offWhite = activity.getColor(com.androidplot.R.color.off_white);
        for (Fragment page : activity.getSupportFragmentManager().getFragments())
            assertEquals(offWhite, ((ColorDrawable) page.getView().getBackground()).getColor());
        // More than one fragment proves the background loop above covered more than the first
        // page.
        assertTrue(activity.getSupportFragmentManager().getFragments().size() > 1);
    }
}

/*
 * Tests the time zone picker. Each row shows a zone's GMT offset and its city name, and tapping a
 * row finishes with the zone's ID. Rows are fetched straight from the adapter by their index in
 * the activity's timezoneIds list, so adapter positions must follow that list's order.
 */
package com.tallenor.sunlocator.app.MainActivity2;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tallenor.sunlocator.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimezoneListActivityTest {

    @Test
    public void showsEachZoneWithItsOffsetAndReturnsThePickedOne() {
        TimezoneListActivity activity = Robolectric.buildActivity(TimezoneListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.positionList);
        // Looks up positions through the activity's own ID list rather than hard-coding them,
        // since the set and order of zones depends on the runtime.
        int kolkata = activity.timezoneIds.indexOf("Asia/Kolkata");
        int newYork = activity.timezoneIds.indexOf("America/New_York");
        assertTrue(kolkata >= 0 && newYork >= 0);

        // Asking the adapter directly with no recycled view builds the row without any layout
        // pass.
        View row = list.getAdapter().getView(kolkata, null, list);
        // A half-hour zone shows its minutes, as +5:30. A whole-hour zone still shows ":00", as
        // the New York row does with -5:00, its standard offset.
        assertEquals("GMT+5:30", ((TextView) row.findViewById(R.id.offset)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.tz_name)).getText().toString().startsWith("Kolkata"));
        View west = list.getAdapter().getView(newYork, null, list);
        assertEquals("GMT-5:00", ((TextView) west.findViewById(R.id.offset)).getText().toString());

        // The row view itself carries the click that picks the zone.
        row.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Asia/Kolkata", shadowOf(activity).getResultIntent().getStringExtra("timezone-name"));
    }
}

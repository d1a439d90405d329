/*
 * Lists timezones read from a bundled raw resource and returns the chosen one to the calling
 * activity. loadTimezones fills three parallel lists (ID, display name, raw UTC offset in
 * milliseconds) from tab-separated lines, and the adapter shares these lists. The adapter draws
 * each row's name with a "GMT±h:mm" label. Tapping a row finishes with RESULT_OK and the zone ID
 * in the extra "timezone-name"; Up finishes with RESULT_CANCELED.
 */
package com.example.rainer.sunlocator.MainActivity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.tallenor.sunlocator.pro.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.TimeZone;

public class TimezoneListActivity extends AppCompatActivity {

    /**
     * Parallel lists: index k in each of the three describes the same timezone.
     */
    ArrayList<String> timezoneIds = new ArrayList<>();
    ArrayList<String> timezoneNames = new ArrayList<>();
    ArrayList<Integer> timezoneOffsets = new ArrayList<>();
    TimezoneAdapter adapter;


    /**
     * Load the timezone details from the timezone resource.
     */
    private void loadTimezones() {
        // Any exception ends the whole load: the lines read so far stay in the lists, the rest are
        // not read, and the stack trace is printed.
        try {
            Resources res = getResources();
            InputStream is = res.openRawResource(R.raw.timezone);
            BufferedReader breader = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = breader.readLine()) != null) {
                // Column 0 is the zone ID and column 1 the display name; extra columns are
                // ignored, and a line without a tab throws and ends the load.
                String[] temp = line.split("\\t");
                String name = temp[1];
                // TimeZone.getTimeZone returns GMT for an unknown ID, so such a line is stored
                // with the ID "GMT" and offset 0.
                TimeZone timeZone = TimeZone.getTimeZone(temp[0]);
                timezoneNames.add(name);
                timezoneIds.add(timeZone.getID());
                // getRawOffset excludes daylight saving time, so the label shows standard time
                // only.
                timezoneOffsets.add(timeZone.getRawOffset());
            }
            breader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_listtimezone);

        Toolbar appToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(appToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadTimezones();

        adapter = new TimezoneAdapter(this, timezoneIds, timezoneNames, timezoneOffsets);
        ListView listView = (ListView) findViewById(R.id.positionList);
        listView.setAdapter(adapter);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED, null);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * The list adapter for the timezone list activity.
     */
    public class TimezoneAdapter extends ArrayAdapter<String> {
        private final Context context;
        ArrayList<String> timezoneIds;
        ArrayList<String> timezoneNames;
        ArrayList<Integer> timezoneOffsets;

        /**
         * Create the adapter.
         *
         * @param context      the context of the adapter.
         * @param timezoneIds   the timezone ids of the display list.
         * @param timezoneNames the timezone names of the display list.
         * @param timezoneOffsets the timezone UTC offsets.
         */
        public TimezoneAdapter(Context context, ArrayList<String> timezoneIds, ArrayList<String> timezoneNames, ArrayList<Integer> timezoneOffsets) {
            // ArrayAdapter receives the activity's own names list rather than the parameter;
            // onCreate passes that same object, so the row count follows the names list.
            super(context, R.layout.listview_timezonelist, TimezoneListActivity.this.timezoneNames);
            this.context = context;
            this.timezoneIds = timezoneIds;
            this.timezoneNames = timezoneNames;
            this.timezoneOffsets = timezoneOffsets;
        }

        /**
         * Gets the view for a specific list item.
         *
         * @param position    the position in the list.
         * @param convertView a reusable view.
         * @param parent      the view group.
         * @return a view for the item at the requested position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.listview_timezonelist, parent, false);

            View.OnClickListener listener = new View.OnClickListener() {
                public void onClick(View v) {
                    Intent dataIntent = new Intent();
                    dataIntent.putExtra("timezone-name", timezoneIds.get(position));
                    setResult(RESULT_OK, dataIntent);
                    finish();
                }
            };

            // The whole row is clickable, not just its text views.
            rowView.setOnClickListener(listener);

            TextView textView;
            textView = rowView.findViewById(R.id.tz_name);
            textView.setText(timezoneNames.get(position));

            textView = rowView.findViewById(R.id.offset);
            int offsetMillis = timezoneOffsets.get(position);

            // Integer division truncates toward zero, and the remainder takes the sign of the
            // dividend, hence the abs: -12600000 ms gives hrs -3 and mins 30, so "GMT-3:30".
            int hrs = offsetMillis / (60*60*1000);
            int mins = Math.abs(offsetMillis % (60*60*1000));
            mins = mins / (60*1000);

            String label = "GMT";
            // Negative hours already print their minus sign, so only non-negative hours get a "+".
            label += (hrs < 0) ? hrs : ("+" + hrs);
            label += ":";
            // Minutes are padded to two digits, so an offset of 3600000 ms shows "GMT+1:00".
            label += (mins < 10) ? ("0" + mins) : mins;

            textView.setText(label);

            return rowView;
        }
    }

}

/*
 * Lists time zones read from a raw resource of tab-separated 'id, display name' lines and returns
 * the chosen zone's id to the caller. loadTimezones fills three parallel lists whose index i all
 * describe one zone, and TimezoneAdapter reads them by row position to show each name with its
 * standard GMT offset. Tapping a row sets RESULT_OK with the id in a 'timezone-name' extra; the
 * toolbar home button cancels.
 */
package com.tallenor.sunlocator.app.MainActivity2;

import android.annotation.SuppressLint;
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
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.TimeZone;

public class TimezoneListActivity extends AppCompatActivity {


    /**
     * Parallel lists: entry i of timezoneIds, timezoneNames and offsets belong to the same zone.
     */
    ArrayList<String> timezoneIds = new ArrayList<>();
    ArrayList<String> timezoneNames = new ArrayList<>();
    ArrayList<Integer> offsets = new ArrayList<>();
    TimezoneAdapter adapter;


    private void loadTimezones() {

        try {
            Resources res = getResources();
            BufferedReader sr = new BufferedReader(new InputStreamReader( res.openRawResource(R.raw.timezone)));
            String line;

            // Loops until readLine returns null, closing the reader and returning there.
            do {
                line = sr.readLine();
                if (line == null) {
                    sr.close();
                    return;
                }
                // A line with fewer than two tab fields throws, and the outer catch ends loading,
                // keeping the zones already added.
                String [] tokens = line.split("\\t");

                String name = tokens[1];
                // TimeZone.getTimeZone falls back to GMT for an unknown id, so the stored id and
                // offset then come from GMT.
                TimeZone timezone = TimeZone.getTimeZone(tokens[0]);

                timezoneNames.add(name);
                timezoneIds.add(timezone.getID());
                // getRawOffset is the standard offset in milliseconds and ignores daylight saving.
                offsets.add(timezone.getRawOffset());
            } while (true);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listtimezone);
        Toolbar theToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(theToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadTimezones();
        adapter = new TimezoneAdapter(this,timezoneIds,timezoneNames, offsets);
        ((ListView)findViewById(R.id.positionList)).setAdapter(adapter);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED,null);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    public class TimezoneAdapter extends ArrayAdapter<String> {
        ArrayList<String> ids;
        ArrayList<String> names;
        ArrayList<Integer> offsets;

        private final Context context;

        public TimezoneAdapter(Context context,ArrayList<String> ids, ArrayList<String> names,ArrayList<Integer> offsets) {
            // The superclass gets the timezoneNames field, which onCreate also passes as names, so
            // the row count is the number of names.
            super(context, R.layout.listview_timezonelist, timezoneNames);
            this.context = context;
            this.ids = ids;
            this.names = names;
            this.offsets = offsets;
        }


        @SuppressLint("DefaultLocale")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View rowView = inflater.inflate(R.layout.listview_timezonelist,parent,false);

            // The whole row is clickable and returns the zone id stored at this position.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.putExtra("timezone-name",ids.get(position));
                    setResult(RESULT_OK,intent);
                    finish();
                }
            });

            TextView text = (TextView) rowView.findViewById(R.id.tz_name);
            TextView offset = (TextView) rowView.findViewById(R.id.offset);

            text.setText(names.get(position));

            // Hours keep the sign, and minutes come from the remainder made positive, so 19800000
            // ms gives 'GMT+5:30' and -12600000 ms gives 'GMT-3:30'.
            int offsetMs = offsets.get(position);

            int offsetHours = offsetMs / 3600000;
            int offsetMinutes = Math.abs((offsetMs % 3600000) / 60000);
            offset.setText("GMT" + (offsetHours < 0 ? offsetHours : "+"+offsetHours)+":"+(offsetMinutes < 10? "0"+offsetMinutes : offsetMinutes));

            return rowView;
        }
    }

}

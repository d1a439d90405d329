/*
 * Shows saved named map positions, read from a private app file of 'name;latitude;longitude'
 * lines, and returns the tapped one to the caller as an activity result. onCreate loads the file
 * into positions and hands that same list to PositionAdapter, so a removal through the adapter's
 * entries is what savePositions writes back. Tapping a row's name or coordinates sets RESULT_OK
 * with name, lat and long extras, while the toolbar home button cancels.
 */
package com.tallenor.sunlocator.app.MainActivity2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.tallenor.sunlocator.pro.R;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class PositionListActivity extends AppCompatActivity {

    /**
     * One named position; compareTo orders entries by name ignoring case, so sorting puts 'alps'
     * before 'Berlin'.
     */
    static class PositionEntry implements Comparable<PositionEntry> {

        PositionEntry(String name, LatLng location) {
            this.location = location;
            this.name = name;
        }

        @Override
        public int compareTo(PositionEntry o) {
            return getName().toLowerCase().compareTo(o.getName().toLowerCase()); /* case in-sensitive compare */
        }

        String getName(){
            return name;
        }
        String name;
        LatLng location;
    }

    ArrayList<PositionEntry> positions = new ArrayList<>();
    PositionAdapter adapter;


    /**
     * Reads the file into a new list, sorts it and makes it positions; when the file is missing,
     * unreadable or yields no valid line, three sample places are used instead.
     */
    private void loadPositions(){
        ArrayList<PositionEntry> list = new ArrayList<>();

        try {
            FileInputStream fis = openFileInput("SunLocatorPositionList");
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader br    = new BufferedReader(isr);
            String line;

            for (;(line = br.readLine()) != null;) {
                String [] elements = line.split(";");
                // Lines that do not split into exactly three fields, such as a name holding ';',
                // are skipped, as are lines whose numbers fail to parse.
                if (elements.length == 3) {
                    try {
                        String name = elements[0];
                        // The US format matches the '.' decimal point savePositions writes,
                        // whatever the device locale.
                        NumberFormat format = DecimalFormat.getInstance(Locale.US);
                        Number num = format.parse(elements[1]);
                        double latitude = num.doubleValue();
                        num = format.parse(elements[2]);
                        double longitude = num.doubleValue();
                        list.add(new PositionEntry(name,new LatLng(latitude, longitude)));
                    } catch (NumberFormatException ignored) {

                    }catch (ParseException ignored) {

                    }
                }
            }
            br.close();
        } catch (FileNotFoundException e) {
            Toast.makeText(this, R.string.PositionlistNoSavedList, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(this, "Error reading list", Toast.LENGTH_SHORT).show();
        }
        // On a read error part way, the lines read so far are still kept and sorted.
        Collections.sort(list);

        positions = list;
        // These sample entries are not written here; the file gets them only if a later delete
        // calls savePositions.
        if (list.size() < 1)
        {
            positions.add(new PositionEntry("Grand Canyon",new LatLng(36.107,-112.113)));
            positions.add(new PositionEntry("Stonehenge",new LatLng(51.1789,-1.8262)));
            positions.add(new PositionEntry("Taj Mahal",new LatLng(27.175,78.0421)));

            Toast.makeText(this, R.string.PositionListEmpty, Toast.LENGTH_LONG).show();
        }

    }



    /**
     * Rebuilds the whole file from positions, one line per entry; with at most four fraction
     * digits, 36.107 is written as '36.107' and 36.10749 as '36.1075'.
     */
    final void savePositions() {

        String contents =  "";
        for (int i = 0 ; i < positions.size();i++) {
            NumberFormat nf_us = DecimalFormat.getInstance(Locale.US);
            nf_us.setMaximumFractionDigits(4);
            contents = contents + positions.get(i).name + ";" + nf_us.format(positions.get(i).location.latitude)+  ";"+nf_us.format(positions.get(i).location.longitude) + "\n";
        }
        try {
            // MODE_PRIVATE overwrites any existing file instead of appending.
            FileOutputStream fos = openFileOutput("SunLocatorPositionList", Context.MODE_PRIVATE);
            fos.write(contents.getBytes());
            fos.close();
            Toast.makeText(this, "List updated", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(this, "Error accessing list", Toast.LENGTH_LONG).show();
        }

    }


    /**
     * Builds one list row per entry; entries is the list given to the superclass, and context is
     * the activity, used for inflation and dialogs.
     */
    public class PositionAdapter extends ArrayAdapter<PositionEntry> {

        ArrayList<PositionEntry> entries;
        final Context context;

        public PositionAdapter(Context context,ArrayList<PositionEntry> values) {
            super(context, R.layout.listview_positionlist, values);
            this.context = context;
            entries = values;
        }


        @SuppressLint("DefaultLocale")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call; convertView is not reused.
            final View rowView = inflater.inflate(R.layout.listview_positionlist,parent,false);

            // Shared by the name and coordinate views, so a tap on any of them returns this row's
            // entry.
            View.OnClickListener done = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.putExtra("name",entries.get(position).name);
                    intent.putExtra("lat",entries.get(position).location.latitude);
                    intent.putExtra("long",entries.get(position).location.longitude);
                    // setResult and finish belong to the enclosing activity, since this adapter is
                    // an inner class.
                    setResult(RESULT_OK,intent);
                    finish();
                }
            };

            TextView name = (TextView) rowView.findViewById(R.id.pos_name);
            name.setOnClickListener(done);

            TextView lat = (TextView) rowView.findViewById(R.id.pos_lat);
            lat.setOnClickListener(done);

            TextView lon = (TextView) rowView.findViewById(R.id.pos_lon);
            lon.setOnClickListener(done);

            ImageButton delete = (ImageButton) rowView.findViewById(R.id.delButton);

            // The delete button gets this adapter and row index, used after confirmation to remove
            // the entry.
            delete.setOnClickListener(new DeleteClickListener(this,position));

            name.setText(entries.get(position).name);

            // Shown with exactly four decimals in the device locale, so 36.107 reads '36.1070', or
            // '36,1070' where the comma is the decimal mark.
            lat.setText(String.format("%.4f",entries.get(position).location.latitude));
            lon.setText(String.format("%.4f",entries.get(position).location.longitude));

            return rowView;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listposition);
        Toolbar theToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(theToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Must run before the adapter is built, because loadPositions replaces positions with a
        // new list and the adapter keeps whatever reference it is given.
        loadPositions();
        adapter = new PositionAdapter(this,positions);
        ((ListView)findViewById(R.id.positionList)).setAdapter(adapter);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Leaving by the home button returns no data.
                setResult(RESULT_CANCELED,null);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }




}

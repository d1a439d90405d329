/*
 * Shows a list of saved named coordinates and hands the tapped one back to the calling activity.
 * On create, loadPositions reads the private file "SunLocatorPositionList", one "name;lat;long"
 * line per entry, into two parallel lists, and falls back to three default places when nothing
 * usable is read. The adapter holds the very same list objects, so a deletion through it changes
 * the activity's lists before savePositions rewrites the whole file from them. Tapping a row's
 * text finishes with RESULT_OK and extras "name", "lat", "long". The Up button finishes with
 * RESULT_CANCELED.
 */
package com.example.rainer.sunlocator.MainActivity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import java.util.Locale;

public class PositionListActivity extends AppCompatActivity {

    /**
     * Parallel lists: the name at index k belongs to the coordinate at index k, so every add and
     * remove must touch both at the same index.
     */
    ArrayList<String> positionNames = new ArrayList<>();
    ArrayList<LatLng> positionCoords = new ArrayList<>();
    /**
     * Set in onCreate; the delete dialog calls notifyDataSetChanged on it after a removal.
     */
    PositionAdapter adapter;

    /**
     * Save the position list to a file.
     */
    private void savePositions() {

        // The whole file content is built in memory and then written in one call, replacing the
        // previous file, since MODE_PRIVATE without MODE_APPEND truncates.
        String outputString = "";
        NumberFormat format;

        for (int k = 0; k < positionNames.size(); k++) {
            // The US locale makes the decimal separator a dot, matching the US-locale parse in
            // loadPositions; at most four fraction digits are kept, so 36.10712 is written as
            // "36.1071".
            format = DecimalFormat.getInstance(Locale.US);
            format.setMaximumFractionDigits(4);

            String posName = positionNames.get(k);
            String posLat = format.format(positionCoords.get(k).latitude);
            String posLong = format.format(positionCoords.get(k).longitude);

            // Names must not contain ';' or a line break, because loadPositions splits each line
            // on ';' and accepts only exactly three fields.
            outputString += posName + ";" + posLat + ";" + posLong + "\n";
        }

        try {
            FileOutputStream fOut = openFileOutput("SunLocatorPositionList", MODE_PRIVATE);
            fOut.write(outputString.getBytes());
            fOut.close();
            // Only deletions call this method, so the toast follows each confirmed delete.
            Toast.makeText(this, "List updated", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(this, "Error accessing list", Toast.LENGTH_LONG).show();
        }

    }


    /**
     * Load the position list from a file.
     */
    private void loadPositions() {

        // Entries are collected into new lists that replace the fields afterwards; if reading
        // stops on an IOException, the entries read so far are kept.
        ArrayList<String> tempPosNames = new ArrayList<>();
        ArrayList<LatLng> tempPosCoords = new ArrayList<>();

        try {
            FileInputStream fIn = openFileInput("SunLocatorPositionList");

            InputStreamReader fInRes = new InputStreamReader(fIn);
            BufferedReader breader = new BufferedReader(fInRes);
            String line = "";

            while ((line = breader.readLine()) != null) {
                // split drops trailing empty fields, so "Home;1.5;" gives two fields and is
                // skipped, while ";1.5;2.5" gives three fields and is kept with an empty name.
                String[] pline = line.split(";");
                if (pline.length != 3) {
                    continue;
                }

                try {
                    String posName = pline[0];
                    NumberFormat format = DecimalFormat.getInstance(Locale.US);
                    // NumberFormat.parse reads the longest valid prefix, so "12.5x" gives 12.5,
                    // and it throws ParseException only when no number starts the text, which
                    // drops the entry.
                    double posLat = format.parse(pline[1]).doubleValue();
                    double posLong = format.parse(pline[2]).doubleValue();

                    tempPosNames.add(posName);
                    tempPosCoords.add(new LatLng(posLat, posLong));
                } catch (NumberFormatException | ParseException e) {
                    // skip this entry on error
                }
            }
            breader.close();

        } catch (FileNotFoundException fnf) {
            // On the first run no file exists yet, so this toast is shown and the empty lists lead
            // to the defaults below.
            Toast.makeText(this, R.string.PositionlistNoSavedList, Toast.LENGTH_SHORT).show();
        } catch (IOException ioe) {
            Toast.makeText(this, "Error reading list", Toast.LENGTH_SHORT).show();
        }

        // The field lists are replaced here, before onCreate builds the adapter, so the adapter
        // receives these new objects.
        positionNames = tempPosNames;
        positionCoords = tempPosCoords;

        /**
         * Set a default list if the list is empty.
         */
        if (positionNames.size() < 1) {
            positionNames.add("Grand Canyon");
            positionCoords.add(new LatLng(36.107, -112.113));

            positionNames.add("Stonehenge");
            positionCoords.add(new LatLng(51.1789, -1.8262));

            positionNames.add("Taj Mahal");
            positionCoords.add(new LatLng(27.175, 78.0421));
            Toast.makeText(this, R.string.PositionListEmpty, Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_listposition);

        Toolbar appToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(appToolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was just called with
        // the layout's toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Must run before the adapter is created, since the adapter keeps references to the list
        // objects loadPositions assigns.
        loadPositions();

        adapter = new PositionAdapter(this, positionNames, positionCoords);
        ListView listView = (ListView) findViewById(R.id.positionList);
        listView.setAdapter(adapter);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up returns to the caller with no data and a cancelled result.
                setResult(RESULT_CANCELED, null);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * The list adapter for the position list activity.
     */
    public class PositionAdapter extends ArrayAdapter<String> {
        private final Context context;
        ArrayList<String> positionNames;
        /**
         * These fields refer to the same list objects as the activity's fields, so removals here
         * are seen by savePositions.
         */
        ArrayList<LatLng> positionCoords;

        /**
         * Create the adapter.
         *
         * @param context           the context of the adapter.
         * @param positionList      the names in the list.
         * @param positionCoordList the coordinates in the list.
         */
        public PositionAdapter(Context context, ArrayList<String> positionList, ArrayList<LatLng> positionCoordList) {
            // The names list is passed to ArrayAdapter, so the row count follows its size.
            super(context, R.layout.listview_positionlist, positionList);
            this.context = context;
            this.positionNames = positionList;
            this.positionCoords = positionCoordList;
        }

        /**
         * Gets the view for a specific list item.
         *
         * @param position      the position in the list.
         * @param convertView   a reusable view.
         * @param parent        the view group.
         * @return a view for the item at the requested position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated for every call; convertView is not reused.
            View rowView = inflater.inflate(R.layout.listview_positionlist, parent, false);

            // One listener is shared by the three text views of the row; it reads the lists at
            // click time using the row's captured index.
            View.OnClickListener listener = new View.OnClickListener() {
                public void onClick(View v) {
                    Intent dataIntent = new Intent();
                    // The latitude and longitude are sent as double extras next to the String
                    // name.
                    dataIntent.putExtra("name", positionNames.get(position));
                    dataIntent.putExtra("lat", positionCoords.get(position).latitude);
                    dataIntent.putExtra("long", positionCoords.get(position).longitude);
                    setResult(RESULT_OK, dataIntent);
                    finish();
                }
            };

            TextView textView;
            textView = rowView.findViewById(R.id.pos_name);
            textView.setOnClickListener(listener);
            textView = rowView.findViewById(R.id.pos_lat);
            textView.setOnClickListener(listener);
            textView = rowView.findViewById(R.id.pos_lon);
            textView.setOnClickListener(listener);

            ImageButton delButton = (ImageButton) rowView.findViewById(R.id.delButton);
            delButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Both lists lose the same index, then the file is rewritten,
                                    // and only then is the adapter told to redraw rows with their
                                    // new indices.
                                    positionNames.remove(position);
                                    positionCoords.remove(position);
                                    savePositions();
                                    adapter.notifyDataSetChanged();
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    // keep the location
                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    // The message joins the TagDelete string with the quoted name, for example
                    // TagDelete + " 'Stonehenge'?".
                    builder.setMessage(getString(R.string.TagDelete) + " '" + positionNames.get(position) + "'?").setPositiveButton(R.string.TagYes, dialogClickListener)
                            .setNegativeButton(getString(R.string.TagNo), dialogClickListener).show();
                }
            });


            textView = rowView.findViewById(R.id.pos_name);
            textView.setText(positionNames.get(position));

            textView = rowView.findViewById(R.id.pos_lat);
            // Display uses the device's default locale with four decimals, so 51.1789 may show as
            // "51,1789", while the file always uses a dot.
            textView.setText(String.format("%.4f", positionCoords.get(position).latitude));

            textView = rowView.findViewById(R.id.pos_lon);
            textView.setText(String.format("%.4f", positionCoords.get(position).longitude));

            return rowView;
        }
    }
}

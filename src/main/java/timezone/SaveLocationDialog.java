/*
 * Asks for a name, pre-filled with the current label. On OK it appends one line with that name,
 * the latitude and the longitude to an app-private file. The name becomes the label only when the
 * write succeeds.
 */
package timezone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.tallenor.sunlocator.app.SettingsViewModel;
import com.tallenor.sunlocator.app.SolarSettings;
import com.tallenor.sunlocator.pro.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Saves the current position under a name: appends "name;lat;lon" to the saved-positions file, in
 * the form the positions list reads, and makes the name the position's label.
 */
public class SaveLocationDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        SettingsViewModel viewModel = new ViewModelProvider(requireActivity()).get(SettingsViewModel.class);
        EditText name = new EditText(requireContext());
        name.setSingleLine();
        name.setText(viewModel.getSettingsData().getValue().getLabel());
        // Cancel closes the dialog without saving anything.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.SaveLocationTitle)
                .setView(name)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> save(viewModel, name.getText().toString().trim()))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void save(SettingsViewModel viewModel, String name) {
        SolarSettings settings = viewModel.getSettingsData().getValue();
        // US formatting keeps a dot as the decimal separator whatever the device locale, and at
        // most four decimals are written: 47.123456 becomes 47.1235.
        NumberFormat format = DecimalFormat.getInstance(Locale.US);
        format.setMaximumFractionDigits(4);
        String line = name + ";" + format.format(settings.getLatitude()) + ";" + format.format(settings.getLongitude()) + "\n";
        // MODE_APPEND writes to the end of the file and creates the file when it is absent; the
        // stream is closed after the block.
        try (FileOutputStream out = requireContext().openFileOutput("SunLocatorPositionList", Context.MODE_APPEND)) {
            out.write(line.getBytes());
            viewModel.setLabel(name);
            Toast.makeText(requireContext(), R.string.SaveLocationSaved, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            // When the write fails, the label stays as it was and a longer error toast is shown.
            Toast.makeText(requireContext(), R.string.SaveLocationError, Toast.LENGTH_LONG).show();
        }
    }
}

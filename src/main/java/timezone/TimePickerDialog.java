/*
 * Time dialog that opens on the hour and minute of the settings' calendar, in the device's 12- or
 * 24-hour style. It writes the picked time into a calendar from the view model, with the date
 * unchanged.
 */
package timezone;

import android.app.Dialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.tallenor.sunlocator.app.SettingsViewModel;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** Picks the time of day of the settings' time; the date stays. */
public class TimePickerDialog extends DialogFragment implements android.app.TimePickerDialog.OnTimeSetListener {

    private SettingsViewModel viewModel;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        viewModel = new ViewModelProvider(requireActivity()).get(SettingsViewModel.class);
        GregorianCalendar date = viewModel.getSettingsData().getValue().getCalendar();
        return new android.app.TimePickerDialog(requireContext(), this,
                date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), DateFormat.is24HourFormat(requireContext()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        GregorianCalendar date = viewModel.getSettingsCopy().getCalendar();
        // hourOfDay is 0–23 in both styles, so 3 PM arrives as 15 and goes straight into
        // HOUR_OF_DAY; seconds are left as they were.
        date.set(Calendar.HOUR_OF_DAY, hourOfDay);
        date.set(Calendar.MINUTE, minute);
        viewModel.setDate(date);
    }
}

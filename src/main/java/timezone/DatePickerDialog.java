/*
 * Date dialog that opens on the date of the settings' calendar. When a date is set, it writes that
 * date into a calendar taken from the view model, keeping the time of day, and passes it back
 * through setDate.
 */
package timezone;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.tallenor.sunlocator.app.SettingsViewModel;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** Picks the date of the settings' time; the time of day stays. */
public class DatePickerDialog extends DialogFragment implements android.app.DatePickerDialog.OnDateSetListener {

    private SettingsViewModel viewModel;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        viewModel = new ViewModelProvider(requireActivity()).get(SettingsViewModel.class);
        GregorianCalendar date = viewModel.getSettingsData().getValue().getCalendar();
        // Calendar.MONTH and the dialog both count months from 0, so no conversion is needed:
        // March is 2 for each.
        return new android.app.DatePickerDialog(requireContext(), this,
                date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        GregorianCalendar date = viewModel.getSettingsCopy().getCalendar();
        // set(year, month, day) leaves the hour, minute and second as they were.
        date.set(year, month, day);
        viewModel.setDate(date);
    }
}

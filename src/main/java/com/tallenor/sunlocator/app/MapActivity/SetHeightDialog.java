/*
 * Shows a dialog for picking a height from 1 to 8000 in meters or 1 to 24000 in feet, with a
 * switch that toggles the unit. The starting value and unit are read from the host activity's
 * private preferences. The chosen value and unit go to the host through OnHeightSetListener.
 * Cancel sends -1 instead. The host must implement that interface, or attaching the dialog throws.
 */
package com.tallenor.sunlocator.app.MapActivity;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.tallenor.sunlocator.pro.R;

public class SetHeightDialog extends DialogFragment {
    NumberPicker heightPicker;
    TextView unitText;
    /**
     * Mirrors the unit switch and is changed only through setUnit. It is passed to the listener as
     * isImperial.
     */
    boolean useFeet = false;
    Button cancelButton;
    Button okButton;
    SwitchCompat unitSwitch;

    /**
     * A height of -1 together with false means the user cancelled, since the picker never goes
     * below 1.
     */
    public interface OnHeightSetListener {
         void onHeightSet(int height, boolean isImperial);
    }

    private OnHeightSetListener listener;

    private void onCancelClicked() {
        listener.onHeightSet(-1, false);
        dismiss();
    }

    private void onOkClicked() {
        // Clearing focus makes the picker commit a number typed into its text field before
        // getValue is read, so the typed value is not lost.
        heightPicker.clearFocus();
        listener.onHeightSet(heightPicker.getValue(), useFeet);
        dismiss();
    }

    /**
     * Only the bounds change, not the value, so 100 m becomes 100 ft. NumberPicker clamps the
     * current value when the maximum drops, so 20000 ft switched to meters becomes 8000.
     */
    private void setUnit(boolean feet) {
        if (feet) {
            useFeet = true;
            unitText.setText(R.string.TagFeet);
            heightPicker.setMaxValue(24000);
        }
        else {
            useFeet = false;
            unitText.setText(R.string.TagMeter);
            heightPicker.setMaxValue(8000);
        }
    }

    public SetHeightDialog() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is taken from the hosting activity, so a host that does not implement the
        // interface fails at attach time.
        if (context instanceof SetHeightDialog.OnHeightSetListener) {
            listener = (SetHeightDialog.OnHeightSetListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        getDialog().setCanceledOnTouchOutside(false);
        // Touching outside does not close the dialog, so the two buttons are the usual way out.
        View root = inflater.inflate(R.layout.fragment_set_height_dialog, container, false);
        heightPicker = (NumberPicker) root.findViewById(R.id.numberPicker);
        heightPicker.setMaxValue(8000);
        // A minimum of 1 keeps every real height apart from the -1 that signals cancel.
        heightPicker.setMinValue(1);
        heightPicker.setWrapSelectorWheel(true);
        unitText = (TextView) root.findViewById(R.id.unitText);
        unitSwitch = (SwitchCompat) root.findViewById(R.id.unitSwitch);
        unitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setUnit(isChecked);
            }
        });
        cancelButton = (Button)root.findViewById(R.id.setHeightCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClicked();
            }
        });
        okButton = root.findViewById(R.id.setHeightOk);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOkClicked();
            }
        });

        // These are the activity's own preferences file. Without saved values the defaults are 100
        // in metric.
        SharedPreferences settings = getActivity().getPreferences(Context.MODE_PRIVATE);
        int height = settings.getInt("setTowerHeightValue", 100);
        boolean imperial = settings.getBoolean("setTowerHeightUnitImperial", false);
        // setChecked only fires the listener on a state change, so the metric default relies on
        // useFeet=false and max 8000 set above. The unit comes first, so a height in feet above
        // 8000 is not clamped to the metric maximum.
        unitSwitch.setChecked(imperial);
        heightPicker.setValue(height);
        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        // Runs on each resume so the window wraps its content and stays centered.
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // This has to happen here, before the dialog's content is set, because window features
        // cannot be requested afterwards.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // hide the title bar

        return dialog;
    }
}

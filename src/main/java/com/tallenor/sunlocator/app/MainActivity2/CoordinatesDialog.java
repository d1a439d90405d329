/*
 * Takes the host activity as its Listener when attached; it reports the parsed values on OK, or
 * false with zeros when parsing fails or the dialog is cancelled.
 */
package com.tallenor.sunlocator.app.MainActivity2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.tallenor.sunlocator.pro.R;

/**
 * Asks for latitude and longitude in decimal degrees and reports them to the host activity, which
 * checks their ranges.
 */
public class CoordinatesDialog extends DialogFragment {

    public interface Listener {
        /** ok is false, with 0/0, when the dialog was cancelled or a value did not parse. */
        void onCoordinatesEntered(boolean ok, double latitude, double longitude);
    }

    private Listener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement Listener; otherwise the cast throws ClassCastException
        // as soon as the fragment attaches.
        listener = (Listener) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent, because the AlertDialog's setView supplies the container.
        View fields = requireActivity().getLayoutInflater().inflate(R.layout.dialog_coordinates, null);
        EditText latitude = fields.findViewById(R.id.coordinatesLatitude);
        EditText longitude = fields.findViewById(R.id.coordinatesLongitude);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.CoordsDialogTitle)
                .setView(fields)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    try {
                        // Both fields are parsed before the listener is called, so one bad field
                        // reports false for both and never a half-valid pair.
                        listener.onCoordinatesEntered(true, parse(latitude), parse(longitude));
                    } catch (NumberFormatException e) {
                        listener.onCoordinatesEntered(false, 0, 0);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Runs on a cancel such as the back key, so the host hears of that case too.
        listener.onCoordinatesEntered(false, 0, 0);
    }

    // A decimal comma is taken as a point.
    private static double parse(EditText field) {
        // " 48,5 " is trimmed and becomes 48.5; other non-numeric text throws
        // NumberFormatException for the caller to catch.
        return Double.parseDouble(field.getText().toString().trim().replace(',', '.'));
    }
}

/*
 * Shows a dialog built from the warning layout, with a button that closes it. The field keeps the
 * last dialog shown, so dismiss can close it and clear the field.
 */
package skyview;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.tallenor.sunlocator.pro.R;

public class WarningDialog {

    /**
     * Null when no dialog is open, or after dismiss.
     */
    Dialog dialog = null;

    public void show(Context activity) {
        createDialog(activity);
    }

    /**
     * Safe to call more than once, because the field is cleared after the first dismiss.
     */
    public void dismiss() {
        if(dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Each call builds and shows a new dialog and replaces the stored one.
     */
    public void createDialog(final Context context) {
        final Dialog dialog = new Dialog(context);
        this.dialog = dialog;
        // Inflate the warning message contents

        LayoutInflater inflater = LayoutInflater.from(context);

        View messageView = inflater.inflate(R.layout.dialog_ar_warning, null);

        dialog.setTitle(R.string.MainButtonCameraView);
        dialog.setContentView(messageView);


        Button closeButton = (Button) messageView.findViewById(R.id.d_apprate_button3);

        // Clearing the transformation shows the button text exactly as written, without a
        // transform such as all caps.
        closeButton.setTransformationMethod(null);

        closeButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Closes this dialog, not a later one, but leaves the field set.
                dialog.dismiss();
            }

        });


        dialog.show();
    }
}

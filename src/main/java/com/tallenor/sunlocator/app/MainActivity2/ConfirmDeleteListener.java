/*
 * Acts on the delete confirmation dialog: the positive button removes the entry, rewrites the
 * saved list and refreshes the view, and other buttons just close the dialog.
 */
package com.tallenor.sunlocator.app.MainActivity2;

import android.content.DialogInterface;

class ConfirmDeleteListener implements DialogInterface.OnClickListener {

    final DeleteClickListener listener;

    ConfirmDeleteListener(DeleteClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (i == DialogInterface.BUTTON_POSITIVE) {
            // entries is the activity's own positions list, which savePositions writes.
            listener.adapter.entries.remove(listener.position);
            ((PositionListActivity)listener.adapter.context).savePositions();
            ((PositionListActivity)listener.adapter.context).adapter.notifyDataSetChanged();
        }

    }

}

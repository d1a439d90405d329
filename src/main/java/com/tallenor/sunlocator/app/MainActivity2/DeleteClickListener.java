/*
 * Opens a confirmation dialog naming the row's entry when its delete button is tapped;
 * ConfirmDeleteListener later reads the adapter and index held here to do the removal.
 */
package com.tallenor.sunlocator.app.MainActivity2;

import android.app.AlertDialog;
import android.view.View;

import com.tallenor.sunlocator.pro.R;

class DeleteClickListener implements View.OnClickListener {

    final PositionListActivity.PositionAdapter adapter;
    /**
     * Row index fixed when the row view was built; it indexes adapter.entries.
     */
    final int position;

    DeleteClickListener(PositionListActivity.PositionAdapter adapter,int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        // One listener serves both buttons and acts only on the positive one.
        ConfirmDeleteListener confirm = new ConfirmDeleteListener(this);

        new AlertDialog.Builder(adapter.context) /* Ask for confirmation of delete */
                .setMessage(adapter.context.getString(R.string.TagDelete) +" '"+adapter.entries.get(position).getName()+"'?")
                .setPositiveButton(R.string.TagYes, confirm)
                .setNegativeButton(adapter.context.getString(R.string.TagNo), confirm)
                .show();

    }

}

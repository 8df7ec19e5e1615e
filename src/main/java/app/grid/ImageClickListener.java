/*
 * Row click handler for ImageRowAdapter that, when the adapter's context is an Act_SuiviCultural
 * screen, asks it to show the image whose path is in the data set's current IMAPATH field; in
 * other contexts the click does nothing.
 */
package app.grid;

import android.view.View;

import fr.ralrevex.android.hm1.Act_SuiviCultural;

import app.binding.BaseDataAdapter;

class ImageClickListener extends BaseDataAdapter.RowClickHandler {

    final ImageRowAdapter adapter;

    ImageClickListener(ImageRowAdapter adapter, View rowView) {
        // On appelle le constructeur de la classe parente (RowClickHandler)
        adapter.super(rowView);
        this.adapter = adapter;
    }

    @Override
    protected void onRowClicked(View widget, View row) {
        if (adapter.context instanceof Act_SuiviCultural) {
            ((Act_SuiviCultural) adapter.context).showImage(adapter.dataSet.getField("IMAPATH").getAsString());
        }
    }
}

/*
 * Row click handler for CheckableRowAdapter that flips the current record's IsChecked value
 * through the adapter's toggleChecked on every click.
 */
package app.grid;

import android.view.View;

import app.binding.BaseDataAdapter;

class ToggleListener extends BaseDataAdapter.RowClickHandler {

    final CheckableRowAdapter adapter;

    ToggleListener(CheckableRowAdapter adapter, View rowView) {
        // RowClickHandler est une classe interne de l'adaptateur
        adapter.super(rowView);
        this.adapter = adapter;
    }

    @Override
    protected void onRowClicked(View widget, View rowView) {
        this.adapter.toggleChecked();
    }

}

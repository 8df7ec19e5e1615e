/*
 * Delete icon listener for a child row: it stores the clicked row's data set as the adapter's
 * currentLine, then opens the adapter's delete confirmation, which acts on that row.
 */
package app.grid;

import android.view.View;

import app.binding.ExpandableBinder;

import dataset.ClientDataSet;

class DeleteClickListener extends ExpandableBinder.AbstractChildClickListener {
    final EventAdapter adapter;

    DeleteClickListener(EventAdapter adapter, View view, int position) {
        adapter.super(view, position);
        this.adapter = adapter;
    }

    @Override
    public void onChildClick(View view, View parent, int childPosition) {
        adapter.currentLine = (ClientDataSet) adapter.models.get(childPosition);
        adapter.showDeleteDialog();
    }
}

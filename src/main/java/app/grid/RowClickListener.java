/*
 * Child row click listener that starts a new RowClickTask on each click and passes the row button
 * to highlight. The row position captured at bind time is used instead of childPosition.
 */
package app.grid;

import android.view.View;
import android.widget.Button;

import app.binding.ExpandableBinder;

class RowClickListener extends ExpandableBinder.AbstractChildClickListener {
    final EventAdapter adapter;
    final Button button;
    final int position;

    RowClickListener(EventAdapter adapter, View root, int groupPosition, Button button, int position) {
        adapter.super(root, groupPosition);
        this.adapter = adapter;
        this.button = button;
        this.position = position;
    }

    @Override
    public void onChildClick(View view, View parent, int childPosition) {
        new RowClickTask(this, button).execute();
    }

}

/*
 * Group header click listener that toggles the expansion of its group in the list view and
 * restores the button's partial transparency on each click.
 */
package app.grid;

import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;

import app.binding.ExpandableBinder;

class ParentClickListener extends ExpandableBinder.AbstractGroupClickListener {
    final EventAdapter adapter;
    final Button button;
    final ExpandableListView listView;
    final int groupPosition;

    ParentClickListener(EventAdapter adapter, View view, Button button, ExpandableListView listView, int groupPosition) {
        // adapter.super(view) supplies the adapter as the enclosing instance that the inner
        // superclass requires.
        adapter.super(view);
        this.adapter = adapter;
        this.button = button;
        this.listView = listView;
        this.groupPosition = groupPosition;
    }

    @Override
    public void onGroupClick(View view, View parent) {
        button.getBackground().setAlpha(100);
        if (listView.isGroupExpanded(groupPosition)) {
            listView.collapseGroup(groupPosition);
        } else {
            listView.expandGroup(groupPosition);
        }
    }
}

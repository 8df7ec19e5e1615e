/*
 * Writes a compound button's checked state, formatted as text, into the adapter's dataset field
 * named by key, then reports it through onValueChanged. The base listener has already moved the
 * dataset to the row tagged on the anchor view.
 */
package app.binding;

import android.view.View;
import android.widget.CompoundButton;

import dataset.BooleanStrings;
import dataset.ClientDataSet;

class CheckedChangeHandler extends RecordListAdapter.CheckedChangeListener {

    private final RecordListAdapter dataAdapter;
    private final String key;

    public CheckedChangeHandler(RecordListAdapter dataAdapter, View anchor, String key) {
        // A qualified super call is needed because the base listener is an inner class that needs
        // this adapter as its enclosing instance.
        dataAdapter.super(anchor);

        this.dataAdapter = dataAdapter;
        this.key = key;
    }

    @Override
    protected void onCheckedItem(CompoundButton buttonView, boolean isChecked, View anchor) {
        String oldValue = dataAdapter.dataSet.getField(key).getDisplayText();
        String newValue = BooleanStrings.formatBoolean(isChecked);
        if (dataAdapter.canChangeValue(buttonView, anchor, key, newValue, oldValue)) {
            if (!newValue.equals(oldValue)) {
                if (dataAdapter.dataSet.getState() == ClientDataSet.EditState.BROWSE) {
                    // Pone el dataset en modo edicion.
                    dataAdapter.dataSet.edit();
                }
                dataAdapter.dataSet.getField(key).setInputText(newValue);
                dataAdapter.onValueChanged(buttonView, anchor, key, newValue, oldValue);
            }
        }
    }
}

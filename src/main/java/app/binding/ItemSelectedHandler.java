/*
 * Receives a spinner selection that the base listener found different from the field's current
 * text. When canChangeValue allows it, a browsing dataset is put into edit mode, the new text is
 * stored and onValueChanged is called.
 */
package app.binding;

import android.view.View;

import dataset.ClientDataSet;

class ItemSelectedHandler extends RecordListAdapter.ItemSelectedListener {

    private final RecordListAdapter dataAdapter;

    public ItemSelectedHandler(RecordListAdapter dataAdapter, View anchor, String key) {
        dataAdapter.super(anchor, key);

        this.dataAdapter = dataAdapter;
    }

    @Override
    protected void onItemChanged(View v, int pos, View anchor, String key, String newValue, String oldValue) {
        if (dataAdapter.canChangeValue(v, anchor, key, newValue, oldValue)) {
            if (dataAdapter.dataSet.getState() == ClientDataSet.EditState.BROWSE) {
                // Pone el dataset en modo edicion.
                dataAdapter.dataSet.edit();
            }
            dataAdapter.dataSet.getField(key).setInputText(newValue);
            dataAdapter.onValueChanged(v, anchor, key, newValue, oldValue);
        }
    }
}

/*
 * Handles focus changes of a bound EditText. Gaining focus records it as the adapter's focused
 * view, which releaseFocus later clears, and selects all its text. Losing focus outside binding
 * writes the text back to the dataset's current row.
 */
package app.binding;

import android.view.View;
import android.widget.EditText;

import dataset.ClientDataSet;

class EditTextFocusHandler extends RecordListAdapter.FocusChangeListener {

    private final RecordListAdapter dataAdapter;
    private final EditText editText;
    private final String key;

    public EditTextFocusHandler(RecordListAdapter dataAdapter, View anchor, EditText editText, String key) {
        dataAdapter.super(anchor);

        this.dataAdapter = dataAdapter;
        this.editText = editText;
        this.key = key;
    }

    @Override
    protected void onFocusItem(View v, boolean hasFocus, View anchor) {
        if (hasFocus) {
            dataAdapter.focusedView = v;
            editText.setSelectAllOnFocus(true);
            editText.selectAll();
        } else if (!dataAdapter.isBinding()) {
            final String oldValue = dataAdapter.getDisplayValue(dataAdapter.dataSet.getCurrentRow(), key);
            String newValue = String.valueOf(editText.getText());
            // The value is compared before canChangeValue runs, so unchanged text never reaches
            // the adapter's hooks.
            if (!newValue.equals(oldValue)) {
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
    }
}

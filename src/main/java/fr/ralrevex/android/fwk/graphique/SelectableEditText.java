/*
 * Behaves as a plain EditText: the listener setter keeps nothing, and onSelectionChanged only
 * passes the new selection range to EditText.
 */
package fr.ralrevex.android.fwk.graphique;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class SelectableEditText extends EditText {

    public interface OnSelectionChangedListener {

    }

    public SelectableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
    }
}

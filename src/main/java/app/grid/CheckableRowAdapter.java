/*
 * Shows data set records as rows with a checkbox bound to the IsChecked field, filtered through
 * the SearchAdapter base with a search view. When a row's IsChecked checkbox or its ROW_CLICK
 * button is bound, it gets a ToggleListener that calls toggleChecked. toggleChecked flips
 * IsChecked on the current record inside an edit/post pair, refreshes the hosting activity's
 * options menu and redraws the list. Redrawing runs bindWidget again, which sets each checkbox
 * from the stored value.
 */
package app.grid;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SearchView;

import fr.ralrevex.android.hm1.Act_FragContainer;

import app.binding.BaseDataAdapter;
import app.binding.SearchAdapter;

import dataset.ClientDataSet;
import dataset.Record;

public class CheckableRowAdapter extends SearchAdapter {

    private Context context;

    public CheckableRowAdapter(Context context, int rowLayout, ClientDataSet cds, String[] fields, SearchView searchView, boolean colorEnabled) {
        super(context, rowLayout, cds, fields, searchView, colorEnabled);
        this.context = context;
    }

    /**
     * Works on the data set's current record: a stored 1 becomes 0 and any other value becomes 1,
     * so 0 and 2 both turn into 1.
     */
    final void toggleChecked() {
        // Toggle l'état de la case (1 = coché, 0 = décoché)
        int newState = (dataSet.getField("IsChecked").getAsInt() == 1) ? 0 : 1;

        dataSet.edit();
        dataSet.getField("IsChecked").setAsInt(newState);
        dataSet.post();

        // Mise à jour du menu contextuel dans l'activité
        if (context instanceof Act_FragContainer) {
            ((Act_FragContainer) context).invalidateOptionsMenu();
        }

        // Redrawing rebinds every row, which is what makes each checkbox match the new value.
        notifyDataSetChanged();
    }

    private BaseDataAdapter.RowClickHandler newToggleListener(final View row) {
        return new ToggleListener(this, row);
    }

    @Override
    protected void onWidgetBound(View widget, final View row, String fieldName) {
        if (widget instanceof CheckBox) {
            CheckBox cbox = (CheckBox) widget;
            if (fieldName.equals("IsChecked")) {
                cbox.setOnClickListener(newToggleListener(row));
            }
        }
        else if (widget instanceof Button) {
            Button btn = (Button) widget;
            if (fieldName.equals("ROW_CLICK")) {
                // Drawable alpha runs from 0 to 255, so 100 leaves the button's background partly
                // see-through over the row.
                btn.getBackground().setAlpha(100);
                btn.setOnClickListener(newToggleListener(row));
            }
        }
    }

    @Override
    protected void bindWidget(View widget, View row, String fieldName, Record record, int position) {
        super.bindWidget(widget, row, fieldName, record, position);

        if ("IsChecked".equals(fieldName)) {
            final CheckBox cbox = (CheckBox) widget;
            // Synchronisation : 1 = vrai, 0 = faux
            boolean isChecked = record.getField("IsChecked").getAsInt() == 1;
            cbox.setChecked(isChecked);
        }
    }
}

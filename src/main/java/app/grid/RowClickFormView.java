/*
 * Gives the ROW_CLICK row a click listener that passes its record and widget to a RowBinder. Which
 * widgets are wired is left to BaseDataAdapter's default shouldWireWidget.
 */
package app.grid;

import android.content.Context;
import android.view.View;

import app.binding.BaseDataAdapter;

import dataset.ClientDataSet;
import dataset.Record;

public class RowClickFormView extends BaseDataAdapter {

    private RowBinder rowClickListener;

    public RowClickFormView(Context context, int layoutID, ClientDataSet clientDataset, String[] listFieldToBind, RowBinder listener) {
        super(context, layoutID, clientDataset, listFieldToBind);
        rowClickListener = listener;
    }

    @Override
    protected void bindWidget(View row, View widget, String controlName, final Record clientDataset, int position) {
        // A null listener makes clicks do nothing; the record passed is the one bound at this
        // position.
        if("ROW_CLICK".equals(controlName)) {
            row.setOnClickListener(v -> {
                if(rowClickListener != null) rowClickListener.bindRow(clientDataset, widget);
            });
        }
    }

}

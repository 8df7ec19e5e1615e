/*
 * List adapter that accepts every widget for wiring and gives the ROW_CLICK row a click listener,
 * which hands that row's record and widget to a RowBinder.
 */
package app.grid;

import android.content.Context;
import android.view.View;

import app.binding.BaseDataAdapter;

import dataset.ClientDataSet;
import dataset.Record;

public class RowClickFieldsView extends BaseDataAdapter {

    /**
     * Package-visible and possibly null, in which case clicks are ignored.
     */
    RowBinder rowClickListener;

    public RowClickFieldsView(Context context, int layoutID, ClientDataSet clientDataset, String[] listFieldToBind, RowBinder listener) {
        super(context, layoutID, clientDataset, listFieldToBind);
        rowClickListener = listener;
    }

    @Override
    protected boolean shouldWireWidget(View row, View widget, String controlName) {
      return true;
    }

    @Override
    protected void bindWidget(View row, View widget, String controlName, final Record clientDataset, int position) {

        // The record is captured at bind time, so a click reports the record the row showed when
        // it was last bound.
        if("ROW_CLICK".equals(controlName)) {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(rowClickListener != null)
                        rowClickListener.bindRow(clientDataset, widget);
                }
            });
        }

    }

}

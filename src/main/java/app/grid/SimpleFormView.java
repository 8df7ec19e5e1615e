/*
 * Adapter that accepts every widget for wiring but adds no binding of its own, so rows show only
 * what BaseDataAdapter binds.
 */
package app.grid;

import android.content.Context;
import android.view.View;

import app.binding.BaseDataAdapter;

import dataset.ClientDataSet;
import dataset.Record;

public class SimpleFormView extends BaseDataAdapter {

    public SimpleFormView(Context context, int layoutID, ClientDataSet clientDataset, String[] listFieldToBind) {
        super(context, layoutID, clientDataset, listFieldToBind);
    }

    @Override
    protected boolean shouldWireWidget(View row, View widget, String controlName) {
        return true;
    }

    @Override
    protected void bindWidget(View row, View widget, String controlName, Record clientDataset, int position) {
    }
}

/*
 * Adapts a searchable list of records so that each row's background shows progress against the
 * planned quantity, and passes row clicks to an optional RowBinder. Custom handling happens for
 * the ROW_CONTAINER and ROW_CLICK sources, and every source then goes on to the base binding.
 */
package app.grid;

import android.content.Context;
import android.view.View;
import android.widget.SearchView;

import app.binding.BaseDataAdapter;
import app.binding.SearchAdapter;

import dataset.ClientDataSet;

import dataset.Record;

import fr.ralrevex.android.hm1.R;

public class RowColorAdapter extends SearchAdapter {

    /**
     * Kept for colour lookups when rows are bound.
     */
    private final Context context;
    private BaseDataAdapter.RowBinder rowClickListener;

    public RowColorAdapter(Context context, int rowLayout, ClientDataSet model, String[] sources, SearchView searchView) {
        super(context, rowLayout, model, sources, searchView);
        this.context = context;
    }

    /**
     * With a planned LOTQTEPREVUE of 10, a realised 4 gives the light colour, and a realised 10 or
     * 12 gives holo green.
     */
    private void setRowColor(View v, Record record, float realisedQty){
        if(realisedQty < record.getField("LOTQTEPREVUE").getFloatValue()){
            v.setBackgroundColor(context.getResources().getColor(R.color.vert_clair_clair));
        }else if(realisedQty >= record.getField("LOTQTEPREVUE").getFloatValue()){
            v.setBackgroundColor(context.getResources().getColor(android.R.color.holo_green_light));
        }
    }

    @Override
    protected void bindWidget(View parent, View view, String fieldBindingSource, Record record, int position) {
        switch (fieldBindingSource) {
            case "ROW_CONTAINER":
                // Qté totale = qté réalisée locale + qté réalisée centrale
                float realisedQty =  record.getField("LOTQTEREALISEELOCAL").getFloatValue() + record.getField("LOTQTEREALISEE").getFloatValue();
                // A total of zero or less sets the background to transparent instead of leaving
                // any earlier colour on the row.
                if(realisedQty > 0)
                    setRowColor(parent, record, realisedQty);
                else
                    parent.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
                break;
            case "ROW_CLICK":
            {
                // The listener is checked when the click happens; rows built with the first
                // constructor have none, so their clicks do nothing.
                parent.setOnClickListener(v -> {
                    if(rowClickListener != null)
                        rowClickListener.bindRow(record, view);
                });
            }
            break;
            default:
                break;
        }
        // Call the default binding
        super.bindWidget(parent, view, fieldBindingSource, record, position);
    }

    /**
     * This constructor also takes the classic-filter flag for the base search and the row-click
     * binder used by ROW_CLICK rows.
     */
    public RowColorAdapter(Context context, int rowLayout, ClientDataSet model, String[] sources, SearchView searchView, boolean useClassicFilter, BaseDataAdapter.RowBinder rowClickListener) {
        super(context, rowLayout, model, sources, searchView, useClassicFilter);
        this.context = context;
        this.rowClickListener = rowClickListener;
    }
}

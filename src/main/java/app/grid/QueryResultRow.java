package app.grid;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import app.binding.BaseDataAdapter;

import dataset.ClientDataSet;
import dataset.Record;

/**
 * Adapter that colors the query result messages
 * depending on whether the query failed.
 */
public class QueryResultRow extends BaseDataAdapter {

    /**
     * Adapter that only recolors QUERESULTMESSAGE. Every other tag is left as the superclass binds
     * it.
     */
    public QueryResultRow(Context context, int layoutResourceId,
                          ClientDataSet clientDataSet, String[] viewsName) {

        super(context, layoutResourceId, clientDataSet, viewsName);
        dataSet = clientDataSet;
    }

    @Override
    protected void onWidgetBound(View view, View verticalLayout, String tagName) {
        super.onWidgetBound(view, verticalLayout, tagName);
    }

    /**
     * Binds data with a view based on the tag name specified.
     *
     * @param view the widget
     * @param verticalLayout the row view that contains the widgets
     * @param tagName the tag name of the specified widget
     * @param model the current data-bound record
     * @param position the record position
     */
    @Override
    protected void bindWidget(View view, View verticalLayout, String tagName, Record model, int position) {

        switch(tagName) {
            case "QUERESULTMESSAGE":
                // The cast assumes the QUERESULTMESSAGE tag is only ever put on a TextView.
                TextView myTextView = (TextView)view;
                // QUERESULTERROR equal to 1 shows red. Any other value, including 0, shows the
                // fixed green.
                myTextView.setTextColor(model.getField("QUERESULTERROR").asInt() == 1 ? Color.RED:Color.parseColor("#357a38"));
                break;
        }
    }
}

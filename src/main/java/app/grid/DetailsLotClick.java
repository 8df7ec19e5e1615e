/*
 * Click listener bound to one row of StockEditRow. On a tap it copies the lot's fields from the
 * row's ClientDataSet into Intent extras and starts Act_DetailsLot for a result. Whether that
 * screen may edit follows outer.rowEnabled, and the row's context must be an Activity for the
 * start to work.
 */
package app.grid;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import app.binding.RecordListAdapter;
import app.util.AppUtils;

import dataset.ClientDataSet;

import fr.ralrevex.android.hm1.Act_DetailsLot;
import fr.ralrevex.android.hm1.R;

/**
 * Opens Act_DetailsLot on the touched lot row of a phone screen. Its priority, date and comment
 * come back to the host's onActivityResult under request 1000, applied to the row selected here.
 */
class DetailsLotClick extends RecordListAdapter.ClickListener {

    final StockEditRow outer;

    DetailsLotClick(StockEditRow outer, View row) {
        // Qualified superclass constructor call: ClickListener is an inner class of
        // RecordListAdapter, and outer supplies its enclosing instance.
        outer.super(row);
        this.outer = outer;
    }

    @Override
    protected void onItemClick(View view, View row) {
        ClientDataSet lot = outer.dataSet;
        // The cast means a row built on a non-Activity context fails here with ClassCastException.
        Activity activity = (Activity) outer.context;
        Intent intent = new Intent(activity, Act_DetailsLot.class);
        intent.putExtra(activity.getString(R.string.ExtraActDetailLot_IsEditable), outer.rowEnabled);
        intent.putExtra(activity.getString(R.string.ExtraActDetailLot_Destination), lot.getField("DESIGNATION").getDisplayText());
        intent.putExtra(activity.getString(R.string.ExtraActDetailLot_Priority), lot.getField("STOPRIORITY").getDisplayText());
        intent.putExtra(activity.getString(R.string.ExtraActDetailLot_Date), lot.getField("AvailableDateWithWeek").getDisplayText());
        // The raw date goes as a nullable string, unlike the other fields, which go as display
        // text.
        intent.putExtra(activity.getString(R.string.ExtraActDetailLot_CdsDate), lot.getField("STOBEGINDATEAVAILABLE").asNullableString());
        intent.putExtra(activity.getString(R.string.ExtraActDetailLot_Comment), lot.getField("STOCOMMENT").getDisplayText());
        activity.startActivityForResult(intent, 1000);
        AppUtils.applyEnterTransition(activity);
    }
}

/*
 * Opens the lot information screen when a stock edit row's designation area is clicked.
 * Act_Counting, Act_Out and Act_SuiviCultural hosts each set the info exit mode, then call
 * openLotInfo; any other host does nothing.
 */
package app.grid;

import android.view.View;

import app.binding.RecordListAdapter;

import fr.ralrevex.android.hm1.Act_Counting;
import fr.ralrevex.android.hm1.Act_Out;
import fr.ralrevex.android.hm1.Act_SuiviCultural;

class InfoLotClick extends RecordListAdapter.ClickListener {

    final StockEditRow outer;

    InfoLotClick(StockEditRow outer, View row) {
        outer.super(row);
        this.outer = outer;
    }

    @Override
    protected void onItemClick(View view, View row) {

        // StockEditRow attaches this only to the CLICK_DESIGNATION area of enabled rows, so no row
        // check is made here.
        if (outer.context instanceof Act_Counting) {
            Act_Counting activity = (Act_Counting)outer.context;
            activity.setExitMode(Act_Counting.ExitMode.EXIT_INFO_LOT);
            activity.openLotInfo();

        } else if (outer.context instanceof Act_Out) {
            Act_Out activity = (Act_Out)outer.context;
            activity.setExitMode(Act_Out.ExitMode.EXIT_INFO_LOT);
            activity.openLotInfo();

        } else if (outer.context instanceof Act_SuiviCultural) {
            Act_SuiviCultural activity = (Act_SuiviCultural)outer.context;
            activity.setExitMode(Act_SuiviCultural.ExitMode.EXIT_INFO_LOT);
            activity.openLotInfo();
        }
    }
}

/*
 * Opens a week picker on the lot's available date, or on today's date when that field is null, and
 * hands the chosen date to DateSetListener to write back.
 */
package app.grid;

import android.view.View;

import app.dialog.WeekPickerDialog;
import app.util.AppUtils;

import app.binding.RecordListAdapter;

class PickDateClick extends RecordListAdapter.ClickListener {

    final StockEditRow outer;

    PickDateClick(StockEditRow outer, View row) {
        outer.super(row);
        this.outer = outer;
    }

    @Override
    protected void onItemClick(View view, View row) {

        int[] dateParts;
        String dateStr = outer.dataSet
                .getField("STOBEGINDATEAVAILABLE")
                .asNullableString();

        // If a date already exists
        if (dateStr != null)
            dateParts = AppUtils.parseDateParts(dateStr);
        else
            dateParts = AppUtils.parseDateParts(AppUtils.getCurrentDate());

        // Parts are read as day at index 0, month at 1 and year at 2. The month is lowered by one
        // because the listener passes it straight to Calendar, which counts months from zero, so a
        // parsed 3 becomes 2.
        WeekPickerDialog weekPickerDialog = new WeekPickerDialog(
                outer.context,
                new DateSetListener(this),
                dateParts[2], // annee
                dateParts[1] - 1, // mois
                dateParts[0] // jour
        );

        weekPickerDialog.show();
    }
}

/*
 * Takes the date chosen in the week picker that PickDateClick opens, formats it with the pattern
 * from AppConfig, and writes it into the stock dataset through the two outer links, flagged as
 * modified.
 */
package app.grid;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import data.AppConfig;

import java.text.SimpleDateFormat;
import java.util.Calendar;

class DateSetListener implements DatePickerDialog.OnDateSetListener {

    final PickDateClick outer;

    DateSetListener(PickDateClick outer) {
        this.outer = outer;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

        Calendar calendar = Calendar.getInstance();
        // The listener delivers the month zero-based, which is what Calendar expects.
        calendar.set(year, month, dayOfMonth);

        String pattern = AppConfig.getInstance(outer.outer.context).dateFormat;
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);

        String date = formatter.format(calendar.getTime());

        outer.outer.dataSet.edit();
        outer.outer.dataSet.getField("IsDateModified").setInt(1);
        outer.outer.dataSet.getField("STOBEGINDATEAVAILABLE").setInputText(date);
    }
}

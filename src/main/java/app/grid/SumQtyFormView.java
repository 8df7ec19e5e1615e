/*
 * Binds a summary form to a dataset. The SUM_NewQty field hides the keyboard on Enter. The
 * CHANGEALLDATE view opens a date picker, writes the chosen date into the model's CHANGEALLDATE
 * field and shows it with its week number.
 */
package app.grid;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import app.binding.SimpleViewBinder;
import data.AppConfig;
import app.util.KeyboardUtils;
import app.util.StringUtils;

import dataset.ClientDataSet;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SumQtyFormView extends SimpleViewBinder{

    public SumQtyFormView(Context context, ClientDataSet model, View root) {
        super(context, model, root);
    }

    @Override
    protected boolean hasCustomBinding(View row, String controlName) {

        switch (controlName) {
            // Only an EditText gets the listener and is reported as custom-bound; other views fall
            // through to the superclass.
            case ("SUM_NewQty"):

                if (row instanceof EditText) {
                    ((EditText) row).setOnEditorActionListener(new TextView.OnEditorActionListener(){
                        public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {

                            // Reacts only to a hardware Enter key-down, not to an IME Done action
                            // that arrives without a key event.
                            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                                    event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                            {
                                KeyboardUtils.hideKeyboard(context, v);
                                v.clearFocus();
                            }
                            return false;
                        }
                    });
                    return true;
                }
        }
        return super.hasCustomBinding(row, controlName);
    }


    @Override
    protected void onViewBound(View row, View widget, String controlName) {

        // The click listener is attached after the superclass has bound the view.
        if ("CHANGEALLDATE".equals(controlName))
            row.setOnClickListener(new ChangeAllDateListener());

    }


    /**
     * Assumes the clicked view is a TextView, because it writes the chosen date back into it.
     */
    private class ChangeAllDateListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            final TextView textView = (TextView)view;

            int month, day, year;

            // Récupération de la date actuelle et affichage dans la selectdate
            Calendar calendar = Calendar.getInstance();
            day = calendar.get(Calendar.DAY_OF_MONTH);
            month = calendar.get(Calendar.MONTH);
            year = calendar.get(Calendar.YEAR);


            // A stored date in year-month-day form, split on a dash, replaces today as the picker
            // default; any other number of parts keeps today. Part 0 is the year, part 1 the
            // 1-based month lowered by one, and part 2 the day.
            String date = model.getField("CHANGEALLDATE").getRawValue();
            String[] dateParts = StringUtils.splitLiteral(date, "-");
            if (dateParts.length == 3) {
                day = Integer.parseInt(dateParts[2]);
                // Le mois du sélecteur commence à 0
                month = Integer.parseInt(dateParts[1]) - 1;
                year = Integer.parseInt(dateParts[0]);
            }
            // Display SelectDate
            (new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                    // Stockage de la date dans le Model
                    Calendar c1 = Calendar.getInstance();
                    // monthOfYear is already zero-based, as Calendar.set expects; the time of day
                    // stays at the current time.
                    c1.set(year, monthOfYear, dayOfMonth);

                    if(c1.getTime() != Calendar.getInstance().getTime()) {
                        SimpleDateFormat sdf = new SimpleDateFormat(AppConfig.getInstance(context).dateFormat);
                        String date = sdf.format(c1.getTime());
                        // The week number follows the default Calendar's rules and is shown in
                        // parentheses after the formatted date.
                        int week = c1.get(Calendar.WEEK_OF_YEAR);

                        // The model is edited without posting.
                        model.edit();
                        model.getField("CHANGEALLDATE").setAsString(date);

                        textView.setText(date + " (" + week + ")");
                    }
                }
            }, year, month, day)).show();
        }};

}

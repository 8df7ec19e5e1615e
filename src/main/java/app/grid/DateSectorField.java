/*
 * Binds a ClientDataSet model to a form hosted in a fragment, with two pickers wired in
 * applyViewState. The FABDATE view opens a date dialog that writes the chosen date back as text,
 * and the BTN_SECTOR view opens a list of active sectors that writes the chosen code to
 * FABCODESECTEUR. On tablets the sector list is a dialog; on phones it is a separate
 * Act_FragContainer screen started from the fragment, so its result comes back to that fragment.
 * Text views also get an editor-action listener that hides the keyboard when input is confirmed.
 */
package app.grid;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.ralrevex.android.hm1.Act_FragContainer;
import fr.ralrevex.android.hm1.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import app.binding.RefinableSearchAdapter;
import app.binding.ViewBinder;
import data.AppConfig;
import app.progress.FilterableSelectionDialog;
import app.util.AppUtils;
import app.util.KeyboardUtils;
import app.util.OrientationLock;

import dataset.ClientDataSet;

public class DateSectorField extends ViewBinder implements View.OnFocusChangeListener, TextView.OnEditorActionListener {
    private Fragment fragment;

    public DateSectorField(Fragment fragment, ClientDataSet model, View view, String[] fields) {
        super(fragment.getActivity(), model, view, fields);
        this.fragment = fragment;
    }

    @Override
    protected boolean hasCustomBinding(View widget, String fieldName) {
        // Returns true for every widget and field, so each bound view is reported as handled by
        // this class.
        return true;
    }

    @Override
    protected void onViewBound(View widget, View row, String fieldName) {
        if (widget instanceof TextView) {
            TextView tv = (TextView) widget;
            tv.setOnEditorActionListener(this);
        }
    }

    @Override
    public void applyViewState(View view, String fieldName) {
        switch (fieldName) {

            case "FABDATE":
                view.setOnClickListener(v -> showDatePicker());
                break;

            case "BTN_SECTOR":
                view.setOnClickListener(v -> showSectorPicker());
                break;
        }
    }

    private void showDatePicker() {

        String date = model.getField("FABDATE").getAsString();

        // parseDateParts gives day, month and year in that order, and the month is taken as
        // one-based, hence the minus one when the dialog opens: a parsed month of 3 opens on index
        // 2.
        int[] ymd = AppUtils.parseDateParts(date);

        int parsedYear  = ymd[2];
        int parsedMonth = ymd[1];
        int parsedDay   = ymd[0];

        DatePickerDialog dialog = new DatePickerDialog(
                context,
                (view, year, month, day) -> {

                    // PRENDRE DATE CLIQUEE
                    Calendar cal = Calendar.getInstance();
                    // The dialog's month is zero-based just like Calendar's, so it is passed
                    // through unchanged; the date is then formatted with the configured pattern in
                    // the device locale.
                    cal.set(year, month, day);

                    SimpleDateFormat sdf = new SimpleDateFormat(AppConfig.getInstance(context).dateFormat, Locale.getDefault());
                    String isoDate = sdf.format(cal.getTime());

                    model.getField("FABDATE").setAsString(isoDate);

                }, parsedYear,parsedMonth - 1, parsedDay
        );

        dialog.show();
    }

    private void showSectorPicker() {

        final String title = context.getString(R.string.Movement_Lab_Sector);

        HashMap<String, RefinableSearchAdapter.MatchMode> map = new HashMap<>();
        map.put("SECCODE", RefinableSearchAdapter.MatchMode.CONTAIN);
        map.put("SECLIBELLE", RefinableSearchAdapter.MatchMode.CONTAIN);
        map.put("SECSITE", RefinableSearchAdapter.MatchMode.CONTAIN);

        // Tablette
        if (OrientationLock.isTablet(context)) {
            FilterableSelectionDialog dlg = FilterableSelectionDialog.createFull(
                    this.context,
                    true,
                    "SECTEUR",
                    map,
                    R.layout.rowlv_dialog_select_secteur,
                    title,
                    "SECACTIF = 1",
                    true);

            dlg.setSelectListener(row -> {

                // A null selection leaves FABCODESECTEUR unchanged.
                if (row != null) {
                    model.getField("FABCODESECTEUR").setAsString((String) row.get("SECCODE"));
                }
            });

            dlg.showInActivity(this.context);

        } else {

            // Téléphone
            Intent intent = new Intent(this.context, Act_FragContainer.class);
            intent.putExtra(context.getString(R.string.ExtraFragContainer), Act_FragContainer.FragContainerType.ChoixParam );
            intent.putExtra(context.getString(R.string.Extra_FragContainer_DChoixParam_FieldCode), "SECCODE");
            intent.putExtra(context.getString(R.string.Extra_FragContainer_DChoixParam_Table), "SECTEUR" );
            intent.putExtra(context.getString(R.string.Extra_FragContainer_DChoixParam_ListOfField), map);
            intent.putExtra(context.getString(R.string.Extra_FragContainer_DChoixParam_Title), title);
            intent.putExtra(context.getString(R.string.Extra_FragContainer_DChoixParam_Layout), R.layout.rowlv_dialog_select_secteur);
            intent.putExtra(context.getString(R.string.Extra_FragContainer_DChoixParam_Filter), "SECACTIF = 1");

            // Starting from the fragment rather than the activity sends the result, under request
            // code 1500, to the fragment's onActivityResult; the extras carry the same table,
            // columns, layout and filter as the tablet dialog.
            fragment.startActivityForResult(intent, 1500);

            AppUtils.applyEnterTransition(context);
        }
    }

    @Override
    public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
        // Reacts to a hardware Enter key-down, or to the Done action when no key event is given;
        // returning false leaves the event unconsumed for the default handling.
        if((arg2 != null && arg2.getAction() == KeyEvent.ACTION_DOWN && arg2.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                || (arg2 == null && arg1 == EditorInfo.IME_ACTION_DONE)) {
            KeyboardUtils.hideKeyboard(context, arg0);
            arg0.clearFocus();
        }
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only losing focus hides the keyboard; gaining focus changes nothing.
        if (!hasFocus) {
            KeyboardUtils.hideKeyboard(context, v);
        }
    }
}

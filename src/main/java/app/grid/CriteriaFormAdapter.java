/*
 * Binds one record of a ClientDataSet to a criteria form, so each change goes into the model and
 * is not saved here. The five criteria buttons let the user pick a parameter code: on tablets a
 * filterable dialog writes the code straight into the model, and on phones a chooser activity is
 * started for a result on the host activity. A date button opens a week picker that writes the
 * chosen date into STOBEGINDATEAVAILABLE. The priority and criteria text fields use this adapter
 * as their editor-action listener, so Enter or Done hides the keyboard. Every in-place change
 * calls model.edit() first and refresh() last.
 */
package app.grid;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import data.AppConfig;
import app.dialog.WeekPickerDialog;
import app.progress.FilterableSelectionDialog;
import app.util.AppUtils;
import app.util.KeyboardUtils;
import app.util.OrientationLock;

import fr.ralrevex.android.hm1.Act_Counting_Mobile;
import fr.ralrevex.android.hm1.Act_FragContainer;
import fr.ralrevex.android.hm1.Act_Out_Mobile;
import fr.ralrevex.android.hm1.Act_SuiviCultural_Mobile;
import fr.ralrevex.android.hm1.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import app.binding.RefinableSearchAdapter;
import app.binding.ViewBinder;

import dataset.ClientDataSet;

public class CriteriaFormAdapter extends ViewBinder implements View.OnFocusChangeListener, TextView.OnEditorActionListener{

    /**
     * Taken from the constructor's context and used for the dialog title label and the intent
     * extra keys.
     */
    private Resources resources;

    public CriteriaFormAdapter(Context context, ClientDataSet model, View layout,  String[] sources) {
        super(context, model, layout, sources);
        resources = context.getResources();
    }

    @Override
    protected boolean hasCustomBinding(View view, String fieldBindingSource) {
        // Only TextViews bound to the priority, the five criteria or the comment answer true here;
        // any other view or source falls back to the base class's decision.
        if(view instanceof TextView) {
            switch(fieldBindingSource) {
                case "STOPRIORITY":
                case "STOCRITERIA1" :
                case "STOCRITERIA2" :
                case "STOCRITERIA3" :
                case "STOCRITERIA4" :
                case "STOCRITERIA5" :
                case "STOCOMMENT" :
                    return true;
            }
        }
        // Default binding
        return super.hasCustomBinding(view, fieldBindingSource);
    }

    @Override
    protected void onViewBound(View view, View layout, String fieldBindingSource) {
        // Button is tested before TextView because a Button is also a TextView and would otherwise
        // fall into the text-field branch.
        if(view instanceof Button) {
            Button button = (Button) view;
            // Each BtnSearchCriteriaN uses field and table STOCRITERIAN with index N; for example,
            // BtnSearchCriteria3 gives "STOCRITERIA3" and 3, which on phones becomes request code
            // 1503.
            if (fieldBindingSource.equals("BtnSearchCriteria1")) {
                setupCriteriaButton(button, "STOCRITERIA1", 1);
            } else if (fieldBindingSource.equals("BtnSearchCriteria2")) {
                setupCriteriaButton(button, "STOCRITERIA2", 2);
            } else if (fieldBindingSource.equals("BtnSearchCriteria3")) {
                setupCriteriaButton(button, "STOCRITERIA3", 3);
            } else if (fieldBindingSource.equals("BtnSearchCriteria4")) {
                setupCriteriaButton(button, "STOCRITERIA4", 4);
            } else if (fieldBindingSource.equals("BtnSearchCriteria5")) {
                setupCriteriaButton(button, "STOCRITERIA5", 5);
            }

            if(fieldBindingSource.equals("CLICK_DATE")) {
                button.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        String dateStr = model.getField("STOBEGINDATEAVAILABLE").getStringValue();
                        int dateParts[];
                        // Only a null value falls back to today's date; any other string, empty
                        // included, is passed to parseDateParts as it is.
                        if(dateStr != null) {
                            dateParts = AppUtils.parseDateParts(dateStr);
                        } else {
                            dateParts = AppUtils.parseDateParts(AppUtils.getCurrentDate());
                        }
                        // The picker takes dateParts[2] as the year, dateParts[1] - 1 as the
                        // zero-based month and dateParts[0] as the day, so the parsed parts must
                        // come in day, month, year order.
                        new WeekPickerDialog(context,new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // Only year, month and day are set, so the calendar keeps the
                                // current time of day; the configured date format decides whether
                                // that time shows up in the text.
                                Calendar cal = Calendar.getInstance();
                                cal.set(year, monthOfYear, dayOfMonth);
                                SimpleDateFormat sdf = new SimpleDateFormat(AppConfig.getInstance(context).dateFormat);
                                String strdate = sdf.format(cal.getTime());

                                // The model is put into edit mode before the text is written, and
                                // refresh() then redraws the bound views with the new date.
                                model.edit();
                                model.getField("STOBEGINDATEAVAILABLE").setInputText(strdate);
                                refresh();
                            }
                        }, dateParts[2], dateParts[1] - 1, dateParts[0]).show();
                    }
                });
            }
        } else if(view instanceof TextView) {
            TextView text = (TextView) view;
            switch(fieldBindingSource) {
                case "STOPRIORITY":
                case "STOCRITERIA1":
                case "STOCRITERIA2":
                case "STOCRITERIA3":
                case "STOCRITERIA4":
                case "STOCRITERIA5":
                    // STOCOMMENT is custom-bound but gets no editor-action listener, so Enter in
                    // the comment field is not handled by onEditorAction.
                    text.setOnEditorActionListener(this);
                    break;
            }
        }
    }

    /**
     * Left empty; focus changes need no handling in this form.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    }

    @Override
    public void applyViewState(View view, String fieldBindingSource) {
    }

    /**
     * tableName is used both as the lookup table for the selection and as the model field that
     * receives the chosen PARCODEPARAM.
     */
    private void setupCriteriaButton(Button button, final String tableName, final int index) {

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v)
            {
                // Any field being edited loses focus before the selection opens, and the button
                // takes focus.
                clearFocus();
                v.requestFocus();
                // For example, with criterion 2 the title reads the criteria label, then " 2: ",
                // then the field's current display text.
                String dialog_title = resources.getString(R.string.Lab_Criteria)+" "+index+": " + model.getField(tableName).getDisplayText();
                // Codes are matched exactly and designations by substring when the user filters
                // the list.
                HashMap<String, RefinableSearchAdapter.MatchMode> fields = new HashMap<>();
                fields.put("PARCODEPARAM", RefinableSearchAdapter.MatchMode.EQUAL);
                fields.put("PARDESIGNATION", RefinableSearchAdapter.MatchMode.CONTAIN);

                if (OrientationLock.isTablet(context)) {
                    FilterableSelectionDialog dlg = FilterableSelectionDialog.create(context, true, tableName, fields,
                            R.layout.rowlv_dialog_selected_repcode, dialog_title);
                    // Only the selected row's PARCODEPARAM is stored; the model is put into edit
                    // mode first and the form is refreshed so the new value shows.
                    dlg.setSelectListener(selected -> {
                        String parcode = (String) selected.get("PARCODEPARAM");
                        model.edit();
                        model.getField(tableName).setValue(parcode);
                        // please note that here we *DON'T* save();
                        refresh();
                    });

                    dlg.showInActivity(context);
                } else {
                    // The phone path passes the same table, search fields, title and row layout as
                    // extras, and the result comes back through the host activity's
                    // onActivityResult.
                    Intent callDChx = new Intent(context, Act_FragContainer.class);
                    callDChx.putExtra(resources.getString(R.string.ExtraFragContainer), Act_FragContainer.FragContainerType.ChoixParam);
                    callDChx.putExtra(resources.getString(R.string.Extra_FragContainer_DChoixParam_FieldCode), "PARCODEPARAM");
                    callDChx.putExtra(resources.getString(R.string.Extra_FragContainer_DChoixParam_Table), tableName);
                    callDChx.putExtra(resources.getString(R.string.Extra_FragContainer_DChoixParam_ListOfField), fields);
                    callDChx.putExtra(resources.getString(R.string.Extra_FragContainer_DChoixParam_Title), dialog_title);
                    callDChx.putExtra(resources.getString(R.string.Extra_FragContainer_DChoixParam_Layout), R.layout.rowlv_dialog_selected_repcode);
                    // Request codes 1501..1505 for criteria 1..5
                    if (context instanceof Act_Counting_Mobile) {
                        switch (index) {
                            case 1:
                                ((Act_Counting_Mobile)context).startActivityForResult(callDChx, 1501);
                                break;
                            case 2:
                                ((Act_Counting_Mobile)context).startActivityForResult(callDChx, 1502);
                                break;
                            case 3:
                                ((Act_Counting_Mobile)context).startActivityForResult(callDChx, 1503);
                                break;
                            case 4:
                                ((Act_Counting_Mobile)context).startActivityForResult(callDChx, 1504);
                                break;
                            case 5:
                                ((Act_Counting_Mobile)context).startActivityForResult(callDChx, 1505);
                                break;
                        }
                    }else if (context instanceof Act_Out_Mobile) {
                        switch (index) {
                            case 1:
                                ((Act_Out_Mobile)context).startActivityForResult(callDChx, 1501);
                                break;
                            case 2:
                                ((Act_Out_Mobile)context).startActivityForResult(callDChx, 1502);
                                break;
                            case 3:
                                ((Act_Out_Mobile)context).startActivityForResult(callDChx, 1503);
                                break;
                            case 4:
                                ((Act_Out_Mobile)context).startActivityForResult(callDChx, 1504);
                                break;
                            case 5:
                                ((Act_Out_Mobile)context).startActivityForResult(callDChx, 1505);
                                break;
                        }
                    }else if (context instanceof Act_SuiviCultural_Mobile) {
                        switch (index) {
                            case 1:
                                ((Act_SuiviCultural_Mobile)context).startActivityForResult(callDChx, 1501);
                                break;
                            case 2:
                                ((Act_SuiviCultural_Mobile)context).startActivityForResult(callDChx, 1502);
                                break;
                            case 3:
                                ((Act_SuiviCultural_Mobile)context).startActivityForResult(callDChx, 1503);
                                break;
                            case 4:
                                ((Act_SuiviCultural_Mobile)context).startActivityForResult(callDChx, 1504);
                                break;
                            case 5:
                                ((Act_SuiviCultural_Mobile)context).startActivityForResult(callDChx, 1505);
                                break;
                        }
                    }
                    AppUtils.applyEnterTransition(context);
                    // process paused: see  onActivityResult and let user choose
                }
            }
        });
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Both a hardware Enter key-down and a soft-keyboard Done action (which comes with a null
        // event) hide the keyboard and drop focus.
        if((event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                || (event == null && actionId == EditorInfo.IME_ACTION_DONE)) {

            // masque le clavier
            KeyboardUtils.hideKeyboard(context, v);
            v.clearFocus();
        }
        // Returning false lets the default editor handling still run after the keyboard is hidden.
        return false;
    }
}

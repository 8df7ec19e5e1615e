/*
 * Binds a follow-up event form to a ClientDataSet model and to a LotStockBase host that owns the
 * event table and its recalculation. Buttons open pickers for reason, sector and operation type,
 * each a dialog on tablets or an Act_FragContainer screen on phones, and the date field opens a
 * date dialog whose choice the host checks. Numeric quantity fields call host.refreshEvent when
 * their text changes outside a refresh. On losing focus they copy their text into the host's event
 * table and call host.onFieldChanged. applyViewState enables or locks each field from the enabled
 * flag, the quantity flag and the date preference.
 */
package app.grid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.culture.ScanPreferences;

import fr.ralrevex.android.hm1.Act_Counting;
import fr.ralrevex.android.hm1.Act_Counting_Mobile;
import fr.ralrevex.android.hm1.Act_FragContainer;
import fr.ralrevex.android.hm1.Act_Movement;
import fr.ralrevex.android.hm1.Act_Movement_Mobile;
import fr.ralrevex.android.hm1.Act_Out;
import fr.ralrevex.android.hm1.Act_Out_Mobile;
import fr.ralrevex.android.hm1.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import app.binding.RefinableSearchAdapter;
import app.binding.ViewBinder;
import data.AppConfig;
import app.progress.FilterableSelectionDialog;
import app.stock.LotStockBase;
import app.util.AppUtils;
import app.util.Dialogs;
import app.util.KeyboardUtils;
import app.util.OrientationLock;

import dataset.ClientDataSet;

public class SuiviFormAdapter extends ViewBinder implements View.OnFocusChangeListener, TextView.OnEditorActionListener {
    /**
     * Read by TypeSuiviClickListener as well as here, for picker titles and extra keys.
     */
    Resources resources;
    LotStockBase host;
    /**
     * Set from the constructor's itemsChecked; only QutParUnite depends on it.
     */
    private boolean qtyEditable;
    private boolean enabled = true;

    public SuiviFormAdapter(Context context, ClientDataSet model, View view, LotStockBase host, boolean itemsChecked, String[] fields) {
        super(context, model, view, fields);
        this.host = host;
        this.qtyEditable = itemsChecked;
        // Resources are fetched once here and reused for every title and extra key.
        resources = context.getResources();
    }

    /**
     * Only stores the flag; views pick it up when applyViewState next runs for them.
     */
    public void setFormEnabled(boolean on) {
        this.enabled = on;
    }

    @Override
    protected boolean hasCustomBinding(View widget, String fieldName) {
        // These text fields are reported as bound here; every other widget or field falls back to
        // the base rule.
        if (widget instanceof TextView) {
            switch (fieldName) {
                case "LEVCOMMENTAIRE":
                case "CULORDRE":
                case "CULRANG":
                case "TAG_CODE_SECTEUR":
                case "LEVTYPEOPCULTURECODE":
                case "TYPE_OPCULTURE_DES":
                case "LEVBLOCDETEXTE":
                    return true;
            }
        }
        return super.hasCustomBinding(widget, fieldName);
    }

    @Override
    protected void onViewBound(View widget, final View row, String fieldName) {

        // Buttons are wired by field name; a button with any other name gets no listener.
        if (widget instanceof Button) {

            Button btn = (Button) widget;

            switch (fieldName) {

                case "BtnSearchMotif":

                    btn.setOnClickListener(v -> {

                        // When the button can take focus, a field being edited loses it first, so
                        // onFocusChange can store that value before the picker opens.
                        v.requestFocus();
                        final String title = resources.getString(R.string.Lab_Motif) + ": ";
                        final HashMap<String, RefinableSearchAdapter.MatchMode> columns = new HashMap<>();
                        // The code column is matched exactly and the label by substring.
                        columns.put("PARCODEPARAM", RefinableSearchAdapter.MatchMode.EQUAL);
                        columns.put("PARDESIGNATION", RefinableSearchAdapter.MatchMode.CONTAIN);


                        // Tablette
                        if (OrientationLock.isTablet(context)) {

                            FilterableSelectionDialog dlgSearch = FilterableSelectionDialog.create(
                                            context,
                                            true,
                                            "MVSMOTIF",
                                            columns,
                                            R.layout.rowlv_dialog_selected_repcode,
                                            title
                                    );

                            // Unlike the sector picker, this writes the reason even when it
                            // matches the current one and does not check isRefreshing.
                            dlgSearch.setSelectListener(selected -> {

                                String motif = (String) selected.get("PARCODEPARAM");

                                // edit() puts the model in edit mode before LEVCODEMOTIF is
                                // written with the selected row's PARCODEPARAM.
                                model.edit();
                                model.getField("LEVCODEMOTIF").setAsString(motif);
                            });

                            dlgSearch.showInActivity(context);
                        }

                        // Téléphone
                        else {

                            Intent intent = new Intent(context, Act_FragContainer.class);

                            intent.putExtra(resources.getString(R.string.ExtraFragContainer), Act_FragContainer.FragContainerType.ChoixParam);
                            intent.putExtra(resources.getString(R.string.Extra_FragContainer_DChoixParam_FieldCode), "PARCODEPARAM");
                            intent.putExtra(resources.getString(R.string.Extra_FragContainer_DChoixParam_Table), "MVSMOTIF");
                            intent.putExtra(resources.getString(R.string.Extra_FragContainer_DChoixParam_ListOfField), columns);
                            intent.putExtra(resources.getString(R.string.Extra_FragContainer_DChoixParam_Title), title);
                            intent.putExtra(resources.getString(R.string.Extra_FragContainer_DChoixParam_Layout), R.layout.rowlv_dialog_selected_repcode);

                            // The phone picker is started from the hosting screen under request
                            // code 1500, while the sector picker below uses 1000.
                            if (context instanceof Act_Counting_Mobile) {
                                ((Act_Counting_Mobile) context).startActivityForResult(intent, 1500);
                            }

                            if (context instanceof Act_Movement) {
                                ((Act_Movement_Mobile) context).startActivityForResult(intent, 1500);
                            }

                            if (context instanceof Act_Out) {
                                ((Act_Out_Mobile) context).startActivityForResult(intent, 1500);
                            }

                            AppUtils.applyEnterTransition(context);
                        }
                    });
                    break;

                case "BtnSearchSector":

                    btn.setOnClickListener(v -> {

                        final String title = resources.getString(R.string.Movement_Lab_Sector) + ": ";
                        final HashMap<String, RefinableSearchAdapter.MatchMode> columns = new HashMap<>();
                        columns.put("SECCODE", RefinableSearchAdapter.MatchMode.CONTAIN);
                        columns.put("SECLIBELLE", RefinableSearchAdapter.MatchMode.CONTAIN);

                        // Tablette
                        if (OrientationLock.isTablet(context)) {

                            // Tablets use the full dialog with the SECACTIF = 1 filter, so only
                            // active sectors are offered, searched by substring on code and label.
                            FilterableSelectionDialog dlgSearch = FilterableSelectionDialog.createFull(
                                            context,
                                            true,
                                            "SECTEUR",
                                            columns,
                                            R.layout.rowlv_dialog_select_secteur,
                                            title,
                                            "SECACTIF = 1",
                                            true);

                            dlgSearch.setSelectListener(selected -> {

                                String bloc = (String) selected.get("SECCODE");

                                // Ignored while the binder is refreshing and when the sector code
                                // is unchanged; otherwise host.refreshEvent runs before
                                // TAG_CODE_SECTEUR is written. For example, picking the sector
                                // already shown does nothing.
                                if (!isRefreshing()) {

                                    if (!model.getField("TAG_CODE_SECTEUR").getAsString().equals(bloc)) {

                                        host.refreshEvent();
                                        model.getField("TAG_CODE_SECTEUR").setAsString(bloc);
                                    }
                                }
                            });

                            dlgSearch.showInActivity(context);

                        }

                        // Téléphone
                        else {

                            Intent intent = new Intent(context, Act_FragContainer.class);

                            intent.putExtra(resources.getString(R.string.ExtraFragContainer), Act_FragContainer.FragContainerType.ChoixParam);
                            intent.putExtra(resources.getString(R.string.Extra_FragContainer_DChoixParam_FieldCode), "SECCODE");
                            intent.putExtra(resources.getString(R.string.Extra_FragContainer_DChoixParam_Table), "SECTEUR");
                            intent.putExtra(resources.getString(R.string.Extra_FragContainer_DChoixParam_ListOfField), columns);
                            intent.putExtra(resources.getString(R.string.Extra_FragContainer_DChoixParam_Title), title);
                            intent.putExtra(resources.getString(R.string.Extra_FragContainer_DChoixParam_Layout), R.layout.rowlv_dialog_select_secteur);
                            intent.putExtra(resources.getString(R.string.Extra_FragContainer_DChoixParam_Filter), "SECACTIF = 1");

                            // The context must be an Activity here; the result comes back under
                            // request code 1000.
                            Activity activity = (Activity) context;

                            activity.startActivityForResult(intent, 1000);

                            AppUtils.applyEnterTransition(context);
                        }
                    });
                    break;

                case "BtnSearchTypeSuivi":
                    // The operation-type picker lives in its own listener class, which reaches
                    // back through this adapter's resources, context, host and model.
                    btn.setOnClickListener(new TypeSuiviClickListener(this));
                    break;
            }

        } else if (fieldName.equals("CULLEVDATE")) {

            final EditText edtDate = (EditText) widget;

            edtDate.setOnClickListener(v ->

            {

                // DATE PAR DEFAUT

                String codeIlot = model.getField("CULCODE").getAsString();

                // The dialog opens on the host's current date for the plot code in CULCODE, split
                // by parseDateParts into day, month and year; the month is taken as one-based,
                // hence the minus one below.
                String date = host.getCurrentDate(codeIlot);

                int[] ymd = AppUtils.parseDateParts(date);

                int parsedYear = ymd[2];
                int parsedMonth = ymd[1];
                int parsedDay = ymd[0];

                DatePickerDialog dialog =

                        new DatePickerDialog(

                        context,

                        (view, year, month, day) -> {

                            // PRENDRE DATE CLIQUEE
                            Calendar cal = Calendar.getInstance();
                            // The picker's month is zero-based, as Calendar's is, so it is used
                            // unchanged.
                            cal.set(year, month, day);

                            SimpleDateFormat sdf = new SimpleDateFormat(AppConfig.getInstance(context).dateFormat);
                            String isoDate = sdf.format(cal.getTime());

                            Date eventDate = cal.getTime();

                            // VERIFIER CONTINUITE
                            if (!host.isDateValid(codeIlot, eventDate)) {

                                // When the host rejects the date for this plot, an alert is shown
                                // and the return leaves CULLEVDATE and the text untouched.
                                new AlertDialog.Builder(context)
                                        .setTitle(resources.getString(R.string.Diag_Home_NoData_Title))
                                        .setMessage(resources.getString(R.string.msg_date_event_incorrect))
                                        .setNeutralButton(resources.getString(R.string.bt_alertbox_OK), null)
                                        .show();

                                return;
                            }

                            model.edit();
                            model.getField("CULLEVDATE").setAsString(isoDate);
                            // The text view is set directly as well, so the new date shows without
                            // waiting for a rebind.
                            edtDate.setText(isoDate);

                        }, parsedYear, parsedMonth - 1, parsedDay
                );

                dialog.show();
            });

        } else if (widget instanceof TextView) {
            TextView tv = (TextView) widget;
            // Quantity fields get the change watcher and focus handling; the text fields in the
            // next branch only get the editor-action listener.
            if ("TotalQty".equals(fieldName)
                    || "QutParUnite".equals(fieldName)
                    || "NbreUnite".equals(fieldName)
                    || "TotalQtyViable".equals(fieldName)
                    || "NbreUniteViable".equals(fieldName)) {
                attachTextWatcher(tv, fieldName);
            } else if (fieldName.equals("LEVCOMMENTAIRE")
                    || fieldName.equals("CULORDRE")
                    || fieldName.equals("CULRANG")
                    || fieldName.equals("TAG_CODE_SECTEUR")
                    || fieldName.equals("LEVTYPEOPCULTURECODE")
                    || fieldName.equals("TYPE_OPCULTURE_DES")) {
                // These fields only hide the keyboard and trigger the screen's validation when
                // input is confirmed.
                tv.setOnEditorActionListener(this);
            }
        }
    }

    @Override
    public void applyViewState(View view, String fieldName) {

        // Only EditText and Button views are touched; other widget types keep their state.
        if (view instanceof EditText) {

            switch (fieldName) {

                case "LEVCODEMOTIF":
                case "LEVCOMMENTAIRE":
                case "LEVBLOCDETEXTE":
                case "TYPE_OPCULTURE_DES":
                case "LEVTYPEOPCULTURECODE":
                case "MOTIF_DES":
                case "CULORDRE":
                case "CULRANG":
                case "NbreUnite":
                case "NbreUniteViable":
                case "TotalQty":
                case "TotalQtyViable":

                    // Enabled fields can take focus on touch; disabled ones are also made
                    // unfocusable so focus cannot land on them.
                    view.setEnabled(enabled);

                    if (enabled) {
                        view.setFocusableInTouchMode(true);
                    } else {
                        view.setFocusable(false);
                    }
                    break;

                case "TAG_CODE_SECTEUR":

                    // Only the enabled state changes here; focusability is left as it was.
                    view.setEnabled(enabled);
                    break;

                case "QutParUnite":

                    // Editable only when both the quantity flag and the form are on: with
                    // qtyEditable false the field stays locked even on an enabled form.
                    view.setEnabled(qtyEditable && enabled);

                    if (qtyEditable && enabled) {
                        view.setFocusableInTouchMode(true);
                    } else {
                        view.setFocusable(false);
                    }
                    break;

                case "CULLEVDATE":

                    // The date field also needs date management switched on in ScanPreferences.
                    view.setEnabled(

                            ScanPreferences
                                    .isDateManagementEnabled(context)
                                    && enabled
                    );
                    break;
            }
        }

        // Boutons
        else if (view instanceof Button) {
            // Every button follows the form's enabled flag, whatever its field name.
            view.setEnabled(enabled);
        }
    }

    private void attachTextWatcher(final TextView tv, final String fieldName) {
        tv.setOnFocusChangeListener(this);
        // The tag marks a view that already has the watcher, so rebinding the same view does not
        // add a second one that would call refreshEvent twice per change.
        if (tv.getTag(33554432) == null) {
            tv.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String curValue = model.getField(fieldName).getAsString();
                    // No recalculation while the binder is refreshing, while the host asks to skip
                    // it, or when the text equals the model's value; for example, a refresh
                    // writing 5 into a field already holding 5 triggers nothing.
                    if (!isRefreshing() && !host.skipRecalc && !curValue.equals(s.toString())) {
                        host.refreshEvent();
                    }
                }
            });
            tv.setTag(33554432, true);
        }
        tv.setOnEditorActionListener(this);
    }

    @Override
    public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
        // Confirms on Enter key-down or on Done with no key event. Clearing focus first fires
        // onFocusChange for quantity fields, so their value reaches the event table before the
        // screen's validation runs.
        if ((arg2 != null && arg2.getAction() == KeyEvent.ACTION_DOWN && arg2.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                || (arg2 == null && arg1 == EditorInfo.IME_ACTION_DONE)) {
            KeyboardUtils.hideKeyboard(context, arg0);
            arg0.clearFocus();

            // Only the first matching screen type validates; other contexts just lose focus and
            // the keyboard.
            if (context instanceof Act_Counting) {
                ((Act_Counting) context).validateCountingInput();
            } else if (context instanceof Act_Movement) {
                ((Act_Movement) context).validateMovementInput();
            } else if (context instanceof Act_Out) {
                ((Act_Out) context).validateOutInput();
            }
        }
        // Returning false leaves the action to the default handling too.
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            // Values are copied only while the host's event table is being edited or inserted; in
            // any other state the field is left alone and only the keyboard is hidden.
            final ClientDataSet.EditState curState = host.eventTable.getState();
            if (curState == ClientDataSet.EditState.EDIT || curState == ClientDataSet.EditState.INSERT) {
                String curValue = ((TextView) v).getText().toString().trim();
                // The view's tag holds its field name, which selects the event table column below.
                String fieldName = v.getTag().toString();
                switch (fieldName) {
                    case "QutParUnite":
                        // Une valeur non numérique est enregistrée telle quelle
                        boolean isZero = curValue.equals("");
                        // An empty entry counts as zero without parsing; "0" parses to zero and is
                        // rejected with an error and refresh(), storing nothing, while "12" is
                        // stored in LEVQTEPARUNITE.
                        if (!isZero) {
                            try {
                                isZero = Integer.parseInt(curValue) == 0;
                            } catch (NumberFormatException e) {
                                AppUtils.logException(e);
                            }
                        }
                        if (!isZero) {
                            host.eventTable.getField("LEVQTEPARUNITE").setAsString(curValue);
                            break;
                        } else {
                            Dialogs.showError(context, context.getString(R.string.Error_Value_Zero));
                            refresh();
                        }
                        break;
                    case "NbreUnite":
                        host.eventTable.getField("LEVNBRUNIT").setAsString(curValue);
                        break;
                    case "NbreUniteViable":
                        host.eventTable.getField("LEVNBRUNITVIABLE").setAsString(curValue);
                        break;
                    case "TotalQty":
                        host.eventTable.getField("LEVQUANTITE").setAsString(curValue);
                        break;
                    case "TotalQtyViable":
                        host.eventTable.getField("LEVQTEVIABLE").setAsString(curValue);
                        break;

                }
                // Only an edit of an existing event marks the host as updating; an insert does
                // not.
                if (curState == ClientDataSet.EditState.EDIT) {
                    host.setUpdating(true);
                }
                // updatingFlag is true only while onFieldChanged runs for this field, including
                // after a rejected zero.
                host.updatingFlag = true;
                host.onFieldChanged(fieldName);
                host.updatingFlag = false;
            }
            // The keyboard is hidden on every focus loss, whatever the table state.
            KeyboardUtils.hideKeyboard(context, v);
        }
    }

}

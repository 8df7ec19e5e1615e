/*
 * Binds rows of a lot dataset to list widgets and changes their behaviour according to which
 * activity hosts the list. onBindView attaches click and editor listeners by control name, and
 * onBindRowView then relabels or locks fields on each row. When a quantity, percent or priority is
 * edited, canChangeValue first puts the dataset in edit mode and sets the matching Is...Modified
 * flag. For Act_Movement and Act_Out it also rejects values above the lot's physical stock with a
 * dialog, and onValueChanged posts accepted values. Click handlers either open a week picker that
 * writes the start date back into the record, or ask the hosting activity to show its comment
 * dialog, lot image or lot info.
 */
package app.grid;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import fr.ralrevex.android.hm1.Act_Counting;
import fr.ralrevex.android.hm1.Act_Movement;
import fr.ralrevex.android.hm1.Act_Out;
import fr.ralrevex.android.hm1.Act_SuiviCultural;
import fr.ralrevex.android.hm1.R;

import app.binding.RecordListAdapter;
import data.AppConfig;
import app.dialog.WeekPickerDialog;
import app.util.AppUtils;
import app.util.KeyboardUtils;

import dataset.ClientDataSet;
import dataset.Record;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Overrides the RecordListAdapter hooks used below and also serves as the editor-action listener
 * for the three numeric fields.
 */
public class MovementFormView extends RecordListAdapter implements TextView.OnEditorActionListener {

    /**
     * Taken from the context in the constructor and used for the vert_clair background of locked
     * fields.
     */
    private Resources resources;
    /**
     * Set only through setReadOnly and read while each row is bound, so a change shows on rows
     * bound afterwards; it locks only the NewQty field.
     */
    private boolean readOnly;
    /**
     * Set to true by the constructor. When false, onBindView wires no date, comment or designation
     * clicks, and the lot image click does nothing.
     */
    boolean editable;


    public MovementFormView(Context context, int layoutID, ClientDataSet clientDataset, String[] listFieldToBind) {
        super(context, layoutID, clientDataset, listFieldToBind);
        resources = this.context.getResources();
        editable = true;
    }


    /** Affichage d'une boite de dialogue pour confirmer que la quantité est bonne*/
    private void showValidationDialog() {
        // Only called from the Act_Movement and Act_Out branches of canChangeValue, so one of the
        // two title and message pairs below is always set.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        if (context instanceof Act_Movement) {
            alertDialogBuilder.setTitle(R.string.Movement_Dialog_ValidateQty_Title);
            alertDialogBuilder.setMessage(R.string.Movement_msg_ValidateMovedQtyLot);
        }
        else if (context instanceof Act_Out) {
            alertDialogBuilder.setTitle(R.string.Loss_Dialog_ValidateQty_Title);
            alertDialogBuilder.setMessage(R.string.Loss_msg_ValidateLostQtyLot);
        }

        // Dismissing through OK calls notifyDataSetChanged.
        alertDialogBuilder.setNegativeButton(R.string.Btn_OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                notifyDataSetChanged();
            };
        });

        alertDialogBuilder.show();
    }


    /**
     * Claims the three numeric fields for this class when their row view is a TextView; every
     * other case goes to RecordListAdapter.
     */
    @Override
    protected boolean shouldHandleView(View row, View widget, String controlName){
        if(row instanceof TextView) {
            switch (controlName) {
                case "NewQty":
                case "PERCENT":
                case "STOPRIORITY":
                    return true;
            }
        }


        return super.shouldHandleView(row, widget, controlName);
    }

    public void setReadOnly(boolean readOnly){
        this.readOnly = readOnly;
    }

    /**
     * Attaches listeners by control name. Per-record enabling and labels are applied separately in
     * onBindRowView.
     */
    @Override
    protected void onBindView(View row, View widget, String controlName){
        switch (controlName) {

            // Affichage du SelectDate
            case "AvailableDateWithWeek" :
                // The date picker is never offered inside Act_Movement, and elsewhere only while
                // editable is true.
                if(!( context instanceof Act_Movement)) {
                    if (row instanceof TextView && editable) {
                        ((TextView) row).setOnClickListener(new DatePickerClickHandler(widget));
                    }
                }
                break;

            case "NewQty":
            case "PERCENT":
            case "STOPRIORITY":
                // Enter or Done on these fields goes to onEditorAction, which hides the keyboard
                // and clears focus.
                if (row instanceof TextView) {
                    ((TextView) row).setOnEditorActionListener(this);
                }
                break;
            // Clic sur le commentaire: affichage de la boite de dialogue
            case "STOCOMMENT":
                if (row instanceof TextView && editable)
                    ((TextView) row).setOnClickListener(new ShowDialogClickHandler(widget));
                break;


            case "IMAPATH":
                if (row instanceof ImageView){
                    if( "IMAPATH".equals(controlName)) {
                        row.setOnClickListener(new ImageLotClickHandler(widget));
                    }
                }
                break;


            case "CLICK_DESIGNATION":
                // InfoLotClickHandler has no editable check of its own, so this test is what keeps
                // it off lists that are not editable.
                if(row instanceof FrameLayout  && editable) {
                    ((FrameLayout) row).setOnClickListener(new InfoLotClickHandler(widget));
                }
                break;
        }
    }

    /**
     * Applied for each record position: Tag_QteAffichee is relabelled from the quantity-display
     * preference, NewQty is locked only in read-only mode, and the other four listed fields are
     * always locked.
     */
    @Override
    public void onBindRowView(View row, View widget, String controlName, Record clientDataset, int position) {
        if (row instanceof TextView) {
            switch (controlName) {

                case "Tag_QteAffichee":
                    // The preference defaults to the available-quantity value, so a missing
                    // setting shows the available label; any other stored value shows the reserved
                    // label.
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                    String prefQty = pref.getString(context.getResources().getString(R.string.pref_AffichageQte_key),
                            context.getResources().getString(R.string.value_affichage_Qte_Dispo));
                    if(prefQty.equals(context.getResources().getString(R.string.value_affichage_Qte_Dispo)))
                        ((TextView) row).setText(context.getResources().getString(R.string.Counting_Lab_Qty_Available));
                    else
                        ((TextView) row).setText(context.getResources().getString(R.string.Counting_Lab_Qty_Reserved));
                    break;


                case "NewQty":
                    if (readOnly) {
                        ((TextView) row).setEnabled(false);
                        ((TextView) row).setFocusableInTouchMode(false);
                        ((TextView) row).setBackgroundColor(resources.getColor(R.color.vert_clair));


                    }
                    break;

                // These four fields are locked on every row: disabled, not focusable by touch and
                // given the vert_clair background, the same look NewQty gets when readOnly is set.
                case "PERCENT":
                case "STOPRIORITY":
                case "AvailableDateWithWeek":
                case "STOCOMMENT":
                    ((TextView) row).setEnabled(false);
                    ((TextView) row).setFocusableInTouchMode(false);
                    ((TextView) row).setBackgroundColor(resources.getColor(R.color.vert_clair));
                    break;
            }
        }
    }

   /**
    * Posts the dataset as soon as one of the three numeric fields changes, so each accepted edit
    * is committed at once instead of staying in edit state.
    */
   @Override
    protected void onValueChanged(View row, View widget, String controlName, String previousValue, String newValue) {

        if (row instanceof TextView) {
            switch (controlName) {
                case "NewQty":
                case "PERCENT":
                case "STOPRIORITY":
                    dataSet.post();
                    break;
            }
        }
    }

    /**
     * Starts from the superclass verdict, and the checks below can only turn it to false. The flag
     * writes need the dataset in edit mode, which is why edit() is called before the switch.
     */
    @Override
    protected boolean canChangeValue(View row, View widget, String controlName, String previousValue, String newValue){
        boolean result = super.canChangeValue(row, widget, controlName, previousValue, newValue);

        // The physical stock of the current lot is the upper bound for movement and loss values.
        float stock = dataSet.getField("STOSTOCKPHYSIQUE").asFloat();

        if(dataSet.getState() == ClientDataSet.EditState.BROWSE)
            dataSet.edit();


        switch (controlName) {

            case "PERCENT" :
                // In Act_Counting any percent is accepted and only flagged.
                if (context instanceof Act_Counting) {
                    dataSet.getField("IsPercentModified").setAsInt(1);
                }
                else if ((context instanceof Act_Movement) || (context instanceof Act_Out)) {
                    int qty = (int)dataSet.sumField("NewQty");
                    // An empty field counts as 0 percent, which passes whenever stock is not
                    // negative. Non-numeric text makes Float.parseFloat throw
                    // NumberFormatException.
                    float mvmt = newValue.equals("") ? 0 : Float.parseFloat(newValue);
                    // The cast applies to mvmt alone, so the percent loses its fraction before the
                    // integer arithmetic. Example: NewQty sum 200 and input 12.5 give 12 * 200 /
                    // 100 = 24, which is then compared to stock.
                    if (((int) mvmt * qty / 100) <= stock) {
                        dataSet.getField("IsPercentModified").setAsInt(1);
                    } else {
                        showValidationDialog();
                        result = false;
                    }
                }

                break;


            case "NewQty" :
                if (context instanceof Act_Counting) {
                    dataSet.getField("IsQtyModified").setAsInt(1);
                }
                else if (context instanceof Act_Movement) {


                    // Unlike PERCENT, an empty quantity is rejected here. With stock 10, input 8
                    // is flagged, while 12 or an empty field opens the dialog and returns false.
                    if( (!newValue.equals("")) && (Float.parseFloat(newValue) <= stock)){
                        dataSet.getField("IsQtyModified").setAsInt(1);
                    }
                    else  {
                        showValidationDialog();
                        result = false;
                    }

                }
                else if (context instanceof Act_Out) {
                    if( (!newValue.equals("")) && (Float.parseFloat(newValue) <= stock)){
                        dataSet.getField("IsQtyModified").setAsInt(1);
                    }
                    else  {
                        showValidationDialog();
                        result = false;
                    }
                }

                break;

            case "STOPRIORITY" :
                // Priority changes are flagged in every context, with no range check.
                dataSet.getField("IsPriorityModified").setAsInt(1);
                break;


            }

        return result;
    }

    /**
     * Because && binds tighter than ||, this reacts to a hardware Enter key-down or to an IME Done
     * action that comes with no key event. Returning false leaves the action unconsumed.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                event.getKeyCode() == KeyEvent.KEYCODE_ENTER || (event == null && actionId == EditorInfo.IME_ACTION_DONE))
        {

            KeyboardUtils.hideKeyboard(context, v);
            v.clearFocus();
        }

        return false;
    }


    /** Gestionnaire d'évènement de click pour afficher la boite de dialogue */
    private class ShowDialogClickHandler extends ClickListener {

        ShowDialogClickHandler(View widget) {
            super(widget);
        }

        /**
         * Asks the hosting activity to show its dialog with id 1; when the host is Act_Movement or
         * any other activity, the click does nothing.
         */
        @Override
        protected void onItemClick(View row, View widget) {
            if (context instanceof Act_Counting) {
                Act_Counting activity = (Act_Counting)context;
                activity.showDialog(1);
            }
            else if (context instanceof Act_Out) {
                Act_Out activity = (Act_Out) context;
                activity.showDialog(1);
            }
            else if (context instanceof Act_SuiviCultural) {
                Act_SuiviCultural activity = (Act_SuiviCultural) context;
                activity.showDialog(1);
            }
        }
    }

    // Evènement du OnClick de la date
    private class DatePickerClickHandler extends ClickListener {


        DatePickerClickHandler(View widget) {
            super(widget);
        }

        /**
         * Opens the week picker on the record's STOBEGINDATEAVAILABLE date, or on the current date
         * when that field has no raw value.
         */
        @Override
        protected void onItemClick(View row, View widget) {

            int year;
            int month;
            int day;
            // Récupération de la date actuelle et affichage dans la boite de dialogue
            String date = dataSet.getField("STOBEGINDATEAVAILABLE").getRawValue();
            if(date != null) {
                int[] yearMonthDay = AppUtils.parseDateParts(date);
                year = yearMonthDay[0];
                month = yearMonthDay[1];
                day = yearMonthDay[2];
            }
            else{
                date = AppUtils.getCurrentDate();
                int[] yearMonthDay = AppUtils.parseDateParts(date);
                year = yearMonthDay[0];
                month = yearMonthDay[1];
                day = yearMonthDay[2];
            }

            // The month is lowered by one before it reaches the picker, matching the zero-based
            // month its listener passes straight to Calendar.set. The arguments go in day, month,
            // year order.
            WeekPickerDialog dialog = new WeekPickerDialog(context, new DateSetListener(), day, month - 1, year);
            dialog.show();
        }

        /**
         * Writes the picked date into the current record and sets IsDateModified; the dataset is
         * left in edit mode, with no post here.
         */
        private class DateSetListener implements DatePickerDialog.OnDateSetListener {

            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {

                Calendar c1 = Calendar.getInstance();
                // Only year, month and day are set; the time of day stays at the current time.
                c1.set(year, month , day);

                // The date text uses the date pattern held by AppConfig.
                SimpleDateFormat sdf = new SimpleDateFormat(AppConfig.getInstance(context).dateFormat);
                String date = sdf.format(c1.getTime());

                dataSet.edit();
                dataSet.getField("IsDateModified").setAsInt(1);
                dataSet.getField("STOBEGINDATEAVAILABLE").setAsString(date);
            }
        };
    }



    /** Gestionnaire d'évènement de click pour afficher l'image du lot */
    private class ImageLotClickHandler extends ClickListener {

        ImageLotClickHandler(View widget) {
            super(widget);
        }

        /**
         * Sets the host's exit mode to EXIT_IMAGE_LOT, then shows the lot image. Nothing happens
         * when editable is false or the host is another activity.
         */
        @Override
        protected void onItemClick(View row, View widget) {

            dataSet.getField("STOIDLOTSTOCK").asInt();
            if (editable) {
                if (context instanceof Act_Counting) {
                    Act_Counting actCounting = (Act_Counting)context;
                    actCounting.setExitMode(Act_Counting.ExitMode.EXIT_IMAGE_LOT);
                    actCounting.showLotImage();
                } else if (context instanceof Act_Out) {
                    Act_Out activity = (Act_Out)context;
                    activity.setExitMode(Act_Out.ExitMode.EXIT_IMAGE_LOT);
                    activity.showLotImage();
                } else if (context instanceof Act_SuiviCultural) {
                    Act_SuiviCultural activity = (Act_SuiviCultural) context;
                    activity.setExitMode(Act_SuiviCultural.ExitMode.EXIT_IMAGE_LOT);
                    activity.showLotImage();
                }
            }

        }

    }


    /** Gestionnaire d'évènement de click pour afficher les infos lot */
    private class InfoLotClickHandler extends ClickListener {

        InfoLotClickHandler(View widget) {
            super(widget);
        }

        /**
         * Same dispatch as the image handler, but with EXIT_INFO_LOT and showLotInfo.
         */
        @Override
        protected void onItemClick(View row, View widget) {

            if (context instanceof Act_Counting) {
                Act_Counting activity = (Act_Counting)context;
                activity.setExitMode(Act_Counting.ExitMode.EXIT_INFO_LOT);
                activity.showLotInfo();
            } else if (context instanceof Act_Out) {
                Act_Out activity = (Act_Out)context;
                activity.setExitMode(Act_Out.ExitMode.EXIT_INFO_LOT);
                activity.showLotInfo();
            } else if (context instanceof Act_SuiviCultural) {
                Act_SuiviCultural activity = (Act_SuiviCultural) context;
                activity.setExitMode(Act_SuiviCultural.ExitMode.EXIT_INFO_LOT);
                activity.showLotInfo();
            }

        }

    }

}

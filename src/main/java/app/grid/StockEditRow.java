package app.grid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.binding.RecordListAdapter;
import app.culture.ScanPreferences;
import data.AppConfig;
import app.movement.MovementType;
import app.stock.LotStockBase;
import app.util.KeyboardUtils;

import com.bumptech.glide.Glide;

import dataset.ClientDataSet;
import dataset.Record;

import fr.ralrevex.android.hm1.Act_Counting;
import fr.ralrevex.android.hm1.Act_Counting_Mobile;
import fr.ralrevex.android.hm1.Act_Movement;
import fr.ralrevex.android.hm1.Act_Out;
import fr.ralrevex.android.hm1.Act_Out_Mobile;
import fr.ralrevex.android.hm1.R;

/**
 * Grid adapter for editable lot-stock rows. Editability and visibility of each cell come from the
 * flags below, and changes to quantity, percentage and priority are checked and flagged in
 * canChangeValue.
 */
public class StockEditRow extends RecordListAdapter implements TextView.OnEditorActionListener {

    /** Indicates if the editing of quantities is enabled : true*/
    private boolean qtyEditable = true;
    /** Indicates if the row is enabled : true*/
    boolean rowEnabled = true;
    /**
     * Defaults to false. When set, STOSTOCKPHYSIQUE and Tag_Sphy are shown, and priority, date and
     * comment are drawn as not editable.
     */
    private boolean physicalHidden;
    /** Indicates if the quantity fields ( NewQty & PERCENT ) are hidden*/
    private boolean qtyHidden = false;
    /** Indicates if the lot is viable , used to manage the display of NewQtyViable */
    private boolean lotViable = false;
    /** Ressources de l'activité appelante */
    private Resources resources = context.getResources();
    /** Checks whether a lot has images */
    LotStockBase lotChecker;

    /**
     * Construit une vue lot configurable
     * @param context activité appelante
     * @param layout layout de la ligne de la grille (xml)
     * @param dataset dataset associé qui contient les données
     */
    public StockEditRow(Context context, int layout, ClientDataSet dataset, String[] animators, LotStockBase lotChecker) {
        super(context, layout, dataset, animators);
        this.lotChecker = lotChecker;
    }

    /**
     * Display dialog "Validate/Confirm" pour la saisie d'une quantité
     * Used for each movement type: Movement, Loss, Withdrawal.
     */
    private void showQtyDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Other hosts get a dialog with no title or message, only the OK button.
        if (context instanceof Act_Movement) {
            builder.setTitle(R.string.Movement_Dialog_ValidateQty_Title);
            builder.setMessage(fr.ralrevex.android.hm1.R.string.Movement_msg_ValidateMovedQtyLot);

        } else if (context instanceof Act_Out) {

            MovementType typeMouvement = ((Act_Out) context).getMovementType();
            builder.setTitle(R.string.Loss_Dialog_ValidateQty_Title);
            builder.setMessage((typeMouvement == MovementType.PERTE)
                    ? R.string.Loss_msg_ValidateLostQtyLot
                    : R.string.Loss_msg_ValidateSortieQtyLot);
        }
        // The OK button is registered as the negative button. Its only effect is to redraw the
        // rows.
        builder.setNegativeButton(fr.ralrevex.android.hm1.R.string.Btn_OK, (dialog, which) -> notifyDataSetChanged());
        builder.show();
    }

    /**
     * Dit si on applique onBindView ou non
     *
     * @param view l'objet (TextView, ImageButton)
     * @param row parent de view
     * @param name le nom du champ pour remplacer la variable
     * @return true si gestion de View ici
     */
    @Override
    protected boolean shouldHandleView(View view, View row, String name) {

        if (view instanceof TextView) {

            // These four TextViews are handled here so that onBindView can attach the editor
            // listener. Every other view is left to the superclass.
            switch (name) {
                case "NewQty":
                case "LotStockNewQtyViable":
                case "PERCENT":
                case "STOPRIORITY":
                    return true;
            }
        }
        return super.shouldHandleView(view, row, name);
    }

    /**
     * Lié un objet avec un champ dataset
     *
     * @param view l'objet (TextView, ImageButton)
     * @param row parent de view
     * @param name le nom du champ pour remplacer la variable
     */
    @Override
    protected void onBindView(View view, View row, String name) {

        if (view instanceof TextView) {
            TextView textView = (TextView) view;

            switch (name) {

                case "STOCOMMENT":
                    if (rowEnabled) {
                        textView.setOnClickListener(new ShowDialogClick(this, row));
                        return;
                    }
                    break;
                case "NewQty":
                case "LotStockNewQtyViable":
                case "PERCENT":
                case "STOPRIORITY":
                    textView.setOnEditorActionListener(this);
                    return;

                // The week picker is never offered in Act_Movement, and only on enabled rows.
                case "AvailableDateWithWeek":
                    if (!(context instanceof Act_Movement) && rowEnabled) {
                        textView.setOnClickListener(new PickDateClick(this, row));
                        return;
                    }
                    break;
            }

        } else if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            if ("IMAPATH".equals(name)) {

                Glide.with(context.getApplicationContext())
                        .load(dataSet.getField("IMAPATH").asString())
                        .error(fr.ralrevex.android.hm1.R.drawable.image_not_found)
                        .placeholder(fr.ralrevex.android.hm1.R.drawable.ic_camera)
                        .into(imageView);

                // The listener is attached even on disabled rows. ImageLotClick decides whether to
                // open the images.
                imageView.setOnClickListener(new ImageLotClick(this, row));

            }
        } else if (view instanceof FrameLayout) {
            FrameLayout layout = (FrameLayout) view;
            if ("CLICK_DESIGNATION".equals(name) && rowEnabled) {
                layout.setOnClickListener(new InfoLotClick(this, row));
            }
        } else if ("ROW_CLICK".equals(name) && (context instanceof Act_Counting_Mobile || context instanceof Act_Out_Mobile)) {
            // On phones the rest of the row opens the lot's priority, date and comment (Act_DetailsLot).
            view.setOnClickListener(new DetailsLotClick(this, row));
        }
    }

    /**
     * Lié un objet avec une donnée dynamique qui ne correspond pas à un champ de dataset
     *
     * @param view l'objet (TextView, ImageButton)
     * @param row parent de view
     * @param name le nom du champ pour remplacer la variable
     * @param model le modèle de données correspondant à la ligne en cours
     * @param position la position de la ligne en cours, identifiant numéro de ligne
     */
    @Override
    public void onBindRowView(View view, View row, String name, Record model, int position) {

        if (view instanceof TextView) {
            TextView textView = (TextView) view;

            // This is read on every bind, so a change to ul1Prepared shows up at the next refresh.
            boolean ul1Preparee = AppConfig.getInstance(context).ul1Prepared;

            switch (name) {

                case "NewQty":
                    // NewQty and LotStockNewQtyViable take turns. When viable entry is on and the
                    // lot is viable, only the viable field is shown.
                    if (qtyHidden || (ScanPreferences.isViableQuantityEntryEnabled(context) && lotViable)) {
                        textView.setVisibility(View.GONE);
                    } else {
                        boolean enabled = qtyEditable && rowEnabled && !qtyHidden;

                        textView.setVisibility(View.VISIBLE);
                        textView.setEnabled(enabled);
                        textView.setFocusableInTouchMode(enabled);
                        textView.setBackgroundColor(resources.getColor(enabled ? fr.ralrevex.android.hm1.R.color.vert_fonce : fr.ralrevex.android.hm1.R.color.vert_clair));
                    }
                    return;
                    case "LotStockNewQtyViable":
                        // This ignores qtyHidden, so with qtyHidden set on a viable lot this field
                        // stays visible but disabled.
                        if (!ScanPreferences.isViableQuantityEntryEnabled(context) || !lotViable) {
                            textView.setVisibility(View.GONE);
                        } else {
                            boolean enabled = qtyEditable && rowEnabled && !qtyHidden;
                            textView.setVisibility(View.VISIBLE);
                            textView.setEnabled(enabled);
                            textView.setFocusableInTouchMode(enabled);
                            textView.setBackgroundColor(resources.getColor(enabled ? fr.ralrevex.android.hm1.R.color.vert_fonce : fr.ralrevex.android.hm1.R.color.vert_clair));
                        }
                            return;

                case "DESIGNATION":
                case "QtyAffichee":
                case "STOSTOCKPHYSIQUE":

                    // Rows with STOTEMPNEWLOT equal to 1 get the gray background. Any other value
                    // gets light green.
                    if (model.getField("STOTEMPNEWLOT").asInt()==1) {
                        textView.setBackgroundColor(resources.getColor(fr.ralrevex.android.hm1.R.color.holo_gray_lev0));
                    } else {
                        textView.setBackgroundColor(resources.getColor(fr.ralrevex.android.hm1.R.color.vert_clair));
                    }

                    if ("STOSTOCKPHYSIQUE".equals(name)) {
                        // Shown when physicalHidden is set or ul1Prepared is false. Hidden only
                        // when both are the other way.
                        if (physicalHidden || !ul1Preparee) {
                            textView.setVisibility(View.VISIBLE);
                        } else {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    textView.setEnabled(rowEnabled);
                    return;

                case "PERCENT":
                    // The percentage is only editable while the quantity itself is not
                    if (qtyHidden) {
                        textView.setVisibility(View.GONE);
                    } else if (qtyEditable || !rowEnabled || qtyHidden) {
                        textView.setEnabled(false);
                        textView.setFocusableInTouchMode(false);
                        textView.setBackgroundColor(resources.getColor(fr.ralrevex.android.hm1.R.color.vert_clair));
                    } else {
                        textView.setEnabled(true);
                        textView.setFocusableInTouchMode(true);
                        textView.setBackgroundColor(resources.getColor(fr.ralrevex.android.hm1.R.color.vert_fonce));
                    }
                    return;

                case "STOPRIORITY":
                    boolean priorityEditable = !physicalHidden && rowEnabled;
                    textView.setEnabled(priorityEditable);
                    textView.setFocusableInTouchMode(priorityEditable);
                    textView.setBackgroundColor(resources.getColor(priorityEditable ? R.color.vert_fonce : R.color.vert_clair));
                    return;

                case "AvailableDateWithWeek":
                    boolean dateEditable = !physicalHidden && rowEnabled;
                    textView.setBackgroundColor(resources.getColor(dateEditable ? R.color.vert_fonce : R.color.vert_clair));
                    return;

                case "STOCOMMENT":
                    boolean commentEditable = !physicalHidden && rowEnabled;
                    textView.setBackgroundColor(resources.getColor(commentEditable ? R.color.vert_fonce : R.color.vert_clair));
                    return;

                // If the preference was never stored, the default is the "available" value, so the
                // available label is shown.
                case "Tag_QteAffichee":
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    String def = context.getResources().getString(R.string.value_affichage_Qte_Dispo);
                    String choix = prefs.getString(context.getResources().getString(R.string.pref_AffichageQte_key), def);

                    if (choix.equals(context.getResources().getString(R.string.value_affichage_Qte_Dispo))) {
                        textView.setText(context.getResources().getString(R.string.Counting_Lab_Qty_Available));
                    } else {
                        textView.setText(context.getResources().getString(R.string.Counting_Lab_Qty_Reserved));
                    }
                    return;

                case "Tag_Sphy":
                    if (physicalHidden || !ul1Preparee) {
                        textView.setVisibility(View.VISIBLE);
                    } else {
                        textView.setVisibility(View.GONE);
                    }
                    return;

                case "Tag_SPhysiqueHorsUL1":
                case "SPhysiqueHorsUL1":
                    // This is the opposite of the Tag_Sphy condition, so only one of the two
                    // physical-stock columns is made visible. Nothing here sets these to GONE.
                    if (!physicalHidden && ul1Preparee) {
                        textView.setVisibility(View.VISIBLE);
                    }
                    return;
            }

        } else if (view instanceof RelativeLayout) {

            RelativeLayout rll = (RelativeLayout) view;

            switch (name) {
                case "IM_Container":
                    if (model.getField("STOTEMPNEWLOT").asInt() == 1) {
                        rll.setBackgroundColor(resources.getColor(fr.ralrevex.android.hm1.R.color.holo_gray_lev0));
                    } else {
                        rll.setBackgroundColor(resources.getColor(fr.ralrevex.android.hm1.R.color.vert_clair));
                    }
                    return;
            }

        } else if (view instanceof ImageView) {

            ImageView img = (ImageView) view;

            switch (name) {

                case "IM_COMMENT":
                    // The icon is set only when STOCOMMENT is non-empty.
                    boolean hasComment = !model.getField("STOCOMMENT").asString().isEmpty();

                    if (!hasComment) {
                        img.setBackgroundDrawable(null);
                        img.setImageDrawable(null);
                    } else {
                        img.setImageResource(R.drawable.ic_comment);
                    }
                    return;

            }

        } else if (view instanceof LinearLayout) {

            LinearLayout ll = (LinearLayout) view;

            switch (name) {
                case "LL_INFO":
                    if (model.getField("STOTEMPNEWLOT").asInt() == 1) {
                        ll.setBackgroundColor(resources.getColor(fr.ralrevex.android.hm1.R.color.holo_gray_lev0));
                    } else {
                        ll.setBackgroundColor(resources.getColor(fr.ralrevex.android.hm1.R.color.vert_clair));
                    }
                    return;
            }

        } else if (view instanceof FrameLayout) {
            FrameLayout layout = (FrameLayout) view;

            switch (name) {
                case "CLICK_DESIGNATION":
                    layout.setEnabled(rowEnabled);
                    break;
            }
        }
    }

    /**
     * Enable/Disable the edition of quantities
     *
     * @param editable true to enable quantity editing
     */
    public void setQtyEditable(boolean editable) {
        this.qtyEditable = editable;
        // Only this setter redraws. The other setters take effect at the next refresh the caller
        // triggers.
        this.notifyDataSetChanged();
    }

    public void setRowEnabled(boolean editable) {
        this.rowEnabled = editable;
    }

    public void setPhysicalHidden(boolean editable) {
        this.physicalHidden = editable;
    }

    public void setQtyHidden(boolean qtyHidden) {
        this.qtyHidden = qtyHidden;
    }

    public void setLotViable(boolean viable) {
        this.lotViable = viable;
    }

    /**
     * Posts the dataset when one of the editable quantity fields has changed.
     *
     * @param view el objeto
     * @param row la ligne
     * @param name le nom de le field à représenter
     * @param newValue la nouvelle valeur
     * @param prevValue l'ancienne valeur
     */
    @Override
    protected void onValueChanged(View view, View row, String name, String newValue, String prevValue) {

        if (view instanceof TextView) {

            switch (name) {
                case "NewQty":
                case "LotStockNewQtyViable":
                case "PERCENT":
                case "STOPRIORITY":
                    // Commits the edit that canChangeValue opened, once per accepted change to
                    // these fields.
                    dataSet.post();
                    break;
            }
        }
    }

    /**
     * Dit si on peut changer la valeur, ou non.
     * les contrôles sont faits ici, termes et conditions
     * @param view el objeto
     * @param row la ligne
     * @param name le nom de le field à représenter
     * @param newValue nouvelle valeur
     * @param oldValue ancienne valeur
     * @return true si la valeur peut être changer
     */
    @Override
    protected boolean canChangeValue(View view, View row, String name, String newValue, String oldValue) {

        // The superclass result is the default answer. Only the stock checks below can turn it
        // into false.
        boolean valueChange = super.canChangeValue(view, row, name, newValue, oldValue);
        // Read from the current record before any edit, and used as the upper limit for quantity
        // and percentage.
        float stoPhysique = dataSet.getField("STOSTOCKPHYSIQUE").asFloat();

        // Si le rowset est en état browse, on le passe en state edit pour pouvoir le
        // modifier
        if (dataSet.getState() == ClientDataSet.EditState.BROWSE)
            dataSet.edit();

        // Each Is*Modified flag records which field the user changed on this record.
        switch (name) {
            case "PERCENT":
                // In Act_Counting, percentage and quantity are flagged with no stock limit check.
                if (context instanceof Act_Counting) {
                    dataSet.getField("IsPercentModified").setInt(1);
                    break;

                } else if (context instanceof Act_Movement || context instanceof Act_Out) {
                    // sumField adds NewQty over the whole dataset. The percentage is truncated to
                    // an int, and the multiplication happens before the division. For example,
                    // "25.7" becomes 25, and with a sum of 200 this gives 25*200/100 = 50, which
                    // is compared with this row's physical stock.
                    int sumNewQty = (int) dataSet.sumField("NewQty");
                    // An empty value counts as 0%, so it passes whenever the physical stock is at
                    // least 0.
                    int percent = (int) (!newValue.equals("") ? Float.parseFloat(newValue) : 0);
                    int newPercentQty = percent * sumNewQty / 100;

                    if (newPercentQty <= stoPhysique)
                        dataSet.getField("IsPercentModified").setInt(1);
                    else {
                        showQtyDialog();
                        valueChange = false;
                    }
                }
                break;
            case "NewQty":
                if (context instanceof Act_Counting) {
                    dataSet.getField("IsQtyModified").setInt(1);
                    break;

                } else {
                    // Unlike PERCENT, an empty value fails this check, which brings up the dialog
                    // in Act_Movement and Act_Out.
                    boolean newQtyIsOk = (!newValue.equals("") && Float.parseFloat(newValue) <= stoPhysique);

                    if (context instanceof Act_Movement) {

                        if (newQtyIsOk)
                            dataSet.getField("IsQtyModified").setInt(1);
                        else {
                            valueChange = false;
                            showQtyDialog();
                        }

                    } else if (context instanceof Act_Out) {

                        if (newQtyIsOk)
                            dataSet.getField("IsQtyModified").setInt(1);
                        else {
                            showQtyDialog();
                            valueChange = false;
                        }
                    }
                }
                break;

            case "LotStockNewQtyViable":
                // The limit is enforced only in Act_Out. Other hosts keep the superclass result
                // and set no flag.
                boolean newQtyViableIsOk = (!newValue.equals("") && Float.parseFloat(newValue) <= stoPhysique);

                if (context instanceof Act_Out) {

                    if (newQtyViableIsOk)
                        dataSet.getField("IsLotQtyViableModified").setInt(1);
                    else {
                        showQtyDialog();
                        valueChange = false;
                    }
                }
                break;

            // Priority is flagged with no range check.
            case "STOPRIORITY":
                dataSet.getField("IsPriorityModified").setInt(1);
        }
        return valueChange;
    }

    /**
     * This method is called when an action is performed
     * on the editor.  For example, if the action is to the
     * "Done" button being pushed, actionId will be {@link EditorInfo#IME_ACTION_DONE}.
     *
     * @param view     The view that was clicked.
     * @param actionId Identifier of the action.  This will be either the
     *                 identifier you supplied, or {@link EditorInfo#IME_NULL} if
     *                 being called due to the enter key being pressed.
     * @param event    If triggered by an enter key, this is the event; otherwise, this is null.
     * @return Return true if you have consumed the action, else false.
     */
    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

        // Triggers on a hardware Enter key-down, or on IME Done when no event is supplied.
        if ((event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                || (event == null && actionId == EditorInfo.IME_ACTION_DONE)) {

            KeyboardUtils.hideKeyboard(context, view);
            view.clearFocus();
        }
        // Returns false so the default editor handling still runs.
        return false;
    }
}

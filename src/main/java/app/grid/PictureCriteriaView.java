/*
 * Binds an image-criteria dataset to a form whose text field IMACRITERIA01 holds a criteria code.
 * Typing a different value puts a browsing model into edit, or into append when it has no rows,
 * and losing focus posts it. The search button picks a code in one of two ways. On tablets a
 * filterable dialog writes the code straight into the model; on other devices Act_FragContainer is
 * started, and its result returns to Act_Picture. applyViewState enables the field only when the
 * matching flag in the editor's link table is 1.
 */
package app.grid;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import fr.ralrevex.android.hm1.Act_FragContainer;
import fr.ralrevex.android.hm1.Act_Picture;
import fr.ralrevex.android.hm1.R;

import java.util.HashMap;

import app.binding.RefinableSearchAdapter;
import app.binding.ViewBinder;
import app.progress.FilterableSelectionDialog;
import app.stock.ImageLinkEditor;
import app.util.AppUtils;
import app.util.KeyboardUtils;
import app.util.OrientationLock;

import dataset.ClientDataSet;

public class PictureCriteriaView extends ViewBinder implements View.OnFocusChangeListener, TextView.OnEditorActionListener {

    /**
     * Editor whose linkTable holds, in the column named by tableName, the flag that enables the
     * criteria field.
     */
    private ImageLinkEditor dataSource;
    private String tableName;

    public PictureCriteriaView(Context context, ClientDataSet immageCriteria, View root, ImageLinkEditor dataSource,
                               String imageTable, String[] bindingFields) {
        super(context, immageCriteria, root, bindingFields);
        this.dataSource = dataSource;
        this.tableName = imageTable;
    }


    /**
     * Sets the focus and editor listeners on every call but adds the TextWatcher only once per
     * view, using a view tag as the marker. This keeps repeated binding of the same view from
     * stacking watchers.
     */
    private void attachWatcher(final TextView text, final String fieldName) {
        text.setOnFocusChangeListener(this);
        if (text.getTag(33554432) == null) {
            text.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Read before the check so that setting the text to the value already in the
                    // model does not start an edit.
                    String previousValue = model.getField(fieldName).asString();
                    if (context instanceof Act_Picture) {
                        Act_Picture actPicture = (Act_Picture)context;
                        // An edit starts only if the activity is not already marked modified, the
                        // binder is not refreshing, the model is browsing and the text differs
                        // from the model.
                        if (!actPicture.modified && !isRefreshing() && model.getState() == ClientDataSet.EditState
                                .BROWSE && !previousValue.equals(s.toString())) {
                            actPicture.modified = false;
                            // With no row yet, append creates one to hold the criteria; otherwise
                            // the current row is edited.
                            if(model.getRowCount() != 0) model.edit();
                            else model.append();
                        }
                    }
                }});
            text.setTag(33554432, true);
        }
        text.setOnEditorActionListener(this);
    }

    @Override
    protected boolean hasCustomBinding(View row, String controlName) {

        // Claims IMACRITERIA01 for custom binding when its view is a TextView; other controls go
        // to the superclass.
        switch (controlName) {
            case "IMACRITERIA01":
                if (row instanceof TextView)
                    return true;
        }
        return super.hasCustomBinding(row, controlName);
    }

    @Override
    protected void onViewBound(View row, final View widget, final String controlName) {

        switch (controlName) {

            case "IMACRITERIA01":
                // Button is a TextView subclass, so it is excluded before the text-field wiring.
                if(row instanceof TextView && !(row instanceof Button)) {
                    attachWatcher((TextView) row, controlName);
                    ((TextView) row).setOnEditorActionListener(this);
                }
                break;

            case "BtnSearchCriteria" :
                if (row instanceof Button) {
                    Button btnSearch = (Button) row;
                    btnSearch.setOnClickListener(v -> {

                        // When the button can take focus, a focused criteria field loses it here,
                        // so onFocusChange posts any pending edit before the search starts.
                        v.requestFocus();

                        // Connecteur pour la recherche des critères

                        String defaultCriteria = context.getString(R.string.Lab_criteriaImg) + ": ";
                        // Both branches search the IMAGECRITERIA01 table on PARCODEPARAM by exact
                        // match and PARDESIGNATION by substring.
                        HashMap<String, RefinableSearchAdapter.MatchMode> listOfSearchFields = new HashMap<String, RefinableSearchAdapter.MatchMode>();
                        listOfSearchFields.put("PARCODEPARAM", RefinableSearchAdapter.MatchMode.EQUAL);
                        listOfSearchFields.put("PARDESIGNATION", RefinableSearchAdapter.MatchMode.CONTAIN);

                        // Tablets get an in-place dialog; other devices open a full activity.
                        if (OrientationLock.isTablet(context)) {
                            FilterableSelectionDialog dialog = FilterableSelectionDialog.create(
                                            context,
                                            true,
                                            "IMAGECRITERIA01",
                                            listOfSearchFields,
                                            R.layout.rowlv_dialog_selected_repcode,
                                            defaultCriteria);

                            // The selected row's PARCODEPARAM becomes the criteria code and
                            // refresh() shows it. The model is put in edit mode, with no post
                            // here.
                            dialog.setSelectListener(selection -> {
                                String newCriteria = (String) selection.get("PARCODEPARAM");
                                model.edit();
                                model.getField("IMACRITERIA01").setAsString(newCriteria);

                                refresh();
                            });
                            dialog.showInActivity(context);
                        }
                        else {
                            // Initialisation de l'intent
                            Intent intentChoixParam;
                            // The container is told which fragment to show and gets the same
                            // search parameters as the tablet dialog. It is started for a result
                            // with request code 1501 only from Act_Picture, while the enter
                            // transition is applied in every case.
                            intentChoixParam = new Intent(context, Act_FragContainer.class);
                            intentChoixParam.putExtra(context.getString(R.string.ExtraFragContainer), Act_FragContainer.FragContainerType.ChoixParam);
                            intentChoixParam.putExtra(context.getString(R.string.Extra_FragContainer_DChoixParam_FieldCode), "PARCODEPARAM");
                            intentChoixParam.putExtra(context.getString(R.string.Extra_FragContainer_DChoixParam_Table), "IMAGECRITERIA01");
                            intentChoixParam.putExtra(context.getString(R.string.Extra_FragContainer_DChoixParam_ListOfField), listOfSearchFields);
                            intentChoixParam.putExtra(context.getString(R.string.Extra_FragContainer_DChoixParam_Title), defaultCriteria);
                            intentChoixParam.putExtra(context.getString(R.string.Extra_FragContainer_DChoixParam_Layout),R.layout.rowlv_dialog_selected_repcode);
                            // Lancement de l'activity
                            if (context instanceof Act_Picture)
                                ((Act_Picture) context).startActivityForResult(intentChoixParam, 1501);
                            //Animation de transition entre activités
                            AppUtils.applyEnterTransition(context);

                        }

                    });
                }
                break;

        }

    }


    /**
     * Enables the criteria EditText and makes it focusable only when the link-table value under
     * tableName is 1; any other value locks it.
     */
    public void applyViewState(View view, String controlName){
        if(view instanceof EditText) {
            switch (controlName) {
                case "IMACRITERIA01":
                    boolean widgetIsEnabled = dataSource.linkTable.getField(tableName).asInt() == 1;
                    view.setEnabled(widgetIsEnabled);
                    view.setFocusable(widgetIsEnabled);
                    view.setFocusableInTouchMode(widgetIsEnabled);
                    break;
            }
        }
    }

// Implementation de la saisie
        /** Listener des évènements clavier */
        public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
            // Reacts to a hardware Enter key-down or an IME Done with no key event by hiding the
            // keyboard and clearing focus, which in turn fires onFocusChange.
            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                    event.getKeyCode() == KeyEvent.KEYCODE_ENTER || (event == null && actionId == EditorInfo.IME_ACTION_DONE))
            {
                KeyboardUtils.hideKeyboard(context, v);
                v.clearFocus();
            }
            return false;
        }

        /**
         * On losing focus, an edit or append in progress is posted. The keyboard is hidden on
         * every focus change, whether focus is gained or lost.
         */
        @Override
        public void onFocusChange(View widget, boolean hasFocus) {

            // On a perdu le focus
            if(!hasFocus) {
                if(model.getState() != ClientDataSet.EditState.BROWSE)
                    model.post();
            }

            // Fermeture du clavier
            KeyboardUtils.hideKeyboard(context, widget);
        }


}

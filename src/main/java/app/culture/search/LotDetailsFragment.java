/*
 * Displays one stock lot and lets the user edit it, then validate or cancel. When arguments are
 * present, onViewCreated binds the criteria labels and runs LoadLotTask. That task builds a
 * StockRecordEditor from the arguments, loads the record in the background and then attaches a
 * CriteriaFormAdapter to its stockTable. Criteria values picked on other screens come back through
 * onActivityResult and are written into the table in EDIT state. validateEdit posts the table and
 * hands it to the host activity, cancelEdit closes the details, and isNavigationAllowed chooses
 * between them.
 */
package app.culture.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.grid.CriteriaFormAdapter;
import app.stock.StockRecordEditor;
import app.util.Dialogs;
import app.util.KeyboardUtils;
import app.util.ProgressTask;

import dataset.ClientDataSet;

import fr.ralrevex.android.hm1.Act_Counting;
import fr.ralrevex.android.hm1.Act_Counting_Mobile;
import fr.ralrevex.android.hm1.Act_Out;
import fr.ralrevex.android.hm1.Act_Out_Mobile;
import fr.ralrevex.android.hm1.Act_SuiviCultural;
import fr.ralrevex.android.hm1.Act_SuiviCultural_Mobile;
import fr.ralrevex.android.hm1.R;

public class LotDetailsFragment extends BaseFragment {

    /**
     * Request codes for the five criteria pickers. onActivityResult maps each code to its
     * STOCRITERIA field, for example 1502 to STOCRITERIA2. They are instance fields, not static.
     */
    public final int REQUEST_CRITERIA1 = 1501;
    public final int REQUEST_CRITERIA2 = 1502;
    public final int REQUEST_CRITERIA3 = 1503;
    public final int REQUEST_CRITERIA4 = 1504;
    public final int REQUEST_CRITERIA5 = 1505;

    private View criteriaView;

    /**
     * Bouton effectuant le collapse/retraction du contenu des critères
     */
    private Button expandButton;

    /**
     * Side length in pixels of the square icon drawn on expandButton, read from resources in
     * onViewCreated.
     */
    private int expandSize;
    /**
     * Starts true, so the first toggleCriteria call hides the criteria.
     */
    private boolean expanded = true;

    /**
     * Created lazily by LoadLotTask and kept across runs. It is null until the first run and stays
     * null when no arguments were given.
     */
    private StockRecordEditor lotData;

    /**
     * Null until a load succeeds.
     */
    private CriteriaFormAdapter searchPanel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_details_lot, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.frag_details_lot, menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle intent = getArguments();

        AppCompatActivity activity = this.activity;
        // Only the three mobile hosts have their panel collapsed; any other activity is left as it
        // is.
        if (activity instanceof Act_Counting_Mobile) {
            ((Act_Counting_Mobile) activity).collapsePanel();
        } else if (activity instanceof Act_SuiviCultural_Mobile) {
            ((Act_SuiviCultural_Mobile) activity).collapsePanel();
        } else if (activity instanceof Act_Out_Mobile) {
            ((Act_Out_Mobile) activity).collapsePanel();
        }

        // Without arguments nothing is bound or loaded, so lotData and searchPanel stay null.
        if (intent != null) {
            // Read before the criteria can be toggled, because toggleCriteria sizes its icon with
            // this value.
            expandSize = (int) resources.getDimension(R.dimen.expandable_size_btn_indicator);

            bindCriteria(view);
            new LoadLotTask(intent).execute();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.EditLot_Validate: {
                validateEdit();
                break;
            }

            case R.id.EditLot_Cancel: {
                cancelEdit();
                break;
            }

            default:
                break;
        }

        // Both handled items still fall through to super, and super's result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isFullScreen() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker changes nothing. On success, the extra keyed by the Extra_SelectValue
        // string carries the chosen label.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CRITERIA1 || requestCode == REQUEST_CRITERIA2
                    || requestCode == REQUEST_CRITERIA3 || requestCode == REQUEST_CRITERIA4
                    || requestCode == REQUEST_CRITERIA5) {
                String libelle = data.getStringExtra(getString(R.string.Extra_SelectValue));
                // edit() puts the record in EDIT state, which isNavigationAllowed and validateEdit test
                // before asking or posting.
                lotData.stockTable.edit();

                // For example, a result for REQUEST_CRITERIA4 (1504) stores the label in
                // STOCRITERIA4.
                if (requestCode == REQUEST_CRITERIA1) {
                    lotData.stockTable.getField("STOCRITERIA1").setString(libelle);
                } else if (requestCode == REQUEST_CRITERIA2) {
                    lotData.stockTable.getField("STOCRITERIA2").setString(libelle);
                } else if (requestCode == REQUEST_CRITERIA3) {
                    lotData.stockTable.getField("STOCRITERIA3").setString(libelle);
                } else if (requestCode == REQUEST_CRITERIA4) {
                    lotData.stockTable.getField("STOCRITERIA4").setString(libelle);
                } else if (requestCode == REQUEST_CRITERIA5) {
                    lotData.stockTable.getField("STOCRITERIA5").setString(libelle);
                }

                // Redraws the form so the new criteria value appears at once.
                searchPanel.refresh();
            }
        }
    }

    @Override
    public boolean isNavigationAllowed() {
        // Always returns false. In EDIT state it asks whether to validate: Yes calls validateEdit
        // and No calls cancelEdit. In any other state it calls cancelEdit straight away. The
        // dialog does not block, so false is returned before the user answers.
        if (lotData.stockTable.getState() == ClientDataSet.EditState.EDIT) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.Frag_Lot_Dialog_ValidateLot_Title)
                    .setMessage(R.string.Frag_Lot_Dialog_ValidateLot_Msg)
                    .setNegativeButton(R.string.Btn_No, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelEdit();
                        }
                    })
                    .setPositiveButton(R.string.Btn_Yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            validateEdit();
                        }
                    })
                    .show();
        } else {
            cancelEdit();
        }

        return false;
    }

    /**
     * Finds the collapsible criteria block and its toggle button, then sets the five criteria
     * captions from settings.stoCriteriaLabels. The button gets a click listener only when the
     * layout contains it.
     */
    private void bindCriteria(View view) {
        criteriaView = view.findViewById(R.id.View_Criterias);

        Button expandButton = (Button) view.findViewById(R.id.Btn_Indicator_Criteria);
        // Kept in a field so toggleCriteria can change its icon later.
        this.expandButton = expandButton;
        if (expandButton != null) {
            expandButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleCriteria();
                }
            });
        }

        TextView stoCriteria1Label = (TextView) view.findViewById(R.id.TV_LabelStoCriteria1);
        stoCriteria1Label.setText(settings.stoCriteriaLabels.getCriteria1());

        TextView stoCriteria2Label = (TextView) view.findViewById(R.id.TV_LabelStoCriteria2);
        stoCriteria2Label.setText(settings.stoCriteriaLabels.getCriteria2());

        TextView stoCriteria3Label = (TextView) view.findViewById(R.id.TV_LabelStoCriteria3);
        stoCriteria3Label.setText(settings.stoCriteriaLabels.getCriteria3());

        TextView stoCriteria4Label = (TextView) view.findViewById(R.id.TV_LabelStoCriteria4);
        stoCriteria4Label.setText(settings.stoCriteriaLabels.getCriteria4());

        TextView stoCriteria5Label = (TextView) view.findViewById(R.id.TV_LabelStoCriteria5);
        stoCriteria5Label.setText(settings.stoCriteriaLabels.getCriteria5());
    }

    /**
     * Hides the keyboard attached to the comment field and closes the details through the owner
     * activity. It then refreshes the title when the host is an Act_Counting or an Act_Out.
     */
    private void cancelEdit() {
        KeyboardUtils.hideKeyboard(context, getViewById(R.id.Et_Comment));

        ownerActivity.closeDetails();

        AppCompatActivity activity = this.activity;

        if(activity instanceof Act_Counting) {
            ((Act_Counting)activity).updateTitle();
        } else if (activity instanceof Act_Out) {
            ((Act_Out)activity).updateTitle();
        }
    }

    /**
     * Only a record in EDIT state is posted. If the record is not in EDIT state, or post returns
     * false, nothing else happens and the details stay open. On success the host receives the
     * table in a way that depends on its type, and then the details close.
     */
    private void validateEdit() {
        KeyboardUtils.hideKeyboard(context, getViewById(R.id.Et_Comment));

        searchPanel.clearFocus();

        if (lotData.stockTable.getState() == ClientDataSet.EditState.EDIT) {
            if (lotData.stockTable.post()) {
                AppCompatActivity activity = this.activity;

                if (activity instanceof Act_Counting) {
                    ((Act_Counting) activity).setCulture(lotData.stockTable);
                } else if (activity instanceof Act_Out) {
                    ((Act_Out) activity).setEventState(lotData.stockTable);
                } else if (activity instanceof Act_SuiviCultural) {
                    ((Act_SuiviCultural) activity).setEditMode(lotData.stockTable);
                }

                ownerActivity.closeDetails();
            }
        }
    }

    /**
     * Switches between hiding and showing the criteria block and swaps expandButton's top icon to
     * match. expanded is inverted last, so it describes the state just set.
     */
    public void toggleCriteria() {
        if (expanded) {
            // GONE releases the criteria's space in the layout.
            criteriaView.setVisibility(View.GONE);

            Drawable drawable = getResources().getDrawable(R.drawable.ic_navigation_collapse);
            // setCompoundDrawables draws with the bounds already on the drawable, so they must be
            // set; expandSize makes the icon square.
            drawable.setBounds(0, 0, expandSize, expandSize);
            expandButton.setCompoundDrawables(null, drawable, null, null);
        } else {
            criteriaView.setVisibility(View.VISIBLE);

            Drawable drawable = getResources().getDrawable(R.drawable.ic_navigation_expand);
            drawable.setBounds(0, 0, expandSize, expandSize);
            expandButton.setCompoundDrawables(null, drawable, null, null);
        }

        expanded = !expanded;
    }

    /**
     * Loads the lot in the background from the fragment's arguments, then builds the form in
     * onPostExecute2.
     */
    class LoadLotTask extends ProgressTask {
        private Bundle args;

        public LoadLotTask(Bundle args) {
            // Uses the BaseFragment activity as the task's context, with progress mode on.
            super(activity, ProgressTask.ProgressMode.PROGRESS_ON);
            this.args = args;
        }

        @Override
        protected String doInBackground2(Object... params) {
            super.doInBackground2(params);

            try {
                // The editor is built once from args; later runs only reload its record.
                if (lotData == null) {
                    lotData = new StockRecordEditor(context, args);
                }

                lotData.loadRecord();
            } catch (Exception e) {
                // Returns the exception's message, or toString when the message is null;
                // onPostExecute2 shows it in a dialog. Success returns an empty string.
                return e.getMessage()!=null?e.getMessage():e.toString();
            }

            return "";
        }

        @Override
        protected void onPostExecute2(String errorMsg) {
            if (errorMsg.equals(""))
            {
                getActionBar().setTitle(R.string.Frag_Details_Lot_Title);

                View lotLayout = getViewById(R.id.ViewDetailsLotStock);
                // Names of the controls that CriteriaFormAdapter binds on the lot layout: the five
                // criteria search buttons and the date click.
                String[] binded = {
                        "BtnSearchCriteria1",
                        "BtnSearchCriteria2",
                        "BtnSearchCriteria3",
                        "BtnSearchCriteria4",
                        "BtnSearchCriteria5",
                        "CLICK_DATE"
                };

                searchPanel = new CriteriaFormAdapter(context, lotData.stockTable, lotLayout, binded);
            }
            else
                Dialogs.showDialog(getString(R.string.Error_load_lot)+": ", errorMsg, context);

            // Runs for both outcomes, so a panel built by an earlier successful load is refreshed
            // even after a failed reload.
            if (searchPanel != null) {
                searchPanel.refresh();
            }

            // super is called last, after the form has been set up or the error dialog shown.
            super.onPostExecute2(errorMsg);
        }
    }
}

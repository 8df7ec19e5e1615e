/*
 * Presents a searchable, checkable list of article rows (lots) in a dialog fragment, where the
 * user narrows results with a free-text search box plus 26 prefix filter fields, then confirms a
 * multi-row selection. LoadLotsTask reloads the ArticleSearchList from the search text and the
 * SQL-style condition string that buildSearchQuery assembles, then wires a CheckableRowAdapter and
 * 50-row paging into the list view. Filter values can be typed or picked from a selector: on
 * tablets an in-place FilterableSelectionDialog, on phones a container activity whose answer comes
 * back through onActivityResult, matched by request code. Checked state lives in the IsChecked
 * column of the article table, which hasCheckedLots, cancelSelection and confirmSelection all walk
 * with the table's shared cursor; confirming copies the checked rows into a map handed to the
 * LotSelectionListener. On phones the advanced-search panel is a SlidingLayer, and whether it is
 * open decides which menu items show.
 */
package app.culture2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import app.grid.CheckableRowAdapter;
import app.stock.ArticleSearchList;
import data.AppConfig;
import app.progress.FilterableSelectionDialog;
import app.binding.RefinableSearchAdapter;
import app.util.AppUtils;
import app.util.Dialogs;
import app.util.KeyboardUtils;
import app.util.OrientationLock;
import app.util.ProgressTask;
import ui.SupportFragmentBase;

import fr.ralrevex.android.fwk.graphique.ListViewProgressLoad;
import fr.ralrevex.android.fwk.graphique.SlidingLayer;
import fr.ralrevex.android.hm1.Act_FragContainer;
import fr.ralrevex.android.hm1.R;

import java.util.HashMap;

/**
 * Dialog fragment for searching and selecting lots.
 */
public class LotDialogFragment extends SupportFragmentBase {
    /**
     * Receives the accumulated selection map in confirmSelection; it may stay null, in which case
     * confirming only unchecks rows and refreshes the list.
     */
    private LotSelectionListener lotSelectionListener;

    /**
     * Mirrors the sliding layer's open state, set from its onOpen and onClose callbacks, so
     * onPrepareOptionsMenu can hide the action items while the panel covers the list.
     */
    private boolean slidingOpen = false;
    /**
     * Assigned only in setupSlidingLayer, which runs only on non-tablet devices, so every use in
     * this class first checks that the device is not a tablet.
     */
    private SlidingLayer slidingLayer;

    /**
     * Created once in onViewCreated and reused by every confirmation, so entries from earlier
     * confirmations stay in it; the same map instance is passed to the listener each time.
     */
    private HashMap selectedLots;

    /**
     * Filter inputs located by view tag in bindViews; each tag equals the column name that
     * buildSearchQuery writes for that field, and each non-empty value becomes a prefix LIKE
     * condition.
     */
    private EditText sortEdit;
    private EditText speciesEdit;
    private EditText varietyEdit;
    private EditText presentationEdit;
    private EditText sizeEdit;
    private EditText criteria1Edit;
    private EditText criteria2Edit;
    private EditText criteria3Edit;
    private EditText criteria4Edit;
    private EditText criteria5Edit;
    private EditText criteria6Edit;
    private EditText criteria7Edit;
    private EditText criteria8Edit;
    private EditText criteria9Edit;
    private EditText criteria10Edit;
    private EditText criteria11Edit;
    private EditText criteria12Edit;
    private EditText criteria13Edit;
    private EditText criteria14Edit;
    private EditText criteria15Edit;
    private EditText criteria16Edit;
    private EditText criteria17Edit;
    private EditText criteria18Edit;
    private EditText criteria19Edit;
    private EditText criteria20Edit;
    private EditText criteria21Edit;

    private ImageButton cancelButton;
    private ImageButton validateButton;

    private ImageButton clearButton;
    private Button hideDetailsButton;
    private Button showDetailsButton;
    private RelativeLayout detailsLayout;
    private RelativeLayout searchLayout;

    /**
     * Runs a fresh load with the current search text and filters, after collapsing the details
     * panel.
     */
    private ImageButton searchCriteriaButton;

    /**
     * Each button opens a value selector for the matching filter field; presentation and size are
     * bound from the layout ids BtnSearchCriteria4 and BtnSearchCriteria5.
     */
    private Button presentationSearchButton;
    private Button sizeSearchButton;
    private Button criteria1SearchButton;
    private Button criteria2SearchButton;
    private Button criteria3SearchButton;
    private Button criteria4SearchButton;
    private Button criteria5SearchButton;
    private Button criteria6SearchButton;
    private Button criteria7SearchButton;
    private Button criteria8SearchButton;
    private Button criteria9SearchButton;
    private Button criteria10SearchButton;
    private Button criteria11SearchButton;
    private Button criteria12SearchButton;
    private Button criteria13SearchButton;
    private Button criteria14SearchButton;
    private Button criteria15SearchButton;
    private Button criteria16SearchButton;
    private Button criteria17SearchButton;
    private Button criteria18SearchButton;
    private Button criteria19SearchButton;
    private Button criteria20SearchButton;
    private Button criteria21SearchButton;

    /**
     * Despite their names, these views hold the configured field labels set in bindCountLabels;
     * openSelectionDialog reads that text back to build the selector title.
     */
    private TextView presentationCountView;
    private TextView sizeCountView;
    private TextView criteria1CountView;
    private TextView criteria2CountView;
    private TextView criteria3CountView;
    private TextView criteria4CountView;
    private TextView criteria5CountView;
    private TextView criteria6CountView;
    private TextView criteria7CountView;
    private TextView criteria8CountView;
    private TextView criteria9CountView;
    private TextView criteria10CountView;
    private TextView criteria11CountView;
    private TextView criteria12CountView;
    private TextView criteria13CountView;
    private TextView criteria14CountView;
    private TextView criteria15CountView;
    private TextView criteria16CountView;
    private TextView criteria17CountView;
    private TextView criteria18CountView;
    private TextView criteria19CountView;
    private TextView criteria20CountView;
    private TextView criteria21CountView;

    private TextView sortCountView;
    private TextView speciesCountView;
    private TextView varietyCountView;
    /**
     * Its query text is both the free-text search sent to lotStore and the source the adapter
     * listens on for automatic searches.
     */
    private SearchView lotSearchView;
    private TextView resultCountView;

    /**
     * Paging list view that requests further pages through the ItemCountLoader configured in
     * onPostExecute2.
     */
    private ListViewProgressLoad lotListView;
    /**
     * Created lazily in LoadLotsTask.onPreExecute and kept for the fragment's lifetime; its
     * articleTable is the shared row set that the adapter displays and the selection methods scan.
     */
    private ArticleSearchList lotStore;
    /**
     * Rebuilt on every successful load in onPostExecute2, so any reference to it is only valid
     * after the first load finishes.
     */
    private CheckableRowAdapter lotAdapter;

    /**
     * Invisible sink for focus, so the edit fields do not grab focus and raise the keyboard when
     * the view appears or a load ends.
     */
    private View focusView;

    /**
     * Joined with a single space by applyInitialQuery to prefill the search box; they are set by
     * create before the view exists.
     */
    private String initialQueryStart;
    private String initialQueryEnd;
    private String initialFilter3;
    private String initialFilter4;
    private String initialFilter5;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; they are
     * constant variables, which lets the switch there use them as case labels. Presentation and
     * size use 1500 and 1501, criteria 1 to 21 use 1900 to 1920.
     */
    private final int presentationRequestCode = 1500;
    private final int sizeRequestCode = 1501;
    private final int criteria1RequestCode = 1900;
    private final int criteria2RequestCode = 1901;
    private final int criteria3RequestCode = 1902;
    private final int criteria4RequestCode = 1903;
    private final int criteria5RequestCode = 1904;
    private final int criteria6RequestCode = 1905;
    private final int criteria7RequestCode = 1906;
    private final int criteria8RequestCode = 1907;
    private final int criteria9RequestCode = 1908;
    private final int criteria10RequestCode = 1909;
    private final int criteria11RequestCode = 1910;
    private final int criteria12RequestCode = 1911;
    private final int criteria13RequestCode = 1912;
    private final int criteria14RequestCode = 1913;
    private final int criteria15RequestCode = 1914;
    private final int criteria16RequestCode = 1915;
    private final int criteria17RequestCode = 1916;
    private final int criteria18RequestCode = 1917;
    private final int criteria19RequestCode = 1918;
    private final int criteria20RequestCode = 1919;
    private final int criteria21RequestCode = 1920;

    /**
     * Builds the condition string from the 26 filter fields in a fixed order: sort, species,
     * variety, presentation, criteria 1 to 21, then size. Each non-empty field adds a prefix match
     * with single quotes doubled, joined by " AND ". Example: sort "AB" and variety "O'K" give "
     * ARTSORT LIKE ('AB%') AND  ARTVARIETY LIKE ('O''K%')". All fields empty give "".
     */
    private String buildSearchQuery() {
        String sort = this.sortEdit.getText().toString();
        String species = this.speciesEdit.getText().toString();
        String variety = this.varietyEdit.getText().toString();
        String presentation = this.presentationEdit.getText().toString();
        String size = this.sizeEdit.getText().toString();
        String criteria1 = this.criteria1Edit.getText().toString();
        String criteria2 = this.criteria2Edit.getText().toString();
        String criteria3 = this.criteria3Edit.getText().toString();
        String criteria4 = this.criteria4Edit.getText().toString();
        String criteria5 = this.criteria5Edit.getText().toString();
        String criteria6 = this.criteria6Edit.getText().toString();
        String criteria7 = this.criteria7Edit.getText().toString();
        String criteria8 = this.criteria8Edit.getText().toString();
        String criteria9 = this.criteria9Edit.getText().toString();
        String criteria10 = this.criteria10Edit.getText().toString();
        String criteria11 = this.criteria11Edit.getText().toString();
        String criteria12 = this.criteria12Edit.getText().toString();
        String criteria13 = this.criteria13Edit.getText().toString();
        String criteria14 = this.criteria14Edit.getText().toString();
        String criteria15 = this.criteria15Edit.getText().toString();
        String criteria16 = this.criteria16Edit.getText().toString();
        String criteria17 = this.criteria17Edit.getText().toString();
        String criteria18 = this.criteria18Edit.getText().toString();
        String criteria19 = this.criteria19Edit.getText().toString();
        String criteria20 = this.criteria20Edit.getText().toString();
        String criteria21 = this.criteria21Edit.getText().toString();

        StringBuilder sb = new StringBuilder();

        // Empty until the first condition is written, so the first clause has no leading AND and
        // every later one does.
        String operator = "";
        if (!sort.equals("")) {
            sb.append(" ARTSORT LIKE ('" + sort.replaceAll("'", "''") + "%')");
            operator = " AND ";
        }
        if (!species.equals("")) {
            sb.append(operator).append(" ARTSPECIES LIKE ('").append(species.replaceAll("'", "''")).append("%')");
            if (operator.length() == 0) operator = " AND ";
        }
        if (!variety.equals("")) {
            sb.append(operator).append(" ARTVARIETY LIKE ('").append(variety.replaceAll("'", "''")).append("%')");
            if (operator.length() == 0) operator = " AND ";
        }
        if (!presentation.equals("")) {
            sb.append(operator).append(" ARTPRESENTATION LIKE ('").append(presentation.replaceAll("'", "''")).append("%')");
            if (operator.length() == 0) operator = " AND ";
        }
        if (!criteria1.equals("")) {
            sb.append(operator).append(" ARTCRITERIA1 LIKE ('").append(criteria1.replaceAll("'", "''")).append("%')");
            if (operator.length() == 0) operator = " AND ";
        }
        if (!criteria2.equals("")) {
            sb.append(operator).append(" ARTCRITERIA2 LIKE ('").append(criteria2.replaceAll("'", "''")).append("%')");
            if (operator.length() == 0) operator = " AND ";
        }
        if (!criteria3.equals("")) {
            sb.append(operator).append(" ARTCRITERIA3 LIKE ('").append(criteria3.replaceAll("'", "''")).append("%')");
            if (operator.length() == 0) operator = " AND ";
        }
        if (!criteria4.equals("")) {
            sb.append(operator).append(" ARTCRITERIA4 LIKE ('").append(criteria4.replaceAll("'", "''")).append("%')");
            if (operator.length() == 0) operator = " AND ";
        }
        if (!criteria5.equals("")) {
            sb.append(operator).append(" ARTCRITERIA5 LIKE ('").append(criteria5.replaceAll("'", "''")).append("%')");
            if (operator.length() == 0) operator = " AND ";
        }
        if (!criteria6.equals("")) {
            sb.append(operator).append(" ARTCRITERIA6 LIKE ('").append(criteria6.replaceAll("'", "''")).append("%')");
            if (operator.length() == 0) operator = " AND ";
        }
        if (!criteria7.equals("")) {
            sb.append(operator).append(" ARTCRITERIA7 LIKE ('").append(criteria7.replaceAll("'", "''")).append("%')");
            if (operator.length() == 0) operator = " AND ";
        }
        if (!criteria8.equals("")) {
            sb.append(operator).append(" ARTCRITERIA8 LIKE ('").append(criteria8.replaceAll("'", "''")).append("%')");
            if (operator.length() == 0) operator = " AND ";
        }
        if (!criteria9.equals("")) {
            sb.append(operator).append(" ARTCRITERIA9 LIKE ('").append(criteria9.replaceAll("'", "''")).append("%')");
            if (operator.length() == 0) operator = " AND ";
        }
        if (!criteria10.equals("")) {
            sb.append(operator).append(" ARTCRITERIA10 LIKE ('").append(criteria10.replaceAll("'", "''")).append("%')");
            if (operator.length() == 0) operator = " AND ";
        }
        if (!criteria11.equals("")) {
            sb.append(operator).append(" ARTCRITERIA11 LIKE ('").append(criteria11.replaceAll("'", "''")).append("%')");
            if (operator.length() == 0) operator = " AND ";
        }
        if (!criteria12.equals("")) {
            sb.append(operator).append(" ARTCRITERIA12 LIKE ('").append(criteria12.replaceAll("'", "''")).append("%')");
            if (operator.length() == 0) operator = " AND ";
        }
        if (!criteria13.equals("")) {
            sb.append(operator).append(" ARTCRITERIA13 LIKE ('").append(criteria13.replaceAll("'", "''")).append("%')");
            if (operator.length() == 0) operator = " AND ";
        }
        if (!criteria14.equals("")) {
            sb.append(operator).append(" ARTCRITERIA14 LIKE ('").append(criteria14.replaceAll("'", "''")).append("%')");
            if (operator.length() == 0) operator = " AND ";
        }
        if (!criteria15.equals("")) {
            sb.append(operator).append(" ARTCRITERIA15 LIKE ('").append(criteria15.replaceAll("'", "''")).append("%')");
            if (operator.length() == 0) operator = " AND ";
        }
        if (!criteria16.equals("")) {
            sb.append(operator).append(" ARTCRITERIA16 LIKE ('").append(criteria16.replaceAll("'", "''")).append("%')");
            if (operator.length() == 0) operator = " AND ";
        }
        if (!criteria17.equals("")) {
            sb.append(operator).append(" ARTCRITERIA17 LIKE ('").append(criteria17.replaceAll("'", "''")).append("%')");
            if (operator.length() == 0) operator = " AND ";
        }
        if (!criteria18.equals("")) {
            sb.append(operator).append(" ARTCRITERIA18 LIKE ('").append(criteria18.replaceAll("'", "''")).append("%')");
            if (operator.length() == 0) operator = " AND ";
        }
        if (!criteria19.equals("")) {
            sb.append(operator).append(" ARTCRITERIA19 LIKE ('").append(criteria19.replaceAll("'", "''")).append("%')");
            if (operator.length() == 0) operator = " AND ";
        }
        if (!criteria20.equals("")) {
            sb.append(operator).append(" ARTCRITERIA20 LIKE ('").append(criteria20.replaceAll("'", "''")).append("%')");
            if (operator.length() == 0) operator = " AND ";
        }
        if (!criteria21.equals("")) {
            sb.append(operator).append(" ARTCRITERIA21 LIKE ('").append(criteria21.replaceAll("'", "''")).append("%')");
            if (operator.length() == 0) operator = " AND ";
        }

        // Size comes last and so never needs to set the operator afterwards.
        if (!size.equals("")) {
            sb.append(operator).append(" ARTSIZE LIKE ('").append(size.replaceAll("'", "''")).append("%')");
        }
        return sb.toString();
    }

    /**
     * Width and height in pixels, taken from dimension resources, for the dialog window used by
     * the base class.
     */
    @Override
    protected int[] getDialogSize() {
        return new int[]{
                resources.getDimensionPixelSize(R.dimen.FragAddLot_Width),
                resources.getDimensionPixelSize(R.dimen.FragAddLot_Height)
        };
    }

    /**
     * Phones show the fragment full screen; tablets show it as a sized dialog.
     */
    @Override
    protected boolean isFullScreen() { return !OrientationLock.isTablet(this.context); }

    /**
     * Unchecks every checked row by editing and posting IsChecked back to 0, walking the table
     * from its first row. On tablets the dialog is then dismissed; on phones it stays, so the list
     * is redrawn and the options menu invalidated, because the Cancel and Validate items are
     * visible only while a row is checked.
     */
    private void cancelSelection() {
        this.lotStore.articleTable.moveFirst();
        while (!this.lotStore.articleTable.isEof()) {

            // Only rows that are actually checked are edited and posted, leaving the others
            // untouched.
            if (this.lotStore.articleTable.fieldByName("IsChecked").asInteger() == 1) {
                this.lotStore.articleTable.edit();
                this.lotStore.articleTable.fieldByName("IsChecked").setAsInteger(0);
                this.lotStore.articleTable.post();
            }
            this.lotStore.articleTable.moveNext();
        }
        if (OrientationLock.isTablet(getActivity())) {
            this.dismiss();
        } else {
            this.lotAdapter.notifyDataSetChanged();
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Empties all 26 filter fields; the list is not reloaded until the search button runs a new
     * load.
     */
    private void clearSearchFields() {
        sortEdit.setText("");
        speciesEdit.setText("");
        varietyEdit.setText("");
        presentationEdit.setText("");
        sizeEdit.setText("");
        criteria1Edit.setText("");
        criteria2Edit.setText("");
        criteria3Edit.setText("");
        criteria4Edit.setText("");
        criteria5Edit.setText("");
        criteria6Edit.setText("");
        criteria7Edit.setText("");
        criteria8Edit.setText("");
        criteria9Edit.setText("");
        criteria10Edit.setText("");
        criteria11Edit.setText("");
        criteria12Edit.setText("");
        criteria13Edit.setText("");
        criteria14Edit.setText("");
        criteria15Edit.setText("");
        criteria16Edit.setText("");
        criteria17Edit.setText("");
        criteria18Edit.setText("");
        criteria19Edit.setText("");
        criteria20Edit.setText("");
        criteria21Edit.setText("");
    }

    /**
     * Passing false fills the search box without submitting it; the first load is started
     * separately at the end of onViewCreated.
     */
    private void applyInitialQuery() {
        lotSearchView.setQuery(initialQueryStart + " " + initialQueryEnd, false);
    }

    /**
     * Every criteria button opens the shared parameter selector for its own column, while size
     * opens the generic selector on the sales-unit table with its own row layout and code and
     * label columns. The request code ties each phone result back to its field.
     */
    private void setupCriteriaButtons() {
        this.presentationSearchButton.setOnClickListener(v ->
                openParamSelector(this.presentationCountView, this.presentationEdit, presentationRequestCode, "ARTPRESENTATION"));
        this.sizeSearchButton.setOnClickListener(v ->
                openSelectionDialog(this.sizeCountView, this.sizeEdit, sizeRequestCode, R.layout.rowlv_dialog_select_unitevente, "UNITEVENTE", "UNVCODE", "UNVDESIGNATION"));

        this.criteria1SearchButton.setOnClickListener(v ->
                openParamSelector(this.criteria1CountView, this.criteria1Edit, criteria1RequestCode, "ARTCRITERIA1"));
        this.criteria2SearchButton.setOnClickListener(v ->
                openParamSelector(this.criteria2CountView, this.criteria2Edit, criteria2RequestCode, "ARTCRITERIA2"));
        this.criteria3SearchButton.setOnClickListener(v ->
                openParamSelector(this.criteria3CountView, this.criteria3Edit, criteria3RequestCode, "ARTCRITERIA3"));
        this.criteria4SearchButton.setOnClickListener(v ->
                openParamSelector(this.criteria4CountView, this.criteria4Edit, criteria4RequestCode, "ARTCRITERIA4"));
        this.criteria5SearchButton.setOnClickListener(v ->
                openParamSelector(this.criteria5CountView, this.criteria5Edit, criteria5RequestCode, "ARTCRITERIA5"));
        this.criteria6SearchButton.setOnClickListener(v ->
                openParamSelector(this.criteria6CountView, this.criteria6Edit, criteria6RequestCode, "ARTCRITERIA6"));
        this.criteria7SearchButton.setOnClickListener(v ->
                openParamSelector(this.criteria7CountView, this.criteria7Edit, criteria7RequestCode, "ARTCRITERIA7"));
        this.criteria8SearchButton.setOnClickListener(v ->
                openParamSelector(this.criteria8CountView, this.criteria8Edit, criteria8RequestCode, "ARTCRITERIA8"));
        this.criteria9SearchButton.setOnClickListener(v ->
                openParamSelector(this.criteria9CountView, this.criteria9Edit, criteria9RequestCode, "ARTCRITERIA9"));
        this.criteria10SearchButton.setOnClickListener(v ->
                openParamSelector(this.criteria10CountView, this.criteria10Edit, criteria10RequestCode, "ARTCRITERIA10"));
        this.criteria11SearchButton.setOnClickListener(v ->
                openParamSelector(this.criteria11CountView, this.criteria11Edit, criteria11RequestCode, "ARTCRITERIA11"));
        this.criteria12SearchButton.setOnClickListener(v ->
                openParamSelector(this.criteria12CountView, this.criteria12Edit, criteria12RequestCode, "ARTCRITERIA12"));
        this.criteria13SearchButton.setOnClickListener(v ->
                openParamSelector(this.criteria13CountView, this.criteria13Edit, criteria13RequestCode, "ARTCRITERIA13"));
        this.criteria14SearchButton.setOnClickListener(v ->
                openParamSelector(this.criteria14CountView, this.criteria14Edit, criteria14RequestCode, "ARTCRITERIA14"));
        this.criteria15SearchButton.setOnClickListener(v ->
                openParamSelector(this.criteria15CountView, this.criteria15Edit, criteria15RequestCode, "ARTCRITERIA15"));
        this.criteria16SearchButton.setOnClickListener(v ->
                openParamSelector(this.criteria16CountView, this.criteria16Edit, criteria16RequestCode, "ARTCRITERIA16"));
        this.criteria17SearchButton.setOnClickListener(v ->
                openParamSelector(this.criteria17CountView, this.criteria17Edit, criteria17RequestCode, "ARTCRITERIA17"));
        this.criteria18SearchButton.setOnClickListener(v ->
                openParamSelector(this.criteria18CountView, this.criteria18Edit, criteria18RequestCode, "ARTCRITERIA18"));
        this.criteria19SearchButton.setOnClickListener(v ->
                openParamSelector(this.criteria19CountView, this.criteria19Edit, criteria19RequestCode, "ARTCRITERIA19"));
        this.criteria20SearchButton.setOnClickListener(v ->
                openParamSelector(this.criteria20CountView, this.criteria20Edit, criteria20RequestCode, "ARTCRITERIA20"));
        this.criteria21SearchButton.setOnClickListener(v ->
                openParamSelector(this.criteria21CountView, this.criteria21Edit, criteria21RequestCode, "ARTCRITERIA21"));
    }

    /**
     * Returns true when it consumed the call by closing an open sliding layer, letting the caller
     * skip its own back handling; returns false otherwise.
     */
    public boolean closeSlidingLayerIfOpen() {
        if (slidingLayer.isOpened()) {
            slidingLayer.closeLayer(true);
            return true;
        }
        return false;
    }


    /**
     * Must be set before the user confirms, since confirmSelection reads it at that moment.
     */
    public void setSelectionListener(LotSelectionListener listener) {
        this.lotSelectionListener = listener;
    }

    /**
     * Handles values returned by the phone selector activity. Results other than RESULT_OK, and
     * results whose intent carries no extras, leave the fields unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            Bundle extras = data.getExtras();
            if (null == extras) return;

            // The selected code is read from the Extra_SelectValue extra and written into the
            // field chosen by the request code; a request code that matches no case is ignored.
            String result = extras.getString(getString(R.string.Extra_SelectValue));

            switch (requestCode) {
                case presentationRequestCode:
                    this.presentationEdit.setText(result);
                    break;
                case sizeRequestCode:
                    this.sizeEdit.setText(result);
                    break;
                case criteria1RequestCode:
                    this.criteria1Edit.setText(result);
                    break;
                case criteria2RequestCode:
                    this.criteria2Edit.setText(result);
                    break;
                case criteria3RequestCode:
                    this.criteria3Edit.setText(result);
                    break;
                case criteria4RequestCode:
                    this.criteria4Edit.setText(result);
                    break;
                case criteria5RequestCode:
                    this.criteria5Edit.setText(result);
                    break;
                case criteria6RequestCode:
                    this.criteria6Edit.setText(result);
                    break;
                case criteria7RequestCode:
                    this.criteria7Edit.setText(result);
                    break;
                case criteria8RequestCode:
                    this.criteria8Edit.setText(result);
                    break;
                case criteria9RequestCode:
                    this.criteria9Edit.setText(result);
                    break;
                case criteria10RequestCode:
                    this.criteria10Edit.setText(result);
                    break;
                case criteria11RequestCode:
                    this.criteria11Edit.setText(result);
                    break;
                case criteria12RequestCode:
                    this.criteria12Edit.setText(result);
                    break;
                case criteria13RequestCode:
                    this.criteria13Edit.setText(result);
                    break;
                case criteria14RequestCode:
                    this.criteria14Edit.setText(result);
                    break;
                case criteria15RequestCode:
                    this.criteria15Edit.setText(result);
                    break;
                case criteria16RequestCode:
                    this.criteria16Edit.setText(result);
                    break;
                case criteria17RequestCode:
                    this.criteria17Edit.setText(result);
                    break;
                case criteria18RequestCode:
                    this.criteria18Edit.setText(result);
                    break;
                case criteria19RequestCode:
                    this.criteria19Edit.setText(result);
                    break;
                case criteria20RequestCode:
                    this.criteria20Edit.setText(result);
                    break;
                case criteria21RequestCode:
                    this.criteria21Edit.setText(result);
                    break;
            }
        }
    }

    // region Event Handlers
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.act_addlot_device, menu);
    }

    /**
     * Sets the host activity's soft input mode to keep the keyboard hidden before the layout is
     * inflated, so it does not open over the filters at first display.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        return inflater.inflate(R.layout.dialog_select_lot, container, false);
    }

    /**
     * Hides the keyboard, using the search layout as the token source, once the fragment leaves
     * its activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        KeyboardUtils.hideKeyboard(this.searchLayout);
    }

    /**
     * Menu actions reuse the same cancel and confirm paths as the dialog buttons; the
     * advanced-search item opens the sliding layer only when it is closed. The item id is always
     * passed on to the base class afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.AAddLot_device_Cancel:
                this.cancelSelection();
                break;
            case R.id.AAddLot_device_Validate:
                this.confirmSelection();
                break;
            case R.id.AAddLot_device_AdvacedSearch:
                if (!slidingLayer.isOpened())
                    slidingLayer.openLayer(true);
                break;
            case R.id.AAddLot_device_CloseSlidingMenu:
                if (!slidingLayer.isOpened())
                    slidingLayer.closeLayer(true);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called again after each invalidateOptionsMenu. Each hasCheckedLots call walks the table from
     * its first row and moves its cursor, so running this while another table walk is in progress
     * would disturb that walk.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem validateItem = menu.findItem(R.id.AAddLot_device_Validate);
        MenuItem cancelItem = menu.findItem(R.id.AAddLot_device_Cancel);
        MenuItem advancedSearchItem = menu.findItem(R.id.AAddLot_device_AdvacedSearch);

        // Validate and Cancel appear only when the panel is closed and at least one row is
        // checked; items missing from the inflated menu are skipped.
        if (validateItem != null) validateItem.setVisible(!slidingOpen && hasCheckedLots());
        if (cancelItem != null) cancelItem.setVisible(!slidingOpen && hasCheckedLots());
        if (advancedSearchItem != null) advancedSearchItem.setVisible(!slidingOpen);

        // The title is blanked while actions are shown, leaving room for the action items, and
        // restored to the dialog title otherwise.
        getActivity().setTitle(!slidingOpen && hasCheckedLots() ? "" : getResources().getString(R.string.lab_DialogAddLotTitle));
    }

    /**
     * Set-up order matters: views must be bound before listeners use them, the labels must be in
     * place before a selector reads them as a title, and the sliding layer must exist before
     * collapseDetails checks it on phones. The query is prefilled before the load task reads it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.selectedLots = new HashMap<>();

        // Every later step reads fields assigned here, so it must run first.
        bindViews(view);

        setupCancelButton();
        setupValidateButton();
        setupShowDetailsButton();
        setupHideDetailsButton();
        setupClearButton();
        setupSearchButton();

        // Labels written here are also read back by openSelectionDialog as the selector title
        // prefix.
        bindCountLabels();
        setupCriteriaButtons();

        // Tablets have no sliding layer, so slidingLayer stays null there.
        if (!OrientationLock.isTablet(getActivity())) {
            setupSlidingLayer(view);
        }

        // Starts with the details panel collapsed and, on phones, the sliding layer closed.
        collapseDetails();
        moveFocusAway();
        applyInitialQuery();
        // First load, using the prefilled search text and empty filters.
        new LoadLotsTask().execute();
    }

    /**
     * The system title bar is removed from the dialog window.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    // endregion

    public static LotDialogFragment create(
            Context c, boolean forcePush,
            String initialQueryStart, String initialQueryEnd,
            String initialFilter3, String initialFilter4, String initialFilter5) {
        // Factory that creates the instance through the base class and stores the initial search
        // values on it directly; they are read when the view is created.
        LotDialogFragment frag = (LotDialogFragment) SupportFragmentBase.newInstance(c, LotDialogFragment.class, forcePush);
        frag.initialQueryStart = initialQueryStart;
        frag.initialQueryEnd = initialQueryEnd;
        frag.initialFilter3 = initialFilter3;
        frag.initialFilter4 = initialFilter4;
        frag.initialFilter5 = initialFilter5;
        return frag;
    }

    // region Setup data and UI
    private void bindViews(View view) {
        // Binds every view this class uses. The filter fields are found by tag rather than id,
        // with each tag equal to its column name in buildSearchQuery. focusView comes from the
        // base class helper instead of the passed view.
        this.cancelButton = view.findViewById(R.id.Dialog_Btn_Cancel);
        this.validateButton = view.findViewById(R.id.Dialog_Btn_Validate);
        this.lotListView = view.findViewById(R.id.lv_Lots);
        this.hideDetailsButton = view.findViewById(R.id.BtnHideDetails);
        this.showDetailsButton = view.findViewById(R.id.BtnShowDetails);
        this.clearButton = view.findViewById(R.id.BtnClearFields);
        this.searchCriteriaButton = view.findViewById(R.id.BtnSerachCriterias);
        this.focusView = this.getViewById(R.id.ll_LoseFocus);

        this.presentationSearchButton = view.findViewById(R.id.BtnSearchCriteria4);
        this.sizeSearchButton = view.findViewById(R.id.BtnSearchCriteria5);
        this.criteria1SearchButton = view.findViewById(R.id.BtnSearchCr1);
        this.criteria2SearchButton = view.findViewById(R.id.BtnSearchCr2);
        this.criteria3SearchButton = view.findViewById(R.id.BtnSearchCr3);
        this.criteria4SearchButton = view.findViewById(R.id.BtnSearchCr4);
        this.criteria5SearchButton = view.findViewById(R.id.BtnSearchCr5);
        this.criteria6SearchButton = view.findViewById(R.id.BtnSearchCr6);
        this.criteria7SearchButton = view.findViewById(R.id.BtnSearchCr7);
        this.criteria8SearchButton = view.findViewById(R.id.BtnSearchCr8);
        this.criteria9SearchButton = view.findViewById(R.id.BtnSearchCr9);
        this.criteria10SearchButton = view.findViewById(R.id.BtnSearchCr10);
        this.criteria11SearchButton = view.findViewById(R.id.BtnSearchCr11);
        this.criteria12SearchButton = view.findViewById(R.id.BtnSearchCr12);
        this.criteria13SearchButton = view.findViewById(R.id.BtnSearchCr13);
        this.criteria14SearchButton = view.findViewById(R.id.BtnSearchCr14);
        this.criteria15SearchButton = view.findViewById(R.id.BtnSearchCr15);
        this.criteria16SearchButton = view.findViewById(R.id.BtnSearchCr16);
        this.criteria17SearchButton = view.findViewById(R.id.BtnSearchCr17);
        this.criteria18SearchButton = view.findViewById(R.id.BtnSearchCr18);
        this.criteria19SearchButton = view.findViewById(R.id.BtnSearchCr19);
        this.criteria20SearchButton = view.findViewById(R.id.BtnSearchCr20);
        this.criteria21SearchButton = view.findViewById(R.id.BtnSearchCr21);

        this.lotSearchView = view.findViewById(R.id.Et_SearchLot);
        this.resultCountView = view.findViewById(R.id.Tv_NbrResults);

        this.sortCountView = view.findViewById(R.id.Tv_Counting_Sort);
        this.speciesCountView = view.findViewById(R.id.Tv_Counting_Species);
        this.varietyCountView = view.findViewById(R.id.Tv_Counting_Variety);
        this.presentationCountView = view.findViewById(R.id.Tv_Counting_Presentation);
        this.criteria1CountView = view.findViewById(R.id.Tv_Counting_CR1);
        this.criteria2CountView = view.findViewById(R.id.Tv_Counting_CR2);
        this.criteria3CountView = view.findViewById(R.id.Tv_Counting_CR3);
        this.criteria4CountView = view.findViewById(R.id.Tv_Counting_CR4);
        this.criteria5CountView = view.findViewById(R.id.Tv_Counting_CR5);
        this.criteria6CountView = view.findViewById(R.id.Tv_Counting_CR6);
        this.criteria7CountView = view.findViewById(R.id.Tv_Counting_CR7);
        this.criteria8CountView = view.findViewById(R.id.Tv_Counting_CR8);
        this.criteria9CountView = view.findViewById(R.id.Tv_Counting_CR9);
        this.criteria10CountView = view.findViewById(R.id.Tv_Counting_CR10);
        this.criteria11CountView = view.findViewById(R.id.Tv_Counting_CR11);
        this.criteria12CountView = view.findViewById(R.id.Tv_Counting_CR12);
        this.criteria13CountView = view.findViewById(R.id.Tv_Counting_CR13);
        this.criteria14CountView = view.findViewById(R.id.Tv_Counting_CR14);
        this.criteria15CountView = view.findViewById(R.id.Tv_Counting_CR15);
        this.criteria16CountView = view.findViewById(R.id.Tv_Counting_CR16);
        this.criteria17CountView = view.findViewById(R.id.Tv_Counting_CR17);
        this.criteria18CountView = view.findViewById(R.id.Tv_Counting_CR18);
        this.criteria19CountView = view.findViewById(R.id.Tv_Counting_CR19);
        this.criteria20CountView = view.findViewById(R.id.Tv_Counting_CR20);
        this.criteria21CountView = view.findViewById(R.id.Tv_Counting_CR21);

        this.sizeCountView = view.findViewById(R.id.Tv_Counting_Size);

        // Only the tablet layout's title view is filled here; on phones the activity title is set
        // from onPrepareOptionsMenu.
        if (OrientationLock.isTablet(context)) {
            TextView title = view.findViewById(R.id.Tv_Title);
            title.setText(resources.getString(R.string.DialogSelectLot_Title));
        }

        this.detailsLayout = view.findViewById(R.id.ll_Details);
        this.searchLayout = view.findViewById(R.id.llSearch);

        this.sortEdit = view.findViewWithTag("ARTSORT");
        this.speciesEdit = view.findViewWithTag("ARTSPECIES");
        this.varietyEdit = view.findViewWithTag("ARTVARIETY");
        this.presentationEdit = view.findViewWithTag("ARTPRESENTATION");
        this.sizeEdit = view.findViewWithTag("ARTSIZE");
        this.criteria1Edit = view.findViewWithTag("ARTCRITERIA1");
        this.criteria2Edit = view.findViewWithTag("ARTCRITERIA2");
        this.criteria3Edit = view.findViewWithTag("ARTCRITERIA3");
        this.criteria4Edit = view.findViewWithTag("ARTCRITERIA4");
        this.criteria5Edit = view.findViewWithTag("ARTCRITERIA5");
        this.criteria6Edit = view.findViewWithTag("ARTCRITERIA6");
        this.criteria7Edit = view.findViewWithTag("ARTCRITERIA7");
        this.criteria8Edit = view.findViewWithTag("ARTCRITERIA8");
        this.criteria9Edit = view.findViewWithTag("ARTCRITERIA9");
        this.criteria10Edit = view.findViewWithTag("ARTCRITERIA10");
        this.criteria11Edit = view.findViewWithTag("ARTCRITERIA11");
        this.criteria12Edit = view.findViewWithTag("ARTCRITERIA12");
        this.criteria13Edit = view.findViewWithTag("ARTCRITERIA13");
        this.criteria14Edit = view.findViewWithTag("ARTCRITERIA14");
        this.criteria15Edit = view.findViewWithTag("ARTCRITERIA15");
        this.criteria16Edit = view.findViewWithTag("ARTCRITERIA16");
        this.criteria17Edit = view.findViewWithTag("ARTCRITERIA17");
        this.criteria18Edit = view.findViewWithTag("ARTCRITERIA18");
        this.criteria19Edit = view.findViewWithTag("ARTCRITERIA19");
        this.criteria20Edit = view.findViewWithTag("ARTCRITERIA20");
        this.criteria21Edit = view.findViewWithTag("ARTCRITERIA21");
    }

    /**
     * Writes the configured field labels from AppConfig into the label views; the sort, species
     * and variety labels are display-only, while the others also become selector titles.
     */
    private void bindCountLabels() {
        AppConfig appConfig = AppConfig.getInstance(context);
        AppConfig.ArticleLabels articleLabels = appConfig.articleLabels;

        this.sortCountView.setText(articleLabels.getSort());
        this.speciesCountView.setText(articleLabels.getSpecies());
        this.varietyCountView.setText(articleLabels.getVariety());
        this.presentationCountView.setText(articleLabels.getPresentation());
        this.sizeCountView.setText(articleLabels.getSize());
        this.criteria1CountView.setText(articleLabels.getCriteria1());
        this.criteria2CountView.setText(articleLabels.getCriteria2());
        this.criteria3CountView.setText(articleLabels.getCriteria3());
        this.criteria4CountView.setText(articleLabels.getCriteria4());
        this.criteria5CountView.setText(articleLabels.getCriteria5());
        this.criteria6CountView.setText(articleLabels.getCriteria6());
        this.criteria7CountView.setText(articleLabels.getCriteria7());
        this.criteria8CountView.setText(articleLabels.getCriteria8());
        this.criteria9CountView.setText(articleLabels.getCriteria9());
        this.criteria10CountView.setText(articleLabels.getCriteria10());
        this.criteria11CountView.setText(articleLabels.getCriteria11());
        this.criteria12CountView.setText(articleLabels.getCriteria12());
        this.criteria13CountView.setText(articleLabels.getCriteria13());
        this.criteria14CountView.setText(articleLabels.getCriteria14());
        this.criteria15CountView.setText(articleLabels.getCriteria15());
        this.criteria16CountView.setText(articleLabels.getCriteria16());
        this.criteria17CountView.setText(articleLabels.getCriteria17());
        this.criteria18CountView.setText(articleLabels.getCriteria18());
        this.criteria19CountView.setText(articleLabels.getCriteria19());
        this.criteria20CountView.setText(articleLabels.getCriteria20());
        this.criteria21CountView.setText(articleLabels.getCriteria21());
    }

    /**
     * Configures the phone-only advanced-search panel: tapping it does not close it, its open and
     * close events sync slidingOpen and the menu, and it is pinned to the parent's right edge.
     */
    private void setupSlidingLayer(View currentView) {
        slidingLayer = currentView.findViewById(R.id.AAddLot_device_SlideBar);
        slidingLayer.setCloseOnTapEnabled(false);
        slidingLayer.setStickTo(-1);
        slidingLayer.setOnInteractListener(new SlidingLayer.OnInteractListener() {
            // Layer opened: hide the keyboard and refresh the menu
            @Override
            public void onOpen() {
                KeyboardUtils.hideKeyboard(LotDialogFragment.this.getActivity(), LotDialogFragment.this.sizeEdit);
                // Menu invalidation makes onPrepareOptionsMenu hide Validate, Cancel and the
                // advanced-search item while the panel is open.
                slidingOpen = true;
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onOpened() {
            }

            @Override
            public void onClosed() {
            }

            @Override
            public void onClose() {
                // Same steps as onOpen but clearing the flag, so the hidden menu items can return.
                KeyboardUtils.hideKeyboard(LotDialogFragment.this.getActivity(), LotDialogFragment.this.sizeEdit);
                slidingOpen = false;
                getActivity().invalidateOptionsMenu();
            }
        });

        // In-panel close button; it acts only when the layer is open, so a second tap does
        // nothing.
        Button closeSlideBarLayerButton = currentView.findViewById(R.id.AAddLot_device_CloseSlidingMenu);
        closeSlideBarLayerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View btnClick) {
                if (slidingLayer.isOpened()) {
                    slidingLayer.closeLayer(true);
                }
            }
        });

        // Adds an align-right rule to the layer's existing RelativeLayout parameters and reapplies
        // them so it takes effect.
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) slidingLayer.getLayoutParams();
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        slidingLayer.setLayoutParams(rlp);
    }

    /**
     * Same path as the Cancel menu item: unchecks all rows, then dismisses on tablets.
     */
    private void setupCancelButton() {
        this.cancelButton.setOnClickListener(v -> this.cancelSelection());
    }

    private void setupValidateButton() {
        this.validateButton.setOnClickListener(v -> this.confirmSelection());
    }

    /**
     * Clearing does not reload the list; the keyboard is hidden through the presentation field's
     * token.
     */
    private void setupClearButton() {
        this.clearButton.setOnClickListener(v -> {
            this.clearSearchFields();
            KeyboardUtils.hideKeyboard(context, presentationEdit);
        });
    }

    private void setupSearchButton() {
        this.searchCriteriaButton.setOnClickListener(v -> {
            // Reuses the hide button's own listener to collapse the details panel.
            this.hideDetailsButton.performClick();
            new LoadLotsTask().execute();
            KeyboardUtils.hideKeyboard(activity, sizeEdit);
            // The tablet check comes first so the null slidingLayer is never touched on tablets.
            if (!OrientationLock.isTablet(activity) && slidingLayer.isOpened()) slidingLayer.closeLayer(true);
        });
    }

    /**
     * Same visibility change as the hide button, plus closing the phone sliding layer; the tablet
     * check guards the null layer.
     */
    private void collapseDetails() {
        if (!OrientationLock.isTablet(activity) && this.slidingLayer.isOpened()) this.slidingLayer.closeLayer(true);
        this.detailsLayout.setVisibility(View.GONE);
        this.hideDetailsButton.setVisibility(View.GONE);
        this.showDetailsButton.setVisibility(View.VISIBLE);
    }

    /**
     * Reveals the extra filter fields and swaps which of the two toggle buttons is visible.
     */
    private void setupShowDetailsButton() {
        this.showDetailsButton.setOnClickListener(v -> {
            this.detailsLayout.setVisibility(View.VISIBLE);
            this.hideDetailsButton.setVisibility(View.VISIBLE);
            this.showDetailsButton.setVisibility(View.GONE);
        });
    }

    private void setupHideDetailsButton() {
        this.hideDetailsButton.setOnClickListener(v -> {
            this.detailsLayout.setVisibility(View.GONE);
            this.hideDetailsButton.setVisibility(View.GONE);
            this.showDetailsButton.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Builds a new adapter over the article table, bound to the search view for automatic
     * searching. The delay preference is a string parsed as an integer; -1 turns automatic search
     * off and keeps a 1000 ms delay, and any other value is used as the delay. Example: "500"
     * gives search on with 500 ms, "-1" gives search off with 1000 ms.
     */
    private void setupLotAdapter() {
        String[] tapEventNames = {"ROW_CLICK"};
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // A stored value that is not an integer makes parseInt throw here.
        String desactAutomaticalSearchValue = sharedPref.getString(getString(R.string.pref_desactivateAutomaticalSearch), String.valueOf(1000));
        int desactAutomaticalSearch = Integer.parseInt(desactAutomaticalSearchValue);

        boolean isSearchOn = desactAutomaticalSearch != -1;

        this.lotAdapter = new CheckableRowAdapter(context, R.layout.rowlv_lot, this.lotStore.articleTable, tapEventNames, lotSearchView, isSearchOn);
        this.lotAdapter.setResultCountView(this.resultCountView);
        // Color given to the adapter as an override, taken from the orange color resource.
        this.lotAdapter.setOverrideColor(getResources().getColor(R.color.orange));
        this.lotAdapter.setDelayMillis(desactAutomaticalSearch != -1 ? desactAutomaticalSearch : 1000);

        int maxRowsFromAppConfig = AppConfig.getInstance(context).highlightColor;
        this.lotAdapter.setHighlightColor(maxRowsFromAppConfig);
    }

    /**
     * Stops at the first checked row and leaves the table cursor there, or at end of table when
     * none is checked; callers that walk the table afterwards start with moveFirst.
     */
    private boolean hasCheckedLots() {
        this.lotStore.articleTable.moveFirst();
        while (!this.lotStore.articleTable.isEof()) {
            if (this.lotStore.articleTable.fieldByName("IsChecked").asInteger() == 1)
                return true;
            this.lotStore.articleTable.moveNext();
        }
        return false;
    }

    /**
     * Selector for parameter-table filters: rows are matched exactly on PARCODEPARAM or by
     * substring on PARDESIGNATION, the code is what returns to the field, and the given column
     * name is used as the table name.
     */
    private void openParamSelector(TextView tvParam, EditText edtParamValue, int requestCode, String table) {
        final String PARAMCODEFIELD = "PARCODEPARAM";
        final String PARAMRETURNFIELD = "PARDESIGNATION";

        openSelectionDialog(tvParam, edtParamValue, requestCode, R.layout.rowlv_dialog_selected_repcode, table, PARAMCODEFIELD, PARAMRETURNFIELD);
    }

    /**
     * Shows a selector over the given table, titled with the field label and its current value,
     * for example "Label: AB". Tablets open an in-place dialog that writes the chosen code
     * straight into the field; phones start the container activity with the table, fields, title
     * and layout as extras and receive the value in onActivityResult.
     */
    private void openSelectionDialog(TextView param, EditText edtParamValue, int requestCode, int layout, String table, final String PARAMCODEFIELD, final String PARAMRETURNFIELD) {
        final String paramLabel = param.getText().toString();
        String title = paramLabel + ": " + edtParamValue.getText();

        // The code field is matched exactly, the return field by substring; the same map is passed
        // to both the tablet dialog and the phone activity.
        HashMap<String, RefinableSearchAdapter.MatchMode> searchFields = new HashMap();
        searchFields.put(PARAMCODEFIELD, RefinableSearchAdapter.MatchMode.EQUAL);
        searchFields.put(PARAMRETURNFIELD, RefinableSearchAdapter.MatchMode.CONTAIN);

        if (OrientationLock.isTablet(context)) {
            // Tablet mode
            FilterableSelectionDialog frag = FilterableSelectionDialog.create(context, true, table, searchFields, layout, title);
            // The row's code field, not its label, becomes the field value, and the keyboard is
            // then hidden.
            frag.setSelectListener(selectedValue -> {
                String value = (String) selectedValue.get(PARAMCODEFIELD);
                edtParamValue.setText(value);
                KeyboardUtils.hideKeyboard(activity, edtParamValue);
            });
            frag.showInActivity(context);
        } else {
            // Smartphone or other
            Intent intent = new Intent(context, Act_FragContainer.class);
            // Tells the container activity which fragment to host; the remaining extras describe
            // the table and columns to list.
            intent.putExtra(resources.getString(R.string.ExtraFragContainer), Act_FragContainer.FragContainerType.ChoixParam);
            intent.putExtra(resources.getString(R.string.Extra_FragContainer_DChoixParam_Table), table);
            intent.putExtra(resources.getString(R.string.Extra_FragContainer_DChoixParam_FieldCode), PARAMCODEFIELD);
            intent.putExtra(resources.getString(R.string.Extra_FragContainer_DChoixParam_ListOfField), searchFields);
            intent.putExtra(resources.getString(R.string.Extra_FragContainer_DChoixParam_Title), title);
            intent.putExtra(resources.getString(R.string.Extra_FragContainer_DChoixParam_Layout), layout);

            // The request code is what lets onActivityResult route the returned value to the right
            // field.
            startActivityForResult(intent, requestCode);
            AppUtils.applyEnterTransition(context);
        }
    }

    /**
     * Making the sink view focusable in touch mode is required before requestFocus can take focus
     * from the edit fields in touch mode.
     */
    private void moveFocusAway() {
        this.focusView.setFocusableInTouchMode(true);
        this.focusView.requestFocus();
    }

    /**
     * Moves every checked row into selectedLots, keyed by the integer ARTNOARTICLE with
     * PRESENTATIONARTICLE as the value, and unchecks each one. An article number already in the
     * map has its value replaced. When no row was checked an alert is shown instead, and the
     * listener is not called.
     */
    private void confirmSelection() {
        boolean hasCheckedLots = false;
        this.lotStore.articleTable.moveFirst();
        while (!this.lotStore.articleTable.isEof()) {
            if (this.lotStore.articleTable.fieldByName("IsChecked").asInteger() == 1) {
                int artNoArticle = this.lotStore.articleTable.fieldByName("ARTNOARTICLE").asInteger();
                String presentationArticle = this.lotStore.articleTable.fieldByName("PRESENTATIONARTICLE").asString();
                // Recorded before the row is unchecked, since the uncheck edits the current row.
                this.selectedLots.put(artNoArticle, presentationArticle);
                this.lotStore.articleTable.edit();
                this.lotStore.articleTable.fieldByName("IsChecked").setAsInteger(0);
                this.lotStore.articleTable.post();

                hasCheckedLots = true;
            }
            this.lotStore.articleTable.moveNext();
        }

        // The list is redrawn so the cleared checkboxes show; the listener gets the whole
        // accumulated map, not only this round's rows.
        if (hasCheckedLots) {
            this.lotAdapter.notifyDataSetChanged();
            if (this.lotSelectionListener != null)
                this.lotSelectionListener.onSelectionConfirmed(this.selectedLots);
        } else {
            // An alert with only an OK button and no action; the dialog stays open for another
            // attempt.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setTitle(resources.getString(R.string.Diag_NoArticleSelected_Title));
            builder.setMessage(resources.getString(R.string.Diag_NoArticleSelected_Msg));

            builder.setPositiveButton(resources.getString(R.string.Btn_OK), null);

            builder.show();
        }
    }
    
    /**
     * Loads the lot list behind a progress display. onPreExecute detaches the adapter and creates
     * the store on first use, the background step reloads rows, and onPostExecute2 builds the
     * adapter, the query listener and paging. Each search button tap starts a new instance.
     */
    private class LoadLotsTask extends ProgressTask {

        public LoadLotsTask() {
            super(LotDialogFragment.this.activity, ProgressTask.ProgressMode.PROGRESS_ON, R.string.lab_DialogLoadLots);
        }

        /**
         * Reloads the store with the search text and the condition string, returning "" on success
         * or the exception message, or its toString when there is none, so onPostExecute2 can tell
         * the two apart.
         */
        @Override
        protected String doInBackground2(Object... params) {
            super.doInBackground2(params);
            try {
                lotStore.reload(lotSearchView.getQuery(), buildSearchQuery());
                return "";
            } catch (Exception e) {
                return e.getMessage() != null ? e.getMessage() : e.toString();
            }
        }
        
        /**
         * A non-empty message is shown in an error dialog and the list is left detached. On
         * success the adapter is rebuilt, typed searches are wired to reload, and paging plus the
         * result count are set up. Focus returns to the sink view in both cases.
         */
        @Override
        protected void onPostExecute2(String errorMsg) {
            if (!errorMsg.equals("")) {
                Dialogs.showDialog("Error", errorMsg, context);
            } else {
                if (lotStore != null) {
                    // Table events are switched on here, after the reload has finished.
                    lotStore.articleTable.eventsEnabled = true;
                    focusView.setFocusableInTouchMode(true);
                    // The adapter is created only after the rows exist, since it is built over the
                    // loaded table.
                    setupLotAdapter();

                    // Runs for each search from the adapter: reloads with the new text and the
                    // current filters, then redraws. An empty result hides both the count and the
                    // list; otherwise both are shown.
                    lotAdapter.setQueryListener(s -> {
                                // Reset before reloading, since a new query starts a fresh result
                                // set.
                                lotListView.setIsAllLoaded(false);
                                lotStore.reload(s, buildSearchQuery());
                                lotAdapter.notifyDataSetChanged();
                                int nbContent = lotStore.articleTable.size();
                                if (nbContent == 0) {
                                    resultCountView.setVisibility(View.GONE);
                                    lotListView.setVisibility(View.GONE);
                                } else {
                                    resultCountView.setVisibility(View.VISIBLE);
                                    // A count that is an exact multiple of the 50-row page gets
                                    // the more-results prefix, as more rows may exist. Example:
                                    // 100 rows show prefix, "100 " and the label; 37 rows show "37
                                    // " and the label.
                                    resultCountView.setText((nbContent % 50 == 0 ? getString(R.string.lab_PlusFoundedResults) : "") + nbContent + " " + getString(R.string.lab_FoundedResults));
                                    lotListView.setVisibility(View.VISIBLE);
                                }
                            }
                    );

                    // Pages of 50 rows: the loader appends the next page using the current search
                    // text and filters, and onLoaded refreshes the count and the list.
                    lotListView.configure(lotAdapter, 50, new ListViewProgressLoad.ItemCountLoader() {
                        @Override
                        public int loadItemCount() {
                            // Whatever appendPage returns is handed back to the list view as the
                            // loaded item count.
                            int rowNumberInitial = lotStore.appendPage(lotSearchView.getQuery(), buildSearchQuery());
                            return rowNumberInitial;
                        }

                        @Override
                        public void onLoaded(Integer currentPage) {
                            // Count text uses the same multiple-of-50 rule as above, counting all
                            // rows loaded so far.
                            int nbContent = lotStore.articleTable.size();
                            resultCountView.setText((nbContent % 50 == 0 ? getString(R.string.lab_PlusFoundedResults) : "") + nbContent + " " + getString(R.string.lab_FoundedResults));
                            lotAdapter.notifyDataSetChanged();
                        }
                    });
                    int nbContent = lotStore.articleTable.size();
                    resultCountView.setText((nbContent % 50 == 0 ? getString(R.string.lab_PlusFoundedResults) : "") + nbContent + " " + getString(R.string.lab_FoundedResults));
                }
            }

            // Runs after both branches, keeping focus off the edit fields.
            focusView.requestFocus();
            super.onPostExecute2(errorMsg);
        }

        /**
         * The raw task methods only forward to the doInBackground2 and onPostExecute2 variants,
         * with the result cast back to String.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return doInBackground2(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onPostExecute2((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Detached before loading so the list does not draw rows while the table is reloaded.
            lotListView.setAdapter(null);

            // The store is created only once; later loads reuse it and only reload its rows.
            if (lotStore == null) {
                lotStore = new ArticleSearchList(context);
            }
        }
    }

    /**
     * Callback for confirmed selections; the map keys are integer article numbers and the values
     * are presentation strings.
     */
    public interface LotSelectionListener {
        void onSelectionConfirmed(HashMap selectedLots);
    }
}

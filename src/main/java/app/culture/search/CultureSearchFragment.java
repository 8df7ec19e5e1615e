/*
 * Lists cultures from a CultureSearch data source and opens a detail activity, chosen by screen
 * type, when a row is clicked; results are narrowed by a free-text query, optional site and sector
 * prefix filters, and per-column sort orders. onCreate picks the screen type from argument flags
 * and builds the scan callback. onViewCreated binds the views, wires the buttons, registers the
 * scanners and starts a LoadCulturesTask; that task's onPostExecute2 builds the SearchAdapter, the
 * query listener and the paginated loader used by later refreshes. Each search or loadMore call
 * passes buildSearchFilter() with a query on the shared cultureDataSource, whose sortOrders
 * persist until clearSortState empties them.
 */
package app.culture.search;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import app.binding.BaseDataAdapter;
import app.binding.RefinableSearchAdapter;
import app.binding.SearchAdapter;
import app.culture.AppHelper;
import data.AppConfig;
import app.event.EventType;
import app.movement.MovementType;
import app.progress.FilterableSelectionDialog;
import scan.ScanCallback;
import scan.ScannerManager;
import app.stock.CultureSearch;
import app.stock.LotStockBase;
import app.util.AppUtils;
import app.util.Dialogs;
import app.util.KeyboardUtils;
import app.util.OrientationLock;
import app.util.ProgressTask;

import dataset.ClientDataSet;
import dataset.Record;

import fr.ralrevex.android.fwk.graphique.ListViewProgressLoad;
import fr.ralrevex.android.fwk.graphique.SlidingLayer;
import fr.ralrevex.android.hm1.Act_Base;
import fr.ralrevex.android.hm1.Act_Counting;
import fr.ralrevex.android.hm1.Act_Counting_Mobile;
import fr.ralrevex.android.hm1.Act_FragContainer;
import fr.ralrevex.android.hm1.Act_Movement;
import fr.ralrevex.android.hm1.Act_Movement_Mobile;
import fr.ralrevex.android.hm1.Act_Out;
import fr.ralrevex.android.hm1.Act_Out_Mobile;
import fr.ralrevex.android.hm1.Act_SuiviControle;
import fr.ralrevex.android.hm1.Act_SuiviControle_Mobile;
import fr.ralrevex.android.hm1.Act_SuiviCultural;
import fr.ralrevex.android.hm1.Act_SuiviCultural_Mobile;
import fr.ralrevex.android.hm1.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

public class CultureSearchFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Request codes for the phone pickers started with startActivityForResult; onActivityResult
     * compares against them to decide whether the returned value goes into the sector field or the
     * site field.
     */
    private final int sectorRequestCode = 1500;
    private final int siteRequestCode = 1501;
    /**
     * Set when a back press collapses the phone search item; the next onQueryChanged clears it and
     * runs isNavigationAllowed again.
     */
    private boolean reopenSearchPending = false;
    /**
     * Set in onCreate from the argument flags and left null when no flag is true;
     * updateActionBarTitle and the row click handler switch on it.
     */
    private ScreenType screenType;
    private SearchView cultureSearchView;
    private ListViewProgressLoad listView;
    /**
     * Labels of the sorted columns in click order, which sortLabel displays; being a set, clicking
     * the same column again does not repeat its name.
     */
    private LinkedHashSet sortedColumns;
    private SearchAdapter cultureAdapter;
    private SearchView menuSearchView;
    private EditText siteEdit;
    private EditText sectorEdit;
    private Button btnSearchSite;
    private Button btnSearchSector;
    /**
     * Created lazily by the first LoadCulturesTask and closed and nulled in onDestroy; holds the
     * result table, the sortOrders map and the filtered flag.
     */
    private CultureSearch cultureDataSource;
    private Button btnShowDetails;
    private Button btnHideDetails;
    private Button btnClearFields;
    private Button btnSearchCriteria;
    private Button sortClearButton;
    private TextView resultsCountView;
    private TextView sortLabel;
    private RelativeLayout detailsLayout;
    private SlidingLayer slidingLayer;
    private ImageView sortNoCultureIcon;
    private ImageView sortDesignIcon;
    private ImageView sortSiteIcon;
    private ImageView sortSectorIcon;
    private ImageView sortQtyIcon;
    /**
     * Captured in prepareMenuItem; applyScannedCode and isNavigationAllowed rely on it having been
     * set.
     */
    private MenuItem searchMenuItem;
    private RelativeLayout sortLayout;
    private RelativeLayout searchLayout;
    private ScanCallback scanCallback;
    /**
     * Receives focus at the end of every load, so focus leaves the search and filter fields.
     */
    private View loseFocusView;

    /**
     * Builds the SQL WHERE clause from the site / sector filter fields.
     */
    private String buildSearchFilter() {
        // Example: site "S1" and sector "X" give " CULSITE LIKE ('S1%') AND CULSECCODE LIKE
        // ('X%')"; site "A'B" alone gives " CULSITE LIKE ('A''B%')"; both empty give "". The
        // trailing % turns each condition into a prefix match.
        StringBuilder whereClause = new StringBuilder();
        String site = siteEdit.getText().toString();
        String sector = sectorEdit.getText().toString();

        if (!site.equals("")) {
            // Single quotes are doubled so the typed text stays inside the SQL string literal.
            whereClause.append(" CULSITE LIKE ('" + site.replaceAll("'", "''") + "%')");
        }
        if (!sector.equals("")) {
            // AND is written only when a site condition precedes it, so a sector-only filter
            // starts with its own condition.
            if (site.equals("")) {
                whereClause.append(" CULSECCODE LIKE ('" + sector.replaceAll("'", "''") + "%')");
            } else {
                whereClause.append(" AND CULSECCODE LIKE ('" + sector.replaceAll("'", "''") + "%')");
            }
        }
        return whereClause.toString();
    }

    /**
     * Clears site / sector filter fields and removes focus.
     */
    private void clearFilterFields() {
        siteEdit.setText("");
        sectorEdit.setText("");
        siteEdit.clearFocus();
        sectorEdit.clearFocus();
    }

    /**
     * Resets all active filters / sort state.
     */
    private void resetSearch() {
        // Goes through the button's click listener, which setupHideButton wires to hideDetails.
        btnHideDetails.performClick();

        clearFilterFields();
        // Neither step reloads the list; callers run their own search afterwards.
        clearSortState();
    }

    /**
     * Clears sort state, ordering map, search query and sort icons.
     */
    private void clearSortState() {
        // With sortOrders empty the next search uses no column ordering; this method does not
        // search, so the sort-clear button starts a LoadCulturesTask right after it.
        cultureDataSource.sortOrders.clear();
        sortedColumns.clear();
        sortLabel.setText("");
        cultureSearchView.setQuery("", false);
        cultureSearchView.clearFocus();
        KeyboardUtils.hideKeyboard(activity, cultureSearchView);
        sortNoCultureIcon.setVisibility(View.INVISIBLE);
        // Each icon is reset to the collapse drawable, which applySort reads as the state before a
        // descending sort, so the first click on any column after a reset sorts it DESC.
        sortNoCultureIcon.setBackgroundResource(R.drawable.ic_action_collapse_bis);
        sortDesignIcon.setVisibility(View.INVISIBLE);
        sortDesignIcon.setBackgroundResource(R.drawable.ic_action_collapse_bis);
        sortSiteIcon.setVisibility(View.INVISIBLE);
        sortSiteIcon.setBackgroundResource(R.drawable.ic_action_collapse_bis);
        sortQtyIcon.setVisibility(View.INVISIBLE);
        sortQtyIcon.setBackgroundResource(R.drawable.ic_action_collapse_bis);
        sortSectorIcon.setVisibility(View.INVISIBLE);
        sortSectorIcon.setBackgroundResource(R.drawable.ic_action_collapse_bis);
        sortClearButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Registers this fragment as scan callback on each available scanner manager
     * (camera or socket), allowing barcode scans to be dispatched here.
     */
    private void registerScanners() {
        // A scanner type is registered only when AppConfig holds a manager for it; scans then
        // reach applyScannedCode through scanCallback.onScan.
        if (AppConfig.getInstance(context).managers.get(ScannerManager.ScannerType.CAMERA) != null) {
            AppConfig.getInstance(context).managers.get(ScannerManager.ScannerType.CAMERA).register(CultureSearchFragment.this, scanCallback);
        }
        if (AppConfig.getInstance(context).managers.get(ScannerManager.ScannerType.SOCKET_SCAN) != null) {
            AppConfig.getInstance(context).managers.get(ScannerManager.ScannerType.SOCKET_SCAN).register(CultureSearchFragment.this, scanCallback);
        }
    }

    /**
     * Strips the 3-character prefix of a barcode starting with "]" and triggers a search with this code.
     */
    private void applyScannedCode(String code) {
        // A code starting with "]" loses its first three characters, e.g. "]ab12345" becomes
        // "12345".
        if (code.startsWith("]")) {
            code = code.substring(3);
        }
        // The query listener resets this flag to false after it runs its own search.
        cultureDataSource.setFiltered(true);
        // Filters, sort state and the current query are cleared, so the scanned code is searched
        // on its own.
        resetSearch();
        // Live filtering is off only while the code is set and submitted; the previous setting is
        // restored afterwards.
        boolean previousLiveFilter = cultureAdapter.getLiveFilter();

        cultureAdapter.setLiveFilter(false);
        // Tablets take the code in the inline search view; on phones the action-bar item is
        // expanded first so its SearchView is showing, then focus is cleared so the keyboard does
        // not stay up.
        if (OrientationLock.isTablet(context)) {
            cultureSearchView.setQuery(code, true);
        } else {
            searchMenuItem.expandActionView();
            menuSearchView.setQuery(code, true);
            menuSearchView.clearFocus();
        }
        cultureAdapter.setLiveFilter(previousLiveFilter);
    }

    /**
     * Collapses the details panel and switches visibility of hide/show buttons.
     */
    private void hideDetails() {
        detailsLayout.setVisibility(View.GONE);
        btnHideDetails.setVisibility(View.GONE);
        btnShowDetails.setVisibility(View.VISIBLE);
    }

    /**
     * Initializes references to all views/widgets inside the fragment.
     */
    private void bindViews(View frgView) {
        loseFocusView = getViewById(R.id.ll_LoseFocus);
        listView = (ListViewProgressLoad) frgView.findViewById(R.id.lv_Culture_CustomSearch);
        cultureSearchView = (SearchView) frgView.findViewById(R.id.Tv_Culture_Autocomplete);
        resultsCountView = (TextView) frgView.findViewById(R.id.Tv_NbrResults);
        btnHideDetails = (Button) frgView.findViewById(R.id.BtnHideDetails);
        btnShowDetails = (Button) frgView.findViewById(R.id.BtnShowDetails);
        btnClearFields = (Button) frgView.findViewById(R.id.BtnClearFields);
        btnSearchCriteria = (Button) frgView.findViewById(R.id.BtnSerachCriterias);
        btnSearchSite = (Button) frgView.findViewById(R.id.BtnSearchSite);
        btnSearchSector = (Button) frgView.findViewById(R.id.BtnSearchSector);
        sortNoCultureIcon = (ImageView) frgView.findViewById(R.id.FCounting_IMSortNoCulture);
        sortDesignIcon = (ImageView) frgView.findViewById(R.id.FCounting_IMSortDesign);
        sortSiteIcon = (ImageView) frgView.findViewById(R.id.FCounting_IMSortSite);
        sortSectorIcon = (ImageView) frgView.findViewById(R.id.FCounting_IMSortSecteur);
        sortQtyIcon = (ImageView) frgView.findViewById(R.id.FCounting_IMSortQte);
        sortClearButton = (Button) frgView.findViewById(R.id.FCounting_IMSortClear);
        sortLayout = (RelativeLayout) frgView.findViewById(R.id.FCountSearch_LayoutSort);
        searchLayout = (RelativeLayout) frgView.findViewById(R.id.FCountSearch_LayoutSearch);
        sortClearButton.setOnClickListener(this);
        // Only phones have the sliding layer and its close button; on tablets slidingLayer stays
        // null, and the code that uses it checks for a tablet or for null first.
        if (!OrientationLock.isTablet(getActivity())) {
            ((Button) frgView.findViewById(R.id.FCountSearch_CloseSlidingMenu)).setOnClickListener(this);
            slidingLayer = (SlidingLayer) frgView.findViewById(R.id.FCountSearch_slideBar);
            slidingLayer.setStickTo(-1);
            // Tapping does not close the layer; the code closes it from the close button, the
            // criteria button and back handling.
            slidingLayer.setCloseOnTapEnabled(false);
            slidingLayer.setOnInteractListener(new SlidingLayer.OnInteractListener() {
                @Override
                public void onOpen() {
                    // The keyboard is hidden as soon as the layer starts to open or close; the
                    // finished-state callbacks do nothing.
                    KeyboardUtils.hideKeyboard(activity, siteEdit);
                }

                @Override
                public void onOpened() {
                }

                @Override
                public void onClosed() {
                }

                @Override
                public void onClose() {
                    KeyboardUtils.hideKeyboard(activity, siteEdit);
                }
            });
            alignSlidingLayer();
        }
        // These header labels act as sort buttons: applySort uses each label's tag as the
        // sortOrders key and its text for sortLabel.
        sortLabel = (TextView) frgView.findViewById(R.id.TvLabSort);
        ((TextView) frgView.findViewById(R.id.Tv_No_Culture)).setOnClickListener(this);
        ((TextView) frgView.findViewById(R.id.Tv_Culture_Des)).setOnClickListener(this);
        ((TextView) frgView.findViewById(R.id.Tv_Culture_Site)).setOnClickListener(this);
        ((TextView) frgView.findViewById(R.id.Tv_Culture_Sector)).setOnClickListener(this);
        ((TextView) frgView.findViewById(R.id.Tv_Culture_QteRestante)).setOnClickListener(this);
        detailsLayout = (RelativeLayout) frgView.findViewById(R.id.ll_Details);
        siteEdit = (EditText) frgView.findViewById(R.id.Et_Site);
        sectorEdit = (EditText) frgView.findViewById(R.id.Et_Sector);
        // A fresh, empty set each time the view is bound.
        sortedColumns = new LinkedHashSet();
    }

    /**
     * Anchors the sliding (filter) layer on the right side of its parent.
     */
    private void alignSlidingLayer() {
        // The cast assumes the sliding layer sits in a RelativeLayout; the params are set back so
        // the new rule takes effect.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) slidingLayer.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        slidingLayer.setLayoutParams(params);
    }

    /**
     * Updates action bar title / color depending on current screen type.
     */
    private void updateActionBarTitle() {
        ActionBar ab = getActionBar();

        // Each handled screen type gets a title string and the colour of its home-menu button;
        // Fabrication has no case, so the action bar keeps its current title and colour.
        switch (screenType) {
            case Loss:
                ab.setTitle(R.string.Act_Label_LossSearch);
                ab.setBackgroundDrawable(new ColorDrawable(HomeMenuFragment.colorFor(context, R.id.Btn_Home_Loss)));
                break;
            case Counting:
                ab.setTitle(R.string.Act_Label_CultureSearch);
                ab.setBackgroundDrawable(new ColorDrawable(HomeMenuFragment.colorFor(context, R.id.Btn_Home_Counting)));
                break;
            case Movement:
                ab.setTitle(R.string.Act_Label_MovementSearch);
                ab.setBackgroundDrawable(new ColorDrawable(HomeMenuFragment.colorFor(context, R.id.Btn_Home_Movement)));
                break;
            case Sortie:
                ab.setTitle(R.string.Act_Label_SortieSearch);
                ab.setBackgroundDrawable(new ColorDrawable(HomeMenuFragment.colorFor(context, R.id.Btn_Home_Sortie)));
                break;
            case SuiviControle:
                ab.setTitle(R.string.Act_Label_SuiviControleSearch);
                ab.setBackgroundDrawable(new ColorDrawable(HomeMenuFragment.colorFor(context, R.id.Btn_Home_SuiviControle)));
                break;
            case SuiviCultural:
                ab.setTitle(R.string.Act_Label_SuiviCulturalSearch);
                ab.setBackgroundDrawable(new ColorDrawable(HomeMenuFragment.colorFor(context, R.id.Btn_Home_SuiviCultural)));
                break;
        }
    }

    /**
     * Wires the "clear fields" button.
     */
    private void setupClearButton() {
        btnClearFields.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the field contents are cleared, not the sort state or the query.
                clearFilterFields();
                // Re-enables load-more paging, since the reload starts a new result set.
                listView.setIsAllLoaded(false);
                new LoadCulturesTask().execute();
                cultureAdapter.notifyDataSetChanged();
                KeyboardUtils.hideKeyboard(activity, siteEdit);
            }
        });
    }

    /**
     * Wires the "hide details" button.
     */
    private void setupHideButton() {
        btnHideDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDetails();
            }
        });
    }

    /**
     * Wires the "search criteria" button: reloads data with current filters applied.
     */
    private void setupCriteriaButton() {
        btnSearchCriteria.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads with the current query, site and sector filters and sort orders; on
                // phones the sliding panel is then closed so the results are visible.
                listView.setIsAllLoaded(false);
                new LoadCulturesTask().execute();
                KeyboardUtils.hideKeyboard(activity, siteEdit);

                if (!OrientationLock.isTablet(activity))
                    if (slidingLayer.isOpened()) {
                        slidingLayer.closeLayer(true);
                    }
            }
        });
    }

    /**
     * Wires the "search sector" button: opens the sector picker (dialog on tablet, full screen on mobile).
     */
    private void setupSectorButton() {
        btnSearchSector.setOnClickListener(v -> {

            // The title shows the value currently in the sector field.
            String titre = getString(R.string.Movement_Lab_Sector) + ": " + sectorEdit.getText();
            HashMap<String, RefinableSearchAdapter.MatchMode> mapSearchField = new HashMap<>();
            // Both the sector code and its label are matched by containment while filtering the
            // picker.
            mapSearchField.put("SECCODE", RefinableSearchAdapter.MatchMode.CONTAIN);
            mapSearchField.put("SECLIBELLE", RefinableSearchAdapter.MatchMode.CONTAIN);

            // Tablets use an in-place dialog limited to SECACTIF = 1 that writes the picked
            // SECCODE straight into the field; phones open a full-screen picker in
            // Act_FragContainer, and the value comes back through onActivityResult under
            // sectorRequestCode.
            if (OrientationLock.isTablet(context)) {
                FilterableSelectionDialog dialog = FilterableSelectionDialog.createFull(context,
                        true,
                        "SECTEUR",
                        mapSearchField,
                        R.layout.rowlv_dialog_select_secteur,
                        titre,
                        "SECACTIF = 1",
                        true);
                dialog.setSelectListener(map -> {
                    String sectorCode = (String) map.get("SECCODE");
                    sectorEdit.setText(sectorCode);
                    KeyboardUtils.hideKeyboard(activity, sectorEdit);
                });
                dialog.showInActivity(context);
            } else {
                Intent frgDChoixParam = new Intent(context, Act_FragContainer.class);
                frgDChoixParam.putExtra(resources.getString(R.string.ExtraFragContainer), Act_FragContainer.FragContainerType.ChoixParam);
                frgDChoixParam.putExtra(resources.getString(R.string.Extra_FragContainer_DChoixParam_FieldCode), "SECCODE");
                frgDChoixParam.putExtra(resources.getString(R.string.Extra_FragContainer_DChoixParam_Table), "SECTEUR");
                frgDChoixParam.putExtra(resources.getString(R.string.Extra_FragContainer_DChoixParam_ListOfField), mapSearchField);
                frgDChoixParam.putExtra(resources.getString(R.string.Extra_FragContainer_DChoixParam_Title), titre);
                frgDChoixParam.putExtra(resources.getString(R.string.Extra_FragContainer_DChoixParam_Layout), R.layout.rowlv_dialog_select_secteur);
                frgDChoixParam.putExtra(resources.getString(R.string.Extra_FragContainer_DChoixParam_Filter), "SECACTIF = 1");
                ((Activity) context).startActivityForResult(frgDChoixParam, sectorRequestCode);
                AppUtils.applyEnterTransition(context);
            }

        });
    }

    /**
     * Wires the "search site" button: opens the site picker (dialog on tablet, full screen on mobile).
     */
    private void setupSiteButton() {
        btnSearchSite.setOnClickListener(v -> {

            String title = resources.getString(R.string.Counting_Lab_Site) + ": " + siteEdit.getText();
            HashMap<String, RefinableSearchAdapter.MatchMode> searchFields = new HashMap<>();
            // The site code must match exactly while its designation is matched by containment;
            // unlike the sector picker, no SQL filter is passed.
            searchFields.put("PARCODEPARAM", RefinableSearchAdapter.MatchMode.EQUAL);
            searchFields.put("PARDESIGNATION", RefinableSearchAdapter.MatchMode.CONTAIN);

            // Tablets pick in a dialog that fills siteEdit directly; phones use the full-screen
            // picker answered through onActivityResult under siteRequestCode.
            if (OrientationLock.isTablet(context)) {
                FilterableSelectionDialog dialog = FilterableSelectionDialog.create(context,
                        true,
                        "DEPOT",
                        searchFields,
                        R.layout.rowlv_dialog_selected_repcode,
                        title);
                dialog.setSelectListener(map -> {
                    String value = (String) map.get("PARCODEPARAM");
                    siteEdit.setText(value);
                    KeyboardUtils.hideKeyboard(activity, siteEdit);
                });
                dialog.showInActivity(context);
            } else {
                Intent frgDChoixParam = new Intent(context, Act_FragContainer.class);
                frgDChoixParam.putExtra(resources.getString(R.string.ExtraFragContainer), Act_FragContainer.FragContainerType.ChoixParam);
                frgDChoixParam.putExtra(resources.getString(R.string.Extra_FragContainer_DChoixParam_FieldCode), "PARCODEPARAM");
                frgDChoixParam.putExtra(resources.getString(R.string.Extra_FragContainer_DChoixParam_Table), "DEPOT");
                frgDChoixParam.putExtra(resources.getString(R.string.Extra_FragContainer_DChoixParam_ListOfField), searchFields);
                frgDChoixParam.putExtra(resources.getString(R.string.Extra_FragContainer_DChoixParam_Title), title);
                frgDChoixParam.putExtra(resources.getString(R.string.Extra_FragContainer_DChoixParam_Layout), R.layout.rowlv_dialog_selected_repcode);
                ((Activity) context).startActivityForResult(frgDChoixParam, siteRequestCode);
                AppUtils.applyEnterTransition(context);
            }
        });
    }

    /**
     * Wires the "show details" button: reveals the details layout.
     */
    private void setupShowButton() {
        btnShowDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detailsLayout.setVisibility(View.VISIBLE);
                btnHideDetails.setVisibility(View.VISIBLE);
                btnShowDetails.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Applies sort order for a clicked column (toggles ASC/DESC per column),
     * updates the sort label and triggers a search refresh.
     */
    private void applySort(ImageView icon, TextView label) {
        // Example of the label: with a prefix "P " and clicks on Site then Qty, the set prints "[P
        // , Site, Qty]", the brackets are stripped and the first comma dropped, giving "P  Site,
        // Qty".
        sortClearButton.setVisibility(View.VISIBLE);
        icon.setVisibility(View.VISIBLE);
        Drawable expandIcon = getResources().getDrawable(R.drawable.ic_action_collapse_bis);

        if (sortedColumns.isEmpty()) {
            sortedColumns.add(getResources().getString(R.string.labSort) + " ");
        }
        sortedColumns.add(label.getText().toString());
        sortLabel.setText(sortedColumns.toString().replace("[", "").replace("]", "").replaceFirst(",", ""));

        // The direction is read from the icon itself: the collapse drawable switches to expand and
        // sorts DESC, anything else switches back to collapse and sorts ASC, so clicks on one
        // column alternate DESC, ASC, DESC.
        if (icon.getBackground().getConstantState() == expandIcon.getConstantState()) {
            icon.setBackgroundResource(R.drawable.ic_action_expand_bis);
            // Keyed by the label's tag, so a repeated click replaces that column's previous
            // direction.
            cultureDataSource.sortOrders.put(label.getTag().toString(), ClientDataSet.SortOrder.DESC);
        } else {
            icon.setBackgroundResource(R.drawable.ic_action_collapse_bis);
            cultureDataSource.sortOrders.put(label.getTag().toString(), ClientDataSet.SortOrder.ASC);
        }
        // Passes null as the query rather than the search view's text, together with the current
        // site and sector filter.
        cultureDataSource.search(null, buildSearchFilter());
        cultureAdapter.notifyDataSetChanged();
    }

    public ScreenType getScreenType() {
        return this.screenType;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intentData) {
        super.onActivityResult(requestCode, resultCode, intentData);
        // Only RESULT_OK is handled; a cancelled picker leaves both fields as they were.
        if (resultCode == Activity.RESULT_OK) {
            // Both pickers return the value under the same Extra_SelectValue key, so the request
            // code alone decides the field; nothing reloads here, and the new value applies on the
            // next search.
            if (requestCode == sectorRequestCode) {
                final Bundle intData = intentData.getExtras();
                if (intData != null) {
                    // Sector
                    String strSecteur = intData.getString(getString(R.string.Extra_SelectValue));
                    sectorEdit.setText(strSecteur);
                }
            } else if (requestCode == siteRequestCode) {
                final Bundle intData = intentData.getExtras();
                if (intData != null) {
                    // Site
                    String siteValue = intData.getString(getString(R.string.Extra_SelectValue));
                    siteEdit.setText(siteValue);
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Keeps the soft keyboard hidden when the window gets focus.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onClick(View v) {
        // Header clicks sort by their column, the close button shuts the phone panel, and
        // sort-clear resets the sort state and then reloads, since clearSortState does not search.
        switch (v.getId()) {
            case R.id.Tv_No_Culture:
                applySort(sortNoCultureIcon, (TextView) v);
                break;
            case R.id.Tv_Culture_Des:
                applySort(sortDesignIcon, (TextView) v);
                break;
            case R.id.Tv_Culture_Site:
                applySort(sortSiteIcon, (TextView) v);
                break;
            case R.id.Tv_Culture_Sector:
                applySort(sortSectorIcon, (TextView) v);
                break;
            case R.id.Tv_Culture_QteRestante:
                applySort(sortQtyIcon, (TextView) v);
                break;
            case R.id.FCountSearch_CloseSlidingMenu:
                if (slidingLayer.isOpened()) {
                    slidingLayer.closeLayer(true);
                }
                break;
            case R.id.FCounting_IMSortClear:
                clearSortState();
                new LoadCulturesTask().execute();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        // The first true flag in this order wins, e.g. with both counting and movement set the
        // screen is Counting; with no arguments or no true flag screenType stays null, and
        // Fabrication is never chosen here.
        if (args != null) {
            if (args.getBoolean(getString(R.string.Extra_Is_Counting))) {
                this.screenType = ScreenType.Counting;
            } else if (args.getBoolean(getString(R.string.Extra_Is_Movement))) {
                this.screenType = ScreenType.Movement;
            } else if (args.getBoolean(getString(R.string.Extra_Is_Loss))) {
                this.screenType = ScreenType.Loss;
            } else if (args.getBoolean(getString(R.string.Extra_Is_Sortie))) {
                this.screenType = ScreenType.Sortie;
            } else if (args.getBoolean(getString(R.string.Extra_Is_SuiviCultural))) {
                this.screenType = ScreenType.SuiviCultural;
            } else if (args.getBoolean(getString(R.string.Extra_Is_SuiviControle))) {
                this.screenType = ScreenType.SuiviControle;
            }
        }

        // Built here so registerScanners in onViewCreated has a callback to pass: a scan error
        // reloads the list and a scanned code goes to applyScannedCode.
        scanCallback = new ScanCallback() {
            @Override
            public void onError(Exception e) {
                super.onError(e);
                CultureSearchFragment.this.new LoadCulturesTask().execute();
            }

            @Override
            public void onScan(String barCode) {
                super.onScan(barCode);
                CultureSearchFragment.this.applyScannedCode(barCode);
            }
        };
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.frag_events_search, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_culture_search, container, false);
    }

    @Override
    public void onDestroy() {
        if (cultureDataSource != null) {
            try {
                // A failure to close is logged and not rethrown, so the fragment's own destruction
                // still completes.
                cultureDataSource.close();
            } catch (Exception e) {
                AppUtils.logException(e);
            }
            // Nulling the field lets a later LoadCulturesTask create a new data source.
            cultureDataSource = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // These items are hidden on tablets by prepareMenuItem, so only phones, which have
            // the sliding layer, reach these cases.
            case R.id.FCountSearch_SearchCriteria:
                // One sliding layer holds both panels; the two items open it and differ only in
                // which layout is visible.
                slidingLayer.openLayer(true);
                sortLayout.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);
                return true;
            case R.id.FCountSearch_Sort:
                slidingLayer.openLayer(true);
                sortLayout.setVisibility(View.VISIBLE);
                searchLayout.setVisibility(View.GONE);
                return true;
            case R.id.MenuItem_Scan:
                // Camera scanning starts only when a camera manager exists; the item is consumed
                // either way, and the result arrives through scanCallback.
                if (AppConfig.getInstance(context).managers.get(ScannerManager.ScannerType.CAMERA) != null) {
                    AppConfig.getInstance(context).managers.get(ScannerManager.ScannerType.CAMERA).getScanner().startScanning();
                }
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are bound before the setup methods reach their buttons, and scanners are
        // registered before the first load.
        bindViews(view);
        setupShowButton();
        setupHideButton();
        setupCriteriaButton();
        setupClearButton();
        setupSectorButton();
        setupSiteButton();
        registerScanners();
        // The options menu may not be prepared yet, so the task falls back to an empty query when
        // menuSearchView is still null.
        new LoadCulturesTask().execute();
    }

    @Override
    protected boolean isFullScreen() {
        return true;
    }

    /**
     * Handles a back press:
     * - If the SearchView is expanded, collapse it and mark a pending
     * back handling, repeated once the search results are refreshed.
     * - Otherwise, close the sliding filter layer if opened.
     *
     * @return true only if the fragment should close itself now.
     */
    @Override
    public boolean isNavigationAllowed() {
        if (searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
            reopenSearchPending = true;
            return false;
        }
        // Returns false when it has just closed the layer, so one back press closes the panel and
        // the next one leaves the screen.
        return !closeSlidingLayerIfOpen();
    }

    /**
     * Attempts to close the sliding filter / sort layer if it is opened.
     *
     * @return {@code true} if the layer was open and has been closed,
     * {@code false} otherwise.
     */
    public boolean closeSlidingLayerIfOpen() {
        if (slidingLayer != null && slidingLayer.isOpened()) {
            slidingLayer.closeLayer(true);
            return true;
        }
        return false;
    }

    @Override
    public void prepareMenuItem(Menu menu, MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.FCountSearch_SearchCriteria || itemId == R.id.FCountSearch_Sort) {
            // Only phones show these items, since only phones have the sliding layer they open.
            item.setVisible(!OrientationLock.isTablet(context));

        } else if (itemId == R.id.FCountSearch_search) {
            // Keeps the search item and its action view for applyScannedCode, isNavigationAllowed and
            // the loader. On tablets the item stays hidden, and the inline search view is used
            // instead.
            searchMenuItem = item;
            menuSearchView = (SearchView) item.getActionView();
            item.setVisible(!OrientationLock.isTablet(context));
        }
    }

    /**
     * Refreshes the action bar title.
     */
    @Override
    public void onDataUpdated() {
        updateActionBarTitle();
    }

    /**
     * Decides the action-bar title and colour and which activity a row click opens.
     */
    public enum ScreenType {
        Counting,
        Movement,
        Loss,
        Sortie,
        SuiviCultural,
        Fabrication,
        SuiviControle
    }

    /**
     * Background loader: runs the culture search, then (re)binds the adapter, SearchView,
     * live filter listener and "loadMore" pagination for the culture results list.
     */

    class LoadCulturesTask extends ProgressTask {

        public LoadCulturesTask() {
            // Shows a progress indicator with the culture-loading label while the task runs.
            super(activity, ProgressMode.PROGRESS_ON, R.string.lab_Culture_DialogLoadCulture);
        }

        @Override
        protected String doInBackground(Object... params) {
            super.doInBackground(params);

            try {
                // Created only once per data source lifetime; later runs reuse it, so its
                // sortOrders carry over between loads.
                if (cultureDataSource == null) {
                    cultureDataSource = new CultureSearch(context);
                }
                SearchView searchView = OrientationLock.isTablet(context) ? cultureSearchView : menuSearchView;
                // On phones menuSearchView is null until prepareMenuItem has run, and the query is
                // then empty.
                CharSequence searchText = (searchView != null ? searchView.getQuery() : "");

                cultureDataSource.search(searchText, buildSearchFilter());
            } catch (Exception e) {
                // An error is returned as a message, falling back to toString() when the message
                // is null; "" means success.
                return e.getMessage() != null ? e.getMessage() : e.toString();
            }
            return "";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The list has no adapter while the load runs; onPostExecute2 builds a new one and
            // hands it to listView.configure, and on error the list stays empty.
            listView.setAdapter(null);
        }

        @Override
        protected void onPostExecute(Object result) {
            onPostExecute2((String) result);
        }

        @Override
        protected void onPostExecute2(String strError) {

            // Any non-empty string is treated as an error message and shown in a dialog, and no
            // adapter is built.
            if (!strError.equals("")) {
                Dialogs.showDialog("Error", strError, context);
            } else {
                if (cultureDataSource != null) {
                    cultureDataSource.table.eventsEnabled = true;

                    loseFocusView.setFocusableInTouchMode(true);
                    // Two pseudo-field names: onWidgetBound gives both the details button and the
                    // whole row the same click handler.
                    String[] fromTab = {"BtnDetailsCulture", "ROW_CLICK"};
                    // The preference is a delay in milliseconds, stored as text with "1000" as
                    // default; -1 turns the automatic search off. Example: "500" gives debounce on
                    // with 500 ms, "-1" gives debounce off with the delay set to 1000.
                    int desactivateAutomaticalSearch = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(getString(R.string.pref_desactivateAutomaticalSearch), String.valueOf(1000)));
                    boolean searchDebounce = desactivateAutomaticalSearch == -1 ? false : true;
                    SearchView searchView = OrientationLock.isTablet(context) ? cultureSearchView : menuSearchView;

                    cultureAdapter = new SearchAdapter(context, R.layout.rowlv_culture_search, cultureDataSource.table, fromTab, searchView, searchDebounce) {
                        @Override
                        protected void applyDefaultColor(SpannableString spannableString, int firstIndex) {
                        }

                        @Override
                        protected void onWidgetBound(View view, View layout, String fieldName) {
                            super.onWidgetBound(view, layout, fieldName);

                            switch (fieldName) {
                                case "BtnDetailsCulture":
                                case "ROW_CLICK":
                                    view.setOnClickListener(createRowClickHandler(layout));
                                    break;
                            }
                        }

                        private BaseDataAdapter.RowClickHandler createRowClickHandler(View v) {
                            return new BaseDataAdapter.RowClickHandler(v) {
                                @Override
                                protected void onRowClicked(View widgetView, View row) {
                                    Intent intent = new Intent();

                                    // The activity depends on screen type and on tablet versus
                                    // phone; Loss and Sortie share the Out activity and differ
                                    // only by the out-type extra, PERTE for Loss and SORTIE for
                                    // Sortie.
                                    switch (screenType) {
                                        case Counting:
                                            if (OrientationLock.isTablet(context)) {
                                                intent.setClass(context, Act_Counting.class);
                                            } else {
                                                intent.setClass(context, Act_Counting_Mobile.class);
                                            }
                                            break;
                                        case Movement:
                                            if (OrientationLock.isTablet(context)) {
                                                intent.setClass(context, Act_Movement.class);
                                            } else {
                                                intent.setClass(context, Act_Movement_Mobile.class);
                                            }
                                            break;
                                        case Loss:
                                        case Sortie:
                                            if (screenType == ScreenType.Sortie) {
                                                intent.putExtra(context.getString(R.string.Extra_Out_Type), MovementType.SORTIE);
                                            } else {
                                                intent.putExtra(context.getString(R.string.Extra_Out_Type), MovementType.PERTE);
                                            }

                                            if (OrientationLock.isTablet(context)) {
                                                intent.setClass(context, Act_Out.class);
                                            } else {
                                                intent.setClass(context, Act_Out_Mobile.class);
                                            }
                                            break;
                                        case SuiviControle:
                                            intent.setClass(context, OrientationLock.isTablet(context) ? Act_SuiviControle.class : Act_SuiviControle_Mobile.class);
                                            break;
                                        case SuiviCultural:
                                            if (OrientationLock.isTablet(context)) {
                                                intent.setClass(context, Act_SuiviCultural.class);
                                            } else {
                                                intent.setClass(context, Act_SuiviCultural_Mobile.class);
                                            }
                                            break;
                                    }

                                    ArrayList<Integer> listCulCode = new ArrayList<Integer>();
                                    // The clicked row's position is read before the loop below
                                    // moves the cursor; an empty data set gives 0.
                                    int rowId = dataSet.size() == 0 ? 0 : dataSet.getRowIndex();
                                    intent.putExtra(context.getString(R.string.Extra_AdapterLotStock_to_Event_PosInList), rowId);
                                    intent.putExtra(context.getString(R.string.Extra_IdEventLine), -1);

                                    /* Collect the culture codes used to navigate between records */
                                    for (Record record : (Iterable<Record>) dataSet) {
                                        int position = dataSet.indexOf(record);
                                        dataSet.goTo(position);
                                        listCulCode.add(dataSet.getField("CULCODE").asInt());
                                    }

                                    // The screen type name is also left in the static
                                    // LotStockBase.sharedText.
                                    LotStockBase.sharedText = screenType.name();
                                    intent.putExtra(context.getString(R.string.Extra_AdapterLotStock_to_Counting_ListOfIds), listCulCode);
                                    KeyboardUtils.hideKeyboard(context, widgetView);

                                    // The activity is started for a result only when the context
                                    // is an Act_Base.
                                    if (context instanceof Act_Base) {
                                        ((Act_Base) context).startActivityForResult(intent, 0);
                                    }
                                    AppUtils.applyEnterTransition(context);
                                }
                            };
                        }

                        @Override
                        protected void bindWidget(View widget, View layout, String field, Record record, int position) {
                            // Each row's background follows the colour of its LEVENT event type,
                            // and the text gets the inverted colour for contrast; every bound
                            // widget is cast to TextView.
                            EventType s = EventType.fromDb(record.getField("LEVENT").getValue());
                            int color = s.getColor(context);
                            layout.setBackgroundColor(color);
                            ((TextView) widget).setTextColor(AppHelper.invertColor(color));
                            super.bindWidget(widget, layout, field, record, position);
                        }
                    };

                    // When automatic search is off the delay falls back to 1000 ms.
                    cultureAdapter.setDelayMillis(desactivateAutomaticalSearch == -1 ? 1000 : desactivateAutomaticalSearch);
                    cultureAdapter.setHighlightColor(AppConfig.getInstance(context).highlightColor);
                    if (!OrientationLock.isTablet(context)) {
                        cultureAdapter.setOverrideColor(Color.RED);
                    }
                    cultureAdapter.setQueryListener(new SearchAdapter.QueryListener() {

                        @Override
                        public void onQueryChanged(CharSequence query) {
                            // Paging is re-enabled before the search because the new query starts
                            // a new result set.
                            listView.setIsAllLoaded(false);
                            cultureDataSource.search(query, buildSearchFilter());
                            cultureDataSource.setFiltered(false);
                            cultureAdapter.notifyDataSetChanged();
                            int nbrResults = cultureDataSource.table.size();

                            // Zero results hide both the count and the list; any other count shows
                            // them again.
                            if (nbrResults == 0) {
                                resultsCountView.setVisibility(View.GONE);
                                listView.setVisibility(View.GONE);
                            } else {
                                resultsCountView.setVisibility(View.VISIBLE);
                                // Example: 50 rows get the lab_PlusFoundedResults prefix, as does
                                // any multiple of 50, the page size given to configure, since
                                // another page may exist; 37 rows show only "37" and the label.
                                resultsCountView.setText(((nbrResults % 50 == 0) ? getString(R.string.lab_PlusFoundedResults) : "") + nbrResults + " " + getString(R.string.lab_FoundedResults));
                                listView.setVisibility(View.VISIBLE);
                            }

                            // A back press collapsed the search menu: repeat the back handling now
                            if (reopenSearchPending) {
                                reopenSearchPending = false;
                                isNavigationAllowed();
                            }
                        }
                    });

                    // Pages of 50 rows: loadItemCount asks the data source for the next page with
                    // the current query and filter, and onLoaded refreshes the count and the list.
                    listView.configure(cultureAdapter, 50, new ListViewProgressLoad.ItemCountLoader() {

                        @Override
                        public void onLoaded(Integer itemCount) {
                            int nbrResults = cultureDataSource.table.size();
                            resultsCountView.setText(((nbrResults % 50 == 0) ? getString(R.string.lab_PlusFoundedResults) : "") + nbrResults + " " + getString(R.string.lab_FoundedResults));
                            cultureAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public int loadItemCount() {
                            SearchView view = OrientationLock.isTablet(context) ? cultureSearchView : menuSearchView;
                            return cultureDataSource.loadMore(view.getQuery(), buildSearchFilter());
                        }
                    });

                    // Unlike onQueryChanged, the initial count never hides the list; 0 rows also
                    // satisfy 0 % 50 == 0 and show the prefix.
                    int nbrResults = cultureDataSource.table.size();
                    resultsCountView.setText(((nbrResults % 50 == 0) ? getString(R.string.lab_PlusFoundedResults) : "") + nbrResults + " " + getString(R.string.lab_FoundedResults));
                    updateActionBarTitle();
                }
            }

            // Runs after success and after error alike, moving focus off the search field.
            loseFocusView.requestFocus();
            super.onPostExecute2(strError);
        }
    }
}

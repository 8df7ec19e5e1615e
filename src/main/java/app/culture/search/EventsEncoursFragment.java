/*
 * Lists events in progress as an expandable list grouped by culture, with a search form whose text
 * fields and two spinners are turned into a SQL-style filter for a CultureEventStore.
 * onViewCreated binds the views and wires the pickers and spinners, then LoadEventsTask loads the
 * store in the background and builds the EventAdapter once. Later searches, clears and picker
 * results rebuild the filter with buildFilter, reload the same store and refresh the adapter. On
 * phones the search form sits in a SlidingLayer opened from the menu, and the pickers start a
 * separate activity; on tablets the pickers open as in-place dialogs. The send menu item asks for
 * confirmation, checks the FTP connection and external storage, and then sends events; the store
 * is closed in onDestroy.
 */
package app.culture.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;

import app.grid.EventAdapter;

import app.stock.CultureEventStore;

import fr.ralrevex.android.fwk.graphique.SlidingLayer;
import fr.ralrevex.android.hm1.Act_FragContainer;
import fr.ralrevex.android.hm1.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.binding.RefinableSearchAdapter;

import app.progress.FilterableSelectionDialog;

import app.dialog.ImageViewerDialog;

import app.culture2.SyncDialogs;

import app.ftp.FtpHelper;

import app.util.AppUtils;
import app.util.Dialogs;
import app.util.KeyboardUtils;
import app.util.OrientationLock;
import app.util.ProgressTask;

public class EventsEncoursFragment extends BaseFragment  {
	/**
	 * Id of the image viewer dialog, though createDialog and prepareDialog test the literal 0
	 * rather than this field.
	 */
	public final int searchDialogId = 0;
	/**
	 * The two request codes let onActivityResult route a picked value: a sector result goes to the
	 * sector field and a depot result goes to the site field.
	 */
	private final int sectorRequestCode  = 1500;
	private final int depotRequestCode  = 1501;
	private ExpandableListView eventsList;
	private EventAdapter eventsAdapter;
	private EditText searchSiteField, searchSectorField, cultureNumField, designationField;
	private Button clearButton, searchButton, closeMenuButton;
	private Button siteButton, sectorButton;
	private Spinner sentSpinner, typeSpinner;
	/**
	 * Created on the first load by LoadEventsTask.onPreExecute and then shared by every reload,
	 * the adapter and the menu logic; onDestroy closes it and sets it to null, so most readers
	 * test it for null first.
	 */
	private CultureEventStore eventsData;
	private SlidingLayer searchSlidingLayer;
	/**
	 * Set once the adapter has been built, so a later LoadEventsTask reloads the data without
	 * replacing the adapter.
	 */
	private boolean dataLoaded;
	/**
	 * Raw cache of dialogs keyed by dialog id, filled lazily by showDialog.
	 */
	HashMap dialogs = new HashMap();
	
	public EventsEncoursFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	return inflater.inflate(R.layout.frag_events_encours, container, false);
	}
	
	
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applies the configured theme to the shared context before the spinner adapters, dialogs
        // and event adapter are built from it.
        context.setTheme(settings.themeId);
        // bindViews must run first because the picker and spinner setup calls below attach
        // listeners and adapters to the views it assigns.
        bindViews(view);
        setupSitePicker();
        setupSectorPicker();
        setupSentSpinner();
        setupTypeSpinner();
        // The first load runs with progress shown; its completion builds the adapter and sets the
        // action bar title.
        new LoadEventsTask(context, ProgressTask.ProgressMode.PROGRESS_ON).execute();
    }	


	@Override
    public void onResume() {
    	super.onResume();
    	// The adapter stays null until the first load succeeds; notifying it redraws rows from the
    	// store's current lists.
    	if (eventsAdapter != null)
    		eventsAdapter.notifyDataSetChanged();
    }

    @Override
	protected boolean isFullScreen() {
		return true;
	}	
	@Override
	public void onCreateOptionsMenu(android.view.Menu menu,
			MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);
		// Which of this menu's items are visible is decided per item in prepareMenuItem.
		menuInflater.inflate(R.menu.frag_counting_encours,  menu);
	}
	

	/**
	 * A value picked on a phone (sector or site picker) fills its search field. Every returned
	 * result then reloads the store and refreshes the list, whatever the request code or result code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Example: request code 1500 with RESULT_OK writes the returned value into the sector
		// field, and 1501 writes it into the site field; any other code or a cancelled result
		// leaves the fields unchanged.
		if (resultCode == Activity.RESULT_OK && (requestCode == sectorRequestCode || requestCode == depotRequestCode))
			(requestCode == sectorRequestCode ? searchSectorField : searchSiteField).setText(data.getStringExtra(getString(R.string.Extra_SelectValue)));
		// This reload runs on the UI thread, unlike the SearchTask path.
		String filterText = buildFilter();
		eventsData.loadCultures(filterText);
		eventsData.loadEvents();
		if (eventsAdapter != null)
			eventsAdapter.notifyDataSetChanged();
	}	
    


	/**
	 * Reloads synchronously and hands the store's new cultureTable and events to the adapter with
	 * updateModels instead of only notifying it, so the adapter must already exist.
	 */
	public void applyFilter() {
		String text = buildFilter();
		this.eventsData.loadCultures(text);
		this.eventsData.loadEvents();
		eventsAdapter.updateModels(eventsData.cultureTable, eventsData.events);
	}
	
	
	/**
	 * Each non-empty text field adds a substring LIKE test, and conjunction puts " AND " before
	 * every clause except the first, so an empty form with both spinners at 0 yields "". Example:
	 * culture number A1 with the sent spinner at 1 gives "CULCODE LIKE '%A1%' AND LEVVALIDITY <>
	 * 2". The site field maps to CULSITE and the sector field to CULSECCODE.
	 */
	private String buildFilter() {
		StringBuilder result = new StringBuilder();
		CharSequence numCulture = cultureNumField.getText();
		CharSequence designation = designationField.getText();
		CharSequence searchSite = searchSiteField.getText();
		CharSequence searchSector = searchSectorField.getText();
		
		if (numCulture.length() != 0) {
			result.append(conjunction(result));
			result.append("CULCODE LIKE '%");
			result.append(escapeQuotes(numCulture));
			result.append("%'");
		} 
		
		if (designation.length() != 0) {
			result.append(conjunction(result));
			result.append("CULDESIGNATION LIKE '%");
			result.append(escapeQuotes(designation));
			result.append("%'");
		} 
		
		if (searchSector.length() != 0) {
			result.append(conjunction(result));
			result.append("CULSECCODE LIKE '%");
			result.append(escapeQuotes(searchSector));
			result.append("%'");
		}
		
		if (searchSite.length() != 0) {
			result.append(conjunction(result));
			result.append("CULSITE LIKE '%");
			result.append(escapeQuotes(searchSite));
			result.append("%'");
		}

		// Sent spinner: position 0 adds no clause, 1 excludes rows whose LEVVALIDITY is 2, and 2
		// keeps only those rows; any other position adds nothing.
		if (sentSpinner != null) {
			int position = sentSpinner.getSelectedItemPosition();
			switch (position) {
				case 1:
					result.append(conjunction(result));
					result.append("LEVVALIDITY <> 2");
					break;
				case 2:
					result.append(conjunction(result));
					result.append("(LEVVALIDITY = 2)");				
					break;
			}
		}		

		// Type spinner: position 0 adds no clause, and positions 1 to 7 compare LEVTYPE with a
		// label read from string resources, so the order of ArrayOfEventsType must follow these
		// cases and stored LEVTYPE values must equal those labels.
		if (typeSpinner != null) {
			int position = typeSpinner.getSelectedItemPosition();
			switch (position) {
				case 1:
					result.append(conjunction(result));
					result.append("LEVTYPE = '" + context.getString(R.string.lab_LevTypeCounting) + "'");
					break;
				case 2:
					result.append(conjunction(result));
					result.append("LEVTYPE = '" + context.getString(R.string.lab_LevTypeDeplacement) + "'");				
					break;
				case 3:
					result.append(conjunction(result));
					result.append("LEVTYPE = '" + context.getString(R.string.lab_LevTypeLoss) + "'");
					break;
				case 4:
					result.append(conjunction(result));
					result.append("LEVTYPE = '" + context.getString(R.string.lab_LevTypeSuiviCultural) + "'");				
					break;
				case 5:
					result.append(conjunction(result));
					result.append("LEVTYPE = '" + context.getString(R.string.lab_LevTypeSuiviControle) + "'");
					break;
				case 6:
					result.append(conjunction(result));
					result.append("LEVTYPE = '" + context.getString(R.string.lab_LevTypePrelevement) + "'");				
					break;
				case 7:
					result.append(conjunction(result));
					result.append("LEVTYPE = '" + context.getString(R.string.lab_LevTypeFabrication) + "'");
					break;
			}
		}		
		
		return result.toString();
	}
	/**
	 * Chooses the separator from what has already been appended, so a clause never starts with a
	 * dangling AND.
	 */
	private static String conjunction(StringBuilder sb) {
		return sb.length() > 0 ? " AND " : "";
	}	

	// doubles single quotes so user text stays inside the SQL string literal
	private static String escapeQuotes(CharSequence text) {
		return text.toString().replace("'", "''");
	}
	
	/**
	 * Most views are found through the base fragment's getViewById, while the site and sector
	 * buttons and the sliding layer are looked up on the view passed in.
	 */
	private void bindViews(View view) {
		eventsList = (ExpandableListView) getViewById(R.id.Lv_Events);
		searchSiteField = (EditText) getViewById(R.id.Et_Search_Site);
		searchSectorField = (EditText) getViewById(R.id.Et_Search_Sector);
		cultureNumField = (EditText) getViewById(R.id.Et_Search_NumCulture);
		designationField = (EditText) getViewById(R.id.Et_Search_Designation);
		clearButton = (Button) getViewById(R.id.BtnClearEvent);
		searchButton = (Button) getViewById(R.id.BtnSearchEvent);
		closeMenuButton = (Button) getViewById(R.id.FEncours_CloseSlidingMenu);
		siteButton = (Button) view.findViewById(R.id.BtnSearchSite);
		sectorButton = (Button) view.findViewById(R.id.BtnSearchSector);
		sentSpinner = (Spinner) getViewById(R.id.Spinner_EventsSent);
		typeSpinner = (Spinner) getViewById(R.id.Spinner_EventsType);
		
	    setupClearButton();
	    setupSearchButton();
	    
	    
	    // sliding search panel only when not on a tablet
		if (!OrientationLock.isTablet(getActivity())) {
		    setupCloseButton();
	        searchSlidingLayer = (SlidingLayer) view.findViewById(R.id.FEncoursSearch_slideBar);
	        // With tap-to-close disabled, taps do not dismiss the layer; the close, search and
	        // clear buttons close it explicitly.
	        searchSlidingLayer.setStickTo(-1);
	        searchSlidingLayer.setCloseOnTapEnabled(false);
	        searchSlidingLayer.setOnInteractListener(new SlidingLayer.OnInteractListener() {
				@Override
				public void onClosed() {
				}
				@Override
				public void onOpened() {
				}
				// Hides the keyboard as the layer starts to close or open, so it does not stay
				// over the list or the form.
				@Override
				public void onClose() {
					KeyboardUtils.hideKeyboard(context, searchSiteField);
				}
				@Override
				public void onOpen() {
				    KeyboardUtils.hideKeyboard(context, searchSiteField);
				}
	        });
	
	        alignSlidingLayer();
		}
	}
	
	/**
	 * Casts to RelativeLayout.LayoutParams, so the layer's parent must be a RelativeLayout; adding
	 * the rule pins the layer to the parent's right edge.
	 */
	private void alignSlidingLayer() {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) searchSlidingLayer.getLayoutParams();
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		searchSlidingLayer.setLayoutParams(params);
	}

	/**
	 * The mask argument limits the change to the custom-view flag and leaves other display options
	 * as they are; called after the first load and whenever onDataUpdated fires.
	 */
	private void setActionBarTitle() {
    	ActionBar actionBar = getActionBar();
    	if (actionBar != null) {
        	actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
        			ActionBar.DISPLAY_SHOW_CUSTOM);
        	actionBar.setTitle(getString(R.string.Act_Label_EvenementsEncours));
    	}
		
	}	
	
    /**
     * Resets both spinners to 0, so unlike the initial state, where the sent spinner is at 1, the
     * search that follows applies no filter at all.
     */
    private void setupClearButton() {
    	clearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchSiteField.setText("");
				searchSectorField.setText("");
				cultureNumField.setText("");
				designationField.setText("");
				sentSpinner.setSelection(0);
				typeSpinner.setSelection(0);
				
				new SearchTask().execute();
				
				// close the sliding search panel if open
				if (!OrientationLock.isTablet(context))
				   if (searchSlidingLayer.isOpened())
				       searchSlidingLayer.closeLayer(true);
			}
    		
    	});
	}

    /**
     * Wired only on phones, the only case where the sliding layer is looked up.
     */
    private void setupCloseButton() {
    	closeMenuButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// close sliding menu
			   if (searchSlidingLayer.isOpened())
			       searchSlidingLayer.closeLayer(true);
			}
    		
    	});
	}
    
    
	/**
	 * Clears focus from whichever search field has it and hides the keyboard before the background
	 * search reads the fields.
	 */
	private void setupSearchButton() {
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (searchSectorField.isFocused())
					searchSectorField.clearFocus();
				if (searchSiteField.isFocused())
					searchSiteField.clearFocus();
				if (cultureNumField.isFocused())
					cultureNumField.clearFocus();
				if (designationField.isFocused())
					designationField.clearFocus();
				
				KeyboardUtils.hideKeyboard(context, searchButton);

				new SearchTask().execute();
				
				// close the sliding search panel if open
				if (!OrientationLock.isTablet(context))
				   if (searchSlidingLayer.isOpened())
				       searchSlidingLayer.closeLayer(true);
			}
		});		
	}
    
    /**
     * Both paths list active rows of SECTEUR filtered by "SECACTIF = 1", match SECCODE and
     * SECLIBELLE by containment and return SECCODE. The tablet dialog only writes the field, and
     * the list updates on the next search. The phone path goes through onActivityResult, which
     * also reloads the list.
     */
    private void setupSectorPicker()  {        
        sectorButton.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings({ "rawtypes", "unchecked" })
            @Override
            public void onClick(View v) {
                 String heading = getString(R.string.Movement_Lab_Sector) + ": " + searchSectorField.getText();
                 HashMap listFields = new HashMap();
                 listFields.put("SECCODE", RefinableSearchAdapter.MatchMode.CONTAIN);
                 listFields.put("SECLIBELLE", RefinableSearchAdapter.MatchMode.CONTAIN);
                if (OrientationLock.isTablet(context)) { 
                    FilterableSelectionDialog selectDialog =
                            FilterableSelectionDialog.createFull(context, 
                                true,
                                "SECTEUR", listFields, R.layout.rowlv_dialog_select_secteur,
                                heading, "SECACTIF = 1", true);
                    selectDialog.setSelectListener(new FilterableSelectionDialog.SelectListener() {
                        @Override
                        public void onSelected(Map row) {
                            // The selected row is a map of column names to values; only its code
                            // is kept.
                            String currentSector = (String) row.get("SECCODE");
                            searchSectorField.setText(currentSector);
              			    KeyboardUtils.hideKeyboard(activity, searchSectorField);
                        }
                    });
                    
                    selectDialog.showInActivity(context);
               } else {
                    Intent intent = new Intent(context, Act_FragContainer.class);
                    intent.putExtra(resources.getString(R.string.ExtraFragContainer),
                            Act_FragContainer.FragContainerType.ChoixParam);
                    intent.putExtra(resources.getString(R.string.Extra_FragContainer_DChoixParam_FieldCode),"SECCODE");
					intent.putExtra(resources.getString(R.string.Extra_FragContainer_DChoixParam_Table), "SECTEUR");
					intent.putExtra(resources.getString(R.string.Extra_FragContainer_DChoixParam_ListOfField), listFields);
					intent.putExtra(resources.getString(R.string.Extra_FragContainer_DChoixParam_Title), heading);
					intent.putExtra(resources.getString(R.string.Extra_FragContainer_DChoixParam_Layout), R.layout.rowlv_dialog_select_secteur);
					intent.putExtra(resources.getString(R.string.Extra_FragContainer_DChoixParam_Filter), "SECACTIF = 1");
					((Activity)context).startActivityForResult(intent, sectorRequestCode);
					AppUtils.applyEnterTransition(context);
               }

            }
         });
    }

    /**
     * Like the sector picker but over DEPOT, with PARCODEPARAM matched exactly, PARDESIGNATION by
     * containment and no extra row filter; the phone result comes back under depotRequestCode and
     * fills the site field.
     */
    private void setupSitePicker()  {        
        siteButton.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings({ "rawtypes", "unchecked" })
            @Override
            public void onClick(View v) {
                 String heading = resources.getString(R.string.Counting_Lab_Site) + ": " + searchSiteField.getText();
                 HashMap listFields = new HashMap();
                 listFields.put("PARCODEPARAM", RefinableSearchAdapter.MatchMode.EQUAL);
                 listFields.put("PARDESIGNATION", RefinableSearchAdapter.MatchMode.CONTAIN);
                
                 if (OrientationLock.isTablet(context)) { 
                    FilterableSelectionDialog selectDialog =
                            FilterableSelectionDialog.create(context, 
                                true,
                                "DEPOT", listFields, R.layout.rowlv_dialog_selected_repcode,
                                heading);
                    selectDialog.setSelectListener(new FilterableSelectionDialog.SelectListener() {
                        @Override
                        public void onSelected(Map row) {
                            String selectedItem = (String) row.get("PARCODEPARAM");
                            searchSiteField.setText(selectedItem);
               			    KeyboardUtils.hideKeyboard(activity, searchSiteField);
                        }
                    });
                    
                    selectDialog.showInActivity(context);
               } else {
                    Intent intent = new Intent(context, Act_FragContainer.class);
                    intent.putExtra(resources.getString(R.string.ExtraFragContainer),
                            Act_FragContainer.FragContainerType.ChoixParam);
                    intent.putExtra(resources.getString(R.string.Extra_FragContainer_DChoixParam_FieldCode),"PARCODEPARAM");
					intent.putExtra(resources.getString(R.string.Extra_FragContainer_DChoixParam_Table), "DEPOT");
					intent.putExtra(resources.getString(R.string.Extra_FragContainer_DChoixParam_ListOfField), listFields);
					intent.putExtra(resources.getString(R.string.Extra_FragContainer_DChoixParam_Title), heading);
					intent.putExtra(resources.getString(R.string.Extra_FragContainer_DChoixParam_Layout), R.layout.rowlv_dialog_selected_repcode);
					((Activity)context).startActivityForResult(intent, depotRequestCode);
					AppUtils.applyEnterTransition(context);
               }

            }
         });
    }	
	
    /**
     * Position 0 is the initial choice and adds no LEVTYPE clause to the filter.
     */
    private void setupTypeSpinner() {
    	String[] items = getStringArray(R.array.ArrayOfEventsType);
    	int layoutId = OrientationLock.isTablet(context) ? 
    			R.layout.simple_spinner_item : R.layout.simple_spinner_item_holo;
    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, 
    			layoutId, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);    	
    	typeSpinner.setAdapter(adapter);
    	typeSpinner.setSelection(0);
    }

    /**
     * Starts at position 1, so the default listing excludes rows whose LEVVALIDITY is 2.
     */
    private void setupSentSpinner() {
    	String[] items = getStringArray(R.array.ArrayOfEventsSent);
    	int layoutId = OrientationLock.isTablet(context) ? 
    			R.layout.simple_spinner_item : R.layout.simple_spinner_item_holo;
    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
    			layoutId, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);    	
    	sentSpinner.setAdapter(adapter);
    	sentSpinner.setSelection(1);
    }	    
    
    /**
     * Reloads the store with the current filter on a background thread, while a progress dialog is
     * shown from onPreExecute.
     */
    class SearchTask extends AsyncTask<Void, Void, Boolean> {
    	private ProgressDialog progressDialog;
		
		@Override
		protected Boolean doInBackground(Void... params) {
			String filterText = buildFilter();
			eventsData.loadCultures(filterText);
			eventsData.loadEvents();
			
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// The list refresh, the dismissal and the menu refresh happen only while the
				// progress dialog is still showing.
				if (progressDialog.isShowing()) {
					if (eventsAdapter != null)
						eventsAdapter.notifyDataSetChanged();
					progressDialog.dismiss();
					invalidateMenu(); // refresh menu items
				}
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(context);
			progressDialog.setTitle(R.string.Dialog_Search_Event_Title);
			progressDialog.show(); 
		}
    }
    
    /**
     * Initial load through ProgressTask's doInBackground2 and onPostExecute2 hooks; any exception
     * during loading becomes a message string, and an empty string means success.
     */
    class LoadEventsTask extends ProgressTask {
		public LoadEventsTask(Context context, ProgressTask.ProgressMode progressMode) {
			super(context, progressMode);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The store is created on the first run only and reused by later loads.
			if (eventsData == null)
				eventsData = new CultureEventStore(context);
			// Resets the sent spinner to 1 before doInBackground2 builds the filter, so this load
			// always excludes rows whose LEVVALIDITY is 2.
			sentSpinner.setSelection(1);
		}
		
		@Override
		protected String doInBackground2(Object... params) {
			super.doInBackground2(params);
			String msg = "";

			try {
				String filterText = buildFilter();
				eventsData.loadCultures(filterText);
				eventsData.loadEvents();
			} catch (Exception ex) {
				msg = AppUtils.getErrorMessage(ex);
			}
			
			return msg;
		}
		
		@Override
	    protected void onPostExecute2(String msg) {
			if (!msg.equals("")) {
				Dialogs.showDialog("Error", msg, context);
			} else {
				// The adapter is built only on the first successful load, with these key arrays
				// passed alongside the group and child row layouts and the store itself.
				if (!dataLoaded) {
				    setActionBarTitle();
				    String[] evtChildKeys = new String[] {
					    "BtnShowDetails", "BtnEditTask",
					    "BtnDelete", "Lab_Qty", "BtnMenuEvent", "LAB_CULTURE", "LAB_NUM_CULTURE",
					    "LAB_DATE", "ROW_CLICK_CHILD", "Ll_SECTORS", "Ll_QtyViableLayout"
					    };
				    String[] evtGroupKeys = new String[] {
						    "IM_COLLAPES", "ROW_CLICK_PARENT"    	
				    };
				    eventsAdapter = new EventAdapter(
						context, eventsData.cultureTable, eventsData.events, R.layout.rowlv_events_encours_header, R.layout.rowlv_events_encours_details,
					    evtChildKeys, evtGroupKeys, eventsData
				    );
				    eventsList.setAdapter(eventsAdapter);
				    // Removes the list's default group indicator.
				    eventsList.setGroupIndicator(null);
				    dataLoaded = true;
				}
			}
			// Runs on success and on error, so the send item's visibility is recomputed from
			// whatever the store now holds.
			invalidateMenu();
			super.onPostExecute2(msg);
		}
    }
      
    
    /**
     * The search item is shown only on phones, where the sliding layer exists. The send item is
     * hidden when the sent spinner is at 2, when the store has no events, or when
     * allEventsValidated is true; before the store exists only the spinner counts. Example:
     * spinner at 1 with events not all validated shows the item, as an action if room on tablets
     * and in the overflow on phones.
     */
    @Override
    public void prepareMenuItem(Menu menu, MenuItem menuItem) {
        int itemId = menuItem.getItemId();
    	switch(itemId) {
    		case R.id.FEncours_Search:
    			menuItem.setVisible(!OrientationLock.isTablet(context));
    			break;
    		case R.id.actionbar_ID_Send:
    			int position = (sentSpinner != null ? sentSpinner.getSelectedItemPosition() : 0);
    			if (position == 2 ||
    				(eventsData != null &&
    				(eventsData.events.size() == 0 ||
    				eventsData.allEventsValidated()))) {
    				menuItem.setVisible(false);
    			} else {
    				menuItem.setVisible(true);
			    	menuItem.setShowAsAction(OrientationLock.isTablet(context) ? 
			    			MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
    			}
    			break;
    	}    	
    }
    
    /**
     * Both handled items return true, and anything else goes to the superclass. Send first asks
     * for confirmation; on yes, it needs an FTP connection and then external storage before
     * SyncDialogs.sendEvents runs. If the connection check fails, the networkUnavailable flag
     * picks which error message is shown.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)  
    {  
        int itemId = menuItem.getItemId();
    	switch(itemId) {
    		case R.id.FEncours_Search:
    			if (!searchSlidingLayer.isOpened())
    				searchSlidingLayer.openLayer(true);
    			break;
    		case R.id.actionbar_ID_Send:
    			 AlertDialog.Builder builder = new AlertDialog.Builder(context);
                 builder.setTitle(R.string.EventsEncours_ConfirmExport_Title)
                         .setMessage(R.string.EventsEncours_ConfirmExport_MsgEventEnCours)
                         .setNegativeButton(R.string.Btn_No, null)
                         .setPositiveButton(R.string.Btn_Yes, new DialogInterface.OnClickListener() {

                             @Override
                             public void onClick(DialogInterface dialog, int whichButton) {
                            	  if (FtpHelper.checkConnection(context)) {
            		                    if (!AppUtils.isExternalStorageAvailable()) {
                                                Dialogs.showDialogByResIds(context, R.string.Synchronize_Error_MsgTitle, R.string.msg_error_synch);
                                                return;
            		                    }
            		                	SyncDialogs.sendEvents(context);
            		                } else {
            		                	if (AppUtils.networkUnavailable) {
            		                		Dialogs.showDialogByResIds(context, R.string.msg_Title_Error_NetworkConnexion, R.string.msg_Error_NetworkConnexion);
            		                	} else {
            		                		Dialogs.showDialogByResIds(context, R.string.Synchronize_NetworkError_MsgTitle, R.string.pref_NetWork_FTP_False);
            		                	}
            		                }  
                             }
                         })
                         .show();
    			break;
			default:
				return super.onOptionsItemSelected(menuItem);
    	}
    	return true;
    }
    
	/**
	 * Only id 0 produces a dialog; any other id returns null, and showDialog then shows nothing.
	 */
	public Dialog createDialog(int dialogId) {
		if (dialogId != 0) {
			return null;
		}
		return new ImageViewerDialog(context, 80, 90);
	}

	/**
	 * Missing args leave event id 0 and the survey flag false. The flag chooses between the
	 * event's own image paths and its lot stock image paths, and the viewer starts at index 0.
	 */
	public void prepareDialog(Dialog dlg, int dialogId, Bundle args) {
		if (dialogId == 0) {
			int eventId = 0;
			boolean isCulturalSurvey = false;
			if (args != null) {
				eventId = args.getInt(getString(R.string.Extra_CountingEncours_id));
				isCulturalSurvey = args.getBoolean(getString(R.string.Extra_Is_SuiviCultural));
			}
			if (eventsData != null) {
				if (isCulturalSurvey) {
			        ArrayList filePathArray = eventsData.getEventImagePaths(eventId);
					((ImageViewerDialog)dlg).setImages(filePathArray, 0);	
				} else {
			        ArrayList filePathArray = eventsData.getLotStockImagePaths(eventId);
					((ImageViewerDialog)dlg).setImages(filePathArray, 0);	
				}
			}
		}
	}
	
	/**
	 * A dialog is created once per id and cached, but prepared on every call, so a reused viewer
	 * gets the images of the event now requested.
	 */
	public void showDialog(int dialogId, Bundle contentStore) {
		Dialog dialog = (Dialog)dialogs.get(dialogId);
		if (dialog == null) {
			dialog = createDialog(dialogId);
			dialogs.put(dialogId, dialog);	
		}
		if (dialog != null) {
			prepareDialog(dialog, dialogId, contentStore);
			dialog.show();
		}
	}	
    
	/**
	 * Resets only the two spinners; the text fields keep their contents and still filter the
	 * search.
	 */
	public void resetSearch() {
		sentSpinner.setSelection(0);
		typeSpinner.setSelection(0);
		new SearchTask().execute();
	}

	@Override
	public void onDataUpdated() {
		setActionBarTitle();
	}
	
    /**
     * Closing can throw IOException, which is logged; the store is cleared first and
     * super.onDestroy runs either way.
     */
    @Override
    public void onDestroy() {
        try {
            if (eventsData != null) {
                eventsData.close();
                eventsData = null;
            }
        } catch (IOException e) {
            AppUtils.logException(e);
        }
        
        super.onDestroy();
    }	
}

/*
 * Activity that shows one stock-movement record at a time and lets the user edit its sector,
 * header form and lot stock rows, then save. onCreate reads a list of culture codes and a start
 * position from the intent and starts LoadCountingTask, which fills the shared countingData tables
 * in the background; on the UI thread it then builds the adapters once and refreshes every view.
 * Horizontal swipes move position through the code list. Back, home and swipe all set exitAction
 * and go through confirmExit, which offers to save unsaved edits before performExit carries out
 * the chosen action. Saving posts eventTable and, when validating, reloads the record.
 */
package fr.ralrevex.android.hm1;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import data.AppConfig;
import app.stock.SectorMovement;
import dataset.ClientDataSet;
import app.grid.StockEditRow;
import app.grid.SuiviFormAdapter;
import app.grid.SumQtyFormView;
import app.culture.search.HomeMenuFragment;
import app.culture.AppHelper;
import app.culture.StockQueries;
import app.util.AppUtils;
import app.util.Dialogs;
import app.util.KeyboardUtils;
import app.util.ProgressTask;

import java.io.IOException;
import java.util.ArrayList;

public class Act_Movement extends AppCompatActivity {

	/**
	 * Created once by the load task and reused for every later load; stays null until the first
	 * load runs, which is why onBackRequested and onPrepareOptionsMenu test it.
	 */
	protected SectorMovement countingData;
	/**
	 * Built on the first successful load only, so it is null before that, as onResume allows for.
	 */
	protected StockEditRow lotStockAdapter;
	/**
	 * Set just before confirmExit is called; performExit reads it to pick the follow-up.
	 */
	private ExitAction exitAction;
	/**
	 * Set at the start of confirmExit and cleared in its "No" branch when the current stock row
	 * has STOTEMPNEWLOT = 1.
	 */
	private boolean exitPending;
	/**
	 * Integer culture codes passed in the intent; position indexes into it.
	 */
	private ArrayList lotIds;
	/**
	 * Swipes change this before the exit is confirmed, and confirmExit moves it back one step if
	 * the user cancels or the save fails.
	 */
	private int position;
	/**
	 * Guards the one-time creation of adapters and views in onPostExecute2.
	 */
	private boolean listLoaded;
	private RecyclerView listRecycler;
	private SuiviFormAdapter searchHelper;

	final private int defaultKind = 0;

	/**
	 * Chooses what performExit does once leaving the current record is allowed.
	 */
	public enum ExitAction { EXIT_BACK_PRESSED, EXIT_DISPLAY_NEW_CULTURE, EXIT_HOME_PRESSED}

	///////////////////////////////
	private Button validatePercentButton;
	private TextView percentView;
	private TextView qtyCalculedView;
	private EditText sectorEdit;
	private TableLayout footerTable;
	/**
	 * Static, so it outlives this activity instance; it takes the sector of the last validated
	 * save and bindSector writes it into the sector field after each load.
	 */
	private static String sectorCode = "";
	protected TextView remainingQtyView;
	protected TextView  culUl1PrepView;
	protected TextView remainingTagView;
	protected TextView  culTagView;
	private SumQtyFormView footerTotals;
	private LinearLayout headerList;
	/**
	 * Negative on purpose: its absolute value is the right-to-left limit and its raw value the
	 * left-to-right limit, so either swipe needs more than 500 pixels of horizontal travel.
	 */
	protected  float swipeThreshold = -500;
	protected boolean swipeEnabled = true;
	private float touchStartX;
	/**
	 * Records the swipe direction so a cancelled move can be undone in the opposite direction.
	 */
	private boolean swipeForward;
	/**
	 * Row index from the intent, applied through setRowIndex on each load; reloadEvent sets it
	 * back to -1.
	 */
	private int eventLineId = -1;
	/**
	 * From the intent; when true, the screen stays read-only whatever isEditAllowed says.
	 */
	private boolean eventDisabled = false;


	//////////////////////////////////////////////////////////////////////////////////////////
	private void applyEditState() {
		// Both the header form and the stock rows follow this one flag, so they are always enabled
		// or disabled together.
		boolean editable = !eventDisabled && countingData.isEditAllowed();
		searchHelper.setFormEnabled(editable);
		lotStockAdapter.setRowEnabled(editable);
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	private void showValidatePercentDialog() {

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.Counting_title_validatePercent);
		builder.setMessage(R.string.Counting_msg_validatePercent);

		// No listener, so OK only dismisses; the caller has already returned and the user stays on
		// the record.
		builder.setPositiveButton(R.string.Btn_OK, null);
		builder.show();

	}

	//////////////////////////////////////////////////////////////////////////////////////////
	private void bindSector() {
		sectorEdit = findViewById(R.id.Et_Sector);
		EditText tvSectorDesig = findViewById(R.id.et_secteurDesig);
		sectorEdit.setText(sectorCode);

		// The label is looked up from the static sectorCode, not from the field's current text.
		tvSectorDesig.setText(StockQueries.getSectorLabel(getApplicationContext(), sectorCode));
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	private void setActionBarDisplay() {
		// The mask limits the change to the custom-view bit; the other display options set in
		// onCreate stay as they are.
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	private void setupRecyclerLayout() {
		listRecycler.setHasFixedSize(true);
		// A span count of 1 makes the grid a single-column list.
		GridLayoutManager mLayoutManager = new GridLayoutManager(Act_Movement.this, 1);
		listRecycler.setLayoutManager(mLayoutManager);
	}
	//////////////////////////////////////////////////////////////////////////////////////////
	private void performExit() {
		switch (exitAction) {
		case EXIT_HOME_PRESSED:
			Intent homeActivity = new Intent(this, Act_Base.class);
			// With CLEAR_TOP, an Act_Base already in the task is brought forward and the
			// activities above it, this one included, are finished.
			homeActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(homeActivity);
			break;
		case EXIT_BACK_PRESSED:
			finishWithResult();
			break;
		case EXIT_DISPLAY_NEW_CULTURE:
			// position was already moved by the swipe, so this loads the neighbouring record.
			reloadEvent();
			break;

		}
	}
	//////////////////////////////////////////////////////////////////////////////////////////
	private void initViews() {
		this.footerTable = findViewById(R.id.FooterCouting);
		this.validatePercentButton = findViewById(R.id.BtnValidatePercent);
		this.percentView = findViewById(R.id.ACounting_TvPercent);
		this.qtyCalculedView = findViewById(R.id.ACounting_TvQteCalculed);
		qtyCalculedView.setText(R.string.Counting_Lab_Qty_Moved);
		findViewById(R.id.Ll_Sector).setVisibility(View.VISIBLE);
		this.listRecycler = findViewById(R.id.lv_data);
		setupRecyclerLayout();
		headerList = findViewById(R.id.LlHeaderList);
		View BtnHome = findViewById(R.id.Iv_HomeActionBarre);
		// Not every layout has the home button, so the listener is attached only when it exists.
		if(BtnHome != null){
			BtnHome.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					exitAction = ExitAction.EXIT_HOME_PRESSED;
					confirmExit();
				}
			});
		}
		remainingQtyView = findViewById(R.id.Tv_QteRestanteHorsUL1);
		culUl1PrepView = findViewById(R.id.Tv_CULUL1Prep);
		remainingTagView = findViewById(R.id.Tv_TagQteRestanteHorsUL1);
		culTagView = findViewById(R.id.Tv_TagCULUL1Prep);
		TextView StockHorsUL1View = findViewById(R.id.StockPhyHorsUL1);
		TextView inUl1 = findViewById(R.id.QtyUL1Prep);
		TextView StockPhy = findViewById(R.id.StockPhy);
		TextView afficherView = findViewById(R.id.QteAfficher);
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Act_Movement.this);
		// The default value equals the "available" setting, so a missing preference shows the
		// Available label.
		String preference_CULn1State  = sharedPref.getString(getResources().getString(
				R.string.pref_AffichageQte_key), getResources().getString(R.string.value_affichage_Qte_Dispo));

		String preference_Value_CULn1Dispo = getString(R.string.value_affichage_Qte_Dispo);
		if (preference_CULn1State.equals(preference_Value_CULn1Dispo)) {
			afficherView.setText(getString(R.string.Counting_Lab_Qty_Available));
		} else {
			afficherView.setText(getString(R.string.Counting_Lab_Qty_Reserved));
		}
		// The ul1Prepared setting switches between the physical-stock column and the "outside UL1"
		// columns with their remaining-quantity views.
		if (AppConfig.getInstance(this).ul1Prepared){
			StockPhy.setVisibility(View.GONE);
			StockHorsUL1View.setVisibility(View.VISIBLE);
			culUl1PrepView.setVisibility(View.VISIBLE);
			culTagView.setVisibility(View.VISIBLE);
			remainingQtyView.setVisibility(View.VISIBLE);
			remainingTagView.setVisibility(View.VISIBLE);
		}
		else {
			StockPhy.setVisibility(View.VISIBLE);
			afficherView.setVisibility(View.VISIBLE);
			StockHorsUL1View.setVisibility(View.GONE);
			inUl1.setVisibility(View.GONE);
			culUl1PrepView.setVisibility(View.GONE);
			culTagView.setVisibility(View.GONE);
			remainingQtyView.setVisibility(View.GONE);
			remainingTagView.setVisibility(View.GONE);
		}
	}
	/////////////////////////////////////////////////////////////////////////////////////////
	private boolean saveCounting(final boolean validate) {
			// Résultat ok, on valide les données
			// Mise à jour des données fichier de la culture
			countingData.refreshEvent();

			// The sector is copied into cultureTable before the check and post, so it is saved
			// together with the record.
			countingData.cultureTable.getField("TAG_CODE_SECTEUR").setValue(sectorEdit.getText().toString());
			searchHelper.clearFocus();

			// valider la saisie active dans la liste des lignes de stock
			lotStockAdapter.releaseFocus();

			// Vérification des pourcentages, si pas ok ==> message d'erreur
			if (countingData.isPercentPending()) {
				showValidatePercentDialog();
				return false;
			}

			boolean validationReussie = true;
			ClientDataSet.EditState cultureState = countingData.eventTable.getState();
			// Only a table in INSERT or EDIT state is posted without asking.
			if(cultureState == ClientDataSet.EditState.INSERT || cultureState == ClientDataSet.EditState.EDIT) {
				validationReussie = countingData.eventTable.post();
				if (validationReussie && validate) {
					// Keeps the validated sector so the next record loaded picks it up in
					// bindSector.
					sectorCode = countingData.cultureTable.getField("TAG_CODE_SECTEUR").getValue();
					onValidated();
				}
			}
			else {
				// With no pending edit, the user is asked to confirm; Yes refreshes and posts
				// anyway. Returning false makes a confirmExit caller treat this as not saved.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.Movement_Dialog_ValidateQty_Title);
				builder.setMessage(R.string.Movement_Dialog_ValidateQty_Msg);
				builder.setNegativeButton(R.string.Btn_No, null);
				builder.setPositiveButton(R.string.Btn_Yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						boolean ret = true;
						countingData.refreshEvent();
						ret = countingData.eventTable.post();
						if (ret && validate) {
							sectorCode = countingData.cultureTable.getField("TAG_CODE_SECTEUR").getValue();
							onValidated();
						}
					}
				});
				builder.show();
				return false;
			}

		return validationReussie;
	}

	////////////////////////////////////////////////////////////////////////////////////////
	private void showAddDialog() {
		// Dialog id 0 goes to onCreateDialog, which hands it to the base implementation.
		showDialog(0);
	}
	////////////////////////////////////////////////////////////////////////////////////////
	private void onBackRequested() {
		// countingData is still null when no load was started (no extras or an empty id list), so
		// there is nothing to save and the activity just finishes.
		if (countingData == null) {
			finishWithResult();
			return;
		}
		// Focus is released only when there are stock rows that could hold an edit.
		if(countingData.stockTable.getRowCount() != 0){
			lotStockAdapter.releaseFocus();
		}
		this.exitAction = ExitAction.EXIT_BACK_PRESSED;
		this.searchHelper.clearFocus();
		confirmExit();

		// Applied on every back request once confirmExit returns, whether or not a dialog is
		// showing.
		AppUtils.applyExitTransition(this);
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	private void reloadEvent() {

		// Reads the code at the position the swipe has already changed.
		int culCode = ((Integer) lotIds.get(position));
		// Resets the row index so the new record does not reuse the one from the intent.
		eventLineId = -1;
		countingData.setRowIndex(eventLineId);
		new LoadCountingTask(this, ProgressTask.ProgressMode.PROGRESS_ON,culCode).execute("");
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	private void finishWithResult() {
		// An empty result intent with RESULT_OK; the caller receives no data.
		Intent data = new Intent();
		setResult(RESULT_OK, data);
		finish();
	}
		//////////////////////////////////////////////////////////////////////////////////////////
	private void resetCounting() {
		// Reloads the record now shown, taken by its CULCODE in cultureTable rather than by
		// position.
		new LoadCountingTask(this, ProgressTask.ProgressMode.PROGRESS_ON,countingData.cultureTable.getField("CULCODE").getInt()).execute("");
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	private void onValidated() { // la validation a réussi !
		Toast.makeText(this, R.string.Counting_toast_validateData, Toast.LENGTH_SHORT).show();
			// Reloads from lotIds at the current position, so the list stays on the same record
			// after a validation.
			int cultureCode = ((Integer) lotIds.get(position));
			new LoadCountingTask(this, ProgressTask.ProgressMode.PROGRESS_ON,cultureCode).execute("");
		}
	////////////////////////////////////////////////////////////////////////////////////////
	private boolean checkPercentTotal() {
		boolean checkOK;
		// The sum must equal exactly 100: 60 + 40 passes, while three rows of 33.3 give 99.9 and
		// show the dialog.
		if (countingData.sumTable.getField("Sum_Percent").getFloat() == 100) {
			checkOK = true;
			lotStockAdapter.releaseFocus();
			countingData.distributePercents(false);
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.Counting_title_percentEqual100);
			builder.setMessage(R.string.Counting_msg_percentEqual100);

			builder.setPositiveButton(R.string.Btn_OK, null);
			builder.show();
			checkOK = false;
		}
		return checkOK;

	}

	///////////////////////////////////////////////////////////////////////////////////////::
	public void confirmExit() {
		exitPending = true;
		lotStockAdapter.releaseFocus();
		ClientDataSet.EditState editeventState = countingData.eventTable.getState();
		final boolean percentPending = countingData.isPercentPending();

		// The prompt appears when eventTable has unsaved edits or percentages are still pending;
		// otherwise the exit happens at once.
		if (editeventState == ClientDataSet.EditState.EDIT || editeventState == ClientDataSet.EditState.INSERT || percentPending) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.Dialog_Title_DataWasNotSaved);
			builder.setMessage(R.string.Dialog_Msg_SaveDataBeforeExit);

			// The Yes label is on the negative button: it saves without validating and exits on
			// success; on failure a swipe is undone, e.g. position 3 after a forward swipe goes
			// back to 2.
			builder.setNegativeButton(R.string.Btn_Yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (saveCounting(false)) { // Save OK, exit pending
						performExit();
					} else if (exitAction == ExitAction.EXIT_DISPLAY_NEW_CULTURE){
						if (swipeForward) position--;
						else position++;
					}
				}
			});
			// Cancel keeps the current record and only undoes a swipe's position change.
			builder.setPositiveButton(R.string.Btn_Cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if (exitAction == ExitAction.EXIT_DISPLAY_NEW_CULTURE) {
								if (swipeForward) position--;
								else position++;
							}
						}
					});
			// No drops the pending edits with cancel and then exits in every case.
			builder.setNeutralButton(R.string.Btn_No, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,	int id) {
					if (editeventState == ClientDataSet.EditState.EDIT || editeventState == ClientDataSet.EditState.INSERT) {
						if (countingData.stockTable.getField("STOTEMPNEWLOT").getInt() == 1) {
							exitPending = false;
						}
						countingData.eventTable.cancel();
					}
					performExit();
				}
			});
			// The dialog cannot be dismissed with back or an outside tap, so one of the three
			// buttons always decides what happens to position.
			builder.setCancelable(false);
			builder.show();

		} else {
				performExit();
		}
	}
	///////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// Swipes are tracked only when a code list was passed in and swiping is enabled.
		if (lotIds != null && !lotIds.isEmpty() && swipeEnabled) {
			int action = ev.getAction();

			switch (action) {
				case MotionEvent.ACTION_DOWN:
					touchStartX = ev.getX();
					break;
				case MotionEvent.ACTION_UP:
					// Down at x = 900 and up at x = 300 gives 600 > 500, so the next record; down
					// at 300 and up at 900 gives -600 < -500, so the previous one; a 400-pixel
					// move is ignored.
					float swipeDistance = touchStartX - ev.getX();
					if (swipeDistance > 0 && swipeDistance > Math.abs(swipeThreshold)) { // slide droite -> gauche
						// At the last record a forward swipe does nothing; likewise at position 0
						// for a backward swipe.
						if (position < lotIds.size() - 1) {
							position++;
							swipeForward = true;
							exitAction = ExitAction.EXIT_DISPLAY_NEW_CULTURE;
							confirmExit();
						}
					} else if (swipeDistance < 0 && swipeDistance < swipeThreshold) { // slide gauche -> droite
						if (position > 0) {
							position--;
							swipeForward = false;
							exitAction = ExitAction.EXIT_DISPLAY_NEW_CULTURE;
							confirmExit();
						}
					}
					break;
			}

		}
		// The event is always passed on, so taps and scrolls still reach the views even when a
		// swipe is handled.
		return super.dispatchTouchEvent(ev);
	}
	///////////////////////////////////////////////////////////////////////////////////
	public void onAddClicked() {
		showAddDialog();
	}
	///////////////////////////////////////////////////////////////////////////////////
	protected void onDataLoaded() {	};
	///////////////////////////////////////////////////////////////////////////////////
	public void refreshList() {
		lotStockAdapter.notifyDataSetChanged();	}
	///////////////////////////////////////////////////////////////////////////////////
	public void validateMovementInput() {
		refreshList();
	}
	///////////////////////////////////////////////////////////////////////////////////
	/** Sets the panel height to the list size; the phone layout overrides it. */
	public void updatePanelHeight() {
	}
	///////////////////////////////////////////////////////////////////////////////////
	 public void onClick_TextView(View v) {
		// Mode switching only works while the record can be edited.
		if (countingData.isEditAllowed()) {
			lotStockAdapter.releaseFocus();
			int vID = v.getId();
			switch (vID){
				// Percent mode: quantities become read-only and the validate-percent button
				// appears.
				case(R.id.ACounting_TvPercent):
					percentView.setBackgroundColor(getResources().getColor(R.color.holo_gray_selection));
					qtyCalculedView.setBackgroundColor(getResources().getColor(R.color.holo_gray_lev1));
					 this.lotStockAdapter.setQtyEditable(false);
					validatePercentButton.setVisibility(View.VISIBLE);
					break;
				// Quantity mode is highlighted at once but is only entered when no percentages are
				// pending; otherwise the pending-percent dialog is shown and editing stays as it
				// was.
				case(R.id.ACounting_TvQteCalculed):
						qtyCalculedView.setBackgroundColor(getResources().getColor(R.color.holo_gray_selection));
						percentView.setBackgroundColor(getResources().getColor(R.color.holo_gray_lev1));
					if (countingData.isPercentPending()) {
						showValidatePercentDialog();
					}
					 else {
						this.lotStockAdapter.setQtyEditable(true);
						validatePercentButton.setVisibility(View.GONE);
					}
				}
			}
		}
	////////////////////////////////////////////////////////////////////////////////////
	public void onClick_ValidatePercent(View v)  {
		lotStockAdapter.releaseFocus();
		searchHelper.clearFocus();

		// The success toast and list refresh happen only when the total is exactly 100.
		if (checkPercentTotal()) {
			Toast.makeText(this, R.string.Counting_toast_validatePercent,Toast.LENGTH_SHORT).show();
			lotStockAdapter.notifyDataSetChanged();
		}
	}
////////////////////////////////////////////////////////////////////////////////////
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppHelper.requestStorageAccess(this);

		setContentView(R.layout.act_event);
		initViews();

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			// The action bar takes the colour that the home menu uses for its movement button.
			int colGris = HomeMenuFragment.colorFor(this, R.id.Btn_Home_Movement);
			ColorDrawable colorGris = new ColorDrawable(colGris);
			getSupportActionBar().setBackgroundDrawable(colorGris);
			actionBar.setLogo(R.drawable.ic_home);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}
		listLoaded = false;

		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			lotIds = extras.getIntegerArrayList(getString(R.string.Extra_AdapterLotStock_to_Counting_ListOfIds));
			position = extras.getInt(getString(R.string.Extra_AdapterLotStock_to_Event_PosInList));
			eventDisabled = extras.getBoolean(getString(R.string.Extra_DisableEvent));
			eventLineId  = extras.getInt(getString(R.string.Extra_IdEventLine));
			// A load starts only when codes were passed in; without them countingData stays null.
			if (lotIds != null && !lotIds.isEmpty()) {
				int culCode = ((Integer) lotIds.get(position));
				// Execution en background
				new LoadCountingTask(this, ProgressTask.ProgressMode.PROGRESS_ON,
						culCode).execute("");
			}
		}
	 }


	/////////////////////////////////////////////////////////////////////////////////////////
	 class LoadCountingTask extends ProgressTask {

		 private int culCode;

		 public LoadCountingTask(Context context, ProgressMode mode, int culCode) {
			 super(context, mode);
			 this.culCode = culCode;
		 }

		 @Override
		 protected String doInBackground2(Object... arg0) {
			 super.doInBackground2(arg0);
			 try {
				 // Le SectorMovement n'est créé qu'une seule fois
				 if (countingData == null) {
					 countingData = new SectorMovement(Act_Movement.this);
				 }
				 countingData.setRowIndex(eventLineId);
				 // Table events stay off during the load and are turned back on in onPostExecute2
				 // only after the adapters are bound.
				 countingData.cultureTable.eventsEnabled = false;
				 countingData.sumTable.eventsEnabled = false;
				 // Chargement de la culture dans cultureTable
				 if (lotIds != null && !lotIds.isEmpty()) {
					 // The code is passed as a bound argument rather than joined into the WHERE
					 // text.
					 String WHERE = "CULCODE = ?";
					 String[] WHAT = { String.valueOf(culCode) };
					 countingData.loadCulture(WHERE, WHAT);
					 // When no culture matches, the stock and sum tables are cleared so rows from
					 // the previous record are not shown.
					 if (countingData.cultureTable.isEmpty()) {
						 countingData.stockTable.clear();
						 countingData.sumTable.clear();
					 }

				 }
			 } catch (Exception e) {
				 AppUtils.logException(e);
				 return AppUtils.getErrorMessage(e);
			 }
			 return "";
		 }

		 @Override
		 protected void onPostExecute2(String result) {
			 if (result.equals("")) { // result vide --> pas d'erreur
				 // Adapters are built only on the first success; later loads reuse them because
				 // they wrap the same countingData tables.
				 if (!listLoaded) {
					 try {

						 setActionBarDisplay();
						 KeyboardUtils.hideKeyboard(headerList);
						 View headerView = findViewById(R.id.LlHeaderList);

						 String[] headerButtons = new String[] { "BtnSearchMotif", "BtnSearchSector"};
						 searchHelper = new SuiviFormAdapter(Act_Movement.this, countingData.cultureTable, headerView, countingData, false, headerButtons);
						 String[] templateData = new String[]{"IM_Container", "Tag_SPhysiqueHorsUL1", "Tag_QteHorsUl1", "Tag_QteAffichee", "Tag_Sphy", "CLICK_DESIGNATION","ROW_CLICK"};
						 lotStockAdapter = new StockEditRow(Act_Movement.this, R.layout.rowlv_listlotstock,
								 countingData.stockTable, templateData, countingData);
						 lotStockAdapter.setPhysicalHidden(true);
						 footerTotals = new SumQtyFormView(Act_Movement.this, countingData.sumTable, footerTable);
						 listLoaded = true;
						 invalidateOptionsMenu();

					 } catch (Exception e) {
						 Dialogs.showDialog("loadActivityCounting", e.getMessage(),
								 Act_Movement.this);
					 }

				 }
				 // Reattaches the adapter that onPreExecute detached; this runs on every
				 // successful load, not just the first.
				 Act_Movement.this.listRecycler.setAdapter(Act_Movement.this.lotStockAdapter);
				 applyEditState();
				 invalidateOptionsMenu();
				 countingData.cultureTable.eventsEnabled = true;
				 countingData.sumTable.eventsEnabled = true;
				 footerTotals.refresh();
				 searchHelper.refresh();
				 lotStockAdapter.notifyDataSetChanged();
				 refreshList();
				 // E.g. position 1 in a list of five codes gives the label followed by "2 / 5".
				 setTitle(getString(R.string.Act_Label_Movement) + "  " + (position + 1) + " / "	+ lotIds.size());
				 onDataLoaded();
				 updatePanelHeight();
				 // Runs last so the sector views reflect sectorCode after the tables are loaded.
				 bindSector();
			 } else {
				 // On error the adapter is not reattached, so the list stays empty.
				 Dialogs.showDialog("Error", result, context);

			 }
			 super.onPostExecute2(result);
		 }

		 @Override
		 protected Object doInBackground(Object[] params) {
			 // These overrides route the base callbacks to the "2" methods; the cast holds because
			 // doInBackground2 returns a String.
			 return doInBackground2(params);
		 }

		 @Override
		 protected void onPostExecute(Object result) {
			 onPostExecute2((String) result);
		 }

		 @Override
		 protected  void onPreExecute(){
			 super.onPreExecute();
			 // The list is detached while its tables are reloaded in the background.
			 listRecycler.setAdapter(null);
		 }

	 }

	////////////////////////////////////////////////////////////////////////////////
	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		// The args bundle is dropped; only the id is passed on.
		return super.onCreateDialog(id);
	}

	//////////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.act_event, menu);

		return super.onCreateOptionsMenu(menu);
	}
	///////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onDestroy() {
		if (countingData != null) {
			try {
				// The data source is closed when the activity ends; an IOException is only logged.
				countingData.close();
			} catch (IOException e) {
				AppUtils.logException(e);
			}
		}
		super.onDestroy();
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		// Back is routed to onBackRequested; every key returns true, so each key-up is reported as
		// handled.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			onBackRequested();
		}
        return true;
    }
////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackRequested();
			return true;

		case R.id.ActionBar_ID_Reset:
			resetCounting();
			return true;
		case R.id.ActionBar_ID_Validate:
			saveCounting(true);
			refreshList();
			return true;

		case R.id.ActionBar_ID_Add:
			onAddClicked();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	//////////////////////////////////////////////////////////////////////////////
		@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (countingData != null) {
			// eventDisabled forces read-only whatever countingData allows.
			boolean editAutorise = eventDisabled ? false : countingData.isEditAllowed();

			MenuItem menu_CartReset = menu.findItem(R.id.ActionBar_ID_Reset);
			MenuItem menu_Add = menu.findItem(R.id.ActionBar_ID_Add);
			MenuItem menu_Validate = menu.findItem(R.id.ActionBar_ID_Validate);

			// Reset and Add are always hidden; only Validate depends on edit rights.
			menu_CartReset.setVisible(false);
			menu_Add.setVisible(false);
			menu_Validate.setVisible(editAutorise);
		}

		return super.onPrepareOptionsMenu(menu);
	}
/////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
		// Removing the managed-dialog state stops the framework from recreating dialogs after a
		// restore.
		savedState.remove("android:savedDialogs");
	}

	@Override
    public void onResume() { // After a pause OR at startup
        super.onResume();
		// The adapter is still null when the activity resumes before the first load completes.
		if(lotStockAdapter != null) {
			lotStockAdapter.notifyDataSetChanged();
		}
	}

}

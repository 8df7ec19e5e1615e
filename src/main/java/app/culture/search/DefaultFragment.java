/*
 * Starting screen of the fabrication flow. It fills the controller's shared input record with a
 * default designation, today's date and the profile's default sector. From there the user either
 * starts a new fabrication or reopens a past one. Past fabrications are loaded by a background
 * progress task that calls the controller's loadEvents; on completion it binds the fabEvents rows
 * to the list, or hides the section when there are none. Both routes write into the same record,
 * set the controller's edit mode (CREATE for new, INSERT for a picked row) and then show
 * FabricationPhaseFragment.
 */
package app.culture.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.binding.BaseDataAdapter;

import app.culture.StockQueries;

import app.grid.DateSectorField;
import app.grid.RowClickFieldsView;

import app.stock.FabricationRecords;

import app.util.AppUtils;
import app.util.Dialogs;
import app.util.KeyboardUtils;
import app.util.ProgressTask;

import dataset.ClientDataSet;

import fr.ralrevex.android.hm1.Act_Fabrication;
import fr.ralrevex.android.hm1.Act_Fabrication.EditMode;
import fr.ralrevex.android.hm1.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Contains base fabrication info
 */
public class DefaultFragment extends Fragment {

	/**
	 * Same object as the controller's fabInput, so every value written here is what later
	 * fabrication fragments read from the controller.
	 */
	private ClientDataSet dataRecord;
	private FabricationRecords viewModel;
	private ListView eventList;
	private RelativeLayout container;
	private LinearLayout oldFabricationsLayout;

	/**
	 * Last step for associating a sector code
	 * @param item the selected item
	 */
	private void onSectorSelected(Map item) {
		// A null item, as when the result lacks the selected-value extra, leaves the current
		// sector code unchanged.
		if (item != null) {
			dataRecord.getField("FABCODESECTEUR")
					.setInputText((String) item.get("SECCODE"));
		}
	}

	/**
	 * Go to the next page only if the data is valid
	 */
	private void openNewFabrication() {
		String sectorCode = dataRecord.getField("FABCODESECTEUR").getDisplayText();
		
		// Vérifier le code secteur
		if (!StockQueries.sectorExists(getActivity(), sectorCode)) {
			// An unknown sector code stops here with a dialog; the mode is not changed and no
			// fragment is shown.
			Dialogs.showDialogRes(getActivity(), R.string.Diag_Home_NoData_Title,
					R.string.Movement_msg_InvalidSectorCode);
			return;
		}
		KeyboardUtils.hideKeyboard(container);

		// The mode is stored on the shared controller before the next fragment is shown;
		// EventFragment, for one, reads it from the controller in its onCreate.
		viewModel.setMode(EditMode.CREATE);
		((Act_Fabrication) getActivity()).showFragment(FabricationPhaseFragment.newInstance(null));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result for request code 1500 that carries extras is handled; the selected row
		// arrives as a serialized HashMap whose SECCODE entry becomes the sector code.
		if (resultCode == Activity.RESULT_OK
				&& requestCode == 1500
				&& data.getExtras() != null) {
			HashMap item = (HashMap) data.getSerializableExtra(getString(R.string.Extra_SelectedFullValue));
			onSectorSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// The host activity must be an Act_Fabrication, otherwise this cast throws; the same holds
		// for every cast to it below.
		viewModel = ((Act_Fabrication)getActivity()).getController();
		dataRecord = viewModel.fabInput;

		// charger le secteur du profil utilisateur
		String defaultSecteur = PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getString(getString(R.string.pref_defaultSecteur_Key), "");
		// creer la premiere fabrication
		dataRecord.getField("FABDESIGNATION")
				.setInputText(getString(R.string.Fabrication_default_designation, AppUtils.getCurrentDate()));
		// Designation and date both take the current date from AppUtils.getCurrentDate. When no
		// default sector preference is stored, the sector code below is set to an empty string,
		// which openNewFabrication then checks with sectorExists.
		dataRecord.getField("FABDATE").setInputText(AppUtils.getCurrentDate());
		// code secteur
		dataRecord.getField("FABCODESECTEUR").setInputText(defaultSecteur);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.frag_fabrication_init, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		((Act_Fabrication)getActivity()).setTitleAndSubtitle(
				getString(R.string.Act_Label_Fabrication), 
				getString(R.string.Fabrication_initialisation));

		this.container = view.findViewById(R.id.container);
		FloatingActionButton goNext = view.findViewById(R.id.fabricationBtnSuivant);
		this.eventList = view.findViewById(R.id.lvFabrication);
		this.oldFabricationsLayout = view.findViewById(R.id.lL_OldFabrications);
		
		String[] buttonTags = {"BTN_SECTOR"};
		// Builds the date and sector inputs inside the container, bound to the shared record, with
		// BTN_SECTOR as the only button tag passed.
		new DateSectorField(this, this.dataRecord, this.container, buttonTags).refresh();


		// The next button takes the same tint that HomeMenuFragment gives the fabrication home
		// button.
		goNext.setBackgroundTintList(ColorStateList.valueOf(
				HomeMenuFragment.colorFor(getActivity(), R.id.Btn_Home_Fabrication)));
		goNext.setOnClickListener((View v) -> {
				DefaultFragment.this.openNewFabrication();
		});

		// Events load off the UI thread with progress shown; the list is filled only when the task
		// finishes, after the rest of the form is already visible.
		new LoadEventsTask(getActivity(),
				ProgressTask.ProgressMode.PROGRESS_ON).execute();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.frag_fab_init, menu);
		super.onCreateOptionsMenu(menu, inflater);		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int id = item.getItemId();
		
		if (id == R.id.MenuItem_ListLot) {
			((Act_Fabrication)getActivity()).showFragment(FabricationLotListFragment.newInstance(null));
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * doInBackground2 runs the controller's loadEvents and turns any exception into a message
	 * string, which stays empty on success. onPostExecute2 then builds the list from fabEvents.
	 * The plain doInBackground and onPostExecute overrides only forward to these two.
	 */
	private class LoadEventsTask extends ProgressTask {
		public LoadEventsTask(Context context, ProgressMode progressVisibility) {
			super(context, progressVisibility);
		}

		@Override
		protected String doInBackground2(Object... params) {
			super.doInBackground2(params);
			String msg = "";		

			try {
				viewModel.loadEvents();
			}catch(Exception e){
				// Some exceptions carry no message, so toString is used to give at least the
				// exception's class name.
				if(e.getMessage() != null)
					msg = e.getMessage();
				else
					msg = e.toString();
			}

			return msg;
		}
		
		@Override
		protected void onPostExecute2(String result) {
			super.onPostExecute2(result);

			// When fabEvents is empty, the whole past-fabrications section is hidden and no
			// adapter is set. This check runs whether or not the load threw.
			if (viewModel.fabEvents.size() <= 0) {
				oldFabricationsLayout.setVisibility(View.GONE);
				return;
			}

			// A row click copies the event id, designation and date into the shared record and
			// maps the row's site to a sector code through StockQueries. It then continues in
			// INSERT mode to the same phase screen a new fabrication uses.
			BaseDataAdapter.RowBinder clickListener = (rowRecord, rowView) -> {
				dataRecord.getField("FABIDEVENT").setInputText(rowRecord.getField("EVEFABID").getDisplayText());
				dataRecord.getField("FABDESIGNATION").setInputText(rowRecord.getField("EVEFABDESIGNATION").getDisplayText());
				dataRecord.getField("FABDATE").setInputText(rowRecord.getField("EVEFABDATE").getDisplayText());
				dataRecord.getField("FABCODESECTEUR").setInputText(StockQueries.getSectorCode(DefaultFragment.this.getActivity(),
						rowRecord.getField("EVEFABSITE").getDisplayText()));

				viewModel.setMode(EditMode.INSERT);
				((Act_Fabrication) DefaultFragment.this.getActivity()).showFragment(FabricationPhaseFragment.newInstance(null));
			};

			RowClickFieldsView adapter = new RowClickFieldsView(DefaultFragment.this.getActivity(),
					R.layout.rowlv_fabrication,
					viewModel.fabEvents,
					new String[]{"ROW_CLICK"},
					clickListener);
			eventList.setAdapter(adapter);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return doInBackground2(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onPostExecute2((String) result);
		}
	}
}

/*
 * Fragment that lists lot stock rows for the phase of the current fabrication session and opens
 * one, either from a row tap or from a scanned or typed serial. onCreate takes the session
 * controller and scanner config from the hosting Act_Fabrication and builds the scan callback.
 * onViewCreated fills two counters, wires the filter radio buttons and registers the callback with
 * the camera and socket scanners. onResume, each filter click and each adapter query call
 * refreshList, which runs LotSearchTask in the background and builds a paging adapter when it
 * finishes. Opening a lot fills the shared session from a cursor row, then shows EventFragment.
 */
package app.culture.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.binding.BaseDataAdapter;
import app.culture.StockQueries;
import data.AppConfig;
import app.grid.RowColorAdapter;
import scan.ScannerManager;
import scan.ScanCallback;
import app.stock.FabricationRecords;
import app.stock.LotStockList;
import app.util.DataBaseHelper;
import app.util.Dialogs;
import app.util.ProgressTask;

import fr.ralrevex.android.fwk.graphique.ListViewProgressLoad;
import fr.ralrevex.android.hm1.Act_Fabrication;
import fr.ralrevex.android.hm1.R;

import java.util.List;

/**
 * Liste des stocks lot
 * 
 */
public class LotListFragment extends Fragment {

	/**
	 * Replaced each time a LotSearchTask completes; the near-end listener checks it for null
	 * before paging.
	 */
	private RowColorAdapter adapter;

	/**
	 * Its managers map yields a ScannerManager per ScannerType; every use here checks for a null
	 * entry before calling it.
	 */
	private AppConfig scanner;
	private ListViewProgressLoad listView;
	private SearchView searchView;
	private ScanCallback scanListener;
	/**
	 * Shared controller of the activity: read for FABTYPEPHASEID and filled from a cursor row
	 * before EventFragment is shown.
	 */
	private FabricationRecords session;

	private boolean userVisible;

	private void applyScan(String serial) {
		// A code starting with "]" loses its first three characters, e.g. "]C1LOT42" becomes
		// "LOT42".
		if (serial.startsWith("]")) {
			serial = serial.substring(3);
		}

		// Passing true submits the query as well as showing it; the lot itself is then opened
		// directly below.
		searchView.setQuery(serial, true);

		openLotBySerial(serial);
	}

	/**
	 * Checks the radio button matching the stored choice, defaulting to the partial choice when
	 * none is stored; a stored value matching none of the three leaves all unchecked. Each click
	 * stores its own string and refreshes the list.
	 */
	private void setupLotFilter(View view) {


		RadioButton tous = view.findViewById(R.id.btn_lotTous);
		RadioButton nonRealis = view.findViewById(R.id.btn_lotNonRealis);
		RadioButton partRealis = view.findViewById(R.id.btn_lotPartRealis);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// One editor is shared by the three click listeners; apply() writes the preference
		// asynchronously.
		final SharedPreferences.Editor editor = prefs.edit();

		String selectionActuelle = prefs.getString(getActivity().getString(R.string.pref_SelectionLotStock_Key),
				getString(R.string.part_LotsStockRealis));
		
		if(selectionActuelle.equals(getString(R.string.part_LotsStockRealis))){
			partRealis.setChecked(true);
		}
		else if(selectionActuelle.equals(getString(R.string.non_LotsStockRealis))){
			nonRealis.setChecked(true);
		}
		else if(selectionActuelle.equals(getString(R.string.tous_LotsStockRealis))){
			tous.setChecked(true);
		}

		tous.setOnClickListener(view1 -> {
			String key = getString(R.string.pref_SelectionLotStock_Key);
			editor.putString(key, getString(R.string.tous_LotsStockRealis));
			editor.apply();

			// on force un raffraichissement de la liste
			refreshList();
		});

		nonRealis.setOnClickListener(view12 -> {
			// on stocke la préférence
			String key = getString(R.string.pref_SelectionLotStock_Key);
			editor.putString(key, getString(R.string.non_LotsStockRealis));
			editor.apply();

			// on force un raffraichissement de la liste
			refreshList();
		});

		partRealis.setOnClickListener(view13 -> {
			// on stocke la préférence
			String key = getString(R.string.pref_SelectionLotStock_Key);
			editor.putString(key, getString(R.string.part_LotsStockRealis));
			editor.apply();

			// on force un raffraichissement de la liste
			refreshList();
		});
	}

	/**
	 * Factory method of this fragment
	 *
	 * @param args fragment initialization arguments
	 */
	public static LotListFragment newInstance(Bundle args) {
		LotListFragment lotListFragment = new LotListFragment();
		lotListFragment.setArguments(args);
		return lotListFragment;
	}

	/**
	 * Ouvre l'appareil photo pour scanner un code barre. Cela déclenchera le rappel {@link ScanCallback},
	 * qui agit de la même manière qu'un scan avec un lecteur de code barre externe.
	 */
	private void startCameraScan() {
		// This only starts the camera reader; its result comes back through scanListener, attached
		// in registerScanners.
		if (scanner.managers.get(ScannerManager.ScannerType.CAMERA) != null) {
			scanner.managers.get(ScannerManager.ScannerType.CAMERA).getReader().startScanning();
		}
	}

	/**
	 * Ouvre immédiatement un lot dont le code est passé en paramètre.
	 *
	 * @param serial numéro de série, numéro de lot tracé, ou code barre arbitraire dont il faut chercher le détail sur un lot tracé
	 */
	private void openLotBySerial(String serial) {
		// The session's phase type is mapped to all matching phase ids, so the query covers each
		// of them.
		String phase = session.fabInput.getField("FABTYPEPHASEID").asString();
		List<String> allPhaseName = StockQueries.getPhaseIdsByCode(getActivity(), phase);
		// The extra OR clause also matches LOTNUMSERIE exactly; sqlEscapeString quotes the value,
		// e.g. O'B becomes 'O''B'.
		String query = LotStockList.buildQuery(getActivity(), allPhaseName, serial,
				" OR (LOTNUMSERIE=" + DatabaseUtils.sqlEscapeString(serial) + ")");

		Cursor c = DataBaseHelper.getDatabase(getActivity()).rawQuery(query, null);

		// No row at all shows an error alert that names the serial.
		if (c.moveToNext()) {

			// Only a unique match loads the session and switches to EventFragment; several matches
			// just close the cursor without navigating.
			if (c.getCount() == 1) {
				// fillFromCursor reads the current row, so it has to run before close.
				session.fillFromCursor(c);
				c.close();

				((Act_Fabrication) getActivity()).showFragment(EventFragment.newInstance(null));
			} else {
				c.close();
			}
		} else {
			c.close();
			Dialogs.showAlert(getActivity(), getString(R.string.err), getString(R.string.Fabrication_NoLotProductFound, serial));
		}
	}

	/**
	 * Enregistre ce fragment et le rappel de scan auprès des {@link ScannerManager} disponibles
	 */
	private void registerScanners() {

		// Both managers get the same callback, so camera and socket scans both end in applyScan.
		if (scanner.managers.get(ScannerManager.ScannerType.CAMERA) != null) {
			scanner.managers.get(
					ScannerManager.ScannerType.CAMERA).attach(
							this, scanListener);
		}
		if (scanner.managers.get(ScannerManager.ScannerType.SOCKET_SCAN) != null) {
			scanner.managers.get(
					ScannerManager.ScannerType.SOCKET_SCAN).attach(
							this, scanListener);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed for onCreateOptionsMenu to be called and add the scan item.
		setHasOptionsMenu(true);
		((Act_Fabrication) getActivity()).setTitleAndSubtitle(getString(R.string.Act_Label_Fabrication), getString(R.string.Fabrication_scanLot));

		// The cast requires the fragment to be attached to an Act_Fabrication.
		session = ((Act_Fabrication) getActivity()).getController();
		scanner = AppConfig.getInstance(getActivity());

		// The base onScan runs first, then the code is applied to the search and opened.
		scanListener = new ScanCallback() {
			// UTILISER CETTE METHODE POUR TRAITER LES SCANS DE LOTS
			@Override
			public void onScan(String sn) {
				super.onScan(sn);
				applyScan(sn);
			}
		};
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.frag_fab_list_lot, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_fabrication_list_lot, container, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			// Only the scan item is handled here and returns true; other items go to the default
			// handling.
			case R.id.MenuItem_Scan:
				startCameraScan();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (getActivity() != null) {
			// The session is fetched again when null, because refreshList's task reads it.
			if (session == null) {
				session = ((Act_Fabrication) getActivity()).getController();
			}
		}

		// Each resume reruns the search with the current query text.
		refreshList();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (getActivity() != null) {
			((Act_Fabrication) getActivity()).setTitleAndSubtitle(getString(R.string.Act_Label_Fabrication), getString(R.string.Lab_list_lots));
		}
		listView = view.findViewById(R.id.lvCustomSearch);
		searchView = view.findViewById(R.id.fabrication_numSerie);
		Button scanLotFinish = view.findViewById(R.id.scanLotFinish);
		TextView lotFabrication = view.findViewById(R.id.lotFabrication);
		TextView lotTotal = view.findViewById(R.id.lotTotal);

		// Relies on session having been set in onCreate.
		String phase = session.fabInput.getField("FABTYPEPHASEID").asString();
		List<String> allPhaseName = StockQueries.getPhaseIdsByCode(getActivity(), phase);

		// Both counters are computed once per view creation; refreshList does not update them.
		lotFabrication.setText(String.valueOf(StockQueries.countFabricationEvents(getActivity())));
		lotTotal.setText(String.valueOf(StockQueries.countUnrealizedLots(getActivity(), allPhaseName)));

		((Act_Fabrication) getActivity()).tintButton(scanLotFinish);

		// The finish button closes the whole activity, not just this fragment.
		scanLotFinish.setOnClickListener(view1 -> ((Act_Fabrication) getActivity()).closeActivity());

		setupLotFilter(view);

		// Registration comes after the views are bound, since applyScan uses searchView.
		registerScanners();
	}

	/**
	 * Force l'adapter à effectuer une nouvelle recherche en base de données.
	 */
	public void refreshList() {
		// The key stays empty when searchView is not bound yet, e.g. a call before onViewCreated;
		// each call starts a new task.
		String searchKey = "";

		if (searchView != null) {
			searchKey = searchView.getQuery().toString();
		}

		LotSearchTask lotSearchTask = new LotSearchTask(getActivity(), ProgressTask.ProgressMode.PROGRESS_ON);
		lotSearchTask.execute(searchKey);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		userVisible = isVisibleToUser;

		if (isVisibleToUser && getActivity() != null) {
			((Act_Fabrication) getActivity()).setTitleAndSubtitle(getString(R.string.Act_Label_Fabrication), getString(
					R.string.Fabrication_ListLot));
		}
	}

	/**
	 * Chargement de la liste des lots par page, en asynchrone du renseignement par l'adapter de la liste des données obtenues par {@link #doInBackground2(Object...)}
	 */
	private class LotSearchTask extends ProgressTask {
		/**
		 * Stays null when doInBackground2 throws, which onPostExecute2 takes as the failure
		 * signal.
		 */
		private LotStockList filter;

		public LotSearchTask(Context context, ProgressTask.ProgressMode progressMode) {
			super(context, progressMode);
		}

		@Override
		protected String doInBackground2(Object... params) {
			super.doInBackground2(params);

			// params[0] is the query text; success returns an empty string, failure returns the
			// exception message, or its toString when the message is null.
			try {
				String phase = session.fabInput.getField("FABTYPEPHASEID").asString();
				List<String> allPhaseName = StockQueries.getPhaseIdsByCode(getActivity(), phase);
				filter = new LotStockList(getActivity(), allPhaseName);
				filter.reload(params[0].toString());

				return "";
			} catch (Exception e) {
				if (e.getMessage() != null) {
					return e.getMessage();
				}
				return e.toString();
			}
		}

		@Override
		protected void onPostExecute2(String result) {
			super.onPostExecute2(result);

			// A null filter means the background step failed, and result holds the text to show.
			if (filter == null) {
				Dialogs.showAlert(getActivity(), getString(R.string.err), result);
				return;
			}

			// A row tap turns the row into a cursor, loads it into the session and opens
			// EventFragment; a null cursor shows an alert.
			BaseDataAdapter.RowBinder binder = (row, view) -> {
				Cursor c = row.toCursor();

				if (c != null) {
					c.moveToFirst();
					session.fillFromCursor(c);
					((Act_Fabrication) getActivity()).showFragment(EventFragment.newInstance(null));
				} else {
					Dialogs.showAlert(getActivity(), getString(R.string.err), "Données invalides !");
				}
			};

			// récupère la valeur de la désactivation de la recherche automatique dans les préférences
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

			// The preference holds a delay in milliseconds as a string, default "1000"; -1 turns
			// off search as you type and sets the delay to 0, e.g. "500" gives search on text
			// change with a 500 ms delay. A non-numeric value throws NumberFormatException.
			int max = Integer.parseInt(
					prefs.getString(getString(R.string.pref_desactivateAutomaticalSearch), "1000")
					);
			boolean searchOnTextChanged = max != -1;

			String[] rowTags = new String[]{"ROW_CLICK", "ROW_CONTAINER"};

			adapter = new RowColorAdapter(getActivity(), R.layout.rowlv_fabrication_listlot, filter.lotTable, rowTags, searchView,
					searchOnTextChanged, binder);
			adapter.setHighlightColor(AppConfig.getInstance(context).highlightColor);
			adapter.setDelayMillis(max == -1 ? 0 : max);
			// Each query event from the adapter calls refreshList, which starts a new task and
			// builds a new adapter.
			adapter.setQueryListener(query -> refreshList());
			// Near the end of the list, the next page for the query is appended and the adapter
			// notified.
			adapter.setOnNearEndListener(query -> {
				if ((filter != null) && (adapter != null)) {
					filter.appendPage(query);
					adapter.notifyDataSetChanged();
				}
			});

			// The item count loader returns the row count appendPage reports for the current
			// search text; onLoaded ignores it.
			listView.configure(adapter, 80, new ListViewProgressLoad.ItemCountLoader() {

				@Override
				public void onLoaded(Integer itemCount) {
				}

				@Override
				public int loadItemCount() {
					int itemCount = 0;

					itemCount += filter.appendPage(searchView.getQuery());
					return itemCount;
				}
			});
		}
	}
}

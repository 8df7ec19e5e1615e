/*
 * Details screen of the fabrication flow, sharing the controller and input record with the other
 * fabrication fragments. onCreate reads the edit mode and the lot production id and prepares a
 * scan callback. onViewCreated finds the views, tints the four validate buttons and builds the
 * sector field and title. It then hides validate levels missing from preferences, wires their
 * clicks, loads stock rows in UPDATE mode and registers the callback with each configured scanner.
 * In BROWSE mode the form is disabled and no validate listener is set. Levels one to three check
 * the sector code and load culture lines before saving or moving on.
 */
package app.culture.search;

import android.app.Activity;
import android.app.Dialog;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import data.AppConfig;

import app.culture.StockQueries;

import app.grid.DateSectorField;

import app.grid.MovementFormView;

import app.stock.FabricationRecords;

import app.util.Dialogs;
import app.util.KeyboardUtils;
import app.util.OrientationLock;

import scan.ScannerManager;

import fr.ralrevex.android.hm1.Act_Fabrication;
import fr.ralrevex.android.hm1.Act_Fabrication.EditMode;
import fr.ralrevex.android.hm1.R;

import scan.ScanCallback;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Fabrication details: sector, culture lines and validation levels.
 */
public class EventFragment extends Fragment {

	
	/**
	 * Filled by the scan callback with each scanned value.
	 */
	private EditText semeneInput;
	private LinearLayout adapterContainer;
	/**
	 * Stays null unless setupList runs in UPDATE mode.
	 */
	public MovementFormView adapter;
	private Button validateButton1,
				   validateButton2,
				   validateButton3,
				   validateButton4;
	private AppConfig session;
	private LinearLayout countLayout;
	private RecyclerView dataRecycler;
	private ImageView lotImage;
	private FabricationRecords viewModel;
	/**
	 * Copied from the controller once in onCreate, so later changes to the controller's mode are
	 * not seen by this fragment.
	 */
	private Act_Fabrication.EditMode mode;
	/**
	 * Read as an int from FABLOTPRODID and passed to every title query in setupSectorButtons.
	 */
	private int lotProdId;
	private ScanCallback scanCallback;

	/**
	 * Builds the date and sector inputs in adapterContainer from the shared record. The title
	 * comes from the culture designations when the controller has an existing culture, otherwise
	 * from the phase and lot designations. Validate levels not chosen in preferences are hidden,
	 * then the clicks are wired. Must run after onViewCreated has found the buttons.
	 */
	private void setupSectorButtons() {
		String[] tags = {"BTN_SECTOR"};
		new DateSectorField(this, viewModel.fabInput, adapterContainer, tags).refresh();

		if (viewModel.hasExistingCulture) {
			((Act_Fabrication) getActivity())
					.setTitleAndSubtitle(StockQueries.getCultureDesignations(getActivity(), lotProdId),
							StockQueries.getCultureParamDesignations(getActivity(), lotProdId));
		} else {
			((Act_Fabrication) getActivity())
					.setTitleAndSubtitle(StockQueries.getPhaseDesignations(getActivity(), lotProdId),
							StockQueries.getLotDesignations(getActivity(), lotProdId));
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// When the levels preference was never saved, the array resource of defaults is used
		// instead. For example, a stored set {"1","3"} hides buttons 2 and 4.
		String[] levelDefaultValue = getResources().getStringArray(R.array.ArrayOfNiveauSolderCultureDefault);
		Set<String> set = new HashSet<>();
		Collections.addAll(set, levelDefaultValue);
		Set<String> levels = prefs.getStringSet(getString(R.string.pref_fabricationNiveauSolderCulture), set);
		if (!levels.contains("1"))
			validateButton1.setVisibility(View.GONE);
		if (!levels.contains("2"))
			validateButton2.setVisibility(View.GONE);
		if (!levels.contains("3"))
			validateButton3.setVisibility(View.GONE);
		if (!levels.contains("4"))
			validateButton4.setVisibility(View.GONE);

		// Listeners are attached after visibility is decided; a hidden button keeps its listener
		// but cannot be tapped.
		setupClickListeners();
	}


	/**
	 * Only UPDATE mode shows the count section and lists stock rows for the record's
	 * FABCODECULTURE; other modes return with the section hidden.
	 */
	private void setupList() {
		countLayout.setVisibility(mode == EditMode.UPDATE ? View.VISIBLE : View.GONE);

		if (this.mode != EditMode.UPDATE) {
			return;
		}
		// The rows are loaded synchronously on the UI thread before the adapter wraps the
		// controller's stockRows list.
		viewModel.loadStockRows(viewModel.fabInput
				.getField("FABCODECULTURE").getDisplayText());
		this.adapter = new MovementFormView(getActivity(),
				R.layout.rowlv_listlotstock,
				viewModel.stockRows,
				new String[]{"Tag_QteAffichee"});
		this.adapter.setReadOnly(this.mode == EditMode.BROWSE);
		// afficher les lignes
		dataRecycler.setHasFixedSize(false);
		// A grid of one column lays the rows out as a plain vertical list.
		RecyclerView.LayoutManager mGridLayoutManger = new GridLayoutManager(this.getActivity(), 1);
		dataRecycler.setLayoutManager(mGridLayoutManger);
		dataRecycler.setAdapter(this.adapter);
	}

	/**
	 * The bundle may be null, since nothing in this class reads its arguments.
	 */
	public static EventFragment newInstance(Bundle bundle) {
		EventFragment frg = new EventFragment();
		frg.setArguments(bundle);
		return frg;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The controller, mode, lot id and session are read only while attached; the setup run
		// from onViewCreated uses all four.
		if (getActivity() != null) {
			((Act_Fabrication) getActivity()).setTitleAndSubtitle(
					getString(R.string.Act_Label_Fabrication),
					getString(R.string.Fabrication_details));

			this.viewModel = ((Act_Fabrication)getActivity()).getController();
			this.mode = viewModel.getMode();
			this.lotProdId = viewModel.fabInput.getField("FABLOTPRODID").getInt();
			this.session = AppConfig.getInstance(getActivity());
		}
		setHasOptionsMenu(true);

		scanCallback = new ScanCallback() {
			@Override
			public void onScanned(String raw) {
				super.onScanned(raw);

				// A scan starting with ']' loses its first three characters before filling the
				// input. For example, "]C1123456" becomes "123456".
				if (raw.startsWith("]")) {
					raw = raw.substring(3);
				}
				semeneInput.setText(raw);
			}

		};
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View rootView = inflater.inflate(
	            R.layout.frag_fabrication_details, container, false);
	    return rootView;
	}

	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	    super.onViewCreated(view, savedInstanceState);
		this.validateButton1 = view.findViewById(R.id.fabrication_details_validate1);
		this.validateButton2 = view.findViewById(R.id.fabrication_details_validate2);
		this.validateButton3 = view.findViewById(R.id.fabrication_details_validate3);
		this.validateButton4 = view.findViewById(R.id.fabrication_details_validate4);

		this.semeneInput = view.findViewById(R.id.fabrication_details_semene);
		this.adapterContainer = view.findViewById(R.id.FabricationAdapter);

		this.countLayout = view.findViewById(R.id.layout_comptage_container);
		this.dataRecycler = view.findViewById(R.id.lv_data);
		this.lotImage = view.findViewById(R.id.fabrication_details_LotSemene);

		//si tab
		if (OrientationLock.isTablet(getActivity())) {


			TextView tvQteAfficher = view.findViewById(R.id.QteAfficher);
			SharedPreferences settingPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// On tablets the quantity header follows the display preference. The available value,
			// which is also the default, shows the available label; any other value shows the
			// reserved label.
			String value = settingPrefs.getString(getResources().getString(R.string.pref_AffichageQte_key), getResources().getString(R.string.value_affichage_Qte_Dispo));

			if(value.equals(getString(R.string.value_affichage_Qte_Dispo)))
			{

				tvQteAfficher.setText(getString(R.string.Counting_Lab_Qty_Available));
			}else {

				tvQteAfficher.setText(getString(R.string.Counting_Lab_Qty_Reserved));
			}
		}

		// Order matters: setupSectorButtons hides and wires the buttons found above, and
		// setupClickListeners disables children of adapterContainer.
		registerValidateButtons();
		setupSectorButtons();
		setupList();
		startScanners();
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.frag_fab_details, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		// Both items open the same dialog, one editing the event comment and the other the culture
		// complement.
		switch (id) {
			case R.id.CommentaireEvenement: {
				showCommentDialog(true);
			} break;

			case R.id.ComplementCulture: {
				showCommentDialog(false);
			} break;
		}

		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Same sector-picker result handling as the first screen, writing into the controller's
		// record.
		if (resultCode == Activity.RESULT_OK
				&& requestCode == 1500
				&& data.getExtras() != null) {
			HashMap item = (HashMap) data.getSerializableExtra(getString(R.string.Extra_SelectedFullValue));
			onSectorSelected(item);
		}
	}

	private void registerValidateButtons() {
		((Act_Fabrication) getActivity()).tintButton(validateButton1);
		((Act_Fabrication) getActivity()).tintButton(validateButton2);
		((Act_Fabrication) getActivity()).tintButton(validateButton3);
		((Act_Fabrication) getActivity()).tintButton(validateButton4);
	}

	/**
	 * Edits FABCOMMENT when isEvent is true, otherwise FABCOMPLEMENT, in a dialog without a title
	 * bar, prefilled with the field's current text. The text is written back only on validate, and
	 * cancel discards it. In BROWSE mode the text is read-only and the validate button is hidden.
	 */
	private void showCommentDialog(final boolean isEvent) {
		// Create custom dialog object
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_commentaire_culture);

		final EditText comment = dialog.findViewById(R.id.Et_Comment);
		TextView title = dialog.findViewById(R.id.Tv_Title);
		ImageButton validate = dialog.findViewById(R.id.Dialog_Btn_Valider);
		ImageButton cancel = dialog.findViewById(R.id.Dialog_Btn_Annuler);

		// Only the comment variant sets the title and hint; the complement variant keeps the texts
		// from the dialog layout.
		if (isEvent) {
			title.setText(getString(R.string.Fabrication_saisir_commenatire));
			comment.setHint(getString(R.string.Lab_Commentaire));
		}

		if (isEvent) {
			comment.setText(viewModel.fabInput.getField("FABCOMMENT").getDisplayText());
		} else {
			comment.setText(viewModel.fabInput.getField("FABCOMPLEMENT").getDisplayText());
		}

		if (mode == EditMode.BROWSE) {
			comment.setFocusable(false);
			comment.setEnabled(false);

			validate.setVisibility(View.GONE);
		}

		cancel.setOnClickListener(view -> dialog.dismiss());
		validate.setOnClickListener(view -> {
			if (isEvent) {
				viewModel.fabInput.getField("FABCOMMENT")
						.setInputText(comment.getText().toString());
			} else {
				viewModel.fabInput.getField("FABCOMPLEMENT")
						.setInputText(comment.getText().toString());
			}

			dialog.dismiss();
		});

		dialog.show();
	}

	/**
	 * Each scanner type present in the session's managers map is registered with the same
	 * callback. Absent types are skipped, so with neither present no scanning reaches semeneInput.
	 */
	private void startScanners() {
		if(session.managers.get(ScannerManager.ScannerType.CAMERA) != null)
			session.managers.get(ScannerManager.ScannerType.CAMERA).register(this, scanCallback);
		if(session.managers.get(ScannerManager.ScannerType.SOCKET_SCAN) != null)
			session.managers.get(ScannerManager.ScannerType.SOCKET_SCAN).register(this, scanCallback);
	}

	private void onSectorSelected(Map item) {
		if (item != null) {
			viewModel.fabInput.getField("FABCODESECTEUR")
					.setInputText((String) item.get("SECCODE"));
		}
	}

	/**
	 * Check if the sector code is valid, showing an error dialog otherwise
	 * @return true if the code is invalid
	 */
	private boolean checkSectorValid() {
		String sectorCode = viewModel.fabInput.getField("FABCODESECTEUR").getDisplayText();
		if (!StockQueries.sectorExists(getActivity(), sectorCode)) {
			Dialogs.showDialogRes(getActivity(), R.string.Diag_Home_NoData_Title,
					R.string.Movement_msg_InvalidSectorCode);
			return true;
		}
		return false;
	}

	private void setupClickListeners() {
		// Browse mode disables every child input of the form and returns before any listener is
		// attached, so all four validate buttons do nothing.
		if (mode == EditMode.BROWSE) {
			KeyboardUtils.disableChildren(adapterContainer);
			KeyboardUtils.hideKeyboard(adapterContainer);
			return;
		}

		lotImage.setOnClickListener(view -> stopCamera());

		// valider
		this.validateButton1.setOnClickListener(view -> {
			KeyboardUtils.hideKeyboard(adapterContainer);
			if (checkSectorValid()) return;

			// In UPDATE mode, level 1 refuses a remaining quantity above the planted quantity. For
			// example, 120 remaining with 100 planted shows an error and saves nothing; otherwise
			// it saves and closes the whole activity.
			if (EventFragment.this.mode == EditMode.UPDATE) {
				float qtePlant = viewModel.fabInput.getField("FABQTEPLANT").getFloat();

				float qteRestante = viewModel.fabInput.getField("FABQTERESTANTE").getFloat();

				if (qteRestante > qtePlant) {
					// msg erreur
					Dialogs.showDialogRes(getActivity(), R.string.err, R.string.Fabrication_Qte_Restante_erreur);
					return;
				}
				//level 1 , quantite initiale.

				viewModel.loadCultureLines();
				viewModel.save(false);
				getActivity().finish();
				return;
			}
			//level 1 solder today
			viewModel.loadCultureLines();//charger les lignes
			// Outside UPDATE mode, level 1 saves and returns to the root fragment instead of
			// finishing the activity.
			viewModel.save(false);
			((Act_Fabrication) getActivity()).popToRootFragment();
		});

		this.validateButton2.setOnClickListener(view -> {
			KeyboardUtils.hideKeyboard(adapterContainer);
			if (checkSectorValid()) return;

			// Levels 2 and 3 only load culture lines and hand over to their solder fragment;
			// nothing is saved at this point.
			viewModel.loadCultureLines();
			SolderTotalFragment frgTotal = SolderTotalFragment.newInstance(null);
			((Act_Fabrication) getActivity()).showFragment(frgTotal);
		});

		this.validateButton3.setOnClickListener(view -> {
			KeyboardUtils.hideKeyboard(adapterContainer);
			if (checkSectorValid()) return;

			viewModel.loadCultureLines();//charger les lignes
			SolderCultureDetailsFragment frgDetail = SolderCultureDetailsFragment.newInstance(null);
			((Act_Fabrication) getActivity()).showFragment(frgDetail);
		});

		// Level 4 neither checks the sector code nor saves; it only returns to the root fragment.
		this.validateButton4.setOnClickListener(view -> {
				((Act_Fabrication) getActivity()).popToRootFragment();
		});
	}

	private void stopCamera() {
		if(session.managers.get(ScannerManager.ScannerType.CAMERA) != null)
			session.managers.get(ScannerManager.ScannerType.CAMERA).getDevice().startScanning();
	}
}

/*
 * Runs the settings screen loaded from R.xml.act_preferences and wires extra behaviour into four
 * preferences in onCreate. A lot-stock choice is mirrored under a second key, and the default
 * sector is picked from active SECTEUR rows. The designation choices are labelled from AppConfig,
 * and one item opens a CultureDesignationDialog. preferences is loaded before the setup methods
 * run, and a change listener held in sectorListener rewrites the sector summary whenever the
 * stored code changes, whichever path saved it. On tablets the sector comes from an in-place
 * SelectionDialog, and on phones from Act_FragContainer with request code 1500.
 */
package fr.ralrevex.android.hm1;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import androidx.appcompat.app.ActionBar;

import app.binding.RefinableSearchAdapter;
import app.culture.AppHelper;
import app.culture2.CultureDesignationDialog;
import data.AppConfig;
import base.AppCompatPreferenceActivity;
import app.progress.SelectionDialog;
import app.util.AppUtils;
import app.util.OrientationLock;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class Act_Preferences extends AppCompatPreferenceActivity {
	/**
	 * Kept as a field so the shared-preference listener can update its summary.
	 */
	private Preference sectorPreference;
	private SharedPreferences preferences;
	/**
	 * Held in a field because SharedPreferences keeps its registered listeners only weakly, so an
	 * unreferenced lambda could be collected.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener sectorListener;

	/**
	 * Each change is also written as a string under pref_SelectionLotStock_Key. Returning true
	 * lets the list store its own value as well, so both keys end up equal.
	 */
	private void setupLotStockPref() {
		final ListPreference pref = (ListPreference) findPreference(getString(R.string.pref_SelectionLotStockPref_Key));
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(final Preference arg0, final Object newValue) {
				final SharedPreferences.Editor editor = prefs.edit();
				editor.putString(getString(R.string.pref_SelectionLotStock_Key), newValue.toString());
				editor.apply();
				return true;
			}
		});

	}

	/**
	 * The summary shows the stored sector code, or a placeholder subtitle when the code is empty.
	 * A click opens pickSector and returns true to mark it handled.
	 */
	private void setupDefaultSector() {
		sectorPreference = findPreference(getString(R.string.pref_defaultSecteur_Key));
		if (sectorPreference != null) {
			String secteurCode = preferences.getString(getString(R.string.pref_defaultSecteur_Key), "");
			sectorPreference.setSummary(secteurCode.equals("") ? getString(R.string.pref_default_secteur_sousTitre) : secteurCode);
			sectorPreference.setOnPreferenceClickListener(v -> {
				pickSector();
				return true;
			});
		}

	}

	/**
	 * Stored values are column names such as PHACR1CODE, and the displayed entries are their
	 * labels from AppConfig. Both arrays come from one LinkedHashMap, so its insertion order keeps
	 * entry i paired with value i.
	 */
	private void setupDesignationPref() {
		final MultiSelectListPreference pref = (MultiSelectListPreference) findPreference(getString(R.string.pref_designationLotStock_Key));
		if (pref != null) {
			final AppConfig.DesignationLabels designationLabels = AppConfig.getInstance(this).designationLabels;
			final AppConfig.SearchLabels criteriaLabels = AppConfig.getInstance(this).searchLabels;

			final LinkedHashMap<String, String> labels = new LinkedHashMap<>();
			labels.put("PHATPHCODE", designationLabels.getPhaseType());
			labels.put("PHAUPRCODE", designationLabels.getProductionUnit());

			labels.put("PHADESIGNATION1", designationLabels.getCodeDesignation1());
			labels.put("PHADESIGNATION2", designationLabels.getCodeDesignation2());
			labels.put("PHADESIGNATION3", designationLabels.getCodeDesignation3());
			labels.put("PHADS4CODE", designationLabels.getCodeDesignation4Alt());
			labels.put("PHADS5CODE", designationLabels.getCodeDesignation5Alt());
			labels.put("DESIGN4.PARDESIGNATION", designationLabels.getCodeDesignation4());
			labels.put("DESIGN5.PARDESIGNATION", designationLabels.getDesignation5Long());

			labels.put("PHACR1CODE", designationLabels.getCriteria1());
			labels.put("PHACR2CODE", designationLabels.getCriteria2());
			labels.put("PHACR3CODE", designationLabels.getCriteria3());
			labels.put("PHACR4CODE", designationLabels.getCriteria4());
			labels.put("PHACR5CODE", designationLabels.getCriteria5());
			labels.put("PHACR6CODE", designationLabels.getCriteria6());
			labels.put("PHACR7CODE", designationLabels.getCriteria7());
			labels.put("PHACR8CODE", designationLabels.getCriteria8());
			labels.put("PHACR9CODE", designationLabels.getCriteria9());
			labels.put("PHACR10CODE", designationLabels.getCriteria10());
			labels.put("PHACR11CODE", designationLabels.getCriteria11());
			labels.put("PHACR12CODE", designationLabels.getCriteria12());
			labels.put("PHACR13CODE", designationLabels.getCriteria13());
			labels.put("PHACR14CODE", designationLabels.getCriteria14());
			labels.put("PHACR15CODE", designationLabels.getCriteria15());
			labels.put("PHACR16CODE", designationLabels.getCriteria16());
			labels.put("PHACR17CODE", designationLabels.getCriteria17());
			labels.put("PHACR18CODE", designationLabels.getCriteria18());

			labels.put("LOTNUMSERIE", criteriaLabels.getSerialNumber());
			labels.put("LOTIDLOTPROD", criteriaLabels.getLotId());
			labels.put("LOTSECCODE", criteriaLabels.getSectorCode());
			labels.put("LOTDATEDEBUT", criteriaLabels.getCulDateDebut());
			labels.put("LOTCRITERIA1", criteriaLabels.getCriteria1());
			labels.put("LOTCRITERIA2", criteriaLabels.getCriteria2());
			labels.put("LOTCRITERIA3", criteriaLabels.getCriteria3());
			labels.put("LOTCRITERIA4", criteriaLabels.getCriteria4());
			labels.put("LOTCRITERIA5", criteriaLabels.getCriteria5());

			pref.setEntries(labels.values().toArray(new CharSequence[0]));
			pref.setEntryValues(labels.keySet().toArray(new CharSequence[0]));
		}
	}

	private void setupClientSearchPref() {
		final Preference pref = findPreference(getString(R.string.pref_user_typeLibeleClientSearch_Key));
		if (pref != null) {
			// A click constructs a CultureDesignationDialog on this activity and reports the click
			// as handled.
			pref.setOnPreferenceClickListener(arg0 -> {
				new CultureDesignationDialog(Act_Preferences.this);
				return true;
			});
		}
	}

	/**
	 * Both paths use the same rules: rows filtered by "SECACTIF = 1", refined in CONTAIN mode on
	 * SECCODE, SECLIBELLE and SECSITE, and shown with the same row layout.
	 */
	private void pickSector() {
		final String title = getString(R.string.Movement_Lab_Sector);
		// Sélection d'un secteur parmi une liste
		final HashMap<String, RefinableSearchAdapter.MatchMode> refinementRules = new HashMap<>();
		refinementRules.put("SECCODE", RefinableSearchAdapter.MatchMode.CONTAIN);
		refinementRules.put("SECLIBELLE", RefinableSearchAdapter.MatchMode.CONTAIN);
		refinementRules.put("SECSITE", RefinableSearchAdapter.MatchMode.CONTAIN);
		if (OrientationLock.isTablet(this)) {
			final SelectionDialog diag = SelectionDialog.create(this, true, "SECTEUR",
					refinementRules, R.layout.rowlv_dialog_select_secteur, title, "SECACTIF = 1", true);
			// A null selection is ignored, so the previous sector is kept.
			diag.setSelectListener(selected -> {
				if (selected != null) {
					saveDefaultSector((String) selected.get("SECCODE"));
				}

			});
			diag.showInActivity(this);
		} else {
			// The phone path passes the same table, rules, filter, layout and title as extras. The
			// pick returns in onActivityResult under request code 1500.
			final Intent Data = new Intent(Act_Preferences.this, Act_FragContainer.class);
			Data.putExtra(getString(R.string.ExtraFragContainer), Act_FragContainer.FragContainerType.ChoixParam);
			Data.putExtra(getString(R.string.Extra_FragContainer_DChoixParam_FieldCode), "SECCODE");
			Data.putExtra(getString(R.string.Extra_FragContainer_DChoixParam_Table), "SECTEUR");
			Data.putExtra(getString(R.string.Extra_FragContainer_DChoixParam_ListOfField), refinementRules);
			Data.putExtra(getString(R.string.Extra_FragContainer_DChoixParam_Title), title);
			Data.putExtra(getString(R.string.Extra_FragContainer_DChoixParam_Layout), R.layout.rowlv_dialog_select_secteur);
			Data.putExtra(getString(R.string.Extra_FragContainer_DChoixParam_Filter), "SECACTIF = 1");
			startActivityForResult(Data, 1500);
			AppUtils.applyEnterTransition(Act_Preferences.this);
		}
	}

	/**
	 * Does nothing while preferences is still null. After a save, the registered listener
	 * refreshes the summary.
	 */
	private void saveDefaultSector(final String sector) {
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			editor.putString(getString(R.string.pref_defaultSecteur_Key), sector);
			editor.apply();
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result for request 1500 is used, and the chosen code is read from
		// Extra_SelectValue.
		if (requestCode == 1500 && resultCode == RESULT_OK) {
			saveDefaultSector(data.getExtras().getString(getString(R.string.Extra_SelectValue)));
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppHelper.requestStorageAccess(this);
		final ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setLogo(R.drawable.ic_home);

			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}
		final AppConfig config = AppConfig.getInstance(this);
		// The theme is applied after super.onCreate but before the preference XML is inflated.
		Act_Preferences.this.setTheme(config.themeId);
		addPreferencesFromResource(R.xml.act_preferences);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Only the default-sector key triggers the summary update, and the listener reads the new
		// value back from preferences.
		preferences.registerOnSharedPreferenceChangeListener(sectorListener = (sharedPreferences, key) -> {
			if (key.equals(getString(R.string.pref_defaultSecteur_Key))) {
				String secteurCode = preferences.getString(getString(R.string.pref_defaultSecteur_Key), "");
				sectorPreference.setSummary(secteurCode.equals("") ? getString(R.string.pref_default_secteur_sousTitre) : secteurCode);
			}

		});

		setupClientSearchPref();
		setupDefaultSector();
		setupDesignationPref();
		setupLotStockPref();
	}
}

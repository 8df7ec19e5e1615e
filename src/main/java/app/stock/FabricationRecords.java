/*
 * Keeps the in-memory datasets behind a fabrication entry and writes them to the local tables for
 * events, event lines, cultures, stock lots and stock movements. The load methods fill fabInput,
 * cultureRows, eventLines, stockRows and fabEvents. While the user edits, field listeners keep
 * several values in step: plant quantity, units and plants per unit, the quantity taken from each
 * origin culture, and the percentage share of each stock lot. save() then either inserts a new
 * fabrication with its prelevement, counting, loss, lot and movement rows, or updates the existing
 * rows found through FABIDLINEEVENT. The mode field steers both loading and saving, and
 * hasExistingCulture, set by fillFromCursor, decides whether a CULTURE row is inserted or updated.
 */
package app.stock;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.widget.Toast;

import app.culture.AppHelper;
import app.culture.ScanPreferences;
import app.culture.StockQueries;
import data.AppConfig;
import repository.BaseRepository;
import listeners.DbTableCallback;
import listeners.FieldListener;
import base.BaseConfig;
import app.util.AppUtils;
import app.util.Dialogs;
import app.util.StringUtils;
import dataset.ClientDataSet;
import dataset.FieldDef;
import dataset.FieldDef.FieldKind;
import dataset.FieldDef.FieldType;
import dataset.Record;
import fr.ralrevex.android.hm1.Act_Fabrication;
import fr.ralrevex.android.hm1.R;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Inherits getDatabase(), nextId() and the context field from BaseRepository, and every read and
 * write below goes through that one database.
 */
public class FabricationRecords extends BaseRepository {

	/**
	 * Single-row buffer for the fabrication being edited; every insert and update method reads its
	 * fields, so loadFabrications or fillFromCursor must have filled it before save() runs.
	 */
	public ClientDataSet fabInput;
	public ClientDataSet fabEvents;
	/**
	 * Stock lots of the culture being fabricated, with the user's NewQty and the PERCENT share
	 * derived from it; distributeStock walks these rows on update.
	 */
	public ClientDataSet stockRows;
	/**
	 * Origin cultures that feed the production lot, each with calculated original, taken and
	 * remaining quantities that the insert and update paths turn into event lines and CULQTE
	 * writes.
	 */
	public ClientDataSet cultureRows;
	/**
	 * Lines already recorded under the fabrication line (prelevements, losses and counting); only
	 * the culture row callback reads them, and only in UPDATE and BROWSE modes.
	 */
	public ClientDataSet eventLines;
	/**
	 * One-row totals for the stock grid; loadStockRows appends its row, and the NewQty listener
	 * and the CHANGEALLDATE listener read or write it afterwards.
	 */
	public ClientDataSet summary;

	/**
	 * Taken once from AppHelper.describeFtpServer in the constructor and written as EVEAUTEUR,
	 * STOCREATOR or MVSCREATOR on every row this class inserts.
	 */
	private String author;
	/**
	 * When true, loadStockRows subtracts the summed STOUL1PREPAREDQTY from the summed physical
	 * stock before storing Sum_StockPhysique.
	 */
	private boolean subtractPrepared;
	private Resources resources;
	/**
	 * Set by fillFromCursor from whether the lot already has culture quantities; on insert it
	 * chooses updateCultureForecast over insertCulture plus insertStockLots, and on update it
	 * chooses updateCultureQuantities over updateCulture.
	 */
	public boolean hasExistingCulture;

	/**
	 * Starts in CREATE so that the first save also creates the EVENEMENT row; save switches it to
	 * INSERT afterwards.
	 */
	private Act_Fabrication.EditMode mode = Act_Fabrication.EditMode.CREATE;

	/**
	 * All datasets are built before any data is loaded because their listeners reach across them;
	 * for example the NewQty listener writes fabInput and summary, and the culture row callback
	 * reads fabInput and eventLines.
	 */
	public FabricationRecords(Context context) {
	
		super(context);

		resources = context.getResources();
		author = AppHelper.describeFtpServer(this.context);

		initFabricationTable();
		initEventTable();
		initStockTable();
		initCultureTable();
		initLossTable();
		initSummaryTable();

		subtractPrepared = AppConfig.getInstance(this.context).ul1Prepared;
	}

	/**
	 * Rewrites the counting line whose origin is the fabrication line, matching on origin id and
	 * counting type; if insertFabrication never created one because auto counting was off, the
	 * update matches zero rows and nothing is added.
	 */
	private void updateCountingEvent(final int eventId) {
		String where = "LEVIDLIGEVENEMENTORIGIN =" + eventId + " AND LEVTYPE= '"
				+ context.getString(R.string.lab_LevTypeCounting) + "'" ;
		ContentValues values = new ContentValues();
		values.put("LEVQUANTITE", fabInput.getField("FABQTEPLANT").asFloat());
		values.put("LEVNBRUNIT", fabInput.getField("FABUNITPROD").asFloat());
		values.put("LEVQTEPARUNITE", fabInput.getField("FABNBPLANTUP").asFloat());
		values.put("LEVSECCODE", fabInput.getField("FABCODESECTEUR").asString());
		values.put("LEVCOMMENTAIRE", fabInput.getField("FABCOMMENT").asString());
		values.put("LEVDATE", fabInput.getField("FABDATE").asString());
		getDatabase().update("LIGEVENEMENT", values, where, null);
	}

	/**
	 * Used on update when the culture was created by this fabrication, so it also rewrites
	 * CULQTEINITIALE, the sector, the site and the modification date, which
	 * updateCultureQuantities leaves alone.
	 */
	private void updateCulture() {
		ContentValues values = new ContentValues();

		values.put("CULQTE", fabInput.getField("FABQTEPLANT").asFloat());
		values.put("CULQTEFAB", fabInput.getField("FABQTEPLANT").asFloat());
		values.put("CULQTEINITIALE", fabInput.getField("FABQTEPLANT").asFloat());

		values.put("CULNBPARUNITE", fabInput.getField("FABNBPLANTUP").asFloat());
		values.put("CULNBUNITE", fabInput.getField("FABUNITPROD").asFloat());
		values.put("CULCOMPLEMENT", fabInput.getField("FABCOMPLEMENT").asString());
		values.put("CULRANG", fabInput.getField("FABLOTRANG").asFloat());
		values.put("CULORDRE", fabInput.getField("FABLOTORDREEDITION").asString());

		// CULSOLDE is written only when the remaining-quantity text is non-empty, so a blank field
		// keeps the stored balance instead of writing asInt of an empty value.
		if (!fabInput.getField("FABQTERESTANTE").asString().isEmpty()) {
			values.put("CULSOLDE", fabInput.getField("FABQTERESTANTE").asInt());
		}
		values.put("CULSECCODE", fabInput.getField("FABCODESECTEUR").asString());
		values.put("CULDATEDERMOD", AppUtils.getCurrentDate());
		// The site is looked up again from the sector code, so changing the sector on an update
		// also moves the culture to that sector's site.
		values.put("CULSITE", StockQueries.getSectorSite(context,
				fabInput.getField("FABCODESECTEUR").asString()));
		
		getDatabase().update("CULTURE", values, "CULCODE = ?",
				new String[] { fabInput.getField("FABCODECULTURE").asString() });
	}

	/**
	 * Used on update for a culture that existed before the fabrication; it changes quantities,
	 * units, complement, rank and order but keeps the initial quantity, sector and site.
	 */
	private void updateCultureQuantities() {
		ContentValues values = new ContentValues();

		values.put("CULQTE", fabInput.getField("FABQTEPLANT").asFloat());
		values.put("CULQTEFAB", fabInput.getField("FABQTEPLANT").asFloat());

		values.put("CULNBPARUNITE", fabInput.getField("FABNBPLANTUP").asFloat());
		values.put("CULNBUNITE", fabInput.getField("FABUNITPROD").asFloat());
		values.put("CULCOMPLEMENT", fabInput.getField("FABCOMPLEMENT").asString());
		values.put("CULRANG", fabInput.getField("FABLOTRANG").asFloat());
		values.put("CULORDRE", fabInput.getField("FABLOTORDREEDITION").asString());

		if (!fabInput.getField("FABQTERESTANTE").asString().isEmpty()) {
			values.put("CULSOLDE", fabInput.getField("FABQTERESTANTE").asInt());
		}
		
		getDatabase().update("CULTURE", values, "CULCODE = ?",
				new String[] { fabInput.getField("FABCODECULTURE").asString() });
	}

	/**
	 * Overwrites CULQTE with an absolute value rather than a delta; callers pass the culture's
	 * original quantity minus what was taken or lost, for example 500 - 120 = 380.
	 */
	private void updateCultureQty(final String culCode, final float culQty) {
		ContentValues values = new ContentValues();
		values.put("CULQTE", culQty);
		getDatabase().update("CULTURE", values, "CULCODE = ?", new String[] { culCode });
	}

	/**
	 * Rewrites the main fabrication line identified by lineEventId from the current header fields;
	 * LEVIDEVENEMENT, LEVUPRCODE and the lot and phase columns keep their inserted values.
	 */
	private void updateFabricationEvent(final int lineEventId) {
		ContentValues values = new ContentValues();
		values.put("LEVQUANTITE", fabInput.getField("FABQTEPLANT").asString());
		values.put("LEVNBRUNIT", fabInput.getField("FABUNITPROD").asFloat());
		values.put("LEVQTEPARUNITE", fabInput.getField("FABNBPLANTUP").asFloat());
		values.put("LEVSECCODE", fabInput.getField("FABCODESECTEUR").asString());
		values.put("LEVLOTSEMENCE", fabInput.getField("FABLOTSEMENCE").asString());
		values.put("LEVCOMMENTAIRE", fabInput.getField("FABCOMMENT").asString());
		values.put("EVEAUTEUR", author);
		values.put("LEVDATE", fabInput.getField("FABDATE").asString());
		values.put("LEVFOURNISSEUR", fabInput.getField("FABFOURNISSEUR").asString());
		values.put("LEVCULCODE", fabInput.getField("FABCODECULTURE").asString());

		getDatabase().update("LIGEVENEMENT", values, "LEVIDLIGEVENEMENT = ?",
				new String[] { "" + lineEventId });
	}

	/**
	 * For each culture row, first tries to update an existing loss line with CULRESTE; a new loss
	 * line is inserted only when none matched, propageLoss is true and the rest is positive. For
	 * example, original 500, rest 80, no loss line and propageLoss true inserts a loss of 80 and
	 * stores CULQTE 420.
	 */
	private void processRemainingLosses(final int lineEventId, final boolean propageLoss) {
		cultureRows.first();
		while (!cultureRows.isEof()) {
			final String cultureCode = cultureRows.getField("CULCODE").asString();
			final float cultureQty = cultureRows.getField("CULORIGINALQTE").asFloat();
			final float cultureRest = cultureRows.getField("CULRESTE").asFloat();

			if (updateLossEvent(lineEventId, cultureCode, cultureRest)) {
				// When this branch runs it replaces the CULQTE that recordPrelevements wrote
				// earlier for the same culture, so the stored value ends as original minus rest.
				updateCultureQty(cultureCode, cultureQty - cultureRest);
			}
			else if (propageLoss && cultureRest > 0) {
				insertLossEvent(cultureCode, lineEventId, cultureRest, cultureRows.getField("CULNBPARUNITE").asFloat(),
						cultureRows.getField("CULNBUNITE").asFloat());
				updateCultureQty(cultureCode, cultureQty - cultureRest);
			}
			cultureRows.next();
		}
	}

	/**
	 * Only updates prelevement lines that already exist under the fabrication line, matched by
	 * culture code and prelevement type; a culture with no such line gets no new line here, though
	 * its CULQTE is still rewritten.
	 */
	private void recordPrelevements(final int lineEventId) {
		cultureRows.first();
		while (!cultureRows.isEof()) {
			final String cultureCode = cultureRows.getField("CULCODE").asString();
			final float cultureQty = cultureRows.getField("CULORIGINALQTE").asFloat();
			final float cultureTaken = cultureRows.getField("CULQTEPRELEVE").asFloat();

			updatePrelevementEvent(lineEventId, cultureCode, cultureTaken);
			// Stores the original quantity minus the edited taken quantity; for example 500 taken
			// 120 gives 380.
			updateCultureQty(cultureCode, cultureQty - cultureTaken);
			cultureRows.next();
		}
	}

	/**
	 * Update path for a saved fabrication. The steps run as culture, main line, prelevements,
	 * stock, counting, then losses, so processRemainingLosses makes the last CULQTE write for
	 * cultures that carry a loss.
	 */
	private void updateFabrication(final boolean propageLoss) {
		// Every later step keys its rows on this id, either directly or as
		// LEVIDLIGEVENEMENTORIGIN, so fabInput must come from loadFabrications, which fills it.
		final int lineEventId = fabInput.getField("FABIDLINEEVENT").asInt();

		if (hasExistingCulture) {
			updateCultureQuantities();
		}
		else {
			updateCulture();
		}

		updateFabricationEvent(lineEventId);
		recordPrelevements(lineEventId);
		distributeStock(lineEventId);
		updateCountingEvent(lineEventId);
		processRemainingLosses(lineEventId, propageLoss);
	}

	/**
	 * Writes the loss quantity into both LEVQUANTITE and LEVQTEPERTE; the boolean result tells
	 * processRemainingLosses whether a loss line already existed, so it does not insert a second
	 * one.
	 */
	private boolean updateLossEvent(final int lineEventId, final String cultureCode, final float lossQty) {
		boolean result = false;
		ContentValues values = new ContentValues();
		values.put("LEVQUANTITE", lossQty);
		values.put("LEVQTEPERTE", lossQty);
		values.put("LEVSECCODE", fabInput.getField("FABCODESECTEUR").asString());
		values.put("LEVDATE", fabInput.getField("FABDATE").asString());

		String where = "LEVIDLIGEVENEMENTORIGIN = " + lineEventId + " AND LEVCULCODE = ? AND LEVTYPE = ?";
		result = getDatabase().update("LIGEVENEMENT", values, where,
				new String[] { cultureCode, context.getString(R.string.lab_LevTypeLoss) }) > 0;

		return result;
	}

	/**
	 * Changes only the taken quantity, sector and date of the matching prelevement line;
	 * LEVQUANTITE keeps the lot quantity recorded at insert time.
	 */
	private void updatePrelevementEvent(final int lineEventId, final String cultureCode, final float takenQty) {
		ContentValues values = new ContentValues();
		values.put("LEVQTEPRELEVE", takenQty);
		values.put("LEVSECCODE", fabInput.getField("FABCODESECTEUR").asString());
		values.put("LEVDATE", fabInput.getField("FABDATE").asString());

		String where = "LEVIDLIGEVENEMENTORIGIN = " + lineEventId + " AND LEVCULCODE = ? AND LEVTYPE = ?";
		getDatabase().update("LIGEVENEMENT", values, where,
				new String[] { cultureCode, context.getString(R.string.lab_LevTypePrelevement) });
	}

	/**
	 * Sets the lot's physical stock to its share of the fabricated quantity; for example 1000
	 * plants at 25 percent gives 250.
	 */
	private void updateLotStock(final int lotStock, final float percent) {
		ContentValues values = new ContentValues();
		values.put("STOSTOCKPHYSIQUE",  (fabInput.getField("FABQTEPLANT").asFloat() *percent) / 100);
		values.put("STOBEGINDATEAVAILABLE", fabInput.getField("FABDATE").asString());
		values.put("STOCOMMENT", fabInput.getField("FABCOMMENT").asString());

		getDatabase().update("LOTSTOCK", values, "STOIDLOTSTOCK = ?",
				new String[] { "" + lotStock });
	}

	/**
	 * Pushes the current PERCENT of every stock row into its LOTSTOCK row and its entry movement,
	 * so the percentages must be up to date before save.
	 */
	private void distributeStock(final int lineEventId) {
		stockRows.first();
		while (!stockRows.isEof()) {
			final float percent =  stockRows.getField("PERCENT").asFloat();
			final int lotID = stockRows.getField("STOIDLOTSTOCK").asInt();

			updateLotStock(lotID, percent);
			updateStockMovement(lotID, percent);
			stockRows.next();
		}
		
		// Rewinds the cursor so the grid is left on the first row after the walk.
		stockRows.first();
	}

	/**
	 * Updates the entry movement of the lot, found by lot id and the Const_Entry_Movement type
	 * written by insertStockMovement; both the counted and the entry quantity get the same share
	 * as the lot.
	 */
	private void updateStockMovement(final int lotID, final float percent) {
		ContentValues values = new ContentValues();
		values.put("MVSDATEENTRY", fabInput.getField("FABDATE").asString());
		values.put("MVSDATEMVT", fabInput.getField("FABDATE").asString());
		values.put("MVSCOUNTQUANTITY", (fabInput.getField("FABQTEPLANT").asFloat() * percent) / 100);
		values.put("MVSENTRYQTY", (fabInput.getField("FABQTEPLANT").asFloat() * percent) / 100);

		getDatabase().update("MVTSTOCK", values, "MVSLOTSTOCK = ? AND MVSTYPEMOUVEMENT = ?",
				new String[] { "" +  lotID, context.getString(R.string.Const_Entry_Movement) });
		
	}

	/**
	 * Event handling is switched off on summary, so edits to its totals are not passed back
	 * through the dataset's own event machinery.
	 */
	private void initSummaryTable() {
		summary = new ClientDataSet(context);
		summary.eventsEnabled = false;
		summary.fieldDefs.add(new FieldDef("Solde", FieldType.dtfFloat));
		summary.fieldDefs.add(new FieldDef("Sum_Percent",  FieldType.dtfFloat));
		summary.fieldDefs.add(new FieldDef("Sum_StockPhysique",  FieldType.dtfFloat));

		// Copies the chosen date onto every stock row and sets IsDateModified, a column that
		// loadStockRows supplies as '0' for each row.
		summary.fieldDefs.add(new FieldDef("CHANGEALLDATE", FieldType.dtfDate, new FieldListener() {
			@Override
			public void onChange(Context context) {
				super.onChange(context);
				String  date = summary.getField("CHANGEALLDATE").asDateString();
				stockRows.first();
				while(!stockRows.isEof()){
					stockRows.edit();
					stockRows.getField("IsDateModified").setInt(1);
					stockRows.getField("STOBEGINDATEAVAILABLE").setDateString(date);
					stockRows.post();
					stockRows.next();
				}	
			}	
		}));

		// Sum_Qty is not editable because only code sets it: loadStockRows when loading and the
		// NewQty listener when a row quantity changes.
		FieldDef newField = new FieldDef("Sum_Qty", FieldType.dtfInteger);
		newField.setEditable(false);
		summary.fieldDefs.add(newField);
	}

	/**
	 * Builds the origin-culture grid; its columns match the aliases in loadCultureLines, and the
	 * three calculated fields are filled by the row callback below.
	 */
	private void initCultureTable() {
		cultureRows = new ClientDataSet(context);
		cultureRows.fieldDefs.add(new FieldDef("CULCODE", FieldType.dtfString));
		cultureRows.fieldDefs.add(new FieldDef("CULQTE", FieldType.dtfFloat));
		cultureRows.fieldDefs.add(new FieldDef("CULNBPARUNITE", FieldType.dtfFloat));
		cultureRows.fieldDefs.add(new FieldDef("CULNBUNITE", FieldType.dtfFloat));
		cultureRows.fieldDefs.add(new FieldDef("CULDESIGNATION", FieldType.dtfString));
		cultureRows.fieldDefs.add(new FieldDef("LILCOEFREPARTITION", FieldType.dtfString));
		cultureRows.fieldDefs.add(new FieldDef("LEVUPRCODE", FieldType.dtfString));
		cultureRows.fieldDefs.add(new FieldDef("LOTIDPHASE", FieldType.dtfString));
		cultureRows.fieldDefs.add(new FieldDef("LEVIDLOTPROD", FieldType.dtfInteger));
		cultureRows.fieldDefs.add(new FieldDef("CULORIGINALQTE", FieldKind.ftCalculated, FieldType.dtfFloat));
		cultureRows.fieldDefs.add(new FieldDef("CULRESTE", FieldKind.ftCalculated, FieldType.dtfFloat));

		// Validates a taken quantity typed by the user and either rolls it back with an alert or
		// recomputes CULRESTE.
		cultureRows.fieldDefs.add(new FieldDef("CULQTEPRELEVE", FieldKind.ftCalculated, FieldType.dtfFloat,
				new FieldListener() {
					// Holds the value from before the edit, captured in onBeforeEdit, so a
					// rejected entry can be put back.
					private float previousVal;

					@Override
					public void onChange(Context context) {
						super.onChange(context);

						float lotQty = fabInput.getField("FABQTEPLANT").asFloat();
						// Total already taken from the production lot for the fabrication's phase,
						// compared against the lot quantity below.
						float currentQty = StockQueries.getTakenQuantity(context,
								fabInput.getField("FABLOTPRODID").asInt(),
							fabInput.getField("FABIDPHASE").asString());

						cultureRows.edit();

						// A zero value is rewritten as the text "0.0" so the field holds an
						// explicit number before the checks.
						if(cultureRows.getField("CULQTEPRELEVE").asFloat() == 0) {
							cultureRows.getField("CULQTEPRELEVE").setString("0.0");
						}

						// First rule: a culture cannot give more than the original quantity shown
						// in the row.
						if (cultureRows.getField("CULQTEPRELEVE").asFloat() > 
									cultureRows.getField("CULORIGINALQTE").asFloat()) {
								Dialogs.showAlert(FabricationRecords.this.context, "Valeur Invalide",
										FabricationRecords.this.context.getString(R.string.Fabrication_Qte_Prelevee_invalide,
										cultureRows.getField("CULORIGINALQTE").asString()));
								cultureRows.getField("CULQTEPRELEVE").setString(Float.toString(previousVal));
							} else if (currentQty > lotQty) {
								// Amount the user could still take; for example lot 1000, already
								// taken 1100 and entered 150 gives 1000 - 1100 + 150 = 50, and
								// exactly 0 switches to the all-done message.
								float allowed = lotQty - currentQty + cultureRows.getField("CULQTEPRELEVE").asFloat();
								Dialogs.showAlert(FabricationRecords.this.context, "Valeur Invalide",
										allowed == 0 ? FabricationRecords.this.context
												.getString(R.string.Fabrication_Qte_Prelevee_all_done) :
												FabricationRecords.this.context.getString(R.string.Fabrication_Qte_Prelevee_allowed, Float.toString(allowed)));
								cultureRows.getField("CULQTEPRELEVE").setString(Float.toString(previousVal));
							} else {
								// Accepted value: the rest is the original minus the taken
								// quantity, for example 500 - 120 = 380.
								cultureRows.getField("CULRESTE").setString(Float.toString(
									cultureRows.getField("CULORIGINALQTE").asFloat()
									- cultureRows.getField("CULQTEPRELEVE").asFloat()));
							}
					}

					@Override
					public boolean onBeforeEdit(Context context, String value) {
						previousVal =  cultureRows.getField("CULQTEPRELEVE").asFloat();
						return super.onBeforeEdit(context, value);
					}
				}));

		// Computes the default split of each culture row as it loads; it reads FABQTEPLANT and, in
		// edit modes, eventLines, so both must be loaded before cultureRows.
		cultureRows.setListener(new DbTableCallback() {
			@Override
			public void onRowLoaded(Record row) {

				super.onRowLoaded(row);

				final String cultureCode = row.getField("CULCODE").asString();
				float cultureQty = row.getField("CULQTE").asFloat();
				float lotQty = fabInput.getField("FABQTEPLANT").asFloat();
				Record prelevementLine = null;

				// When editing, the quantities already taken or lost are given back to the culture
				if (mode == Act_Fabrication.EditMode.UPDATE || mode == Act_Fabrication.EditMode.BROWSE) {
					int cultureTaken = eventLines.indexOfRow(new String[] { "LEVCULCODE", "LEVTYPE" },
							new String[] { cultureCode, context.getString(R.string.lab_LevTypePrelevement) });
					int cultureLoss = eventLines.indexOfRow(new String[] { "LEVCULCODE", "LEVTYPE" },
							new String[] { cultureCode, context.getString(R.string.lab_LevTypeLoss) });
					if (cultureTaken > -1) {
						prelevementLine = eventLines.getRecord(cultureTaken);
						cultureQty += prelevementLine.getField("LEVQTEPRELEVE").asFloat();
					}
					if (cultureLoss > -1) {
						cultureQty += eventLines.getRecord(cultureLoss).getField("LEVQTEPERTE")
								.asFloat();
					}
				}

				// loadCultureLines maps coefficients at or below zero to 1, so a missing
				// coefficient makes the default share the whole lot quantity.
				float partitionFactor = row.getField("LILCOEFREPARTITION").asFloat();
				// Quantity already taken from this production lot for the row's phase, which
				// limits what this culture can still give.
				float retrait = StockQueries.getTakenQuantity(context,
						fabInput.getField("FABLOTPRODID").asInt(),
						row.getField("LOTIDPHASE").asString());
				float remain;
				// Default share, capped by the culture quantity and by what the lot still allows
				float greedy = lotQty * partitionFactor;
				if (!(greedy <= cultureQty) || !(greedy + retrait < lotQty)) {
					greedy = Math.min(cultureQty, lotQty - retrait);
				}

				remain = cultureQty - greedy;

				// In edit modes the stored taken quantity wins over the default only when the
				// prelevement line's LEVQUANTITE, which records the lot quantity at save time,
				// still equals the current lot quantity.
				if ((mode == Act_Fabrication.EditMode.UPDATE || mode == Act_Fabrication.EditMode.BROWSE) 
						&& prelevementLine != null
						&& prelevementLine.getField("LEVQUANTITE").asFloat() == lotQty) {
					float quantaken =  prelevementLine.getField("LEVQTEPRELEVE").asFloat();
					// Keeps taken plus rest equal to the culture quantity; for example culture
					// 500, default 300 and rest 200, with 120 stored, gives a rest of 380 and 120
					// taken.
					remain = remain + greedy -  quantaken;
					greedy = quantaken;
				}

				row.getField("CULORIGINALQTE").setFloat(cultureQty);
				row.getField("CULQTEPRELEVE").setFloat(greedy);
				row.getField("CULRESTE").setFloat(remain);
			}
		});
	}

	/**
	 * Despite the method name, this grid holds prelevement and loss lines alike, told apart by
	 * LEVTYPE, and its columns match the select in loadLineEvents.
	 */
	private void initLossTable() {
		eventLines = new ClientDataSet(context);
		eventLines.fieldDefs.add(new FieldDef("LEVTYPE", FieldType.dtfString));
		eventLines.fieldDefs.add(new FieldDef("LEVCULCODE", FieldType.dtfString));
		eventLines.fieldDefs.add(new FieldDef("LEVQUANTITE", FieldType.dtfFloat));
		eventLines.fieldDefs.add(new FieldDef("LEVQTEPRELEVE", FieldType.dtfFloat));
		eventLines.fieldDefs.add(new FieldDef("LEVQTEPERTE", FieldType.dtfFloat));
	}

	/**
	 * Columns match the aliases in loadEvents.
	 */
	private void initEventTable() {
		fabEvents = new ClientDataSet(context);

		fabEvents.fieldDefs.add(new FieldDef("EVEFABID", FieldType.dtfInteger));

		fabEvents.fieldDefs.add(new FieldDef("EVEFABENTRYDATE", FieldType.dtfString));
		fabEvents.fieldDefs.add(new FieldDef("EVEFABDATE", FieldType.dtfString));
		fabEvents.fieldDefs.add(new FieldDef("EVEFABDESIGNATION", FieldType.dtfString));
		fabEvents.fieldDefs.add(new FieldDef("EVEFABSITE", FieldType.dtfString));
	}

	/**
	 * Field names match the aliases in loadFabrications, so a loaded fabrication fills this buffer
	 * directly.
	 */
	private void initFabricationTable() {
		fabInput = new ClientDataSet(context);

		fabInput.fieldDefs.add(new FieldDef("FABIDEVENT", FieldType.dtfInteger));
		fabInput.fieldDefs.add(new FieldDef("FABIDLINEEVENT", FieldType.dtfInteger));

		fabInput.fieldDefs.add(new FieldDef("FABDESIGNATION", FieldType.dtfString));
		fabInput.fieldDefs.add(new FieldDef("FABCODECULTURE", FieldType.dtfString));
		fabInput.fieldDefs.add(new FieldDef("FABIDPHASE", FieldType.dtfString, false));
		fabInput.fieldDefs.add(new FieldDef("FABTYPEPHASEID", FieldType.dtfString, false));
		fabInput.fieldDefs.add(new FieldDef("FABTYPEPHASEDESIGNATION", FieldType.dtfString));
		fabInput.fieldDefs.add(new FieldDef("FABLOTSERIE", FieldType.dtfString));
		fabInput.fieldDefs.add(new FieldDef("FABLOTPRODID", FieldType.dtfString));
		fabInput.fieldDefs.add(new FieldDef("FABCODESECTEUR", FieldType.dtfString));
	
		fabInput.fieldDefs.add(new FieldDef("FABDATE", FieldType.dtfString));
		fabInput.fieldDefs.add(new FieldDef("FABFOURNISSEUR", FieldType.dtfString));
		fabInput.fieldDefs.add(new FieldDef("FABCOMPLEMENT", FieldType.dtfString, false));
		fabInput.fieldDefs.add(new FieldDef("FABCOMMENT", FieldType.dtfString, false));
		fabInput.fieldDefs.add(new FieldDef("FABQTERESTANTE", FieldType.dtfString));
		fabInput.fieldDefs.add(new FieldDef("FABLOTSEMENCE", FieldType.dtfString));
		fabInput.fieldDefs.add(new FieldDef("FABLOTRANG", FieldType.dtfInteger));
		fabInput.fieldDefs.add(new FieldDef("FABLOTORDREEDITION", FieldType.dtfInteger));

		// Changing plants per unit recomputes the unit count as quantity divided by plants per
		// unit, rounded to 4 decimals; for example 1000 / 24 gives 41.6667, and a zero divisor
		// gives 0.
		fabInput.fieldDefs.add(new FieldDef("FABNBPLANTUP", 4, FieldType.dtfFloat, new FieldListener() {
			@Override
			public void onChange(Context context) {
				super.onChange(context);
				float quoten = fabInput.getField("FABNBPLANTUP").asFloat();
				float result = quoten != 0 ? fabInput.getField("FABQTEPLANT").asFloat() / quoten : 0;
				fabInput.getField("FABUNITPROD").setFloat(AppUtils.roundFloat(result, 4));

			}
			@Override
			public String formatDisplay(String rawValue, Record currentRow) {
				super.formatDisplay(rawValue, currentRow);
				// On ne veut seulement 4 chiffres après la virgule
				return AppUtils.formatFloatWith(Float.parseFloat(rawValue), new DecimalFormat("0.####"), 4);			}
		}));

		// Changing the plant quantity applies the same unit formula as the plants-per-unit field,
		// so the unit count follows either input.
		fabInput.fieldDefs.add(new FieldDef("FABQTEPLANT", 4, FieldType.dtfFloat, new FieldListener() {
			@Override
			public void onChange(Context context) {
				super.onChange(context);
				float quoten = fabInput.getField("FABNBPLANTUP").asFloat();
				float result = quoten != 0 ? fabInput.getField("FABQTEPLANT").asFloat() / quoten : 0;
				fabInput.getField("FABUNITPROD").setFloat(AppUtils.roundFloat(result, 4));
			}
			@Override
			public String formatDisplay(String rawValue, Record currentRow) {
				super.formatDisplay(rawValue, currentRow);
				// On ne veut seulement 4 chiffres après la virgule
				return AppUtils.formatFloatWith(Float.parseFloat(rawValue), new DecimalFormat("0.####"), 4);			}
		}));

		// Works in the reverse direction: quantity equals units times plants per unit, rounded to
		// a whole number; for example 41.6667 × 24 = 1000.0008 gives 1000.
		fabInput.fieldDefs.add(new FieldDef("FABUNITPROD", 4, FieldType.dtfFloat, new FieldListener() {
			@Override
			public void onChange(Context context) {
				super.onChange(context);
				float qtehttp = fabInput.getField("FABUNITPROD").asFloat() * fabInput.getField("FABNBPLANTUP").asFloat();
				fabInput.getField("FABQTEPLANT").setFloat(AppUtils.roundFloat(qtehttp, 0));
			}
			@Override
			public String formatDisplay(String rawValue, Record currentRow) {
				super.formatDisplay(rawValue, currentRow);
				// On ne veut seulement 4 chiffres après la virgule
				return AppUtils.formatFloatWith(Float.parseFloat(rawValue), new DecimalFormat("0.####"), 4);			}
		}));

	}

	/**
	 * Appends the week number to the stored date; for example a date in week 12 becomes "value
	 * (12)". The date is parsed with BaseConfig's dateFormat and the week is counted by the
	 * default-locale Calendar; an empty or unparseable date yields an empty string, and a parse
	 * error is logged.
	 */
	private String formatAvailableDate(Record currentRow) {
		String value = currentRow.getField("STOBEGINDATEAVAILABLE").asString();
		if (!value.isEmpty()) {
			Calendar calendar = Calendar.getInstance();
			try {
				calendar.setTime(
						new SimpleDateFormat(BaseConfig.getInstance().dateFormat, Locale.getDefault()).parse(value));

				return value + " (" + calendar.get(Calendar.WEEK_OF_YEAR) + ")";
			}
			catch (ParseException e) {
				AppUtils.logException(e);
				return "";
			}
			
		}
		return "";

	}

	/**
	 * Builds the stock grid; most columns come from the query in loadStockRows, while IMAPATH,
	 * DESIGNATION and AvailableDateWithWeek are filled per row by the callback below.
	 */
	private void initStockTable() {
		stockRows = new ClientDataSet(context);

		stockRows.fieldDefs.add(new FieldDef("IMAPATH", FieldKind.ftCalculated, FieldType.dtfString));

		stockRows.fieldDefs.add(new FieldDef("ARTSORT", FieldType.dtfString));
		stockRows.fieldDefs.add(new FieldDef("ARTSPECIES", FieldType.dtfString));
		stockRows.fieldDefs.add(new FieldDef("ARTVARIETY", FieldType.dtfString));
		stockRows.fieldDefs.add(new FieldDef("PRESENTATION", FieldType.dtfString));
		stockRows.fieldDefs.add(new FieldDef("SIZE", FieldType.dtfString));

		stockRows.fieldDefs.add(new FieldDef("STOIDLOTSTOCK", FieldType.dtfInteger));
		stockRows.fieldDefs.add(new FieldDef("DESIGNATION", FieldKind.ftCalculated, FieldType.dtfString));

		stockRows.fieldDefs.add(new FieldDef("STOSTOCKPHYSIQUE", FieldType.dtfString));
		stockRows.fieldDefs.add(new FieldDef("QtyAffichee", FieldType.dtfInteger));
		stockRows.fieldDefs.add(new FieldDef("STOUL1PREPAREDQTY", FieldType.dtfString));
		stockRows.fieldDefs.add(new FieldDef("AvailableDateWithWeek", FieldKind.ftCalculated, FieldType.dtfString));

		// After a row quantity changes, FABQTEPLANT becomes the sum of all NewQty values and the
		// percentages are recomputed; for example rows of 600 and 400 give 1000 plants and shares
		// of 60 and 40.
		stockRows.fieldDefs.add(new FieldDef("NewQty", FieldType.dtfString, new FieldListener() {
			@Override
			public void onChange(Context context) {
				super.onChange(context);
				fabInput.getField("FABQTEPLANT").setFloat(stockRows.sumField("NewQty"));
				summary.edit();
				// Sum_Qty must be set before recomputePercents, which divides each row quantity by
				// it.
				summary.getField("Sum_Qty").setInt((int) stockRows.sumField("NewQty"));
				recomputePercents();
			}	
			@Override
			public String normalizeValue(String value) {
				
				// An empty or null entry becomes "0", so sums and asInt always read a number.
				if (value == null  ||  value.equals("")) {
					value = "0";
				}

				return value;
			}	
		}));

		// Filled by recomputePercents; the load query delivers it as an empty string.
		stockRows.fieldDefs.add(new FieldDef("PERCENT", FieldType.dtfFloat));

		stockRows.fieldDefs.add(new FieldDef("STOCOMMENT", FieldType.dtfString));
		stockRows.fieldDefs.add(new FieldDef("STOPRIORITY", FieldType.dtfInteger));

		stockRows.setListener(new DbTableCallback() {

			@Override
			public void onRowLoaded(Record row) {
				super.onRowLoaded(row);
				// Takes the image of the lowest-numbered link, the same one the MIN subquery in
				// loadStockRows joins.
				final String sqlImage = " SELECT IMAPATH " + " FROM IMAGE " + " INNER JOIN " + " LOTSTOCKILINK ON "
						+ " IMAGE.IMANOIMAGE = LOTSTOCKILINK.SILNOIMAGE " + " WHERE SILIDLOTSTOCK = "
						+ row.getField("STOIDLOTSTOCK").asInt()
						+ " ORDER BY SILNOLOTSTOCKILINK ASC LIMIT 1";
				String imagePath = "";
				Cursor curs = getDatabase().rawQuery(sqlImage, null);
				// The cursor is closed in finally, so it is released even if building the prefixed
				// path throws.
				try {

					if (curs.moveToNext()) {
						imagePath = AppUtils.getPrefixedFilePath(context, curs.getString(0));
					}
				} finally {
					curs.close();
				}

				row.getField("IMAPATH").setString(imagePath);
				// Parts are joined with single spaces, so an empty part leaves a double space in
				// the designation.
				String designation = row.getField("ARTSORT").asString() + " "
						+ row.getField("ARTSPECIES").asString()
						+ " " + row.getField("ARTVARIETY").asString() + " "
						+ row.getField("PRESENTATION").asString() + " "
						+ row.getField("SIZE").asString();
				row.getField("DESIGNATION").setString(designation);
				String date = formatAvailableDate(row);
				row.getField("AvailableDateWithWeek").setString(date);
			}
		});
		// Not editable in the grid, so dates change through summary's CHANGEALLDATE; each change
		// refreshes the row's week label, and onBeforeEdit returns true whatever the base result
		// is.
		FieldDef field = new FieldDef("STOBEGINDATEAVAILABLE", FieldType.dtfDate, new FieldListener() {
			@Override
			public void onChange(Context context) {
				super.onChange(context);
				String date = formatAvailableDate(stockRows.getCurrentRow());
				stockRows.getField("AvailableDateWithWeek").setString(date);
			}

			@Override
			public boolean onBeforeEdit(Context context, String value) {
				super.onBeforeEdit(context, value);
				return true;
			}
		});
		field.setEditable(false);
		stockRows.fieldDefs.add(field);

	}

	/**
	 * Insert path. FABIDEVENT must be known before the main line is written, then the prelevement
	 * lines hang off that line's id, and culture, stock, counting and loss rows follow in that
	 * order.
	 */
	private void insertFabrication(boolean propageLoss) {

		// Only CREATE makes a new EVENEMENT; after the first save the mode is INSERT, so a further
		// save adds another line under the same FABIDEVENT.
		if (mode == Act_Fabrication.EditMode.CREATE) {
			insertEvent();
		}

		// This id becomes the origin of every prelevement, counting, loss and movement row written
		// afterwards.
		int idLigEvenement = insertFabricationEvent();
		insertPrelevements(idLigEvenement);

		// An existing culture is updated in place and gets no new stock lots; a new culture gets
		// one lot per ARTCOM article of the phase.
		if (hasExistingCulture) {
			updateCultureForecast();
		}
		else {
			insertCulture();
			insertStockLots(idLigEvenement);
		}

		// The counting line is written only when StockQueries reports auto counting for this phase
		// and culture, which is why updateCountingEvent can match nothing.
		if (StockQueries.isAutoCptEnabled(context, fabInput.getField("FABIDPHASE").asString(), fabInput.getField("FABCODECULTURE").asString())) {
			insertCountingEvent(idLigEvenement);
		}

		// Loss lines are written only when the caller asks for propagation; otherwise positive
		// rests stay unrecorded.
		if (propageLoss) {
			recordLosses(idLigEvenement);
		}
	}
		
	/**
	 * Returns the code of the lot's first culture whose CULTYPE is not 0, or a new code from
	 * nextId for the current user. Cultures written by insertCulture or updateCultureForecast get
	 * CULTYPE 0 and so never match here.
	 */
	private String findCultureCode(final int idLotProd) {
		String culCode = "";
		String sql = "SELECT CULCODE FROM CULTURE WHERE CULIDLOTPROD=" + idLotProd + " AND CULTYPE <> 0";
		Cursor cursor = getDatabase().rawQuery(sql, null);

		if (cursor.moveToNext()) {
			culCode = cursor.getString(cursor.getColumnIndex("CULCODE"));
		}
		else {
			AppConfig params = AppConfig.getInstance(context);
				culCode = "" + nextId("CULTURE", "CULCODE" , params.getCurrentUser().getIdentifier());
		}

		cursor.close();
		return culCode;
	}

	/**
	 * Creates the counting line under the shared counting event from findOrCreateEventId; both
	 * origin columns hold the fabrication line id, which is what updateCountingEvent filters on.
	 */
	private void insertCountingEvent(final int lineEventId) {
		ContentValues values = new ContentValues();
		AppConfig params = AppConfig.getInstance(context);
		values.put("LEVIDLIGEVENEMENT", nextId("LIGEVENEMENT", "LEVIDLIGEVENEMENT" , params.getCurrentUser().getIdentifier()));
		int levIDEvenement = findOrCreateEventId(resources.getString(R.string.lab_LevTypeCounting));
		values.put("LEVIDEVENEMENT", levIDEvenement);
		values.put("LEVTYPE", context.getString(R.string.lab_LevTypeCounting));
		values.put("LEVQUANTITE", fabInput.getField("FABQTEPLANT").asString());
		values.put("LEVNBRUNIT", fabInput.getField("FABUNITPROD").asFloat());
		values.put("LEVQTEPARUNITE", fabInput.getField("FABNBPLANTUP").asFloat());
		values.put("LEVSECCODE", fabInput.getField("FABCODESECTEUR").asString());
		values.put("LEVCOMMENTAIRE", fabInput.getField("FABCOMMENT").asString());

		values.put("EVEAUTEUR", author);
		values.put("LEVIDEVENEMENTORIGIN", lineEventId);
		values.put("LEVIDLIGEVENEMENTORIGIN", lineEventId);
		values.put("LEVDATE", fabInput.getField("FABDATE").asString());
		values.put("EVEENTRYDATE", AppUtils.getCurrentDate());

		values.put("LEVIDLOTPROD", fabInput.getField("FABLOTPRODID").asString());
		values.put("LEVIDPHASE", fabInput.getField("FABIDPHASE").asString());
		values.put("LEVVALIDITY", 1);
		values.put("LEVCULCODE", fabInput.getField("FABCODECULTURE").asString());
		getDatabase().insertOrThrow("LIGEVENEMENT", null, values);
	}

	/**
	 * Creates one stock lot holding its share of the plant quantity, for example 1000 at 40
	 * percent gives 400, and returns its id for the matching movement.
	 */
	private int insertLotStock(final int articleId, final float defaultPercent) {
		ContentValues values = new ContentValues();
		AppConfig params = AppConfig.getInstance(context);
		int stockId = nextId("LOTSTOCK", "STOIDLOTSTOCK" , params.getCurrentUser().getIdentifier());
		values.put("STOIDLOTSTOCK", stockId);
		values.put("STONOARTICLE", articleId);
		values.put("STOCULCODE", fabInput.getField("FABCODECULTURE").asString());

		values.put("STODESIGNATION", fabInput.getField("FABDESIGNATION").asString());

		values.put("STOSTOCKPHYSIQUE", (fabInput.getField("FABQTEPLANT").asFloat() * defaultPercent ) / 100);
		// STOTEMPNEWLOT 1 puts the new lots first in loadStockRows, which orders by that column
		// descending.
		values.put("STOTEMPNEWLOT", 1);
		values.put("STOCREATOR", author);
		values.put("STOENTRYDATE", AppUtils.getCurrentDate());

		values.put("STOBEGINDATEAVAILABLE", fabInput.getField("FABDATE").asString());
		values.put("STOCOMMENT", fabInput.getField("FABCOMMENT").asString());
		values.put("STOPRIORITY", 0);

		getDatabase().insertOrThrow("LOTSTOCK", null, values);
		return stockId;
	}

	/**
	 * Writes the entry movement for a new lot, tied to the fabrication line; updateStockMovement
	 * later finds it by lot id and the entry type.
	 */
	private void insertStockMovement(final int lineEventId, final int idLotStock, final float defaultPercent) {
		ContentValues values = new ContentValues();
		AppConfig params = AppConfig.getInstance(context);
		values.put("MVSIDMVTSTOCK", nextId("MVTSTOCK", "MVSIDMVTSTOCK" , params.getCurrentUser().getIdentifier()));
		values.put("MVSLOTSTOCK", idLotStock);
		values.put("MVSIDLIGEVENEMENT", lineEventId);
		values.put("MVSDATEENTRY", AppUtils.getCurrentDate());
		values.put("MVSDATEMVT", fabInput.getField("FABDATE").asString());
		values.put("MVSCOUNTQUANTITY", (fabInput.getField("FABQTEPLANT").asFloat() * defaultPercent) / 100);
		values.put("MVSENTRYQTY", (fabInput.getField("FABQTEPLANT").asFloat() * defaultPercent) / 100);
		values.put("MVSTYPEMOUVEMENT", context.getString(R.string.Const_Entry_Movement));
		values.put("MVSCREATOR", author);
		getDatabase().insertOrThrow("MVTSTOCK", null, values);
	}

	/**
	 * Creates the fabrication event and stores its id in FABIDEVENT, which insertFabricationEvent
	 * reads next, so it has to run first.
	 */
	private void insertEvent() {
		AppConfig params = AppConfig.getInstance(context);
		int eventId = nextId("EVENEMENT", "EVEIDEVENEMENT", params.getCurrentUser().getIdentifier());
		ContentValues values = new ContentValues();
		values.put("EVEIDEVENEMENT", eventId);
		values.put("EVETYPE", context.getString(R.string.lab_LevTypeFabrication));
		values.put("EVEAUTEUR", author);
		values.put("EVEDESIGNATION", fabInput.getField("FABDESIGNATION").asString());
		values.put("EVESITE", StockQueries.getSectorSite(context, fabInput.getField("FABCODESECTEUR").asString()));
		values.put("EVEDATE", fabInput.getField("FABDATE").asString());
		values.put("EVEENTRYDATE", AppUtils.getCurrentDate());

		getDatabase().insertOrThrow("EVENEMENT", null, values);
		fabInput.getField("FABIDEVENT").setInt(eventId);
	}

	/**
	 * Writes the main fabrication line under FABIDEVENT; LEVQUANTITE takes the text of
	 * FABQTEPLANT, and LEVUPRCODE is looked up from the production lot.
	 */
	private int insertFabricationEvent() {
		final int eventId = fabInput.getField("FABIDEVENT").asInt();
		ContentValues values = new ContentValues();

		AppConfig params = AppConfig.getInstance(context);
		int idLigEvenement = nextId("LIGEVENEMENT", "LEVIDLIGEVENEMENT" , params.getCurrentUser().getIdentifier());
		values.put("LEVIDLIGEVENEMENT", idLigEvenement);
		values.put("LEVIDEVENEMENT", eventId);
		values.put("LEVTYPE", context.getString(R.string.lab_LevTypeFabrication));
		values.put("LEVQUANTITE", fabInput.getField("FABQTEPLANT").asString());
		values.put("LEVNBRUNIT", fabInput.getField("FABUNITPROD").asFloat());
		values.put("LEVQTEPARUNITE", fabInput.getField("FABNBPLANTUP").asFloat() );

		values.put("LEVSECCODE", fabInput.getField("FABCODESECTEUR").asString());
		values.put("LEVLOTSEMENCE", fabInput.getField("FABLOTSEMENCE").asString());

		values.put("LEVCOMMENTAIRE", fabInput.getField("FABCOMMENT").asString());
		values.put("EVEAUTEUR", author);
		values.put("LEVDATE", fabInput.getField("FABDATE").asString());
		values.put("EVEENTRYDATE", AppUtils.getCurrentDate());

		values.put("LEVUPRCODE", StockQueries.getLotUprCode(context, fabInput.getField("FABLOTPRODID").asString()));
		values.put("LEVFOURNISSEUR", fabInput.getField("FABFOURNISSEUR").asString());

		values.put("LEVIDLOTPROD", fabInput.getField("FABLOTPRODID").asString());
		values.put("LEVIDPHASE", fabInput.getField("FABIDPHASE").asString());
		values.put("LEVVALIDITY", 1);
		values.put("LEVCULCODE", fabInput.getField("FABCODECULTURE").asString());
		values.put("EVEDESIGNATION", fabInput.getField("FABDESIGNATION").asString());

		getDatabase().insertOrThrow("LIGEVENEMENT", null, values);
		return idLigEvenement;
	}

	/**
	 * Inserts one loss line under the shared loss event; the quantity goes into both LEVQUANTITE
	 * and LEVQTEPERTE, and the origin columns tie it to the fabrication line so updateLossEvent
	 * can find it.
	 */
	private void insertLossEvent(final String culCode, final int lineEventId, final float qty,
			final float nbPlantUp, final float nbUnitProd) {
		AppConfig params = AppConfig.getInstance(context);
		ContentValues values = new ContentValues();

		values.put("LEVIDLIGEVENEMENT", nextId("LIGEVENEMENT", "LEVIDLIGEVENEMENT" , params.getCurrentUser().getIdentifier()));
		int levIDEvenement = findOrCreateEventId(resources.getString(R.string.lab_LevTypeLoss));
		values.put("LEVIDEVENEMENT", levIDEvenement);
		values.put("LEVTYPE", context.getString(R.string.lab_LevTypeLoss));
		values.put("LEVQUANTITE", qty);
		values.put("LEVQTEPERTE", qty);
		values.put("LEVNBRUNIT", nbUnitProd);
		values.put("LEVQTEPARUNITE", nbPlantUp);
		values.put("LEVSECCODE", fabInput.getField("FABCODESECTEUR").asString());
		values.put("LEVLOTSEMENCE", fabInput.getField("FABLOTSEMENCE").asString());
		values.put("LEVCOMMENTAIRE", fabInput.getField("FABCOMMENT").asString());

		values.put("EVEAUTEUR", author);
		values.put("LEVDATE", fabInput.getField("FABDATE").asString());
		values.put("EVEENTRYDATE", AppUtils.getCurrentDate());

		values.put("LEVUPRCODE", StockQueries.getLotUprCode(context, fabInput.getField("FABLOTPRODID").asString()));
		values.put("LEVFOURNISSEUR", fabInput.getField("FABFOURNISSEUR").asString());

		values.put("LEVIDLOTPROD", fabInput.getField("FABLOTPRODID").asString());
		values.put("LEVIDPHASE", fabInput.getField("FABIDPHASE").asString());

		values.put("LEVIDEVENEMENTORIGIN", lineEventId);
		values.put("LEVIDLIGEVENEMENTORIGIN", lineEventId);
		values.put("LEVVALIDITY", 1);
		values.put("LEVCULCODE", culCode);
		getDatabase().insertOrThrow("LIGEVENEMENT", null, values);
	}

	/**
	 * Records the positive rest of each culture as a loss and stores CULQTE as original minus
	 * rest, replacing the value insertPrelevements wrote for that culture; cultures with a rest of
	 * 0 or less keep the original-minus-taken value.
	 */
	private void recordLosses(final int lineEventId) {
		cultureRows.first();
		while (!cultureRows.isEof()) {
			float qte = cultureRows.getField("CULRESTE").asFloat();

			if (qte > 0) {
				String culCode = cultureRows.getField("CULCODE").asString();
				float originalQty = cultureRows.getField("CULORIGINALQTE").asFloat();
				insertLossEvent(culCode, lineEventId, qte, cultureRows.getField("CULNBPARUNITE").asFloat(), cultureRows.getField("CULNBUNITE").asFloat());
				updateCultureQty(culCode, originalQty - qte);
			}
			cultureRows.next();
		}
	}

	/**
	 * Writes one prelevement line for every culture row, even when the taken quantity is 0, and
	 * sets each culture's CULQTE to original minus taken.
	 */
	private void insertPrelevements(final int lineEventId) {
		String cultureCode, lotUprCode, idPhase;
		int lotProdId;
		float originalQty, cultureQty;
		cultureRows.first();
		while (!cultureRows.isEof()) {
			cultureCode = cultureRows.getField("CULCODE").asString();
			lotUprCode = cultureRows.getField("LEVUPRCODE").asString();
			idPhase = cultureRows.getField("LOTIDPHASE").asString();

			lotProdId = cultureRows.getField("LEVIDLOTPROD").asInt();
			originalQty = cultureRows.getField("CULORIGINALQTE").asFloat();
			cultureQty = cultureRows.getField("CULQTEPRELEVE").asFloat();
			insertPrelevementEvent(cultureQty, lineEventId, cultureCode, lotUprCode, idPhase, lotProdId);
			updateCultureQty(cultureCode, originalQty - cultureQty);
			cultureRows.next();
		}
	}

	/**
	 * Creates the culture for a first fabrication with CULTYPE 0, quantity, initial and fabricated
	 * quantity all equal to FABQTEPLANT, and the designations and codes read from the production
	 * lot's parameters.
	 */
	private void insertCulture() {
		String lotIdProd = fabInput.getField("FABLOTPRODID").asString();
		ContentValues values = new ContentValues();

		values.put("CULCODE", fabInput.getField("FABCODECULTURE").asString());
		values.put("CULTYPE", 0);
		values.put("CULQTE", fabInput.getField("FABQTEPLANT").asFloat());
		values.put("CULQTEFAB", fabInput.getField("FABQTEPLANT").asFloat());
		values.put("CULQTEINITIALE", fabInput.getField("FABQTEPLANT").asFloat());
		values.put("CULNBPARUNITE", fabInput.getField("FABNBPLANTUP").asFloat());
		values.put("CULNBUNITE", fabInput.getField("FABUNITPROD").asFloat());
		values.put("CULCOMPLEMENT", fabInput.getField("FABCOMPLEMENT").asString());
		// As on update, the balance is written only for a non-empty remaining-quantity text.
		if (!fabInput.getField("FABQTERESTANTE").asString().isEmpty())
		values.put("CULSOLDE", fabInput.getField("FABQTERESTANTE").asInt());
		values.put("CULORIGIN", context.getString(R.string.lab_LevTypeFabrication));
		values.put("CULSECCODE", fabInput.getField("FABCODESECTEUR").asString());
		values.put("CULDATEDEBUT", AppUtils.getCurrentDate());
		values.put("CULDATEDERMOD", AppUtils.getCurrentDate());
		values.put("CULGRATUIT", "0");
		values.put("CULSITE",
				StockQueries.getSectorSite(context, fabInput.getField("FABCODESECTEUR").asString()));
		values.put("CULDESIGNATION1",
				StockQueries.getLotParamValue(context, "PHADESIGNATION1", lotIdProd));
		values.put("CULDESIGNATION2",
				StockQueries.getLotParamValue(context, "PHADESIGNATION2", lotIdProd));
		values.put("CULDESIGNATION3",
				StockQueries.getLotParamValue(context, "PHADESIGNATION3", lotIdProd));
		values.put("CULDS4CODE",
				StockQueries.getLotParamValue(context, "PHADS4CODE", lotIdProd));
		values.put("CULDS5CODE",
				StockQueries.getLotParamValue(context, "PHADS5CODE", lotIdProd));
		values.put("CULORDRE", fabInput.getField("FABLOTORDREEDITION").asString());
		values.put("CULRANG", fabInput.getField("FABLOTRANG").asString());

		values.put("CULIDLOTPROD", lotIdProd);
		getDatabase().insertOrThrow("CULTURE", null, values);
	}

	/**
	 * LEVQUANTITE records the lot quantity at save time; the culture row callback later compares
	 * it with the current lot quantity to decide whether to restore LEVQTEPRELEVE.
	 */
	private void insertPrelevementEvent(final float cultureQty, final int lineEventId,
			final String cultureCode, final String lotUprCode, final String idPhase, final int lotProdId) {
		ContentValues values = new ContentValues();
		AppConfig params = AppConfig.getInstance(context);
		values.put("LEVIDLIGEVENEMENT", nextId("LIGEVENEMENT", "LEVIDLIGEVENEMENT" , params.getCurrentUser().getIdentifier()));
		int levIDEvenement =  findOrCreateEventId(resources.getString(R.string.lab_LevTypePrelevement));
		values.put("LEVIDEVENEMENT", levIDEvenement);
		values.put("LEVTYPE", context.getString(R.string.lab_LevTypePrelevement));
		values.put("LEVQUANTITE", fabInput.getField("FABQTEPLANT").asString());
		
		values.put("LEVNBRUNIT", fabInput.getField("FABUNITPROD").asFloat());
		values.put("LEVQTEPARUNITE", fabInput.getField("FABNBPLANTUP").asFloat());
		values.put("LEVCULCODE", cultureCode);
		values.put("LEVDATE", fabInput.getField("FABDATE").asString());
		values.put("EVEAUTEUR", author);
		values.put("EVEENTRYDATE", AppUtils.getCurrentDate());
		values.put("LEVQTEPRELEVE", cultureQty);
		values.put("LEVIDEVENEMENTORIGIN", lineEventId);
		values.put("LEVIDLIGEVENEMENTORIGIN", lineEventId);
		values.put("LEVUPRCODE", lotUprCode);
		values.put("LEVIDPHASE", idPhase);
		values.put("LEVIDLOTPROD", lotProdId);
		values.put("LEVVALIDITY", 1);
		values.put("LEVTYPEORIGIN", context.getString(R.string.lab_LevTypeFabrication));
		values.put("LEVSECCODE", fabInput.getField("FABCODESECTEUR").asString());
		getDatabase().insertOrThrow("LIGEVENEMENT", null, values);
	}

	/**
	 * Creates one lot and one entry movement per ARTCOM article of the phase; when the phase has
	 * no ARTCOM rows, no lots are created.
	 */
	private void insertStockLots(final int evenementId) {
		String sql = "SELECT ARCNUMEROARTICLE, ARCPOURCENTAGE FROM ARTCOM WHERE ARCIDPHASE = ?";
		Cursor cursor = getDatabase().rawQuery(sql, new String[] { fabInput.getField("FABIDPHASE").asString() });
		int lotStockID;
		while (cursor.moveToNext()) {
			int articleId = cursor.getInt(cursor.getColumnIndex("ARCNUMEROARTICLE"));
			// The percentage is read with getInt, so it is handled as a whole number.
			float defaultPercent = cursor.getInt(cursor.getColumnIndex("ARCPOURCENTAGE"));
			lotStockID = insertLotStock(articleId, defaultPercent);
			insertStockMovement(evenementId, lotStockID, defaultPercent);
		}
		cursor.close();
	}

	/**
	 * Sets each row's share as NewQty × 100 / Sum_Qty, rounded to 2 decimals, or an equal split of
	 * 100 / rows when the total is 0; an empty grid is left alone.
	 */
	private void recomputePercents() {

		if (!stockRows.isEmpty()) {
			float newPercent = 0, max = 0, sum;
			int sumQty;
			sumQty = summary.getField("Sum_Qty").asInt();
			int outInMaxPercent = 0;
			stockRows.first();
			while (!stockRows.isEof()) {
				if (sumQty != 0)
					newPercent = (stockRows.getField("NewQty").asInt() * 100f) / (float)sumQty;
				else
					newPercent = 100f / stockRows.getRowCount();
				// The strict comparison keeps the first row with the largest share when several
				// tie.
				if (newPercent > max) {
					outInMaxPercent = stockRows.getRowIndex();
					max = newPercent;
				}
				stockRows.edit();
				stockRows.getField("PERCENT").setFloat(AppUtils.roundFloat(newPercent, 2));
				stockRows.next();
			}
			// The rounding remainder goes to the row with the largest share
			sum = 100 - stockRows.sumField("PERCENT");

			if (sum != 0) {
				stockRows.goTo(outInMaxPercent);
				stockRows.edit();
				stockRows.getField("PERCENT").setFloat(
						AppUtils.roundFloat(stockRows.getField("PERCENT").asFloat() + sum , 2));
			}
		}
	}

	/**
	 * Turns an existing culture into a fabricated one (CULTYPE 0) with the entered quantities,
	 * then sets STOFORECAST to 0 on its lots that still had it at 1.
	 */
	private void updateCultureForecast() {
		ContentValues values = new ContentValues();

		values.put("CULTYPE", 0);
		values.put("CULQTE", fabInput.getField("FABQTEPLANT").asFloat());
		values.put("CULQTEFAB", fabInput.getField("FABQTEPLANT").asFloat());
		values.put("CULNBPARUNITE", fabInput.getField("FABNBPLANTUP").asFloat());
		values.put("CULNBUNITE", fabInput.getField("FABUNITPROD").asFloat());
		values.put("CULCOMPLEMENT", fabInput.getField("FABCOMPLEMENT").asString());
		values.put("CULRANG", fabInput.getField("FABLOTRANG").asFloat());
		values.put("CULORDRE", fabInput.getField("FABLOTORDREEDITION").asString());
		if (!fabInput.getField("FABQTERESTANTE").asString().isEmpty()) {
			values.put("CULSOLDE", fabInput.getField("FABQTERESTANTE").asInt());
		}
		getDatabase().update("CULTURE", values, "CULCODE = ?",
				new String[] { fabInput.getField("FABCODECULTURE").asString() });

		ContentValues values1 = new ContentValues();
		values1.put("STOFORECAST", 0);

		getDatabase().update("LOTSTOCK", values1,
				"STOFORECAST = 1 AND STOCULCODE = ?",
				new String[] { fabInput.getField("FABCODECULTURE").asString() });
	}

	/**
	 * In edit modes the event lines are loaded first because the culture row callback adds back
	 * their taken and lost quantities. Each origin culture comes from the lots linked to the
	 * production lot, with LEVUPRCODE taken from the lowest event line of the origin lot.
	 */
	public void loadCultureLines() {

		if (mode == Act_Fabrication.EditMode.UPDATE || mode == Act_Fabrication.EditMode.BROWSE) {
			loadLineEvents();
		}

		final String sql = " SELECT " +
				" CULCODE, " +
				"CULQTE, " +
				"CULNBPARUNITE, " +
				"CULNBUNITE, " +
				"CULDESIGNATION1 || ' '  || CULDESIGNATION2  || ' '  || CULDESIGNATION3 AS CULDESIGNATION, " +
				" CASE WHEN LILCOEFREPARTITION <= 0 THEN 1 ELSE LILCOEFREPARTITION END AS LILCOEFREPARTITION, " +
				" LEVUPRCODE, " +
				"LOTIDPHASE, " +
				" LEVIDLOTPROD " +
				"  FROM LOTPROD " +
				" LEFT JOIN LIENLOT on LIENLOT.LILIDLOTDESTINATION = LOTPROD.LOTIDLOTPROD " +
				" INNER JOIN  CULTURE on CULTURE.CULIDLOTPROD = LIENLOT.LILIDLOTORIGINE " +
				" LEFT JOIN LIGEVENEMENT ON LIGEVENEMENT.LEVIDLIGEVENEMENT = (SELECT MIN(L2.LEVIDLIGEVENEMENT) FROM LIGEVENEMENT L2 WHERE L2.LEVIDLOTPROD = LIENLOT.LILIDLOTORIGINE) " +
				" WHERE LOTIDLOTPROD =" + fabInput.getField("FABLOTPRODID").asInt() + " AND  "
				+ "LILIDLOTORIGINE > 0 " + " ORDER BY CULDESIGNATION ";

		cultureRows.openQuery(sql);

	}

	/**
	 * Loads every line whose origin is the current fabrication line, so prelevements, losses and
	 * counting lines arrive together and are told apart by LEVTYPE.
	 */
	public void loadLineEvents() {
		String sql = "SELECT LEVTYPE, LEVQTEPRELEVE, LEVQUANTITE, LEVCULCODE, LEVQTEPERTE "
				+ " FROM LIGEVENEMENT "
				+ " WHERE LEVIDLIGEVENEMENTORIGIN = "
				+ fabInput.getField("FABIDLINEEVENT").asInt();
		eventLines.openQuery(sql);
	}

	/**
	 * UPDATE rewrites the saved rows and confirms with a toast; every other mode inserts and then
	 * switches to INSERT, so a later save reuses FABIDEVENT instead of creating a new event.
	 */
	public void save(boolean propageLoss) {
		if (mode == Act_Fabrication.EditMode.UPDATE) {
			updateFabrication(propageLoss);
			Toast.makeText(context, "La fabrication a été modifiée avec succès !", Toast.LENGTH_LONG)
					.show();;
		}
		else {
			insertFabrication(propageLoss);
			mode = Act_Fabrication.EditMode.INSERT;
		}
	}

	/**
	 * Lists fabrication events that still have at least one line whose LEVVALIDITY is not 2,
	 * newest first.
	 */
	public void loadEvents() {
		String sql = "SELECT" 
				+ " EVEIDEVENEMENT AS EVEFABID," 
				+ " EVEENTRYDATE AS EVEFABENTRYDATE," 
				+ " EVEDATE AS EVEFABDATE," 
				+ " EVESITE AS EVEFABSITE," 
				+ " EVEDESIGNATION AS EVEFABDESIGNATION" 
				+ " FROM EVENEMENT" 
				+ " WHERE EVETYPE ='" + context.getString(R.string.lab_LevTypeFabrication) + "' AND EXISTS" 
				+ " (SELECT LEVIDEVENEMENT FROM LIGEVENEMENT WHERE EVEIDEVENEMENT = LEVIDEVENEMENT AND LEVVALIDITY <> 2)"
				+ " ORDER BY EVEIDEVENEMENT DESC " ;
		fabEvents.openQuery(sql);
	}


	/**
	 * recherche is appended as raw SQL after the type filter, so it must be empty or start with a
	 * clause such as " AND ..." or " ORDER BY ..."; the aliases match fabInput's fields.
	 */
	public void loadFabrications(final String recherche) {
		String sql =
			"SELECT EVEIDEVENEMENT AS FABIDEVENT,"
			+ " EVENEMENT.EVEDESIGNATION AS FABDESIGNATION,"
			+ " LEVIDLIGEVENEMENT AS FABIDLINEEVENT,"
			+ " LEVSECCODE AS FABCODESECTEUR,"
			+ " LEVIDLOTPROD AS FABLOTPRODID,"
			+ " LEVDATE AS FABDATE,"
			+ " LEVLOTSEMENCE AS FABLOTSEMENCE,"
			+ " LEVFOURNISSEUR AS FABFOURNISSEUR,"
			+ " LEVCOMMENTAIRE AS FABCOMMENT,"
			+ " LEVQUANTITE AS FABQTEPLANT,"
			+ " LEVQTEPARUNITE AS FABNBPLANTUP,"
			+ " LEVNBRUNIT AS FABUNITPROD,"
			+ " LOTPROD.LOTIDPHASE AS FABIDPHASE,"
			+ " LOTPROD.LOTNUMSERIE AS FABLOTSERIE,"
			+ " TYPEPHAS.PARDESIGNATION AS FABTYPEPHASEDESIGNATION,"
			+ " TYPEPHAS.PARCODEPARAM AS FABTYPEPHASEID,"
			+ " CULCODE AS FABCODECULTURE,"
			+ " CULSOLDE AS FABQTERESTANTE,"
			+ " CULCOMPLEMENT AS FABCOMPLEMENT,"
			+ " CULTURE.CULRANG AS FABLOTRANG,"
			+ " CULTURE.CULORDRE  AS FABLOTORDREEDITION"
			+ " FROM EVENEMENT"
			+ " LEFT JOIN LIGEVENEMENT ON LIGEVENEMENT.LEVIDEVENEMENT = EVENEMENT.EVEIDEVENEMENT"
			+ " LEFT JOIN LOTPROD ON LOTIDLOTPROD = LEVIDLOTPROD"
			+ " LEFT JOIN PHASE ON LOTIDPHASE = PHAIDPHASE"
			+ " LEFT JOIN TYPEPHAS ON PHATPHCODE = PARCODEPARAM"
			+ " LEFT JOIN CULTURE ON CULCODE = LEVCULCODE"
			+ " WHERE EVETYPE ='" + context.getString(R.string.lab_LevTypeFabrication) + "' "
			+ recherche;
		fabInput.openQuery(sql);
	}

	/**
	 * An empty or null culture code loads nothing and leaves summary unchanged. NewQty is the
	 * counted quantity of the lot's adjustment movement when one exists, otherwise the physical
	 * stock; quotes in culCode are doubled before it is placed in the SQL.
	 */
	public void loadStockRows(final String culCode) {
		if (!StringUtils.isNullOrEmpty(culCode)) {
			final String sql = " SELECT STOIDLOTSTOCK, STOPRIORITY, STONOARTICLE, STOCULCODE, STOTEMPNEWLOT"
					+ ", ARTSORT, ARTSPECIES, ARTVARIETY"
					+ ", ARTPRESENTATION, ARTSIZE, " + "  STOCRITERIA1, STOCRITERIA2, STOCRITERIA3, STOCRITERIA4, STOCRITERIA5, " + " coalesce(PARDESIGNATION, '') as PRESENTATION, "
					+ "coalesce(UNVDESIGNATION, '') AS SIZE, " + " coalesce(STOUL1PREPAREDQTY, 0) as STOUL1PREPAREDQTY, coalesce("
					+ ScanPreferences.getAvailabilityQuantityColumn(context) + ", 0) as QtyAffichee, " +

					"'0' AS IsQtyModified, " + "'0' AS IsPriorityModified, " + "'0' AS IsCriteriaModified, "
					+ "'0' AS IsPercentModified, " + "'0' AS IsNewLineAdded, " + "'0' AS IsCommentModified, "
					+ "'0' AS IsDateModified, " +

					"MVSIDMVTSTOCK, " + 

					"STOSTOCKPHYSIQUE, "
					+ " CASE WHEN MVSIDMVTSTOCK IS NULL THEN STOSTOCKPHYSIQUE ELSE MVSCOUNTQUANTITY END AS NewQty, "

					+ " CASE WHEN MVSIDMVTSTOCK IS NULL THEN 0 ELSE MVSADJUSTQTY END AS MVSADJUSTQTY, "
					+ " STOCOMMENT, " + "STOBEGINDATEAVAILABLE, " + "'' as PERCENT , " + 
					"IMAPATH, " + "STOCREATOR, " + "STOENTRYDATE"
				 	+ " FROM CULTURE "
					+ " INNER JOIN LOTSTOCK on CULTURE.CULCODE = LOTSTOCK.STOCULCODE "
					+ " INNER JOIN ARTICLE on ARTICLE.ARTNOARTICLE = LOTSTOCK.STONOARTICLE "
					+ " LEFT JOIN UNITEVENTE on UNITEVENTE.UNVCODE = ARTICLE.ARTSIZE "
					+ " LEFT JOIN ARTPRESENTATION on ARTPRESENTATION.PARCODEPARAM = ARTICLE.ARTPRESENTATION "
					+ " LEFT JOIN LOTSTOCKILINK ON LOTSTOCK.STOIDLOTSTOCK = LOTSTOCKILINK.SILIDLOTSTOCK "
					+ " AND SILNOLOTSTOCKILINK = (SELECT MIN(SILNOLOTSTOCKILINK) FROM LOTSTOCKILINK WHERE SILIDLOTSTOCK = STOIDLOTSTOCK) "
					+ " LEFT JOIN IMAGE ON IMAGE.IMANOIMAGE = LOTSTOCKILINK.SILNOIMAGE "
					+ " LEFT JOIN LIGEVENEMENT ON LIGEVENEMENT.LEVIDLIGEVENEMENT = (SELECT MIN(L2.LEVIDLIGEVENEMENT) FROM LIGEVENEMENT L2"
					+ " INNER JOIN MVTSTOCK M2 ON M2.MVSIDLIGEVENEMENT = L2.LEVIDLIGEVENEMENT"
					+ " WHERE L2.LEVCULCODE = LOTSTOCK.STOCULCODE AND M2.MVSLOTSTOCK = LOTSTOCK.STOIDLOTSTOCK"
					+ " AND M2.MVSTYPEMOUVEMENT = '" + getAdjustmentMovementLabel() + "') "
					+ " LEFT JOIN MVTSTOCK ON MVTSTOCK.MVSIDLIGEVENEMENT = LIGEVENEMENT.LEVIDLIGEVENEMENT"
					+ " AND MVTSTOCK.MVSLOTSTOCK = LOTSTOCK.STOIDLOTSTOCK AND MVSTYPEMOUVEMENT = '" + getAdjustmentMovementLabel() + "'"
					+ " WHERE LOTSTOCK.STOCULCODE = '" + culCode.replaceAll("'", "''") + "'"
					+ " ORDER BY STOTEMPNEWLOT DESC, STOIDLOTSTOCK DESC";
			// The grid is cleared first so rows from a previously loaded culture do not remain.
			stockRows.clear();
			stockRows.openQuery(sql);

			// The sum is truncated to an int; for example 250.7 + 100.6 = 351.3 gives 351.
			int sumQty = (int) stockRows.sumField("NewQty");

			int SumStockPhysique;
			// For example physical 300 + 200 with 50 prepared gives 450 when subtractPrepared is
			// set, and 500 otherwise.
			if (subtractPrepared) {
				SumStockPhysique = 
						(int) stockRows.sumField("STOSTOCKPHYSIQUE") -
						(int) stockRows.sumField("STOUL1PREPAREDQTY");
			}
			else {
				SumStockPhysique = (int) stockRows.sumField("STOSTOCKPHYSIQUE");
			}

			// Each call appends a fresh summary row and fills it before recomputePercents reads
			// Sum_Qty.
			summary.append();
			summary.getField("Sum_StockPhysique").setInt(SumStockPhysique);
			summary.getField("Sum_Qty").setInt(sumQty);
			summary.getField("Solde").setInt(0);
			recomputePercents();
		}
	}
	
	
	public Act_Fabrication.EditMode getMode() {
		return mode;
	}


	/**
	 * Reuses any event of the given type that has a line whose LEVVALIDITY is not 2; otherwise it
	 * creates one from the current header's designation, site and date. The type is placed inside
	 * quotes in the SQL, so it must not contain a quote.
	 */
	public int findOrCreateEventId(final String eventType) {
		String sql = "SELECT EVEIDEVENEMENT FROM EVENEMENT INNER JOIN LIGEVENEMENT ON LIGEVENEMENT.LEVIDEVENEMENT = EVENEMENT.EVEIDEVENEMENT AND  LEVVALIDITY <> 2 WHERE EVETYPE ='" + eventType + "'" ;
		Cursor cursor = getDatabase().rawQuery(sql, null);
		if (cursor.moveToNext()) {
			int eveID = cursor.getInt(cursor.getColumnIndex("EVEIDEVENEMENT"));
			cursor.close();
			return eveID;
		}
		else {
			AppConfig params = AppConfig.getInstance(context);
			int eveID = nextId("EVENEMENT", "EVEIDEVENEMENT", params.getCurrentUser().getIdentifier());
			ContentValues values = new ContentValues();
			values.put("EVEIDEVENEMENT", eveID);
			values.put("EVETYPE", eventType);
			values.put("EVEAUTEUR", author);
			values.put("EVEDESIGNATION", fabInput.getField("FABDESIGNATION").asString());
			values.put("EVESITE", StockQueries.getSectorSite(context, fabInput.getField("FABCODESECTEUR").asString()));
			values.put("EVEDATE", fabInput.getField("FABDATE").asString());
			values.put("EVEENTRYDATE", AppUtils.getCurrentDate());
			getDatabase().insertOrThrow("EVENEMENT", null, values);
			return eveID;
		}
	}
	
	/**
	 * Prepares fabInput for a new fabrication from a production-lot cursor: the free-text fields
	 * are cleared, the culture code is resolved, lot fields are copied, hasExistingCulture is
	 * decided and the starting quantity is chosen.
	 */
	public void fillFromCursor(Cursor cursor) {
		int lotProdId = StockQueries.getColumnValue(Integer.class, cursor,
				"LOTIDLOTPROD");

		fabInput.getField("FABLOTSEMENCE").setString("");
		fabInput.getField("FABFOURNISSEUR").setString("");
		fabInput.getField("FABCOMMENT").setString("");
		fabInput.getField("FABCOMPLEMENT").setString("");
		// findCultureCode receives the lot id directly because FABLOTPRODID is only set on the
		// next line.
		fabInput.getField("FABCODECULTURE").setString(findCultureCode(lotProdId));

		fabInput.getField("FABLOTPRODID").setInt(lotProdId);
		fabInput.getField("FABLOTSERIE").setInt(
				StockQueries.getColumnValue(Integer.class, cursor, "LOTNUMSERIE"));
		fabInput.getField("FABIDPHASE").setString(
				StockQueries.getColumnValue(String.class, cursor, "LOTIDPHASE"));
		fabInput.getField("FABLOTRANG").setInt(
				StockQueries.getColumnValue(Integer.class, cursor, "LOTRANG"));
		fabInput.getField("FABLOTORDREEDITION").setInt(
				StockQueries.getColumnValue(Integer.class, cursor, "LOTORDREEDITION"));

		Cursor cCulture = StockQueries.getCultureQuantities(context, lotProdId);
		// True when the culture-quantities query returns a row; the flag decides both the starting
		// quantity here and the insert and update branches on save.
		hasExistingCulture = cCulture.moveToFirst();

		fabInput.getField("FABNBPLANTUP").setFloat(
				StockQueries.getColumnValue(Float.class, cursor, "LOTNBPARUNITE"));
		if (hasExistingCulture) {
			fabInput.getField("FABQTEPLANT").setFloat(
					StockQueries.getColumnValue(Float.class, cCulture, "CULQTEFAB"));
		}
		else { 
			float qtePrevue = StockQueries.getColumnValue(Float.class, cursor, "LOTQTEPREVUE");
			float qteRealisee = StockQueries.getColumnValue(Float.class, cursor, "LOTQTEREALISEE");
			float qteRealLoc = StockQueries.getColumnValue(Float.class, cursor, "LOTQTEREALISEELOCAL");
			// Without an existing culture the start is planned minus local and realised
			// quantities, floored at 0; for example 1000 - 200 - 300 gives 500, and a negative
			// result gives 0.
			float qte = qtePrevue - qteRealLoc - qteRealisee;
			fabInput.getField("FABQTEPLANT").setFloat(Math.max(0, qte));
		}
	}
	
	/**
	 * Protected so a subclass can supply a different label for the adjustment movements that
	 * loadStockRows joins on.
	 */
	protected String getAdjustmentMovementLabel() {
		return resources.getString(R.string.Const_Adjustment_Movement);
	}
	
	/**
	 * Must be set before loadCultureLines, since UPDATE and BROWSE change how culture rows load,
	 * and before save, which chooses between update and insert from it.
	 */
	public void setMode(Act_Fabrication.EditMode mode) {
		this.mode = mode;
	}
	 


}

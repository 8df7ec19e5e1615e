/*
 * Records the move of a culture's quantity into another sector and writes the matching database
 * rows. validateExtra checks the requested quantity and the target sector, then chooses between a
 * whole move and a partial one. That choice is kept in allMoved, and the codes and line id it sets
 * are shared with the later hooks. In a whole move, onBeforeEventSave only rewrites the culture's
 * sector. In a partial move, it reduces the source culture and inserts a new one, and
 * writeStockMovements then splits or reassigns stock lots inside one transaction.
 */
package app.stock;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.culture.StockQueries;
import data.AppConfig;
import app.util.AppUtils;
import dataset.FieldDef;
import dataset.FieldDef.FieldKind;
import dataset.FieldDef.FieldType;
import dataset.Record;
import fr.ralrevex.android.hm1.R;
import listeners.FieldListener;
import exceptions.ValidationException2;

public class SectorMovement extends LotStockBase
{
	/**
	 * True when the moved quantity equals the culture's whole quantity; set in validateExtra, read
	 * by onStockRecalculated and onBeforeEventSave.
	 */
	private boolean allMoved;
	/**
	 * Target sector taken from LEVSECCODE during validation; insertLevEvent and insertCulture read
	 * it, and onBeforeEventSave nulls it after saving.
	 */
	private String sectorCode;
	/**
	 * Culture that receives the stock: the existing CULCODE in a whole move, a newly allocated
	 * code in a partial one.
	 */
	private String cultureCode;
	/**
	 * Id of the withdrawal line made by insertLevEvent; writeStockMovements puts it on every exit
	 * movement.
	 */
	private int eventId;

	public SectorMovement(Context context)
	{
		super(context);

		addSectorFields();
	}

	/**
	 * Declares the six movement columns and appends them to both insert and update lists, so the
	 * base class saves them along with its own event columns.
	 */
	@Override
	protected void initEventExtras()
	{
		eventTable.fields.add(new FieldDef("LEVCULORIGINE", FieldType.dtfString));
		eventTable.fields.add(new FieldDef("LEVTYPEORIGIN", FieldType.dtfString));
		eventTable.fields.add(new FieldDef("LEVSECCODE", FieldType.dtfString));
		eventTable.fields.add(new FieldDef("LEVQTEDPLCT", FieldType.dtfInteger));
		eventTable.fields.add(new FieldDef("LEVCOUT", FieldType.dtfFloat));
		eventTable.fields.add(new FieldDef("LEVSECORIGIN", FieldType.dtfString));

		eventTable.insertFields = AppUtils.concatArrays(eventTable.insertFields, new String[] { "LEVCULORIGINE", "LEVTYPEORIGIN", "LEVSECCODE", "LEVQTEDPLCT", "LEVCOUT", "LEVSECORIGIN" });
		eventTable.updateFields = AppUtils.concatArrays(eventTable.updateFields, new String[] { "LEVCULORIGINE", "LEVTYPEORIGIN", "LEVSECCODE", "LEVQTEDPLCT", "LEVCOUT", "LEVSECORIGIN" });
	}

	/**
	 * Inserts a second LIGEVENEMENT line of withdrawal type for a partial move, drawn from the
	 * source culture and pointing back at the movement line through LEVIDLIGEVENEMENTORIGIN.
	 */
	private void insertLevEvent()
	{
		int id = getOrCreateEventId(resources.getString(R.string.lab_LevTypePrelevement));

		ContentValues values = new ContentValues();
		// The new line id is kept in eventId because the exit stock movements must refer to this
		// withdrawal line, not to the movement line.
		eventId = nextId("LIGEVENEMENT", "LEVIDLIGEVENEMENT", AppConfig.getInstance(appContext).getCurrentUser().getCode());
		values.put("LEVIDLIGEVENEMENT", eventId);
		values.put("LEVIDEVENEMENT", id);
		values.put("LEVTYPE", resources.getString(R.string.lab_LevTypePrelevement)); //LEVTYPE
		values.put("LEVDATE", eventTable.fieldByName("LEVDATE").asDateString()); //LEVDATE
		values.put("LEVCULCODE", cultureTable.fieldByName("CULCODE").asString()); //LEVCULCODE
		values.put("LEVIDLIGEVENEMENTORIGIN", eventTable.fieldByName("LEVIDLIGEVENEMENT").asInteger()); //LEVIDLIGEVENEMENTORIGIN
		values.put("LEVCONSOARECALCULER", eventTable.fieldByName("LEVCONSOARECALCULER").asInteger()); //LEVCONSOARECALCULER
		values.put("LEVTYPEORIGIN", resources.getString(R.string.lab_LevTypeDeplacement)); //LEVTYPEORIGIN
		int levQty = eventTable.fieldByName("LEVQUANTITE").asInteger();
		values.put("LEVQUANTITE", levQty); //LEVQUANTITE
		values.put("LEVNBRUNIT", eventTable.fieldByName("LEVNBRUNIT").asFloat()); //LEVNBRUNIT
		values.put("LEVQTEPARUNITE", eventTable.fieldByName("LEVQTEPARUNITE").asFloat()); //LEVQTEPARUNITE
		values.put("LEVSECCODE", sectorCode); //LEVSECCODE
		values.put("LEVQTEPRELEVE", levQty); //LEVQTEPRELEVE
		values.put("LEVVALIDITY", 1); //LEVVALIDITY

		getDatabase().insertOrThrow("LIGEVENEMENT", null, values);
	}

	/**
	 * Creates the culture that receives a partial move, copying descriptive and cost fields from
	 * the source culture and placing it in the target sector.
	 */
	private void insertCulture()
	{
		ContentValues values = new ContentValues();
		values.put("CULCODE", cultureCode); //CULCODE
		values.put("CULORIGIN", resources.getString(R.string.Cuture_Origin_Movement)); //CULORIGIN
		values.put("CULSECCODE", sectorCode); //CULSECCODE
		// LEVQTEDPLCT was set to the moved quantity in validateExtra's partial branch, so this is
		// the quantity carried into the new culture.
		int levQty = eventTable.fieldByName("LEVQTEDPLCT").asInteger();
		values.put("CULQTE", levQty); //CULQTE
		values.put("CULQTEDPLCT", levQty); //CULQTEDPLCT
		values.put("CULQTEINITIALE", levQty); //CULQTEINITIALE
		values.put("CULNBPARUNITE", eventTable.fieldByName("LEVQTEPARUNITE").asFloat()); //CULNBPARUNITE
		values.put("CULNBUNITE", eventTable.fieldByName("LEVNBRUNIT").asFloat()); //CULNBUNITE
		String currentDate = AppUtils.getCurrentDate();
		values.put("CULDATEDEBUT", currentDate); //CULDATEDEBUT
		values.put("CULDATEDERMOD", currentDate); //CULDATEDERMOD
		values.put("CULGRATUIT", "0"); //CULGRATUIT
		float density = cultureTable.fieldByName("CULDENSITE").asFloat();
		values.put("CULDENSITE", density); //CULDENSITE
		// Surface is quantity over density to two decimals, e.g. 250 plants at density 40 gives
		// 6.25; a zero density stores "0" rather than dividing by zero.
		if (density != 0)
			values.put("CULSURFACE", AppUtils.roundFloat((levQty / density), 2)); //CULSURFACE
		else
			values.put("CULSURFACE", "0"); //CULSURFACE
		float cultureCost = cultureTable.fieldByName("CULCOUT").asFloat();
		values.put("CULCOUT", cultureCost); //CULCOUT
		values.put("CULCOUTINIT", cultureCost); //CULCOUTINIT
		values.put("CULSITE", cultureTable.fieldByName("CULSITE").asString()); //CULSITE
		values.put("CULCOEFPERTE", cultureTable.fieldByName("CULCOEFPERTE").asFloat()); //CULCOEFPERTE
		values.put("CULORDRE", cultureTable.fieldByName("CULORDRE").asInteger()); //CULORDRE
		values.put("CULRANG", cultureTable.fieldByName("CULRANG").asInteger()); //CULRANG
		values.put("CULDESIGNATION1", cultureTable.fieldByName("CULDESIGNATION1").asString()); //CULDESIGNATION1
		values.put("CULDESIGNATION2", cultureTable.fieldByName("CULDESIGNATION2").asString()); //CULDESIGNATION2
		values.put("CULDESIGNATION3", cultureTable.fieldByName("CULDESIGNATION3").asString()); //CULDESIGNATION3
		values.put("CULDS4CODE", cultureTable.fieldByName("CULDS4CODE").asString()); //CULDS4CODE
		values.put("CULDS5CODE", cultureTable.fieldByName("CULDS5CODE").asString()); //CULDS5CODE
		values.put("CULIDLOTPROD", cultureTable.fieldByName("CULIDLOTPROD").asString()); //CULIDLOTPROD

		getDatabase().insertOrThrow("CULTURE", null, values);
	}

	/**
	 * For each loaded stock lot, NewQty is the amount moved and STOSTOCKPHYSIQUE what the lot
	 * holds. Rows are written inside one transaction, so a failure on any lot rolls every lot
	 * back.
	 */
	private void writeStockMovements()
	{
		String date = AppUtils.getCurrentDate();

		String sql = "Insert into MVTSTOCK (MVSLOTSTOCK,MVSDATEENTRY,MVSDATEMVT,MVSIDLIGEVENEMENT,MVSCOUNTQUANTITY,MVSEXITQTY,MVSTYPEMOUVEMENT,MVSCREATOR,MVSIDMVTSTOCK) Values( ?,?,?,?,?,?,?,?,?)";
		SQLiteStatement statementMvtStockExit = getDatabase().compileStatement(sql);

		sql = "Insert into MVTSTOCK (MVSIDMVTSTOCK,MVSLOTSTOCK,MVSDATEENTRY,MVSDATEMVT,MVSIDLIGEVENEMENT,MVSCOUNTQUANTITY,MVSENTRYQTY,MVSTYPEMOUVEMENT,MVSCREATOR,MVSCODESOCIETE,IDMVTIMPORT_EXIT) Values( ?,?,?,?,?,?,?,?,?,?,?)";
		SQLiteStatement statementMvtStockEntry = getDatabase().compileStatement(sql);

		sql = "Insert into LOTSTOCK (STOIDLOTSTOCK,STONOARTICLE,STOCULCODE,STODESIGNATION,STOSTOCKPHYSIQUE,STOTEMPNEWLOT,STOCREATOR,STOENTRYDATE,STOBEGINDATEAVAILABLE,STOCOMMENT,STOPRIORITY) Values(?,?,?,?,?,?,?,?,?,?,?)";
		SQLiteStatement statementNewLot = getDatabase().compileStatement(sql);

		sql = "UPDATE LOTSTOCK SET STONOARTICLE=?, STOCULCODE=?, STODESIGNATION=?, STOSTOCKPHYSIQUE=?, STOTEMPNEWLOT=?, STOCREATOR=?, STOENTRYDATE=?, STOBEGINDATEAVAILABLE=?,  STOCOMMENT=?, STOPRIORITY=? WHERE " + "STOIDLOTSTOCK = ?";
		SQLiteStatement statementRefreshLotUsed = getDatabase().compileStatement(sql);

		// The four statements are reused for every lot; each index is rebound on every use, so no
		// value from an earlier lot carries over.
		getDatabase().beginTransaction();

		try
		{
			stockTable.first();

			while (!stockTable.isEof())
			{
				// Reserved before any row is written; the exit movement of this lot uses it as its
				// own id and the entry movement stores it in IDMVTIMPORT_EXIT, linking the pair.
				int idMvtStock = nextId("MVTSTOCK", "MVSIDMVTSTOCK", AppConfig.getInstance(appContext).getCurrentUser().getCode());
				int levQty = stockTable.fieldByName("STOSTOCKPHYSIQUE").asInteger();
				int oldLevQty = stockTable.fieldByName("NewQty").asInteger();

				// Lots with no physical stock are skipped entirely, with no lot change and no
				// movement.
				if (levQty != 0)
				{
					int newQty = levQty - oldLevQty;
					// newQty equals levQty only when nothing is taken from this lot; then no lot
					// is touched and no entry is written, but the exit row below is still
					// inserted, with quantity 0.
					if (newQty != levQty)
					{
						int newId = 0;
						// Example: a lot of 50 with NewQty 50 gives newQty 0, so the lot itself is
						// moved to cultureCode; with NewQty 20, newQty is 30, so a new lot of 20
						// is created and the original drops to 30.
						if (newQty == 0)
						{
							newId = stockTable.fieldByName("STOIDLOTSTOCK").asInteger();

							// Tout le lot est déplacé : mise à jour du lot existant
							statementRefreshLotUsed.bindString(1, stockTable.fieldByName("STONOARTICLE").asString());
							statementRefreshLotUsed.bindString(2, cultureCode);
							statementRefreshLotUsed.bindString(3, stockTable.fieldByName("STODESIGNATION").asString());
							statementRefreshLotUsed.bindLong(4, oldLevQty);
							statementRefreshLotUsed.bindString(5, "1");
							statementRefreshLotUsed.bindString(6, userName);
							statementRefreshLotUsed.bindString(7, date);
							statementRefreshLotUsed.bindString(8, stockTable.fieldByName("STOBEGINDATEAVAILABLE").asDateString());
							statementRefreshLotUsed.bindString(9, stockTable.fieldByName("STOCOMMENT").asString());
							statementRefreshLotUsed.bindString(10, stockTable.fieldByName("STOPRIORITY").asString());
							statementRefreshLotUsed.bindString(11, "" + newId);
							statementRefreshLotUsed.execute();
						}
						else
						{
							newId = nextId("LOTSTOCK", "STOIDLOTSTOCK", AppConfig.getInstance(appContext).getCurrentUser().getCode());

							// Crée un nouveau lot stock
							statementNewLot.bindLong(1, newId);
							statementNewLot.bindString(2, stockTable.fieldByName("STONOARTICLE").asString());
							statementNewLot.bindString(3, cultureCode);
							statementNewLot.bindString(4, stockTable.fieldByName("STODESIGNATION").asString());
							statementNewLot.bindLong(5, oldLevQty);
							statementNewLot.bindString(6, "1");
							statementNewLot.bindString(7, userName);
							statementNewLot.bindString(8, date);
							statementNewLot.bindString(9, stockTable.fieldByName("STOBEGINDATEAVAILABLE").asDateString());
							statementNewLot.bindString(10, stockTable.fieldByName("STOCOMMENT").asString());
							statementNewLot.bindString(11, stockTable.fieldByName("STOPRIORITY").asString());
							statementNewLot.executeInsert();

							// Met à jour le lot stock qui a générer le nouveau
							ContentValues values = new ContentValues();
							// The source lot keeps the remainder, so across both lots the stock
							// still totals the original physical quantity.
							values.put("STOSTOCKPHYSIQUE", newQty);
							getDatabase().update("LOTSTOCK", values, "STOIDLOTSTOCK = ?", new String[] { stockTable.fieldByName("STOIDLOTSTOCK").asString() });
						}

						// Insertion d'un mouvement stock d'entrée
						statementMvtStockEntry.bindLong(1, nextId("MVTSTOCK", "MVSIDMVTSTOCK", AppConfig.getInstance(appContext).getCurrentUser().getCode()));
						statementMvtStockEntry.bindLong(2, newId);
						statementMvtStockEntry.bindString(3, date);
						statementMvtStockEntry.bindString(4, date);
						statementMvtStockEntry.bindString(5, eventTable.fieldByName("LEVIDLIGEVENEMENT").asString());
						statementMvtStockEntry.bindLong(6, oldLevQty);
						statementMvtStockEntry.bindLong(7, oldLevQty);
						statementMvtStockEntry.bindString(8, resources.getString(R.string.Const_Entry_Movement));
						statementMvtStockEntry.bindString(9, userName);

						// The entry goes into the reassigned or new lot; the source lot's culture
						// code is recorded only when the whole lot was reassigned, otherwise that
						// column stays null.
						if (newQty == 0)
							statementMvtStockEntry.bindString(10, stockTable.fieldByName("STOCULCODE").asString());
						else
							statementMvtStockEntry.bindNull(10);

						statementMvtStockEntry.bindLong(11, idMvtStock);

						statementMvtStockEntry.executeInsert();
					}

					String levDate = eventTable.fieldByName("LEVDATE").asString();

					// Mouvement de stock pour déduire le stock des articles utilisés
					statementMvtStockExit.bindString(1, stockTable.fieldByName("STOIDLOTSTOCK").asString());
					statementMvtStockExit.bindString(2, levDate);
					statementMvtStockExit.bindString(3, levDate);
					statementMvtStockExit.bindLong(4, eventId);
					statementMvtStockExit.bindLong(5, oldLevQty);
					statementMvtStockExit.bindLong(6, oldLevQty);
					statementMvtStockExit.bindString(7, resources.getString(R.string.Const_Exit_Movement));
					statementMvtStockExit.bindString(8, userName);
					statementMvtStockExit.bindLong(9, idMvtStock);
					statementMvtStockExit.executeInsert();
				}

				this.stockTable.next();
			}

			// Only reached when every lot succeeded; otherwise endTransaction in the finally block
			// discards all rows written in the loop.
			getDatabase().setTransactionSuccessful();
		}
		finally
		{
			getDatabase().endTransaction();
		}
	}

	/**
	 * Adds a display field for the sector label and an editable sector code whose listener pushes
	 * the chosen code into the event and resolves its label.
	 */
	private void addSectorFields()
	{
		cultureTable.fields.add(new FieldDef("SECTOR_DES", FieldKind.ftCalculated, FieldType.dtfString));
		cultureTable.fields.add(new FieldDef("TAG_CODE_SECTEUR", FieldType.dtfString, new FieldListener()
		{
			@Override
			public void onChange(Context context)
			{
				super.onChange(context);

				// The code is read before refreshEvent runs and is written into LEVSECCODE only
				// after it returns.
				String sectorCode = cultureTable.fieldByName("TAG_CODE_SECTEUR").asString();

				refreshEvent();

				eventTable.fieldByName("LEVSECCODE").setString(sectorCode);

				String sectorDes = StockQueries.getSectorLabel(context, sectorCode);
				cultureTable.fieldByName("SECTOR_DES").setString(sectorDes);
			}
		}));
	}

	/**
	 * Returns true when at least one SECTEUR row has this code; validateExtra rejects the empty
	 * code before calling it.
	 */
	public boolean sectorExists(String sectorCode)
	{
		String sql = "SELECT SECCODE FROM SECTEUR WHERE SECCODE = ?";
		Cursor cursor = getDatabase().rawQuery(sql, new String[] { sectorCode });
		boolean exist = cursor.moveToNext();
		cursor.close();

		return exist;
	}

	@Override
	protected void recalcQuantity(String fieldName)
	{
		super.recalcQuantity(fieldName);

		if (fieldName.equals("TotalQty"))
		{
			eventTable.edit();

			skipRecalc = true;
			float totalQty = eventTable.fieldByName("LEVQUANTITE").asFloat();
			float qtyPerUnit = eventTable.fieldByName("LEVQTEPARUNITE").asFloat();
			// A zero quantity per unit is replaced by 1, both locally and in the field, so units
			// equal the total, e.g. 30 with 0 per unit gives 30 units.
			if (qtyPerUnit == 0)
			{
				qtyPerUnit = 1;
				eventTable.fieldByName("LEVQTEPARUNITE").setFloat(1);
			}
			// skipRecalc stays raised across these field writes and is lowered only after the unit
			// count is set.
			eventTable.fieldByName("LEVNBRUNIT").setFloat(roundTo4((totalQty / qtyPerUnit)));
			skipRecalc = false;
		}
	}

	@Override
	protected String getEventFilter()
	{
		return " AND LEVVALIDITY = 3";
	}

	@Override
	protected String getCultureFilter(String cultureCode)
	{
		// The cultureCode argument is ignored; a selected line restricts the query to that line
		// id, otherwise lines with validity 3 are used.
		if (this.selectedIndex != -1)
			return " WHERE LEVIDLIGEVENEMENT = " + this.selectedIndex;
		else
			return " WHERE LEVVALIDITY = 3";
	}

	/**
	 * A whole move keeps the same culture code, so no lot split or stock movement is written for
	 * it.
	 */
	@Override
	protected void onStockRecalculated()
	{
		if (allMoved)
			return;

		writeStockMovements();
	}

	/**
	 * Marks the new event as a movement and records the source culture and its cost before the
	 * user edits it.
	 */
	@Override
	protected void createEvent()
	{
		super.createEvent();
		eventTable.fieldByName("LEVTYPE").setString(resources.getString(R.string.lab_LevTypeDeplacement));
		eventTable.fieldByName("LEVCULORIGINE").setString(cultureTable.fieldByName("CULCODE").asString());
		eventTable.fieldByName("LEVCOUT").setFloat(cultureTable.fieldByName("CULCOUT").asFloat());
	}

	/**
	 * Relies on allMoved and sectorCode as set by the preceding validateExtra, then clears both so
	 * the next event starts from a partial move with no sector.
	 */
	@Override
	protected void onBeforeEventSave()
	{
		cultureTable.fieldByName("CULNBPARUNITE").setFloat(cultureTable.fieldByName("QutParUnite").asInteger());
		cultureTable.fieldByName("CULNBUNITE").setFloat(cultureTable.fieldByName("NbreUnite").asFloat());

		// Si moved not all - ajustement de la culture initiale.
		if (!allMoved)
		{
			// Example: a culture of 100 moving 40 keeps 60, and its unit count is recomputed from
			// 60 with ceilDiv.
			int newQty = cultureTable.fieldByName("CULQTE").asInteger() - eventTable.fieldByName("LEVQUANTITE").asInteger();

			cultureTable.fieldByName("CULQTE").setInt(newQty);
			cultureTable.fieldByName("CULNBUNITE").setInt(ceilDiv(newQty, cultureTable.fieldByName("CULNBPARUNITE").asInteger()));
			cultureTable.post();

			// Création d'une nouvelle culture.
			insertCulture();
		}
		else
		{
			// In a whole move the culture itself changes sector; no second culture is created.
			cultureTable.edit();
			cultureTable.fieldByName("CULSECCODE").setString(sectorCode);
			cultureTable.post();
		}

		sectorCode = null;
		allMoved = false;
	}

	/**
	 * Fills the sector label for each loaded row, as the field listener does for interactive
	 * edits.
	 */
	@Override
	protected void onLotRowLoaded(Record record)
	{
		String sectorCode = record.getField("TAG_CODE_SECTEUR").asString();

		String sectorDes = StockQueries.getSectorLabel(appContext, sectorCode);
		record.getField("SECTOR_DES").setString(sectorDes);
	}

	@Override
	protected void validateExtra() throws ValidationException2
	{
		int levQty = eventTable.fieldByName("LEVQUANTITE").asInteger();

		// Zero or negative quantities are rejected before allMoved is computed.
		if (levQty <= 0)
			throw new ValidationException2(resources.getString(R.string.Movement_msg_NulMovedQty));

		int cultureQty = cultureTable.fieldByName("CULQTE").asInteger();

		// Moving more than the culture holds is refused, so a partial move always leaves a
		// positive remainder.
		if (cultureQty < levQty)
			throw new ValidationException2(resources.getString(R.string.Movement_msg_ValidateMovedQty));

		// allMoved is set here on each validation; onBeforeEventSave clears it after each save.
		allMoved = (cultureQty == levQty);

		sectorCode = eventTable.fieldByName("LEVSECCODE").asString();

		if (sectorCode.equals(""))
			throw new ValidationException2(resources.getString(R.string.Movement_msg_InvalidSector));

		if (!sectorExists(sectorCode))
			throw new ValidationException2(resources.getString(R.string.Movement_msg_InvalidSectorCode));

		// A whole move keeps the existing culture code and records its former sector in
		// LEVSECORIGIN; LEVQTEDPLCT is 0 because no new culture receives stock.
		if (allMoved)
		{
			eventTable.fieldByName("LEVQTEDPLCT").setInt(0);
			cultureCode = cultureTable.fieldByName("CULCODE").asString();
			eventTable.fieldByName("LEVCULCODE").setString(cultureCode);
			eventTable.fieldByName("LEVSECORIGIN").setString(cultureTable.fieldByName("CULSECCODE").asString());
		}
		else
		{
			// A partial move allocates the receiving culture's code and writes the withdrawal line
			// now, which sets eventId before any exit movement needs it.
			cultureCode = String.valueOf(nextId("CULTURE", "CULCODE", AppConfig.getInstance(appContext).getCurrentUser().getCode()));
			eventTable.fieldByName("LEVCULCODE").setString(cultureCode);
			this.insertLevEvent();
			eventTable.fieldByName("LEVQTEDPLCT").setInt(levQty);
		}

		// LEVQTEAJUST is reset to 0 on both paths before the event is saved.
		eventTable.fieldByName("LEVQTEAJUST").setInt(0);
	}
}

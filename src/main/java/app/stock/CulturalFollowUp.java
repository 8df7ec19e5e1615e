/*
 * Specialises the lot-stock base screen for cultural follow-up events, sharing with the control
 * follow-up screen the stock write-back, the event filters, the operation-code check and the image
 * loading. New events get the cultural follow-up type. Listeners on the culture row copy a
 * non-empty operation code or text block into the current event after refreshing it, and entering
 * a total quantity recomputes the event's unit count from its per-unit quantity.
 */
package app.stock;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.util.AppUtils;
import dataset.ClientDataSet;
import dataset.DataField;
import dataset.FieldDef;
import dataset.FieldDef.FieldKind;
import dataset.FieldDef.FieldType;
import dataset.Record;
import fr.ralrevex.android.hm1.R;
import listeners.FieldListener;
import exceptions.ValidationException2;

public class CulturalFollowUp extends LotStockBase {

	/** Images fields */
	public ClientDataSet images;

	public CulturalFollowUp(Context context) {
		super(context);
		initImages();
	}

	/**
	 * Creates the images dataset with the single IMAPATH column that loadImages selects.
	 */
	private void initImages() {
		images = new ClientDataSet(context);

		images.fieldDefs.add(new FieldDef("IMAPATH", FieldType.dtfString));
	}

	/**
	 * True when TYPEOPERATIONCULTURE holds a row with this PARCODEPARAM; the cursor is closed in
	 * finally.
	 */
	private boolean codeExists(String code) {
		String sql = " SELECT PARCODEPARAM ";
		sql += " FROM TYPEOPERATIONCULTURE ";
		sql += "WHERE PARCODEPARAM = ?";

		Cursor cursor = getDatabase().rawQuery(sql, new String[] { code });
		try {
			return cursor.getCount() > 0;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Narrows to the selected event id when selectedIndex is not -1, e.g. 7 gives ' AND
	 * LEVIDLIGEVENEMENT = 7'; otherwise keeps events with LEVVALIDITY 3.
	 */
	@Override
	protected String getEventFilter() {
		if (selectedIndex != -1) {
			return " AND LEVIDLIGEVENEMENT = " + selectedIndex;
		} else {
			return " AND LEVVALIDITY = 3";
		}
	}

	@Override
	protected String getCultureFilter(String culture) {
		if (selectedIndex != -1) {
			return " WHERE LEVIDLIGEVENEMENT = " + selectedIndex;
		} else {
			return " WHERE LEVVALIDITY = 3";
		}
	}

	@Override
	protected void createEvent() {
		super.createEvent();
		// Overwrites LEVTYPE after the base class creates the row, with the localised cultural
		// follow-up label.
		eventTable.getField("LEVTYPE").setInputText(resources.getString(R.string.lab_LevTypeSuiviCultural));
	}

	@Override
	protected void onStockRecalculated() {
		stockTable.first();
		while (!stockTable.isEof()) {
			int isDateModified = stockTable.getField("IsDateModified").getInt();
			int isCommentModified = stockTable.getField("IsCommentModified").getInt();
			int isNewLineAdded = stockTable.getField("IsNewLineAdded").getInt();
			int isPriorityModified = stockTable.getField("IsPriorityModified").getInt();
			int isCriteriaModified = stockTable.getField("IsCriteriaModified").getInt();

			// Writes back only existing rows with a flag equal to 1, putting just the flagged
			// columns into cv; criteria 1 to 5 always travel together.
			if (isNewLineAdded == 0 && (isDateModified == 1 || isCommentModified == 1 || isPriorityModified == 1 || isCriteriaModified == 1)) {
				ContentValues cv = new ContentValues();
				if (isDateModified == 1)
					cv.put("STOBEGINDATEAVAILABLE", stockTable.getField("STOBEGINDATEAVAILABLE").getValue());
				if (isCommentModified == 1)
					cv.put("STOCOMMENT", stockTable.getField("STOCOMMENT").getDisplayText());
				if (isPriorityModified == 1)
					cv.put("STOPRIORITY", stockTable.getField("STOPRIORITY").getInt());
				if (isCriteriaModified == 1) {
					cv.put("STOCRITERIA1", stockTable.getField("STOCRITERIA1").getDisplayText());
					cv.put("STOCRITERIA2", stockTable.getField("STOCRITERIA2").getDisplayText());
					cv.put("STOCRITERIA3", stockTable.getField("STOCRITERIA3").getDisplayText());
					cv.put("STOCRITERIA4", stockTable.getField("STOCRITERIA4").getDisplayText());
					cv.put("STOCRITERIA5", stockTable.getField("STOCRITERIA5").getDisplayText());
				}
				getDatabase().update("LOTSTOCK", cv, "STOIDLOTSTOCK = ?", new String[] { stockTable.getField("STOIDLOTSTOCK").getDisplayText() });

				// After the LOTSTOCK update call the set flags are reset to 0 and posted, so the
				// same change is not written again on the next pass.
				stockTable.edit();
				if (isDateModified == 1)
					stockTable.getField("IsDateModified").setInt(0);
				if (isCommentModified == 1)
					stockTable.getField("IsCommentModified").setInt(0);
				if (isPriorityModified == 1)
					stockTable.getField("IsPriorityModified").setInt(0);
				if (isCriteriaModified == 1)
					stockTable.getField("IsCriteriaModified").setInt(0);

				stockTable.post();
			}
			stockTable.next();
		}
	}

	@Override
	protected void validateExtra() throws ValidationException2 {
		String code = eventTable.getField("LEVTYPEOPCULTURECODE").getDisplayText();
		// Blank codes are accepted; a non-blank code absent from TYPEOPERATIONCULTURE raises
		// ValidationException2 with the localised message.
		if (code != null && !code.equals("")) {
			if (!codeExists(code)) {
				throw new ValidationException2(resources.getString(R.string.Suivi_Msg_CodeNotCorrect));
			}
		}
	}

	@Override
	protected void onLotRowLoaded(Record row) {
		super.onLotRowLoaded(row);
		String des = getParamDesignation(row.getField("LEVTYPEOPCULTURECODE").getDisplayText(), "TYPEOPERATIONCULTURE");
		row.getField("TYPE_OPCULTURE_DES").setInputText(des);
	}

	@Override
	protected void onRowSaved(Record row) {
		String des = getParamDesignation(row.getField("LEVTYPEOPCULTURECODE").getDisplayText(), "TYPEOPERATIONCULTURE");
		row.getField("TYPE_OPCULTURE_DES").setInputText(des);
	}

	/**
	 * Clears images, then, only when eventTable has rows, loads the paths linked to the event row
	 * it is currently on, in LILNOLIGEVTILINK order.
	 */
	public void loadImages() {
		images.clear();
		if (eventTable.getRowCount() != 0) {
			String sql = " SELECT IMAPATH FROM IMAGE ";
			sql += " INNER JOIN ";
			sql += " LIGEVTILINK";
			sql += " ON ";
			sql += " IMAGE.IMANOIMAGE = LIGEVTILINK.LILNOIMAGE ";
			sql += " WHERE LILIDLIGEVENEMENT = ";
			sql += eventTable.getField("LEVIDLIGEVENEMENT").getInt();
			sql += " ORDER BY LILNOLIGEVTILINK ASC";
			images.openQuery(sql);
		}
	}

	@Override
	protected void initCultureExtras() {

		cultureTable.fieldDefs.add(new FieldDef("LEVTYPEOPCULTURECODE", FieldType.dtfString, new FieldListener() {
			@Override
			public void onFieldChanged(Context context) {
				super.onFieldChanged(context);
				DataField opCultureCode = cultureTable.getField("LEVTYPEOPCULTURECODE");
				// An empty or blank code stops here, so clearing the field leaves the event's code
				// and the shown designation unchanged.
				if (opCultureCode.isEmpty() || opCultureCode.getText().equals(""))
					return;

				refreshEvent();
				eventTable.getField("LEVTYPEOPCULTURECODE").setInputText(opCultureCode.getDisplayText());
				String des = getParamDesignation(opCultureCode.getDisplayText(), "TYPEOPERATIONCULTURE");
				cultureTable.getField("TYPE_OPCULTURE_DES").setInputText(des);
			}
		}));

		cultureTable.fieldDefs.add(new FieldDef("TYPE_OPCULTURE_DES", FieldKind.ftCalculated, FieldType.dtfString));

		cultureTable.fieldDefs.add(new FieldDef("LEVBLOCDETEXTE", FieldType.dtfString, new FieldListener() {
			@Override
			public void onFieldChanged(Context context) {
				super.onFieldChanged(context);
				DataField cultureLevText = cultureTable.getField("LEVBLOCDETEXTE");
				// Same guard for the text block: an empty value is not copied, so the event keeps
				// its earlier text.
				if (cultureLevText.isEmpty() || cultureLevText.getText().equals(""))
					return;
				refreshEvent();
				eventTable.getField("LEVBLOCDETEXTE").setInputText(cultureLevText.getDisplayText());
			}
		}));

	}

	@Override
	protected void initEventExtras() {
		eventTable.fieldDefs.add(new FieldDef("LEVTYPEOPCULTURECODE", FieldType.dtfString));
		eventTable.fieldDefs.add(new FieldDef("LEVBLOCDETEXTE", FieldType.dtfString));
		// Registering both columns in insertFields and updateFields puts the values copied by the
		// listeners among the event's saved columns.
		eventTable.insertFields = AppUtils.concatArrays(eventTable.insertFields, new String[] { "LEVTYPEOPCULTURECODE", "LEVBLOCDETEXTE" });
		eventTable.updateFields = AppUtils.concatArrays(eventTable.updateFields, new String[] { "LEVTYPEOPCULTURECODE", "LEVBLOCDETEXTE" });
	}

	@Override
	protected void recalcQuantity(String changed) {
		super.recalcQuantity(changed);
		// Le champ nombre unités est renseigné uniquement en cas de saisie de la quantité
		if (changed.equals("TotalQty")) {
			eventTable.edit();
			// skipRecalc stays true only while the event fields below are written, and is lowered
			// again before returning.
			skipRecalc = true;
			float qte = eventTable.getField("LEVQUANTITE").getFloat();
			float qteUnite = eventTable.getField("LEVQTEPARUNITE").getFloat();

			// A per-unit quantity of 0 is replaced by 1, both in the field and locally, so the
			// division below has a nonzero divisor; quantity 10 then gives 10 units.
			if (qteUnite == 0) {
				eventTable.getField("LEVQTEPARUNITE").setFloat(1);
				qteUnite = 1;
			}

			// Units = quantity / per-unit quantity, passed through roundTo4; for example 10 / 4
			// stores 2.5.
			eventTable.getField("LEVNBRUNIT").setFloat(roundTo4(qte / qteUnite));
			skipRecalc = false;
		}
	}

}

/*
 * Specialises the lot-stock base screen for control follow-up events. New events get the control
 * follow-up type, the operation code is checked against TYPEOPERATIONCULTURE, and the code and
 * text block typed on the culture row are copied into the current event. Before an event is saved,
 * its quantities and date go onto the culture row when the event is at least as recent as the
 * culture's stored follow-up date. After a stock recalculation, changed LOTSTOCK columns are
 * written straight to the database and their flags cleared.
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

public class ControlFollowUp extends LotStockBase {

	/**
	 * Builds the dataset that loadImages fills; its one column, IMAPATH, matches the single column
	 * that query selects.
	 */
	private void initImages() {
		images = new ClientDataSet(context);

		images.fieldDefs.add(new FieldDef("IMAPATH", FieldType.dtfString));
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

			// Only rows not newly added that have a flag equal to exactly 1 are written; a row
			// with just IsCommentModified = 1 yields a one-column STOCOMMENT update.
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

				// Flags are cleared in memory only after the database update and only for columns
				// that were written, so the row is skipped on the next pass unless a flag is
				// raised again.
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

	/**
	 * True when at least one TYPEOPERATIONCULTURE row has this PARCODEPARAM; the code is bound as
	 * a parameter and the cursor is closed whatever the outcome.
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
	 * With an event selected the filter keeps only that id, e.g. selectedIndex 42 gives ' AND
	 * LEVIDLIGEVENEMENT = 42'; -1 means none, so events with LEVVALIDITY 3 are kept. The leading
	 * AND appends to an existing WHERE clause.
	 */
	@Override
	protected String getEventFilter() {
		if (selectedIndex != -1) {
			return " AND LEVIDLIGEVENEMENT = " + selectedIndex;
		} else {
			return " AND LEVVALIDITY = 3";
		}
	}

	/**
	 * Same choice as getEventFilter, but opening with WHERE so it starts the clause.
	 */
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
		// Set after the base class has created the event row, so the localised control follow-up
		// label is what LEVTYPE holds afterwards.
		eventTable.getField("LEVTYPE").setInputText(resources.getString(R.string.lab_LevTypeSuiviControle));
	}

	@Override
	protected void onBeforeEventSave() {
		super.onBeforeEventSave();
		// The culture row takes this event's values when it has no follow-up date yet or its date
		// compares less than or equal to LEVDATE; an equal date also overwrites, while an older
		// event changes nothing and nothing is posted.
		if (cultureTable.getField("CULDATESUIVICONTROLE").getValue() == null || cultureTable.getField("CULDATESUIVICONTROLE").getValue().compareTo(eventTable.getField("LEVDATE").getValue()) <= 0) {
			cultureTable.getField("CULQTESUIVICONTROLE").setFloat(eventTable.getField("LEVQUANTITE").getFloat());
			cultureTable.getField("CULNBRUNITSUIVICONTROLE").setFloat(eventTable.getField("LEVNBRUNIT").getFloat());
			cultureTable.getField("CULQTEPARUNITESUIVICONTROLE").setFloat(eventTable.getField("LEVQTEPARUNITE").getFloat());
			cultureTable.getField("CULDATESUIVICONTROLE").setString(eventTable.getField("LEVDATE").getValue());
			cultureTable.post();
		}
	}

	@Override
	protected void validateExtra() throws ValidationException2 {
		String code = eventTable.getField("LEVTYPEOPCULTURECODE").getDisplayText();
		// An empty or null code passes; any other code must exist in TYPEOPERATIONCULTURE,
		// otherwise saving stops with the localised message.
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

	public void loadImages() {
		// images is emptied first, so with no event rows it ends up empty instead of keeping the
		// previous event's paths.
		images.clear();
		if (eventTable.getRowCount() != 0) {
			String sql = " SELECT IMAPATH FROM IMAGE ";
			sql += " INNER JOIN ";
			sql += " LIGEVTILINK";
			sql += " ON ";
			sql += " IMAGE.IMANOIMAGE = LIGEVTILINK.LILNOIMAGE ";
			sql += " WHERE LILIDLIGEVENEMENT = ";
			// The id comes from the event row eventTable is currently on, so move to the wanted
			// event first; paths come back in LILNOLIGEVTILINK order.
			sql += eventTable.getField("LEVIDLIGEVENEMENT").getInt();
			sql += " ORDER BY LILNOLIGEVTILINK ASC";
			images.openQuery(sql);
		}
	}

	public ClientDataSet images;

	public ControlFollowUp(Context context) {
		super(context);
		initImages();
	}

	@Override
	protected void initCultureExtras() {
		String[] cultureFields = new String[] { "CULQTESUIVICONTROLE", "CULNBRUNITSUIVICONTROLE", "CULQTEPARUNITESUIVICONTROLE", "CULDATESUIVICONTROLE" };
		// These columns are added to updateFields alongside their definitions below, so the values
		// set in onBeforeEventSave are among the culture row's update columns.
		cultureTable.updateFields = AppUtils.concatArrays(cultureTable.updateFields, cultureFields);
		cultureTable.fieldDefs.add(new FieldDef("CULQTESUIVICONTROLE", FieldType.dtfFloat));
		cultureTable.fieldDefs.add(new FieldDef("CULNBRUNITSUIVICONTROLE", FieldType.dtfFloat));
		cultureTable.fieldDefs.add(new FieldDef("CULQTEPARUNITESUIVICONTROLE", FieldType.dtfFloat));
		cultureTable.fieldDefs.add(new FieldDef("CULDATESUIVICONTROLE", FieldType.dtfDate));

		cultureTable.fieldDefs.add(new FieldDef("LEVTYPEOPCULTURECODE", FieldType.dtfString, new FieldListener() {
			@Override
			public void onFieldChanged(Context context) {
				super.onFieldChanged(context);
				// A change of operation code on the culture row refreshes the event, copies the
				// code into it even when empty, and fills TYPE_OPCULTURE_DES with the code's
				// label.
				refreshEvent();
				DataField opCultureCode = cultureTable.getField("LEVTYPEOPCULTURECODE");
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
				refreshEvent();
				eventTable.getField("LEVBLOCDETEXTE").setInputText(cultureTable.getField("LEVBLOCDETEXTE").getDisplayText());
			}
		}));
	}

	@Override
	protected void initEventExtras() {
		eventTable.fieldDefs.add(new FieldDef("LEVTYPEOPCULTURECODE", FieldType.dtfString));
		eventTable.fieldDefs.add(new FieldDef("LEVBLOCDETEXTE", FieldType.dtfString));
		// Both columns join insertFields and updateFields so the values copied from the culture
		// row are part of the event's insert and update columns.
		eventTable.insertFields = AppUtils.concatArrays(eventTable.insertFields, new String[] { "LEVTYPEOPCULTURECODE", "LEVBLOCDETEXTE" });
		eventTable.updateFields = AppUtils.concatArrays(eventTable.updateFields, new String[] { "LEVTYPEOPCULTURECODE", "LEVBLOCDETEXTE" });
	}

	@Override
	protected void recalcQuantity(String changed) {
		super.recalcQuantity(changed);
		recalcEventFromCounts(changed);
	}
}

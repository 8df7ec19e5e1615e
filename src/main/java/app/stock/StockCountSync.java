/*
 * Adapts the lot-stock base to stock counts, with each method overriding a LotStockBase hook. The
 * overrides choose which event line is shown and tag new events as counting events. They turn the
 * counted quantity into an adjustment and write each row to LOTSTOCK and MVTSTOCK. validateExtra
 * stores the previous adjustment in rowIndex, and onBeforeEventSave reads it to move CULQTE to the
 * counted value. onQtyRefresh keeps the per-row split consistent with a total rounded by unit.
 */
package app.stock;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import data.AppConfig;
import dataset.ClientDataSet;
import dataset.Record;
import fr.ralrevex.android.hm1.R;
import app.util.AppUtils;

public class StockCountSync extends LotStockBase implements Serializable {

	public StockCountSync(Context context) {
		super(context);
	}


	@Override
	protected String getEventFilter() {
		String addFilter = "";
		
		if (selectedIndex != -1) {
			addFilter += " AND LEVIDLIGEVENEMENT = " + selectedIndex;
		} else {
			String sql = "SELECT LEVTYPE, LEVIDLIGEVENEMENT FROM LIGEVENEMENT WHERE " +
					"LEVCULCODE = " + cultureTable.getField("CULCODE").asInt() + " AND LEVVALIDITY != 2 ORDER BY " +
					"LEVIDLIGEVENEMENT DESC LIMIT 1";
			int idLigEvent = 0;
			Cursor c = database().rawQuery(sql, null);
			try {
				if (c.moveToNext() && c.getString(0).equals(resources.getString(R.string.lab_LevTypeCounting))) {
					idLigEvent = c.getInt(1);
				}
			} finally {
				c.close();
			}
			if (idLigEvent != 0) {
				addFilter += " AND LEVIDLIGEVENEMENT = " + idLigEvent;
			} else {
				addFilter += " AND LEVVALIDITY = 3"; 
			}
		}
		
		return addFilter;
	}
	
	
	@Override
	protected String getCultureFilter(String culCode) {
		String cultureFilter = "";
		
		if (selectedIndex != -1) {
			cultureFilter = " WHERE LEVIDLIGEVENEMENT = " + selectedIndex; 
		} else {
			String sql = "SELECT LEVTYPE, LEVIDLIGEVENEMENT FROM LIGEVENEMENT WHERE LEVCULCODE = " + 
					culCode + " AND LEVVALIDITY != 2 ORDER BY LEVIDLIGEVENEMENT DESC LIMIT 1";
			int idLigEvent = 0;
			Cursor c = database().rawQuery(sql, null);
			try {
				if (c.moveToNext() && c.getString(0).equals(resources.getString(R.string.lab_LevTypeCounting))) {
					idLigEvent = c.getInt(1);
				}
			} finally {
				c.close();
			}
			
			if (idLigEvent != 0) {
				cultureFilter = " WHERE LEVIDLIGEVENEMENT = " + idLigEvent;
			} else {
				cultureFilter = " WHERE LEVVALIDITY = 3";
			}
		}
		
		return cultureFilter;
	}


	@Override
	protected void onStockRecalculated() {
		stockTable.first();
		while (!stockTable.isEof()) {
			int isNewDateModified = stockTable.getField("IsDateModified").asInt();
			int isNewCommentModified = stockTable.getField("IsCommentModified").asInt();
			int isNewLineAdded = stockTable.getField("IsNewLineAdded").asInt();
			int isNewPriorityModified = stockTable.getField("IsPriorityModified").asInt();
			int isNewCriteriaModified = stockTable.getField("IsCriteriaModified").asInt();
			
			//Calculer QteMouv = QteSach - STOSTOKPHYSIQUE + QteAjust
			stockTable.edit();
			int qteSach = stockTable.getField("NewQty").asInt();
			int stoStockPhysique = stockTable.getField("STOSTOCKPHYSIQUE").asInt();
			int qteAjust = stockTable.getField("MVSADJUSTQTY").asInt();
			
			//Dans le cas ou il ya Unite 1 on ajoute(à l'ajustement) la Qte Previ
			int qteMouv = qteSach - stoStockPhysique + qteAjust;
			if (subtractUl1) {
				qteMouv += stockTable.getField("STOUL1PREPAREDQTY").asInt();
			}
			
			stockTable.getField("MVSADJUSTQTY").setInt( qteMouv);
			int newStoStockPhysique = stockTable.getField("STOSTOCKPHYSIQUE").asInt()
					- qteAjust + stockTable.getField("MVSADJUSTQTY").asInt();
			boolean isModifiedStock = stockTable.getField("STOSTOCKPHYSIQUE").asInt() != newStoStockPhysique;
			
			//Modifier ou ajouter une ligne dans la table "LOTSTOCK"
			if (isNewLineAdded == 0) {
				if (isNewDateModified == 1 || isNewCommentModified == 1 || isNewPriorityModified == 1
						|| isModifiedStock || isNewCriteriaModified == 1) {
					ContentValues values = new ContentValues();
					if (isNewDateModified == 1) {
						values.put("STOBEGINDATEAVAILABLE", stockTable.getField("STOBEGINDATEAVAILABLE").asDate());
					}
					if (isNewCommentModified == 1) {
						values.put("STOCOMMENT", stockTable.getField("STOCOMMENT").asString());
					}
					if ( isModifiedStock ) {
						values.put("STOSTOCKPHYSIQUE", newStoStockPhysique);
					}
					if ( isNewPriorityModified == 1 ) {
						values.put("STOPRIORITY", stockTable.getField("STOPRIORITY").asInt());
					}
					
					if (isNewCriteriaModified == 1) {
						values.put("STOCRITERIA1", stockTable.getField("STOCRITERIA1").asString());
						values.put("STOCRITERIA2", stockTable.getField("STOCRITERIA2").asString());
						values.put("STOCRITERIA3", stockTable.getField("STOCRITERIA3").asString());
						values.put("STOCRITERIA4", stockTable.getField("STOCRITERIA4").asString());
						values.put("STOCRITERIA5", stockTable.getField("STOCRITERIA5").asString());
					}
					database().update("LOTSTOCK", values, "STOIDLOTSTOCK = ?",
							new String[]{stockTable.getField("STOIDLOTSTOCK").asString()});

					//modifier la qté et incrimenter la qteMouv dans la table stockTable
					stockTable.edit();
					if (isNewDateModified == 1) {
						stockTable.getField("IsDateModified").setInt(0);
					}
					if (isNewCommentModified == 1) {
						stockTable.getField("IsCommentModified").setInt(0);
					}
					if (isNewPriorityModified == 1) {
						stockTable.getField("IsPriorityModified").setInt(0);
					}
					if (isNewCriteriaModified == 1) {
						stockTable.getField("IsCriteriaModified").setInt(0);
					}
					stockTable.getField("STOSTOCKPHYSIQUE").setInt(newStoStockPhysique);
					stockTable.getField("SPhysiqueHorsUL1").setInt(newStoStockPhysique -
							stockTable.getField("STOUL1PREPAREDQTY").asInt());
					stockTable.post();
				}
			} else {
				// A lot added during the count is inserted with every column, and insertOrThrow
				// throws if the insert fails. IsNewLineAdded is then reset, so later passes take
				// the update branch.
				ContentValues values = new ContentValues();
				values.put("STOIDLOTSTOCK", stockTable.getField("STOIDLOTSTOCK").asInt());
				values.put("STONOARTICLE", stockTable.getField("STONOARTICLE").asInt());
				values.put("STOCULCODE", stockTable.getField("STOCULCODE").asString());
				values.put("STODESIGNATION", stockTable.getField("STODESIGNATION").asString());
				values.put("STOSTOCKPHYSIQUE", newStoStockPhysique);
				values.put("STOTEMPNEWLOT", stockTable.getField("STOTEMPNEWLOT").asInt());
				values.put("STOCREATOR", stockTable.getField("STOCREATOR").asString());
				values.put("STOENTRYDATE", stockTable.getField("STOENTRYDATE").asDate());
				values.put("STOBEGINDATEAVAILABLE", stockTable.getField("STOBEGINDATEAVAILABLE").asDate());
				values.put("STOCOMMENT", stockTable.getField("STOCOMMENT").asString());
				values.put("STOPRIORITY", stockTable.getField("STOPRIORITY").asInt());
				values.put("STOCRITERIA1", stockTable.getField("STOCRITERIA1").asString());
				values.put("STOCRITERIA2", stockTable.getField("STOCRITERIA2").asString());
				values.put("STOCRITERIA3", stockTable.getField("STOCRITERIA3").asString());
				values.put("STOCRITERIA4", stockTable.getField("STOCRITERIA4").asString());
				values.put("STOCRITERIA5", stockTable.getField("STOCRITERIA5").asString());
				database().insertOrThrow("LOTSTOCK", null, values);
				
				stockTable.edit();
				stockTable.getField("IsNewLineAdded").setInt(0);
				stockTable.getField("STOSTOCKPHYSIQUE").setInt(newStoStockPhysique);
				stockTable.getField("SPhysiqueHorsUL1").setInt(newStoStockPhysique -
						stockTable.getField("STOUL1PREPAREDQTY").asInt());
				stockTable.post();
			}
			
			//check ability to update or insert new lines in the table MVSTOCK
			String idMvtStock = stockTable.getField("MVSIDMVTSTOCK").asString();
			// If the row already carries a movement id, its MVTSTOCK line is rewritten. Otherwise
			// a new id comes from nextId for the current user and is inserted. That id is written
			// back to the row, so repeated saves keep one movement per row.
			boolean okToUpdateMVTSTOCK = (idMvtStock != null && !idMvtStock.equals(""));
			
			//Table "MVTSTOCK"
			ContentValues values = new ContentValues();
			values.put("MVSLOTSTOCK", stockTable.getField("STOIDLOTSTOCK").asInt());
			// Both movement dates come from the event's LEVDATE.
			String eventdate = eventTable.getField("LEVDATE").asString();
			values.put("MVSDATEENTRY", eventdate);
			values.put("MVSDATEMVT", eventdate);
			values.put("MVSIDLIGEVENEMENT", eventTable.getField("LEVIDLIGEVENEMENT").asInt());
			values.put("MVSCOUNTQUANTITY", stockTable.getField("NewQty").asInt());
			values.put("MVSADJUSTQTY", stockTable.getField("MVSADJUSTQTY").asInt());
			values.put("MVSTYPEMOUVEMENT", resources.getString(R.string.Const_Adjustment_Movement));
			values.put("MVSCREATOR", userName);
			
			if (okToUpdateMVTSTOCK) {
				database().update("MVTSTOCK", values, "MVSIDMVTSTOCK = ?", new String[]{idMvtStock});
			} else {
				int noMvt = nextId("MVTSTOCK", "MVSIDMVTSTOCK",
						AppConfig.getInstance(context).getCurrentUser().getId());
				values.put("MVSIDMVTSTOCK", noMvt);

				long l = database().insertOrThrow("MVTSTOCK", null, values);

				System.out.println("lNoMvt = " + noMvt + " AND l = " + l);
				stockTable.edit();
				stockTable.getField("MVSIDMVTSTOCK").setString(String.valueOf(noMvt));
				stockTable.post();
			}

			stockTable.next();
		}
	}
	

	@Override
	protected void createEvent() {
		// Tagging the event with the counting label lets getEventFilter and getCultureFilter pick
		// it later as the newest counting line.
		super.createEvent();
		eventTable.getField("LEVTYPE").setString(resources.getString(R.string.lab_LevTypeCounting));
	}


	@Override
	protected void onBeforeEventSave() {
		cultureTable.getField("CULNBPARUNITE").setValue(cultureTable.getField("QutParUnite").asInt());
		cultureTable.getField("CULNBUNITE").setValue(cultureTable.getField("NbreUnite").asFloat());
		int qty = cultureTable.getField("CULQTE").asInt();
		int adjust = eventTable.getField("LEVQTEAJUST").asInt();
		int newQty = qty - rowIndex + adjust;
		cultureTable.getField("CULQTE").setInt(newQty);
		cultureTable.getField("QteRestanteHorsUL1").setInt(newQty -
				(int)stockTable.sumField("STOUL1PREPAREDQTY"));
		cultureTable.post();
	}


	@Override
	protected void validateExtra() {
		// Keeps the adjustment entered so far in rowIndex. LEVQTEAJUST then becomes that
		// adjustment plus LEVQUANTITE, plus the prepared UL1 sum when subtractUl1 is set, minus
		// CULQTE.
		int qte = eventTable.getField("LEVQTEAJUST").asInt();
		rowIndex = qte;
		if (subtractUl1) {
			qte += eventTable.getField("LEVQUANTITE").asInt();
			qte += (int)stockTable.sumField("STOUL1PREPAREDQTY");

			qte = qte - cultureTable.getField("CULQTE").asInt();
		} else {
			qte += eventTable.getField("LEVQUANTITE").asInt();
			qte = qte - cultureTable.getField("CULQTE").asInt();
		}

		eventTable.getField("LEVQTEAJUST").setInt(qte);
	}
	
	
	@Override
	protected void onQtyRefresh() {
		int qte = eventTable.getField("LEVQUANTITE").asInt();
		float nbrUnit = eventTable.getField("LEVNBRUNIT").asFloat();
		float qteUnit = eventTable.getField("LEVQTEPARUNITE").asFloat();
		
		// A zero unit count clears fresh and returns before the division below. A unit size of 1
		// or a zero quantity returns without touching the rows or Sum_Qty.
		if (nbrUnit == 0) {// division by 0
			fresh = false;
			return;
		}

		if(qteUnit==1 || qte==0){
			return;
		}

		// Rebuilds the total from the per-unit quantity rounded to four decimals, then rounds that
		// total to an integer. delta is how far the total drifts from LEVQUANTITE.
		float sumQty = AppUtils.roundFloat((float)qte / nbrUnit, 4) * nbrUnit;
		int sumQtyRounded = (int)AppUtils.roundFloat(sumQty, 0);
		int delta = sumQtyRounded - qte;
		readOnly = delta != 0;

		//get the max %
		if (readOnly) {
			int times = stockTable.size();
			int maxLine = -1;
			float maxPercent = -1;
			while (--times >= 0) {
				Record record = stockTable.get(times);

				if (record.getField("IsQtyModified").asInt() == 1) { // ever modified
					continue;
				}

				float percent = record.getField("PERCENT").asFloat();
				if (percent > maxPercent) {
					maxPercent = percent;
					maxLine = times;
				}
			}

			if (maxLine != -1) {
				int oldRow = stockTable.getRowIndex();
				stockTable.goTo(maxLine);
				stockTable.edit();
				stockTable.getField("NewQty").setInt(stockTable.getField("NewQty").asInt() + delta);
				stockTable.post();
				stockTable.goTo(oldRow);
			}
		}

		// Enters edit mode only from browse state, so an edit already in progress is kept.
		if (sumTable.getState() == ClientDataSet.EditState.BROWSE) {
			sumTable.edit();
		}
		sumTable.getField("Sum_Qty").setInt(sumQtyRounded);
		sumTable.post();

		readOnly = false;
	}


	@Override
	protected void recalcQuantity(String fieldName) {
		super.recalcQuantity(fieldName);
		recalcEventFromCounts(fieldName);
	}
}

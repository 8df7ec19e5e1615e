/*
 * Records a loss or exit movement on a culture and spreads it over the culture's stock lots,
 * keeping the culture quantity, the event quantities and each lot's physical stock in step. The
 * movement type given at construction picks the event label, the movement constant, the validation
 * messages and whether LEVQTEPERTE or LEVQTESORTIE receives the moved quantity. The work sits in
 * overridden hooks: the two filters choose which event to reopen, createEvent captures the
 * pre-event culture quantity, validateExtra and onBeforeEventSave check and apply it, and
 * onStockRecalculated writes LOTSTOCK and MVTSTOCK rows. When viable quantity entry is enabled,
 * extra fields and listeners link lot viable quantities, the event's viable quantity and units,
 * and the moved quantity. The silent and applyingViable flags keep these updates from overwriting
 * each other.
 */
package app.stock;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import app.culture.ScanPreferences;
import data.AppConfig;
import dataset.ClientDataSet;
import dataset.FieldDef;
import dataset.Record;
import fr.ralrevex.android.hm1.R;
import listeners.FieldListener;
import app.movement.MovementType;
import app.util.AppUtils;
import exceptions.ValidationException2;

public class StockAdjustment extends LotStockBase implements Serializable {
    // * Movement type changes behaviour:
    // * - Loss uses loss quantity field and Const_Adjustment_Loss
    // * - Sortie uses sortie quantity field and Const_Adjustment_Sortie
    private MovementType type;
    /**
     * When set, a change to LEVQTEVIABLE leaves LEVQUANTITE untouched. A lot's
     * LotStockNewQtyViable change is also applied even when IsLotQtyViableModified is not 1.
     */
    private boolean silent;

    /**
     * True while the LotStockNewQtyViable listener pushes the lot sum into the event; onQtyChanged
     * checks it so that it does not rewrite lot viable quantities during that step.
     */
    private boolean applyingViable;

    //* Culture quantity before the event, upper bound of the moved quantity
    private int initialQty;
    //* Controls if we update LEVQTEPERTE or LEVQTESORTIE

    private String qtyFieldName;

    /**
     * Adds the per-lot viable quantity column and its modified flag; only called when viable
     * quantity entry is enabled, from initStockExtras.
     */
    private void addLotStockFields() {
        stockTable.fields.add(new FieldDef("IsLotQtyViableModified", FieldDef.FieldType.dtfInteger));
        stockTable.fields.add(new FieldDef("LotStockNewQtyViable", FieldDef.FieldType.dtfInteger, new FieldListener() {
            @Override
            public String onRead(String text, Record r) {
                // Empty values are read as "0"
                return ((text != null) && (!text.equals("")) ? text : "0");
            }

            @Override
            public String onWrite(String text) {
                // Empty values are written as "0"
                return ((text != null) && (!text.equals("")) ? text : "0");
            }

            @Override
            public void onChanged(Context context) {
                super.onChanged(context);
                // Returns early on changes that are not flagged as user edits, unless silent.
                // Values written by onQtyChanged set no flag, so they do not feed back into the
                // event.
                if ((stockTable.getField("IsLotQtyViableModified").getInt() != 1) && (!silent)) {
                    return;   
                }
                if (stockTable.getState() == ClientDataSet.EditState.BROWSE) {
                    stockTable.edit();
                }
                // The flag is cleared before the update, so further writes to this field during
                // the steps below take the early return.
                stockTable.getField("IsLotQtyViableModified").setInt(0);
                applyingViable = true;
                // Sums every lot row, so lots holding 40 and 60 viable give the event a viable
                // quantity of 100.
                int newQtyViable = (int) stockTable.sumField("LotStockNewQtyViable");
                refreshEvent();
                // LEVQTEVIABLE has its own listener in addViableLevelFields, which copies the
                // value to the culture and, unless silent, recomputes LEVQUANTITE.
                eventTable.getField("LEVQTEVIABLE").setInt(newQtyViable);
                eventTable.getField("LEVCONSOARECALCULER").setInt(1);
                //* Put the stock table back in edit state after refreshEvent.
                stockTable.edit();
                applyingViable = false;
            }

            ;


        }));
    }

    public StockAdjustment(Context context, MovementType type) {
        super(context);
        this.type = type;
        // Any type other than PERTE stores its quantity in LEVQTESORTIE.
        if (type == MovementType.PERTE)
            qtyFieldName = "LEVQTEPERTE";
        else
            qtyFieldName = "LEVQTESORTIE";
    }

    /**
     * Returns an SQL condition starting with AND. It uses the selected event id when selectedIndex
     * is set. Otherwise it uses the culture's newest event whose LEVVALIDITY is not 2, but only if
     * that event's LEVTYPE matches this movement type.
     */
    @Override
    protected String getEventFilter() {
        String select;
        String filter;
        if (selectedIndex != -1) {
            filter = " AND LEVIDLIGEVENEMENT = " + selectedIndex;
        } else {
            // Only the single newest event is checked; if it belongs to the other type, no older
            // event is reused and the LEVVALIDITY = 3 condition applies.
            select = "SELECT LEVTYPE, LEVIDLIGEVENEMENT FROM LIGEVENEMENT WHERE LEVCULCODE = " + cultureTable.getField("CULCODE").getInt()
                    + " AND LEVVALIDITY != 2 ORDER BY LEVIDLIGEVENEMENT DESC LIMIT 1";
            int idLigEvenement = 0;
            Cursor c = getDatabase().rawQuery(select, null);
            try {
                if (c.moveToNext()) {
                    String type = c.getString(0);
                    //* Find refreshable event.
                    if ((this.type == MovementType.PERTE) && (type.equals(resources.getString(R.string.lab_LevTypeLoss)))) {
                        idLigEvenement = c.getInt(1);
                    } else if ((this.type == MovementType.SORTIE) && (type.equals(resources.getString(R.string.lab_LevTypeSortie)))) {
                        idLigEvenement = c.getInt(1);
                    }
                }
            } finally {
                if (c != null) c.close();
            }
            if (idLigEvenement != 0) {
                //* Refreshable/editable event for this culture / type.
                filter = " AND LEVIDLIGEVENEMENT = " + idLigEvenement;
            } else {
                //* No refreshable event: filter on LEVVALIDITY = 3.
                filter = " AND LEVVALIDITY = 3";
            }
        }
        return filter;
    }

    /**
     * Same lookup as getEventFilter, but it takes the culture code as an argument and returns a
     * WHERE clause instead of an AND clause.
     */
    @Override
    protected String getCultureFilter(String culCode) {
        //* Find if last LIGEVENEMENT is refreshable for this culture / type.
        String filter;
        if (selectedIndex != -1) {
            filter = " WHERE LEVIDLIGEVENEMENT = " + selectedIndex;
        } else {
            String select = "SELECT LEVTYPE, LEVIDLIGEVENEMENT FROM LIGEVENEMENT WHERE LEVCULCODE = " + culCode
                    + " AND LEVVALIDITY != 2 ORDER BY LEVIDLIGEVENEMENT DESC LIMIT 1";
            int idLigEvenement = 0;
            Cursor c = getDatabase().rawQuery(select, null);
            try {
                if (c.moveToNext()) {
                    String type = c.getString(0);
                    //* Find refreshable event.
                    if ((this.type == MovementType.PERTE) && (type.equals(resources.getString(R.string.lab_LevTypeLoss)))) {
                        idLigEvenement = c.getInt(1);
                    } else if ((this.type == MovementType.SORTIE) && (type.equals(resources.getString(R.string.lab_LevTypeSortie)))) {
                        idLigEvenement = c.getInt(1);
                    }
                }
            } finally {
                if (c != null) c.close();
            }

            if (idLigEvenement != 0) {
                //* Refreshable/editable event for this culture / type.
                filter = " WHERE LEVIDLIGEVENEMENT = " + idLigEvenement;
            } else {
                //* No refreshable event: filter on LEVVALIDITY = 3.
                filter = " WHERE LEVVALIDITY = 3";
            }
        }
        return filter;
    }

    /**
     * Walks every lot row. For each lot it first writes changed lot fields to LOTSTOCK, then
     * inserts or updates that lot's MVTSTOCK line for the current event.
     */
    @Override
    protected void onStockRecalculated() {
        stockTable.first();
        while (!stockTable.isEof()) {
            boolean dataChanged = false;
            int hasDateChanged = stockTable.getField("IsDateModified").getInt();
            int hasCommentChanged = stockTable.getField("IsCommentModified").getInt();
            int hasPriorityChanged = stockTable.getField("IsPriorityModified").getInt();
            int hasCriteriaChanged = stockTable.getField("IsCriteriaModified").getInt();
            int idLotStock = stockTable.getField("STOIDLOTSTOCK").getInt();
            int idEvt = eventTable.getField("LEVIDLIGEVENEMENT").getInt();
            // Physical stock plus the quantity already counted for this event
            int adjustedStock = readCountQuantity(idLotStock, idEvt) + stockTable.getField("STOSTOCKPHYSIQUE").getInt();
            int newQty = stockTable.getField("NewQty").getInt();
            // Adding back the count already stored for this event undoes an earlier save before
            // the new quantity is subtracted. For example, physical 70, a stored count of 30 and
            // NewQty 25 give 100 - 25 = 75, not 45. A zero sum skips the subtraction and marks no
            // change.
            if ((adjustedStock != 0)) {
                adjustedStock = adjustedStock - newQty;
                dataChanged = adjustedStock != stockTable.getField("STOSTOCKPHYSIQUE").getInt();
            }
            // Only columns whose modified flag is 1 go into the update, plus the physical stock
            // when it changed.
            if ((hasDateChanged == 1) || (hasCommentChanged == 1) || (hasPriorityChanged == 1) || (dataChanged) || (hasCriteriaChanged == 1)) {
                //* Update Lotstock

                ContentValues values = new ContentValues();
                // * Fill values
                if (hasDateChanged == 1) {
                    values.put("STOBEGINDATEAVAILABLE", stockTable.getField("STOBEGINDATEAVAILABLE").getDate());
                }
                if (hasCommentChanged == 1) {
                    values.put("STOCOMMENT", stockTable.getField("STOCOMMENT").getString());
                }
                if (dataChanged) {
                    values.put("STOSTOCKPHYSIQUE", adjustedStock);
                }
                if (hasPriorityChanged == 1) {
                    values.put("STOPRIORITY", stockTable.getField("STOPRIORITY").getInt());
                }
                if (hasCriteriaChanged == 1) {
                    values.put("STOCRITERIA1", stockTable.getField("STOCRITERIA1").getString());
                    values.put("STOCRITERIA2", stockTable.getField("STOCRITERIA2").getString());
                    values.put("STOCRITERIA3", stockTable.getField("STOCRITERIA3").getString());
                    values.put("STOCRITERIA4", stockTable.getField("STOCRITERIA4").getString());
                    values.put("STOCRITERIA5", stockTable.getField("STOCRITERIA5").getString());
                }

                // The update is keyed on the lot id read from the row as a string.
                getDatabase().update("LOTSTOCK", values, "STOIDLOTSTOCK = ?",
                        new String[]{stockTable.getField("STOIDLOTSTOCK").getString()});

                // Mirrors the saved values in the in-memory row and clears the flags, so the next
                // pass does not write them again.
                stockTable.edit();
                if (hasDateChanged == 1) {
                    stockTable.getField("IsDateModified").setInt(0);
                }
                if (hasCommentChanged == 1) {
                    stockTable.getField("IsCommentModified").setInt(0);
                }
                if (hasPriorityChanged == 1) {
                    stockTable.getField("IsPriorityModified").setInt(0);
                }
                if (hasCriteriaChanged == 1) {
                    stockTable.getField("IsCriteriaModified").setInt(0);
                }
                stockTable.getField("STOSTOCKPHYSIQUE").setInt(adjustedStock);
                stockTable.post();

            }

            // A non-empty MVSIDMVTSTOCK means this lot already has a movement line from an earlier
            // save, and that line is updated rather than duplicated.
            String idMvt = stockTable.getField("MVSIDMVTSTOCK").getString();
            boolean update = false;
            if ((idMvt != null) && (!idMvt.equals(""))) {
                update = true;
            }
            ContentValues values = new ContentValues();
            values.put("MVSLOTSTOCK", idLotStock);
            values.put("MVSDATEENTRY", eventTable.getField("LEVDATE").getString());
            values.put("MVSDATEMVT", eventTable.getField("LEVDATE").getString());
            values.put("MVSIDLIGEVENEMENT", idEvt);
            if (type == MovementType.PERTE) {
                values.put("MVSTYPEMOUVEMENT", resources.getString(R.string.Const_Adjustment_Loss));
            } else {
                values.put("MVSTYPEMOUVEMENT", resources.getString(R.string.Const_Adjustment_Sortie));
            }
            // Exit and count quantities both carry NewQty; the count is the value
            // readCountQuantity reads back on the next save to undo this one.
            values.put("MVSADJUSTQTY", 0);
            values.put("MVSEXITQTY", newQty);
            values.put("MVSCOUNTQUANTITY", newQty);
            if (ScanPreferences.isViableQuantityEntryEnabled(context)) {
                values.put("MVSCOUNTQUANTITYVIABLE", stockTable.getField("LotStockNewQtyViable").getInt());
            }
            values.put("MVSCREATOR", userName);
            if (update) {
                getDatabase().update("MVTSTOCK", values, "MVSIDMVTSTOCK = ?",
                        new String[]{idMvt});
            } else {
                // Insert a new stock movement
                int idMvtStock = nextId("MVTSTOCK","MVSIDMVTSTOCK", AppConfig.getInstance(context).getCurrentUser().getId());
                values.put("MVSIDMVTSTOCK", idMvtStock);
                getDatabase().insertOrThrow("MVTSTOCK", null, values);
                
                // Storing the new id back in the row sends any later pass for this lot down the
                // update branch.
                stockTable.edit();
                stockTable.getField("MVSIDMVTSTOCK").setString(String.valueOf(idMvtStock));
                stockTable.post();
            }
            stockTable.next();
        }
    }

    /**
     * Returns MVSCOUNTQUANTITY of the first movement found for this lot and event, or 0 when there
     * is none.
     */
    private int readCountQuantity(int stockId, int idEvt) {
        String select;
        int result = 0;
        select = "SELECT MVSCOUNTQUANTITY FROM MVTSTOCK WHERE MVSLOTSTOCK = " + stockId + " AND MVSIDLIGEVENEMENT = " + idEvt;
        Cursor c = getDatabase().rawQuery(select, null);
        try {
            if (c.moveToNext()) {
                result = c.getInt(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * The loss type gives the loss constant; every other type gives the exit constant.
     */
    @Override
    protected String getAdjustmentMovementType() {
        if (type == MovementType.PERTE) {
            return resources.getString(R.string.Const_Adjustment_Loss);
        }
        return resources.getString(R.string.Const_Adjustment_Sortie);
    }

    @Override
    protected void onQtyChanged(int totalQty) {
        super.onQtyChanged(totalQty);
        //* When viable entry is enabled, the lot's LotStockNewQtyViable is set to its
        // share (PERCENT) of the culture quantity minus the moved quantity.
        if (ScanPreferences.isViableQuantityEntryEnabled(context) && (!applyingViable)) {
            int cultureQty = cultureTable.getField("CULQTE").getInt();
            float percent = stockTable.getField("PERCENT").getFloat();
            // For example, CULQTE 200 and PERCENT 25 give a base of 50, and a moved quantity of 10
            // leaves 40 viable for the lot.
            int baseQty = Math.round(cultureQty * (percent / 100f));
            int lotQtyViable = baseQty - totalQty;
            if (stockTable.getState() == ClientDataSet.EditState.BROWSE) {
                stockTable.edit();
            }
            stockTable.getField("LotStockNewQtyViable").setInt(lotQtyViable);
        }
    }

    @Override
    protected void createEvent() {
        super.createEvent();
        // The culture quantity before the movement is kept here; validateExtra, onBeforeEventSave
        // and the LEVQTEVIABLE listener all measure against it.
        initialQty = cultureTable.getField("CULQTE").getInt();
        if (type == MovementType.PERTE) {
            eventTable.getField("LEVTYPE").setString(resources.getString(R.string.lab_LevTypeLoss));
        } else {
            eventTable.getField("LEVTYPE").setString(resources.getString(R.string.lab_LevTypeSortie));
        }
        if (ScanPreferences.isViableQuantityEntryEnabled(context)) {
            eventTable.getField("LEVQTEVIABLE").setInt(cultureTable.getField("TotalQtyViable").getInt());
        }

    }

    ;

    @Override
    protected void onBeforeEventSave() {
        // * Update cullnbparunite
        cultureTable.getField("CULNBPARUNITE").setFloat(cultureTable.getField("QutParUnite").getInt());
        cultureTable.getField("CULNBUNITE").setFloat(cultureTable.getField("NbreUnite").getFloat());

        // Subtracts from initialQty rather than the current CULQTE, so re-saving the same event
        // does not subtract twice: 200 before and 30 moved gives 170 each time.
        int newQty = initialQty - eventTable.getField("LEVQUANTITE").getInt();
        cultureTable.getField("CULQTE").setInt(newQty);
        cultureTable.getField("CULNBUNITE").setInt(ceilDiv(newQty, cultureTable.getField("CULNBPARUNITE").getInt()));
        cultureTable.post();
    }


    /**
     * Rebuilds the pre-event quantity from the saved culture quantity and moved quantity, for
     * example 170 + 30 = 200, so a later edit of the same event is checked and applied against
     * 200.
     */
    @Override
    protected void onEventSaved() {
        //* Update initial quantity.
        initialQty = eventTable.getField("LEVQUANTITE").getInt() + cultureTable.getField("CULQTE").getInt();
    }

    ;

    @Override
    protected void validateExtra() throws ValidationException2 {
        int quantity = eventTable.getField("LEVQUANTITE").getInt();
        // Zero or negative quantities are rejected with a message for the movement type, and a
        // quantity above initialQty is rejected next. Only a valid quantity reaches the copy
        // below.
        if (quantity <= 0) {
            if (type == MovementType.SORTIE) {
                throw new ValidationException2(resources.getString(R.string.Loss_msg_NulMovedQtySortie));
            } else if (type == MovementType.PERTE) {
                throw new ValidationException2(resources.getString(R.string.Loss_msg_NulMovedQtyPerte));
            }
        }
        if (quantity > initialQty) {
            throw new ValidationException2(resources.getString(R.string.Loss_msg_ValidateMovedQty));
        }
        // * Copy the quantity into the loss / exit field
        eventTable.getField(qtyFieldName).setInt(quantity);
        // The adjustment quantity of this event is always written as 0, matching the MVSADJUSTQTY
        // of 0 in each movement line.
        eventTable.getField("LEVQTEAJUST").setInt(0);
    }

    @Override
    protected void initCultureExtras() {
        if (ScanPreferences.isViableQuantityEntryEnabled(context)) {
            addViableFields();
        }

    }

    private void addViableFields() {
        cultureTable.fields.add(new FieldDef("TotalQtyViable", FieldDef.FieldType.dtfInteger));
        cultureTable.fields.add(new FieldDef("NbreUniteViable", FieldDef.FieldType.dtfFloat));
    }

    @Override
    protected void initEventExtras() {
        //* Add fields LEVQTEPERTE / LEVQTESORTIE
        eventTable.fields.add(new FieldDef("LEVQTEPERTE", FieldDef.FieldType.dtfString));
        eventTable.fields.add(new FieldDef("LEVQTESORTIE", FieldDef.FieldType.dtfString));
        // Appending both names to insertFields and updateFields makes the columns persist with the
        // event; validateExtra sets only the one named by qtyFieldName.
        eventTable.insertFields = AppUtils.concatArrays(eventTable.insertFields, (new String[]{"LEVQTEPERTE",
                "LEVQTESORTIE"}));
        eventTable.updateFields = AppUtils.concatArrays(eventTable.updateFields, (new String[]{"LEVQTEPERTE",
                "LEVQTESORTIE"}));
        if (ScanPreferences.isViableQuantityEntryEnabled(context)) {
            addViableLevelFields();
        }
    }

    @Override
    protected void initStockExtras() {
        if (ScanPreferences.isViableQuantityEntryEnabled(context)) {
            addLotStockFields();
        }

    }

    public void setSilent(boolean b) {
        silent = b;
    }

    /**
     * After the base recalculation, derives a unit count from a quantity, or a viable quantity
     * from units, depending on which field changed.
     */
    @Override
    protected void recalcQuantity(String source) {
        super.recalcQuantity(source);
        if (source.equals("TotalQty")) {
            eventTable.edit();
            skipRecalc = true;
            // * Recalculate number of units
            float loss = eventTable.getField("LEVQUANTITE").getFloat();
            float perUnite = eventTable.getField("LEVQTEPARUNITE").getFloat();
            // A per-unit count of 0 is replaced by 1, in the row as well, so the division cannot
            // be by zero. For example, 30 moved at 12 per unit gives 2.5 units.
            if (perUnite == 0) {
                eventTable.getField("LEVQTEPARUNITE").setFloat(1);
                perUnite = 1;
            }
            eventTable.getField("LEVNBRUNIT").setFloat(roundTo4(loss / perUnite));
            skipRecalc = false;
        } else if (source.equals("TotalQtyViable")) {
            eventTable.edit();
            float loss = eventTable.getField("LEVQTEVIABLE").getFloat();
            float perUnite = eventTable.getField("LEVQTEPARUNITE").getFloat();
            if (perUnite == 0) {
                eventTable.getField("LEVQTEPARUNITE").setFloat(1);
                perUnite = 1;
            }
            eventTable.getField("LEVNBRUNITVIABLE").setFloat(roundTo4(loss / perUnite));
        } else if ("NbreUniteViable".equals(source)) {
            eventTable.edit();
            float nbrUnit = eventTable.getField("LEVNBRUNITVIABLE").getFloat();
            // Example: 12 per unit and 2.5 viable units give a LEVQTEVIABLE of 30.
            eventTable.getField("LEVQTEVIABLE").setInt(floorToInt(eventTable.getField("LEVQTEPARUNITE").getInt() * nbrUnit));
        } else if (source.equals("QutParUnite")) {
            if (ScanPreferences.isViableQuantityEntryEnabled(context)) {
                //* Recalculate LEVQTEVIABLE from the quantity per unit and the viable unit count.
                eventTable.edit();
                eventTable.getField("LEVQTEVIABLE").setInt(floorToInt(cultureTable.getField(
                        "QutParUnite").getInt()
                        * cultureTable.getField("NbreUniteViable").getFloat()));
            }
        }

    }

    /**
     * Adds the event's viable quantity and viable unit fields, each with a listener that copies it
     * into its culture mirror field. Both are also registered as insert and update columns.
     */
    private void addViableLevelFields() {
        eventTable.fields.add(new FieldDef("LEVQTEVIABLE", FieldDef.FieldType.dtfFloat, new FieldListener() {
            @Override
            public void onChanged(Context context) {
                super.onChanged(context);
                int eventViableQty = eventTable.getField("LEVQTEVIABLE").getInt();
                float cultureViableQty = cultureTable.getField("TotalQtyViable").getFloat();
                // The inequality check ends the chain once the culture already holds the value;
                // recalcQuantity below writes LEVNBRUNITVIABLE, whose listener updates the culture
                // in turn.
                if (cultureViableQty != eventViableQty) {
                    if (cultureTable.getState() != ClientDataSet.EditState.EDIT) {
                        cultureTable.edit();
                    }
                    cultureTable.getField("TotalQtyViable").setInt(eventViableQty);
                    recalcQuantity("TotalQtyViable");
                    if (!silent) {
                        // The moved quantity is whatever is not viable. For example, a quantity of
                        // 200 before the event and viable 170 give LEVQUANTITE 30.
                        int newTotalQty = initialQty - eventViableQty;
                        if (eventTable.getState() != ClientDataSet.EditState.EDIT) {
                            eventTable.edit();
                        }
                        eventTable.getField("LEVQUANTITE").setInt(newTotalQty);
                    }
                }
            }

            ;
        }));
        eventTable.fields.add(new FieldDef("LEVNBRUNITVIABLE", FieldDef.FieldType.dtfFloat, new FieldListener() {
            @Override
            public void onChanged(Context context) {
                super.onChanged(context);
                float newUnits = eventTable.getField("LEVNBRUNITVIABLE").getFloat();
                // Only a differing value is copied, so writing the same unit count again leaves
                // the culture row out of edit.
                if (cultureTable.getField("NbreUniteViable").getFloat() != newUnits) {
                    if (cultureTable.getState() != ClientDataSet.EditState.EDIT) {
                        cultureTable.edit();
                    }
                    cultureTable.getField("NbreUniteViable").setFloat(newUnits);
                }
            }

            ;
        }));
        eventTable.insertFields = AppUtils.concatArrays(eventTable.insertFields, (new String[]{"LEVQTEVIABLE",
                "LEVNBRUNITVIABLE"}));
        eventTable.updateFields = AppUtils.concatArrays(eventTable.updateFields, (new String[]{"LEVQTEVIABLE",
                "LEVNBRUNITVIABLE"}));
    }


}

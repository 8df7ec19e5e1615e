/*
 * Keeps a CULTURE dataset in memory and, for each of its rows, a dataset of that culture's
 * LIGEVENEMENT rows. It also undoes an event's effects on culture quantities, lot stocks, stock
 * movements and images when an event row is deleted. loadCultures fills cultureTable; loadEvents
 * then walks it and builds one event dataset per row through createEventTable and
 * loadEventsForCulture. Deletion runs through the listener set in createEventTable: beforeDelete
 * picks a handler by comparing LEVTYPE with string resources, runs SQL directly on the database,
 * and mirrors CULQTE changes into cultureTable. Several helpers call locate on cultureTable and so
 * move its current row, which loadEventsForCulture and hasInvalidatedEvents read.
 */
package app.stock;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.preference.PreferenceManager;

import fr.ralrevex.android.hm1.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import listeners.DbTableCallback;
import app.culture.AppHelper;
import data.AppConfig;
import repository.BaseRepository;
import exceptions.ValidationException2;
import app.util.AppUtils;
import app.util.FileUtils;
import app.util.LogWriter;
import dataset.ClientDataSet;
import dataset.FieldDef;
import dataset.Record;

/**
 * Manages cultures and their event history.
 */
public class CultureEventStore extends BaseRepository {

    /**
     * SQL expression aliased CULDESIGNATION, built once in the constructor; it stays empty when
     * AppHelper appends no columns, and loadCultures then selects an empty string under that alias
     * instead.
     */
    private String designationColumn = "";
    /**
     * Join text appended after the CULTURE join in loadCultures; it is only filled when
     * buildDesignationColumns received columns, so the two fields are always set together.
     */
    private String designationJoin = "";
    private Resources resources;
    private SharedPreferences preferences;
    /**
     * Single sort key, LEVIDLIGEVENEMENT descending, applied to each event dataset built in
     * loadEvents so the newest event id comes first.
     */
    private LinkedHashMap sortOrder;
    /**
     * Shared culture dataset, loaded by loadCultures. The quantity helpers and refreshCulture call
     * locate and edit or delete on it, so a deletion changes which row is current for later reads.
     */
    public ClientDataSet cultureTable;
    /**
     * One event ClientDataSet per cultureTable row, in cultureTable order, so index i belongs to
     * the i-th culture; rebuilt from scratch by loadEvents.
     */
    public final ArrayList events;

    /**
     * Prepares the designation SQL, the culture field definitions and the sort order; no rows are
     * read until loadCultures is called.
     */
    public CultureEventStore(Context context) {
        super(context);
        resources = context.getResources();
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        buildDesignationColumns();
        createCultureTable();
        sortOrder = new LinkedHashMap<>();
        sortOrder.put("LEVIDLIGEVENEMENT", ClientDataSet.SortOrder.DESC);
        events = new ArrayList<>();
    }

    /**
     * Undoes a loss event: adds the event quantity back to the culture in the database and in
     * cultureTable, then adds each lot's MVSCOUNTQUANTITY for this event back to STOSTOCKPHYSIQUE.
     * Example: a loss of 5 on a culture with CULQTE 20 leaves 25. updateStockQuantity and the
     * image and link deletions all join through the event's MVTSTOCK rows, so deleteMovements must
     * stay last; deleteEventImages also joins through LOTSTOCKILINK and must precede
     * deleteLotStockLinks.
     */
    private void revertLossEvent(int eventId, int eventQty, int cultureId) {
        adjustCultureQuantity(eventQty, cultureId);
        updateStockQuantity(eventId, cultureId);
        deleteEventImages(eventId);
        deleteLotStockLinks(eventId);
        deleteMovements(eventId);
    }

    /**
     * Takes LEVQTEAJUST of the event (0 when the event row is not found) off CULQTE in the
     * database and in cultureTable, recomputes CULNBUNITE, then takes the same amount off
     * CULQTEAJUST. Example: LEVQTEAJUST 3 and CULQTE 50 give CULQTE 47; with CULNBPARUNITE 10
     * CULNBUNITE becomes 47/10 as computed by SQLite.
     */
    private void subtractAdjustment(int cultureId, int eventId) {
        int eventQty = 0;
        String query = "SELECT  LEVQTEAJUST FROM LIGEVENEMENT  " +
            "WHERE LEVIDLIGEVENEMENT = " + eventId;
        Cursor cursor = getDatabase().rawQuery(query, null);
        try {
            if (cursor.moveToNext()) {
                eventQty = cursor.getInt(0);
            }
        } finally {
            cursor.close();
        }
        String update = "UPDATE CULTURE SET CULQTE = CULQTE - " + eventQty + " WHERE CULCODE = " + cultureId;
        getDatabase().execSQL(update);
        // locate moves cultureTable to this culture; the in-memory value is read and rewritten so
        // the loaded dataset shows the subtraction without reloading.
        cultureTable.locate(new String[]{"CULCODE"}, new String[]{String.valueOf(cultureId)});
        int cultureQty = cultureTable.getField("CULQTE").getInt();
        cultureTable.edit();
        cultureTable.getField("CULQTE").setInt(cultureQty - eventQty);
        cultureTable.post();
        // CULNBUNITE is set to 0 when CULNBPARUNITE is 0, so the division never runs with a zero
        // divisor.
        String unitUpdate = "UPDATE CULTURE SET CULNBUNITE =  CASE WHEN CULNBPARUNITE <> 0 THEN CULQTE/CULNBPARUNITE ELSE 0 END WHERE " +
            "CULCODE ='" + cultureId + "'";
        getDatabase().execSQL(unitUpdate);
        // The subquery re-reads LEVQTEAJUST, so this needs the event row to still exist. A missing
        // row makes the subquery NULL, and NULL arithmetic in SQL sets CULQTEAJUST to NULL.
        String qteUpdate = "UPDATE CULTURE SET CULQTEAJUST = CULQTEAJUST - " +
            "( SELECT  LEVQTEAJUST  FROM LIGEVENEMENT  WHERE LEVIDLIGEVENEMENT = " + eventId + " ) " +
            " WHERE CULCODE = " + cultureId;
        getDatabase().execSQL(qteUpdate);
    }

    /**
     * Lets AppHelper fill the column and join builders, using the 11-character separator passed
     * here.
     */
    private void buildDesignationColumns() {
        StringBuilder columns = new StringBuilder();
        StringBuilder joins = new StringBuilder();
        AppHelper.appendDesignationColumns(context, columns, joins, " || ' ' || ");
        int len = columns.length();
        if (len > 0) {
            // Cuts the last 10 characters before adding the alias; if the builder ends with the
            // separator, only its leading space is left. An empty builder leaves both fields
            // empty.
            designationColumn = columns.substring(0, len - 10) + " AS CULDESIGNATION ";
            designationJoin = joins.toString();
        }
    }

    /**
     * Declares the CULTURE fields. They match, one for one, the ten columns selected in
     * loadCultures, including the CULDESIGNATION alias.
     */
    private void createCultureTable() {
        cultureTable = new ClientDataSet(context);
        cultureTable.tableName = "CULTURE";
        cultureTable.deleteWhere = "CULCODE = ?";
        cultureTable.deleteFields = new String[]{"OLD_CULCODE"};
        cultureTable.fieldDefs.add(new FieldDef("CULCODE", FieldDef.FieldType.dtfInteger));
        cultureTable.fieldDefs.add(new FieldDef("CULDATEDEBUT", FieldDef.FieldType.dtfString));
        cultureTable.fieldDefs.add(new FieldDef("CULQTEINITIALE", FieldDef.FieldType.dtfInteger));
        cultureTable.fieldDefs.add(new FieldDef("CULSECCODE", FieldDef.FieldType.dtfString));
        cultureTable.fieldDefs.add(new FieldDef("CULDESIGNATION", FieldDef.FieldType.dtfString));
        cultureTable.fieldDefs.add(new FieldDef("CULSITE", FieldDef.FieldType.dtfString));
        cultureTable.fieldDefs.add(new FieldDef("CULORIGIN", FieldDef.FieldType.dtfString));
        cultureTable.fieldDefs.add(new FieldDef("CULQTE", 2, FieldDef.FieldType.dtfFloat));
        cultureTable.fieldDefs.add(new FieldDef("CULORDRE", FieldDef.FieldType.dtfInteger));
        cultureTable.fieldDefs.add(new FieldDef("CULRANG", FieldDef.FieldType.dtfInteger));
    }

    /**
     * Builds a fresh event dataset on each call, so every culture in loadEvents gets its own
     * dataset and listener. Is_Delete_Visible matches the constant column added in
     * loadEventsForCulture; the other fields come from its SELECT *.
     */
    private ClientDataSet createEventTable() {
        final ClientDataSet eventTable = new ClientDataSet(context);
        eventTable.tableName = "LIGEVENEMENT";
        eventTable.deleteWhere = "LEVIDLIGEVENEMENT = ?";
        eventTable.deleteFields = new String[]{"OLD_LEVIDLIGEVENEMENT"};

        eventTable.fieldDefs.add(new FieldDef("LEVIDLIGEVENEMENT", FieldDef.FieldType.dtfInteger));
        eventTable.fieldDefs.add(new FieldDef("LEVCULCODE", FieldDef.FieldType.dtfInteger));
        eventTable.fieldDefs.add(new FieldDef("LEVQUANTITE", FieldDef.FieldType.dtfFloat));
        eventTable.fieldDefs.add(new FieldDef("LEVDATE", FieldDef.FieldType.dtfDate));
        eventTable.fieldDefs.add(new FieldDef("LEVTYPE", FieldDef.FieldType.dtfString));
        eventTable.fieldDefs.add(new FieldDef("LEVCULORIGINE", FieldDef.FieldType.dtfString));
        eventTable.fieldDefs.add(new FieldDef("LEVVALIDITY", FieldDef.FieldType.dtfInteger));
        eventTable.fieldDefs.add(new FieldDef("LEVQTEVIABLE", FieldDef.FieldType.dtfInteger));

        eventTable.fieldDefs.add(new FieldDef("Is_Delete_Visible", FieldDef.FieldType.dtfInteger));
        eventTable.fieldDefs.add(new FieldDef("LEVSECORIGIN", FieldDef.FieldType.dtfString));
        eventTable.fieldDefs.add(new FieldDef("LEVSECCODE", FieldDef.FieldType.dtfString));

        eventTable.setListener(new DbTableCallback() {

            // Reads the current event row and dispatches on LEVTYPE: counting, loss, move or
            // follow-up. Any other type only reaches the log call. A thrown ValidationException2
            // skips the log entry along with the rest of the method.
            @Override
            public void beforeDelete() throws ValidationException2 {
                super.beforeDelete();
                int eventId = eventTable.getField("LEVIDLIGEVENEMENT").getInt();
                int cultureId = eventTable.getField("LEVCULCODE").getInt();
                String eventType = eventTable.getField("LEVTYPE").getString();
                if (eventType.equals(resources.getString(R.string.lab_LevTypeCounting))) {
                    deleteCountingEvent(eventId, cultureId);
                } else if (eventType.equals(resources.getString(R.string.lab_LevTypeLoss))) {
                    int eventQty = eventTable.getField("LEVQUANTITE").getInt();
                    revertLossEvent(eventId, eventQty, cultureId);
                } else if (eventType.equals(resources.getString(R.string.lab_LevTypeDeplacement))) {
                    // A move event can be undone only when isLatestEvent finds it to be the newest
                    // valid, non-Prelevement event touching the origin culture. Otherwise the
                    // origin id is reported. Example: events 10 (count on culture 7) and 12 (move
                    // from 7 to 9): isLatestEvent(12, 7) selects 12 and returns true; if culture 9
                    // has no event but 12, deleteTransferEvent runs.
                    int originId = eventTable.getField("LEVCULORIGINE").getInt();
                    boolean validOrigin = isLatestEvent(eventId, originId);
                    boolean hasOtherCultures = hasOtherEvents(eventId, cultureId);
                    if (validOrigin) {
                        if (cultureId != originId) {
                            // A target culture that carries any other event, of any type or
                            // validity, blocks the deletion, and the message names the target
                            // culture.
                            if (hasOtherCultures) {
                                String message = context.getString(R.string.Lab_EventsEncours_errorDeleteEvent2) + " " + cultureId;
                                throw new ValidationException2(message);
                            }
                            int eventQty = eventTable.getField("LEVQUANTITE").getInt();
                            deleteTransferEvent(eventId, eventQty, cultureId, originId);
                        } else {
                            // When origin and target are the same culture, only CULSECCODE is set
                            // back to LEVSECORIGIN, bound as a parameter; quantities and lots stay
                            // untouched.
                            String secCode = eventTable.getField("LEVSECORIGIN").getString();
                            String update = "UPDATE CULTURE SET CULSECCODE = ? WHERE CULCODE = " + originId;
                            getDatabase().execSQL(update, new Object[]{secCode});
                        }
                    } else {
                        String message = context.getString(R.string.Lab_EventsEncours_errorDeleteEvent) + " " + originId;
                        throw new ValidationException2(message);
                    }
                } else if (eventType.equals(resources.getString(R.string.lab_LevTypeSuiviCultural))) {
                    deleteFollowUpEvents(eventId);
                }
                // The log key joins both ids, for example "42-7" for event 42 on culture 7, and
                // names the current user.
                LogWriter.logToDatabase(context, "LIGEVENEMENT", String.valueOf(eventId + "-" + cultureId), "Suppression",
                    AppConfig.getInstance(context).getCurrentUser().getName());
            }
        });
        return eventTable;
    }

    /**
     * Undoes a counting event. subtractAdjustment reads the LIGEVENEMENT row, and the image and
     * link deletions join through MVTSTOCK, so revertLotStocks, which deletes the event's
     * movements, has to run last.
     */
    private void deleteCountingEvent(int eventId, int cultureId) {
        subtractAdjustment(cultureId, eventId);
        deleteEventImages(eventId);
        deleteLotStockLinks(eventId);
        revertLotStocks(eventId);
    }

    /**
     * Undoes a move: it adds the quantity back to the origin and returns the moved lots to it. It
     * then deletes the movements and the events linked through LEVIDLIGEVENEMENTORIGIN, removes
     * every lot still on the target, and deletes the target culture. moveLotStocks reads the
     * movements, so it must run before deleteTransferMovements.
     */
    private void deleteTransferEvent(int eventId, int eventQty, int cultureId, int originCultureId) {
        restoreCultureQuantity(eventQty, originCultureId);
        moveLotStocks(eventId, originCultureId);
        deleteTransferMovements(eventId);
        deleteLotStocks(cultureId);
        refreshCulture(cultureId);
    }

    /**
     * File copies are deleted first, because their paths are read from the IMAGE rows that the
     * DELETE below removes.
     */
    private void deleteEventImages(int eventId) {
        deleteLotStockImageFiles(eventId);
        String subQuery = "SELECT IMANOIMAGE FROM IMAGE  " +
            "INNER JOIN LOTSTOCKILINK ON IMAGE.IMANOIMAGE = LOTSTOCKILINK.SILNOIMAGE  " +
            "INNER JOIN MVTSTOCK ON LOTSTOCKILINK.SILIDLOTSTOCK = MVTSTOCK.MVSLOTSTOCK  " +
            "WHERE MVSIDLIGEVENEMENT = " + eventId;
        String delete = "DELETE FROM IMAGE WHERE IMANOIMAGE IN ( " + subQuery + " )";
        getDatabase().execSQL(delete);
    }


    /**
     * Link ids are found through the event's MVTSTOCK rows, so this must run before those
     * movements are deleted.
     */
    private void deleteLotStockLinks(int eventId) {
        String subQuery = "SELECT SILNOLOTSTOCKILINK FROM LOTSTOCKILINK  " +
            "INNER JOIN MVTSTOCK ON LOTSTOCKILINK.SILIDLOTSTOCK = MVTSTOCK.MVSLOTSTOCK  " +
            "WHERE MVSIDLIGEVENEMENT = " + eventId;
        String delete = "DELETE FROM LOTSTOCKILINK WHERE SILNOLOTSTOCKILINK IN ( " + subQuery + " )";
        getDatabase().execSQL(delete);
    }

    /**
     * Removes the event's LIGEVTILINK rows; the image lookups for follow-up events join through
     * these rows, so this runs after them.
     */
    private void deleteEventLinks(int eventId) {
        String delete = "DELETE FROM LIGEVTILINK WHERE LILIDLIGEVENEMENT = " + eventId;
        getDatabase().execSQL(delete);
    }

    /**
     * Collects all paths and closes the cursor before deleting any local copy, so the file
     * deletion runs without an open cursor.
     */
    private void deleteLotStockImageFiles(int eventId) {
        ArrayList paths = new ArrayList();
        String query = "SELECT IMAPATH FROM IMAGE  " +
            "INNER JOIN LOTSTOCKILINK ON IMAGE.IMANOIMAGE = LOTSTOCKILINK.SILNOIMAGE  " +
            "INNER JOIN MVTSTOCK ON LOTSTOCKILINK.SILIDLOTSTOCK = MVTSTOCK.MVSLOTSTOCK  " +
            "WHERE MVSIDLIGEVENEMENT = " + eventId;
        Cursor cursor = getDatabase().rawQuery(query, null);
        try {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        int count = paths.size();
        int i = 0;
        while (i < count) {
            String path = (String) paths.get(i);
            FileUtils.deleteLocalCopy(context, path);
            i++;
        }
    }

    /**
     * Builds a comma-separated id list, for example "4,9" for images 4 and 9. When the event has
     * no linked image, no DELETE is issued.
     */
    private void deleteEventImageRows(int eventId) {
        StringBuilder ids = new StringBuilder();
        String query = "SELECT IMANOIMAGE FROM IMAGE  " +
            "INNER JOIN  LIGEVTILINK ON  IMAGE.IMANOIMAGE = LIGEVTILINK.LILNOIMAGE  " +
            "WHERE LILIDLIGEVENEMENT = " + eventId;
        Cursor cursor = getDatabase().rawQuery(query, null);
        try {
            while (cursor.moveToNext()) {
                if (ids.length() != 0) {
                    ids.append(",");
                }
                ids.append(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        if (0 != ids.length()) {
            String delete = "DELETE FROM IMAGE WHERE IMANOIMAGE IN ( " + ids.toString() + ") ";
            getDatabase().execSQL(delete);
        }
    }

    /**
     * Same path collection as deleteLotStockImageFiles, but it reaches images through LIGEVTILINK
     * instead of lot stock links.
     */
    private void deleteEventImageFiles(int eventId) {
        ArrayList paths = new ArrayList();
        String query = "SELECT IMAPATH FROM IMAGE  " +
            "INNER JOIN  LIGEVTILINK ON  IMAGE.IMANOIMAGE = LIGEVTILINK.LILNOIMAGE  " +
            "WHERE LILIDLIGEVENEMENT = " + eventId;
        Cursor cursor = getDatabase().rawQuery(query, null);
        try {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        int count = paths.size();
        int i = 0;
        while (i < count) {
            String path = (String) paths.get(i);
            FileUtils.deleteLocalCopy(context, path);
            i++;
        }
    }

    /**
     * Deletes every lot of the culture, not only those tied to one event; in deleteTransferEvent
     * this runs after moveLotStocks has moved the event's lots to the origin.
     */
    private void deleteLotStocks(int cultureId) {
        String delete = "DELETE FROM LOTSTOCK WHERE STOCULCODE = '" + cultureId + "'";
        getDatabase().execSQL(delete);
    }

    /**
     * Three lot sets matter here, counting only movements whose event has LEVVALIDITY 1. Lots with
     * STOTEMPNEWLOT 1 that no other such event touches are deleted. Lots with STOTEMPNEWLOT 0 lose
     * this event's MVSADJUSTQTY from STOSTOCKPHYSIQUE. New lots also touched by another event stay
     * as they are. Example: STOSTOCKPHYSIQUE 40 and MVSADJUSTQTY 5 give 35.
     */
    private void revertLotStocks(int eventId) {
        String otherEventIds = "SELECT STOIDLOTSTOCK  FROM MVTSTOCK  " +
            "INNER JOIN LIGEVENEMENT ON MVTSTOCK.MVSIDLIGEVENEMENT = LIGEVENEMENT.LEVIDLIGEVENEMENT  " +
            "AND LEVIDLIGEVENEMENT <> " + eventId + " AND LEVVALIDITY = 1  " +
            "INNER JOIN LOTSTOCK ON MVTSTOCK.MVSLOTSTOCK = LOTSTOCK.STOIDLOTSTOCK  " +
            "WHERE STOTEMPNEWLOT = 1 ";

        String query = "SELECT STOIDLOTSTOCK  FROM MVTSTOCK  " +
            "INNER JOIN LIGEVENEMENT ON MVTSTOCK.MVSIDLIGEVENEMENT = LIGEVENEMENT.LEVIDLIGEVENEMENT  " +
            "AND LEVIDLIGEVENEMENT = " + eventId + " AND LEVVALIDITY = 1  " +
            "INNER JOIN LOTSTOCK ON MVTSTOCK.MVSLOTSTOCK = LOTSTOCK.STOIDLOTSTOCK  " +
            "WHERE STOTEMPNEWLOT = 1 " +
            "AND STOIDLOTSTOCK NOT IN ( " + otherEventIds + " )";

        String singleEventIds = "SELECT STOIDLOTSTOCK  FROM MVTSTOCK  " +
            "INNER JOIN LIGEVENEMENT ON MVTSTOCK.MVSIDLIGEVENEMENT = LIGEVENEMENT.LEVIDLIGEVENEMENT  " +
            "AND LEVIDLIGEVENEMENT = " + eventId + " AND LEVVALIDITY = 1  " +
            "INNER JOIN LOTSTOCK ON MVTSTOCK.MVSLOTSTOCK = LOTSTOCK.STOIDLOTSTOCK  " +
            "WHERE STOTEMPNEWLOT = 0";

        // Runs before the movements are removed, since both the deletion and the update find their
        // lots through this event's MVTSTOCK rows.
        String remove = "DELETE FROM LOTSTOCK WHERE STOIDLOTSTOCK IN ( " + query + " )";
        getDatabase().execSQL(remove);

        String update = "UPDATE LOTSTOCK SET STOSTOCKPHYSIQUE = " +
            "STOSTOCKPHYSIQUE-( " +
            "SELECT  MVSADJUSTQTY  FROM MVTSTOCK  " +
            "INNER JOIN LIGEVENEMENT ON MVTSTOCK.MVSIDLIGEVENEMENT = LIGEVENEMENT.LEVIDLIGEVENEMENT  " +
            "AND LEVIDLIGEVENEMENT = " + eventId + " AND LEVVALIDITY = 1 " +
            " WHERE MVSLOTSTOCK = STOIDLOTSTOCK )  " +
            "WHERE STOIDLOTSTOCK IN ( " + singleEventIds + " )";
        getDatabase().execSQL(update);

        // The event's movements are deleted whatever its LEVVALIDITY; for a value other than 1 no
        // lot is deleted or adjusted above.
        String deleteMovements = "DELETE FROM MVTSTOCK WHERE MVSIDLIGEVENEMENT = " + eventId;
        getDatabase().execSQL(deleteMovements);
    }

    private void deleteMovements(int eventId) {
        String delete = "DELETE FROM MVTSTOCK WHERE MVSIDLIGEVENEMENT = " + eventId;
        getDatabase().execSQL(delete);
    }

    /**
     * Deletes the movements of this event and of the event whose LEVIDLIGEVENEMENTORIGIN points to
     * it, then that linked event itself. The movement delete comes first because its subquery
     * finds the linked event in LIGEVENEMENT.
     */
    private void deleteTransferMovements(int eventId) {
        String mvtDelete = "DELETE FROM MVTSTOCK  WHERE MVSIDLIGEVENEMENT = " + eventId +
            " OR MVSIDLIGEVENEMENT = (SELECT LEVIDLIGEVENEMENT FROM LIGEVENEMENT WHERE LEVIDLIGEVENEMENTORIGIN = " +
            eventId + ")";
        getDatabase().execSQL(mvtDelete);
        String latestDelete = "DELETE FROM LIGEVENEMENT WHERE LEVIDLIGEVENEMENTORIGIN = " + eventId;
        getDatabase().execSQL(latestDelete);
    }

    /**
     * Moves cultureTable to the culture and deletes it through the dataset, so it leaves the
     * loaded rows as well.
     */
    private void refreshCulture(int cultureId) {
        cultureTable.locate(new String[]{"CULCODE"}, new String[]{String.valueOf(cultureId)});
        cultureTable.delete();
    }

    private void deleteFollowUpEvents(int eventId) {
        deleteEventImageFiles(eventId);
        deleteEventImageRows(eventId);
        deleteEventLinks(eventId);
    }

    /**
     * Returns true only when the highest LEVIDLIGEVENEMENT among rows with LEVVALIDITY 1 that
     * touch the culture as target or origin, Prelevement excluded, equals eventId. With no such
     * row it returns false.
     */
    private boolean isLatestEvent(int eventId, int cultureId) {
        String query = "SELECT LEVIDLIGEVENEMENT  FROM LIGEVENEMENT  WHERE LEVVALIDITY = 1 AND " +
            "((LEVCULCODE = '" + cultureId + "') OR  (LEVCULORIGINE = '" + cultureId + "')) " +
            "AND (LEVTYPE !='" + resources.getString(R.string.lab_LevTypePrelevement) + "') " +
            "ORDER BY LEVIDLIGEVENEMENT DESC LIMIT 1";
        Cursor cursor = getDatabase().rawQuery(query, null);
        try {
            return cursor.moveToNext() && cursor.getInt(0) == eventId;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns true when the culture has any event row other than eventId as target; origin links,
     * type and validity are not checked.
     */
    private boolean hasOtherEvents(int eventId, int cultureId) {
        String query = "SELECT LEVIDLIGEVENEMENT  FROM LIGEVENEMENT  " +
            "WHERE LEVCULCODE = " + cultureId + " AND LEVIDLIGEVENEMENT != " + eventId;
        Cursor cursor = getDatabase().rawQuery(query, null);
        try {
            return cursor.moveToNext();
        } finally {
            cursor.close();
        }
    }

    /**
     * For each lot of the culture, adds this event's MVSCOUNTQUANTITY; COALESCE turns a missing
     * movement into 0, so lots without one keep their stock instead of becoming NULL.
     */
    private void updateStockQuantity(int eventId, int cultureId) {
        String update = "UPDATE LOTSTOCK  SET STOSTOCKPHYSIQUE = " +
            "STOSTOCKPHYSIQUE +  COALESCE( ( " +
            "SELECT  MVSCOUNTQUANTITY FROM MVTSTOCK  " +
            "INNER JOIN LIGEVENEMENT ON MVTSTOCK.MVSIDLIGEVENEMENT = LIGEVENEMENT.LEVIDLIGEVENEMENT  " +
            "AND LEVIDLIGEVENEMENT = " + eventId + " " +
            "WHERE MVSLOTSTOCK = STOIDLOTSTOCK ), 0) " +
            "WHERE STOCULCODE = '" + cultureId + "'";
        getDatabase().execSQL(update);
    }

    /**
     * Adds MVSCOUNTQUANTITY from the linked event's movements to the source culture's lots first,
     * then moves this event's lots whose movement has a non-null MVSCODESOCIETE to the source and
     * clears STOTEMPNEWLOT. Reversing the steps would add the quantity to the relocated lots too.
     */
    private void moveLotStocks(int eventId, int sourceCultureId) {
        String query = "SELECT STOIDLOTSTOCK  FROM LOTSTOCK  " +
            "INNER JOIN MVTSTOCK ON MVTSTOCK.MVSLOTSTOCK = LOTSTOCK.STOIDLOTSTOCK " +
            " AND MVSCODESOCIETE IS NOT NULL  " +
            "INNER JOIN LIGEVENEMENT ON MVTSTOCK.MVSIDLIGEVENEMENT = LIGEVENEMENT.LEVIDLIGEVENEMENT  " +
            "AND LEVIDLIGEVENEMENT = " + eventId;
        String update = "UPDATE LOTSTOCK  SET STOSTOCKPHYSIQUE = " +
            "STOSTOCKPHYSIQUE +  COALESCE( ( " +
            "SELECT  MVSCOUNTQUANTITY FROM MVTSTOCK  " +
            "INNER JOIN LIGEVENEMENT ON MVTSTOCK.MVSIDLIGEVENEMENT = LIGEVENEMENT.LEVIDLIGEVENEMENT  " +
            "AND LEVIDLIGEVENEMENTORIGIN = " + eventId + " " +
            "WHERE MVSLOTSTOCK = STOIDLOTSTOCK ), 0) " +
            "WHERE STOCULCODE = '" + sourceCultureId + "'";
        getDatabase().execSQL(update);
        String relocate = "UPDATE LOTSTOCK SET " +
            "STOCULCODE = '" + sourceCultureId + "' ," +
            "STOTEMPNEWLOT = 0  WHERE STOIDLOTSTOCK IN ( " + query + " )";
        getDatabase().execSQL(relocate);
    }

    /**
     * Adds the quantity to CULQTE in the database and in cultureTable, then recomputes CULNBUNITE.
     * Example: CULQTE 30 plus 5 gives 35; with CULNBPARUNITE 5, CULNBUNITE is 35/5.
     */
    private void restoreCultureQuantity(int eventQty, int cultureId) {
        String update = "UPDATE CULTURE SET CULQTE = CULQTE + " + eventQty + " WHERE CULCODE ='" + cultureId + "'";
        getDatabase().execSQL(update);
        String unitUpdate = "UPDATE CULTURE SET CULNBUNITE =  CASE WHEN CULNBPARUNITE <> 0 THEN CULQTE/CULNBPARUNITE ELSE 0 END WHERE " +
            "CULCODE ='" + cultureId + "'";
        getDatabase().execSQL(unitUpdate);
        cultureTable.locate(new String[]{"CULCODE"}, new String[]{String.valueOf(cultureId)});
        int cultureQty = cultureTable.getField("CULQTE").getInt();
        cultureTable.edit();
        cultureTable.getField("CULQTE").setInt(cultureQty + eventQty);
        cultureTable.post();
    }

    /**
     * Same steps as restoreCultureQuantity, but the CULQTE update runs before the unit recompute
     * in a single ordering, and is used by revertLossEvent.
     */
    private void adjustCultureQuantity(int eventQty, int cultureId) {
        String update = "UPDATE CULTURE SET CULQTE = CULQTE + " + eventQty + " WHERE CULCODE ='" + cultureId + "'";
        getDatabase().execSQL(update);
        String unitUpdate = "UPDATE CULTURE SET CULNBUNITE =  CASE WHEN CULNBPARUNITE <> 0 THEN CULQTE/CULNBPARUNITE ELSE 0 END WHERE CULCODE ='" + cultureId + "'";
        getDatabase().execSQL(unitUpdate);
        cultureTable.locate(new String[]{"CULCODE"}, new String[]{String.valueOf(cultureId)});
        int cultureQty = cultureTable.getField("CULQTE").getInt();
        cultureTable.edit();
        cultureTable.getField("CULQTE").setInt(cultureQty + eventQty);
        cultureTable.post();
    }

    /**
     * Copies quantity, unit count, quantity per unit and date from the culture's most recent other
     * event of the given type, by levdate descending, into the CUL...SUIVICONTROLE columns. When
     * there is none, they are reset to their _INIT columns. The event type and date are bound as
     * parameters.
     */
    public void updateFollowUpControl(int cultureId, int eventId, String eventType) {
        String query = "select levquantite, levnbrunit, levqteparunite, levdate from LIGEVENEMENT  where LEVCULCODE='" + cultureId + "' " +
            "and  LEVTYPE = ? and  LEVIDLIGEVENEMENT <> " + eventId + " order by levdate   DESC ";
        Cursor partialCursor = getDatabase().rawQuery(query, new String[]{String.valueOf(eventType)});
        try {
            if (partialCursor.moveToNext()) {
                String update = "UPDATE CULTURE SET " +
                    "CULQTESUIVICONTROLE = " + partialCursor.getFloat(partialCursor.getColumnIndex("LEVQUANTITE")) + ", " +
                    "CULNBRUNITSUIVICONTROLE =" + partialCursor.getFloat(partialCursor.getColumnIndex("LEVNBRUNIT")) + ", " +
                    "CULQTEPARUNITESUIVICONTROLE =" + partialCursor.getFloat(partialCursor.getColumnIndex("LEVQTEPARUNITE")) + ", " +
                    "CULDATESUIVICONTROLE = ? " +
                    "WHERE CULCODE = " + cultureId;
                getDatabase().execSQL(update, new Object[]{partialCursor.getString(partialCursor.getColumnIndex("LEVDATE"))});
            } else {
                String reset = "UPDATE CULTURE SET " +
                    "CULQTESUIVICONTROLE=CULQTESUIVICONTROLE_INIT, " +
                    "CULNBRUNITSUIVICONTROLE=CULNBRUNITSUIVICONTROLE_INIT, " +
                    "CULQTEPARUNITESUIVICONTROLE=CULQTEPARUNITESUIVICONTROLE_INIT, " +
                    "CULDATESUIVICONTROLE=CULDATESUIVICONTROLE_INIT " +
                    "WHERE CULCODE = " + cultureId;
                getDatabase().execSQL(reset);
            }
        } finally {
            partialCursor.close();
        }
    }

    /**
     * Fills a dataset shaped by createMovementTable. COALESCE turns each missing article part into
     * an empty string, so one NULL does not blank DESIGNATION. LEFT JOINs keep movements with no
     * sales unit or presentation, while the INNER JOINs drop movements with no lot or article.
     */
    public void loadMovementsForEvent(ClientDataSet movementTable, int eventId) {
        String query = "SELECT MVSIDMVTSTOCK, MVSLOTSTOCK, MVSCOUNTQUANTITY, STOCOMMENT, STOPRIORITY, STOBEGINDATEAVAILABLE, " +
            " coalesce(ARTSORT, '') || ' ' || coalesce(ARTSPECIES, '') || ' ' || coalesce(ARTVARIETY, '') || ' ' || coalesce(ARTPRESENTATION,'')  || ' ' || coalesce(ARTSIZE,'') || ' ' || coalesce(PARDESIGNATION, '') || ' ' || coalesce(UNVDESIGNATION, '') AS DESIGNATION  " +
            "FROM MVTSTOCK  " +
            "INNER JOIN LOTSTOCK on MVTSTOCK.MVSLOTSTOCK = LOTSTOCK.STOIDLOTSTOCK  " +
            "INNER JOIN ARTICLE on ARTICLE.ARTNOARTICLE = LOTSTOCK.STONOARTICLE  " +
            "LEFT JOIN UNITEVENTE on UNITEVENTE.UNVCODE = ARTICLE.ARTSIZE  " +
            "LEFT JOIN ARTPRESENTATION on ARTPRESENTATION.PARCODEPARAM = ARTICLE.ARTPRESENTATION  " +
            "INNER JOIN LIGEVENEMENT ON MVTSTOCK.MVSIDLIGEVENEMENT = LIGEVENEMENT.LEVIDLIGEVENEMENT  " +
            "WHERE MVSIDLIGEVENEMENT = " + eventId;
        movementTable.openQuery(query);
    }

    /**
     * Loads only cultures that have at least one LIGEVENEMENT row, grouped to one row per CULCODE.
     * whereClause is raw SQL appended after WHERE and skipped when null or empty. Dataset events
     * are switched off before opening and are not switched back on here.
     */
    public void loadCultures(String whereClause) {
        String query = "  SELECT CULDATEDEBUT, CULCODE, CULSECCODE," +
            "CULORIGIN, CULSITE, CULQTEINITIALE, CULQTE, CULRANG, CULORDRE, " +
            (designationColumn.isEmpty() ? "'' AS CULDESIGNATION " : designationColumn) +
            " FROM LIGEVENEMENT  " +
            "INNER JOIN CULTURE ON LIGEVENEMENT.LEVCULCODE = CULTURE.CULCODE " +
            designationJoin;
        if (whereClause != null && !whereClause.isEmpty()) {
            query += " WHERE " + whereClause;
        }
        query += " GROUP BY CULCODE ORDER BY CULCODE, CULSITE, CULSECCODE, CULRANG, CULORDRE, CULDESIGNATION";
        cultureTable.clear();
        cultureTable.eventsEnabled = false;
        cultureTable.openQuery(query);
    }

    /**
     * Reads CULCODE from the current cultureTable row, so cultureTable must be positioned first.
     * It selects that culture's events as target or origin, excluding Prelevement, newest id
     * first, with Is_Delete_Visible fixed at 0.
     */
    public void loadEventsForCulture(final ClientDataSet eventTable) {
        String query = "SELECT * , 0 AS Is_Delete_Visible  FROM LIGEVENEMENT  " +
            "WHERE " +
            "((LEVCULCODE = '" + cultureTable.getField("CULCODE").getInt() + "') OR " +
            "(LEVCULORIGINE = '" + cultureTable.getField("CULCODE").getString() + "')) AND " +
            "(LEVTYPE !='" + resources.getString(R.string.lab_LevTypePrelevement) + "') " +
            "ORDER BY LEVIDLIGEVENEMENT DESC ";
        eventTable.eventsEnabled = false;
        eventTable.openQuery(query);
    }

    @Override
    public void close() throws java.io.IOException {
        super.close();
        cultureTable.eventsEnabled = false;
        cultureTable.clear();
    }

    /**
     * Builds the dataset filled by loadMovementsForEvent; IMAPATH is not selected but calculated
     * for each record by the listener below.
     */
    public ClientDataSet createMovementTable() {
        ClientDataSet movementTable = new ClientDataSet(context);
        FieldDef field = new FieldDef("MVSIDMVTSTOCK", FieldDef.FieldType.dtfInteger);
        field.setEditable(false);
        movementTable.fieldDefs.add(field);
        movementTable.fieldDefs.add(new FieldDef("MVSLOTSTOCK", FieldDef.FieldType.dtfInteger));
        movementTable.fieldDefs.add(new FieldDef("DESIGNATION", FieldDef.FieldType.dtfString));
        movementTable.fieldDefs.add(new FieldDef("MVSCOUNTQUANTITY", FieldDef.FieldType.dtfFloat));
        movementTable.fieldDefs.add(new FieldDef("STOCOMMENT", FieldDef.FieldType.dtfString));
        movementTable.fieldDefs.add(new FieldDef("STOPRIORITY", FieldDef.FieldType.dtfInteger));
        movementTable.fieldDefs.add(new FieldDef("STOBEGINDATEAVAILABLE", FieldDef.FieldType.dtfDate));
        movementTable.fieldDefs.add(new FieldDef("IMAPATH", FieldDef.FieldKind.ftCalculated, FieldDef.FieldType.dtfString));
        movementTable.setListener(new DbTableCallback() {

            @Override
            public void onCalculate(Record dbRecord) {
                super.onCalculate(dbRecord);
                String query = " SELECT IMAPATH FROM IMAGE  " +
                    "INNER JOIN  LOTSTOCKILINK ON  IMAGE.IMANOIMAGE = LOTSTOCKILINK.SILNOIMAGE  " +
                    "WHERE SILIDLOTSTOCK = " + dbRecord.getField("MVSLOTSTOCK").getInt() + " " +
                    "ORDER BY SILNOLOTSTOCKILINK ASC LIMIT 1";
                Cursor cursor = CultureEventStore.this.getDatabase().rawQuery(query, null);
                String fullPath;
                try {
                    if (cursor.moveToNext()) {
                        String path = cursor.getString(0);
                        fullPath = AppUtils.getPrefixedFilePath(CultureEventStore.this.context, path);
                        // Falls back to the stored path when it cannot be resolved
                        if (path != null && fullPath == null) {
                            fullPath = path;
                        }
                    } else {
                        fullPath = "";
                    }
                } finally {
                    cursor.close();
                }
                dbRecord.getField("IMAPATH").setString(fullPath);
            }
        });
        return movementTable;
    }

    /**
     * Builds, for each cultureTable row, a dataset of its events sorted by descending id and
     * appends it, so events lines up with the culture order. This leaves cultureTable at its end;
     * with no cultures, events ends up empty.
     */
    public void loadEvents() {
        events.clear();
        for (cultureTable.first(); !cultureTable.isEof(); cultureTable.next()) {
            ClientDataSet eventTable = createEventTable();
            loadEventsForCulture(eventTable);
            eventTable.sort(sortOrder);
            events.add(eventTable);
        }
    }

    /**
     * Returns every image path linked to the lot, in link-id order; the list is empty when the lot
     * has no image.
     */
    public ArrayList getLotStockImagePaths(int lotStockId) {
        ArrayList paths = new ArrayList();
        String query = " SELECT IMAPATH  FROM IMAGE  " +
            "INNER JOIN  LOTSTOCKILINK ON  IMAGE.IMANOIMAGE = LOTSTOCKILINK.SILNOIMAGE  " +
            "WHERE SILIDLOTSTOCK = " + lotStockId + " ORDER BY SILNOLOTSTOCKILINK ASC";
        Cursor cursor = getDatabase().rawQuery(query, null);
        try {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return paths;
    }

    /**
     * Returns every image path linked to the event through LIGEVTILINK, in link-id order; the list
     * is empty when there is none.
     */
    public ArrayList getEventImagePaths(int eventId) {
        ArrayList paths = new ArrayList();
        String query = " SELECT IMAPATH  FROM IMAGE  " +
            "INNER JOIN  LIGEVTILINK ON  IMAGE.IMANOIMAGE = LIGEVTILINK.LILNOIMAGE  " +
            "WHERE LILIDLIGEVENEMENT = " + eventId + " ORDER BY LILNOLIGEVTILINK ASC";
        Cursor cursor = getDatabase().rawQuery(query, null);
        try {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return paths;
    }

    /**
     * Returns true when no event joined to an existing culture has LEVVALIDITY other than 2.
     * Events of cultures missing from CULTURE, and NULL validity values, do not count; an empty
     * table gives true.
     */
    public boolean allEventsValidated() {
        String query = "  SELECT CULCODE FROM LIGEVENEMENT  " +
            "INNER JOIN CULTURE ON LIGEVENEMENT.LEVCULCODE = CULTURE.CULCODE  " +
            "WHERE LEVVALIDITY <> 2";
        Cursor cursor = getDatabase().rawQuery(query, null);
        try {
            return cursor.getCount() == 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Uses the current cultureTable row and returns true as soon as one non-Prelevement event with
     * LEVVALIDITY 2 touches that culture as target or origin.
     */
    public boolean hasInvalidatedEvents() {
        String query = "SELECT * FROM LIGEVENEMENT  " +
            "WHERE LEVVALIDITY = 2 AND " +
            "((LEVCULCODE = '" + cultureTable.getField("CULCODE").getInt() + "') OR " +
            "(LEVCULORIGINE = '" + cultureTable.getField("CULCODE").getString() + "')) AND " +
            "(LEVTYPE !='" + resources.getString(R.string.lab_LevTypePrelevement) + "') " +
            "ORDER BY LEVIDLIGEVENEMENT DESC ";
        Cursor cursor = getDatabase().rawQuery(query, null);
        try {
            return cursor.moveToNext();
        } finally {
            cursor.close();
        }
    }
}

/*
 * Defines in-memory ClientDataSet column layouts for stock events and fills them with raw SQL
 * against the inherited SQLite database. queryEvents loads the valid event lines into
 * eventLineTable. loadLotStockData then reads that table's current row and loads either the line's
 * culture images and lot stocks, or its stock movements. getMovementColumns and getLotStockColumns
 * copy the current row of movementStockTable or lotStockTable into a fresh dataset that shows only
 * the STO fields recorded as edited. resetPendingState and clearExportFlags reset the validity,
 * temporary-lot and export flags that the queries filter on, so each call changes what later
 * queries return.
 */
package app.stock;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;

import fr.ralrevex.android.hm1.R;

import app.util.ImageRotation;
import dataset.ClientDataSet;
import dataset.FieldDef;
import repository.BaseRepository;

import java.io.File;
import java.util.ArrayList;

/**
 * Uses the context field and getDatabase() inherited from BaseRepository; every query and update
 * in this class goes through that database.
 */
public class EventStockDatabase extends BaseRepository {

    // Tables
    public ClientDataSet eventTable;
    /**
     * Filled by queryEvents; its current row gives the line id and type that loadLotStockData and
     * the three loaders read, so it must be positioned before they run.
     */
    public ClientDataSet eventLineTable;
    /**
     * Filled by loadMovementsForEvent; its current row is what getMovementColumns copies.
     */
    public ClientDataSet movementStockTable;
    /**
     * Filled by loadCultureImages with one row per image linked directly to the current event
     * line.
     */
    public ClientDataSet cultureTable;
    /**
     * Filled by loadLotStockForEvent; its current row is what getLotStockColumns copies.
     */
    public ClientDataSet lotStockTable;

    //region [ Privates ]
    private Resources _resources;
    /**
     * Recreated on every getLotStockColumns call, so visibility flags set by a previous call never
     * carry over.
     */
    private ClientDataSet imageTable;
    /**
     * Recreated on every getMovementColumns call for the same reason as imageTable.
     */
    private ClientDataSet movementTable;
    //endregion

    //region [ Construction ]
    public EventStockDatabase(Context context) {
        super(context);

        // Builds the five public layouts up front so callers can open queries on them at once;
        // imageTable and movementTable stay null until their column methods run.
        initEventTable();
        initEventLineTable();
        initMovementStockTable();
        initCultureTable();
        initLotStockTable();

        // Kept for loadLotStockData, which compares the line type against a string resource.
        _resources = context.getResources();
    }
    //endregion

    //region [ Initialisation des champs des tables ]
    // MVT DE STOCK
    private void initMovementStockTable(){
        movementStockTable = new ClientDataSet(this.context);

        movementStockTable.fieldDefs.add(new FieldDef("STOIDLOTSTOCK", FieldDef.FieldType.dtfInteger));
        movementStockTable.fieldDefs.add(new FieldDef("MVSCOUNTQUANTITY", FieldDef.FieldType.dtfFloat));
        // The preference is read once, here in the constructor, so this layout keeps the viable
        // column or lacks it for the life of the instance.
        if (app.culture.ScanPreferences.isViableQuantityEntryEnabled(this.context)){
            movementStockTable.fieldDefs.add(new FieldDef("MVSCOUNTQUANTITYVIABLE", FieldDef.FieldType.dtfFloat));
        }
        movementStockTable.fieldDefs.add(new FieldDef("MVSCREATOR", FieldDef.FieldType.dtfString));
        movementStockTable.fieldDefs.add(new FieldDef("MVSDATEENTRY", FieldDef.FieldType.dtfDate));
        movementStockTable.fieldDefs.add(new FieldDef("MVSTYPEMOUVEMENT", FieldDef.FieldType.dtfString));
        movementStockTable.fieldDefs.add(new FieldDef("IDMVTIMPORT", FieldDef.FieldType.dtfInteger));
        movementStockTable.fieldDefs.add(new FieldDef("IDMVTIMPORT_EXIT", FieldDef.FieldType.dtfInteger));
        // Declared but hidden, so the temporary-lot flag travels with each copied row without
        // being displayed; resetPendingState later moves this flag from 1 to 2 in LOTSTOCK.
        FieldDef newLotField = new FieldDef("STOTEMPNEWLOT", FieldDef.FieldType.dtfInteger);
        newLotField.setVisible(false);
        movementStockTable.fieldDefs.add(newLotField);

        movementStockTable.fieldDefs.add(new FieldDef("STONOARTICLE", FieldDef.FieldType.dtfInteger));
        movementStockTable.fieldDefs.add(new FieldDef("STOCULCODE", FieldDef.FieldType.dtfString));

        movementStockTable.fieldDefs.add(new FieldDef("STOCOMMENT", FieldDef.FieldType.dtfString));
        movementStockTable.fieldDefs.add(new FieldDef("STOBEGINDATEAVAILABLE", FieldDef.FieldType.dtfDate));
        movementStockTable.fieldDefs.add(new FieldDef("IMADESIGNATION", FieldDef.FieldType.dtfString));
        movementStockTable.fieldDefs.add(new FieldDef("STOCREATOR", FieldDef.FieldType.dtfString));
        movementStockTable.fieldDefs.add(new FieldDef("STOENTRYDATE", FieldDef.FieldType.dtfDate));
        movementStockTable.fieldDefs.add(new FieldDef("STOPRIORITY", FieldDef.FieldType.dtfInteger));

        movementStockTable.fieldDefs.add(new FieldDef("STOCRITERIA1", FieldDef.FieldType.dtfString));
        movementStockTable.fieldDefs.add(new FieldDef("STOCRITERIA2", FieldDef.FieldType.dtfString));
        movementStockTable.fieldDefs.add(new FieldDef("STOCRITERIA3", FieldDef.FieldType.dtfString));
        movementStockTable.fieldDefs.add(new FieldDef("STOCRITERIA4", FieldDef.FieldType.dtfString));
        movementStockTable.fieldDefs.add(new FieldDef("STOCRITERIA5", FieldDef.FieldType.dtfString));
        movementStockTable.fieldDefs.add(new FieldDef("IMACRITERIA01", FieldDef.FieldType.dtfString));
    }

    /**
     * Same columns as movementStockTable except STOTEMPNEWLOT, so a copied movement row carries no
     * temporary-lot flag.
     */
    private void initMovementTable(){
        movementTable = new ClientDataSet(this.context);

        movementTable.fieldDefs.add(new FieldDef("STOIDLOTSTOCK", FieldDef.FieldType.dtfInteger));
        movementTable.fieldDefs.add(new FieldDef("MVSCOUNTQUANTITY", FieldDef.FieldType.dtfFloat));
        // Unlike movementStockTable, this layout rereads the preference on every
        // getMovementColumns call.
        if (app.culture.ScanPreferences.isViableQuantityEntryEnabled(this.context)){
            movementTable.fieldDefs.add(new FieldDef("MVSCOUNTQUANTITYVIABLE", FieldDef.FieldType.dtfFloat));
        }
        movementTable.fieldDefs.add(new FieldDef("MVSCREATOR", FieldDef.FieldType.dtfString));
        movementTable.fieldDefs.add(new FieldDef("MVSDATEENTRY", FieldDef.FieldType.dtfDate));
        movementTable.fieldDefs.add(new FieldDef("MVSTYPEMOUVEMENT", FieldDef.FieldType.dtfString));
        movementTable.fieldDefs.add(new FieldDef("IDMVTIMPORT", FieldDef.FieldType.dtfInteger));
        movementTable.fieldDefs.add(new FieldDef("IDMVTIMPORT_EXIT", FieldDef.FieldType.dtfInteger));

        movementTable.fieldDefs.add(new FieldDef("STONOARTICLE", FieldDef.FieldType.dtfInteger));
        movementTable.fieldDefs.add(new FieldDef("STOCULCODE", FieldDef.FieldType.dtfString));

        movementTable.fieldDefs.add(new FieldDef("STOCOMMENT", FieldDef.FieldType.dtfString));
        movementTable.fieldDefs.add(new FieldDef("STOBEGINDATEAVAILABLE", FieldDef.FieldType.dtfDate));
        movementTable.fieldDefs.add(new FieldDef("IMADESIGNATION", FieldDef.FieldType.dtfString));
        movementTable.fieldDefs.add(new FieldDef("STOCREATOR", FieldDef.FieldType.dtfString));
        movementTable.fieldDefs.add(new FieldDef("STOENTRYDATE", FieldDef.FieldType.dtfDate));
        movementTable.fieldDefs.add(new FieldDef("STOPRIORITY", FieldDef.FieldType.dtfInteger));

        movementTable.fieldDefs.add(new FieldDef("STOCRITERIA1", FieldDef.FieldType.dtfString));
        movementTable.fieldDefs.add(new FieldDef("STOCRITERIA2", FieldDef.FieldType.dtfString));
        movementTable.fieldDefs.add(new FieldDef("STOCRITERIA3", FieldDef.FieldType.dtfString));
        movementTable.fieldDefs.add(new FieldDef("STOCRITERIA4", FieldDef.FieldType.dtfString));
        movementTable.fieldDefs.add(new FieldDef("STOCRITERIA5", FieldDef.FieldType.dtfString));
        movementTable.fieldDefs.add(new FieldDef("IMACRITERIA01", FieldDef.FieldType.dtfString));
    }

    /**
     * Same columns as lotStockTable except STOTEMPNEWLOT, with the two image columns placed first.
     */
    private void initImageTable(){
        imageTable = new ClientDataSet(this.context);

        imageTable.fieldDefs.add(new FieldDef("IMADESIGNATION", FieldDef.FieldType.dtfString));
        imageTable.fieldDefs.add(new FieldDef("IMACRITERIA01", FieldDef.FieldType.dtfString));

        imageTable.fieldDefs.add(new FieldDef("STOIDLOTSTOCK", FieldDef.FieldType.dtfInteger));
        imageTable.fieldDefs.add(new FieldDef("STONOARTICLE", FieldDef.FieldType.dtfInteger));
        imageTable.fieldDefs.add(new FieldDef("STOCULCODE", FieldDef.FieldType.dtfString));

        imageTable.fieldDefs.add(new FieldDef("STOCOMMENT", FieldDef.FieldType.dtfString));
        imageTable.fieldDefs.add(new FieldDef("STOBEGINDATEAVAILABLE", FieldDef.FieldType.dtfDate));
        imageTable.fieldDefs.add(new FieldDef("STOCREATOR", FieldDef.FieldType.dtfString));
        imageTable.fieldDefs.add(new FieldDef("STOENTRYDATE", FieldDef.FieldType.dtfDate));
        imageTable.fieldDefs.add(new FieldDef("STOPRIORITY", FieldDef.FieldType.dtfInteger));

        imageTable.fieldDefs.add(new FieldDef("STOCRITERIA1", FieldDef.FieldType.dtfString));
        imageTable.fieldDefs.add(new FieldDef("STOCRITERIA2", FieldDef.FieldType.dtfString));
        imageTable.fieldDefs.add(new FieldDef("STOCRITERIA3", FieldDef.FieldType.dtfString));
        imageTable.fieldDefs.add(new FieldDef("STOCRITERIA4", FieldDef.FieldType.dtfString));
        imageTable.fieldDefs.add(new FieldDef("STOCRITERIA5", FieldDef.FieldType.dtfString));
    }

    /**
     * Matches the three columns selected by loadCultureImages.
     */
    private void initCultureTable(){
        cultureTable = new ClientDataSet(context);

        cultureTable.fieldDefs.add(new FieldDef("LEVCULCODE", FieldDef.FieldType.dtfString));
        cultureTable.fieldDefs.add(new FieldDef("IMADESIGNATION", FieldDef.FieldType.dtfString));
        cultureTable.fieldDefs.add(new FieldDef("IMACRITERIA01", FieldDef.FieldType.dtfString));
    }

    /**
     * Matches the columns selected by loadLotStockForEvent, with STOTEMPNEWLOT kept but hidden.
     */
    private void initLotStockTable(){
        lotStockTable = new ClientDataSet(context);

        lotStockTable.fieldDefs.add(new FieldDef("IMADESIGNATION", FieldDef.FieldType.dtfString));
        lotStockTable.fieldDefs.add(new FieldDef("IMACRITERIA01", FieldDef.FieldType.dtfString));

        lotStockTable.fieldDefs.add(new FieldDef("STOIDLOTSTOCK", FieldDef.FieldType.dtfInteger));
        lotStockTable.fieldDefs.add(new FieldDef("STONOARTICLE", FieldDef.FieldType.dtfInteger));
        FieldDef newLotField = new FieldDef("STOTEMPNEWLOT", FieldDef.FieldType.dtfInteger);
        newLotField.setVisible(false);
        lotStockTable.fieldDefs.add(newLotField);
        lotStockTable.fieldDefs.add(new FieldDef("STOCULCODE", FieldDef.FieldType.dtfString));

        lotStockTable.fieldDefs.add(new FieldDef("STOCOMMENT", FieldDef.FieldType.dtfString));
        lotStockTable.fieldDefs.add(new FieldDef("STOBEGINDATEAVAILABLE", FieldDef.FieldType.dtfDate));
        lotStockTable.fieldDefs.add(new FieldDef("STOCREATOR", FieldDef.FieldType.dtfString));
        lotStockTable.fieldDefs.add(new FieldDef("STOENTRYDATE", FieldDef.FieldType.dtfDate));
        lotStockTable.fieldDefs.add(new FieldDef("STOPRIORITY", FieldDef.FieldType.dtfInteger));

        lotStockTable.fieldDefs.add(new FieldDef("STOCRITERIA1", FieldDef.FieldType.dtfString));
        lotStockTable.fieldDefs.add(new FieldDef("STOCRITERIA2", FieldDef.FieldType.dtfString));
        lotStockTable.fieldDefs.add(new FieldDef("STOCRITERIA3", FieldDef.FieldType.dtfString));
        lotStockTable.fieldDefs.add(new FieldDef("STOCRITERIA4", FieldDef.FieldType.dtfString));
        lotStockTable.fieldDefs.add(new FieldDef("STOCRITERIA5", FieldDef.FieldType.dtfString));
    }

    //endregion

    //region [ Queries ]
    public void loadLotStockData(){
        // Needs queryEvents to have run and a row to be current; the type decides which of the two
        // loading paths runs.
        String currentLevelType = eventLineTable.getField("LEVTYPE").getStringValue();
        // The comparison is against the resource text, so the stored LEVTYPE must equal that text
        // exactly to take the culture branch.
        if (currentLevelType.equals(_resources.getString(R.string.lab_LevTypeSuiviCultural))){
            // Culture follow-up lines load both their directly linked images and the lot stocks of
            // their culture; every other type loads stock movements instead.
            loadCultureImages();
            loadLotStockForEvent();
        }else{
            loadMovementsForEvent();
        }
    }

    public void queryEvents(){
        // Keeps only lines still pending (LEVVALIDITY = 1) and leaves out the type held in
        // lab_LevTypePrelevement. resetPendingState moves pending lines to 2, which drops them
        // from this query.
        String where = "WHERE LEVVALIDITY = 1 " +
                " AND (LEVTYPE !='" + context.getResources().getString(R.string.lab_LevTypePrelevement) + "')";
        // Sort key: a fabrication event sorts by its own event id, other types by 9999998, culture
        // follow-ups by 9999999, then by LEVDATE and line id. Example: fabrication event 42 sorts
        // as 42, before any other type, as long as event ids stay below 9999998.
        String orderBy = " ORDER BY CASE WHEN EVETYPE = '" + context.getResources().getString(R.string.lab_LevTypeFabrication) + "' THEN EVEIDEVENEMENT " +
                " WHEN EVETYPE = '" + context.getResources().getString(R.string.lab_LevTypeSuiviCultural) + "' THEN 9999999 " +
                " ELSE 9999998 END, LEVDATE,LEVIDLIGEVENEMENT ASC";

        // The inner joins return only lines that have an event header and a matching CULTURE row.
        // LIGEVENEMENT.* supplies the line fields declared in initEventLineTable.
        String query = "SELECT EVEIDEVENEMENT, EVETYPE, EVENEMENT.EVEENTRYDATE, EVENEMENT.EVEDATE, EVESITE, EVENEMENT.EVEAUTEUR," +
                "LIGEVENEMENT.*, CULORDRE, " +
                " CULRANG, CULCOMPLEMENT FROM EVENEMENT " +
                " INNER JOIN LIGEVENEMENT ON LIGEVENEMENT.LEVIDEVENEMENT = EVENEMENT.EVEIDEVENEMENT  " +
                " INNER JOIN CULTURE ON CULTURE.CULCODE = LIGEVENEMENT. LEVCULCODE ";

        // The WHERE part starts with a space and the ORDER BY part with " ORDER", so plain
        // concatenation keeps the SQL well formed.
        query += where + orderBy;
        eventLineTable.openQuery(query);
    }

    private void loadMovementsForEvent(){
        // The id is an int concatenated straight into the SQL, so no quoting is needed.
        int currentEventID = eventLineTable.getField("LEVIDLIGEVENEMENT").getIntValue();

        // Returns movements whose line is the current line or was created from it, limited to
        // lines with LEVCONSOARECALCULER = 1, with MVSIDMVTSTOCK exposed as IDMVTIMPORT. Each
        // subquery concatenates one lot's image values with commas, reading images in IMANOIMAGE
        // order. coalesce keeps null entries from being skipped, so positions line up. Example:
        // images 5 ("a", "x") and 7 (null, null) give "a.jpg,vide.jpg" and "x,".
        String query = "SELECT MVSCOUNTQUANTITY, MVSCOUNTQUANTITYVIABLE, STONOARTICLE, LEVCULCODE AS STOCULCODE, " +
                " STOCOMMENT, STOPRIORITY, STOBEGINDATEAVAILABLE, STOIDLOTSTOCK, STOTEMPNEWLOT, " +
                " STOCRITERIA1, STOCRITERIA2, STOCRITERIA3, STOCRITERIA4, STOCRITERIA5, " +
                " MVSCREATOR, MVSDATEENTRY, STOCREATOR, STOENTRYDATE, MVSTYPEMOUVEMENT, MVSIDMVTSTOCK as IDMVTIMPORT, IDMVTIMPORT_EXIT, " +
                " ( SELECT GROUP_CONCAT(coalesce(IMADESIGNATION,'vide') || '.jpg' ) " +
                " FROM " +
                " ( \t" +
                " \tSELECT  IMADESIGNATION  " +
                " \t\tFROM LOTSTOCKILINK " +
                " \t\tINNER JOIN IMAGE ON IMAGE.IMANOIMAGE = LOTSTOCKILINK.SILNOIMAGE " +
                " \t\tWHERE SILIDLOTSTOCK = STOIDLOTSTOCK " +
                " \t\tORDER BY IMANOIMAGE ASC " +
                " ) ) AS IMADESIGNATION ," +
                " ( SELECT GROUP_CONCAT(coalesce(IMACRITERIA01,'')) " +
                " FROM " +
                " ( \t" +
                " \tSELECT  IMACRITERIA01  " +
                " \t\tFROM LOTSTOCKILINK " +
                " \t\tINNER JOIN IMAGE ON IMAGE.IMANOIMAGE = LOTSTOCKILINK.SILNOIMAGE " +
                " \t\tWHERE SILIDLOTSTOCK = STOIDLOTSTOCK " +
                " \t\tORDER BY IMANOIMAGE ASC " +
                " ) ) AS IMACRITERIA01 " +
                " FROM MVTSTOCK " +
                " INNER JOIN LOTSTOCK ON LOTSTOCK.STOIDLOTSTOCK = MVTSTOCK.MVSLOTSTOCK " +
                " INNER JOIN LIGEVENEMENT ON LIGEVENEMENT.LEVIDLIGEVENEMENT = MVTSTOCK.MVSIDLIGEVENEMENT " +
                " AND (LEVIDLIGEVENEMENT = " + currentEventID +
                " OR LEVIDLIGEVENEMENTORIGIN = " + currentEventID + ") AND LEVCONSOARECALCULER = 1";
        // on doit également tenir compte de l'événement d'origine pour afficher les mouvements de stock non connectes


        movementStockTable.openQuery(query);
    }

    private void loadCultureImages(){
        // Reads the current line id; the query only returns rows when that line has
        // LEVCONSOARECALCULER = 1.
        int currentEventID = eventLineTable.getField("LEVIDLIGEVENEMENT").getIntValue();

        // One row per image linked directly to the line, with ".jpg" appended to the designation,
        // in image number order. A null designation stays null after the concatenation.
        String query = "SELECT  LEVCULCODE, IMADESIGNATION || '.jpg' AS IMADESIGNATION, IMACRITERIA01 " +
                "          FROM LIGEVTILINK " +
                "            INNER JOIN IMAGE ON IMAGE.IMANOIMAGE = LIGEVTILINK.LILNOIMAGE AND LILIDLIGEVENEMENT = " + currentEventID +
                "             INNER JOIN LIGEVENEMENT ON LIGEVENEMENT.LEVIDLIGEVENEMENT = LIGEVTILINK.LILIDLIGEVENEMENT AND LEVCONSOARECALCULER = 1 " +
                "          ORDER BY IMANOIMAGE ASC  ";

        cultureTable.openQuery(query);
    }

    private void loadLotStockForEvent(){
        // Lot stocks are matched by culture code rather than by movement, so every LOTSTOCK row
        // sharing a culture with the current line, or with a line created from it, is returned.
        int currentEventID = eventLineTable.getField("LEVIDLIGEVENEMENT").getIntValue();
        // Same image subqueries as the movement query, but without coalesce. A null designation or
        // criteria makes that entry null, which GROUP_CONCAT skips, so that image is left out of
        // that list.
        String query = "SELECT STONOARTICLE, LEVCULCODE AS STOCULCODE,  STOCOMMENT, STOTEMPNEWLOT, STOPRIORITY, STOBEGINDATEAVAILABLE, STOIDLOTSTOCK, " +
                " STOCRITERIA1, STOCRITERIA2, STOCRITERIA3, STOCRITERIA4, STOCRITERIA5, " +
                " STOCREATOR, STOENTRYDATE," +
                " ( SELECT GROUP_CONCAT(IMADESIGNATION || '.jpg' ) " +
                " FROM " +
                " ( \t" +
                " \tSELECT  IMADESIGNATION  " +
                " \t\tFROM LOTSTOCKILINK " +
                " \t\tINNER JOIN IMAGE ON IMAGE.IMANOIMAGE = LOTSTOCKILINK.SILNOIMAGE " +
                " \t\tWHERE SILIDLOTSTOCK = STOIDLOTSTOCK " +
                " \t\tORDER BY IMANOIMAGE ASC " +
                " ) ) AS IMADESIGNATION ," +
                " ( SELECT GROUP_CONCAT(IMACRITERIA01) " +
                " FROM " +
                " ( \t" +
                " \tSELECT  IMACRITERIA01  " +
                " \t\tFROM LOTSTOCKILINK " +
                " \t\tINNER JOIN IMAGE ON IMAGE.IMANOIMAGE = LOTSTOCKILINK.SILNOIMAGE " +
                " \t\tWHERE SILIDLOTSTOCK = STOIDLOTSTOCK " +
                " \t\tORDER BY IMANOIMAGE ASC " +
                " ) ) AS IMACRITERIA01 " +
                " FROM LOTSTOCK " +
                " INNER JOIN LIGEVENEMENT ON LIGEVENEMENT.LEVCULCODE = LOTSTOCK.STOCULCODE " +
                " AND (LEVIDLIGEVENEMENT = " + currentEventID + " OR LEVIDLIGEVENEMENTORIGIN = " + currentEventID + ") AND LEVCONSOARECALCULER = 1";

        lotStockTable.openQuery(query);
    }
    //endregion

    //region [ Initialisation des champs des tables ]
    public void initEventTable(){
        // Event header columns; no query shown in this class is opened on this layout.
        eventTable = new ClientDataSet(context);

        eventTable.fieldDefs.add(new FieldDef("EVEIDEVENEMENT", FieldDef.FieldType.dtfInteger));
        eventTable.fieldDefs.add(new FieldDef("EVETYPE", FieldDef.FieldType.dtfString));
        eventTable.fieldDefs.add(new FieldDef("EVEENTRYDATE", FieldDef.FieldType.dtfDate));
        eventTable.fieldDefs.add(new FieldDef("EVEDATE", FieldDef.FieldType.dtfDate));
        eventTable.fieldDefs.add(new FieldDef("EVESITE", FieldDef.FieldType.dtfString));
        eventTable.fieldDefs.add(new FieldDef("EVEDESIGNATION", FieldDef.FieldType.dtfString));
        eventTable.fieldDefs.add(new FieldDef("EVEAUTEUR", FieldDef.FieldType.dtfString));
    }

    public void initEventLineTable(){
        // Layout for the rows of queryEvents: line fields, then culture fields, then event header
        // fields.
        eventLineTable = new ClientDataSet(context);

        eventLineTable.fieldDefs.add(new FieldDef("LEVCULCODE", FieldDef.FieldType.dtfInteger));
        eventLineTable.fieldDefs.add(new FieldDef("LEVSECCODE", FieldDef.FieldType.dtfString));
        eventLineTable.fieldDefs.add(new FieldDef("LEVIDLOTPROD", FieldDef.FieldType.dtfInteger));
        eventLineTable.fieldDefs.add(new FieldDef("LEVIDPHASE", FieldDef.FieldType.dtfString));
        eventLineTable.fieldDefs.add(new FieldDef("LEVCULORIGINE", FieldDef.FieldType.dtfInteger));
        eventLineTable.fieldDefs.add(new FieldDef("LEVIDLIGEVENEMENT", FieldDef.FieldType.dtfInteger));
        eventLineTable.fieldDefs.add(new FieldDef("LEVTYPE", FieldDef.FieldType.dtfString));
        eventLineTable.fieldDefs.add(new FieldDef("LEVDATE", FieldDef.FieldType.dtfDate));
        eventLineTable.fieldDefs.add(new FieldDef("LEVQUANTITE", FieldDef.FieldType.dtfInteger));
        eventLineTable.fieldDefs.add(new FieldDef("LEVQTEPARUNITE", FieldDef.FieldType.dtfInteger));
        eventLineTable.fieldDefs.add(new FieldDef("LEVNBRUNIT", FieldDef.FieldType.dtfFloat));
        eventLineTable.fieldDefs.add(new FieldDef("EVEENTRYDATE", FieldDef.FieldType.dtfDate));
        eventLineTable.fieldDefs.add(new FieldDef("EVEAUTEUR", FieldDef.FieldType.dtfString));

        // Hidden but kept on each row; the loaders filter on this column in SQL, not through this
        // field.
        FieldDef levelVisibleControl = new FieldDef("LEVCONSOARECALCULER", FieldDef.FieldType.dtfInteger);
        levelVisibleControl.setVisible(false);
        eventLineTable.fieldDefs.add(levelVisibleControl);

        eventLineTable.fieldDefs.add(new FieldDef("LEVCOMMENTAIRE", FieldDef.FieldType.dtfString));
        eventLineTable.fieldDefs.add(new FieldDef("LEVCODEMOTIF", FieldDef.FieldType.dtfString));
        eventLineTable.fieldDefs.add(new FieldDef("LEVBLOCDETEXTE", FieldDef.FieldType.dtfString));
        eventLineTable.fieldDefs.add(new FieldDef("LEVTYPEOPCULTURECODE", FieldDef.FieldType.dtfString));
        eventLineTable.fieldDefs.add(new FieldDef("CULORDRE", FieldDef.FieldType.dtfInteger));
        eventLineTable.fieldDefs.add(new FieldDef("CULRANG", FieldDef.FieldType.dtfInteger));
        eventLineTable.fieldDefs.add(new FieldDef("LEVLOTSEMENCE", FieldDef.FieldType.dtfString));
        eventLineTable.fieldDefs.add(new FieldDef("LEVFOURNISSEUR", FieldDef.FieldType.dtfString));
        eventLineTable.fieldDefs.add(new FieldDef("CULCOMPLEMENT", FieldDef.FieldType.dtfString));
        eventLineTable.fieldDefs.add(new FieldDef("EVEDESIGNATION", FieldDef.FieldType.dtfString));

        // Header columns repeated here because queryEvents selects them next to LIGEVENEMENT.*.
        eventLineTable.fieldDefs.add(new FieldDef("EVEIDEVENEMENT", FieldDef.FieldType.dtfString));
        eventLineTable.fieldDefs.add(new FieldDef("EVETYPE", FieldDef.FieldType.dtfString));
        eventLineTable.fieldDefs.add(new FieldDef("EVEENTRYDATE", FieldDef.FieldType.dtfDate));
        eventLineTable.fieldDefs.add(new FieldDef("EVEDATE", FieldDef.FieldType.dtfDate));
        eventLineTable.fieldDefs.add(new FieldDef("EVESITE", FieldDef.FieldType.dtfString));
        eventLineTable.fieldDefs.add(new FieldDef("EVEAUTEUR", FieldDef.FieldType.dtfString));

        // The viable-quantity columns exist only when the preference is on when the instance is
        // built.
        if(app.culture.ScanPreferences.isViableQuantityEntryEnabled(this.context)){
            eventLineTable.fieldDefs.add(new FieldDef("LEVQTEVIABLE", FieldDef.FieldType.dtfInteger));
            eventLineTable.fieldDefs.add(new FieldDef("LEVNBRUNITVIABLE", FieldDef.FieldType.dtfFloat));
        }
    }
    //endregion

    //region [ Méthodes Publiques ]
    public String[] getExportedImagePaths(ArrayList brokenImages){
        // Collects paths of images flagged as exported in either link table. UNION removes
        // duplicates, so an image linked in both tables is listed once.
        ArrayList imagePaths = new ArrayList();
        String query = "SELECT IMAPATH FROM IMAGE " +
                " INNER JOIN LOTSTOCKILINK ON IMAGE.IMANOIMAGE = LOTSTOCKILINK.SILNOIMAGE AND LOTSTOCKILINK.SILISEXPORTED = 1" +
                " UNION " +
                "SELECT IMAPATH FROM IMAGE " +
                " INNER JOIN LIGEVTILINK ON  IMAGE.IMANOIMAGE = LIGEVTILINK.LILNOIMAGE  AND LIGEVTILINK.LILISEXPORTED = 1";

        try (Cursor cursor = getDatabase().rawQuery(query, null)){
            while (cursor.moveToNext()){
                String currentFilePath = cursor.getString(0);

                // Orientation is fixed before the existence check, so it is also attempted for
                // paths that end up in brokenImages.
                ImageRotation.fixImageOrientation(this.context, new File(currentFilePath), 1, false);

                File imageFile = new File(currentFilePath);
                // Only existing regular files are returned. Missing paths and directories are
                // appended to the caller's brokenImages, which must be a non-null, mutable list.
                if (imageFile.exists() && imageFile.isFile()) {
                    imagePaths.add(currentFilePath);
                } else {
                    brokenImages.add(currentFilePath);
                }
            }
        }

        // Yields an empty array when no image is flagged.
        return (String[]) imagePaths.toArray(new String[imagePaths.size()]);
    }

    /**
     * Returns the field names recorded as edited for a lot, always topped up with the three key
     * fields.
     */
    public ArrayList getUpdatedFieldNames(int stockID){
        ArrayList fieldNames = new ArrayList();

        String query = "SELECT STOUPDFIELDFIELDNAME FROM LOTSTOCKUPDATEFIELDS " +
                "WHERE STOUPDFIELDSTOIDLOTSTOCK = " + stockID;

        try (Cursor cursor = getDatabase().rawQuery(query, null)){

            // With no rows the loop is skipped and the list holds only the key fields added below.
            if (cursor.getCount() > 0){
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String fieldName = cursor.getString(cursor.getColumnIndex("STOUPDFIELDFIELDNAME"));
                    fieldNames.add(fieldName);
                    cursor.moveToNext();
                }
            }

        }

        // Each key is inserted at index 0, in reverse order, so they end up first in fixed order.
        // Example: [STOCOMMENT] becomes [STOIDLOTSTOCK, STONOARTICLE, STOCULCODE, STOCOMMENT].
        // Names already returned by the query are not added again.
        if (!fieldNames.contains("STOCULCODE")) fieldNames.add(0, "STOCULCODE");
        if (!fieldNames.contains("STONOARTICLE")) fieldNames.add(0,"STONOARTICLE");
        if (!fieldNames.contains("STOIDLOTSTOCK")) fieldNames.add(0,"STOIDLOTSTOCK");

        return fieldNames;
    }

    /**
     * Counts every pending line regardless of type or culture, so it can be true while
     * queryEvents, which also filters by type and joins CULTURE, returns no row.
     */
    public boolean hasValidEvents(){
        String query = "SELECT COUNT(LEVIDLIGEVENEMENT) " +
                " FROM LIGEVENEMENT WHERE LEVVALIDITY = 1 ";

        try (Cursor cursor = getDatabase().rawQuery(query, null)) {

            // COUNT yields a single row, and the answer is true for any non-zero count.
            if (cursor.moveToNext()){
                int eventCount = cursor.getInt(0);
                if (eventCount != 0){
                    return true;
                }else{
                    return false;
                }
            }else{
                return false;
            }
        }
    }

    /**
     * Uses the same two export flags as getExportedImagePaths, but only tests whether any row
     * exists, without checking files on disk.
     */
    public boolean hasExportedImages(){
        String query = "SELECT IMANOIMAGE " +
                " FROM IMAGE " +
                " INNER JOIN LOTSTOCKILINK ON IMAGE.IMANOIMAGE = LOTSTOCKILINK.SILNOIMAGE " +
                " AND LOTSTOCKILINK.SILISEXPORTED = 1" +
                " UNION " +
                "SELECT IMANOIMAGE " +
                " FROM IMAGE " +
                " INNER JOIN  LIGEVTILINK ON  IMAGE.IMANOIMAGE = LIGEVTILINK.LILNOIMAGE " +
                " AND LIGEVTILINK.LILISEXPORTED = 1";

        try (Cursor cursor = getDatabase().rawQuery(query, null)){
            if (cursor.moveToNext()){
                return true;
            }else{
                return false;
            }
        }
    }

    public ClientDataSet getMovementColumns(int stockID){
        // Rebuilds the layout, then copies the current movement row, so loadMovementsForEvent must
        // have run and a row must be current.
        initMovementTable();
        movementTable.appendCopy(movementStockTable.getCurrentRow());

        // stockID is the lot id looked up in LOTSTOCKUPDATEFIELDS, not the movement id.
        ArrayList updatedFields = getUpdatedFieldNames(stockID);
        // Mvtstock n'a pas les mêmes champs que le reste, il faut filtrer les colonnes de comparaisons sans erreurs
        for(Object o : movementTable.fieldDefs) {
            FieldDef field = (FieldDef) o;
            // STO fields are shown only when edited, while the movement and image fields are
            // always shown. Example: with only STOCOMMENT edited, the three key fields and
            // STOCOMMENT show, STOPRIORITY and the criteria are hidden, and MVSCOUNTQUANTITY
            // shows.
            if (field.name.startsWith("STO")){
               field.setVisible(updatedFields.contains(field.name));
            }else{
                field.setVisible(true);
            }
        }

        // The next call assigns a new dataset to this field, so a reference returned earlier keeps
        // its own row and flags.
        return movementTable;
    }

    public ClientDataSet getLotStockColumns(int stockID){
        // Same steps as getMovementColumns, reading the current row of lotStockTable, which
        // loadLotStockForEvent must have filled.
        initImageTable();
        imageTable.appendCopy(lotStockTable.getCurrentRow());

        ArrayList updatedFields = getUpdatedFieldNames(stockID);
        for (Object o : imageTable.fieldDefs){
            FieldDef field = (FieldDef) o;
            // Same visibility rule: STO fields only when edited, image fields always.
            if (field.name.startsWith("STO")){
                field.setVisible(updatedFields.contains(field.name));
            }else{
                field.setVisible(true);
            }
        }

        return imageTable;
    }

    // nettoyage de la base
    public void resetPendingState(){
        // On remet à 2 pour les validités
        String[] whereArgs = {"1"};
        // Shares the whereArgs value "1" with the LOTSTOCK update below; after this, the lines
        // leave queryEvents and hasValidEvents.
        ContentValues eventArgs = new ContentValues();
        eventArgs.put("LEVVALIDITY", 2);
        getDatabase().update("LIGEVENEMENT", eventArgs, "LEVVALIDITY = ?", whereArgs);

        // Même chose pour les pots temporaires
        ContentValues lotStockArgs = new ContentValues();
        // Temporary lots flagged 1 move to 2, as the lines do.
        lotStockArgs.put("STOTEMPNEWLOT", 2);
        getDatabase().update("LOTSTOCK", lotStockArgs, "STOTEMPNEWLOT = ?", whereArgs);

        // Vidage des données des tables qui vont permettre de suivre les edits
        getDatabase().delete("LOTSTOCKUPDATEFIELDS", null,  null);
    }

    /**
     * Sets every exported flag in both link tables from 1 to 0, after which hasExportedImages
     * returns false and getExportedImagePaths returns an empty array.
     */
    public void clearExportFlags(){
        ContentValues params = new ContentValues();
        params.put("SILISEXPORTED", 0);
        getDatabase().update("LOTSTOCKILINK", params, "SILISEXPORTED = ?",  new String[] { "1" });

        ContentValues params2 = new ContentValues();
        params2.put("LILISEXPORTED", 0);
        getDatabase().update("LIGEVTILINK", params2, "LILISEXPORTED = ?",  new String[] { "1" });
    }
    //endregion
}

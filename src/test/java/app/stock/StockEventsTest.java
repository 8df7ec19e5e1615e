/*
 * Drives each event repository (count, loss, exit, sector move, cultural and control follow-up)
 * against the database from DataBaseHelper, then checks the rows it wrote with plain SQL. Every
 * test follows the same order: set the row index to -1, load the culture by CULCODE, call
 * refreshEvent, enter a lot quantity, then post the event data set. The fixture starts the culture
 * and its lot at 100, so each expected value is a difference from 100. The last two tests read the
 * written events back through CultureEventStore and EventStockDatabase. Teardown resets the
 * BaseConfig singleton and releases the shared database handle.
 */
package app.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.movement.MovementType;
import app.util.DataBaseHelper;
import base.BaseConfig;
import data.AppConfig;
import dataset.ClientDataSet;
import user.User;

/**
 * The event screens' repositories on a culture of 100 plants in one lot of the shipped database:
 * the culture loads with its lot, a validated entry writes the event line, the movement and the
 * new stock, and an entry the rules refuse writes nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StockEventsTest {

    private Context context;
    private SQLiteDatabase db;

    @Before
    public void oneCultureWithOneLot() {
        context = RuntimeEnvironment.getApplication();
        db = DataBaseHelper.getDatabase(context);
        AppConfig.getInstance(context).setCurrentUser(new User("PAUL", "", true));
        // Lot 1 and the culture both count 1 plant per unit, so the culture's 100 units at 1 each
        // give the 100 plants that TotalQty reports after loading.
        db.execSQL("INSERT INTO LOTPROD (LOTIDLOTPROD, LOTNUMSERIE, LOTIDPHASE, LOTNBPARUNITE) VALUES (1, 'S1', 'PH1', 1)");
        db.execSQL("INSERT INTO CULTURE (CULCODE, CULTYPE, CULSITE, CULSECCODE, CULDESIGNATION1, CULIDLOTPROD, CULQTE, CULNBPARUNITE, CULNBUNITE)"
                + " VALUES (100, 0, 'NORD', 'S01', 'Rosier', 1, 100, 1, 100)");
        db.execSQL("INSERT INTO ARTICLE (ARTNOARTICLE, ARTSORT, ARTSPECIES) VALUES (10, 'Rosier', 'Rosa')");
        // Stock lot 500 ties article 10 to culture 100 and holds all 100 plants, so the lot and
        // the culture start equal.
        db.execSQL("INSERT INTO LOTSTOCK (STOIDLOTSTOCK, STONOARTICLE, STOCULCODE, STOSTOCKPHYSIQUE, STOTEMPNEWLOT) VALUES (500, 10, 100, 100, 0)");
        // Two active sectors on the culture's site: S01, where the culture stands, and S02, the
        // target of the sector move.
        db.execSQL("INSERT INTO SECTEUR (SECCODE, SECLIBELLE, SECSITE, SECACTIF) VALUES ('S01', 'Serre', 'NORD', 1), ('S02', 'Tunnel', 'NORD', 1)");
    }

    @After
    public void closeDatabase() {
        // BaseConfig.instance is a static field, so clearing it keeps the state set during one
        // test out of the next.
        BaseConfig.instance = null;
        DataBaseHelper.release();
    }

    /**
     * The lot row takes the quantity as the lot grid writes it, once the event is open (opening it
     * reloads the lots, as the data set scrolls to the new event row).
     */
    private static void enterLotQuantity(LotStockBase model, int quantity) {
        ClientDataSet lots = model.stockTable;
        lots.first();
        lots.edit();
        // The modified flag and the new quantity are set in the same edit before post.
        // setInputText goes through the field's text input, as typing into the grid would.
        lots.getField("IsQtyModified").setInt(1);
        lots.getField("NewQty").setInputText(String.valueOf(quantity));
        lots.post();
    }

    /**
     * Returns the first column of the first row as a long. Every query here selects a single value
     * or a COUNT(*).
     */
    private long count(String sql) {
        return DatabaseUtils.longForQuery(db, sql, null);
    }

    @Test
    public void aCountWritesTheEventTheAdjustmentAndTheNewStock() {
        StockCountSync model = new StockCountSync(context);
        model.setRowIndex(-1);
        model.loadCulture("CULCODE = ?", new String[]{"100"});
        // Loading by CULCODE also loads the culture's one stock lot, and TotalQty shows its 100
        // plants before any event is entered.
        assertEquals(1, model.stockTable.getRowCount());
        assertEquals(100, model.cultureTable.getField("TotalQty").getInt());

        model.refreshEvent();
        enterLotQuantity(model, 80);
        // Posting the event data set validates the entry and writes the event line, the movement
        // and the new stock in one step. The checks below read the database, not the data sets.
        model.eventTable.post();

        assertEquals(80, count("SELECT LEVQUANTITE FROM LIGEVENEMENT WHERE LEVCULCODE = 100 AND LEVTYPE = 'C' AND LEVVALIDITY = 1"));
        // A count stores the counted 80 on the line but records the difference on an AJU movement:
        // 80 - 100 = -20. The lot and the culture are both set to 80.
        assertEquals(-20, count("SELECT MVSADJUSTQTY FROM MVTSTOCK WHERE MVSLOTSTOCK = 500 AND MVSTYPEMOUVEMENT = 'AJU'"));
        assertEquals(80, count("SELECT STOSTOCKPHYSIQUE FROM LOTSTOCK WHERE STOIDLOTSTOCK = 500"));
        assertEquals(80, count("SELECT CULQTE FROM CULTURE WHERE CULCODE = 100"));
    }

    @Test
    public void aLossTakesTheLostPlantsOutOfTheLotAndTheCulture() {
        StockAdjustment model = new StockAdjustment(context, MovementType.PERTE);
        model.setRowIndex(-1);
        model.loadCulture("CULCODE = ?", new String[]{"100"});

        model.refreshEvent();
        enterLotQuantity(model, 30);
        model.eventTable.post();

        // A loss of 30 goes on a type 'P' line as LEVQTEPERTE and on a PER movement as an exit of
        // 30, leaving 100 - 30 = 70 in the lot and on the culture.
        assertEquals(30, count("SELECT LEVQTEPERTE FROM LIGEVENEMENT WHERE LEVCULCODE = 100 AND LEVTYPE = 'P'"));
        assertEquals(30, count("SELECT MVSEXITQTY FROM MVTSTOCK WHERE MVSLOTSTOCK = 500 AND MVSTYPEMOUVEMENT = 'PER'"));
        assertEquals(70, count("SELECT STOSTOCKPHYSIQUE FROM LOTSTOCK WHERE STOIDLOTSTOCK = 500"));
        assertEquals(70, count("SELECT CULQTE FROM CULTURE WHERE CULCODE = 100"));
    }

    @Test
    public void anExitOfMoreThanTheCultureIsRefused() {
        StockAdjustment model = new StockAdjustment(context, MovementType.SORTIE);
        model.setRowIndex(-1);
        model.loadCulture("CULCODE = ?", new String[]{"100"});

        model.refreshEvent();
        enterLotQuantity(model, 150);

        // 150 is more than the culture's 100, so post returns false. No line is written and CULQTE
        // keeps its 100.
        assertFalse(model.eventTable.post());
        assertEquals(0, count("SELECT COUNT(*) FROM LIGEVENEMENT"));
        assertEquals(100, count("SELECT CULQTE FROM CULTURE WHERE CULCODE = 100"));
    }

    @Test
    public void aPartialMoveSplitsTheCultureIntoTheNewSector() {
        SectorMovement model = new SectorMovement(context);
        model.setRowIndex(-1);
        model.loadCulture("CULCODE = ?", new String[]{"100"});

        model.refreshEvent();
        // After the 40 is entered, refreshEvent is called a second time. Only then is the target
        // sector set on the culture data set and the event posted.
        enterLotQuantity(model, 40);
        model.refreshEvent();
        model.cultureTable.getField("TAG_CODE_SECTEUR").setValue("S02");
        model.eventTable.post();

        // Moving 40 of 100 to S02 leaves 60 on culture 100 and creates a culture with a negative
        // code in S02 holding 40. Lot 500 gets an EXI exit of 40, and a new stock lot of 40 sits
        // on the negative culture code.
        assertEquals(60, count("SELECT CULQTE FROM CULTURE WHERE CULCODE = 100"));
        assertEquals(40, count("SELECT CULQTE FROM CULTURE WHERE CULCODE < 0 AND CULSECCODE = 'S02'"));
        assertEquals(40, count("SELECT MVSEXITQTY FROM MVTSTOCK WHERE MVSLOTSTOCK = 500 AND MVSTYPEMOUVEMENT = 'EXI'"));
        assertEquals(40, count("SELECT STOSTOCKPHYSIQUE FROM LOTSTOCK WHERE STOCULCODE < 0"));
    }

    @Test
    public void aCulturalFollowUpKeepsTheOperationAndRefusesAnUnknownOne() {
        db.execSQL("INSERT INTO TYPEOPERATIONCULTURE (PARCODEPARAM, PARDESIGNATION) VALUES ('TAI', 'Taille')");
        CulturalFollowUp model = new CulturalFollowUp(context);
        model.setRowIndex(-1);
        model.loadCulture("CULCODE = ?", new String[]{"100"});

        model.refreshEvent();
        // The operation code is entered on the culture data set. XXX is refused, so post returns
        // false and no line is written.
        model.cultureTable.edit();
        model.cultureTable.getField("LEVTYPEOPCULTURECODE").setInputText("XXX");
        assertFalse(model.eventTable.post());
        assertEquals(0, count("SELECT COUNT(*) FROM LIGEVENEMENT"));

        // The same edit stays open: changing the code to TAI, the only operation seeded above,
        // lets the post write one type 'U' line carrying it.
        model.cultureTable.getField("LEVTYPEOPCULTURECODE").setInputText("TAI");
        model.eventTable.post();
        assertEquals(1, count("SELECT COUNT(*) FROM LIGEVENEMENT WHERE LEVCULCODE = 100 AND LEVTYPE = 'U' AND LEVTYPEOPCULTURECODE = 'TAI'"));
    }

    @Test
    public void aControlFollowUpRecordsTheCountedQuantityOnTheCulture() {
        ControlFollowUp model = new ControlFollowUp(context);
        model.setRowIndex(-1);
        model.loadCulture("CULCODE = ?", new String[]{"100"});

        model.refreshEvent();
        enterLotQuantity(model, 90);
        model.eventTable.post();

        // A control stores the 90 on a type 'V' line and in CULQTESUIVICONTROLE. CULQTE is not
        // checked here.
        assertEquals(90, count("SELECT LEVQUANTITE FROM LIGEVENEMENT WHERE LEVCULCODE = 100 AND LEVTYPE = 'V'"));
        assertEquals(90, count("SELECT CULQTESUIVICONTROLE FROM CULTURE WHERE CULCODE = 100"));
    }

    @Test
    public void thePendingListShowsTheLossAndDeletingItGivesThePlantsBack() {
        StockAdjustment loss = new StockAdjustment(context, MovementType.PERTE);
        loss.setRowIndex(-1);
        loss.loadCulture("CULCODE = ?", new String[]{"100"});
        loss.refreshEvent();
        enterLotQuantity(loss, 30);
        loss.eventTable.post();
        // A second lot, which the loss leaves alone
        db.execSQL("INSERT INTO LOTSTOCK (STOIDLOTSTOCK, STONOARTICLE, STOCULCODE, STOSTOCKPHYSIQUE, STOTEMPNEWLOT) VALUES (501, 10, 100, 50, 0)");

        CultureEventStore store = new CultureEventStore(context);
        // loadCultures with a null filter comes first, then loadEvents fills store.events with one
        // data set per culture row. Entry 0 holds culture 100's single loss line.
        store.loadCultures(null);
        store.loadEvents();
        assertEquals(1, store.cultureTable.getRowCount());
        ClientDataSet events = (ClientDataSet) store.events.get(0);
        assertEquals(1, events.getRowCount());
        events.first();
        assertEquals("P", events.getField("LEVTYPE").getValue());

        // Deleting the event row undoes the loss. The line and its movement go, and lot 500 and
        // the culture get their 30 back to 100. Lot 501, added after the loss, keeps its 50.
        events.delete();

        assertEquals(0, count("SELECT COUNT(*) FROM LIGEVENEMENT"));
        assertEquals(0, count("SELECT COUNT(*) FROM MVTSTOCK"));
        assertEquals(100, count("SELECT STOSTOCKPHYSIQUE FROM LOTSTOCK WHERE STOIDLOTSTOCK = 500"));
        assertEquals(50, count("SELECT STOSTOCKPHYSIQUE FROM LOTSTOCK WHERE STOIDLOTSTOCK = 501"));
        assertEquals(100, count("SELECT CULQTE FROM CULTURE WHERE CULCODE = 100"));
    }

    @Test
    public void theExportGathersThePendingEventsAndClearsTheirFlagsAfterwards() {
        StockAdjustment loss = new StockAdjustment(context, MovementType.PERTE);
        loss.setRowIndex(-1);
        loss.loadCulture("CULCODE = ?", new String[]{"100"});
        loss.refreshEvent();
        enterLotQuantity(loss, 30);
        loss.eventTable.post();
        db.execSQL("INSERT INTO LIGEVTILINK (LILNOLIGEVTILINK, LILNOIMAGE, LILIDLIGEVENEMENT, LILISEXPORTED) VALUES (1, 1, 1, 1)");

        EventStockDatabase export = new EventStockDatabase(context);
        // The posted loss line has LEVVALIDITY 1, which hasValidEvents finds. loadLotStockData
        // reads the movements of the current line, hence the first() before it.
        assertTrue(export.hasValidEvents());
        export.queryEvents();
        assertEquals(1, export.eventLineTable.getRowCount());
        export.eventLineTable.first();
        export.loadLotStockData();
        assertEquals(1, export.movementStockTable.getRowCount());
        // The exported movement carries the 30 entered for the loss as MVSCOUNTQUANTITY.
        assertEquals(30, export.movementStockTable.getRow(0).getField("MVSCOUNTQUANTITY").getInt());

        // resetPendingState moves the line's LEVVALIDITY from 1 to 2, so hasValidEvents turns
        // false. clearExportFlags sets LILISEXPORTED back to 0.
        export.resetPendingState();
        export.clearExportFlags();

        assertFalse(export.hasValidEvents());
        assertEquals(2, count("SELECT LEVVALIDITY FROM LIGEVENEMENT"));
        assertEquals(0, count("SELECT LILISEXPORTED FROM LIGEVTILINK"));
    }
}

/*
 * Creates a fabrication from the lot-list query row, the same row the lot list shows, and saves
 * it. The test then checks the event line, the event, the stock and the new culture's unit figures
 * in the database. It reopens the saved line in UPDATE mode, changes the plant quantity and saves
 * again. A second test saves a fabrication on a forecast culture and checks that the existing
 * culture is converted instead of a new one being created. The steps must run in order: append,
 * fillFromCursor, setting fields, loadCultureLines, save.
 */
package app.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import app.util.DataBaseHelper;
import base.BaseConfig;
import data.AppConfig;
import fr.ralrevex.android.hm1.Act_Fabrication;
import user.User;

/**
 * A fabrication on a production lot of 240 plants, 12 to a unit, with one stock article: created
 * as the lot list and the event screen fill it, then opened again and updated as the pending
 * events screen reopens it.
 */
@RunWith(RobolectricTestRunner.class)
public class FabricationRecordsTest {

    private Context context;
    private SQLiteDatabase db;

    @Before
    public void oneProductionLot() {
        context = RuntimeEnvironment.getApplication();
        db = DataBaseHelper.getDatabase(context);
        // A current user is set before any record is built or saved.
        AppConfig.getInstance(context).setCurrentUser(new User("PAUL", "", true));
        // Lot 7 plans 240 plants, 12 per unit, with none made yet, which are the figures the
        // assertions are based on.
        db.execSQL("INSERT INTO LOTPROD (LOTIDLOTPROD, LOTNUMSERIE, LOTIDPHASE, LOTRANG, LOTORDREEDITION, LOTQTEPREVUEINIT, LOTNBPARUNITE, LOTQTEREALISEE)"
                + " VALUES (7, 'F7', 'PH2', 1, 3, 240, 12, 0)");
        db.execSQL("INSERT INTO PHASE (PHAIDPHASE, PHATPHCODE, PHADESIGNATION1) VALUES ('PH2', 'SEM', 'Rosier')");
        db.execSQL("INSERT INTO ARTICLE (ARTNOARTICLE, ARTSORT) VALUES (10, 'Rosier')");
        // Article 10 takes 100 percent of phase PH2, so the whole quantity goes to its stock row.
        db.execSQL("INSERT INTO ARTCOM (ARCIDPHASE, ARCNUMEROARTICLE, ARCPOURCENTAGE) VALUES ('PH2', 10, 100)");
        // Sector S01 is on site NORD, which is why the saved event is expected to carry EVESITE
        // 'NORD'.
        db.execSQL("INSERT INTO SECTEUR (SECCODE, SECLIBELLE, SECSITE, SECACTIF) VALUES ('S01', 'Serre', 'NORD', 1)");
    }

    @After
    public void closeDatabase() {
        BaseConfig.instance = null;
        DataBaseHelper.release();
    }

    /**
     * Runs a query that returns a single number, such as a count or a column value.
     */
    private long number(String sql) {
        return DatabaseUtils.longForQuery(db, sql, null);
    }

    @Test
    public void aFabricationIsCreatedWithItsCultureAndLotThenUpdated() {
        FabricationRecords created = new FabricationRecords(context);
        created.fabInput.append();
        // The same query the lot list runs, restricted to phase PH2 and with no search text.
        Cursor lot = db.rawQuery(LotStockList.buildQuery(context, Collections.singletonList("PH2"), "", null), null);
        assertTrue(lot.moveToNext());
        // Copies the lot's values into the fabrication being entered, including the planned
        // quantity of 240.
        created.fillFromCursor(lot);
        lot.close();
        created.fabInput.getField("FABDESIGNATION").setString("Semis rosier");
        created.fabInput.getField("FABCODESECTEUR").setString("S01");
        created.fabInput.getField("FABDATE").setString("15/12/2026");
        // Called after the fields are set and before save, so that the culture lines are filled
        // for the save.
        created.loadCultureLines();
        created.save(false);

        String culture = DatabaseUtils.stringForQuery(db, "SELECT CULCODE FROM CULTURE WHERE CULIDLOTPROD = 7", null);
        // The event line quantity equals the lot's planned 240.
        assertEquals(240, number("SELECT LEVQUANTITE FROM LIGEVENEMENT WHERE LEVTYPE = 'F' AND LEVCULCODE = " + culture));
        assertEquals(1, number("SELECT COUNT(*) FROM EVENEMENT WHERE EVETYPE = 'F' AND EVESITE = 'NORD'"));
        assertEquals(240, number("SELECT STOSTOCKPHYSIQUE FROM LOTSTOCK WHERE STONOARTICLE = 10 AND STOCULCODE = " + culture));
        assertEquals(12, number("SELECT CULNBPARUNITE FROM CULTURE WHERE CULCODE = " + culture));
        // 240 plants at 12 per unit gives 20 units.
        assertEquals(20, number("SELECT CULNBUNITE FROM CULTURE WHERE CULCODE = " + culture));

        // The single fabrication line, used to reopen exactly that record.
        long line = number("SELECT LEVIDLIGEVENEMENT FROM LIGEVENEMENT WHERE LEVTYPE = 'F'");
        FabricationRecords reopened = new FabricationRecords(context);
        reopened.setMode(Act_Fabrication.EditMode.UPDATE);
        // The filter string is appended to the load query and pins both the line id and its
        // culture code.
        reopened.loadFabrications("AND LEVIDLIGEVENEMENT =" + line + " AND LEVCULCODE ='" + culture + "'");
        // Puts the loaded row into edit mode before its fields are changed.
        reopened.fabInput.edit();
        // Loads the stock rows of the reopened culture so the new quantity reaches them.
        reopened.loadStockRows(reopened.fabInput.getField("FABCODECULTURE").getDisplayText());
        reopened.fabInput.getField("FABQTEPLANT").setFloat(300);
        reopened.loadCultureLines();
        reopened.save(false);

        assertEquals(300, number("SELECT LEVQUANTITE FROM LIGEVENEMENT WHERE LEVIDLIGEVENEMENT = " + line));
        assertEquals(300, number("SELECT CULQTE FROM CULTURE WHERE CULCODE = " + culture));
        assertEquals(300, number("SELECT STOSTOCKPHYSIQUE FROM LOTSTOCK WHERE STOCULCODE = " + culture));
        assertEquals(12, number("SELECT CULNBPARUNITE FROM CULTURE WHERE CULCODE = " + culture));
        // 300 plants at 12 per unit gives 25 units, so the unit count follows the new quantity.
        assertEquals(25, number("SELECT CULNBUNITE FROM CULTURE WHERE CULCODE = " + culture));
    }

    @Test
    public void aFabricationOnAForecastCultureTurnsItIntoARealOne() {
        // CULTYPE 1 marks culture 70 as a forecast for lot 7, with 180 planned.
        db.execSQL("INSERT INTO CULTURE (CULCODE, CULTYPE, CULIDLOTPROD, CULQTEFAB) VALUES (70, 1, 7, 180)");
        // A forecast stock row for article 10 on that culture.
        db.execSQL("INSERT INTO LOTSTOCK (STOIDLOTSTOCK, STONOARTICLE, STOCULCODE, STOFORECAST) VALUES (700, 10, 70, 1)");
        FabricationRecords created = new FabricationRecords(context);
        created.fabInput.append();
        Cursor lot = db.rawQuery(LotStockList.buildQuery(context, Collections.singletonList("PH2"), "", null), null);
        assertTrue(lot.moveToNext());
        created.fillFromCursor(lot);
        lot.close();
        created.fabInput.getField("FABCODESECTEUR").setString("S01");
        created.loadCultureLines();
        created.save(false);

        // The forecast culture becomes a real one with CULTYPE 0.
        assertEquals(0, number("SELECT CULTYPE FROM CULTURE WHERE CULCODE = 70"));
        assertEquals(180, number("SELECT CULQTE FROM CULTURE WHERE CULCODE = 70"));
        assertEquals(12, number("SELECT CULNBPARUNITE FROM CULTURE WHERE CULCODE = 70"));
        // 180 plants at 12 per unit gives 15 units.
        assertEquals(15, number("SELECT CULNBUNITE FROM CULTURE WHERE CULCODE = 70"));
        assertEquals(0, number("SELECT STOFORECAST FROM LOTSTOCK WHERE STOIDLOTSTOCK = 700"));
        // Still one culture, so the forecast row was reused and no second culture was created.
        assertEquals(1, number("SELECT COUNT(*) FROM CULTURE"));
    }
}

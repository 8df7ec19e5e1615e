/*
 * Exercises ClientDataSet over the SECTEUR table. @Before seeds two sectors and declares three
 * stored fields and one calculated field. It sets the insert, update and delete pieces and wires a
 * callback that fills LIBELLE_LONG and refuses an empty label. A model listener logs field changes
 * into calls, and the query is opened ordered by code. The tests cover browsing, insert, edit and
 * delete written through to SQLite, cancel and refused validation, ignored edits in browse mode,
 * and display formats.
 */
package dataset;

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

import java.util.ArrayList;
import java.util.List;

import app.util.DataBaseHelper;
import dataset.FieldDef.FieldKind;
import dataset.FieldDef.FieldType;
import exceptions.ValidationException2;
import listeners.DbTableCallback;
import listeners.ModelListener;

@RunWith(RobolectricTestRunner.class)
public class ClientDataSetTest {

    private SQLiteDatabase db;
    private ClientDataSet secteurs;
    /**
     * Event log in arrival order: "name value" for field changes, plus beforePost and afterPost.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void loadSectors() {
        Context context = RuntimeEnvironment.getApplication();
        db = DataBaseHelper.getDatabase(context);
        db.execSQL("INSERT INTO SECTEUR (SECCODE, SECLIBELLE, SECACTIF) VALUES ('S1', 'Serre', 1), ('S2', 'Tunnel', 0)");

        secteurs = new ClientDataSet(context);
        secteurs.fieldDefs.add(new FieldDef("SECCODE", FieldType.dtfString));
        secteurs.fieldDefs.add(new FieldDef("SECLIBELLE", FieldType.dtfString));
        secteurs.fieldDefs.add(new FieldDef("SECACTIF", FieldType.dtfInteger));
        // Not in the query; filled for each row by calculateFields.
        secteurs.fieldDefs.add(new FieldDef("LIBELLE_LONG", FieldKind.ftCalculated, FieldType.dtfString));
        secteurs.tableName = "SECTEUR";
        secteurs.insertFields = new String[]{"SECCODE", "SECLIBELLE", "SECACTIF"};
        // On update only SECLIBELLE is written, matched through updateWhere with the whereFields
        // value; deletes use deleteWhere with SECCODE.
        secteurs.updateFields = new String[]{"SECLIBELLE"};
        secteurs.whereFields = new String[]{"OLD_SECCODE"};
        secteurs.updateWhere = "SECCODE = ?";
        secteurs.deleteFields = new String[]{"SECCODE"};
        secteurs.deleteWhere = "SECCODE = ?";
        secteurs.setListener(new DbTableCallback() {
            @Override
            public void calculateFields(Record row) {
                row.getField("LIBELLE_LONG").setString(row.getField("SECCODE").getValue() + " - " + row.getField("SECLIBELLE").getValue());
            }

            @Override
            public void beforePost() throws ValidationException2 {
                calls.add("beforePost");
                // An empty label throws, which makes post return false and keeps the row in EDIT.
                if (secteurs.getField("SECLIBELLE").getValue().isEmpty()) {
                    throw new ValidationException2("Libellé obligatoire");
                }
            }

            @Override
            public void afterPost() {
                calls.add("afterPost");
            }
        });
        secteurs.addListener(new ModelListener() {
            @Override
            public void onFieldChanged(ClientDataSet dataSet, String value, String name) {
                calls.add(name + " " + value);
            }
        });
        // Ordered by code, so row 0 is S1 and row 1 is S2.
        secteurs.openQuery("SELECT SECCODE, SECLIBELLE, SECACTIF FROM SECTEUR ORDER BY SECCODE");
    }

    @After
    public void closeDatabase() {
        DataBaseHelper.release();
    }

    /**
     * Reads SQLite directly, bypassing the dataset, so it proves the write went through.
     */
    private String storedLabel(String code) {
        return DatabaseUtils.stringForQuery(db, "SELECT SECLIBELLE FROM SECTEUR WHERE SECCODE=?", new String[]{code});
    }

    @Test
    public void loadsTheRowsWithTheirCalculatedFields() {
        assertEquals(2, secteurs.getRowCount());
        // After opening, the first row is current, giving "S1 - Serre".
        assertEquals("S1 - Serre", secteurs.getField("LIBELLE_LONG").getDisplayText());
        assertTrue(secteurs.next());
        assertEquals(0, secteurs.getField("SECACTIF").getInt());
        // At the last row, next returns false and sets eof.
        assertFalse(secteurs.next());
        assertTrue(secteurs.isEof());
    }

    @Test
    public void insertEditAndDeleteWriteThroughToSqlite() {
        secteurs.append();
        secteurs.getField("SECCODE").setString("S3");
        secteurs.getField("SECLIBELLE").setString("Plein champ");
        secteurs.getField("SECACTIF").setInt(1);
        assertTrue(secteurs.post());
        assertEquals("Plein champ", storedLabel("S3"));

        assertTrue(secteurs.first());
        secteurs.edit();
        secteurs.getField("SECLIBELLE").setString("Serre chaude");
        assertTrue(secteurs.post());
        assertEquals("Serre chaude", storedLabel("S1"));
        // The last three events show the field change is notified before beforePost, then
        // afterPost.
        assertEquals("[SECLIBELLE Serre chaude, beforePost, afterPost]", calls.subList(calls.size() - 3, calls.size()).toString());

        secteurs.delete();
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "SECTEUR", "SECCODE='S1'"));
        // After S1 is deleted the rows are S2 and the appended S3, so the count is back to 2.
        assertEquals(2, secteurs.getRowCount());

        // Moving past the last row posts its edit
        assertTrue(secteurs.goTo(1));
        secteurs.edit();
        secteurs.getField("SECLIBELLE").setString("Plein air");
        assertFalse(secteurs.next());
        // The code is read from row 1 rather than assumed, and the stored label proves the edit
        // was posted.
        assertEquals("Plein air", storedLabel(secteurs.getRow(1).getField("SECCODE").getValue()));
    }

    @Test
    public void cancelAndARefusedValidationLeaveTheRowAsItWas() {
        secteurs.edit();
        secteurs.getField("SECLIBELLE").setString("Autre");
        // cancel restores the value from before edit.
        secteurs.cancel();
        assertEquals("Serre", secteurs.getField("SECLIBELLE").getValue());

        secteurs.edit();
        secteurs.getField("SECLIBELLE").setString("");
        assertFalse(secteurs.post());
        assertEquals(ClientDataSet.EditState.EDIT, secteurs.getState());
        // The refused post writes nothing.
        assertEquals("Serre", storedLabel("S1"));
        // The row is still in EDIT after the refusal, so cancel is needed to restore it.
        secteurs.cancel();
        assertEquals("Serre", secteurs.getField("SECLIBELLE").getValue());

        secteurs.append();
        // Cancelling an append removes the new row, so the count stays 2.
        secteurs.cancel();
        assertEquals(2, secteurs.getRowCount());

        // A row inserted before the second one and cancelled leaves the second one current
        assertTrue(secteurs.goTo(1));
        secteurs.insert();
        secteurs.cancel();
        assertEquals("S2", secteurs.getField("SECCODE").getValue());
    }

    @Test
    public void editingInBrowseModeIsRefused() {
        // Outside edit or insert, setString leaves the value unchanged.
        secteurs.getField("SECLIBELLE").setString("Interdit");
        assertEquals("Serre", secteurs.getField("SECLIBELLE").getValue());
    }

    @Test
    public void fieldFormatsShowDatesDecimalsAndTheUnit() {
        ClientDataSet rows = new ClientDataSet(RuntimeEnvironment.getApplication());
        // Two decimals with a unit, so 12.5 shows as "12.50 U".
        FieldDef quantity = new FieldDef("QTE", 2, FieldType.dtfFloat);
        quantity.hasUnit = true;
        rows.fieldDefs.add(new FieldDef("JOUR", FieldType.dtfDate));
        rows.fieldDefs.add(new FieldDef("MOMENT", FieldType.dtfDateTime));
        rows.fieldDefs.add(quantity);
        // A constant select with no table; the ISO date strings are expected in day/month/year
        // form.
        rows.openQuery("SELECT '2026-12-25' AS JOUR, '2026-12-25T08:30:00' AS MOMENT, 12.5 AS QTE");

        assertEquals("25/12/2026", rows.getField("JOUR").getDisplayText());
        assertEquals("25/12/2026 08:30:00", rows.getField("MOMENT").getDisplayText());
        assertEquals("12.50 U", rows.getField("QTE").getDisplayText());
    }
}

/*
 * Checks under Robolectric that a list adapter fills each row's widgets from its record and writes
 * edits back to that record. A small subclass adds four widgets tagged with field names. The test
 * loads two rows, edits the second through its widgets, then reads the dataset to see which values
 * changed.
 */
package app.binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dataset.ClientDataSet;
import dataset.FieldDef;
import dataset.FieldDef.FieldType;
import dataset.Record;
import fr.ralrevex.android.hm1.R;

@RunWith(RobolectricTestRunner.class)
public class BaseDataAdapterTest {

    /** The row layout plus the edit widgets the row decorator adds, tagged with the field names. */
    static class LotAdapter extends SimpleDataAdapter {
        LotAdapter(Activity activity, ClientDataSet dataSet) {
            super(activity, R.layout.progressRow, dataSet);
        }

        @Override
        protected View decorateRow(View row, Record record, int position) {
            ViewGroup group = (ViewGroup) row;
            EditText qty = new EditText(context);
            qty.setTag("QTY");
            group.addView(qty);
            CheckBox done = new CheckBox(context);
            done.setTag("DONE");
            group.addView(done);
            Spinner unit = new Spinner(context);
            unit.setTag("UNIT");
            unit.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, new String[]{"PCE", "PLT"}));
            group.addView(unit);
            TextView code = new TextView(context);
            code.setTag("CODE");
            group.addView(code);
            return row;
        }

        @Override
        protected boolean shouldWireWidget(View widget, View row, String fieldName) {
            // Returning true asks for all four tagged widgets to be wired.
            return true;
        }
    }

    @Test
    public void rowsShowTheirFieldsAndEditsWriteBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ClientDataSet lots = new ClientDataSet(activity);
        lots.fieldDefs.add(new FieldDef("CODE", FieldType.dtfString));
        lots.fieldDefs.add(new FieldDef("QTY", FieldType.dtfString));
        lots.fieldDefs.add(new FieldDef("DONE", FieldType.dtfOther));
        lots.fieldDefs.add(new FieldDef("UNIT", FieldType.dtfString));
        // Both rows start alike (QTY 10, DONE false, UNIT PCE), so only the code tells them apart,
        // and the untouched row shows whether an edit leaked.
        for (String code : new String[]{"L1", "L2"}) {
            lots.append();
            lots.getField("CODE").setString(code);
            lots.getField("QTY").setString("10");
            lots.getField("DONE").setBoolean(false);
            lots.getField("UNIT").setString("PCE");
            lots.post();
        }

        ListView list = new ListView(activity);
        activity.setContentView(list);
        list.setAdapter(new LotAdapter(activity, lots));
        // Idling the main looper lets the list lay out its children, so getChildAt finds the rows.
        shadowOf(Looper.getMainLooper()).idle();

        View second = list.getChildAt(1);
        assertEquals("L2", ((TextView) second.findViewWithTag("CODE")).getText().toString());
        assertEquals("10", ((TextView) second.findViewWithTag("QTY")).getText().toString());

        EditText qty = second.findViewWithTag("QTY");
        // The text change is wrapped in focus gain and focus loss, as a user's edit would be.
        qty.requestFocus();
        qty.setText("25");
        qty.clearFocus();
        ((CheckBox) second.findViewWithTag("DONE")).performClick();
        ((Spinner) second.findViewWithTag("UNIT")).setSelection(1);
        // Idling again lets posted work, such as the spinner's selection callback, run before the
        // record is read.
        shadowOf(Looper.getMainLooper()).idle();

        Record row = lots.getRow(1);
        assertEquals("25", row.getField("QTY").getValue());
        // performClick toggled DONE from false to true.
        assertTrue(row.getField("DONE").asBoolean());
        // Position 1 of the spinner's array is PLT.
        assertEquals("PLT", row.getField("UNIT").getValue());
        // Row 0 still holds 10, so the edit reached only the record behind the second row.
        assertEquals("10", lots.getRow(0).getField("QTY").getValue());
    }
}

/*
 * Represents one row of a ClientDataSet as an array of DataField objects. The array is either
 * created empty from field definitions or filled lazily from a row of a SharedCursor. For records
 * made by create, the first reading call goes through loadFromCursor. That call reads each data
 * column, runs the data set's calculateFields for calculated columns and gives back its share of
 * the cursor. Each DataField keeps a current and an old value: commit makes the current values
 * old, revert writes the old ones back, and getFieldValue reads the old one.
 */
package dataset;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Looper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import dataset.FieldDef.FieldKind;
import app.util.AppUtils;
import app.util.Dialogs;
import fr.ralrevex.android.hm1.R;
import exceptions.ValidationException;
import exceptions.DataException;

public class Record implements Serializable {
    protected final ClientDataSet dataSet;
    /**
     * This stays null until loadFromCursor runs for a cursor-backed record, which is why each
     * accessor calls loadFromCursor first.
     */
    private DataField[] fields;
    private transient SharedCursor cursorSource;
    private int rowIndex;

    public Record(final ClientDataSet dataSet, final ArrayList<FieldDef> fieldDefs) {
        this(dataSet);
        final int size = fieldDefs.size();
        this.fields = new DataField[size];
        if (size > 0) {
            final int fields = fieldDefs.size();
            boolean hasCalculatedFields = false;
            for (int i = 0; i < fields; i++) {
                final FieldDef fieldDef = fieldDefs.get(i);
                if (fieldDef.kind == FieldKind.ftCalculated) {
                    hasCalculatedFields = true;
                }
                // Every field starts as empty text, which is also its oldValue.
                this.fields[i] = new DataField(fieldDef, "", this, dataSet);
            }
            if (hasCalculatedFields) this.calculate();
        }
    }

    private Record(final ClientDataSet dataSet) {
        this.dataSet = dataSet;
    }

    private void calculate() {
        if (this.dataSet.eventListener != null) {
            try {
                // Fields cannot be assigned in browse mode, so edit mode is used while calculating.
                if (this.dataSet.state == ClientDataSet.EditState.BROWSE) {
                    this.dataSet.state = ClientDataSet.EditState.EDIT;
                    try {
                        this.dataSet.eventListener.calculateFields(this);
                    } finally {
                        // Browse mode is restored even when calculateFields throws, including
                        // exceptions not caught below.
                        this.dataSet.state = ClientDataSet.EditState.BROWSE;
                    }
                } else {
                    this.dataSet.eventListener.calculateFields(this);
                }
            } catch (final ValidationException e) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    Dialogs.showDialog(dataSet.context.getResources().getString(R.string.errorTitle), e.getMessage(), dataSet.context);
                }
                AppUtils.logException(e);
            } catch (final DataException e) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    Dialogs.showDialog(dataSet.context.getResources().getString(R.string.dataErrorTitle), e.getMessage(), dataSet.context);
                }
                AppUtils.logException(e);
            }
            // Calculated results become the old values, so revert leaves them in place and they
            // never look like pending edits.
            for (final DataField field : this.fields) {
                if (field.definition.kind == FieldKind.ftCalculated) {
                    field.oldValue = field.value;
                }
            }

        }
    }

    public static Record create(ClientDataSet dataSet, SharedCursor cursor, int rowIndex) {
        Record record = new Record(dataSet);
        record.cursorSource = cursor;
        record.rowIndex = rowIndex;
        return record;
    }

    void revert() {
        loadFromCursor();
        for (final DataField field : fields) {
            // Only fields whose value differs from oldValue are rewritten, so listeners and the
            // data set hear only about real changes.
            if ((field.value != null && !field.value.equals(field.oldValue))
                    || (field.value == null && field.oldValue != null)) {
                field.storeValue(field.oldValue);
            }
        }
    }

    void commit() {
        loadFromCursor();
        for (final DataField field : fields) {
            field.oldValue = field.value;
        }
    }

    public Record copy(final ClientDataSet recordOwner) {
        Record copy = new Record(recordOwner);
        if (fields != null) {
            copy.fields = new DataField[fields.length];
            for (int i = 0; i < fields.length; i++) {
                // Each copied field is bound to the copy and its owner, and it takes the current
                // value as its old value.
                copy.fields[i] = fields[i].copyFor(copy);
            }
        } else {
            // An unloaded record copies its cursor share and row index, so the copy loads the same
            // row on first access.
            copy.cursorSource = cursorSource.copy();
            copy.rowIndex = rowIndex;
        }
        return copy;
    }

    public DataField getField(final String fieldName) {
        loadFromCursor();
        for (final DataField field : fields) {
            if (field.getName().equals(fieldName)) {
                return field;
            }
        }
        // A missing name is reported and null is returned, so callers must check the result.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Dialogs.showDialog(dataSet.context.getResources().getString(R.string.errorTitle), "FieldName non trouvé" + fieldName, dataSet.context);
        } else {
            AppUtils.logLine("FieldName non trouvé" + fieldName);
        }
        AppUtils.doNothing();
        return null;
    }

    String getFieldValue(final String fieldName) {
        loadFromCursor();
        for (final DataField field : fields) {
            if (field.getName().equals(fieldName)) {
                // This returns the committed oldValue, so edits made since the last commit are not
                // seen; a missing name yields "".
                return field.oldValue;
            }
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Dialogs.showDialog(dataSet.context.getResources().getString(R.string.errorTitle), "FieldName non trouvé" + fieldName, dataSet.context);
        } else {
            AppUtils.logLine("FieldName non trouvé" + fieldName);
        }
        AppUtils.doNothing();
        return "";
    }

    public Cursor toCursor() {
        loadFromCursor();
        if (fields == null) return null;
        final List<String> columns = new ArrayList<>();
        final List<Object> values = new ArrayList<>();
        for (final DataField field : fields) {
            columns.add(field.definition.name);
            // Float and integer fields enter the cursor as numbers, with empty text becoming 0;
            // other types keep their text.
            switch (field.definition.type) {
                case dtfFloat:
                    values.add(field.getFloat());
                    break;
                case dtfInteger:
                    values.add(field.getInt());
                    break;
                default:
                    values.add(field.value);
            }
        }
        final MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
        cursor.addRow(values);
        return cursor;
    }

    protected void loadFromCursor() {
        // This runs at most once, because fields becomes non-null and cursorSource is cleared at
        // the end.
        if (fields == null && cursorSource != null) {
            List<FieldDef> defs  = dataSet.fieldDefs;
            // columns[i] is the cursor column for the definition at index i, or -1 when the cursor
            // lacks it, so defs needs at least as many entries as columns.
            int[] columns = cursorSource.columns;
            Cursor cursor = cursorSource.cursor;
            cursor.moveToPosition(rowIndex);
            int columnsLength = columns.length;
            fields = new DataField[columnsLength];
            boolean hasCalculatedFields = false;
            for (int i = columnsLength - 1; i >= 0; i--) {
                final FieldDef field = defs.get(i);
                String value = null;
                switch (field.kind) {
                    case tfData:
                        final int column = columns[i];
                        try {
                            if (column != -1) {
                                value = cursor.getString(column);
                                // Numeric columns are re-read through the typed getters, so "3" in
                                // a float column becomes "3.0".
                                if (value != null && !value.isEmpty()) {
                                    switch (field.type) {
                                        case dtfFloat:
                                            value = Float.toString(cursor.getFloat(column));
                                            break;
                                        case dtfInteger:
                                            value = Integer.toString(cursor.getInt(column));
                                            break;
                                    }
                                }
                            } else throw new DataException(
                                                    "Le champ '" + field.name + "' ("+ i + ") n'existe pas dans le curseur."
                                    );


                        } catch (final DataException e) {
                            // A missing column is reported and the field is left empty; the load
                            // carries on.
                            if (Looper.myLooper() == Looper.getMainLooper()) {
                                Dialogs.showDialog(dataSet.context.getString(R.string.dataErrorTitle), e.getMessage(), dataSet.context);
                            }
                            AppUtils.logException(e);
                        }
                        break;
                    case ftCalculated:
                        hasCalculatedFields = true;
                }
                // Internal fields, calculated fields, missing columns and null cursor values all
                // start as empty text.
                if (value == null) {
                    value = "";
                }
                fields[i] = new DataField(field, value, this, dataSet);
            }
            if (hasCalculatedFields) {
                // Setting loaded around calculate lets calculateFields write calculated fields
                // while DataField.assignValue refuses writes to the other fields.
                this.dataSet.loaded = true;
                this.calculate();
                this.dataSet.loaded = false;
            }
            // Each loaded record gives back one share; once as many records as the cursor has rows
            // have loaded, the cursor closes.
            cursorSource.release();
            cursorSource = null;
        }
    }

}

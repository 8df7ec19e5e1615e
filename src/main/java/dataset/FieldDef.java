/*
 * Describes one column of a data set: its name, kind, value type, display flags, size and optional
 * listener. DataField reads these fields to decide how writes are checked and how values are
 * shown. The FieldType enum forwards each formatting call to the FieldFormat constant chosen for
 * that type.
 */
package dataset;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import listeners.FieldListener;

public class FieldDef implements Serializable {
    public String name;
    public FieldKind kind = FieldKind.tfData;
    public final FieldType type;
    /**
     * When set, DataField.assignValue replaces an empty write on a boolean, float or integer field
     * with that type's zero.
     */
    boolean defaultIfEmpty;
    private boolean visible = true;
    private boolean editable = true;

    public boolean isVisible() {
        return visible;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setVisible(final boolean visible) {
        this.visible = visible;
    }

    public void setEditable(final boolean editable) {
        this.editable = editable;
    }

    /**
     * When set, DataField.getDisplayText appends the configured unit to display text that parses
     * as a number.
     */
    boolean hasUnit;
    /**
     * -1 means no size; DECIMAL_FORMAT reads any other value as the number of decimals to display.
     */
    int size = -1;
    /**
     * This field is transient, so a deserialized definition has no listener and every listener
     * hook in DataField is skipped.
     */
    protected transient FieldListener eventHandler;


    /**
     * A definition built without a type uses dtfOther, which formats through DECIMAL_FORMAT.
     */
    public FieldDef(final String fieldName) {
        this.name = fieldName;
        this.type = FieldType.dtfOther;
    }

    public FieldDef(final String name, final FieldType type) {
        this.name = name;
        this.type = type;
    }

    public FieldDef(final String name, final FieldType type, final boolean editable) {
        this.name = name;
        this.type = type;
        this.editable = editable;
    }

    public FieldDef(final String fieldName, final int fieldSize, final FieldType type) {
        this.name = fieldName;
        this.size = fieldSize;
        this.type = type;
    }

    public FieldDef(final String name, final FieldKind kind, final FieldType type) {
        this.name = name;
        this.kind = kind;
        this.type = type;
    }

    public FieldDef(final String fieldName, final int fieldSize, final FieldType type, final FieldListener listener) {
        this.name = fieldName;
        this.size = fieldSize;
        this.type = type;
        this.eventHandler = listener;
    }

    public FieldDef(final String name, final FieldKind kind, final FieldType type, final FieldListener listener) {
        this.name = name;
        this.eventHandler = listener;
        this.kind = kind;
        this.type = type;
    }

    public FieldDef(final String fieldName, final FieldType type, final FieldListener listener) {
        this.name = fieldName;
        this.eventHandler = listener;
        this.type = type;
    }

    public enum FieldType implements FieldFormat {
        /**
         * dtfOther uses the decimal format, and dtfNested shares the string format with dtfString.
         */
        dtfDate(DATE_FORMAT), dtfDateTime(DATETIME_FORMAT), dtfInteger(INTEGER_FORMAT), dtfFloat(FLOAT_FORMAT),
        dtfString(STRING_FORMAT), dtfBoolean(BOOLEAN_FORMAT),  dtfOther(DECIMAL_FORMAT), dtfNested(STRING_FORMAT);

        private final FieldFormat IMPL;

        private FieldType(final FieldFormat impl) {
            IMPL=impl;
        }

        @Override
        public void manageCorrectFormat(final Context context, final String value) {
            IMPL.manageCorrectFormat(context, value);
        }

        @Override
        public String manageFormat(final DataField field) {
            return IMPL.manageFormat(field);
        }

        @Override
        public String manageValueFromCursor(final Cursor cursor, final int field) {
            return IMPL.manageValueFromCursor(cursor, field);
        }
    }

    public enum FieldKind {tfData, ftCalculated, ftInternal}
}

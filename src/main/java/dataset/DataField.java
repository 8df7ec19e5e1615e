/*
 * Holds one field of a record as text, along with its last committed value, and sends every write
 * through one check path. Each setter turns its argument into text and calls assignValue.
 * assignValue skips unchanged values, asks the field's listener to validate, and refuses writes
 * that the data set's state forbids. It then fills zero defaults for empty numbers and booleans,
 * reports badly formatted text and stores the value. storeValue is the raw write that notifies the
 * listener and the owning data set. The readers parse the stored text on demand and treat empty
 * text as zero.
 */
package dataset;

import android.os.Looper;

import java.io.Serializable;

import dataset.FieldDef.FieldKind;
import dataset.FieldDef.FieldType;
import app.util.AppUtils;
import app.util.Dialogs;
import base.BaseConfig;

public class DataField implements Serializable {
    FieldDef definition;
    String value;
    /**
     * Holds the value as last loaded or committed. Record.commit copies value here and
     * Record.revert writes it back, so a difference between the two marks a pending edit.
     */
    String oldValue;
    private final Record record;
    private final ClientDataSet dataSet;

    public DataField(final FieldDef field, final String value, final Record record, final ClientDataSet dataSet) {
        this.definition = field;
        this.value = value;
        this.oldValue = value;
        this.record = record;
        this.dataSet = dataSet;
    }

    private void assignValue(String value) {
        // This is a null-aware change test. Writing the same text, or null over null, skips
        // validation and storage and only reaches the afterAssign call at the end.
        if ((this.value != null && !this.value.equals(value)) || (this.value == null && value != null)) {
            boolean correct = (this.definition.eventHandler != null) ? this.definition.eventHandler.validate(this.dataSet.context, value) : true;
            if (correct) {
                // Record.loadFromCursor sets loaded only while calculateFields runs. In that
                // window only calculated fields may be written, and the browse-mode check below is
                // not applied.
                if (this.dataSet.loaded) {
                    if (definition.kind != FieldKind.ftCalculated) {
                        if (Looper.myLooper() == Looper.getMainLooper()) {
                            Dialogs.showDialog("Erreur", "Impossible de modifier champ non calculé pendant le remplissage", this.dataSet.context);
                        } else {
                            AppUtils.logLine("Impossible de modifier champ non calculé pendant le remplissage");
                        }
                        AppUtils.doNothing();
                        return;
                    }
                } else if (this.dataSet.state == ClientDataSet.EditState.BROWSE) {
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        Dialogs.showDialog("Erreur 11", "Impossible de modifier un ClientDataSet en mode Browse", this.dataSet.context);
                    } else {
                        AppUtils.logLine("11 Impossible de modifier un ClientDataSet en mode Browse");
                    }
                    AppUtils.doNothing();
                    return;
                }
                final FieldDef definition = this.definition;
                // Empty text is replaced by the type's zero before the format check. For example,
                // "" on a dtfFloat field becomes Float.toString(0f), which is "0.0", and on
                // dtfInteger it becomes "0"; other types keep "".
                if (definition.defaultIfEmpty && value.equals("")) {
                    switch (this.definition.type) {
                        case dtfBoolean:
                            value = BooleanStrings.formatBoolean(false);
                            break;
                        case dtfFloat:
                            value = Float.toString(0f);
                            break;
                        case dtfInteger:
                            value = Integer.toString(0);
                    }
                }
                // The format check returns nothing and only reports a bad value through a dialog
                // or the log, so storeValue runs for the value either way.
                this.definition.type.manageCorrectFormat(this.dataSet.context, value);
                this.storeValue(value);
            }
        }
        // This runs when the value was unchanged, rejected by validate, or stored. Only the two
        // early returns for the data-set state skip it.
        if (this.definition != null && this.definition.eventHandler != null) {
            this.definition.eventHandler.afterAssign(value);
        }
    }

    /**
     * Only the exact text "1" reads as true; any other text, including empty, reads as false.
     */
    public boolean asBoolean() {
        return value.equals("1");
    }

    public String getValue() {
        return value;
    }

    public float getFloat() {
        float result = 0f;
        try {
            // Empty text yields 0 without parsing; text that fails to parse is logged and also
            // yields 0.
            if (!value.isEmpty()) result = Float.parseFloat(value);
        } catch (NumberFormatException e) {
            AppUtils.logException(e);
        }
        return result;
    }

    public int getInt() {
        int result = 0;
        try {
            // The text is parsed as a double and truncated toward zero, so "3.7" gives 3 and
            // "-2.9" gives -2.
            if (!value.isEmpty()) result = (int) Double.parseDouble(value);
        } catch (NumberFormatException e) {
            AppUtils.logException(e);
        }
        return result;
    }

    public String getDisplayText() {
        String displayValue = "";
        if (value != null) {
            try {
                // On a NumberFormatException from decimal formatting, the raw value is shown after
                // the error is reported.
                displayValue = definition.type.manageFormat(this);
            } catch (NumberFormatException e) {
                AppUtils.logException(e);
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    Dialogs.showDialog("Erreur", "Format d'affichage décimal incorrect pour le champ : " + definition.name, dataSet.context);
                } else {
                    AppUtils.logLine("Format d'affichage décimal incorrect pour le champ : " + definition.name);
                }
                displayValue = value;
            }
        }
        if (this.definition.eventHandler != null) {
            displayValue = this.definition.eventHandler.formatDisplay(displayValue, this.record);
        }
        // The unit is appended only when the final text parses as a float; for example, "12.5"
        // becomes "12.5 " followed by the configured unit. Any other text is logged and shown
        // without a unit.
        if (this.definition.hasUnit) {
            try {
                Float.parseFloat(displayValue);
                displayValue += " " + BaseConfig.getInstance().unit;
            } catch (NumberFormatException e) {
                AppUtils.logException(e);
            }
        }
        return displayValue;
    }

    public String getText() {
        return value;
    }

    public DataField copyFor(final Record record) {
        // The copy binds to the new record and its data set, and its oldValue starts equal to the
        // current value, so a pending edit counts as committed in the copy.
        return new DataField(this.definition, value, record, record.dataSet);
    }

    /**
     * This skips every check in assignValue. Record.revert uses it to restore oldValue while still
     * notifying the listener, then the data set.
     */
    public void storeValue(final String value) {
        this.value = value;
        if (this.definition.eventHandler != null) {
            this.definition.eventHandler.onChanged(this.dataSet.context);
        }
        this.dataSet.notifyFieldChanged(this.value, this.definition.name);
    }

    public FieldDef getDefinition() {
        return this.definition;
    }

    public String getName() {
        return this.definition.name;
    }

    public String getOldValue() {
        return this.oldValue;
    }

    public boolean isEmpty() {
        return value.isEmpty();
    }

    public void setBoolean(final boolean value) {
        assignValue(BooleanStrings.formatBoolean(value));
    }

    public void setString(final String value) {
        assignValue(value);
    }

    public void setFloat(final float value) {
        assignValue(Float.toString(value));
    }

    public void setInt(final int value) {
        assignValue(Integer.toString(value));
    }

    public void setInputText(String inputText) {
        if (this.definition.eventHandler != null)
            inputText = this.definition.eventHandler.parseInput(inputText);

        FieldType type = definition.type;
        // After the listener's parseInput rewrite, date and date-time input goes through
        // AppUtils.toIsoDateTime before the usual checks in assignValue.
        if (type == FieldType.dtfDate || type == FieldType.dtfDateTime) inputText = AppUtils.toIsoDateTime(inputText);

        assignValue(inputText);
    }

    // The same members under the names callers use.
    public String asString() { return getValue(); }
    public String getAsString() { return getValue(); }
    public String getString() { return getValue(); }
    public String getStringValue() { return getValue(); }
    public String getRawValue() { return getValue(); }
    public String asNullableString() { return getValue(); }
    public String asDate() { return getValue(); }
    public String asDateString() { return getValue(); }
    public String getDate() { return getValue(); }
    public String oldAsString() { return getOldValue(); }
    public int asInt() { return getInt(); }
    public int asInteger() { return getInt(); }
    public int getAsInt() { return getInt(); }
    public int getIntValue() { return getInt(); }
    public float asFloat() { return getFloat(); }
    public float getFloatValue() { return getFloat(); }
    public float getNumber() { return getFloat(); }
    public boolean getBoolean() { return asBoolean(); }
    public void setAsString(String value) { setString(value); }
    public void setValue(String value) { setString(value); }
    public void setText(String value) { setString(value); }
    public void setDateString(String value) { setString(value); }
    public void setAsDate(String value) { setString(value); }
    public void setAsInt(int value) { setInt(value); }
    public void setAsInteger(int value) { setInt(value); }
    public void setValue(int value) { setInt(value); }
    public void setNumber(int value) { setInt(value); }
    public void setAsFloat(float value) { setFloat(value); }
    public void setValue(float value) { setFloat(value); }

    @Override
    public String toString() {
        return definition.name+" : "+value;
    }
}

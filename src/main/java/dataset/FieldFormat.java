/*
 * Defines per-type strategies for three jobs: turning a field's stored text into display text,
 * reporting whether new text is well formed, and reading a value from a database cursor. Each
 * constant is an anonymous implementation; FieldType picks one per value type, and several
 * constants reuse DECIMAL_FORMAT. The manageCorrectFormat checks return nothing and throw nothing.
 * They report a problem through a dialog on the main thread and through the log otherwise.
 */
package dataset;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import java.io.Serializable;

import app.util.AppUtils;
import app.util.Dialogs;
import app.util.StringUtils;
import base.BaseConfig;

interface FieldFormat extends Serializable {
    FieldFormat INTEGER_FORMAT = new FieldFormat() {
        @Override
        public String manageFormat(final DataField dataField) {
            return dataField.value;
        }

        @Override
        public void manageCorrectFormat(final Context context, final String newValue) {
            boolean correct = true;
            try {
                // Integer.parseInt accepts only whole-number text, so "3.0" is reported here even
                // though DataField.getInt reads it as 3.
                Integer.parseInt(newValue);
            } catch (NumberFormatException e) {
                AppUtils.logException(e);
                correct = false;
            }
            if (!correct) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    Dialogs.showDialog("Erreur", newValue + " n'est pas une valeur entière correcte", context);
                } else {
                    AppUtils.logLine(newValue + " n'est pas une valeur entière correcte");
                }
            }
        }

        @Override
        public String manageValueFromCursor(final Cursor cursor, final int field) {
            // Reading through getInt means the stored text is always the decimal integer form of
            // the column.
            return Integer.toString(cursor.getInt(field));
        }
    };
    FieldFormat BOOLEAN_FORMAT = new FieldFormat() {
        @Override
        public String manageFormat(final DataField dataField) {
            return dataField.value;
        }

        @Override
        public void manageCorrectFormat(final Context context, final String newValue) {
            boolean correct = BooleanStrings.parseBoolean(newValue);
            if (!correct) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    Dialogs.showDialog("Erreur", newValue + " n'est pas une valeur Boolean correcte", context);
                } else {
                    AppUtils.logLine(newValue + " n'est pas une valeur Boolean correcte");
                }
            }
        }

        @Override
        public String manageValueFromCursor(final Cursor cursor, final int field) {
            return cursor.getString(field);
        }
    };
    FieldFormat STRING_FORMAT = new FieldFormat() {
        @Override
        public String manageFormat(final DataField dataField) {
            return dataField.value;
        }

        @Override
        public void manageCorrectFormat(final Context context, final String newValue) {
        }

        @Override
        public String manageValueFromCursor(final Cursor cursor, final int field) {
            return cursor.getString(field);
        }
    };
    FieldFormat DECIMAL_FORMAT = new FieldFormat() {
        @Override
        public String manageFormat(final DataField dataField) {
            final FieldDef def = dataField.definition;
            // The definition's size serves as the maximum decimal count; a size of -1 or empty
            // text leaves the stored text as it is.
            int maxDecimal = def.size;
            String value = dataField.value;
            if (maxDecimal != -1 && !value.isEmpty()) {
                // For example, a size of 2 with "3.14159" passes 3.14159f and 2 to
                // AppUtils.formatFloat. A NumberFormatException from the parse is caught by
                // DataField.getDisplayText.
                value = AppUtils.formatFloat(Float.parseFloat(value), maxDecimal);
            }
            return value;
        }

        @Override
        public void manageCorrectFormat(final Context context, final String newValue) {
        }

        @Override
        public String manageValueFromCursor(final Cursor cursor, final int field) {
            return cursor.getString(field);
        }
    };
    FieldFormat NUMERIC_FORMAT = new FieldFormat() {
        @Override
        public String manageFormat(final DataField dataField) {
            return DECIMAL_FORMAT.manageFormat(dataField);
        }

        @Override
        public void manageCorrectFormat(final Context context, final String newValue) {
        }

        @Override
        public String manageValueFromCursor(final Cursor cursor, final int field) {
            return DECIMAL_FORMAT.manageValueFromCursor(cursor, field);
        }
    };
    FieldFormat FLOAT_FORMAT = new FieldFormat() {
        @Override
        public String manageFormat(final DataField dataField) {
            return DECIMAL_FORMAT.manageFormat(dataField);
        }

        @Override
        public void manageCorrectFormat(final Context context, final String newValue) {
            boolean correct = true;
            try {
                // Float.parseFloat accepts forms such as "1", "1.5" and "1e3"; anything else is
                // reported.
                Float.parseFloat(newValue);
            } catch (NumberFormatException e) {
                AppUtils.logException(e);
                correct = false;
            }
            if (!correct) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    Dialogs.showDialog("Erreur", newValue + " n'est pas une valeur flottante correcte", context);
                } else {
                    AppUtils.logLine(newValue + " n'est pas une valeur flottante correcte");
                }
            }
        }

        @Override
        public String manageValueFromCursor(final Cursor cursor, final int field) {
            // Reading through getFloat normalizes the text, so an integer column value of 3 is
            // stored as "3.0".
            return Float.toString(cursor.getFloat(field));
        }
    };
    FieldFormat DATE_FORMAT = new FieldFormat() {
        @Override
        public String manageFormat(final DataField dataField) {
            final String value = dataField.value;
            final String format = BaseConfig.getInstance().dateFormatPattern;
            // When splitting on "T" gives exactly two parts, only the date part is kept; otherwise
            // the whole value is treated as the date.
            final String[] dt = StringUtils.splitLiteral(value, "T");
            final String date = (dt.length == 2) ? dt[0] : value;
            String[] ymd = StringUtils.splitLiteral(date, "-");
            // A date part that does not split into three pieces on "-" is returned unformatted.
            if (ymd.length != 3) {
                return date;
            }
            // Year, month and day from "yyyy-mm-dd" fill the %Y, %m and %d tokens of the
            // configured pattern, so the pattern "%d/%m/%Y" yields day-first order.
            return format.replace("%d", ymd[2])
                    .replace("%m", ymd[1])
                    .replace("%Y", ymd[0]);
        }

        @Override
        public void manageCorrectFormat(final Context context, final String newValue) {
            // AppUtils.isValidDateTime alone decides validity; the message names the expected ISO
            // form.
            final boolean isDate = AppUtils.isValidDateTime(newValue);
            if (!isDate) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    Dialogs.showDialog("Erreur", newValue + " n'est pas une date correcte (YYYY-MM-DDTHH:MM:SS)", context);
                } else {
                    AppUtils.logLine(newValue + " n'est pas une date correcte (YYYY-MM-DDTHH:MM:SS)");
                }
            }
        }

        @Override
        public String manageValueFromCursor(final Cursor cursor, final int field) {
            // Date text is read raw from the cursor.
            return DECIMAL_FORMAT.manageValueFromCursor(cursor, field);
        }
    };
    FieldFormat DATETIME_FORMAT = new FieldFormat() {
        @Override
        public String manageFormat(final DataField dataField) {
            final String dateTime = dataField.value;
            final BaseConfig config = BaseConfig.getInstance();
            // The time tokens follow the configured date pattern after a space.
            final String format = config.dateFormatPattern + " %H:%M:%S";
            final String[] dt = StringUtils.splitLiteral(dateTime, "T");
            final String date = (dt.length == 2) ? dt[0] : dateTime;
            // A value without a time part is shown with "00:00:00"; for example, "yyyy-mm-dd"
            // displays as midnight.
            final String time = (dt.length == 2) ? dt[1] : "00:00:00";
            String[] ymd = StringUtils.splitLiteral(date, "-");
            String[] hms = StringUtils.splitLiteral(time, ":");
            // Both the date and the time must have three parts; otherwise the stored text is
            // returned whole.
            if (ymd.length != 3 || hms.length != 3) {
                return dateTime;
            }
            return format.replace("%d", ymd[2])
                    .replace("%m", ymd[1])
                    .replace("%Y", ymd[0])
                    .replace("T", " ")
                    .replace("%S", hms[2])
                    .replace("%M", hms[1])
                    .replace("%H", hms[0]);
        }

        @Override
        public void manageCorrectFormat(final Context context, final String newValue) {
            // Date-time text goes through the same check as dates.
            DATE_FORMAT.manageCorrectFormat(context, newValue);
        }

        @Override
        public String manageValueFromCursor(final Cursor cursor, final int field) {
            return DECIMAL_FORMAT.manageValueFromCursor(cursor, field);
        }
    };
    String manageFormat(DataField field);
    void manageCorrectFormat(Context context, String value);
    String manageValueFromCursor(Cursor cursor, int field);
}

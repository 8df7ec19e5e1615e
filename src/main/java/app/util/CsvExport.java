/*
 * Writes the rows of a dataset or a database cursor to a semicolon-separated text file and reports
 * success as a boolean. Each export first builds the whole text in memory: an optional byte order
 * mark, a header of column names, then one quoted line per row, with CRLF line ends. Only then
 * does it open the file, either truncating or appending depending on overwrite, and write the text
 * in one call. A shared preference selects UTF-8 or windows-1252, and the same check decides both
 * the writer's charset and whether the mark is added.
 */
package app.util;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;

import dataset.ClientDataSet;
import dataset.DataField;
import dataset.FieldDef;
import fr.ralrevex.android.hm1.R;

public abstract class CsvExport {

    /**
     * Always writes the header line. Appending with this entry point therefore puts a second
     * header in the middle of an existing file.
     */
    public static boolean exportRecords(Context context, ClientDataSet clientDataSet, String fileName, boolean currentRecordOnly, String outPath, boolean overwrite, boolean trailingLineBreak) {
        return exportRecordsFull(context, clientDataSet, fileName, currentRecordOnly, outPath, overwrite, trailingLineBreak, true);
    }

    /**
     * Returns false only on IOException, after logging it. Other exceptions from the dataset reach
     * the caller. Pass withHead false when appending rows to a file that already has a header.
     */
    public static boolean exportRecordsFull(Context context, ClientDataSet clientDataSet, String fileName, boolean currentRecordOnly, String outPath, boolean overwrite, boolean trailingLineBreak, boolean withHead) {

        // Converting ClientDataSet to CSV
        StringBuilder buffer = new StringBuilder();
        // The folder is created before the file is opened, because FileOutputStream cannot create
        // missing parent folders.
        File path = new File(outPath);
        if (!path.exists()) {
            path.mkdirs();
        }

        File file = new File(outPath, fileName);

        ArrayList<FieldDef> fieldDefs = clientDataSet.fieldDefs;
        ArrayList<String> fieldsToExport = new ArrayList<>();

        // Only visible fields are exported, and they are kept in definition order. The header and
        // each row use this same list, so their columns line up.
        for (FieldDef fieldDef : fieldDefs) {
            if (fieldDef.isVisible()) {
                fieldsToExport.add(fieldDef.name);
            }
        }

        try {
           Charset charset = getCharset(context);


            // The byte order mark goes only at the start of a written file, so appending never puts it mid-file.
            if (isUtf8Enabled(context)) {
                // Checked before the output stream is opened. Opening the stream creates the file,
                // so checking afterwards would always find it.
                if (overwrite || !file.exists()) {
                    // byte order mark for a new UTF-8 file
                    buffer.append((char) 0xFEFF);
                }
            }

            if (withHead) {
                // Header names are not quoted, and each one is followed by ';', so the line ends
                // with a separator. For example, fields A and B give "A;B;".
                for (String fieldName : fieldsToExport) {
                    buffer.append(fieldName);
                    buffer.append(';');
                }
                buffer.append("\r\n");
            }

            if (currentRecordOnly) {
                appendRecord(clientDataSet, fieldsToExport, buffer);
            }
            else {
                // Exporting all records moves the dataset to its first record and leaves it at
                // EOF. A caller that needs its previous position must restore it.
                clientDataSet.first();
                while (!clientDataSet.isEof()) {
                    appendRecord(clientDataSet, fieldsToExport, buffer);
                    clientDataSet.next();
                }
            }

            // The second argument appends when overwrite is false, so new rows go after the
            // existing content of the file.
            BufferedWriter output = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(file, !overwrite), charset));
            if (trailingLineBreak) {
                // Adds an extra CRLF after the last row's own CRLF, so the file ends with an empty
                // line.
                output.write(buffer.append("\r\n").toString());
            }
            else {
                output.write(buffer.toString());
            }
            output.flush();
            output.close();

            return true;
        } catch (IOException e) {
            String err = AppUtils.getErrorMessage(e);
            AppUtils.logWarning("ExportCursorInFile", err);
            return false;
        }
    }

    /**
     * Works like exportRecordsFull with a header always written, but takes every column of the
     * cursor. With currentRecordOnly set, the cursor must already be on a row.
     */
    public static boolean exportCursor(Context context, Cursor cursor, String fileName, boolean currentRecordOnly, String outPath, boolean overwrite, boolean trailingLineBreak) {
        StringBuilder buffer = new StringBuilder();
        File path = new File(outPath);
        if(!path.exists()) {
            path.mkdirs();
        }

        File file = new File(outPath, fileName);
        String[] fieldNames = cursor.getColumnNames();

        try {
            Charset charset = getCharset(context);

            if (isUtf8Enabled(context)) {
                if (overwrite || !file.exists()) {
                    // byte order mark for a new UTF-8 file
                    buffer.append((char) 0xFEFF);
                }
            }

            // write header record
            for (String fieldName : fieldNames) {
                buffer.append(fieldName);
                buffer.append(';');
            }
            buffer.append("\r\n");

            if (currentRecordOnly) {
                appendCursorRow(cursor, buffer);
            }
            else {
                // Position -1 is before the first row, so the first moveToNext lands on row 0. The
                // loop leaves the cursor past the last row.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    appendCursorRow(cursor, buffer);
                }
            }

            BufferedWriter output = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(file, !overwrite), charset));
            if (trailingLineBreak) {
                output.write(buffer + "\r\n");
            }
            else {
                output.write(buffer.toString());
            }
            output.flush();
            output.close();
            return true;
        } catch (IOException e) {
            String err = AppUtils.getErrorMessage(e);
            AppUtils.logWarning("ExportCursorInFile", err);
            return false;
        }
    }

    private static Charset getCharset(Context context) {
        return Charset.forName(isUtf8Enabled(context) ? "UTF-8" : "windows-1252");
    }

    /**
     * Appends one line for the dataset's current record, with each value in double quotes and
     * followed by ';'. Text values have CRLF, LF and CR each replaced by "||", so a value never
     * spans lines. For example, the text a"b on two lines becomes "a""b||..."; in the output.
     */
    private static void appendRecord(ClientDataSet clientDataSet, ArrayList<String> fieldsToExport, StringBuilder buf) {
        String qte = String.valueOf('"');
        String dblQte = String.valueOf('"').concat(String.valueOf('"'));
        String val; // field value as string
        FieldDef.FieldType fieldType;
        for (String fieldName : fieldsToExport) {
            // The type comes from the field definition rather than the stored value, so numbers
            // are written with String.valueOf and not with the display format.
            DataField field = clientDataSet.getField(fieldName);
            fieldType = field.getDefinition().type;

            switch (fieldType) {
                case dtfInteger:
                    val = String.valueOf(field.getInt());
                    break;
                case dtfFloat:
                    val = String.valueOf(field.getFloat());
                    break;
                default:
                    val = field.getDisplayText().replace("\r\n", "||")
                            .replace("\n", "||").replace("\r", "||");
                    break;
            }
            if (val == null) {
                val = "";
            }
            // quotes inside a value are doubled
            String output = val.replace(qte, dblQte);
            buf.append(qte);
            buf.append(output);
            buf.append(qte);
            buf.append(";");
        }
        buf.append("\r\n");
    }

    /**
     * Appends the cursor's current row, using the same quoting, separator and line-break rules as
     * appendRecord. Integers are read as long, so values above the int range are kept whole.
     */
    private static void appendCursorRow(Cursor cursor, StringBuilder buf) {
        for (int i = 0, j = cursor.getColumnCount(); i < j; i++) {
            String val; // field value as string
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_INTEGER:
                    val = String.valueOf(cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                case Cursor.FIELD_TYPE_STRING:
                    val = cursor.getString(i).replace("\r\n", "||")
                            .replace("\n", "||").replace("\r", "||");
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    val = String.valueOf(cursor.getFloat(i));
                    break;
                // A SQL NULL is written as an empty quoted value "".
                case Cursor.FIELD_TYPE_NULL:
                default:
                    val = "";
                    break;
            }
            String output = val.replace("\"", "\"\"");
            buf.append('"');
            buf.append(output);
            buf.append('"');
            buf.append(";");
        }
        buf.append("\r\n");
    }

    /**
     * When the preference is unset, the UTF-8 value itself is used as the default, so UTF-8 is on
     * unless another value has been stored.
     */
    private static boolean isUtf8Enabled(Context context) {
        String iso  = context.getString(R.string.charsetUtf8);
        String curr = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.charsetPrefKey), iso);
        return iso.equals(curr);
    }

}

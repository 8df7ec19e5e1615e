/*
 * Edits one stock lot record handed over in a Bundle, holding it in stockTable with change
 * listeners that keep derived fields and modification flags in step. Changing the availability
 * date rebuilds the date-with-week text, and that write sets IsDateModified; changing the comment
 * or priority sets its own flag; changing a criterion code looks up its designation. loadRecord
 * must run after construction: it appends a row, copies the passed record into it, fills the five
 * designations and posts. On post, beforePost checks the criterion codes and marks
 * IsCriteriaModified.
 */
package app.stock;

import android.content.Context;
import android.os.Bundle;

import fr.ralrevex.android.hm1.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import app.culture.StockQueries;
import base.BaseConfig;
import app.util.AppUtils;
import listeners.DbTableCallback;
import listeners.FieldListener;
import dataset.ClientDataSet;
import dataset.FieldDef;
import dataset.FieldDef.FieldKind;
import dataset.FieldDef.FieldType;
import dataset.Record;
import exceptions.ValidationException2;
import repository.BaseRepository;

public class StockRecordEditor extends BaseRepository {
    public ClientDataSet stockTable;
    /**
     * Holds IMAPATH rows; this class only defines the column and clears it on close.
     */
    public ClientDataSet imapTable;

    /**
     * Kept for loadRecord, which reads the record to edit from it.
     */
    private Bundle arguments;

    public StockRecordEditor(Context context, Bundle arguments) {
        super(context);

        this.arguments = arguments;

        this.initStockTable();
        this.initImapTable();
    }

    /**
     * Returns the displayed date followed by its week number in brackets: a date in week 12 gives
     * that text plus " (12)". An empty date, or one that fails to parse, gives an empty string,
     * and the parse error is logged.
     */
    private String formatAvailableDate(Record row) {

        // The display text is parsed with BaseConfig's date pattern, so it must follow that
        // pattern to yield a week number.
        String date = row.getField("STOBEGINDATEAVAILABLE").getDisplayText();
        String formattedDate = "";

        if (!date.isEmpty()) {
            Calendar c = Calendar.getInstance();
            // The displayed date follows the current date pattern. The week number follows the
            // default Calendar's week rules.
            SimpleDateFormat sdf = new SimpleDateFormat(BaseConfig.getInstance().datePattern, Locale.getDefault());

            try {
                c.setTime(sdf.parse(date));
                formattedDate = date + " (" + c.get(Calendar.WEEK_OF_YEAR) + ")";
            } catch (ParseException e) {
                AppUtils.logException(e);
            }
        }

        return formattedDate;
    }

    private void initStockTable() {
        stockTable = new ClientDataSet(context);

        stockTable.eventsEnabled = false;

        stockTable.fieldDefs.add(new FieldDef("STOIDLOTSTOCK", FieldType.dtfInteger));
        stockTable.fieldDefs.add(new FieldDef("DESIGNATION", FieldType.dtfString));
        stockTable.fieldDefs.add(new FieldDef("STOSTOCKPHYSIQUE", FieldType.dtfInteger));
        // The date cannot be edited directly; its listener rebuilds AvailableDateWithWeek from the
        // current row each time the date changes.
        FieldDef availableDateField = new FieldDef("STOBEGINDATEAVAILABLE", FieldType.dtfDate, new FieldListener() {
            @Override
            public void onChange(Context arg0) {
                super.onChange(arg0);

                String formattedDate = formatAvailableDate(stockTable.getCurrentRow());

                stockTable.getField("AvailableDateWithWeek").setAsString(formattedDate);
            }
        });
        availableDateField.setEditable(false);
        stockTable.fieldDefs.add(availableDateField);

        // Calculated text field; any write to it, including the one from the date listener, sets
        // IsDateModified to 1.
        stockTable.fieldDefs.add(new FieldDef("AvailableDateWithWeek", FieldKind.ftCalculated, FieldType.dtfString, new FieldListener() {
            @Override
            public void onChange(Context c) {
                super.onChange(c);
                stockTable.getField("IsDateModified").setAsInteger(1);
            }
        }));

        stockTable.fieldDefs.add(new FieldDef("STOCOMMENT", FieldType.dtfString, new FieldListener() {
            @Override
            public void onChange(Context arg0) {
                super.onChange(arg0);

                stockTable.getField("IsCommentModified").setAsInteger(1);
            }
        }));

        stockTable.fieldDefs.add(new FieldDef("STOPRIORITY", FieldType.dtfInteger, new FieldListener() {
            @Override
            public void onChange(Context arg0) {
                super.onChange(arg0);

                stockTable.getField("IsPriorityModified").setAsInteger(1);
            }
        }));

        // The four Is...Modified flags are not user-editable. Apart from the copy in loadRecord,
        // they are only ever set to 1, by the listeners or by beforePost, so once set they stay
        // set for the row.
        FieldDef commentModifiedField = new FieldDef("IsCommentModified", FieldType.dtfInteger);
        commentModifiedField.setEditable(false);
        stockTable.fieldDefs.add(commentModifiedField);
        FieldDef priorityModifiedField = new FieldDef("IsPriorityModified", FieldType.dtfInteger);
        priorityModifiedField.setEditable(false);
        stockTable.fieldDefs.add(priorityModifiedField);
        FieldDef dateModifiedField = new FieldDef("IsDateModified", FieldType.dtfInteger);
        dateModifiedField.setEditable(false);
        stockTable.fieldDefs.add(dateModifiedField);
        FieldDef criteriaModifiedField = new FieldDef("IsCriteriaModified", FieldType.dtfInteger);
        criteriaModifiedField.setEditable(false);
        stockTable.fieldDefs.add(criteriaModifiedField);

        // Designations shown beside the criterion codes; they come from the parameter data, never
        // from the passed record.
        stockTable.fieldDefs.add(new FieldDef("DES_CRITERIA1", FieldType.dtfString));
        stockTable.fieldDefs.add(new FieldDef("DES_CRITERIA2", FieldType.dtfString));
        stockTable.fieldDefs.add(new FieldDef("DES_CRITERIA3", FieldType.dtfString));
        stockTable.fieldDefs.add(new FieldDef("DES_CRITERIA4", FieldType.dtfString));
        stockTable.fieldDefs.add(new FieldDef("DES_CRITERIA5", FieldType.dtfString));

        // Each criterion listener looks up the new code's designation for its own column and
        // writes it to the matching DES_CRITERIA field.
        stockTable.fieldDefs.add(new FieldDef("STOCRITERIA1", FieldType.dtfString, new FieldListener() {
            @Override
            public void onChange(Context c) {
                super.onChange(c);
                String code = stockTable.getField("STOCRITERIA1").asString();
                stockTable.getField("DES_CRITERIA1").setAsString(StockQueries.getParamDesignation(getDatabase(), code, "STOCRITERIA1"));
            }
        }));

        stockTable.fieldDefs.add(new FieldDef("STOCRITERIA2", FieldType.dtfString, new FieldListener() {
            @Override
            public void onChange(Context c) {
                super.onChange(c);
                String code = stockTable.getField("STOCRITERIA2").asString();
                stockTable.getField("DES_CRITERIA2").setAsString(StockQueries.getParamDesignation(getDatabase(), code, "STOCRITERIA2"));
            }
        }));

        stockTable.fieldDefs.add(new FieldDef("STOCRITERIA3", FieldType.dtfString, new FieldListener() {
            @Override
            public void onChange(Context c) {
                super.onChange(c);
                String code = stockTable.getField("STOCRITERIA3").asString();
                stockTable.getField("DES_CRITERIA3").setAsString(StockQueries.getParamDesignation(getDatabase(), code, "STOCRITERIA3"));
            }
        }));

        stockTable.fieldDefs.add(new FieldDef("STOCRITERIA4", FieldType.dtfString, new FieldListener() {
            @Override
            public void onChange(Context c) {
                super.onChange(c);
                String code = stockTable.getField("STOCRITERIA4").asString();
                stockTable.getField("DES_CRITERIA4").setAsString(StockQueries.getParamDesignation(getDatabase(), code, "STOCRITERIA4"));
            }
        }));

        stockTable.fieldDefs.add(new FieldDef("STOCRITERIA5", FieldType.dtfString, new FieldListener() {
            @Override
            public void onChange(Context c) {
                super.onChange(c);
                String code = stockTable.getField("STOCRITERIA5").asString();
                stockTable.getField("DES_CRITERIA5").setAsString(StockQueries.getParamDesignation(getDatabase(), code, "STOCRITERIA5"));
            }
        }));

        // Validation runs only when the row is not in insert state. Criteria are checked in order
        // 1 to 5, and the first non-empty code missing from the parameter data throws a message
        // naming that criterion; criteria checked before it may already have set
        // IsCriteriaModified.
        stockTable.setListener(new DbTableCallback() {
            @Override
            //Check false criteria input on post
            public void beforePost() throws ValidationException2 {
                super.beforePost();
                if (stockTable.getState() != ClientDataSet.EditState.INSERT) {
                    for (int i = 1; i <= 5; i++) {
                        String data = stockTable.getField("STOCRITERIA" + i).asString();
                        // An empty code is accepted. A code counts as changed when it differs from
                        // its value before editing, so clearing a criterion also sets the flag.
                        if (!data.equals("") && !StockQueries.paramExists(getDatabase(), data, "STOCRITERIA" + i)) {
                            String text = String.format(context.getString(R.string.FalseData_Msg), context.getString(R.string.Lab_Criteria) + " " + i);
                            throw new ValidationException2(text);
                        } else {
                            if (!stockTable.getField("STOCRITERIA" + i).oldAsString().equals(data)) {
                                if (stockTable.getField("IsCriteriaModified").asInteger() != 1) {
                                    stockTable.getField("IsCriteriaModified").setAsInteger(1);
                                }
                            }
                        }

                    }
                }
            }
        });

    }

    private void initImapTable() {
        imapTable = new ClientDataSet(context);

        imapTable.eventsEnabled = false;

        imapTable.fieldDefs.add(new FieldDef("IMAPATH", FieldType.dtfString));
    }

    @Override
    public void close() {
        // Errors from closing the base repository are logged, so both tables are still cleared.
        try { super.close(); } catch (java.io.IOException e) { app.util.AppUtils.logException(e); }

        this.stockTable.clear();
        this.imapTable.clear();
    }

    /**
     * Expects arguments to hold a Record under the Extra_RowCdsLot key that has every copied field
     * name; the row is appended to stockTable and posted once filled.
     */
    public void loadRecord() {
        Record row = (Record) arguments.getSerializable(context.getString(R.string.Extra_RowCdsLot));

        this.stockTable.append();

        // Fields are copied by their declared type in definition order, so the flags, declared
        // after the date, comment and priority fields, get the passed record's values after those
        // fields are written.
        for (FieldDef fd : stockTable.fieldDefs) {

            String fieldName = fd.name;

            // The designations are skipped here and recomputed below from the codes.
            if (!fieldName.equals("DES_CRITERIA1") && !fieldName.equals("DES_CRITERIA2") && !fieldName.equals("DES_CRITERIA3") && !fieldName.equals("DES_CRITERIA4") && !fieldName.equals("DES_CRITERIA5")) {

                if (fd.type == FieldType.dtfInteger) {

                    this.stockTable.getField(fieldName).setAsInteger(row.getField(fieldName).asInteger());

                } else if (fd.type == FieldType.dtfFloat) {

                    this.stockTable.getField(fieldName).setAsFloat(row.getField(fieldName).asFloat());

                } else if (fd.type == FieldType.dtfString) {

                    this.stockTable.getField(fieldName).setAsString(row.getField(fieldName).asString());

                } else if (fd.type == FieldType.dtfDate) {

                    this.stockTable.getField(fieldName).setAsDate(row.getField(fieldName).asDate());
                }
            }
        }

        // Each designation is looked up from the code just copied, so it matches the current
        // parameter data rather than the passed record.
        String code = stockTable.getField("STOCRITERIA1").asString();
        stockTable.getField("DES_CRITERIA1").setAsString(StockQueries.getParamDesignation(getDatabase(), code, "STOCRITERIA1"));

        code = stockTable.getField("STOCRITERIA2").asString();
        stockTable.getField("DES_CRITERIA2").setAsString(StockQueries.getParamDesignation(getDatabase(), code, "STOCRITERIA2"));

        code = stockTable.getField("STOCRITERIA3").asString();
        stockTable.getField("DES_CRITERIA3").setAsString(StockQueries.getParamDesignation(getDatabase(), code, "STOCRITERIA3"));

        code = stockTable.getField("STOCRITERIA4").asString();
        stockTable.getField("DES_CRITERIA4").setAsString(StockQueries.getParamDesignation(getDatabase(), code, "STOCRITERIA4"));

        code = stockTable.getField("STOCRITERIA5").asString();
        stockTable.getField("DES_CRITERIA5").setAsString(StockQueries.getParamDesignation(getDatabase(), code, "STOCRITERIA5"));

        this.stockTable.post();

    }

}

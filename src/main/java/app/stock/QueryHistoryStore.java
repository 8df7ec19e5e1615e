/*
 * Holds the QUERYHISTORY rows in a data set for display. The constructor defines the fields, and
 * loadHistory must then be called to fill the data set with the newest entries first.
 */
package app.stock;

import android.content.Context;

import repository.BaseRepository;
import dataset.ClientDataSet;
import dataset.FieldDef;
import dataset.FieldDef.FieldType;

/**
 * Data set of the stored query history.
 */
public class QueryHistoryStore extends BaseRepository {

    /**
     * Data set over QUERYHISTORY; it stays empty until loadHistory runs.
     */
    public ClientDataSet historyTable;

    public QueryHistoryStore(Context context) {
        super(context);
        initTable();
    }

    private void initTable() {
        historyTable = new ClientDataSet(context);
        historyTable.tableName = "QUERYHISTORY";
        // QUECODE is left out of the insert fields, so inserts supply only date, text, result
        // message and error flag.
        historyTable.insertFields = new String[]{"QUEDATE", "QUETEXT", "QUERESULTMESSAGE", "QUERESULTERROR"};

        historyTable.eventsEnabled = true;

        historyTable.fieldDefs.add(new FieldDef("QUECODE", FieldType.dtfInteger, true));
        historyTable.fieldDefs.add(new FieldDef("QUEDATE", FieldType.dtfDateTime, true));
        historyTable.fieldDefs.add(new FieldDef("QUETEXT", FieldType.dtfString, true));
        historyTable.fieldDefs.add(new FieldDef("QUERESULTMESSAGE", FieldType.dtfString, true));
        historyTable.fieldDefs.add(new FieldDef("QUERESULTERROR", FieldType.dtfInteger, true));
    }

    /**
     * Fill the table with the stored history, most recent request first
     */
    public void loadHistory() {
        String sql = " SELECT * FROM  QUERYHISTORY order by QUEDATE DESC ";

        // Replaces the data set's contents with the query result on each call.
        historyTable.openQuery(sql);

    }

}

/*
 * Loads the stock movements of an event line into one of two identically built data sets, one for
 * the target side and one for the origin side. Each loaded row also gets the path of the first
 * image of its lot stock in a calculated IMAPATH field. getCulture reads the target or origin
 * culture code of the event line, and getLotStockImagePaths lists all image paths of a lot stock
 * in attachment order.
 */
package app.stock;

import android.content.Context;
import android.database.Cursor;

import repository.BaseRepository;
import listeners.DbTableCallback;
import app.util.AppUtils;
import dataset.ClientDataSet;
import dataset.FieldDef;
import dataset.FieldDef.FieldKind;
import dataset.FieldDef.FieldType;
import dataset.Record;

import java.util.ArrayList;

/**
 * Data sets and queries behind the stock movement screen.
 */
public class StockMovementStore extends BaseRepository {

    /**
     * Movements whose event line id equals the requested event.
     */
    public ClientDataSet movementTable;
    /**
     * Movements whose event line has the requested event as its origin.
     */
    public ClientDataSet originTable;

    public StockMovementStore(Context context) {
        super(context);

        movementTable = createTable();
        originTable = createTable();
    }

    /**
     * Both data sets come from this one definition, so they expose the same field names and the
     * same row-loaded behaviour.
     */
    private ClientDataSet createTable() {
        ClientDataSet mvtTable = new ClientDataSet(context);

        FieldDef fieldDef = new FieldDef("MVSIDMVTSTOCK", FieldType.dtfInteger);
        fieldDef.setEditable(false);
        mvtTable.fieldDefs.add(fieldDef);
        mvtTable.fieldDefs.add(new FieldDef("MVSLOTSTOCK", FieldType.dtfInteger));
        mvtTable.fieldDefs.add(new FieldDef("DESIGNATION", FieldType.dtfString));
        mvtTable.fieldDefs.add(new FieldDef("MVSCOUNTQUANTITY", FieldType.dtfFloat));
        mvtTable.fieldDefs.add(new FieldDef("STOCOMMENT", FieldType.dtfString));
        mvtTable.fieldDefs.add(new FieldDef("STOPRIORITY", FieldType.dtfInteger));
        mvtTable.fieldDefs.add(new FieldDef("STOBEGINDATEAVAILABLE", FieldType.dtfDate));
        // Calculated field that onRowLoaded fills with the first image of the row's lot stock.
        mvtTable.fieldDefs.add(new FieldDef("IMAPATH", FieldKind.ftCalculated, FieldType.dtfString));

        mvtTable.setListener(new DbTableCallback() {
            @Override
            public void onRowLoaded(Record record) {
                super.onRowLoaded(record);

                String imaPath = "";
                // Runs one query per loaded row and takes the lowest link id, which is the first
                // attached image.
                int lotStockId = record.getField("MVSLOTSTOCK").getInt();
                String sql =
                        " SELECT IMAPATH " +
                                " FROM IMAGE " +
                                " INNER JOIN  LOTSTOCKILINK ON " +
                                " IMAGE.IMANOIMAGE = LOTSTOCKILINK.SILNOIMAGE " +
                                " WHERE SILIDLOTSTOCK = " + lotStockId +
                                " ORDER BY SILNOLOTSTOCKILINK ASC LIMIT 1";
                Cursor c = getDatabase().rawQuery(sql, null);
                try {
                    if (c.moveToNext()) {
                        imaPath = c.getString(0);
                        String resolvedPath = AppUtils.getPrefixedFilePath(context, imaPath);
                        // A non-null resolved path replaces the stored one, and so does any
                        // resolved value when the stored path is null. A null resolution of a
                        // non-null path keeps the stored path.
                        if (imaPath == null || resolvedPath != null) {
                            imaPath = resolvedPath;
                        }
                    }
                } finally {
                    c.close();
                }
                // Stays an empty string when the lot stock has no image.
                record.getField("IMAPATH").setInputText(imaPath);
            }

        });

        return mvtTable;
    }

    /**
     * Load the movements of the given event into the target or origin table
     */
    public void loadStockMovements(int idevent, boolean isOrigin) {
        // DESIGNATION joins seven article parts with single spaces, and coalesce turns missing
        // parts into empty text. For example, 'Rose' and 'Red' with the rest null give 'Rose Red'
        // followed by five spaces. The left joins keep articles without a unit or presentation.
        // isOrigin switches the event column in the final join condition.
        String sql = "SELECT MVSIDMVTSTOCK, MVSLOTSTOCK, MVSCOUNTQUANTITY, STOCOMMENT, STOPRIORITY, STOBEGINDATEAVAILABLE, " +
                " coalesce(ARTSORT, '') || ' ' || coalesce(ARTSPECIES, '') || ' ' || coalesce(ARTVARIETY, '') || ' ' || " +
                "coalesce(ARTPRESENTATION,'')  || ' ' || coalesce(ARTSIZE,'') || ' ' || " +
                "coalesce(PARDESIGNATION, '') || ' ' || coalesce(UNVDESIGNATION, '')" +
                " AS DESIGNATION " +
                " FROM MVTSTOCK " +
                " INNER JOIN LOTSTOCK on MVTSTOCK.MVSLOTSTOCK = LOTSTOCK.STOIDLOTSTOCK " +
                " INNER JOIN ARTICLE on ARTICLE.ARTNOARTICLE = LOTSTOCK.STONOARTICLE " +
                " LEFT JOIN UNITEVENTE on UNITEVENTE.UNVCODE = ARTICLE.ARTSIZE " +
                " LEFT JOIN ARTPRESENTATION on ARTPRESENTATION.PARCODEPARAM = ARTICLE.ARTPRESENTATION " +
                " INNER JOIN LIGEVENEMENT ON MVTSTOCK.MVSIDLIGEVENEMENT = LIGEVENEMENT.LEVIDLIGEVENEMENT " +
                " AND " + (isOrigin ? "LEVIDLIGEVENEMENTORIGIN" : "LEVIDLIGEVENEMENT") + " = " + idevent;

        if (isOrigin) {
            originTable.openQuery(sql);
        } else {
            movementTable.openQuery(sql);
        }
    }

    /**
     * Return the culture chosen on the target or origin line of an event
     */
    public String getCulture(int idevent, boolean isOrigin) {
        String culture = "";
        // Selects LEVCULORIGINE for the origin side and LEVCULCODE for the target side.
        String field = isOrigin ? "LEVCULORIGINE" : "LEVCULCODE";
        String sql = " SELECT " + field +
                " FROM LIGEVENEMENT " +
                " WHERE LEVIDLIGEVENEMENT = " + idevent;
        Cursor c = getDatabase().rawQuery(sql, null);

        try {

            // Returns an empty string when no event line matches. Otherwise it returns the first
            // row's value, which is null if the column is empty.
            if (c.getCount() != 0) {
                c.moveToFirst();
                culture = c.getString(0);
            }

        } finally {
            c.close();
        }
        return culture;
    }

    /**
     * Returns every IMAPATH linked to the lot stock in link order, or an empty list when there are
     * none.
     */
    public ArrayList getLotStockImagePaths(int idLotStock) {
        ArrayList listImages = new ArrayList();

        String strSelect =
                " SELECT IMAPATH " +
                        " FROM IMAGE " +
                        " INNER JOIN  LOTSTOCKILINK ON " +
                        " IMAGE.IMANOIMAGE = LOTSTOCKILINK.SILNOIMAGE " +
                        " WHERE SILIDLOTSTOCK = " + idLotStock +
                        " ORDER BY SILNOLOTSTOCKILINK ASC";

        Cursor c = getDatabase().rawQuery(strSelect, null);

        try {
            while (c.moveToNext()) {
                listImages.add(c.getString(0));
            }
        } finally {
            c.close();
        }

        return listImages;
    }
}

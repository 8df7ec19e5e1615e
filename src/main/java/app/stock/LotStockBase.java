/*
 * Loads one culture, its event lines and its lot stock lines into in-memory data sets, and keeps a
 * one-row totals data set in step with them. loadCulture opens the culture row, with values from
 * the filtered event line merged over the culture's own columns, then loads the event lines and
 * the stock lines, then reads the phase type. Field listeners chain edits together: changing a
 * line opens the event through refreshEvent, the event quantity is copied to TotalQty and split
 * across the lines, and posting the event recomputes totals and percentages and posts the culture
 * row. The flags recalcSuppressed, fresh, skipRecalc, updatingFlag and percentPending stop these
 * chains from re-entering each other. Subclasses supply the SQL filters and the hook methods.
 */
package app.stock;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import repository.BaseRepository;
import listeners.DbTableCallback;
import listeners.FieldListener;
import app.culture.AppHelper;
import app.culture.ScanPreferences;
import data.AppConfig;
import base.BaseConfig;
import app.util.AppUtils;
import app.util.LogWriter;
import exceptions.ValidationException2;
import dataset.ClientDataSet;
import dataset.DataField;
import dataset.FieldDef;
import dataset.Record;
import fr.ralrevex.android.hm1.R;

/**
 * Classe mère des écrans de comptage de lot 
 */

public abstract class LotStockBase extends BaseRepository{

    /**
     * Supplies the string constants that are compared with database values and event types, and
     * the texts of validation messages and toasts.
     */
    protected Resources resources;
    /**
     * Holds the single culture row opened by loadCulture. Its columns combine the culture's stored
     * values with values from the filtered event line, and its listeners pass edits on to the
     * event row and the totals row.
     */
    public ClientDataSet cultureTable;
    /**
     * Holds one row per LOTSTOCK line of the culture, with temporary lots first. NewQty and
     * PERCENT describe the same split of the event quantity in two ways; computePercents derives
     * the percentages from the quantities and distributePercents derives the quantities from the
     * percentages.
     */
    public ClientDataSet stockTable;
    /**
     * Holds one totals row, appended in loadLotStocks, with Sum_Qty, Sum_StockPhysique,
     * Sum_Percent, Solde and the CHANGEALLDATE helper column. Listeners of the other tables write
     * to it.
     */
    public ClientDataSet sumTable;
    /**
     * Records, for each existing stock line, which updatable LOTSTOCK columns were changed. The
     * stock table's beforePost adds one row per line and column.
     */
    public ClientDataSet updateFieldsTable;
    /**
     * Holds the LIGEVENEMENT lines of the culture selected by getEventFilter. refreshEvent keeps
     * the current one in edit, or appends one, whenever a stock line is changed.
     */
    public ClientDataSet eventTable;

    /**
     * Gate read by onFieldChanged. While it is false, a call only sets it to true. While it is
     * true, a call runs recalcQuantity and onQtyRefresh. The LEVQUANTITE listener sets it to true
     * around its own call and back to false afterwards.
     */
    public boolean updatingFlag;
    /**
     * While true, a change of LEVQUANTITE spreads the new total over the lines by their
     * percentages. NewQty validation and createEvent clear it, so that a quantity typed on one
     * line is not overwritten by the spread. The LEVQUANTITE listener sets it back to true after
     * every change.
     */
    protected boolean fresh = true;

    protected int rowIndex;
    /**
     * SQL expression aliased as CULDESIGNATION. It stays empty when no designation columns are
     * configured, and loadCulture then selects an empty string instead.
     */
    private String designationSql = "";
    /**
     * Joins that designationSql depends on. loadCulture puts the LOTPROD join in front of them
     * once.
     */
    private String designationJoin = "";
    /**
     * While true, the LEVQUANTITE listener does not call onFieldChanged. createEvent,
     * recalcQuantity and recalcEventFromCounts set it around their own writes so that these writes
     * do not start another recalculation.
     */
    public boolean skipRecalc;
    /**
     * Written as STOCREATOR on new stock lines, and as EVEAUTEUR on new event lines and new event
     * headers.
     */
    protected String userName;
    /**
     * Set when a percentage edit is validated. It is cleared when distributePercents applies the
     * edit, and also after each event post.
     */
    private boolean percentPending;
    /**
     * Copied from the ul1Prepared setting. When true, Solde and the Sum_StockPhysique loaded in
     * loadLotStocks subtract the STOUL1PREPAREDQTY quantities of the lines.
     */
    protected boolean subtractUl1;
    /**
     * When true, a change of LEVQUANTITE does not redistribute the total across the lines.
     */
    protected boolean readOnly;
    /**
     * While true, refreshEvent returns at once. It is set while the event table scrolls and
     * reloads the lines, and while LEVQUANTITE is copied into TotalQty, so that these steps do not
     * open or append an event row.
     */
    private boolean recalcSuppressed;
    private boolean eventInserting;
    protected int selectedIndex;
    /**
     * Filled from PHASE.PHATYPEQTE by loadPhaseType. It keeps its previous value when the phase is
     * not found.
     */
    private int phaseType;
    public static String sharedText;

    public enum QuantityMode {


        QUANTITY,
        PERCENT
    }

    public QuantityMode qtyMode = QuantityMode.QUANTITY;

    /**
     * The init*Extras hooks are called from this constructor. A subclass override of a hook
     * therefore runs before the subclass's own field initializers and constructor body. The
     * listeners of each table refer to the other tables only when they fire, so the tables can be
     * created one after another in this order.
     */
    public LotStockBase(Context context) {

        super(context);
        this.resources = context.getResources();
        this.userName = AppHelper.describeFtpServer(this.context);
        buildDesignationSql();
        initCultureTable();
        initEventTable();
        initStockTable();
        initUpdateFieldsTable();
        initSumTable();
        // Read only by listeners and loaders, none of which run during construction, so setting it
        // last is enough.
        subtractUl1 = AppConfig.getInstance(this.context).ul1Prepared;

    }

    /**
     * Reports whether any LOTSTOCK line of the current culture has STOTEMPNEWLOT equal to 2. Lines
     * created by this class's onNewRecord get the value 1 instead.
     */
    private boolean hasTemporaryLot() {

        String sql = "SELECT * FROM LOTSTOCK  WHERE STOCULCODE = " + cultureTable.getField("CULCODE").getInt()
            + " AND STOTEMPNEWLOT = 2";


        // The try-with-resources block closes the cursor whether the query finds a row or not.
        try (Cursor c = getDatabase().rawQuery(sql, null)) {
            return c.moveToNext();
        }

    }

    /**
     * Returns true only when the culture row exists and its CULORIGIN equals the
     * Cuture_Origin_Movement resource text.
     */
    private boolean isOriginMovement() {

        String sql = "SELECT CULORIGIN FROM CULTURE WHERE CULCODE = " + cultureTable.getField("CULCODE").getInt();


        try (Cursor c = getDatabase().rawQuery(sql, null)) {
            return c.moveToNext() && c.getString(0).equals(resources
                .getString(R.string.Cuture_Origin_Movement));
        }


    }

    /**
     * Reads the newest event line of the culture, the one with the highest LEVIDLIGEVENEMENT, and
     * reports whether its LEVVALIDITY is 2. It returns false when there is no culture table or no
     * event line. The event table's onEdit sets validity back to 1.
     */
    private boolean isLastEventInvalid() {

        if (cultureTable != null) {

            String sql =
                "SELECT LEVVALIDITY FROM LIGEVENEMENT WHERE  LEVCULCODE = " + cultureTable
                    .getField("CULCODE").getInt()
                    + " ORDER BY LEVIDLIGEVENEMENT DESC LIMIT 1";


            try (Cursor c = getDatabase().rawQuery(sql, null)) {
                return c.moveToNext() && c.getInt(0) == 2;
            }

        }

        return false;

    }

    /**
     * Fills the two lists with the phase's vendable code and day count, at most one entry each, so
     * that computeAvailableDate can read them at index 0. The lists are cleared first, so an
     * unknown phase leaves both empty.
     */
    private void loadPhaseInfo(final String phaseId, final ArrayList vendable,
        final ArrayList days) {

        vendable.clear();
        days.clear();

        final String sql =
            "SELECT PHAVENDABLE, PHANBJOURS FROM PHASE WHERE PHAIDPHASE = ?";

        Cursor c = getDatabase().rawQuery(sql, new String[] {String.valueOf(phaseId)});

        if (c.moveToNext()) {

            vendable.add(c.getString(c.getColumnIndex("PHAVENDABLE")));
            days.add(c.getInt(c.getColumnIndex("PHANBJOURS")));

        }

        c.close();

    }

    /**
     * Fills four parallel lists from ARTCOM, one entry per composition row of the phase, so that
     * the same index refers to the same row in every list. computeAvailableDate finds the line's
     * article by its position in articleNumbers and reads the other lists at that position.
     */
    private void loadArticleCompositions(final String phaseId, final ArrayList articleNumbers,
        final ArrayList percentages, final ArrayList vendable,
        final ArrayList days) {

        articleNumbers.clear();
        percentages.clear();
        vendable.clear();
        days.clear();

        final String sql =
            "SELECT ARCNUMEROARTICLE, ARCPOURCENTAGE, ARCVENDABLE, ARCNBJOURS FROM ARTCOM WHERE ARCIDPHASE = ?";

        Cursor c = getDatabase().rawQuery(sql, new String[] {String.valueOf(phaseId)});

        while (c.moveToNext()) {

            articleNumbers.add(c.getString(c.getColumnIndex("ARCNUMEROARTICLE")));
            percentages.add(c.getString(c.getColumnIndex("ARCPOURCENTAGE")));
            vendable.add(c.getString(c.getColumnIndex("ARCVENDABLE")));
            days.add(c.getInt(c.getColumnIndex("ARCNBJOURS")));

        }

        c.close();

    }

    /**
     * The table name paramType is inserted into the SQL text, while the parameter code is passed
     * as a bound argument. Returns the first matching designation, or an empty string when nothing
     * matches. It is used with MVSMOTIF for motif labels.
     */
    protected String getParamDesignation(final String param, final String paramType) {

        String sql =
            " SELECT PARDESIGNATION  FROM " + paramType + " WHERE PARCODEPARAM = ?";


        try (Cursor c = getDatabase().rawQuery(sql, new String[] {String.valueOf(param)})) {
            return c.moveToNext() ? c.getString(0) : "";
        }

    }

    /**
     * A motif code counts as valid when MVSMOTIF has a row with that code. Only the event's
     * beforePost uses this check, and only for a non-empty code.
     */
    private boolean isMotifValid(final String motifCode) {

        String sql = " SELECT PARCODEPARAM  FROM MVSMOTIF  WHERE PARCODEPARAM = ?";

        try (Cursor c = getDatabase().rawQuery(sql, new String[] {String.valueOf(motifCode)})) {
            return c.moveToNext();
        }

    }

    /**
     * Reads the quantity type of the phase named by the current event row's LEVIDPHASE.
     */
    private void loadPhaseType(final String phaseId) {

        String sql = "SELECT PHATYPEQTE  FROM PHASE  WHERE PHAIDPHASE = ?";

        try (Cursor c = getDatabase().rawQuery(sql, new String[] {String.valueOf(phaseId)})) {
            if (c.moveToNext()) {
                phaseType = c.getInt(0);
            }
        }


    }

    /**
     * Rebuilds PERCENT from NewQty. Each row gets NewQty × 100 / Sum_Qty, computed in integers, or
     * an equal share when Sum_Qty is 0. Whatever is needed to make the column total 100 is then
     * added to the first row with the largest share. Example: three rows of 1 with Sum_Qty 3 give
     * 33, 33 and 33, and the missing 1 goes to the first row, which becomes 34. The cursor ends on
     * that row, or past the last row when nothing was added.
     */
    private void computePercents() {

        if (!stockTable.isEmpty()) {

            // The base is Sum_Qty rather than the column total. Sum_Qty equals the NewQty total
            // after loadLotStocks, and the event quantity after a NewQty validation.
            int sumQty = sumTable.getField("Sum_Qty").getInt(), pos = 0;
            float row, max = 0;

            stockTable.first();

            while (!stockTable.isEof()) {

                if (sumQty != 0) {
                    row = stockTable.getField("NewQty").getInt() * 100 / sumQty;
                } else {
                    // Without a base quantity the rows share 100 equally. For example, three rows
                    // get 33.33 each after rounding, and the correction below raises the first one
                    // to 33.34.
                    row = (float) 100 / (float) stockTable.getRowCount();
                }

                // The strict comparison keeps the earliest of several equal rows as the one that
                // absorbs the rounding difference.
                if (row > max) {
                    max = row;
                    pos = stockTable.getRowIndex();
                }

                stockTable.edit();
                stockTable.getField("PERCENT").setFloat(AppUtils.roundFloat(row, 2));
                stockTable.post();
                stockTable.next();

            }

            // The rounding difference, for example 100 − 99 = 1 in the three-row case above.
            row = 100 - stockTable.sumField("PERCENT");

            if (row != 0) {
                stockTable.goTo(pos);
                stockTable.edit();
                stockTable.getField("PERCENT")
                    .setFloat(AppUtils.roundFloat(stockTable.getField("PERCENT").getFloat() + row, 2));
                stockTable.post();
            }

        }

    }

    /**
     * Builds the label shown as AvailableDateWithWeek: the line's availability date followed by
     * its week number in brackets, so a date in week 12 becomes "<date> (12)". An empty date gives
     * an empty label. A date that does not parse with the configured format is logged and also
     * gives an empty label.
     */
    private String formatAvailableDate(final Record rec) {

        String availableDate = rec.getField("STOBEGINDATEAVAILABLE").getDisplayText();

        if (!availableDate.isEmpty()) {

            DateFormat formatter = new SimpleDateFormat(BaseConfig.getInstance().dateFormat, Locale
                .getDefault());
            Calendar calendar = Calendar.getInstance();

            try {
                calendar.setTime(formatter.parse(availableDate));
                // The week number follows the default locale's Calendar rules for the first day of
                // the week and the first week of the year.
                int weekNumber = calendar.get(Calendar.WEEK_OF_YEAR);
                availableDate += " (" + weekNumber + ")";

            } catch (ParseException e) {
                AppUtils.logException(e);
                availableDate = "";
            }

        }

        return availableDate;

    }

    public boolean isPercentPending() {
        return percentPending;
    }

    /**
     * Reloads updateFieldsTable with the column names already recorded for the current stock line,
     * so that beforePost can look in it to avoid adding the same name twice.
     */
    private void refreshUpdateFields() {

        final String sql =
            "SELECT * FROM LOTSTOCKUPDATEFIELDS WHERE STOUPDFIELDSTOIDLOTSTOCK = " + stockTable
                .getField("STOIDLOTSTOCK").getInt();
        updateFieldsTable.openQuery(sql);


    }

    public void setUpdating(boolean isUpdating) {
        this.updatingFlag = isUpdating;
    }


    /**
     * Editing is allowed whenever the newest event line is not marked invalid. Otherwise it is
     * allowed only when the culture is not an origin movement and has no lot with STOTEMPNEWLOT =
     * 2. The single & means both of these queries run.
     */
    public boolean isEditAllowed() {
        return !isLastEventInvalid() || (!isOriginMovement() & !hasTemporaryLot());
    }

    /**
     * Follows LIENLOT links from a production lot to the lot it ends at. At each step it takes the
     * link with the lowest LILIDLIENLOT and stops at a lot that has no outgoing link. Example:
     * links 5→8 and 8→12 turn 5 into 12, and a lot with no link is returned unchanged. The DDL
     * branch of computeAvailableDate uses the result.
     */
    private int findDestinationLot(int loteOrigin) {

        boolean finish = false;

        while (!finish) {

            String sql =
                " SELECT LILIDLOTDESTINATION   FROM LIENLOT" + "  WHERE  LILIDLOTORIGINE = ?"
                    + "   ORDER BY LILIDLIENLOT";

            Cursor c = getDatabase().rawQuery(sql, new String[] {String.valueOf(loteOrigin)});

            if (c.moveToNext()) {
                loteOrigin = c.getInt(c.getColumnIndex("LILIDLOTDESTINATION"));
            } else {
                finish = true;
            }

            c.close();

        }

        return loteOrigin;

    }

    /**
     * Opens the event lines of the current culture. The text returned by getEventFilter is
     * appended directly after the culture condition.
     */
    private void refreshEvents() {

        String sql = "SELECT * FROM LIGEVENEMENT WHERE " + "LEVCULCODE = " + cultureTable
            .getField("CULCODE").getDisplayText().replaceAll("'", "''") + getEventFilter();

        eventTable.openQuery(sql);


    }

    /**
     * Returns LOTPROD.LOTDATEDEBUT for the lot, or an empty string when the lot is unknown.
     * computeAvailableDate parses this value as yyyy-MM-dd.
     */
    private String getLotStartDate(final int lotId) {

        String startDate = "";

        String sql = " SELECT LOTDATEDEBUT FROM LOTPROD  WHERE LOTIDLOTPROD = " + lotId;

        Cursor c = getDatabase().rawQuery(sql, null);

        if (c.moveToNext()) {
            startDate = c.getString(0);
        }

        c.close();

        return startDate;


    }

    /**
     * Asks AppHelper for the configured designation columns, joined into one text expression,
     * together with the joins they need. The expression is trimmed and aliased only when something
     * was appended, so with no configured columns both fields stay empty.
     */
    private void buildDesignationSql() {

        StringBuilder designations = new StringBuilder();
        StringBuilder joins = new StringBuilder();

        AppHelper.appendDesignationColumns(context, designations, joins, " || ' ' || ");

        int len = designations.length();

        if (len > 0) {
            designationSql =
                designations.substring(0, len - 10) + " AS CULDESIGNATION ";
            designationJoin = joins.toString();
        }


    }

    /**
     * Sets up LOTSTOCKUPDATEFIELDS rows. On append, the listener fills in a generated number and
     * the id of the current stock line. The stock table must therefore be positioned on the line
     * being saved, and the caller sets only the field name.
     */
    private void initUpdateFieldsTable() {

        updateFieldsTable = new ClientDataSet(context);
        updateFieldsTable.tableName = "LOTSTOCKUPDATEFIELDS";

        updateFieldsTable.insertFields =
            new String[] {"STOUPDFIELDNO", "STOUPDFIELDSTOIDLOTSTOCK", "STOUPDFIELDFIELDNAME"};

        updateFieldsTable.fieldDefs
            .add(new FieldDef("STOUPDFIELDNO", FieldDef.FieldType.dtfInteger));
        updateFieldsTable.fieldDefs
            .add(new FieldDef("STOUPDFIELDSTOIDLOTSTOCK", FieldDef.FieldType.dtfInteger));
        updateFieldsTable.fieldDefs
            .add(new FieldDef("STOUPDFIELDFIELDNAME", FieldDef.FieldType.dtfString));

        updateFieldsTable.setListener(new DbTableCallback() {
            @Override
            public void onNewRecord() {
                super.onNewRecord();

                // The row number comes from generateId for this table and the current user, like
                // every other id created in this class.
                updateFieldsTable.getField("STOUPDFIELDNO").setInt(generateId(
                    "LOTSTOCKUPDATEFIELDS", "STOUPDFIELDNO", AppConfig.getInstance(
                        context).getCurrentUser().getId()));
                updateFieldsTable.getField("STOUPDFIELDSTOIDLOTSTOCK")
                    .setInt(stockTable.getField("STOIDLOTSTOCK").getInt());

            }
        });


    }

    /**
     * Holds only totals and helper columns. Its single row is appended in loadLotStocks, and the
     * other tables' listeners edit it.
     */
    private void initSumTable() {

        sumTable = new ClientDataSet(context);
        sumTable.eventsEnabled = false;

        sumTable.fieldDefs.add(new FieldDef("Solde", FieldDef.FieldType.dtfFloat));
        sumTable.fieldDefs.add(new FieldDef("Sum_Percent", FieldDef.FieldType.dtfFloat));
        sumTable.fieldDefs.add(new FieldDef("Sum_StockPhysique", FieldDef.FieldType.dtfFloat));

        sumTable.setListener(new DbTableCallback() {
            @Override
            public void onEdit() {
                super.onEdit();
            }
        });

        // Setting CHANGEALLDATE writes the same availability date to every stock line and sets
        // IsDateModified on each one. The shared flag listener then opens the event row and marks
        // LEVCONSOARECALCULER. The stock cursor is left past the last line.
        sumTable.fieldDefs.add(new FieldDef("CHANGEALLDATE", FieldDef.FieldType.dtfDate, new FieldListener() {
            @Override
            public void onChange(Context context) {
                super.onChange(context);

                String currentDate = sumTable.getField("CHANGEALLDATE").getValue();
                stockTable.first();

                while (!stockTable.isEof()) {
                    stockTable.edit();
                    stockTable.getField("IsDateModified").setInt(1);
                    stockTable.getField("STOBEGINDATEAVAILABLE").setString(currentDate);
                    stockTable.post();

                    stockTable.next();

                }
            }
        }));

        // Base quantity for computePercents and for the running total in the NewQty validation.
        FieldDef computedQty = new FieldDef("Sum_Qty", FieldDef.FieldType.dtfInteger);
        sumTable.fieldDefs.add(computedQty);


    }

    /**
     * Only the columns listed in updateFields are written back for the culture, and the row is
     * matched on its OLD_CULCODE value. The values merged from the event line and the calculated
     * columns are not in that list. initCultureExtras runs before the base fields are added, so
     * its fields come first.
     */
    private void initCultureTable() {

        cultureTable = new ClientDataSet(context);
        cultureTable.tableName = "CULTURE";
        cultureTable.eventsEnabled = false;

        cultureTable.updateFields =
            new String[] {"CULQTE", "CULNBPARUNITE", "CULNBUNITE", "CULSECCODE", "CULRANG",
                "CULORDRE"};

        cultureTable.updateWhere = "CULCODE = ?";
        cultureTable.whereFields = new String[] {"OLD_CULCODE"};

        initCultureExtras();

        cultureTable.fieldDefs.add(new FieldDef("CULCODE", FieldDef.FieldType.dtfString));

        cultureTable.fieldDefs.add(new FieldDef("CULSECCODE", FieldDef.FieldType.dtfString));

        cultureTable.fieldDefs.add(new FieldDef("CULDESIGNATION", FieldDef.FieldType.dtfString));

        cultureTable.fieldDefs.add(new FieldDef("CULDATEDEBUT", FieldDef.FieldType.dtfDate));

        cultureTable.fieldDefs.add(new FieldDef("CULDATEFIN", FieldDef.FieldType.dtfDate));

        cultureTable.fieldDefs.add(new FieldDef("CULCOEFPERTE", FieldDef.FieldType.dtfFloat));

        cultureTable.fieldDefs.add(new FieldDef("CULORDRE", FieldDef.FieldType.dtfInteger));
        cultureTable.fieldDefs.add(new FieldDef("CULRANG", FieldDef.FieldType.dtfInteger));
        cultureTable.fieldDefs.add(new FieldDef("CULSITE", FieldDef.FieldType.dtfString));
        cultureTable.fieldDefs.add(new FieldDef("CULQTEINITIALE", FieldDef.FieldType.dtfInteger));
        cultureTable.fieldDefs.add(new FieldDef("CULCOUT", FieldDef.FieldType.dtfFloat));
        cultureTable.fieldDefs.add(new FieldDef("CULDENSITE", FieldDef.FieldType.dtfFloat));
        cultureTable.fieldDefs.add(new FieldDef("LOTNBPARUNITE", FieldDef.FieldType.dtfFloat));

        cultureTable.fieldDefs
            .add(new FieldDef("QteRestanteHorsUL1", FieldDef.FieldType.dtfInteger));

        cultureTable.fieldDefs.add(new FieldDef("CULUL1PREPAREDQTY", FieldDef.FieldType.dtfInteger));

        cultureTable.fieldDefs.add(new FieldDef("CULQTYCPTRULE", FieldDef.FieldType.dtfInteger));

        cultureTable.fieldDefs.add(new FieldDef("LOTIDPHASE", FieldDef.FieldType.dtfInteger));

        cultureTable.fieldDefs.add(new FieldDef("CULLEVDATE", FieldDef.FieldType.dtfDate));


        // Recomputes Solde as the event quantity minus the culture quantity, where the culture
        // quantity is first reduced by the lines' prepared quantities when subtractUl1 is set.
        // Example: LEVQUANTITE 120, CULQTE 100 and prepared quantities totalling 10 give 120 − 90
        // = 30 with subtractUl1, and 20 without it.
        cultureTable.fieldDefs.add(new FieldDef("TotalQty", FieldDef.FieldType.dtfInteger, new FieldListener() {
            @Override
            public void onChange(Context context) {
                super.onChange(context);

                int newValue = eventTable.getField("LEVQUANTITE").getInt();
                cultureTable.getField("CULQTE").getInt();
                int spItem;

                if (subtractUl1) {
                    spItem = cultureTable.getField("CULQTE").getInt() -
                            (int) stockTable.sumField("STOUL1PREPAREDQTY");
                } else {
                    spItem = cultureTable.getField("CULQTE").getInt();
                }

                // The totals row is put into edit only when it is in browse, so an edit already in
                // progress is reused rather than restarted.
                if (sumTable.getState() == ClientDataSet.EditState.BROWSE)
                    sumTable.edit();

                sumTable.getField("Solde").setInt(newValue - spItem);
                sumTable.post();
            }

            @Override
            public String parseInput(String s) {

                String result = "0";
                if (s != null && !s.equals("")) result = s;

                return result;
            }
        }));

        // Displays the per-unit quantity with at most four decimals, using the "0.####" pattern.
        cultureTable.fieldDefs.add(new FieldDef("QutParUnite", 4, FieldDef.FieldType.dtfFloat,
                new FieldListener() {
                    @Override
                    public String formatText(String value, Record r) {
                        super.formatText(value, r);
                        float nbParUnite = Float.parseFloat(value);
                        final DecimalFormat format = new DecimalFormat("0.####");
                        return AppUtils.formatFloatWith(nbParUnite, format, 4);
                    }

                }
        ));

        cultureTable.fieldDefs.add(new FieldDef("NbreUnite", FieldDef.FieldType.dtfFloat));

        // These movement totals come from the culture query, are shown for reference, and are
        // locked against editing.
        FieldDef qtyPrelevee = new FieldDef("CULQTEPRELEVE", FieldDef.FieldType.dtfInteger);
        qtyPrelevee.setEditable(false);
        cultureTable.fieldDefs.add(qtyPrelevee);

        FieldDef qtySortie = new FieldDef("CULQTESORTIE", FieldDef.FieldType.dtfInteger);
        qtySortie.setEditable(false);
        cultureTable.fieldDefs.add(qtySortie);

        FieldDef cultureQtePerte = new FieldDef("CULQTEPERTE", FieldDef.FieldType.dtfInteger);
        cultureQtePerte.setEditable(false);
        cultureTable.fieldDefs.add(cultureQtePerte);

        FieldDef cultureQteVente = new FieldDef("CULQTEVENTE", FieldDef.FieldType.dtfInteger);
        cultureQteVente.setEditable(false);
        cultureTable.fieldDefs.add(cultureQteVente);

        FieldDef cultureQteAchat = new FieldDef("CULQTEACHAT", FieldDef.FieldType.dtfInteger);
        cultureQteAchat.setEditable(false);
        cultureTable.fieldDefs.add(cultureQteAchat);

        FieldDef cultureQteDplct = new FieldDef("CULQTEDPLCT", FieldDef.FieldType.dtfInteger);
        cultureQteDplct.setEditable(false);
        cultureTable.fieldDefs.add(cultureQteDplct);

        FieldDef qteFab = new FieldDef("CULQTEFAB", FieldDef.FieldType.dtfInteger);
        qteFab.setEditable(false);
        cultureTable.fieldDefs.add(qteFab);

        FieldDef cultureQteEntree = new FieldDef("CULQTEENTREE", FieldDef.FieldType.dtfInteger);
        cultureQteEntree.setEditable(false);
        cultureTable.fieldDefs.add(cultureQteEntree);

        FieldDef qtyPrelevee1 = new FieldDef("CULQTEPRELEVE", FieldDef.FieldType.dtfInteger);
        qtyPrelevee1.setEditable(false);
        cultureTable.fieldDefs.add(qtyPrelevee1);

        FieldDef cultureQteAffectee = new FieldDef("CULQTEAFFECTEE", FieldDef.FieldType.dtfInteger);
        cultureQteAffectee.setEditable(false);
        cultureTable.fieldDefs.add(cultureQteAffectee);

        // Any change of CULQTE resets Solde to 0 until TotalQty changes again.
        FieldDef cultureQte = new FieldDef("CULQTE", FieldDef.FieldType.dtfInteger, new FieldListener() {
            @Override
            public void onChange(Context context) {
                super.onChange(context);

                if (sumTable.getState() == ClientDataSet.EditState.BROWSE)
                    sumTable.edit();

                sumTable.getField("Solde").setInt(0);
                sumTable.post();
            }
        });
        cultureTable.fieldDefs.add(cultureQte);

        cultureTable.fieldDefs
            .add(new FieldDef("CULNBPARUNITE", 4, FieldDef.FieldType.dtfFloat));

        cultureTable.fieldDefs.add(new FieldDef("CULNBUNITE", FieldDef.FieldType.dtfFloat));

        FieldDef culDesignation1 =
            new FieldDef("CULDESIGNATION1", FieldDef.FieldType.dtfString);
        culDesignation1.setEditable(false);
        cultureTable.fieldDefs.add(culDesignation1);

        FieldDef culDesignation2 =
            new FieldDef("CULDESIGNATION2", FieldDef.FieldType.dtfString);
        culDesignation2.setEditable(false);
        cultureTable.fieldDefs.add(culDesignation2);

        FieldDef culDesignation3 =
            new FieldDef("CULDESIGNATION3", FieldDef.FieldType.dtfString);
        culDesignation3.setEditable(false);
        cultureTable.fieldDefs.add(culDesignation3);

        FieldDef culDS4Code = new FieldDef("CULDS4CODE", FieldDef.FieldType.dtfString);
        culDS4Code.setEditable(false);
        cultureTable.fieldDefs.add(culDS4Code);


        FieldDef culDS5Code = new FieldDef("CULDS5CODE", FieldDef.FieldType.dtfString);
        culDS5Code.setEditable(false);
        cultureTable.fieldDefs.add(culDS5Code);

        cultureTable.fieldDefs.add(new FieldDef("MOTIF_DES", FieldDef.FieldKind.ftCalculated,
            FieldDef.FieldType.dtfString));

        // When the motif is changed on the culture row, refreshEvent first makes sure an event row
        // is in edit or insert. The code is then copied to that row, and MOTIF_DES is refreshed
        // from MVSMOTIF.
        cultureTable.fieldDefs
            .add(new FieldDef("LEVCODEMOTIF", FieldDef.FieldType.dtfString, new FieldListener() {

                @Override
                public void onChange(Context context) {
                    super.onChange(context);

                    // The code is read before refreshEvent is called, because refreshEvent may
                    // append an event row whose creation puts the culture row into edit.
                    final String motifCode = cultureTable
                        .getField("LEVCODEMOTIF").getDisplayText();

                    refreshEvent();

                    eventTable
                        .getField("LEVCODEMOTIF").setInputText(motifCode);
                    String motifDesig = getParamDesignation(motifCode, "MVSMOTIF");
                    cultureTable.getField("MOTIF_DES")
                        .setInputText(motifDesig);

                }

            }));

        // Copies the comment to the event row in the same way as the motif, after making sure the
        // event row is open.
        cultureTable.fieldDefs
            .add(new FieldDef("LEVCOMMENTAIRE", FieldDef.FieldType.dtfString, new FieldListener() {

                @Override
                public void onChange(Context context) {
                    super.onChange(context);

                    final String commentaire = cultureTable
                        .getField("LEVCOMMENTAIRE").getDisplayText();
                    refreshEvent();
                    eventTable.getField("LEVCOMMENTAIRE").setInputText(commentaire);

                }
            }));

        cultureTable.fieldDefs.add(new FieldDef("CULIDLOTPROD", FieldDef.FieldType.dtfInteger));

        // Each time the culture row's calculated fields are computed, the motif label is looked up
        // again, and onLotRowLoaded lets a subclass fill its own fields.
        cultureTable.setListener(new DbTableCallback() {
            @Override
            public void onCalcFields(Record row) {
                super.onCalcFields(row);

                int Qte = row.getField("CULQTE").getInt() - row
                        .getField("QteRestanteHorsUL1").getInt();

                row.getField("QteRestanteHorsUL1").setInt(Qte);

                final String motifCode = row
                        .getField("LEVCODEMOTIF").getDisplayText();

                String motifDesig = getParamDesignation(motifCode, "MVSMOTIF");
                row.getField("MOTIF_DES")
                        .setInputText(motifDesig);

                onLotRowLoaded(row);


            }
        });

    }

    /**
     * Event lines are inserted with their id and culture code, and updated by id through
     * OLD_LEVIDLIGEVENEMENT. initEventExtras runs before the base fields are added.
     */
    private void initEventTable() {
        eventTable = new ClientDataSet(context);
        eventTable.tableName = "LIGEVENEMENT";

        eventTable.updateFields =
            new String[] {"LEVVALIDITY", "LEVQUANTITE", "LEVQTEPARUNITE", "LEVNBRUNIT", "LEVTYPE",
                "LEVQTEAJUST", "EVEAUTEUR", "EVEENTRYDATE", "LEVCONSOARECALCULER",
                "LEVCOMMENTAIRE", "LEVCODEMOTIF", "LEVIDEVENEMENT", "LEVDATE"};

        eventTable.insertFields =
            new String[] {"LEVIDLIGEVENEMENT", "LEVCULCODE", "LEVVALIDITY", "LEVQUANTITE",
                "LEVQTEPARUNITE", "LEVNBRUNIT", "LEVTYPE", "LEVQTEAJUST", "EVEAUTEUR",
                "EVEENTRYDATE", "LEVCONSOARECALCULER", "LEVCOMMENTAIRE", "LEVCODEMOTIF",
                "LEVIDEVENEMENT", "LEVDATE"};


        eventTable.updateWhere = "LEVIDLIGEVENEMENT = ?";
        eventTable.whereFields = new String[] {"OLD_LEVIDLIGEVENEMENT"};

        initEventExtras();

        eventTable.fieldDefs.add(new FieldDef("LEVIDLIGEVENEMENT", FieldDef.FieldType.dtfInteger));
        eventTable.fieldDefs.add(new FieldDef("LEVIDEVENEMENT", FieldDef.FieldType.dtfInteger));
        eventTable.fieldDefs.add(new FieldDef("LEVCULCODE", FieldDef.FieldType.dtfInteger));

        eventTable.fieldDefs.add(new FieldDef("LEVDATE", FieldDef.FieldType.dtfDate));

        eventTable.fieldDefs.add(new FieldDef("LEVTYPE", FieldDef.FieldType.dtfString));

        eventTable.fieldDefs.add(new FieldDef("LEVVALIDITY", FieldDef.FieldType.dtfInteger));

        eventTable.fieldDefs.add(new FieldDef("LEVQTEAJUST", FieldDef.FieldType.dtfInteger));

        eventTable.fieldDefs.add(new FieldDef("EVEENTRYDATE", FieldDef.FieldType.dtfDate));

        eventTable.fieldDefs.add(new FieldDef("EVEAUTEUR", FieldDef.FieldType.dtfString));

        eventTable.fieldDefs.add(new FieldDef("LEVIDPHASE", FieldDef.FieldType.dtfString));

        // Central step of the quantity chain. The new event quantity is first copied into TotalQty
        // while refreshEvent is blocked. It is then spread over the lines by percentage, unless
        // the event is a cultural follow-up, the change came from a line quantity (fresh is false)
        // or the screen is read-only. Finally the listener sets updatingFlag to true and calls
        // onFieldChanged, unless skipRecalc marks the write as programmatic.
        eventTable.fieldDefs
            .add(new FieldDef("LEVQUANTITE", FieldDef.FieldType.dtfInteger, new FieldListener() {

                @Override
                public void onChange(Context context) {
                    super.onChange(context);

                    int newValue = eventTable.getField("LEVQUANTITE").getInt();

                    if (cultureTable.getField("TotalQty").getInt() != newValue) {
                        if (cultureTable.getState() == ClientDataSet.EditState.BROWSE)
                            cultureTable.edit();

                        recalcSuppressed = true;
                        cultureTable.getField("TotalQty").setInt(newValue);
                    }

                    // recalcSuppressed is cleared even when TotalQty already matched, so that
                    // later line edits can reach refreshEvent again.
                    recalcSuppressed = false;

                    if (!eventTable.getField("LEVTYPE").getDisplayText()
                            .equals(resources.getString(R.string.lab_LevTypeSuiviCultural)) && (fresh && !readOnly)) {

                        // resetPending is true here, so the quantities are recomputed from the
                        // current percentages whether or not a percentage edit is pending.
                        distributePercents(true);
                    }

                    // Allows redistribution again on the next quantity change after one that came
                    // from a line.
                    fresh = true;

                    // With updatingFlag set to true, onFieldChanged runs recalcQuantity and
                    // onQtyRefresh immediately instead of only setting the flag.
                    updatingFlag = true;

                    if (!skipRecalc)
                        LotStockBase.this.onFieldChanged("TotalQty");

                    updatingFlag = false;


                }

                @Override
                public String parseInput(String s) {

                    String result = "0";
                    if (s != null && !s.equals("")) result = s;

                    return result;
                }


            }));

        // Keeps the culture's QutParUnite equal to the event's quantity per unit. The culture row
        // is edited only when the two values differ.
        eventTable.fieldDefs
            .add(new FieldDef("LEVQTEPARUNITE", 4, FieldDef.FieldType.dtfFloat, new FieldListener() {

                @Override
                public void onChange(Context context) {
                    super.onChange(context);
                    float nbParUnite = eventTable.getField("LEVQTEPARUNITE").getFloat();
                    if (cultureTable.getField("QutParUnite").getFloat() != nbParUnite) {
                        if (cultureTable.getState() != ClientDataSet.EditState.EDIT)
                            cultureTable.edit();

                        cultureTable.getField("QutParUnite").setFloat(nbParUnite);
                    }
                }

                @Override
                public String parseInput(String s) {

                    String result = "0";
                    if (s != null && !s.equals("")) result = s;

                    return result;
                }

            }));

        // Keeps the culture's NbreUnite equal to the event's number of units. The culture row is
        // edited only when the two values differ.
        eventTable.fieldDefs.add(new FieldDef("LEVNBRUNIT", FieldDef.FieldType.dtfFloat, new FieldListener() {

            @Override
            public void onChange(Context context) {
                super.onChange(context);
                float nbreUnite = eventTable.getField("LEVNBRUNIT").getFloat();
                if (cultureTable.getField("NbreUnite").getFloat() != nbreUnite) {
                    if (cultureTable.getState() != ClientDataSet.EditState.EDIT)
                        cultureTable.edit();

                    cultureTable.getField("NbreUnite").setFloat(nbreUnite);
                }
            }


            @Override
            public String parseInput(String s) {

                String result = "0";
                if (s != null && !s.equals("")) result = s;

                return result;
            }

        }));

        // Hidden flag. The stock lines' modification-flag listener sets it to 1, and createEvent
        // sets it to 0.
        FieldDef levConsoARecalc =
            new FieldDef("LEVCONSOARECALCULER", FieldDef.FieldType.dtfInteger);
        levConsoARecalc.setVisible(false);
        eventTable.fieldDefs.add(levConsoARecalc);

        eventTable.fieldDefs.add(new FieldDef("LEVCOMMENTAIRE", FieldDef.FieldType.dtfString));

        eventTable.fieldDefs.add(new FieldDef("LEVCODEMOTIF", FieldDef.FieldType.dtfString));


        eventTable.setListener(new DbTableCallback() {
            @Override
            public void afterScroll() {
                super.afterScroll();

                // When another event line becomes current, any unsaved culture edit is cancelled
                // and the stock lines are reloaded. refreshEvent is blocked meanwhile, so the
                // reload does not put the event into edit.
                recalcSuppressed = true;

                if (cultureTable.getState() == ClientDataSet.EditState.EDIT) {
                    cultureTable.cancel();
                }

                loadLotStocks();
                recalcSuppressed = false;

            }

            // Editing an event line also opens the culture row so that afterPost can post both. It
            // forces LEVVALIDITY back to 1 and logs the edit under the key "<line id>-<culture
            // code>".
            @Override
            public void onEdit() {
                super.onEdit();

                if (cultureTable.getState() != ClientDataSet.EditState.EDIT)
                    cultureTable.edit();

                recalcSuppressed = false;

                if (eventTable.getField("LEVVALIDITY").getInt() != 1)
                    eventTable.getField("LEVVALIDITY").setInt(1);

                int levIdLigEvenement = eventTable.getField("LEVIDLIGEVENEMENT").getInt();
                int levCulCode = eventTable.getField("LEVCULCODE").getInt();
                LogWriter.logToDatabase(context, "LIGEVENEMENT",
                    levIdLigEvenement + "-" + levCulCode, "Edit",
                    AppConfig.getInstance(context).getCurrentUser().getId());

            }

            @Override
            public void onNewRecord() {
                super.onNewRecord();
                // A new event line is filled by createEvent. Subclasses can override createEvent
                // to change the defaults.
                createEvent();
            }

            @Override
            public void afterPost() {
                // After an event post, the steps run in this order: the pre-save hook, the totals
                // and percentages, the subclass hook, restoring the stock cursor, the insert log,
                // posting the culture row, and posting the event again if something left it open.
                super.afterPost();

                onBeforeEventSave();

                // The line position is saved because computePercents moves the cursor. It is
                // restored once the totals are done.
                int rowIndex = stockTable.getRowIndex();
                final ClientDataSet.EditState sumTableState = sumTable.getState();

                if (sumTableState == ClientDataSet.EditState.BROWSE)
                    sumTable.edit();

                // Here Sum_StockPhysique takes the total of the counted quantities, whereas
                // loadLotStocks fills it from the physical stock.
                int totalQty = (int) stockTable.sumField("NewQty");
                sumTable.getField("Sum_StockPhysique").setInt(totalQty);
                sumTable.post();

                computePercents();

                onStockRecalculated();

                percentPending = false;

                stockTable.goTo(rowIndex);

                if (eventInserting) {
                    eventInserting = false;

                    int levIdLigEvenement = eventTable.getField("LEVIDLIGEVENEMENT").getInt();
                    int levCulCode = eventTable.getField("LEVCULCODE").getInt();
                    int qty = eventTable.getField("LEVQUANTITE").getInt();
                    LogWriter.logToDatabase(context, "LIGEVENEMENT",
                        levIdLigEvenement + "-" + levCulCode, "Insert - " + qty,
                        AppConfig.getInstance(context).getCurrentUser().getId());

                }

                // The culture row is opened if needed so that it can be posted together with the
                // event, which writes back CULQTE and the other updatable columns.
                if (cultureTable.getState() != ClientDataSet.EditState.EDIT)
                    cultureTable.edit();

                cultureTable.post();


                // A hook or listener above may have reopened the event row, so it is posted again
                // rather than left in edit.
                if (eventTable.getState() != ClientDataSet.EditState.BROWSE)
                    eventTable.post();

            }

            @Override
            public void afterCommit() {
                super.afterCommit();

                onEventSaved();

            }


            // The checks run in this order: the event date, the quantity balance, the motif, then
            // the event header and date are attached, then validateExtra. The first failure throws
            // and blocks the post.
            @Override
            public void beforePost() throws ValidationException2 {
                super.beforePost();

                String typeEvent = eventTable.getField("LEVTYPE").getDisplayText();

                Date cultureLevDate;

                // Any failure in this block is rethrown as ValidationException2 with the original
                // message. This covers a CULLEVDATE that does not parse as well as a date earlier
                // than the last event.
                try {
                    SimpleDateFormat format = new SimpleDateFormat(
                        AppConfig.getInstance(context).dateFormat);

                    cultureLevDate = format
                        .parse(cultureTable.getField("CULLEVDATE").getDisplayText());

                    if (!isDateValid(cultureTable.getField("CULCODE").getDisplayText(),
                        cultureLevDate)) {
                        throw new ValidationException2(
                            resources.getString(R.string.msg_date_event_incorrect));
                    }
                } catch (Exception e) {
                    throw new ValidationException2(e.getMessage());
                }

                // When lines exist, the event total must equal the sum of their NewQty. For
                // example, TotalQty 100 with lines of 60 and 30 is rejected. Cultural follow-up
                // events are exempt.
                if (stockTable.getRowCount() != 0 && cultureTable.getField("TotalQty").getInt() != (int) stockTable
                    .sumField("NewQty")
                    && !typeEvent.equals(resources.getString(R.string.lab_LevTypeSuiviCultural))) {
                    throw new ValidationException2(
                        resources.getString(R.string.Counting_msg_validateData));

                }

                String motifCode = eventTable.getField("LEVCODEMOTIF").getDisplayText();

                if (motifCode != null && !motifCode.equals("")) {
                    if (!isMotifValid(motifCode)) {
                        throw new ValidationException2(
                            resources.getString(R.string.Suivi_Msg_CodeNotCorrect));
                    }
                }

                // Links the line to today's event header of its type, creating the header if
                // needed, and dates the line from CULLEVDATE.
                int idType = getOrCreateEventId(typeEvent);

                if (eventTable.getState() != ClientDataSet.EditState.EDIT)
                    eventTable.edit();

                eventTable.getField("LEVIDEVENEMENT").setInt(idType);
                eventTable.getField("LEVDATE")
                    .setInputText(cultureTable.getField("CULLEVDATE").getDisplayText());

                validateExtra();

            }

            @Override
            public void onCalcFields(Record r) {
                // onRowSaved runs each time the calculated fields of an event row are computed.
                super.onCalcFields(r);
                onRowSaved(r);
            }


        });


    }

    private void initStockTable() {

        stockTable = new ClientDataSet(context);

        // Only these columns are listed for writing back a stock line. The calculated columns,
        // article columns and modification flags are not written. initStockExtras runs before the
        // base fields are added.
        stockTable.updateFields =
            new String[] {"STOSTOCKPHYSIQUE", "STOPRIORITY", "STOUL1PREPAREDQTY", "STOCREATOR",
                "STOENTRYDATE", "STOCOMMENT", "STONOARTICLE", "STOCULCODE", "STODESIGNATION",
                "STOTEMPNEWLOT", "STOBEGINDATEAVAILABLE", "STOCRITERIA1", "STOCRITERIA2",
                "STOCRITERIA3", "STOCRITERIA4", "STOCRITERIA5"};

        initStockExtras();

        stockTable.fieldDefs
            .add(new FieldDef("STOSTOCKPHYSIQUE", FieldDef.FieldType.dtfInteger));
        stockTable.fieldDefs.add(new FieldDef("QtyAffichee", FieldDef.FieldType.dtfInteger));

        // The priority value is always accepted. The event row is opened only when
        // IsPriorityModified is already 1 at validation time.
        stockTable.fieldDefs
            .add(new FieldDef("STOPRIORITY", FieldDef.FieldType.dtfInteger, new FieldListener() {

                @Override
                public boolean onValidate(Context context, String newValue) {
                    super.onValidate(context, newValue);

                    if (stockTable.getField("IsPriorityModified").getInt() == 1) {
                        recalcSuppressed = false;
                        refreshEvent();
                    }

                    return true;
                }

                @Override
                public String parseInput(String s) {

                    String result = "0";
                    if (s != null && !s.equals("")) result = s;

                    return result;
                }


            }));

        // DESIGNATION, AvailableDateWithWeek, SPhysiqueHorsUL1 and IMAPATH are calculated columns
        // filled by this table's onCalcFields.
        stockTable.fieldDefs
            .add(new FieldDef("DESIGNATION", FieldDef.FieldKind.ftCalculated,
                FieldDef.FieldType.dtfString));

        stockTable.fieldDefs
            .add(new FieldDef("AvailableDateWithWeek", FieldDef.FieldKind.ftCalculated,
                FieldDef.FieldType.dtfString));

        stockTable.fieldDefs
            .add(new FieldDef("STOUL1PREPAREDQTY", FieldDef.FieldType.dtfInteger));

        stockTable.fieldDefs
            .add(new FieldDef("SPhysiqueHorsUL1", FieldDef.FieldKind.ftCalculated,
                FieldDef.FieldType.dtfInteger));


        stockTable.fieldDefs
            .add(new FieldDef("STOCREATOR", FieldDef.FieldType.dtfString));

        stockTable.fieldDefs
            .add(new FieldDef("STOENTRYDATE", FieldDef.FieldType.dtfDate));

        stockTable.fieldDefs
            .add(new FieldDef("IMAPATH", FieldDef.FieldKind.ftCalculated,
                FieldDef.FieldType.dtfString));

        // A validated comment opens the event row only when IsCommentModified is 1. The text
        // itself is always accepted.
        stockTable.fieldDefs.add(new FieldDef("STOCOMMENT", FieldDef.FieldType.dtfString, new FieldListener() {
            @Override
            public boolean onValidate(Context context, String value) {
                super.onValidate(context, value);

                if (stockTable.getField("IsCommentModified").getInt() == 1) {
                    recalcSuppressed = false;
                    refreshEvent();

                }

                return true;
            }

        }));


        // Each change of a percentage sets Sum_Percent to the rounded column total, as long as the
        // totals row exists.
        stockTable.fieldDefs
            .add(new FieldDef("PERCENT", FieldDef.FieldType.dtfFloat,
                new FieldListener() {

                    @Override
                    public void onChange(Context context) {
                        super.onChange(context);

                        float percent = stockTable.sumField("PERCENT");

                        if (sumTable.getRowCount() > 0) {
                            if (sumTable.getState() != ClientDataSet.EditState.EDIT)
                                sumTable.edit();

                            sumTable.getField("Sum_Percent").setFloat(AppUtils.roundFloat(percent, 2));
                            sumTable.post();
                        }
                    }

                    @Override
                    public boolean onValidate(Context context, String value) {
                        super.onValidate(context, value);

                        // A validated percentage edit, marked by IsPercentModified, sets
                        // percentPending. The next distributePercents call then recomputes the
                        // line quantities from the new percentages.
                        if (stockTable.getField("IsPercentModified").getInt() == 1) {
                            recalcSuppressed = false;

                            refreshEvent();
                            percentPending = true;

                        }

                        return true;
                    }

                    @Override
                    public String parseInput(String s) {

                        String result = "0";
                        if (s != null && !s.equals("")) result = s;

                        return result;
                    }


                }));

        stockTable.fieldDefs.add(new FieldDef("NewQty", FieldDef.FieldType.dtfInteger, new FieldListener() {
            @Override
            public boolean onValidate(Context context, String value) {
                super.onValidate(context, value);

                // Running total with the new line value in place of the old one. Example: Sum_Qty
                // 100 and a line going from 40 to 55 give 115.
                int newValue = Integer.parseInt(value);
                int oldValue = stockTable.getField("NewQty").getInt();
                int calc = sumTable.getField("Sum_Qty").getInt() - oldValue + newValue;

                // When IsQtyModified is 1, the new total becomes the event quantity. fresh is
                // cleared first so that the LEVQUANTITE listener does not spread the total and
                // overwrite the typed value. onFieldChanged is then called and the flag is reset.
                if (stockTable.getField("IsQtyModified").getInt() == 1) {
                    //ON ré ajuste la qté totale  par rapport à la nlle qté de l'article en cours
                    recalcSuppressed = false;

                    refreshEvent();
                    fresh = false;
                    skipRecalc = false;

                    eventTable.getField("LEVQUANTITE").setInt(calc);

                    LotStockBase.this.onFieldChanged("TotalQty");

                    if (stockTable.getState() == ClientDataSet.EditState.BROWSE)
                        stockTable.edit();

                    stockTable.getField("IsQtyModified").setInt(0);

                }
                // Sum_Qty follows the event quantity whether or not the flag was set.
                if (sumTable.getState() == ClientDataSet.EditState.BROWSE)
                    sumTable.edit();

                sumTable.getField("Sum_Qty").setInt(eventTable.getField("LEVQUANTITE").getInt());
                sumTable.post();
                return true;
            }

            @Override
            public String parseInput(String s) {

                String result = "0";
                if (s != null && !s.equals("")) result = s;

                return result;
            }

            @Override
            public void onSetText(String value) {
                // Passes the parsed quantity to onQtyChanged. Integer.parseInt throws
                // NumberFormatException for text that is not an integer.
                super.onSetText(value);

                int newQty;
                newQty = Integer.parseInt(value);
                onQtyChanged(newQty);

            }

        }));

        // The identity, article and criteria fields below come from the query and are locked
        // against editing.
        FieldDef stoIdLotStock = new FieldDef("STOIDLOTSTOCK", FieldDef.FieldType.dtfInteger);
        stoIdLotStock.setEditable(false);
        stockTable.fieldDefs.add(stoIdLotStock);

        FieldDef stoNoArticle = new FieldDef("STONOARTICLE", FieldDef.FieldType.dtfInteger);
        stoNoArticle.setEditable(false);
        stockTable.fieldDefs.add(stoNoArticle);

        FieldDef stoCulCode = new FieldDef("STOCULCODE", FieldDef.FieldType.dtfString);
        stoCulCode.setEditable(false);
        stockTable.fieldDefs.add(stoCulCode);

        FieldDef stoDesignation =
            new FieldDef("STODESIGNATION", FieldDef.FieldKind.ftInternal,
                FieldDef.FieldType.dtfString);

        stoDesignation.setEditable(false);
        stockTable.fieldDefs.add(stoDesignation);


        FieldDef articleSort = new FieldDef("ARTSORT", FieldDef.FieldType.dtfString);
        articleSort.setEditable(false);
        stockTable.fieldDefs.add(articleSort);

        FieldDef articleSp = new FieldDef("ARTSPECIES", FieldDef.FieldType.dtfString);
        articleSp.setEditable(false);
        stockTable.fieldDefs.add(articleSp);

        FieldDef articleVar = new FieldDef("ARTVARIETY", FieldDef.FieldType.dtfString);
        articleVar.setEditable(false);
        stockTable.fieldDefs.add(articleVar);

        FieldDef artPres = new FieldDef("ARTPRESENTATION", FieldDef.FieldType.dtfString);
        artPres.setEditable(false);
        stockTable.fieldDefs.add(artPres);

        FieldDef present = new FieldDef("PRESENTATION", FieldDef.FieldType.dtfString);
        present.setEditable(false);
        stockTable.fieldDefs.add(present);


        FieldDef artSize = new FieldDef("ARTSIZE", FieldDef.FieldType.dtfString);
        artSize.setEditable(false);
        stockTable.fieldDefs.add(artSize);

        FieldDef size = new FieldDef("SIZE", FieldDef.FieldType.dtfString);
        size.setEditable(false);
        stockTable.fieldDefs.add(size);

        FieldDef stoIdMvt = new FieldDef("MVSIDMVTSTOCK", FieldDef.FieldType.dtfString);
        stoIdMvt.setEditable(false);
        stockTable.fieldDefs.add(stoIdMvt);

        FieldDef stoQtyAdjust = new FieldDef("MVSADJUSTQTY", FieldDef.FieldType.dtfInteger);
        stoQtyAdjust.setEditable(false);
        stockTable.fieldDefs.add(stoQtyAdjust);


        FieldDef tempNewLot = new FieldDef("STOTEMPNEWLOT", FieldDef.FieldType.dtfInteger);
        tempNewLot.setEditable(false);
        stockTable.fieldDefs.add(tempNewLot);

        FieldDef isLotStockSent =
                new FieldDef("IsLotStockSent", FieldDef.FieldKind.ftInternal,
                        FieldDef.FieldType.dtfString);

        isLotStockSent.setEditable(false);
        stockTable.fieldDefs.add(isLotStockSent);

        // Shared by the six modification flags. Any change of a flag puts the event row into edit
        // or insert and sets LEVCONSOARECALCULER to 1.
        FieldListener myListener = new FieldListener() {

            @Override
            public void onChange(Context context) {
                super.onChange(context);
                refreshEvent();
                eventTable.getField("LEVCONSOARECALCULER").setInt(1);
            }
        };

        FieldDef isQtyModified = new FieldDef("IsQtyModified", FieldDef.FieldType.dtfInteger, myListener);
        isQtyModified.setEditable(false);
        stockTable.fieldDefs.add(isQtyModified);


        FieldDef isPercentModified = new FieldDef("IsPercentModified", FieldDef.FieldType.dtfInteger, myListener);
        isPercentModified.setEditable(false);
        stockTable.fieldDefs.add(isPercentModified);

        FieldDef isCommentModified = new FieldDef("IsCommentModified", FieldDef.FieldType.dtfInteger, myListener);
        isCommentModified.setEditable(false);
        stockTable.fieldDefs.add(isCommentModified);


        FieldDef isPriorityModified = new FieldDef("IsPriorityModified", FieldDef.FieldType.dtfInteger, myListener);
        isPriorityModified.setEditable(false);
        stockTable.fieldDefs.add(isPriorityModified);

        FieldDef isDateModified = new FieldDef("IsDateModified", FieldDef.FieldType.dtfInteger, myListener);
        isDateModified.setEditable(false);
        stockTable.fieldDefs.add(isDateModified);

        // IsNewLineAdded is set to 1 on lines created by onNewRecord and has no listener.
        FieldDef isNewLineAdded = new FieldDef("IsNewLineAdded", FieldDef.FieldType.dtfInteger);
        isNewLineAdded.setEditable(false);
        stockTable.fieldDefs.add(isNewLineAdded);

        FieldDef levCriteriaModified = new FieldDef("IsCriteriaModified", FieldDef.FieldType.dtfInteger, myListener);
        levCriteriaModified.setEditable(false);
        stockTable.fieldDefs.add(levCriteriaModified);

        FieldDef stoBeginDate = new FieldDef("STOBEGINDATEAVAILABLE", FieldDef.FieldType.dtfDate, new FieldListener() {
            @Override
            public void onChange(Context context) {
                // Changing the date refreshes the week label of the current line only.
                // CHANGEALLDATE triggers this once per line as it walks through the table.
                super.onChange(context);

                Record currentRow = stockTable.getCurrentRow();
                String intputText = formatAvailableDate(currentRow);
                stockTable.getField("AvailableDateWithWeek").setInputText(intputText);
            }

            @Override
            public boolean onValidate(Context context, String value) {
                super.onValidate(context, value);

                // The event row is opened only when IsDateModified is 1, which CHANGEALLDATE sets
                // before writing the date.
                if (stockTable.getField("IsDateModified").getInt() == 1) {
                    recalcSuppressed = false;
                    refreshEvent();
                }

                return true;
            }

        });
        stoBeginDate.setEditable(false);
        stockTable.fieldDefs.add(stoBeginDate);


        FieldDef stoCriteria1 = new FieldDef("STOCRITERIA1", FieldDef.FieldType.dtfString);
        stoCriteria1.setEditable(false);
        stockTable.fieldDefs.add(stoCriteria1);

        FieldDef stoCriteria2 = new FieldDef("STOCRITERIA2", FieldDef.FieldType.dtfString);
        stoCriteria2.setEditable(false);
        stockTable.fieldDefs.add(stoCriteria2);

        FieldDef stoCriteria3 = new FieldDef("STOCRITERIA3", FieldDef.FieldType.dtfString);
        stoCriteria3.setEditable(false);
        stockTable.fieldDefs.add(stoCriteria3);

        FieldDef stoCriteria4 = new FieldDef("STOCRITERIA4", FieldDef.FieldType.dtfString);
        stoCriteria4.setEditable(false);
        stockTable.fieldDefs.add(stoCriteria4);

        FieldDef stoCriteria5 = new FieldDef("STOCRITERIA5", FieldDef.FieldType.dtfString);
        stoCriteria5.setEditable(false);
        stockTable.fieldDefs.add(stoCriteria5);


        stockTable.setListener(new DbTableCallback() {

            @Override
            public void onNewRecord() {
                super.onNewRecord();

                // A new line gets a generated id, the culture code, today's date, the creator,
                // zero quantities, STOTEMPNEWLOT 1, cleared modification flags and IsNewLineAdded
                // 1. The event row is then opened for it.
                int stoIdLotStock = generateId("LOTSTOCK", "STOIDLOTSTOCK",
                        AppConfig.getInstance(context).getCurrentUser().getId());

                stockTable.getField("STOIDLOTSTOCK").setInt(stoIdLotStock);
                stockTable.getField("STOCULCODE")
                        .setInputText(cultureTable.getField("CULCODE").getDisplayText());
                String curDate = AppUtils.getCurrentDate();
                stockTable.getField("STOENTRYDATE").setInputText(curDate);
                stockTable.getField("STOCREATOR").setInputText(userName);
                stockTable.getField("STOSTOCKPHYSIQUE").setInt(0);
                stockTable.getField("QtyAffichee").setInt(0);
                stockTable.getField("IsNewLineAdded").setInt(1);
                stockTable.getField("STOTEMPNEWLOT").setInt(1);
                stockTable.getField("IsQtyModified").setInt(0);
                stockTable.getField("IsPriorityModified").setInt(0);
                stockTable.getField("IsPercentModified").setInt(0);
                stockTable.getField("IsCommentModified").setInt(0);
                stockTable.getField("IsDateModified").setInt(0);
                stockTable.getField("IsCriteriaModified").setInt(0);
                stockTable.getField("STOPRIORITY").setInt(0);
                recalcSuppressed = false;
                refreshEvent();


                // A row count of 1 means the new line is the only one, so it takes the whole
                // TotalQty and 100%, and Sum_Qty is aligned with the event quantity. Any later
                // line starts at 0 and 0%, which keeps the existing split.
                if (stockTable.getRowCount() == 1) {
                    stockTable.getField("NewQty").setInt(cultureTable.getField("TotalQty").getInt());
                    stockTable.getField("PERCENT").setFloat(100);

                    if (sumTable.getState() == ClientDataSet.EditState.BROWSE)
                        sumTable.edit();

                    sumTable.getField("Sum_Qty").setInt(eventTable.getField("LEVQUANTITE").getInt());
                    sumTable.post();
                } else {
                    stockTable.getField("NewQty").setInt(0);
                    stockTable.getField("PERCENT").setFloat(0);
                }

                LogWriter.logToDatabase(context, "LOTSTOCK", String.valueOf(stoIdLotStock),
                        "Insert", AppConfig.getInstance(context).getCurrentUser().getId());

            }

            @Override
            public void beforePost() throws ValidationException2 {
                super.beforePost();

                // When the article number differs from the value loaded with the line, the article
                // columns are reloaded so that the designation matches the new article.
                if (stockTable.getField("STONOARTICLE").getText() != stockTable
                    .getField("STONOARTICLE").getOldValue()) {
                    loadArticleFields();
                }

                // Only existing lines with an id of 0 or more record their changes. A line being
                // inserted is written as a whole.
                if (stockTable.getState() != ClientDataSet.EditState.INSERT
                    && stockTable.getField("STOIDLOTSTOCK").getInt() >= 0) {

                    refreshUpdateFields();

                    for (String fieldName : stockTable.updateFields) {


                        DataField fld = stockTable.getField(fieldName);

                        if (fld.getText() != fld.getOldValue()) {

                            if (!updateFieldsTable
                                .hasMatch(new String[] {"STOUPDFIELDSTOIDLOTSTOCK",
                                        "STOUPDFIELDFIELDNAME"},
                                    new String[] {stockTable.getField("STOIDLOTSTOCK")
                                        .getDisplayText(), fieldName})) {

                                updateFieldsTable.append();
                                updateFieldsTable
                                    .getField(
                                        "STOUPDFIELDFIELDNAME")
                                    .setInputText(
                                        fieldName);
                                updateFieldsTable.post();

                            }

                        }

                    }

                }

            }


            @Override
            public void onCalcFields(Record r) {
                // Fills the calculated columns of each line. The image path comes from the first
                // image link by SILNOLOTSTOCKILINK. The label joins sort, species, variety,
                // presentation and size with spaces. The date gets its week number, and
                // SPhysiqueHorsUL1 is the physical stock minus the prepared quantity, so 50 − 8 =
                // 42.
                super.onCalcFields(r);

                //chargement de l'image
                String query =
                    " SELECT IMAPATH  FROM IMAGE" + "  INNER JOIN"
                        + "  LOTSTOCKILINK ON  IMAGE.IMANOIMAGE = LOTSTOCKILINK.SILNOIMAGE"
                        + "  WHERE SILIDLOTSTOCK = " + r
                        .getField("STOIDLOTSTOCK").getInt()
                        + " ORDER BY SILNOLOTSTOCKILINK ASC LIMIT 1";

                String imagePath = "";

                try (Cursor c = getDatabase().rawQuery(query, null)) {
                    if (c.moveToNext()) {
                        imagePath = AppUtils
                            .getPrefixedFilePath(context, c.getString(0));
                    }
                }

                r.getField("IMAPATH")
                    .setInputText(imagePath);

                String stoArticleLabel = r
                    .getField("ARTSORT").getDisplayText()
                    + " " + r.getField("ARTSPECIES").getDisplayText()
                    + " " + r.getField("ARTVARIETY").getDisplayText()
                    + " " + r.getField("PRESENTATION").getDisplayText()
                    + " " + r.getField("SIZE").getDisplayText();

                r.getField("DESIGNATION").setInputText(stoArticleLabel);

                String date = formatAvailableDate(r);
                r.getField("AvailableDateWithWeek").setInputText(date);

                int stoSpUl1 = r.getField("STOSTOCKPHYSIQUE").getInt()
                        - r.getField("STOUL1PREPAREDQTY").getInt();

                r.getField("SPhysiqueHorsUL1").setInt(stoSpUl1);

            }
        });
    }


    /**
     * Copies the five article columns of the line's article into the line. This happens only while
     * the line is in edit or insert, and an unknown article number leaves the columns unchanged.
     */
    private void loadArticleFields() {

        if (stockTable.getState() != ClientDataSet.EditState.BROWSE) {

            String sql =
                "SELECT ARTSORT, ARTSPECIES, ARTVARIETY, ARTPRESENTATION, ARTSIZE FROM ARTICLE WHERE ARTNOARTICLE = "
                    + stockTable.getField("STONOARTICLE").getDisplayText();

            Cursor c = getDatabase().rawQuery(sql, null);

            if (c.moveToNext()) {
                stockTable
                    .getField("ARTSORT")
                    .setInputText(c.getString(c.getColumnIndex("ARTSORT")));

                stockTable
                    .getField("ARTSPECIES")
                    .setInputText(c.getString(c.getColumnIndex("ARTSPECIES")));

                stockTable
                    .getField("ARTVARIETY")
                    .setInputText(c.getString(c.getColumnIndex("ARTVARIETY")));

                stockTable
                    .getField("ARTPRESENTATION")
                    .setInputText(
                        c.getString(c.getColumnIndex("ARTPRESENTATION")));

                stockTable
                    .getField("ARTSIZE")
                    .setInputText(c.getString(c.getColumnIndex("ARTSIZE")));
            }

            c.close();

        }

    }

    /**
     * Ignores culCode and returns today's date. loadCulture uses it as the CULLEVDATE default when
     * no event line matches, and a subclass can override it to choose another default.
     */
    public String getCurrentDate(final String culCode){
        return AppUtils.getCurrentDate();
    }


    /**
     * Reuses an EVENEMENT header of the given type, dated today in ISO form, that has at least one
     * line whose LEVVALIDITY is not 2. Otherwise it inserts a new header with a generated id, the
     * user as author, an empty designation and the culture's site. insertOrThrow throws
     * SQLException when the insert fails.
     */
    public int getOrCreateEventId(final String typeEvent) {

        int idEvent;
        String sql = "SELECT EVEIDEVENEMENT FROM EVENEMENT INNER JOIN LIGEVENEMENT"
            + " ON LIGEVENEMENT.LEVIDEVENEMENT = EVENEMENT.EVEIDEVENEMENT"
            + " AND  LEVVALIDITY <> 2 WHERE EVETYPE = ? AND EVEDATE = ?";

        Cursor c = getDatabase().rawQuery(sql, new String[] {String.valueOf(typeEvent),
            String.valueOf(AppUtils.getCurrentDateIso())});

        if (c.moveToNext()) {
            idEvent = c.getInt(c.getColumnIndex("EVEIDEVENEMENT"));
            c.close();
        } else {
            //création du nouvel evènement
            idEvent = generateId("EVENEMENT", "EVEIDEVENEMENT",
                    AppConfig.getInstance(context).getCurrentUser().getId());

            ContentValues values = new ContentValues();
            values.put("EVEIDEVENEMENT", idEvent);
            values.put("EVETYPE", typeEvent);
            values.put("EVEAUTEUR", userName);
            values.put("EVEDESIGNATION", "");
            values.put("EVESITE", cultureTable.getField("CULSITE").getDisplayText());
            values.put("EVEDATE", AppUtils.getCurrentDateIso());
            values.put("EVEENTRYDATE", AppUtils.getCurrentDate());

            getDatabase().insertOrThrow("EVENEMENT", null, values);

        }

        return idEvent;

    }

    /**
     * Fetches the latest LEVDATE of the culture's lines, formatted by SQLite as dd/mm/yyyy, and
     * parses it with the configured date format. Only a date strictly earlier than it is rejected.
     * Example: a last date of 10/03 rejects 09/03 and accepts 10/03. A culture with no lines, or a
     * value that does not parse, gives true.
     */
    public boolean isDateValid(final String culCode, final Date cultureLevDate) {
        String sql =
            " SELECT strftime('%d/%m/%Y' ,MAX(LEVDATE)) FROM LIGEVENEMENT"
                + " INNER JOIN CULTURE ON LEVCULCODE = CULCODE and LEVCULCODE = "
                + culCode;

        Cursor c = getDatabase().rawQuery(sql, null);

        Date lastEventDate;
        boolean resultOk = true;

        if (c.moveToFirst() && (c.getString(0) != null)) {

            try {
                SimpleDateFormat format1 = new SimpleDateFormat(
                        BaseConfig.getInstance().dateFormat);
                lastEventDate = format1.parse(c.getString(0));

                if (lastEventDate != null) {
                    if (cultureLevDate.before(lastEventDate)) {
                        resultOk = false;
                    }
                }

            } catch (Exception e) {
                AppUtils.logException(e);
            }

        }

        c.close();
        return resultOk;

    }

    /**
     * True when the stock line has at least one linked IMAGE row, using the same first-link query
     * as onCalcFields.
     */
    public boolean hasImage(final int stoICode) {

        String sql =
            " SELECT IMANOIMAGE  FROM IMAGE"
                + "  INNER JOIN  LOTSTOCKILINK ON  IMAGE.IMANOIMAGE ="
                + " LOTSTOCKILINK.SILNOIMAGE  WHERE SILIDLOTSTOCK = " + stoICode
                + " ORDER BY SILNOLOTSTOCKILINK ASC LIMIT 1";
        try (Cursor c = getDatabase().rawQuery(sql, null)) {
            return c.moveToNext();
        }

    }
    
	/**
	 * Makes sure an event row is open for the pending change. The current row is put into edit
	 * when rows exist; otherwise a row is appended, which runs createEvent through onNewRecord.
	 * Repeated calls do nothing more once the row is open, and nothing happens while
	 * recalcSuppressed is set.
	 */
	public void refreshEvent() {
	    if (recalcSuppressed) {
            return;
        }
		
		final ClientDataSet.EditState eventTableState = eventTable.getState();

		if (eventTable.getRowCount() != 0) {
			
			if (eventTableState != ClientDataSet.EditState.EDIT) {
				eventTable.edit();
				
			}
			
		} else {
			
			if (eventTableState != ClientDataSet.EditState.INSERT) {
				eventTable.append();
				
			}

		}
	}

    /**
     * Movement type that loadLotStocks uses to join each line to its adjustment movement. A
     * subclass can return another type.
     */
    protected String getAdjustmentMovementType() {
        return resources.getString(R.string.Const_Adjustment_Movement);
    }

    /**
     * Called first in the event's afterPost, before the totals are recomputed.
     */
    protected void onBeforeEventSave() {
    }

    /**
     * Called after the event has been committed.
     */
    protected void onEventSaved() {
    }

    /**
     * Called each time the calculated fields of an event row are computed.
     */
    protected void onRowSaved(final Record row) {
    }

    /**
     * Called in afterPost after the percentages are recomputed and before the stock cursor is
     * restored.
     */
    protected abstract void onStockRecalculated();

    /**
     * Last step of the event's beforePost. Throwing here blocks the post.
     */
    protected abstract void validateExtra() throws ValidationException2;

    /**
     * Called each time the culture row's calculated fields are computed, after the motif label has
     * been set.
     */
    protected void onLotRowLoaded(final Record row) {
    }

    /**
     * Receives the new quantity whenever the text of a line's NewQty is set.
     */
    protected void onQtyChanged(final int newQty) {
    }

    /**
     * Fills a newly appended event line with a generated id, the culture code, the entry date, the
     * author and validity 1. It also copies the per-unit quantity and the unit count from the
     * culture row.
     */
    protected void createEvent() {

        int idLigEvent = generateId("LIGEVENEMENT", "LEVIDLIGEVENEMENT",
                AppConfig.getInstance(context).getCurrentUser().getId());

        eventTable.getField("LEVIDLIGEVENEMENT").setInt(idLigEvent);
        eventTable.getField("LEVCONSOARECALCULER").setInt(0);
        int levCulCode = cultureTable.getField("CULCODE").getInt();
        eventTable.getField("LEVCULCODE").setInt(levCulCode);

        String curDate = AppUtils.getCurrentDate();
        eventTable.getField("EVEENTRYDATE").setInputText(curDate);
        eventTable.getField("EVEAUTEUR").setInputText(userName);
        eventTable.getField("LEVVALIDITY").setInt(1);

        if (cultureTable.getState() != ClientDataSet.EditState.EDIT)
            cultureTable.edit();

        // fresh is cleared so that writing the quantity below does not redistribute it over the
        // lines. The LEVQUANTITE listener sets fresh back to true afterwards.
        fresh = false;
        updatingFlag = false;
        eventTable.getField("LEVQTEPARUNITE")
                .setFloat(cultureTable.getField("QutParUnite").getFloat());

        eventTable.getField("LEVNBRUNIT")
                .setFloat(cultureTable.getField("NbreUnite").getFloat());

        // skipRecalc keeps the listener from calling onFieldChanged for this initial copy of
        // TotalQty.
        skipRecalc = true;

        eventTable.getField("LEVQUANTITE")
                .setInt(cultureTable.getField("TotalQty").getInt());

        skipRecalc = false;

    }

    /**
     * Hook run from the constructor before the base event fields are added. Fields added here
     * therefore come first in fieldDefs.
     */
    protected void initEventExtras() {
    }

    /**
     * Hook run from the constructor before the base stock fields are added.
     */
    protected void initStockExtras() {
    }

    /**
     * Hook run from the constructor before the base culture fields are added.
     */
    protected void initCultureExtras() {
    }

    /**
     * Copies into the current stock line every field of dataSet whose text differs, except the id,
     * the designation, the physical stock and DES_CRITERIA1 to 5. The setter is chosen by field
     * type, and fields of other types are skipped. Every copied field name must also exist in
     * stockTable. Both success and any exception are reported by a short toast.
     */
    public void copyFrom(final ClientDataSet dataSet) {

        try {

            // The event row is opened first, so that the flag listeners triggered by the copy find
            // it ready.
            refreshEvent();
            stockTable.edit();

            String code = "";

            for (FieldDef fieldDef : dataSet.fieldDefs) {

                code = fieldDef.name;

                if (!code.equals("STOIDLOTSTOCK")
                    && !code.equals("DESIGNATION")
                    && !code.equals("STOSTOCKPHYSIQUE")
                    && !code.equals("DES_CRITERIA1")
                    && !code.equals("DES_CRITERIA2")
                    && !code.equals("DES_CRITERIA3")
                    && !code.equals("DES_CRITERIA4")
                    && !code.equals("DES_CRITERIA5")) {
                    if (!stockTable.getField(code).getText().equals(dataSet.getField(code).getText())) {

                        if (fieldDef.type == FieldDef.FieldType.dtfInteger) {

                            stockTable.getField(code).setInt(dataSet.getField(code).getInt());

                        } else if (fieldDef.type == FieldDef.FieldType.dtfFloat) {

                            stockTable.getField(code).setFloat(dataSet.getField(code).getFloat());

                        } else if (fieldDef.type == FieldDef.FieldType.dtfString) {
                            stockTable.getField(code)
                                .setInputText(dataSet.getField(code).getDisplayText());
                        } else if (fieldDef.type == FieldDef.FieldType.dtfDate) {
                            stockTable.getField(code).setString(dataSet.getField(code).getValue());
                        }

                    }

                }

            }

            stockTable.post();

            Toast.makeText(context, R.string.Counting_toast_validateData, Toast.LENGTH_SHORT)
                .show();

        } catch (Exception e) {
            Toast.makeText(context, "2131886667 " + AppUtils.getErrorMessage(e),
                Toast.LENGTH_SHORT).show();
        }

    }

    public void setRowIndex(int index) {
        this.selectedIndex = index;
    }

    /**
     * Hook run by onFieldChanged right after recalcQuantity.
     */
    protected void onQtyRefresh() {
    }

    /**
     * Returns the availability date of the current line according to the lotStockDispoDate
     * setting. With the PHASE option it uses the article's ARTCOM row for the phase, or the phase
     * itself, and its vendable code: "F" subtracts the days from CULDATEFIN, "DDL" adds them to
     * the start date of the lot reached through LIENLOT, "LPF" subtracts them from the Monday of
     * CULDATEFIN's week, and any other non-empty code adds them to CULDATEDEBUT. A missing or
     * empty code gives LEVDATE. Other options copy CULDATEFIN, CULDATEDEBUT or LEVDATE.
     */
    public String computeAvailableDate(final String stoIdPhase) {

        String articleNumber = stockTable.getField("STONOARTICLE").getDisplayText();
        String culDateDebut = cultureTable.getField("CULDATEDEBUT").getDisplayText();
        String culDateFin = cultureTable.getField("CULDATEFIN").getDisplayText();
        String levDate = eventTable.getField("LEVDATE").getDisplayText();
        int lotId = cultureTable.getField("CULIDLOTPROD").getInt();
        // Dates computed here carry a time part, which is 00:00:00 for a date parsed without a
        // time.
        DateFormat formatter = new SimpleDateFormat(AppConfig.getInstance(context).dateFormat
            + " HH:mm:ss");
        Calendar calendar = Calendar.getInstance();

        int index = -1;
        ArrayList vendable, days, articleNumbers, percentages;

        // The default result is the current date and time. It is kept when the option matches
        // nothing, when CULDATEFIN is empty for "F", or when parsing fails.
        String outDate = formatter.format(calendar.getTime());

        String dateDispoOption =
            AppConfig.getInstance(context).lotStockDispoDate;

        if (dateDispoOption
            .equals(resources.getString(R.string.Const_CalculDateDispoLotStock_PHASE))) {

            articleNumbers = new ArrayList();
            percentages = new ArrayList();
            vendable = new ArrayList();
            days = new ArrayList();

            loadArticleCompositions(stoIdPhase, articleNumbers, percentages, vendable, days);

            if (articleNumbers.size() > 0) {
                index = articleNumbers.indexOf(articleNumber);
            }

            // When the article has no composition row, the phase's own code and days are used at
            // index 0. An unknown phase leaves the lists empty, which leads to LEVDATE below.
            if (index == -1) {

                //cherche infos sur la phase
                loadPhaseInfo(stoIdPhase, vendable, days);
                index = 0;
            }

            if (vendable.size() != 0 && !((String) vendable.get(index)).equals("")) {

                if (((String) vendable.get(index)).equals("F")) {

                    if (!culDateFin.isEmpty()) {

                        Calendar date = Calendar.getInstance();

                        SimpleDateFormat formatter1 = new SimpleDateFormat(
                                BaseConfig.getInstance().dateFormat, Locale.getDefault());

                        try {
                            date.setTime(formatter1.parse(culDateFin));
                            // Example: CULDATEFIN 20/05 with 7 days gives 13/05 00:00:00 in the
                            // configured format.
                            date.add(Calendar.DATE, -(int) days.get(index));
                            outDate = formatter.format(date.getTime());
                        } catch (ParseException e) {
                            AppUtils.logException(e);
                        }

                    }

                } else if (((String) vendable.get(index)).equals("DDL")) {

                    Calendar calDest = Calendar.getInstance();

                    int lotDest = findDestinationLot(lotId);
                    String lotDate = getLotStartDate(lotDest);

                    SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd");

                    try {
                        calDest.setTime(formatter1.parse(lotDate));
                        // The start date is read from the lot at the end of the link chain, not
                        // from the culture's own lot, unless that lot has no outgoing link.
                        calDest.add(Calendar.DATE, (int) days.get(index));
                        outDate = formatter.format(calDest.getTime());
                    } catch (ParseException e) {
                        AppUtils.logException(e);
                    }

                } else if (((String) vendable.get(index)).equals("LPF")) {

                    Calendar date = Calendar.getInstance();

                    SimpleDateFormat formatter1 = new SimpleDateFormat(
                            BaseConfig.getInstance().dateFormat, Locale.getDefault());

                    try {
                        date.setTime(
                                AppHelper.getMondayOfWeek(formatter1.parse(culDateFin)));
                        date.add(Calendar.DATE, -(int) days.get(index));
                        outDate = formatter.format(date.getTime());
                    } catch (ParseException e) {
                        AppUtils.logException(e);
                    }

                } else {//autres codes vendable

                    Calendar date = Calendar.getInstance();

                    SimpleDateFormat formatter1 = new SimpleDateFormat(
                            BaseConfig.getInstance().dateFormat, Locale.getDefault());

                    try {
                        date.setTime(formatter1.parse(culDateDebut));
                        date.add(Calendar.DATE, (int) days.get(index));
                        outDate = formatter.format(date.getTime());
                    } catch (ParseException e) {
                        AppUtils.logException(e);
                    }

                }


            } else {

                outDate = levDate;
            }

        } else {

            if (dateDispoOption
                .equals(resources
                    .getString(R.string.Const_CalculDateDispoLotStock_CULDATEFIN))) {

                outDate = culDateFin;
            } else if (dateDispoOption
                .equals(resources
                    .getString(R.string.Const_CalculDateDispoLotStock_CULDATEDEBUT))) {

                outDate = culDateDebut;

            } else if (dateDispoOption
                .equals(resources
                    .getString(R.string.Const_CalculDateDispoLotStock_LEVDATE))) {

                outDate = levDate;
            }

        }

        return outDate;

    }


    /**
     * The first call while updatingFlag is false only sets the flag. Later calls run
     * recalcQuantity and then onQtyRefresh, and the flag stays true afterwards.
     */
    public void onFieldChanged(String fieldName) {


        if (updatingFlag) {

            recalcQuantity(fieldName);
            onQtyRefresh();

        } else {
            updatingFlag = true;
        }
    }

    protected float roundTo4(final float value) {
        return AppUtils.roundFloat(value, 4);
    }

    /**
     * Rounds toward negative infinity, so 12.9 gives 12 and −0.5 gives −1.
     */
    protected int floorToInt(final float value) {
        return (int) Math.floor(value);
    }

    /**
     * The returned text follows "FROM LIGEVENEMENT" in every subquery of loadCulture, so it must
     * select the wanted event line. When it matches several lines, SQLite uses the first row of
     * each subquery.
     */
    protected abstract String getCultureFilter(final String culCode);

    /**
     * The returned text is appended right after a LEVCULCODE condition in refreshEvents and in the
     * join of loadLotStocks, so it must start with its own connector and spacing.
     */
    protected abstract String getEventFilter();

    public void loadCulture(final String entityName, final String[] keyValues) {

        // Only the first key value is used, as the culture code inserted into the query.
        final String culCode = keyValues[0];

        String evtFilter = getCultureFilter(culCode);

        cultureTable.clear();

        // The contains check stops repeated loads from adding the LOTPROD join twice. Because this
        // is an inner join, a culture without a matching LOTPROD row returns no row.
        if (!designationJoin.contains("INNER JOIN LOTPROD LP ON CULTURE.CULIDLOTPROD = LP.LOTIDLOTPROD")) {
            designationJoin = " INNER JOIN LOTPROD LP ON CULTURE.CULIDLOTPROD = LP.LOTIDLOTPROD "
                    + designationJoin;
        }

        // Each COALESCE takes the value from the filtered event line and falls back to the
        // culture's own column. For example, TotalQty is LEVQUANTITE when a line matches and
        // CULQTE otherwise, and CULLEVDATE falls back to getCurrentDate.
        String sql = "SELECT CULCODE, CULSECCODE, CULDS4CODE, CULDS5CODE, CULDESIGNATION1, CULDESIGNATION2, CULDESIGNATION3, "
                + "               CULDATEDEBUT, CULDATEFIN, CULQTE,CULNBPARUNITE,CULNBUNITE, CULQTEAFFECTEE,CULQTEPRELEVE, CULQTEENTREE, CULQTEFAB, "
                + "                CULQTEDPLCT, CULQTEACHAT,CULQTESUIVICONTROLE,CULNBRUNITSUIVICONTROLE,CULQTEPARUNITESUIVICONTROLE,CULDATESUIVICONTROLE, "
                + "               CULQTEVENTE, CULQTEPERTE, CULQTESORTIE, CULQTEINITIALE, CULCOEFPERTE,CULORDRE,CULRANG, "
                + "               COALESCE(LP.LOTNBPARUNITE,0) AS LOTNBPARUNITE , "
                + "               CULSITE, COALESCE ((SELECT LEVQUANTITE FROM LIGEVENEMENT "
                + evtFilter
                + "), CULQTE) AS TotalQty, "
                + "               COALESCE ((SELECT LEVQTEVIABLE FROM LIGEVENEMENT "
                + evtFilter
                + "), '0') AS TotalQtyViable, "
                + "               COALESCE ((SELECT LEVCODEMOTIF FROM LIGEVENEMENT "
                + evtFilter
                + "), '') AS LEVCODEMOTIF, "
                + "               COALESCE ((SELECT LEVTYPEOPCULTURECODE FROM LIGEVENEMENT "
                + evtFilter
                + "), '') AS LEVTYPEOPCULTURECODE, "
                + "               COALESCE ((SELECT LEVBLOCDETEXTE FROM LIGEVENEMENT "
                + evtFilter
                + "), '') AS LEVBLOCDETEXTE, "	
                + "               COALESCE ((SELECT LEVCOMMENTAIRE FROM LIGEVENEMENT "
                + evtFilter
                + "), '') AS LEVCOMMENTAIRE, "
                + "               COALESCE ((SELECT LEVQTEPARUNITE FROM LIGEVENEMENT "
                + evtFilter
                + "), CULNBPARUNITE) AS QutParUnite, " + "               COALESCE ((SELECT LEVDATE FROM LIGEVENEMENT "
                + evtFilter + "),'" + getCurrentDate(culCode) + "') AS CULLEVDATE, "
                + "               COALESCE ((SELECT LEVNBRUNIT FROM LIGEVENEMENT "
                + evtFilter
                + "), CULNBUNITE) AS NbreUnite, "
                + "               COALESCE ((SELECT LEVNBRUNITVIABLE FROM LIGEVENEMENT "
                + evtFilter
                + "), '0') AS NbreUniteViable, "
                + "               CULCOUT, CULDENSITE, CULQTE - coalesce(CULUL1PREPAREDQTY, 0) AS QteRestanteHorsUL1, "
                + "               coalesce(CULUL1PREPAREDQTY, 0) AS CULUL1PREPAREDQTY, CULIDLOTPROD, LP.LOTIDPHASE AS LOTIDPHASE, CULQTYCPTRULE, "
                + (designationSql.isEmpty() ? "'' AS CULDESIGNATION " : designationSql)
                + " FROM CULTURE"
                + designationJoin
                + " WHERE CULCODE = "
                + culCode
                + " ORDER BY CULSITE,CULSECCODE,CULRANG,CULORDRE,CULDESIGNATION1,CULDESIGNATION2,CULDESIGNATION3,CULDS4CODE,CULDS5CODE";

        cultureTable.openQuery(sql);

        eventTable.clear();

        // The flags are reset for the new culture before the event lines and stock lines are
        // loaded.
        recalcSuppressed = false;
        percentPending = false;
        fresh = true;

        refreshEvents();
        stockTable.clear();
        loadLotStocks();
        // The phase is read from the current event row, so it can only be loaded after the events.
        loadPhaseType(eventTable.getField("LEVIDPHASE").getDisplayText());

    }

    /**
     * Reloads the lines of the current culture, rebuilds the totals row and recomputes the
     * percentages. Nothing happens when no culture code is loaded.
     */
    public void loadLotStocks() {

        if (!cultureTable.getField("CULCODE").getDisplayText().equals("")) {

            // NewQty is the count from the adjustment movement attached to the filtered event
            // line, or the physical stock when there is no such movement. PERCENT is loaded empty
            // and filled by computePercents.
            String sql = " SELECT STOIDLOTSTOCK, STOPRIORITY, STONOARTICLE, STOCULCODE, STOTEMPNEWLOT, "
                    + "ARTSORT, ARTSPECIES, ARTVARIETY, ARTPRESENTATION, ARTSIZE,   "
                    + "STOCRITERIA1, STOCRITERIA2, STOCRITERIA3, STOCRITERIA4, STOCRITERIA5,  "
                    + "coalesce(PARDESIGNATION, '') as PRESENTATION, coalesce(UNVDESIGNATION, '') AS SIZE,  "
                    + "coalesce(STOUL1PREPAREDQTY, 0) as STOUL1PREPAREDQTY, "
                    + "coalesce("
                    + ScanPreferences.getAvailabilityQuantityColumn(context) +
                    ", 0) as QtyAffichee, '0' AS IsQtyModified, '0' AS IsLotQtyViableModified, '0' AS IsPriorityModified, "
                    + "'0' AS IsCriteriaModified, '0' AS IsPercentModified, '0' AS IsNewLineAdded, "
                    + "'0' AS IsCommentModified, '0' AS IsDateModified, MVSIDMVTSTOCK, STOSTOCKPHYSIQUE,  "
                    + "CASE WHEN MVSIDMVTSTOCK IS NULL THEN STOSTOCKPHYSIQUE ELSE MVSCOUNTQUANTITY END AS NewQty,  "
                    + "CASE WHEN MVSIDMVTSTOCK IS NULL THEN '0' ELSE MVSCOUNTQUANTITYVIABLE END AS LotStockNewQtyViable,  "
                    + "CASE WHEN MVSIDMVTSTOCK IS NULL THEN 0 ELSE MVSADJUSTQTY END AS MVSADJUSTQTY,  "
                    + "STOCOMMENT, STOBEGINDATEAVAILABLE, '' as PERCENT , IMAPATH, STOCREATOR, STOENTRYDATE"
                    + " FROM CULTURE  INNER JOIN LOTSTOCK on CULTURE.CULCODE = LOTSTOCK.STOCULCODE"
                    + "  INNER JOIN ARTICLE on ARTICLE.ARTNOARTICLE = LOTSTOCK.STONOARTICLE  LEFT JOIN UNITEVENTE on UNITEVENTE.UNVCODE = ARTICLE.ARTSIZE"
                    + "  LEFT JOIN ARTPRESENTATION on ARTPRESENTATION.PARCODEPARAM = ARTICLE.ARTPRESENTATION"
                    + "  LEFT JOIN LOTSTOCKILINK ON LOTSTOCK.STOIDLOTSTOCK = LOTSTOCKILINK.SILIDLOTSTOCK"
                    + "  AND SILNOLOTSTOCKILINK = (SELECT MIN(SILNOLOTSTOCKILINK) FROM LOTSTOCKILINK WHERE SILIDLOTSTOCK = STOIDLOTSTOCK)"
                    + "  LEFT JOIN IMAGE ON IMAGE.IMANOIMAGE = LOTSTOCKILINK.SILNOIMAGE"
                    + "  LEFT JOIN LIGEVENEMENT ON LIGEVENEMENT.LEVCULCODE = LOTSTOCK.STOCULCODE "
                    + getEventFilter()
                    + " LEFT JOIN MVTSTOCK ON MVTSTOCK.MVSIDLIGEVENEMENT = LIGEVENEMENT.LEVIDLIGEVENEMENT AND "
                    + "MVTSTOCK.MVSLOTSTOCK = LOTSTOCK.STOIDLOTSTOCK AND MVSTYPEMOUVEMENT = '"
                    + getAdjustmentMovementType()
                    + "' WHERE LOTSTOCK.STOCULCODE = '"
                    + cultureTable.getField("CULCODE").getDisplayText().replaceAll("'", "''")
                    + "'" + " ORDER BY STOTEMPNEWLOT DESC, STOIDLOTSTOCK DESC";

            sumTable.clear();
            stockTable.clear();
            stockTable.openQuery(sql);

            int totalQty = (int) stockTable.sumField("NewQty");
            int totalSp;
            
            // Example: physical stock of 50 and 30 with prepared quantities of 5 and 0 gives 75
            // with subtractUl1 and 80 without it.
            if (subtractUl1) {
                totalSp = (int) stockTable
                    .sumField("STOSTOCKPHYSIQUE") -
                    (int) stockTable.sumField("STOUL1PREPAREDQTY");
            } else {
                totalSp = (int) stockTable.sumField("STOSTOCKPHYSIQUE");
            }

            sumTable.append();
            sumTable
                .getField("Sum_StockPhysique")
                .setInt(totalSp);

            sumTable.getField("Sum_Qty").setInt(totalQty);
            sumTable.getField("Solde").setInt(0);
            sumTable.post();

            // Percentages are computed after the totals row exists, because they are based on its
            // Sum_Qty.
            computePercents();

        }

    }

    /**
     * Does the reverse of computePercents: each line's NewQty becomes round(TotalQty × PERCENT /
     * 100), its IsPercentModified is cleared, and the leftover goes to the first line with the
     * largest percentage. Example: TotalQty 100 with 33.33, 33.33 and 33.34 gives 33 each, and the
     * missing 1 goes to the third line, which becomes 34. TotalQty 0 sets every line to 0. It runs
     * only when an edit is pending or resetPending is true.
     */
    public void distributePercents(final boolean resetPending) {

        if (percentPending || resetPending) {

            int unitSold, totalQty = cultureTable.getField("TotalQty").getInt();
            float percentage;

            int maxPos =0;
            float maxValue = 0;

            stockTable.first();


            while (!stockTable.isEof()) {

                if (totalQty != 0) {

                    percentage = stockTable.getField("PERCENT").getFloat();

                    if (percentage > maxValue){
                        maxValue = percentage;
                        maxPos = stockTable.getRowIndex();
                    }

                    unitSold = (int) AppUtils
                        .roundFloat((totalQty * percentage) / 100, 0);

                } else {
                    unitSold = 0;
                }

                stockTable.edit();
                stockTable.getField("NewQty").setInt(unitSold);

                if (stockTable.getField("IsPercentModified").getInt() == 1) {
                    stockTable.getField("IsPercentModified").setInt(0);
                }

                stockTable.post();
                stockTable.next();

            }


            // Rounding difference between the total and the sum of the rounded line quantities. It
            // can be negative when several lines round up.
            unitSold = totalQty - (int) stockTable.sumField("NewQty");

            if ((unitSold) != 0) {
                if (stockTable.getRowCount() != 0) {

                    stockTable.goTo(maxPos);
                    stockTable.edit();
                    int newQty = stockTable
                        .getField("NewQty").getInt();
                    stockTable.getField("NewQty").setInt(newQty + unitSold);
                    stockTable.post();
                }
            }

            if (percentPending) {
                percentPending = false;
            }

        }

    }

    /**
     * Only NbreUnite and QutParUnite changes recompute the event total, as floor(quantity per unit
     * read as an integer × number of units). For example, 12 × 2.5 gives 30. skipRecalc keeps the
     * resulting LEVQUANTITE change from calling onFieldChanged again.
     */
    protected void recalcQuantity(final String fieldName) {
        if (fieldName.equals("NbreUnite") || fieldName.equals("QutParUnite")) {

            eventTable.edit();
            skipRecalc = true;

            int totalQty = floorToInt(
                    eventTable.getField("LEVQTEPARUNITE").getInt()
                            * eventTable.getField("LEVNBRUNIT").getFloat());

            eventTable.getField("LEVQUANTITE").setInt(totalQty);
            skipRecalc = false;

        }

    }

    /**
     * Integer division rounded up, so 10 / 3 gives 4 and 9 / 3 gives 3. A divisor of 0 gives 0.
     */
    protected int ceilDiv(final int total, final int divisor) {

        if (divisor != 0) {
            final int quotient = (int) Math.ceil((double) total / divisor);
            return quotient;
        } else {
            return 0;
        }

    }


    /**
     * Derives the unit fields from the event total according to CULQTYCPTRULE, only for TotalQty
     * and when event lines exist. Rule 0: the quantity per unit is total ÷ units, rounded and at
     * least 1, and the units are then recomputed to four decimals. Rule 1: the quantity per unit
     * is kept (0 becomes 1) and the units become total ÷ quantity per unit. Rule 2: the quantity
     * per unit is derived as in rule 0 and the total is then recomputed from it. Other values
     * change nothing.
     */
    protected void recalcEventFromCounts(final String fieldName) {
        if (fieldName.equals("TotalQty")) {

            int totalQty = eventTable.getField("LEVQUANTITE").getInt();
            int unitKgContent = cultureTable.getField("CULQTYCPTRULE").getInt();
            int packQty = eventTable.getField("LEVQTEPARUNITE").getInt();
            float nbreUnite = eventTable.getField("LEVNBRUNIT").getFloat();

            if (eventTable.getRowCount() != 0) {

                if (unitKgContent == 0) {

                    eventTable.edit();
                    skipRecalc = true;

                    // Under rule 0, zero units or a zero total clears both the unit count and the
                    // quantity.
                    if (nbreUnite == 0 || totalQty == 0) {

                        eventTable.getField("LEVNBRUNIT").setFloat(0);
                        eventTable.getField("LEVQUANTITE").setInt(0);

                    } else {

                        // Example: total 100 and 3 units give 33 per unit, and then 100 / 33 =
                        // 3.0303 units.
                        int qtyParUnite = roundFloat((float) totalQty / nbreUnite);
                        if (qtyParUnite == 0) {
                            qtyParUnite = 1;
                        }

                        eventTable.getField("LEVQTEPARUNITE").setInt(qtyParUnite);

                        eventTable.getField("LEVNBRUNIT")
                                .setFloat(roundTo4((float) totalQty / eventTable.getField("LEVQTEPARUNITE").getFloat()));

                    }

                    skipRecalc = false;

                } else if (unitKgContent == 1) {


                    eventTable.edit();
                    skipRecalc = true;


                    if (packQty == 0) {
                        packQty = 1;
                        eventTable.getField("LEVQTEPARUNITE").setInt(packQty);
                    }

                    // Example: total 100 with 12 per unit gives 8.3333 units.
                    eventTable.getField("LEVNBRUNIT")
                            .setFloat(roundTo4((float) totalQty / (float) packQty));

                    skipRecalc = false;

                } else if (unitKgContent == 2) {

                    eventTable.edit();
                    skipRecalc = true;

                    if (nbreUnite == 0) {
                        eventTable.getField("LEVQTEPARUNITE").setInt(1);

                    } else {

                        // Example: total 100 and 3 units give 33 per unit, and the total becomes
                        // floor(3 × 33) = 99.
                        int newQteParUnite = roundFloat((float) totalQty / nbreUnite);
                        if (newQteParUnite == 0) {
                            newQteParUnite = 1;
                        }
                        eventTable.getField("LEVQTEPARUNITE").setInt(newQteParUnite);
                    }

                    eventTable.getField("LEVQUANTITE")
                            .setInt(floorToInt(nbreUnite
                                    * eventTable.getField("LEVQTEPARUNITE").getFloat()));

                    skipRecalc = false;

                }

            }

        }

    }

    /**
     * Math.round rounds halves upward, so 2.5 gives 3 and −2.5 gives −2.
     */
    protected int roundFloat(final float value) {
        return Math.round(value);
    }


}

/*
 * Lists production lots for a stock screen in pages of 80 rows, with a text search over
 * designation columns chosen in preferences. buildQuery assembles the SQL from preferences, string
 * resources, the phase ids given to the constructor and an optional extra condition. appendPage
 * runs that SQL with the current row count as the offset, and reload restarts from the first page.
 * Realised quantities are summed per lot, so every filter sits in HAVING after grouping.
 */
package app.stock;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import fr.ralrevex.android.hm1.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.culture.AppHelper;
import dataset.ClientDataSet;
import dataset.FieldDef;
import dataset.FieldDef.FieldType;
import repository.BaseRepository;

public class LotStockList extends BaseRepository {
    public ClientDataSet lotTable;
    /**
     * Copy of the constructor list; its values become the quoted IN list on LOTIDPHASE, so only
     * lots of these phases are returned.
     */
    private List designations = new ArrayList();

    public LotStockList(Context context, List designations) {
        super(context);
        this.designations.addAll(designations);
        this.initTable();
    }

    private void initTable() {
        lotTable = new ClientDataSet(context);
        lotTable.fieldDefs.add(new FieldDef("LOTPROD", FieldType.dtfString));
        lotTable.fieldDefs.add(new FieldDef("LOTIDPHASE", FieldType.dtfString, false));
        lotTable.fieldDefs.add(new FieldDef("LOTIDLOTPROD", FieldType.dtfInteger, false));
        lotTable.fieldDefs.add(new FieldDef("LOTNUMSERIE", FieldType.dtfInteger, false));
        lotTable.fieldDefs.add(new FieldDef("LOTQTEPREVUECORR", FieldType.dtfFloat, false));
        lotTable.fieldDefs.add(new FieldDef("LOTQTEPREVUEINIT", FieldType.dtfFloat, false));
        lotTable.fieldDefs.add(new FieldDef("LOTNBPARUNITE", FieldType.dtfFloat, false));
        lotTable.fieldDefs.add(new FieldDef("LOTRANG", FieldType.dtfInteger, false));
        lotTable.fieldDefs.add(new FieldDef("LOTORDREEDITION", FieldType.dtfInteger, false));
        lotTable.fieldDefs.add(new FieldDef("LOTQTEPREVUE", FieldType.dtfFloat, false));
        lotTable.fieldDefs.add(new FieldDef("LOTQTEREALISEELOCAL", FieldType.dtfFloat, false));
        lotTable.fieldDefs.add(new FieldDef("LOTQTEREALISEE", FieldType.dtfFloat, false));
    }

    public static String buildQuery(Context context, List designations, CharSequence filter, String conditions) {
        StringBuilder having = new StringBuilder();

        StringBuilder expr = new StringBuilder();
        StringBuilder query = new StringBuilder();
        // Quotes in the search text are doubled for the SQL literal
        String escapedFilter = String.valueOf(filter).replace("'", "''");
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> defaultDesignations = new HashSet<String>();
        final String[] defaultDesignationsArray = context.getResources().getStringArray(R.array.ArrayOfDesignationDeLotProductionDefault);
        Collections.addAll(defaultDesignations, defaultDesignationsArray);

        // When the preference is unset, every name in the default resource array is used.
        final Set<String> designationsFiltered = SP.getStringSet(context.getString(R.string.pref_designationLotStock_Key), defaultDesignations);
        final List<String> selectedFields = filterDesignations(context, designationsFiltered);
        // Each selected column adds one LIKE test and one piece of the displayed text; with
        // columns A and B and filter x, having becomes A LIKE '%x%' OR B LIKE '%x%' and expr
        // becomes coalesce(A,'') || ' ' || coalesce(B,'').
        for (String designationField : selectedFields) {
            if (having.length() != 0) {
                having.append(" OR ");
            }

            if (expr.length() != 0) {
                expr.append(" || ' ' || ");
            }

            having.append(designationField).append(" LIKE '%").append(escapedFilter).append("%'");
            expr.append("coalesce(").append(designationField).append(",'')");
        }

        // When no preference value names a known column, serial number and phase code are searched
        // and shown instead, so the HAVING clause always has a search test.
        if (expr.length() <= 0) {
            expr.append("coalesce(LOTNUMSERIE,'') || ' ' || coalesce(PHATPHCODE,'')");
            having.append("LOTNUMSERIE LIKE '%").append(escapedFilter).append("%' OR PHATPHCODE LIKE '%").append(escapedFilter).append("%'");
        }

        // The search tests are bracketed before the phase filter is added, so their ORs cannot
        // escape it.
        having.insert(0, " HAVING ( ").append(" ) AND (LOTPROD.LOTIDPHASE IN (").append(AppHelper.joinQuoted(',', designations)).append("))");

        // The preference is compared with two string resources: the first adds a test that the sum
        // of LOTQTEREALISEELOCAL and LOTQTEREALISEE is zero, and the second (also the default) a
        // test that it is below the planned quantity; any other value adds no test. With 40 plus
        // 20 against 100 planned, a lot passes the second test only.
        String selection = SP.getString(context.getString(R.string.pref_SelectionLotStock_Key), context.getString(R.string.part_LotsStockRealis));
        if (selection.equals(context.getString(R.string.non_LotsStockRealis))) {
            having.append(" AND LOTQTEREALISEELOCAL + LOTQTEREALISEE = 0 ");
        } else if (selection.equals(context.getString(R.string.part_LotsStockRealis))) {
            having.append(" AND LOTQTEREALISEELOCAL + LOTQTEREALISEE  < LOTQTEPREVUE ");
        }

        // Appended with no separator, so a non-null string must begin with its own connector, such
        // as AND.
        if (conditions != null) {
            having.append(conditions);
        }

        // The LOTPROD column is the designation text. LOTQTEREALISEELOCAL sums type F event
        // quantities over the lot's cultures and is 0 when there are none. LOTQTEPREVUE takes the
        // corrected quantity unless it is 0 or null: corrected 0 and initial 120 gives 120.
        query.append("SELECT ")
                .append(" ").append(expr).append(" AS LOTPROD, ")
                .append("LOTIDLOTPROD, LOTNUMSERIE, LOTIDPHASE, coalesce(LOTQTEPREVUECORR,0) AS LOTQTEPREVUECORR, LOTRANG, LOTORDREEDITION, coalesce(LOTQTEPREVUEINIT,0) AS LOTQTEPREVUEINIT, coalesce(LOTNBPARUNITE,0) AS LOTNBPARUNITE,")
                .append("coalesce(SUM(LEVQUANTITE),0)AS LOTQTEREALISEELOCAL , LOTQTEREALISEE, CASE WHEN coalesce(LOTQTEPREVUECORR,0) = 0 THEN LOTQTEPREVUEINIT ELSE LOTQTEPREVUECORR END AS LOTQTEPREVUE ")
                .append("FROM  LOTPROD ")
                .append("LEFT JOIN CULTURE ON CULIDLOTPROD = LOTIDLOTPROD ")
                .append("LEFT JOIN LIGEVENEMENT ON CULCODE = LEVCULCODE AND LEVTYPE= 'F' ")
                .append("LEFT JOIN PHASE ON PHASE.PHAIDPHASE = LOTPROD.LOTIDPHASE ")
                .append("LEFT JOIN DESIGN4 ON PHASE.PHADS4CODE = DESIGN4.PARCODEPARAM ")
                .append("LEFT JOIN DESIGN5 ON PHASE.PHADS5CODE = DESIGN5.PARCODEPARAM ")
                .append(" GROUP BY LOTIDLOTPROD ")
                .append(having.toString())
                .append(" ORDER BY LOTPROD.LOTDATEDEBUT DESC");
        return query.toString();
    }

    private static List filterDesignations(Context context, Set<String> selectedArray) {
        // Walks the resource value array, not the set, so column order follows that array and set
        // names missing from it are ignored.
        List<String> selectedFields = new ArrayList();
        final String[] entryValues = context.getResources().getStringArray(R.array.ArrayOfDesignationDeLotProductionValues);
        for (String fieldName : entryValues) {
            if (selectedArray.contains(fieldName)) {
                selectedFields.add(fieldName);
            }
        }
        return selectedFields;
    }

    public int appendPage(CharSequence charSequence) {
        int lastPosition = lotTable.size();

        // The current row count is the offset: after 80 rows the next call asks for LIMIT 80,80.
        String q = buildQuery(context, designations, charSequence, null) + " LIMIT " + lastPosition + "," + 80;

        lotTable.fillFromQuery(q, false);

        // Rows added by this page; zero means nothing more was found.
        int nbResults = lotTable.size() - lastPosition;

        return nbResults;
    }

    public void reload(CharSequence charSequence) {
        // Clearing first resets the offset to zero.
        lotTable.clear();

        appendPage(charSequence);
    }
}

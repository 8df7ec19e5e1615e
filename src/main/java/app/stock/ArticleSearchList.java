/*
 * Keeps an in-memory table of stock articles for a searchable list and fills it one page at a time
 * from the local database. reload empties the table and fetches the first page. appendPage builds
 * a WHERE clause from the search words and an optional caller condition, and uses the current row
 * count as the page offset, so pages accumulate in articleTable until the next reload or close.
 */
package app.stock;

import android.content.Context;

import dataset.ClientDataSet;
import dataset.FieldDef;
import dataset.FieldDef.FieldType;
import repository.BaseRepository;

public class ArticleSearchList extends BaseRepository {
    /**
     * Rows shown by the list; appendPage adds to it, while reload and close empty it.
     */
    public ClientDataSet articleTable;

    public ArticleSearchList(Context context) {
        super(context);

        this.initTable();
    }

    /**
     * Only declares the columns; no rows exist until reload or appendPage runs.
     */
    private void initTable() {
        articleTable = new ClientDataSet(this.context);

        articleTable.eventsEnabled = false;

        articleTable.fieldDefs.add(new FieldDef("ARTNOARTICLE", FieldType.dtfInteger));
        articleTable.fieldDefs.add(new FieldDef("PRESENTATIONARTICLE", FieldType.dtfString));
        articleTable.fieldDefs.add((new FieldDef("IsChecked", FieldType.dtfInteger)));

    }

    @Override
    public void close() {
        // An IOException from closing the base repository is logged rather than rethrown, so the
        // table is still cleared afterwards.
        try { super.close(); } catch (java.io.IOException e) { app.util.AppUtils.logException(e); }
        this.articleTable.eventsEnabled = false;
        articleTable.clear();
    }

    public void reload(CharSequence charSequence, String condition) {
        // Clearing first makes the offset in appendPage zero, so the query starts again at the
        // first matching article.
        this.articleTable.clear();

        appendPage(charSequence, condition);
    }

    public int appendPage(CharSequence charSequence, String condition) {
        StringBuilder whereClause = new StringBuilder();
        String[] articleDesignationFields = new String[]{"ARTNOARTICLE", "PRESENTATIONARTICLE"};

        // Every query starts with this stock-mode test, so the search words and the caller
        // condition can always be joined with AND.
        whereClause.append(" WHERE ARTSTOCKMODE = 1 ");

        // Filtre de recherche
        if (charSequence != null && charSequence.length() > 0) {
            // Splitting on single spaces yields empty tokens for doubled spaces, and those are
            // skipped; each remaining word adds its own AND group, so every word must match.
            String[] splittedSearch = charSequence.toString().split(" ");
            for (String s : splittedSearch) {
                if (!(s == null || s.isEmpty())) {
                    // Quotes are doubled so the word stays inside its SQL literal.
                    s = s.replace("'", "''");

                    StringBuilder articleFilter = new StringBuilder();
                    for (String designationField : articleDesignationFields) {
                        if (articleFilter.length() > 0) {
                            articleFilter.append(" OR ");
                        }
                        // A word matches when it appears in the article number or the presentation
                        // text; for the word rose the group reads (ARTNOARTICLE LIKE '%rose%' OR
                        // PRESENTATIONARTICLE LIKE '%rose%').
                        articleFilter.append(designationField).append(" LIKE '%").append(s).append("%'");
                    }

                    whereClause.append(" AND (").append(articleFilter).append(')');
                }
            }
        }

        int lastPosition = this.articleTable.size();

        // PRESENTATIONARTICLE joins sort, species, variety, presentation designation and size
        // designation with spaces, each null turned into an empty string; the LEFT JOINs keep
        // articles that lack any of these lookups.
        StringBuilder q = new StringBuilder()
                .append("SELECT ARTNOARTICLE, '0' AS IsChecked, ARTPRESENTATION.PARDESIGNATION as PRESENTATION, UNVDESIGNATION as SIZE, ")
                .append("coalesce(ARTSORT, '') || ' ' || coalesce(ARTSPECIES, '') || ' ' || coalesce(ARTVARIETY,'') || ' ' || " +
                        "coalesce(ARTPRESENTATION.PARDESIGNATION,'') || ' ' || coalesce(UNVDESIGNATION,'')  AS PRESENTATIONARTICLE ")
                .append("FROM ARTICLE ")
                .append("LEFT JOIN ARTPRESENTATION on ARTICLE.ARTPRESENTATION=ARTPRESENTATION.PARCODEPARAM ")
                .append("LEFT JOIN ARTCRITERIA1 ON ARTICLE.ARTCRITERIA1 = ARTCRITERIA1.PARCODEPARAM ")
                .append("LEFT JOIN ARTCRITERIA2 ON ARTICLE.ARTCRITERIA2 = ARTCRITERIA2.PARCODEPARAM ")
                .append("LEFT JOIN ARTCRITERIA3 ON ARTICLE.ARTCRITERIA3 = ARTCRITERIA3.PARCODEPARAM ")
                .append("LEFT JOIN ARTCRITERIA4 ON ARTICLE.ARTCRITERIA4 = ARTCRITERIA4.PARCODEPARAM ")
                .append("LEFT JOIN ARTCRITERIA5 ON ARTICLE.ARTCRITERIA5 = ARTCRITERIA5.PARCODEPARAM ")
                .append("LEFT JOIN ARTCRITERIA6 ON ARTICLE.ARTCRITERIA6 = ARTCRITERIA6.PARCODEPARAM ")
                .append("LEFT JOIN ARTCRITERIA7 ON ARTICLE.ARTCRITERIA7 = ARTCRITERIA7.PARCODEPARAM ")
                .append("LEFT JOIN ARTCRITERIA8 ON ARTICLE.ARTCRITERIA8 = ARTCRITERIA8.PARCODEPARAM ")
                .append("LEFT JOIN ARTCRITERIA9 ON ARTICLE.ARTCRITERIA9 = ARTCRITERIA9.PARCODEPARAM ")
                .append("LEFT JOIN ARTCRITERIA10 ON ARTICLE.ARTCRITERIA10 = ARTCRITERIA10.PARCODEPARAM ")
                .append("LEFT JOIN ARTCRITERIA11 ON ARTICLE.ARTCRITERIA11 = ARTCRITERIA11.PARCODEPARAM ")
                .append("LEFT JOIN ARTCRITERIA12 ON ARTICLE.ARTCRITERIA12 = ARTCRITERIA12.PARCODEPARAM ")
                .append("LEFT JOIN ARTCRITERIA13 ON ARTICLE.ARTCRITERIA13 = ARTCRITERIA13.PARCODEPARAM ")
                .append("LEFT JOIN ARTCRITERIA14 ON ARTICLE.ARTCRITERIA14 = ARTCRITERIA14.PARCODEPARAM ")
                .append("LEFT JOIN ARTCRITERIA15 ON ARTICLE.ARTCRITERIA15 = ARTCRITERIA15.PARCODEPARAM ")
                .append("LEFT JOIN ARTCRITERIA16 ON ARTICLE.ARTCRITERIA16 = ARTCRITERIA16.PARCODEPARAM ")
                .append("LEFT JOIN ARTCRITERIA17 ON ARTICLE.ARTCRITERIA17 = ARTCRITERIA17.PARCODEPARAM ")
                .append("LEFT JOIN ARTCRITERIA18 ON ARTICLE.ARTCRITERIA18 = ARTCRITERIA18.PARCODEPARAM ")
                .append("LEFT JOIN ARTCRITERIA19 ON ARTICLE.ARTCRITERIA19 = ARTCRITERIA19.PARCODEPARAM ")
                .append("LEFT JOIN ARTCRITERIA20 ON ARTICLE.ARTCRITERIA20 = ARTCRITERIA20.PARCODEPARAM ")
                .append("LEFT JOIN ARTCRITERIA21 ON ARTICLE.ARTCRITERIA21 = ARTCRITERIA21.PARCODEPARAM ")
                .append("LEFT JOIN UNITEVENTE on ARTICLE.ARTSIZE = UNITEVENTE.UNVCODE ");

        q.append(whereClause);

        // The condition is appended verbatim after AND, so it must be a complete SQL predicate;
        // null or empty adds nothing.
        if (condition != null && !condition.equals("")) {
            q.append(" AND ").append(condition);
        }

        // LIMIT takes offset,count: with 50 rows already loaded it becomes LIMIT 50,50 and fetches
        // rows 51 to 100, and the fixed ordering keeps pages consistent.
        q.append(" ORDER BY ARTNOARTICLE")
                .append(" LIMIT ").append(lastPosition).append(",").append(50);//ITEMS_PER_PAGE (max de 50 articles par page)

        articleTable.fillFromQuery(q.toString(), false);

        // The growth of the table is the number of rows this page added; zero means the page found
        // nothing.
        int nbResults = articleTable.size() - lastPosition;
        return nbResults;
    }


}

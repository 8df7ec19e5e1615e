/*
 * Searches cultures of type 0 and loads the results one page at a time. The constructor sets up
 * three things once: the result columns of table, the designation expression and its join, and the
 * columns a search word is matched against. search clears table and calls loadMore. loadMore
 * builds one SQL text from the word conditions, the caller's extra filter, each culture's valid
 * event lines, the sort order and a LIMIT that starts at the current row count. It then fills
 * table and returns how many rows were added.
 */
package app.stock;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import dataset.ClientDataSet;
import dataset.FieldDef;
import app.culture.AppHelper;
import repository.BaseRepository;

public class CultureSearch extends BaseRepository {
	
	/**
	 * Holds the loaded rows; its seven field definitions match the seven column aliases that
	 * loadMore selects.
	 */
	public ClientDataSet table;
	/**
	 * Keys are column names and values are SortOrder. Insertion order sets ORDER BY
	 * precedence, and an empty map uses the default order.
	 */
	public LinkedHashMap sortOrders = new LinkedHashMap();

	/**
	 * Both fields stay empty unless AppHelper appends designation text. In that case loadMore
	 * selects an empty CULDESIGNATION and adds no join.
	 */
	private String designationSelect = "", designationJoin = "";
	private String[] searchColumns;
	private String[]  codeColumns;
	private boolean filtered = false;
	
	public CultureSearch(Context context) {
		super(context);

		defineColumns();
		buildDesignation();
		initColumnLists();
	}
	

	private void defineColumns() {
		table  = new ClientDataSet(context);

		table.fieldDefs.add(new FieldDef("CULCODE", FieldDef.FieldType.dtfInteger));
		table.fieldDefs.add(new FieldDef("CULSECCODE", FieldDef.FieldType.dtfString));
		table.fieldDefs.add(new FieldDef("CULDESIGNATION", FieldDef.FieldType.dtfString));
		table.fieldDefs.add(new FieldDef("CULSITE", FieldDef.FieldType.dtfString));
		table.fieldDefs.add(new FieldDef("CULQTE", 2, FieldDef.FieldType.dtfFloat));
		table.fieldDefs.add(new FieldDef("CULCR1CODE", FieldDef.FieldType.dtfString));
		table.fieldDefs.add(new FieldDef("LEVENT", FieldDef.FieldType.dtfString));
	}


	private void buildDesignation() {
		StringBuilder selectBuilder = new StringBuilder();
		StringBuilder joinBuilder = new StringBuilder();
		AppHelper.appendDesignationColumns(context, selectBuilder, joinBuilder, " || ' ' || ");
		// Cuts the last ten characters of the appended select text before aliasing it. When
		// nothing was appended, this step is skipped.
		int offset = selectBuilder.length();
		if (offset > 0) {
			offset = offset - 10;
			String s;
			s = selectBuilder.substring(0, offset);
			designationSelect = s + " AS CULDESIGNATION ";
			designationJoin = joinBuilder.toString();
		}
	}
	

	private void initColumnLists() {
		searchColumns = new String[]{
				"CULCODE", "CULSECCODE", "CULDESIGNATION",
				"CULSITE", "CULQTE"
		};

		codeColumns = new String[]{
				"CULCODE"
		};
	}
	
	
	@Override
	public void close() {
		// An IOException from the parent close is logged rather than thrown, so table events are
		// still disabled and its rows still cleared.
		try { super.close(); } catch (java.io.IOException e) { app.util.AppUtils.logException(e); }
		table.eventsEnabled = false;
		table.clear();
	}
	
	
	public void setFiltered(boolean filtered) {
		this.filtered = filtered;
	}
	
	
	public void search(CharSequence input, String addFilters) {
		table.clear();
		loadMore(input, addFilters);
	}
	
	
	public int loadMore(CharSequence input, String addFilters) {
		StringBuilder cond = new StringBuilder();
		cond.append(" WHERE CULTYPE = 0 ");
		
		if (input != null && input.length() > 0) {
			//On découpe le champ de recherche
			String[] words = input.toString().split(" ");
			for (String word : words) {
				if (word != null && !word.isEmpty()) {
					word = word.replace("'", "''");
					//Construit les mots clefs.
					StringBuilder searchCond = new StringBuilder();
					for (String col : searchColumns) {
						if (searchCond.length() > 0) {
							searchCond.append(" OR ");
						}
						searchCond.append(col);
						searchCond.append(" LIKE '%");
						searchCond.append(word);
						searchCond.append("%'");
					}
					if (cond.length() > 0) {
						cond.append(" AND ");
					} else {
						cond.append(" WHERE ");
					}
					cond.append('(');
					cond.append(searchCond);
					cond.append(')');
				}
			}
		}
		// The rows already in table give the page start. With 50 rows loaded, the query ends with
		// LIMIT 50,50, and the return value is the number of rows this call added.
		int offset = table.size();
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT CULCODE, CULSECCODE, CULSITE, CULQTE, CULCR1CODE,LEVTYPE as LEVENT, ");
		sql.append(designationSelect.isEmpty() ? "'' AS CULDESIGNATION " : designationSelect);
		sql.append(" FROM CULTURE ");
		// Groups the lines with LEVVALIDITY = 1 per culture and exposes LEVTYPE as LEVENT. Because
		// this is a LEFT JOIN, cultures with no such lines still appear.
		sql.append("LEFT JOIN (SELECT LIGEVENEMENT.LEVCULCODE, LIGEVENEMENT.LEVTYPE, MAX(LEVIDLIGEVENEMENT) FROM LIGEVENEMENT WHERE LEVVALIDITY = 1 GROUP BY LIGEVENEMENT.LEVCULCODE )AS LASTEVENTS ON LASTEVENTS.LEVCULCODE = CULTURE.CULCODE ");
		sql.append(designationJoin);
		sql.append(cond);

		if (addFilters != null && !addFilters.equals("")) {
			if (cond.length() > 0) {
				sql.append(" AND ");
			} else {
				sql.append(" WHERE ");
			}
			sql.append(addFilters);
		}

		sql.append(" ORDER BY ");

		if (sortOrders.isEmpty()) {
			sql.append(" CULSITE, CULSECCODE, CULRANG, CULORDRE, CULDESIGNATION");
		} else {
			// Writes each key with the name of its SortOrder constant and a trailing comma, in
			// insertion order, then cuts the final comma and space.
			ArrayList keys = new ArrayList(sortOrders.keySet());
			for (Object k : keys) {
				sql.append(k).append(" ").append(((ClientDataSet.SortOrder) sortOrders.get(k)).name()).append(", ");
			}

			String sorts =  sql.substring(0, sql.length() - 2);
			sql = new StringBuilder(sorts);
		}

		//Pagination
		sql.append(" LIMIT ").append(offset).append(",").append(50);
		//Pagination fin
		table.fillFromQuery(sql.toString(), false);
		Log.d("query", sql.toString());
		return table.size() - offset;
	}
}

/*
 * Builds one SQL query from an optional filter, the typed text and an optional sort, runs it on
 * the app database and loads the cursor into the public dataSet that the selection adapters show.
 */
package ob;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.binding.RefinableSearchAdapter;
import app.util.DataBaseHelper;
import dataset.ClientDataSet;

/**
 * The rows of one table offered by the selection dialogs. The fields map names the columns the
 * typed text is searched in: a column marked EQUAL must equal a term, any other contains it.
 */
public class SelectionDataSource {
	public final ClientDataSet dataSet;
	private final Context context;
	private final String table;
	private final Map fields;

	public SelectionDataSource(Context context, String table, HashMap fields) {
		this.context = context;
		this.table = table;
		this.fields = fields;
		dataSet = new ClientDataSet(context);
	}

	/**
	 * Loads the rows passing the SQL filter (may be null) whose searched columns hold every term
	 * of the query, in the sort order (may be null).
	 */
	public void load(String filter, CharSequence query, String sort) {
		StringBuilder where = new StringBuilder();
		List<String> args = new ArrayList<>();
		if (filter != null && !filter.isEmpty()) {
			where.append('(').append(filter).append(')');
		}
		if (query != null && fields != null && !fields.isEmpty()) {
			// Terms are split on single spaces, so a run of spaces gives empty pieces, which are
			// skipped; a query of spaces alone adds no condition.
			for (String term : query.toString().trim().split(" ")) {
				if (term.isEmpty()) {
					continue;
				}
				StringBuilder match = new StringBuilder();
				// Within a term the columns are ORed, and each term's group is ANDed to the rest.
				// With SECLIBELLE as CONTAIN, "grande serre" gives (SECLIBELLE LIKE ?) AND
				// (SECLIBELLE LIKE ?) with the arguments %grande% and %serre%.
				for (Object key : fields.keySet()) {
					match.append(match.length() == 0 ? "" : " OR ");
					if (fields.get(key) == RefinableSearchAdapter.MatchMode.EQUAL) {
						match.append(key).append(" = ? COLLATE NOCASE");
						// Each argument is added right beside its placeholder, so args stays in
						// placeholder order whatever order the map's keys come in.
						args.add(term);
					} else {
						match.append(key).append(" LIKE ?");
						args.add("%" + term + "%");
					}
				}
				where.append(where.length() == 0 ? "" : " AND ").append('(').append(match).append(')');
			}
		}
		// The table, filter and sort go into the SQL as text; only the terms are passed as bound
		// arguments.
		String sql = "SELECT * FROM " + table + (where.length() == 0 ? "" : " WHERE " + where)
				+ (sort == null || sort.isEmpty() ? "" : " ORDER BY " + sort);
		Cursor cursor = DataBaseHelper.getDatabase(context).rawQuery(sql, args.toArray(new String[0]));
		dataSet.loadCursor(cursor);
	}
}

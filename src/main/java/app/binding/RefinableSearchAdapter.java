/*
 * Filters a data set as the user types into a SearchView by keeping two parallel stacks:
 * filterStack holds ever-narrower record lists and queryStack holds the query that produced each
 * one. Typing more characters filters only the top list, and deleting characters pops back to a
 * cached level. Each text change goes to scheduleFilter, which debounces through a Handler and
 * then calls applyFilter and notifyDataSetChanged. getCount, getItem and mapPosition read the top
 * list and map positions back into the data set, while bindWidget colours matched terms for each
 * field listed in matchModes. init must run first because it creates both stacks with their base
 * entries, and reset and resetFilter return them to that base level.
 */
package app.binding;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import dataset.ClientDataSet;
import dataset.Record;
import dataset.RecordList;

import app.util.AppUtils;
import app.util.Dialogs;
import app.util.KeyboardUtils;
import app.util.StringUtils;

import fr.ralrevex.android.hm1.R;

public abstract class RefinableSearchAdapter extends BaseDataAdapter {

	/**
	 * Registers the query listener through init, then makes closing the search view drop every
	 * filter level through resetFilter.
	 */
	public RefinableSearchAdapter(Context context, int itemViewResource, ClientDataSet dataSet, String[] displayFields, SearchView searchView, Map matchModes) {
		super(context, itemViewResource, dataSet, displayFields);
		init(searchView, matchModes);
		searchView.setQueryRefinementEnabled(true);
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				resetFilter();
				return true;
			}
		});
	}

	@Override
	protected void bindWidget(View content, View itemView, String key, Record record, int index) {
		// Only fields listed in matchModes are recoloured, each with its own mode; a null map only
		// logs a warning.
		if (matchModes != null) {
			if (matchModes.containsKey(key)) {
				MatchMode matchMode = (MatchMode) matchModes.get(key);
				highlightWithMode((TextView) content, matchMode);
			}
		} else {
			AppUtils.logWarning("Err_Search", "La liste des critères à rechercher est vide");
		}
	}

	private void highlightWithMode(TextView textView, MatchMode matchMode) {
		if (queryStack == null || queryStack.peek() == null) {
			return;
		}

		// Highlighting uses the most recent applied query, which is "" at the base level, so terms
		// is then a single empty string.
		String[] terms = ((String) queryStack.peek()).split(" ");
		CharSequence text = textView.getText();

		SpannableString spannable = new SpannableString(text);
		// Colour precedence is red by default, then the theme colour resolved from highlightColor
		// when it is set, then highlightOverride above both; -1 means unset.
		int color = Color.RED;
		if (highlightColor != -1) {
			color = AppUtils.getThemeColor(context, highlightColor, R.attr.colorAccent);
		}
		if (highlightOverride != -1) {
			color = highlightOverride;
		}

		for (String term : terms) {
			// CONTAIN colours only the first case-insensitive occurrence of each term, while EQUAL
			// colours the whole text when it equals a term ignoring case.
			if (matchMode.equals(MatchMode.CONTAIN)) {
				int start = StringUtils.indexOfIgnoreCase(text, term);
				if (start != -1) {
					int end = start + term.length();
					spannable.setSpan(new ForegroundColorSpan(color), start, end, SpannableString.SPAN_INCLUSIVE_INCLUSIVE);
				}
			} else if (matchMode.equals(MatchMode.EQUAL)) {
				if (StringUtils.equalsIgnoreCaseNullSafe(text, term)) {
					spannable.setSpan(new ForegroundColorSpan(color), 0, text.length(), SpannableString.SPAN_INCLUSIVE_INCLUSIVE);
				}
			}
			// When the term is empty or only the base level exists, the whole text takes the hint
			// colour, but only if the view's hint is non-null and empty.
			if (term.isEmpty() || filterStack.size() == 1) {
				Resources resources = context.getResources();
				CharSequence hint = textView.getHint();
				if (hint != null && hint.length() == 0) {
					spannable.setSpan(new ForegroundColorSpan(resources.getColor(R.color.hintColor)), 0, text.length(), SpannableString.SPAN_INCLUSIVE_INCLUSIVE);
				}
			}
		}

		textView.setText(spannable);
	}

	private void attachQueryListener(SearchView searchView) {
		// Submitting only consumes the event; filtering runs from text changes alone.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				scheduleFilter(newText);
				return true;
			}
		});
	}

	/**
	 * Peeks without a check, so init must have run; it returns "" until a filter is applied.
	 */
	public String currentQuery() {
		return (String) queryStack.peek();
	}

	/**
	 * Both stacks stay index-aligned from here on, so every push or pop on one must be matched on
	 * the other.
	 */
	public void init(SearchView searchView, Map matchModes) {
		filterStack = new Stack();
		handler = new Handler();
		queryStack = new Stack();
		attachQueryListener(searchView);
		this.searchView = searchView;
		this.matchModes = matchModes;
		filterStack.push(dataSet);
		queryStack.push("");
	}

	/**
	 * Rebuilds both stacks around the data set, for example after its rows change.
	 */
	public void reset() {
		filterStack.clear();
		queryStack.clear();
		filterStack.push(dataSet);
		queryStack.push("");
		resetFilter();
	}

	/**
	 * Each call cancels the previous pending run, so with delayMillis 300 and keystrokes 100 ms
	 * apart only the last query is filtered, 300 ms after the final keystroke.
	 */
	public void scheduleFilter(final String query) {
		if (pendingFilter != null) {
			handler.removeCallbacks(pendingFilter);
		}

		pendingFilter = new Runnable() {
			@Override
			public void run() {
				// For example, after "ab" left no rows, "abc" is skipped, while "a" or "ac" still
				// runs.
				String last = currentQuery();
				// A query extending the current one cannot match anything once the current result is empty
				if (query.startsWith(last) && query.length() > last.length() && getCount() == 0) {
					return;
				}

				// A null map shows a dialog on the main thread and a warning elsewhere, and
				// filters nothing.
				if (matchModes == null) {
					if (Looper.myLooper() == Looper.getMainLooper()) {
						Dialogs.showDialog("Erreur", "La liste des critères à rechercher est vide", context);
					} else {
						AppUtils.logWarning("Err_Search", "La liste des critères à rechercher est vide");
					}
					return;
				}

				applyFilter(query);

				notifyDataSetChanged();

				// The keyboard is hidden only when a debounce delay is set, so zero-delay
				// filtering leaves it open while typing.
				if (delayMillis != 0) {
					KeyboardUtils.hideKeyboard(context, searchView);
				}
			}
		};

		handler.postDelayed(pendingFilter, delayMillis);
	}

	public void applyFilter(String query) {
		if (query == null) {
			return;
		}

		// Drop cached filter levels whose query is not a prefix of the new one
		while (!queryStack.isEmpty() && !query.startsWith((String) queryStack.peek())) {
			// With queries "", "a" and "ab" stacked, a new "ac" pops "ab" and stops at "a". A
			// popped list is cleared only when it is not the very object below it, because a level
			// that removed nothing reuses that list.
			RecordList popped = (RecordList) filterStack.pop();
			if (popped != filterStack.peek()) {
				popped.clear();
			}
			queryStack.pop();
		}

		RecordList current = (RecordList) filterStack.peek();
		RecordList filtered = new RecordList(current);
		// Terms combine with AND while fields combine with OR: "jo pa" keeps a record where one
		// field matches "jo" and another matches "pa".
		String[] terms = query.split(" ");

		// Keep a record only if every term matches at least one field
		Iterator iterator = filtered.iterator();
		while (iterator.hasNext()) {
			Record record = (Record) iterator.next();
			boolean match = true;

			for (String term : terms) {
				boolean found = false;

				Iterator entryIterator = matchModes.entrySet().iterator();
				while (entryIterator.hasNext()) {
					Map.Entry entry = (Map.Entry) entryIterator.next();
					String keyName = (String) entry.getKey();
					MatchMode mode = (MatchMode) entry.getValue();
					String content = record.getField(keyName).getValue();

					if (mode.equals(MatchMode.CONTAIN)) {
						if (StringUtils.containsIgnoreCase(content, term)) {
							found = true;
							break;
						}
					} else if (mode.equals(MatchMode.EQUAL)) {
						if (StringUtils.equalsIgnoreCaseNullSafe(content, term)) {
							found = true;
							break;
						}
					}
				}

				// A query of only spaces splits into no terms, so match stays true and every row
				// is kept.
				if (!found) {
					match = false;
					break;
				}
				match = true;
			}

			if (!match) {
				iterator.remove();
			}
		}

		// Reuse the current level when nothing was filtered out
		if (current.size() != filtered.size()) {
			// Pushing current again when nothing was removed keeps the stacks aligned. That shared
			// object is why every pop compares against the level below before clearing.
			filterStack.push(filtered);
		} else {
			filtered.clear();
			filterStack.push(current);
		}

		// The query is pushed even when nothing was removed, so the prefix walk can find it on the
		// next call.
		queryStack.push(query);

		if (resultCountView != null) {
			int count = 0;
			int stackSize = filterStack.size();
			// With only the base level, the count is the data set's row count; otherwise it is the
			// size of the top list.
			if (stackSize == 0) {
				count = 0;
			} else if (stackSize == 1) {
				count = dataSet.getRowCount();
			} else {
				RecordList filteredList = (RecordList) filterStack.peek();
				count = filteredList.size();
			}
			resultCountView.setText(count + "  " + context.getString(R.string.resultsLabel));
		}
	}

	public void setHighlightColor(int color) {
		this.highlightColor = color;
	}

	@Override
	public Object getItem(int position) {
		RecordList sourceList = null;
		// position indexes the top filtered list. It is translated to the data set's own index
		// before goTo moves the cursor, and the positioned data set is returned, or null if goTo
		// fails.
		if (!filterStack.isEmpty()) {
			sourceList = (RecordList) filterStack.peek();
		}

		if (sourceList != null) {
			position = dataSet.indexOfRecord(sourceList.getRecord(position));
		}

		if (dataSet.goTo(position)) {
			return dataSet;
		}
		return null;
	}

	@Override
	public int mapPosition(int position) {
		RecordList sourceList = null;
		if (!filterStack.isEmpty()) {
			sourceList = (RecordList) filterStack.peek();
		}

		if (sourceList != null) {
			position = dataSet.indexOfRecord(sourceList.getRecord(position));
		}
		return position;
	}

	@Override
	protected void onDataChanged() {
		super.onDataChanged();
		// Compares against the bottom (base) level, and a row count that no longer matches
		// discards every cached level through reset.
		if (dataSet.getRowCount() != ((RecordList) filterStack.firstElement()).size()) {
			reset();
		}
	}

	@Override
	public int getCount() {
		// The data set's row count is used only when filterStack is empty.
		int rowCount = dataSet.getRowCount();
		if (!filterStack.isEmpty()) {
			rowCount = ((RecordList) filterStack.peek()).size();
		}
		return rowCount;
	}

	public void resetFilter() {
		if (resultCountView != null) {
			resultCountView.setText(dataSet.getRowCount() + "  " + context.getResources().getString(R.string.resultsLabel));
		}

		// Pops down to the base level, clearing lists that are not shared, and keeps queryStack
		// aligned.
		while (filterStack.size() > 1) {
			RecordList popped = (RecordList) filterStack.pop();
			if (popped != filterStack.peek()) {
				popped.clear();
			}
			queryStack.pop();
		}
		notifyDataSetChanged();
	}

	/**
	 * CONTAIN matches a case-insensitive substring, and EQUAL matches the whole value ignoring
	 * case.
	 */
	public enum MatchMode {
		CONTAIN, EQUAL
	}

	public interface Clearer {
	}

	private SearchView searchView;
	Handler handler;
	Runnable pendingFilter;
	/**
	 * Debounce delay in milliseconds for scheduleFilter; zero posts at once and leaves the
	 * keyboard open.
	 */
	int delayMillis;
	/**
	 * The bottom entry is the base level, and each higher entry is the list for the query at the
	 * same depth in queryStack.
	 */
	protected Stack filterStack;
	private Stack queryStack;
	private TextView resultCountView;
	/**
	 * Maps a field name to its MatchMode; both filtering and highlighting iterate it.
	 */
	Map matchModes = new HashMap<String, MatchMode>();
	private int highlightColor = -1;
	private int highlightOverride = -1;

}
